package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Prepares configured ZPE Java or native processes from host application context.
 *
 * <p>This helper contains only non-visual launch and runtime-mode logic.</p>
 */
public final class ZPEProcessLauncher
{
	private ZPEProcessLauncher()
	{
	}

	/**
	 * Builds a launch plan for a ZPE source file.
	 *
	 * @param source the ZPE script to execute
	 * @param resourceRoot an optional resource root passed to the runtime; if it is a
	 * directory, the runtime working directory is also configured to match it
	 * @param debug true to start an accepting debugger server
	 * @param preferNative true to prefer a local native runtime when present
	 * @param argumentLine optional additional command-line arguments
	 * @return a launch plan
	 * @throws IOException if the source file does not exist or no suitable runtime can be located
	 */
	public static Launch prepare(Path source, Path resourceRoot, boolean debug,
		boolean preferNative, String argumentLine) throws IOException
	{
		if (source == null || !Files.isRegularFile(source))
		{
			throw new IOException("The ZPE source file does not exist.");
		}

		// The native binary is used only when preferred and present; otherwise the runtime is
		// started with java -jar.
		boolean nativeRuntime = preferNative
			&& Files.isRegularFile(Path.of(ZPEHelperFunctions.getBinaryPath()));
		ArrayList<String> command = new ArrayList<>();
		String runtimeDescription;
		if (nativeRuntime)
		{
			command.add(ZPEHelperFunctions.getBinaryPath());
			runtimeDescription = "Running using ZPE native binary ("
				+ ZPEHelperFunctions.getBinaryPath() + ").";
		}
		else
		{
			String jar = resolveJar();
			String javaCommand = resolveJavaCommand();
			command.add(javaCommand);
			if (HelperFunctions.isMac())
			{
				// Runs main on the process's first thread, which some GUI toolkits need on macOS.
				command.add("-XstartOnFirstThread");
			}
			command.add("-jar");
			command.add(jar);
			runtimeDescription = "Running using ZPE Java binary (" + jar + ").";
		}

		// -d runs with debugging and -r runs normally. The source path follows either flag.
		command.add(debug ? "-d" : "-r");
		command.add(source.toAbsolutePath().toString());
		if (resourceRoot != null && Files.isDirectory(resourceRoot))
		{
			command.add("-resource-root");
			command.add(resourceRoot.toAbsolutePath().toString());
		}
		command.add("--silent");
		ServerSocket debugServer = null;
		try
		{
			if (debug)
			{
				// Port 0 lets the OS pick a free port, which the child process receives through
				// -port.
				debugServer = new ServerSocket(0);
				command.add("--use_zpe_events");
				command.add("-port");
				command.add(Integer.toString(debugServer.getLocalPort()));
			}
			if (argumentLine != null && !argumentLine.trim().isEmpty())
			{
				// Arguments are split on whitespace only, so quotes do not group. For example, a
				// "b c" becomes a, "b and c".
				command.addAll(Arrays.asList(argumentLine.trim().split("\\s+")));
			}
			ProcessBuilder builder = new ProcessBuilder(command);
			if (resourceRoot != null && Files.isDirectory(resourceRoot))
			{
				builder.directory(resourceRoot.toFile());
			}
			return new Launch(builder, debugServer, runtimeDescription);
		}
		catch (RuntimeException exception)
		{
			// Only a failure here closes the server; on success the returned Launch owns it.
			if (debugServer != null)
			{
				debugServer.close();
			}
			throw exception;
		}
	}

	private static String resolveJar() throws IOException
	{
		String jar = ZPEInstance.getJarExecPath();
		// Fallback order is the exec path, then zpe.jar in the install path, then the executable
		// path.
		if (jar == null || jar.isEmpty() || !new File(jar).isFile())
		{
			jar = new File(ZPEInstance.getInstallPath(), "zpe.jar").getPath();
		}
		if (!new File(jar).isFile())
		{
			jar = ZPEInstance.getExecutablePath();
		}
		// A URL-style path like /C:/zpe/zpe.jar becomes C:/zpe/zpe.jar on Windows.
		if (HelperFunctions.isWindows() && jar.startsWith("/"))
		{
			jar = jar.substring(1);
		}
		if (!new File(jar).isFile())
		{
			throw new IOException("Could not locate zpe.jar.");
		}
		return jar;
	}

	private static String resolveJavaCommand()
	{
		String executable = HelperFunctions.isWindows() ? "java.exe" : "java";
		// Prefers the java of the running JVM; otherwise the bare name is resolved through PATH.
		String javaHome = System.getProperty("java.home", "");
		if (!javaHome.isEmpty())
		{
			Path bundledJava = Path.of(javaHome, "bin", executable);
			if (Files.isRegularFile(bundledJava))
			{
				return bundledJava.toString();
			}
		}
		return executable;
	}

	/** A set of prepared runtime launch options. */
	public static final class Launch implements AutoCloseable
	{
		private final ProcessBuilder builder;
		private final ServerSocket debugServer;
		private final String runtimeDescription;
		private boolean debuggerStarted;

		private Launch(ProcessBuilder builder, ServerSocket debugServer,
			String runtimeDescription)
		{
			this.builder = builder;
			this.debugServer = debugServer;
			this.runtimeDescription = runtimeDescription;
		}

		/** @return the prepared process builder */
		public ProcessBuilder getProcessBuilder()
		{
			return builder;
		}

		/** @return a user-facing description of the selected runtime */
		public String getRuntimeDescription()
		{
			return runtimeDescription;
		}

		/**
		 * Starts debugger handling for the launched process.
		 *
		 * @param process the launched process
		 */
		public synchronized void processStarted(Process process)
		{
			// Synchronized with a flag so the debugger starts at most once per launch.
			if (debugServer == null || debuggerStarted)
			{
				return;
			}
			debuggerStarted = true;
			ZPEDebugger.respond(debugServer);
			Thread cleanup = new Thread(() ->
			{
				try
				{
					process.waitFor();
				}
				catch (InterruptedException exception)
				{
					Thread.currentThread().interrupt();
				}
				finally
				{
					// Releases the debug port once the process has exited.
					close();
				}
			}, "zpe-debug-server-cleanup");
			cleanup.setDaemon(true);
			cleanup.start();
		}

		@Override
		public void close()
		{
			if (debugServer == null)
			{
				return;
			}
			try
			{
				debugServer.close();
			}
			catch (IOException ignored)
			{
				// The server may already have been closed.
			}
		}
	}
}
