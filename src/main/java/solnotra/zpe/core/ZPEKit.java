package solnotra.zpe.core;

import solnotra.codeeditor.CodeEditorView;
import solnotra.generic.JBPair;
import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.TranspilerNotFoundException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPELibrary;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.v6.ZenithParsingEngine;
import solnotra.zpe.transpilers.ZPECTranspiler;
import solnotra.zpe.transpilers.ZPEJavascriptTranspiler;
import solnotra.zpe.transpilers.ZPEPhpTranspiler;
import solnotra.zpe.transpilers.ZPEPythonTranspiler;
import solnotra.zpe.transpilers.ZPETypeScriptTranspiler;
import solnotra.zpe.zen.ZENWebParser;
import solnotra.zpe.zen.routing.ZPEWebRouteDefinition;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Stream;

import javax.swing.text.SimpleAttributeSet;

/**
 * Provides static access to compiling, running and inspecting YASS code
 * without going through the UI classes.
 *
 */
public class ZPEKit
{

	/**
	 * These cached instances are shared by every static method in this class and are created
	 * lazily on first use. Global variables, permission levels and other state set on them carry
	 * over to later calls.
	 */
	private static YASSCompiler cachedCompiler;
	private static ZPERuntimeEnvironment cachedRuntime;

	/**
	 * Compiles the code passed into tokenised and parsed code
	 *
	 * @param code
	 * @return
	 * @throws CompileException A compile exception thrown by the parser
	 */
	public static IAST compile(String code) throws CompileException
	{
		if (cachedCompiler == null)
		{
			cachedCompiler = new YASSCompiler();
		}
		return cachedCompiler.compile(code);
	}

	/**
	 * Compiles the code passed into tokenised and parsed code
	 *
	 * @param code
	 * @return
	 * @throws CompileException A compile exception thrown by the parser
	 */
	public static IAST compile(String code, String[] variables) throws CompileException
	{
		if (cachedCompiler == null)
		{
			cachedCompiler = new YASSCompiler();
		}

		// Each name is added to the shared compiler, so it also stays registered for later compile
		// calls.
		for (String i : variables)
		{
			cachedCompiler.addGlobalVariable(i);
		}
		return cachedCompiler.compile(code);
	}

	/**
	 * Compiles into an executable file format.
	 *
	 * @param code
	 * @param file
	 * @param name
	 * @param author
	 *
	 * @return
	 * @throws java.io.IOException IO exception
	 * @throws CompileException A compile exception thrown by the parser
	 */
	public static JBPair compile(String code, String file, String name, String author) throws IOException, CompileException
	{
		return compile(code, file, name, author, false, null, null);
	}

	/**
	 * Compiles into an executable file format.
	 *
	 * @param code
	 * @param file
	 * @param name
	 * @param author
	 * @param passcode
	 *
	 * @return
	 * @throws java.io.IOException IO exception
	 * @throws CompileException A compile exception thrown by the parser
	 */
	public static JBPair compile(String code, String file, String name, String author, String passcode) throws IOException, CompileException
	{
		return compile(code, file, name, author, false, passcode, null);
	}

	/**
	 *
	 * Compiles into an executable file format.
	 *
	 * @param code
	 * @param file
	 * @param name
	 * @param compilerName
	 * @param caseInsensitive
	 * @param passcode
	 * @param filesToBundle
	 *
	 * @return
	 * @throws java.io.IOException IO exception
	 * @throws CompileException A compile exception thrown by the parser
	 */
	public static JBPair compile(String code, String file, String name, String compilerName, boolean caseInsensitive, String passcode, String[] filesToBundle) throws IOException, CompileException
	{
		if (cachedCompiler == null)
		{
			cachedCompiler = new YASSCompiler();
		}
		YASSCompiler.CompileDetails details = new YASSCompiler.CompileDetails(name, compilerName);
		return cachedCompiler.compile(code, file, details, caseInsensitive, passcode, filesToBundle, null);
	}

	/**
	 * Compiles into an executable file format.
	 *
	 * @param code
	 * @param file
	 * @param name
	 * @param author
	 *
	 * @return
	 * @throws java.io.IOException IO exception
	 */
	public static JBPair compile(IAST code, String file, String name, String author) throws IOException
	{
		return compile(code, file, name, author, null, null, null);
	}

	/**
	 * Compiles into an executable file format.
	 *
	 * @param code
	 * @param file
	 * @param name
	 * @param compilerName
	 * @param passcode
	 * @param filesToBundle
	 * @param embeddedResources
	 *
	 * @return
	 * @throws java.io.IOException IO exception
	 */
    public static JBPair compile(IAST code, String file, String name, String compilerName, String passcode, String[] filesToBundle, java.util.Map<String, byte[]> embeddedResources) throws IOException {
		// Unlike the other compile overloads, this one builds a fresh compiler instead of using
		// the shared one.
		YASSCompiler compiler = new YASSCompiler();
		var details = new YASSCompiler.CompileDetails(name, compilerName);
        return compiler.compile(code, file, details, passcode, filesToBundle, embeddedResources);
	}

	/**
	 * Reads every .yas file in a directory tree into a single Zenith source
	 * string. Files are concatenated in sorted path order. This method does
	 * not parse YAS files independently.
	 *
	 * @param projectDirectory Project directory to scan
	 * @return Combined Zenith source code
	 * @throws IOException If the directory cannot be read or contains no Zenith
	 * source files
	 */
	public static String readProjectSourceDirectory(String projectDirectory) throws IOException
	{
		if (projectDirectory == null)
		{
			throw new IOException("Project directory is required.");
		}
		// toRealPath resolves symbolic links and throws IOException if the path does not exist.
		Path root = Path.of(projectDirectory).toRealPath();
		if (!Files.isDirectory(root))
		{
			throw new IOException("Project path is not a directory: " + projectDirectory);
		}
		java.util.ArrayList<Path> sourceFiles = new java.util.ArrayList<>();
		try (Stream<Path> paths = Files.walk(root))
		{
			// The .yas extension is matched case-insensitively with the ROOT locale, so
			// locale-specific case rules cannot change the result.
			paths.filter(Files::isRegularFile)
					.filter(path -> path.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".yas"))
					.sorted()
					.forEach(sourceFiles::add);
		}
		// An empty project is reported as an IOException rather than by returning an empty string.
		if (sourceFiles.isEmpty())
		{
			throw new IOException("No .yas source files were found in " + root + ".");
		}

		StringBuilder source = new StringBuilder();
		for (Path sourceFile : sourceFiles)
		{
			// A line separator is added after each file so that the last line of one file cannot
			// merge with the first line of the next.
			source.append(Files.readString(sourceFile, StandardCharsets.UTF_8)).append(System.lineSeparator());
		}
		return source.toString();
	}

	/**
	 * Compiles a source directory and bundles child files as resources.
	 * Optional .project.yas files may list additional source files with
	 * includes.
	 *
	 * @param projectDirectory Project directory to compile
	 * @param outputFile Output compiled file name
	 * @param name Compiler or package name to store
	 * @param author Author or user identifier to store
	 * @return True when the output was written successfully
	 */
	public static boolean compileDirectory(String projectDirectory, String outputFile, String name, String author)
	{
		return compileDirectory(projectDirectory, outputFile, name, author, false, null);
	}

	/**
	 * Compiles a source directory using explicit compile settings. Optional
	 * .project.yas files may list source files with includes.
	 *
	 * @param projectDirectory Project directory to compile
	 * @param outputFile Output compiled file name
	 * @param name Compiler or package name to store
	 * @param author Author or user identifier to store
	 * @param caseInsensitive True when command names should be case-insensitive
	 * @param passcode Optional compiled-file passcode
	 * @return True when the output was written successfully
	 */
	public static boolean compileDirectory(String projectDirectory, String outputFile, String name, String author,
			boolean caseInsensitive, String passcode)
	{
		// A null project directory or output file is treated as failure rather than as an
		// exception.
		if (projectDirectory == null || outputFile == null)
		{
			return false;
		}
		try
		{
			Path root = Path.of(projectDirectory).toRealPath();
			if (!Files.isDirectory(root))
			{
				return false;
			}
			// A TreeMap keeps the bundled resources ordered by relative path.
			java.util.Map<String, byte[]> resources = new java.util.TreeMap<>();
			String source = readProject(root, resources);
			if (source == null)
			{
				return false;
			}

			if (cachedCompiler == null)
			{
				cachedCompiler = new YASSCompiler();
			}
			YASSCompiler.CompileDetails details = new YASSCompiler.CompileDetails(name, author);
			JBPair result = cachedCompiler.compile(source, outputFile, details, caseInsensitive, passcode, null, resources);
			// Success is reported only when the compiler's result pair carries the integer 0 as
			// its name.
			return Integer.valueOf(0).equals(result.getName());
		}
		catch (IOException | CompileException | RuntimeException exception)
		{
			return false;
		}
	}

	/**
	 * Reads a project directory: the .yas files its .project.yas manifest lists (every .yas file
	 * when it has none) are joined into the returned source, and its other files, but for build
	 * intermediates, are put into resources.
	 *
	 * @param root Real path of the project directory
	 * @param resources Receives the bundled files by relative path
	 * @return The combined source, or null when there is none
	 * @throws IOException If the directory cannot be read
	 */
	static String readProject(Path root, java.util.Map<String, byte[]> resources) throws IOException
	{
		java.util.ArrayList<Path> sourceFiles = new java.util.ArrayList<>();
		java.util.ArrayList<Path> projectFiles = new java.util.ArrayList<>();
		try (Stream<Path> paths = Files.walk(root))
		{
			// Walking the tree and sorting gives a repeatable file order, so the output does
			// not depend on directory listing order.
			paths.filter(Files::isRegularFile).sorted().forEach(projectFiles::add);
		}

		Path manifest = root.resolve(".project.yas");
		boolean manifestPresent = Files.isRegularFile(manifest);
		java.util.List<Path> manifestSources = new java.util.ArrayList<>();
		if (manifestPresent)
		{
			for (String line : Files.readAllLines(manifest, StandardCharsets.UTF_8))
			{
				String trimmed = line.trim();
				if (!trimmed.startsWith("includes "))
				{
					continue;
				}
				// The offset 9 is the length of the "includes " prefix. One pair of
				// surrounding double quotes is removed from the path.
				String value = trimmed.substring(9).trim();
				if (value.startsWith("\"") && value.endsWith("\""))
				{
					value = value.substring(1, value.length() - 1);
				}
				// An include is accepted only if, after normalising, it stays under the
				// project root, is a regular file and ends in .yas. An entry that fails any of
				// these checks is dropped without an error.
				Path included = root.resolve(value).normalize();
				if (!included.startsWith(root) || !Files.isRegularFile(included)
						|| !included.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".yas"))
				{
					continue;
				}
				manifestSources.add(included);
			}
		}

		for (Path projectFile : projectFiles)
		{
			String relative = root.relativize(projectFile).toString().replace('\\', '/');
			// With no manifest, every .yas file becomes source. With a manifest, only the
			// files it lists do, and any other .yas file is skipped entirely rather than
			// bundled as a resource. The manifest itself is never bundled.
			if (relative.equalsIgnoreCase(".project.yas")
					|| (manifestPresent && relative.toLowerCase(java.util.Locale.ROOT).endsWith(".yas")))
			{
				continue;
			}
			if (!manifestPresent && relative.toLowerCase(java.util.Locale.ROOT).endsWith(".yas"))
			{
				sourceFiles.add(projectFile);
			}
			else if (!relative.toLowerCase(java.util.Locale.ROOT).endsWith(".yex")
					&& !relative.toLowerCase(java.util.Locale.ROOT).endsWith(".zex"))
			{
				resources.put(relative, Files.readAllBytes(projectFile));
			}
		}
		// Manifest sources keep the order of their includes lines, and a path listed twice is
		// concatenated twice.
		if (!manifestSources.isEmpty())
		{
			sourceFiles.addAll(manifestSources);
		}
		if (sourceFiles.isEmpty())
		{
			return null;
		}
		StringBuilder source = new StringBuilder();
		for (Path sourceFile : sourceFiles)
		{
			source.append(Files.readString(sourceFile, StandardCharsets.UTF_8)).append(System.lineSeparator());
		}
		return source.toString();
	}

	/**
	 * Compiles YASS code into a native executable.
	 *
	 * @param code source code
	 * @param name application name
	 * @param output native executable path
	 * @param wait true to wait for the build to finish
	 * @return true when native compilation completed
	 */
	public static boolean compileNativeBinary(String code, String name, String output, boolean wait)
	{
		return YASSCompiler.compileNativeBinary(code, name, output, wait);
	}

	/**
	 * Compiles YASS code into a native executable with bundled resources.
	 *
	 * @param code source code
	 * @param name application name
	 * @param output native executable path
	 * @param wait true to wait for the build to finish
	 * @param bundledResources resources to bundle
	 * @return true when native compilation completed
	 */
    public static boolean compileNativeBinary(String code, String name, String output, boolean wait, java.util.Map<String, byte[]> bundledResources) {
        return YASSCompiler.compileNativeBinary(code, name, output, wait, bundledResources);
    }

    public static boolean compileNativeBinary(IAST ast, String name, String output, boolean wait) {
        return YASSCompiler.compileNativeBinary(ast, name, output, wait, java.util.Collections.emptyMap());
    }

    public static boolean compileNativeBinary(IAST ast, String name, String output, boolean wait, java.util.Map<String, byte[]> bundledResources) {
        return YASSCompiler.compileNativeBinary(ast, name, output, wait, bundledResources);
    }

	/**
	 * Validates a string of code
	 *
	 * @param code
	 * @return
	 *
	 * @throws CompileException A compile exception thrown by the parser
	 */
	public static boolean validateCode(String code) throws CompileException
	{
		if (cachedCompiler == null)
		{
			cachedCompiler = new YASSCompiler();
		}
		return cachedCompiler.validateCode(code);
	}

	/**
	 * Validates a Zenith Web Page source file.
	 *
	 * @param source YWP source to validate
	 * @return true when the source is valid
	 * @throws CompileException when validation fails
	 */
	public static boolean validateYWP(String source) throws CompileException
	{
		return ZENWebParser.validate(source);
	}

	/**
	 * Generates a code outline
	 *
	 * @param code
	 * @return
	 *
	 * @throws CompileException A compile exception thrown by the parser
	 */
	public static ArrayList<String> generateCodeOutline(String code) throws CompileException
	{
		if (cachedCompiler == null)
		{
			cachedCompiler = new YASSCompiler();
		}
		return cachedCompiler.generateCodeOutline(code);
	}

	public static ArrayList<String> getModuleNames(String code) throws CompileException
	{
		if (cachedCompiler == null)
		{
			cachedCompiler = new YASSCompiler();
		}
		return cachedCompiler.getModuleNames(code);
	}

	public static ArrayList<String> getFunctionNames(String code) throws CompileException
	{
		if (cachedCompiler == null)
		{
			cachedCompiler = new YASSCompiler();
		}
		return cachedCompiler.getFunctionNames(code);
	}

	public static ZPEPredefinedFunction getFunction(String name)
	{
		return YASSPredefinedFunctions.getInternalFunctionInstance(name);
	}

	public static ZPEType runApplication(String file, ZPEString[] command_args, String pass, int permissionTier) throws Exception
	{
		if (cachedRuntime == null)
		{
			cachedRuntime = new ZPERuntimeEnvironment();
		}
		// The permission tier is set on the shared runtime before the run, and it stays in effect
		// for later calls that use that runtime.
		cachedRuntime.setPermissionLevel(permissionTier);

		return cachedRuntime.runApplication(file, command_args, pass);
	}

	/**
	 * Runs an application using a specific runtime
	 *
	 * @param env The environment to use
	 * @param file The file to run
	 * @param command_args The command line arguments to pass in
	 * @param pass The password for the compiled file
	 * @param permissionTier The permission tier to grant
	 *
	 * @return
	 *
	 * @throws Exception If the file can’t be found, etc
	 */
    public static ZPEType runApplication(ZPERuntimeEnvironment env, String file, ZPEString[] command_args, String pass, int permissionTier) throws Exception {
		env.setPermissionLevel(permissionTier);

		return env.runApplication(file, command_args, pass);
	}

	public static String getFunctionManualHeader(String func)
	{
		// Names of the form module::method are looked up in the built-in modules. Any other name
		// is treated as a predefined function. An unknown module method raises
		// NullPointerException through requireNonNull.
		if (func.contains("::"))
		{
			String[] split = func.split("::");
			ZPEModule m = getBuiltinModules().get(split[0]);
			return Objects.requireNonNull(ZPEModule.getMethod(m, split[1])).manualHeader();
		}

		var f = YASSPredefinedFunctions.getInternalFunctionInstance(func);
		// The assert only takes effect when assertions are enabled. Otherwise an unknown name
		// fails with NullPointerException on the next line.
		assert f != null;

		return f.manualHeader();
	}

	public static String getFunctionManualEntry(String func)
	{
		if (func.contains("::"))
		{
			String[] split = func.split("::");
			ZPEModule m = getBuiltinModules().get(split[0]);
			return Objects.requireNonNull(ZPEModule.getMethod(m, split[1])).manualEntry();
		}

		var f = YASSPredefinedFunctions.getInternalFunctionInstance(func);
		assert f != null;

		return f.manualEntry();
	}

	public static String getFunctionManualEntryAsHtml(String func)
	{
		// Get the manual entry
		HashMap<String, String> result = Manual.getManualEntry(new ZPERuntimeEnvironment(), func);

		if (result == null)
		{
			return "Manual entry not found for function: " + func + ".";
		}
		else
		{
			return ZPEHelperFunctions.processDescriptionToHtml(result.getOrDefault("entry", ""));
		}
	}

	public static String getFunctionManualEntryAsStyledHtml(String func, boolean darkMode)
	{
		// A new runtime is created for each lookup rather than using the shared one. A missing
		// entry returns null here, whereas the plain HTML variant returns a message instead.
		HashMap<String, String> result = Manual.getManualEntry(new ZPERuntimeEnvironment(), func);

		if (result == null)
		{
			return null;
		}
		else
		{
			// Replace the CSS classes with inline styles
			String html = ZPEHelperFunctions.processDescriptionToHtml(result.getOrDefault("entry", ""));
			// Class-based spans are changed to inline styles, so the HTML renders without a
			// stylesheet.
			html = html.replace("<span class='string'>", "<span style='color:#0a0;'>");
			html = html.replace("<span class='function'>", "<span style='color:#0af;'>");

			if (darkMode)
			{
				html = html.replace("<code>", "<code style='background:#555;border-radius:5px;padding:0 4px;'>");
			}
			else
			{
				html = html.replace("<code>", "<code style='background:#f0f0f0;border-radius:5px;padding:0 4px;'>");
			}

			return html;
		}
	}

	public static String getFunctionCategory(String func)
	{
		var f = YASSPredefinedFunctions.getInternalFunctionInstance(func);
		assert f != null;

		return f.category();
	}

	public static byte getFunctionReturnType(String func)
	{
		var f = YASSPredefinedFunctions.getInternalFunctionInstance(func);
		assert f != null;

		return f.returnType();
	}

	public static double getFunctionVersion(String func)
	{
		var f = YASSPredefinedFunctions.getInternalFunctionInstance(func);
		assert f != null;

		return HelperFunctions.stringToDouble(f.version());
	}

	public static int getFunctionMinimumPermissionLevels(String func)
	{
		var f = YASSPredefinedFunctions.getInternalFunctionInstance(func);
		assert f != null;

		return f.permissionLevel();
	}

	/**
	 * Runs a string or code into bytecode
	 *
	 * @param code
	 * @return
	 */
	public static byte[] parseToBytes(String code)
	{
		if (cachedRuntime == null)
		{
			cachedRuntime = new ZPERuntimeEnvironment();
		}
		return cachedRuntime.parseToBytes(code);
	}

	/**
	 * Runs a string or code into bytecode
	 *
	 * @param code
	 * @return
	 * @throws java.io.IOException IO exception
	 */
	public static byte[] parseToBytes(IAST code) throws IOException
	{
		// A null tree, or a tree with no node after its root, yields an empty byte array.
		// Otherwise serialisation starts from the first node after the root.
		if (code == null || code.next == null) return new byte[0];
		return code.next.toBytes();
	}

	/**
	 * Runs a string or code
	 *
	 * @param code
	 * @param permissionLevel The default permission to run the code at
	 * @return
	 * @throws CompileException A compile exception thrown by the parser
	 * @throws ZPERuntimeException A runtime exception thrown by the runtime
	 * environment
	 * @throws ExitHalt An exit halt thrown by the runtime environment
	 * @throws BreakPointHalt A break point halt thrown by the runtime
	 * environment
	 */
	public static ZPEType interpret(String code, int permissionLevel) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt
	{
		if (cachedRuntime == null)
		{
			cachedRuntime = new ZPERuntimeEnvironment();
		}
		cachedRuntime.setPermissionLevel(permissionLevel);
		return cachedRuntime.interpret(code);
	}

	/**
	 * Interprets a YASS file
	 *
	 * @param fileName The file to interpret
	 * @param permissionLevel The default permission to run the code at
	 * @return The return value of the file
	 * @throws CompileException A compile exception thrown by the parser
	 * @throws ZPERuntimeException A runtime exception thrown by the runtime
	 * environment
	 * @throws ExitHalt An exit halt thrown by the runtime environment
	 * @throws BreakPointHalt A break point halt thrown by the runtime
	 * environment
	 * @throws IOException If the file is not found or can’t be opened, you will
	 * get an IO exception
	 */
    public static ZPEType runOrCacheFile(String fileName, int permissionLevel) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt, IOException {
		return runOrCacheFile(fileName, new String[] {}, permissionLevel);
	}

	/**
	 * Interprets a YASS file
	 *
	 * @param fileName
	 * @param args
	 * @param permissionLevel The default permission to run the code at
	 * @return
	 * @throws CompileException A compile exception thrown by the parser
	 * @throws ZPERuntimeException A runtime exception thrown by the runtime
	 * environment
	 * @throws ExitHalt An exit halt thrown by the runtime environment
	 * @throws BreakPointHalt A break point halt thrown by the runtime
	 * environment
	 * @throws IOException If the file is not found or can’t be opened, you will
	 * get an IO exception
	 */
    public static ZPEType runOrCacheFile(String fileName, String[] args, int permissionLevel) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt, IOException {
        if (cachedRuntime == null) {
            cachedRuntime = new ZPERuntimeEnvironment();
        }
        return runOrCacheFile(cachedRuntime, fileName, args, permissionLevel);
    }

    public static ZPEType runOrCacheFile(ZPERuntimeEnvironment environment, String fileName, String[] args, int permissionLevel) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt, IOException
    {
        // Plain Java strings are wrapped as ZPEString, one for one and in the same order.
        ZPEString[] allArgs = new ZPEString[args.length];

        for (int i = 0; i < args.length; i++)
        {
            allArgs[i] = new ZPEString(args[i]);
        }

        environment.setPermissionLevel(permissionLevel);
        return environment.runOrCacheFile(fileName, allArgs);
    }

	/**
	 * Runs a string or code
	 *
	 * @param code
	 * @param parameters
	 * @param permissionLevel The default permission to run the code at
	 * @return
	 * @throws CompileException A compile exception thrown by the parser
	 * @throws ZPERuntimeException A runtime exception thrown by the runtime
	 * environment
	 * @throws ExitHalt An exit halt thrown by the runtime environment
	 * @throws BreakPointHalt A break point halt thrown by the runtime
	 * environment
	 */
	public static ZPEType interpret(String code, ZPEType[] parameters, int permissionLevel) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt
	{
		if (cachedRuntime == null)
		{
			cachedRuntime = new ZPERuntimeEnvironment();
		}
		cachedRuntime.setPermissionLevel(permissionLevel);
		return cachedRuntime.interpret(code, parameters);
	}

	/**
	 * Runs a string or code
	 *
	 * @param code
	 * @param parameters
	 * @param caseInsensitive
	 * @param permissionLevel The default permission to run the code at
	 * @return
	 * @throws CompileException A compile exception thrown by the parser
	 * @throws ZPERuntimeException A runtime exception thrown by the runtime
	 * environment
	 * @throws ExitHalt An exit halt thrown by the runtime environment
	 * @throws BreakPointHalt A break point halt thrown by the runtime
	 * environment
	 */
	public static ZPEType interpret(String code, ZPEType[] parameters, boolean caseInsensitive, int permissionLevel) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt
	{
		if (cachedRuntime == null)
		{
			cachedRuntime = new ZPERuntimeEnvironment();
		}
		cachedRuntime.setPermissionLevel(permissionLevel);
		return cachedRuntime.interpret(code, parameters, caseInsensitive);
	}

	/**
	 * Runs a string or code
	 *
	 * @param context The context of this runtime instance
	 * @param code The string of YASS to parse
	 * @param parameters The parameters to start with
	 * @param caseInsensitive True to parse the code case-insensitively
	 *
	 * @return The return value of the code.
	 *
	 * @throws CompileException A compile exception thrown by the parser
	 * @throws ZPERuntimeException A runtime exception thrown by the runtime
	 * environment
	 * @throws ExitHalt An exit halt thrown by the runtime environment
	 * @throws BreakPointHalt A break point halt thrown by the runtime
	 * environment
	 */
	public static ZPEType interpret(ZPERuntimeEnvironment context, String code, ZPEType[] parameters, boolean caseInsensitive) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt
	{
		return context.interpret(code, parameters, caseInsensitive);
	}

	/**
	 * Runs a string or code with the given global variables
	 *
	 * @param context The context of this runtime instance
	 * @param code The string of YASS to parse
	 * @param parameters The parameters to start with
	 * @param caseInsensitive True to parse the code case-insensitively
	 * @param globalVariables The map of global variables to use
	 * @param retainVariableValue True to retain the variable state between
	 * runs
	 *
	 * @return The return value of the code.
	 *
	 * @throws CompileException A compile exception thrown by the parser
	 * @throws ZPERuntimeException A runtime exception thrown by the runtime
	 * environment
	 * @throws ExitHalt An exit halt thrown by the runtime environment
	 * @throws BreakPointHalt A break point halt thrown by the runtime
	 * environment
	 */
	public static ZPEType interpret(ZPERuntimeEnvironment context, String code, ZPEType[] parameters, boolean caseInsensitive, java.util.Map<String, ZPEType> globalVariables, boolean retainVariableValue) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt
	{
		// These settings replace the context's existing global variable map and retention flag.
		// They remain in place after the call returns.
		context.globalVariables = globalVariables;
		context.retainVariableState = retainVariableValue;
		return context.interpret(code, parameters, caseInsensitive);
	}

	/**
	 * Cleans up a string of YASS
	 *
	 * @param code source code to be cleaned up
	 *
	 * @return the parsed words of the code separated by spaces
	 */
	public static String cleanUpString(String code)
	{
		ZenithParsingEngine x = new ZenithParsingEngine(code, ZPEInstance.CASE_INSENSITIVE, new YASSByteCodes());
		StringBuilder out = new StringBuilder();
		x.getNextSymbol();
		// -2 marks the end of the input
		while (x.getCurrentSymbol() != -2)
		{
			// Each word is preceded by a space, so any non-empty result begins with one.
			out.append(" ").append(x.getCurrentWord());
			x.getNextSymbol();
		}

		return out.toString();
	}

	/**
	 * Parses a string of code into an array
	 *
	 * @param code code to be parsed
	 * @return array of parsed code
	 */
	public static String[] parseToString(String code)
	{
		ZenithParsingEngine x = new ZenithParsingEngine(code, ZPEInstance.CASE_INSENSITIVE, new YASSByteCodes());
		ArrayList<String> out = new ArrayList<String>();
		x.getNextSymbol();
		int pos = 0;
		// -2 marks the end of the input
		while (x.getCurrentSymbol() != -2)
		{
			// A new byte-code table is created for each symbol to turn symbol codes into names.
			YASSByteCodes ybc = new YASSByteCodes();
			out.add(ybc.symbolToString(x.getCurrentSymbol()));
			x.getNextSymbol();
		}

		String[] arr = new String[out.size()];

		for (String s : out)
		{
			arr[pos++] = s;
		}

		return arr;
	}

	/**
	 * Gets all functions
	 *
	 * @return
	 */
	public static ArrayList<String> getAllFunctions()
	{
		// Make sure the built-in commands are loaded first
		ZPEInstance.getBuiltInCommands();
		return YASSPredefinedFunctions.getFunctions();
	}

	/**
	 * Internal function exists
	 *
	 * @param cmd_str
	 * @return
	 */
	public static boolean internalFunctionExists(String cmd_str)
	{
		return ZPEInstance.getBuiltInCommands().hasInternalMethod(cmd_str);
	}

	/**
	 * Transpiles a Zenith program
	 *
	 * @param code
	 * @param className
	 * @param transpiler
	 *
	 * @return
	 * @throws ZPEException Thrown when transpilation or code generation fails
	 * @throws InternalException Thrown when an internal transpilation failure occurs
	 */
	public static String transpileCode(String code, String className, ZPESyntaxTranspiler transpiler) throws ZPEException, InternalException
	{
		if (cachedRuntime == null)
		{
			cachedRuntime = new ZPERuntimeEnvironment();
		}

		cachedRuntime.setPermissionLevel(5);
		return cachedRuntime.convertCode(code,className,transpiler);
	}

	/**
	 * Transpiles a Zenith program
	 *
	 * @param code
	 * @param className
	 * @param transpiler
	 *
	 * @return
	 * @throws solnotra.zpe.core.exceptions.TranspilerNotFoundException Thrown when no transpiler is given.
	 */
	public static String transpileCode(IAST code, String className, ZPESyntaxTranspiler transpiler) throws TranspilerNotFoundException
	{
		if (transpiler == null)
		{
			throw new TranspilerNotFoundException("Transpiler missing.");
		}

		return transpiler.transpile(code,className);
	}

	/**
	 * Unfolds a string of code
	 *
	 * @param code
	 * @param asHtml
	 *
	 * @return
	 * @throws CompileException
	 */
	public static String unfold(String code, boolean asHtml) throws CompileException
	{
		return new YASSUnfold().render(code, asHtml);
	}

	/**
	 * Unfolds parsed code
	 *
	 * @param code
	 * @param asHtml
	 * @return
	 */
	public static String unfold(IAST code, boolean asHtml)
	{
		return new YASSUnfold().render(code, asHtml);
	}

	public static ArrayList<YASSUnfoldChunk> unfoldStructured(String code) throws CompileException
	{
		return unfoldStructured(new YASSCompiler().compile(code));
	}

	public static ArrayList<YASSUnfoldChunk> unfoldStructured(IAST _this)
	{
		return new YASSUnfold().structured(_this);
	}

	/**
	 * Converts a parsed Zenith AST back into Zenith source code.
	 */
	public static String decompile(IAST ast)
	{
		return new ZPEProgramDecompiler().decompile(ast);
	}

	/**
	 * Loads a compiled ZYEX application and decompiles its stored AST.
	 */
    public static String decompileFile(String filePath) throws IOException {
		var file = new java.io.File(filePath);
		if (!file.isFile()) throw new IOException("Compiled application does not exist: " + filePath);
        // The file is checked for the format's magic marker before a full read is attempted.
        if (!ZYEXFormat.hasMagic(file))
        {
			throw new IOException("Not a ZYEX executable: " + filePath);
		}
		var executable = ZYEXFormat.read(file, new ZPERuntimeEnvironment(5));
		if (executable.decompiler_ast == null)
		{
			throw new IOException("This application predates ZPD metadata and cannot be decompiled accurately.");
		}
		return decompile(executable.decompiler_ast);
	}

	/**
	 *
	 * @return
	 */
	public static String getInstallPath()
	{
		return ZPEInstance.INSTALL_PATH;
	}

	//Helper functions start here

	/**
	 * Lists all of the transpiler names
	 *
	 * @return
	 */
	public static ArrayList<String> listTranspilerNames()
	{
		// The built-in transpilers are registered first, so they are available to callers even if
		// no plugin has added them.
		addAllBuiltInTranspilers();
		return ZPEPluginManager.listTranspilerNames();
	}

	/**
	 * Get a transpiler by its name
	 *
	 * @param transpilerName
	 * @return
	 */
	public static ZPESyntaxTranspiler getTranspilerByName(String transpilerName)
	{
		addAllBuiltInTranspilers();
		return ZPEPluginManager.getTranspiler(transpilerName);
	}

	/**
	 * Scans the plugin directory and returns the names of the loaded plugins
	 *
	 * @return
	 */
	public static ArrayList<String> getAllPluginNames()
	{
		// The plugin directory is scanned on every call before the names are read.
		ZPEPluginManager.traverseDirectory(ZPEInstance.PLUGIN_DIRECTORY);
		Map<String, ZPELibrary> plugins = ZPEPluginManager.IMPORTED_PLUGINS;
		ArrayList<String> arraylist = new ArrayList<>();
		arraylist.addAll(plugins.keySet());
		return arraylist;
	}

	/**
	 * Gets loaded Zenith libraries
	 *
	 * @return
	 */
	public static ArrayList<String> getImportedLibraries()
	{
		ArrayList<String> arraylist = new ArrayList<>();
		arraylist.addAll(ZPEInstance.IMPORTED_YASS_LIBRARIES);
		return arraylist;
	}

	/**
	 * Gets the list of built-in function names
	 *
	 * @return
	 */
	public static String[] getBuiltInFunctions()
	{
		return YASSPredefinedFunctions.getFunctions().toArray(new String[YASSPredefinedFunctions.getFunctions().size()]);
	}

	/**
	 * Gets the list of keywords used in Zenith code
	 *
	 * @return
	 */
	public static String[] getKeywords()
	{
		return new String[]
		{
			"print",
			"module",
			"if",
			"else",
			"elseif",
			"for",
			"while",
			"loop",
			"do",
			"until",
			"match",
			"function",
			"structure",
			"define",
			"declare",
			"var",
			"let",
			"each",
			"when",
			"is",
			"switch",
			"case",
			"end",
			"default",
			"class",
			"new",
			"as",
			"in",
			"to",
			"and",
			"or",
			"assert",
			"then",
			"not",
			"return",
			"import",
			"include",
			"includes",
			"try",
			"catch",
			"public",
			"private",
			"protected",
			"break",
			"inherits",
			"super",
			"be",
			"by",
			"static",
			"record",
			"create",
			"global",
			"cast",
			"count",
			"is_set",
			"unset",
			"empty",
			"online",
			"namespace",
			"label",
			"goto",
			"#breakpoint#",
			"type",
			"typeof",
			"test",
			"from",
			"where",
			"select",
			"of",
			"div"
		};
	}

	public static String[] getTypeKeywords()
	{
		return new String[]
		{
			"string",
			"number",
			"boolean",
			"object",
			"record",
			"list",
			"map",
			"fn",
			"mixed"
		};
	}

	public static String[] getDirectiveKeywords()
	{
		return new String[]
		{
			"@doc",
			"@author",
			"@date",
			"@directive",
			"@compile",
			"@router",
			"@request",
			"@get",
			"@post",
			"@put",
			"@patch",
			"@delete",
			"@head",
			"@options",
			"@any"
		};
	}

	public static String[] getKeySymbols()
	{
		return new String[]
		{
			"+",
			"-",
			"*",
			"/",
			"^",
			"=",
			"==",
			"!=",
			"!",
			"<",
			">",
			"<=",
			">=",
			"+=",
			"-=",
			"*=",
			"/=",
			"^=",
			"&",
			"|",
			"?",
			":"
		};
	}

	public static HashMap<Integer, String> getByteCodes()
	{
		HashMap<Integer, String> output = new HashMap<>();
		YASSByteCodes bc = new YASSByteCodes();

		// Every signed byte value from -127 to 127 is tried. Codes the table reports as UNUSED are
		// left out of the result.
		for (int i = -127; i < 128; i++)
		{
			if (!bc.symbolToString(i).equals("UNUSED"))
			{
				output.put(i, bc.symbolToString(i));
			}
		}

		return output;
	}

	/**
	 * Gets a global variable from the global function in a runtime
	 *
	 * @param env
	 * @param var
	 * @return
	 */
	public static ZPEType getGlobalVariable(ZPERuntimeEnvironment env, String var)
	{
		return env.getGlobalVariable(var);
	}

	public static ZPEType runPredefinedInternalFunction(ZPERuntimeEnvironment env, String function_name, IAST parameters) throws ZPEException, ExitHalt, BreakPointHalt, solnotra.zpe.core.exceptions.InternalException, IOException
	{
		return env.runInternalFunction(function_name, parameters);
	}

	/**
	 * Runs AST
	 *
	 * @param code
	 * @param global_variables
	 * @param permissionLevel The default permission to run the code at
	 * @return
	 * @throws ZPEException Thrown when running the code fails
	 * @throws solnotra.zpe.core.exceptions.ExitHalt Thrown when a Zenith program terminates through the Exit command instead of returning normally
	 * @throws solnotra.zpe.core.exceptions.BreakPointHalt Thrown when a Zenith program halts because execution reaches a breakpoint statement
	 * @throws solnotra.zpe.core.exceptions.InternalException Thrown when an internal failure occurs
	 * @throws IOException IO exception
	 */
	public static ZPEType runCode(IAST code, HashMap<String, ZPEType> global_variables, int permissionLevel) throws ZPEException, ExitHalt, BreakPointHalt, solnotra.zpe.core.exceptions.InternalException, IOException
	{
		if (cachedRuntime == null)
		{
			cachedRuntime = new ZPERuntimeEnvironment();
		}
		cachedRuntime.setPermissionLevel(permissionLevel);
		return cachedRuntime.runCode(code,global_variables);
	}

	/**
	 * Runs a string or code
	 *
	 * @param runtime
	 * @param code
	 * @param global_variables
	 * @return
	 * @throws CompileException A compile exception thrown by the parser
	 * @throws ZPERuntimeException A runtime exception thrown by the runtime
	 * environment
	 * @throws ExitHalt An exit halt thrown by the runtime environment
	 * @throws BreakPointHalt A break point halt thrown by the runtime
	 * environment
	 */
	public static ZPEType runCode(ZPERuntimeEnvironment runtime, String code, HashMap<String, ZPEType> global_variables) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt
	{
		if (cachedCompiler == null)
		{
			cachedCompiler = new YASSCompiler();
		}
		IAST x = cachedCompiler.compile(code);
		return runtime.runCode(x, global_variables);
	}

	/**
	 * Runs a string or code
	 *
	 * @param runtime
	 * @param node
	 * @param global_variables
	 * @return
	 * @throws ZPERuntimeException
	 * @throws ExitHalt
	 * @throws BreakPointHalt
	 */
	public static ZPEType runCode(ZPERuntimeEnvironment runtime, IAST node, HashMap<String, ZPEType> global_variables) throws ZPERuntimeException, ExitHalt, BreakPointHalt
	{
		return runtime.runCode(node, global_variables);
	}

	/**
	 * Given a string of JSON it will be decoded to a ZPEType or sub-classes of
	 * ZPEType
	 *
	 * @param json
	 * @param useObjects
	 * @return
	 * @throws solnotra.parsers.json.MalformedJSONException
	 */
	public static ZPEType jsonDecode(String json, boolean useObjects) throws MalformedJSONException
	{
		ZenithJSONParser par = new ZenithJSONParser();
		return par.jsonDecode(json, useObjects);
	}

	/**
	 * Gets the configuration path used by YASS
	 *
	 * @return
	 */
	public static String getConfigurationPath()
	{
		return ZPEInstance.CONFIGURATION_PATH;
	}

	public static String getBaseSettingsPath()
	{
		return ZPEInstance.BASE_SETTINGS_PATH;
	}

	public static ZPEType runFunction(ZPEFunction func, ZPEType[] parameters) throws ZPERuntimeException, ExitHalt, BreakPointHalt
	{
		ZPERuntimeEnvironment env = new ZPERuntimeEnvironment();
		return env.runFunction(func, parameters);
	}

	public static ZPEFunction getGlobalFunction(ZPERuntimeEnvironment het)
	{
		return het.globalFunction;
	}

	public static ZPEType invokeWebRoute(ZPERuntimeEnvironment runtime, ZPEWebRouteDefinition route, ZPEType[] arguments) throws ZPEException, ExitHalt, BreakPointHalt, solnotra.zpe.core.exceptions.InternalException
	{
		if (runtime == null || route == null)
		{
			throw new ZPERuntimeException("A web route and runtime are required.");
		}
		ZPEFunction function;
		String structureName = route.getStructureName();
		// A route with a non-blank structure name is resolved inside that structure. Otherwise the
		// function is looked up on the global function.
		if (structureName != null && !structureName.trim().isEmpty())
		{
			ZPEObject structure = runtime.globalFunction.getStructure(structureName, runtime.globalFunction);
			if (structure == null)
			{
				throw new ZPERuntimeException("Web route structure '" + structureName + "' was not found.");
			}
			function = structure.getFunction(route.getFunctionName());
		}
		else
		{
			function = runtime.globalFunction.getFunction(route.getFunctionName());
		}
		if (function == null)
		{
			throw new ZPERuntimeException("Web route function '" + route.getFunctionName() + "' was not found.");
		}
		// A null argument array is passed on as an empty one.
		return function.invoke(arguments == null ? new ZPEType[0] : arguments);
	}

	/**
	 * Generates a hash set of keywords
	 *
	 * @param codeEdit
	 * @return
	 */
	public static HashMap<String, SimpleAttributeSet> getKeywordSet(CodeEditorView codeEdit)
	{
		// syntax highlighting
		HashMap<String, SimpleAttributeSet> YASSKeywords = new HashMap<String, SimpleAttributeSet>(16);
		for (String s : ZPEKit.getTypeKeywords())
		{
			// Later puts overwrite earlier ones, so any word that appears in several lists gets
			// the style of the last list that contains it.
			YASSKeywords.put(s, codeEdit.DEFAULT_TYPE);
		}
		for (String s : ZPEKit.getKeywords())
		{
			YASSKeywords.put(s, codeEdit.DEFAULT_KEYWORD);
		}
		YASSKeywords.put("null", codeEdit.DEFAULT_NULL);
		YASSKeywords.put("NULL", codeEdit.DEFAULT_NULL);
		YASSKeywords.put("#breakpoint#", codeEdit.DEFAULT_SPECIAL);
		YASSKeywords.put("true", codeEdit.DEFAULT_BOOLEAN);
		YASSKeywords.put("false", codeEdit.DEFAULT_BOOLEAN);
		YASSKeywords.put("this", codeEdit.DEFAULT_VAR);
		for (String dir : ZPEKit.getDirectiveKeywords())
		{
			YASSKeywords.put(dir, codeEdit.DEFAULT_DOC);
		}
		for (String cmd : ZPEKit.getAllFunctions())
		{
			YASSKeywords.put(cmd, codeEdit.DEFAULT_PREDEFINED_FUNCTION);
		}
		for (String s : ZPEKit.getBuiltInStructuresNames())
		{
			YASSKeywords.put(s, codeEdit.DEFAULT_SPECIAL);
		}
		return YASSKeywords;
	}

	/**
	 * Get all built-in library structures
	 *
	 * @return
	 */
	public static String[] getBuiltInStructuresNames()
	{
		return ZPEInstance.getBuiltInStructuresNames();
	}

	/**
	 * Get static modules
	 *
	 * @return
	 */
	public static Map<String, ZPEModule> getBuiltinModules()
	{
		return ZPERuntimeEnvironment.getAllStaticModules();
	}

	/**
	 * Get plugins
	 *
	 * @return
	 */
	public static Map<String, ZPEModule> getImportedModules()
	{
		return ZPEPluginManager.IMPORTED_MODULES;
	}

	/**
	 * Get runtime modules
	 *
	 * @param runtime
	 * @return
	 */
	public static Map<String, ZPEModule> getRuntimeModules(ZPERuntimeEnvironment runtime)
	{
		return runtime.modules;
	}

	/**
	 * Given a ZPEFunction object, its documentation entries are returned
	 *
	 * @param function
	 * @return
	 */
	public static ArrayList<String> getFunctionDocumentation(ZPEFunction function)
	{
		ArrayList<String> docs = new ArrayList<String>();

		if (function.documentation != null)
		{
			// Only the author, date and doc keys are reported. Their order follows the map's
			// iteration order.
			HashMap<String, String> docs_array = (HashMap<String, String>) function.documentation;
			for (String s : docs_array.keySet())
			{
				if (s.equals("author"))
				{
					docs.add("Author: " + docs_array.get(s));
				}
				if (s.equals("date"))
				{
					docs.add("Date: " + docs_array.get(s));
				}
				if (s.equals("doc"))
				{
					docs.add("Documentation: " + docs_array.get(s));
				}
			}
		}

		return docs;
	}

	/**
	 * Generates an anonymous object
	 *
	 * @param cont
	 * @param structure_name
	 * @return
	 */
	public static ZPEObject generateAnonymousObject(ZPERuntimeEnvironment cont, String structure_name)
	{
		ZPEObject x;
		// With no runtime, the object has no owning function. Otherwise it is owned by the
		// runtime's current function.
		if (cont == null)
		{
			x = new ZPEObject(cont, null, structure_name);
		}
		else
		{
			x = new ZPEObject(cont, cont.getCurrentFunction(), structure_name);
		}
		x.anonymous = true;
		return x;
	}

	/**
	 * Generates a code tree of the provided code
	 *
	 * @param code
	 * @return
	 *
	 * @throws CompileException On a compile error
	 * @throws ZPERuntimeException On a runtime error
	 */
	public static String getCodeTree(String code) throws CompileException, ZPERuntimeException
	{
		YASSCompiler comp = new YASSCompiler();
		IAST root = comp.compile(code);

		// The root node itself is left out of the printed tree, which starts from the first node
		// after it.
		return ZPE.ASTtoString(root.next);
	}

	/**
	 * Analyses code and returns its diagnostics.
	 */
	public static List<YASSDiagnostic> analyseCode(String code)
	{
		return YASSAnalyser.analyse(code).getDiagnostics();
	}

	/**
	 * Analyses only diagnostics intersecting a code range or reaching a terminal end-of-input range.
	 * <p>
	 * The complete source is still analysed.
	 */
	public static List<YASSDiagnostic> analyseCode(String code, int rangeStartOffset, int rangeEndOffset)
	{
		String source = code == null ? "" : code;
		// The range rules are: start at least 0, end not before start, and end not past the source
		// length. A null source counts as length 0, so only the range [0, 0) is accepted for it.
		if (rangeStartOffset < 0 || rangeEndOffset < rangeStartOffset || rangeEndOffset > source.length())
		{
			throw new IllegalArgumentException(
					"Invalid analysis range [" + rangeStartOffset + ", " + rangeEndOffset
							+ ") for source length " + source.length());
		}

		// The complete source is analysed before filtering, so diagnostics are computed with the
		// whole program in view rather than just the slice.
		List<YASSDiagnostic> analysis = analyseCode(source);
		// When the range covers the whole source, the unfiltered analysis is returned as it
		// stands. Unlike the filtered path, that list is not wrapped as unmodifiable.
		if (rangeStartOffset == 0 && rangeEndOffset == source.length())
		{
			return analysis;
		}

		List<YASSDiagnostic> filtered = new ArrayList<>();
		for (YASSDiagnostic diagnostic : analysis)
		{
			int diagnosticStart = diagnostic.getStartOffset();
			int diagnosticEnd = diagnostic.getEndOffset();
			// A diagnostic is kept when its half-open span [start, end) shares at least one
			// character with the half-open range [rangeStart, rangeEnd). For example, span [4, 9)
			// and range [8, 12) overlap, but span [4, 8) and the same range do not.
			boolean overlaps = diagnosticStart < rangeEndOffset && diagnosticEnd > rangeStartOffset;
			// A zero-width diagnostic sitting exactly at the end of the source can never pass the
			// overlap test. It is still kept when the requested range also reaches the end of the
			// source. For a 20-character source and range [15, 20), a diagnostic at [20, 20) is
			// included.
			boolean terminalPoint = diagnosticStart == diagnosticEnd
					&& diagnosticStart == source.length()
					&& rangeEndOffset == source.length()
					&& diagnosticStart >= rangeStartOffset;

			if (overlaps || terminalPoint)
			{
				filtered.add(diagnostic);
			}
		}

		// The filtered result is read-only. Callers that need to change it must copy it first.
		return Collections.unmodifiableList(filtered);
	}

	/**
	 * Beautifies code, by cleaning up whitespace and similar things
	 *
	 * @param code
	 * @return
	 */
	public static String beautifyCode(String code)
	{
		return ZPEHelperFunctions.beautifyCode(code);
	}

	/**
	 * Loads the ZPE properties
	 *
	 * @return
	 */
	public static Properties getZPEProperties()
	{
		return ZPEStartup.loadProperties();
	}

	/**
	 * Loads all built-in transpilers
	 */
	public synchronized static void addAllBuiltInTranspilers()
	{
		// putIfAbsent keeps a transpiler already registered under the same name. The method is
		// synchronized, so concurrent callers cannot register twice.
		ZPEPluginManager.BUILT_IN_TRANSPILERS.putIfAbsent("Python", new ZPEPythonTranspiler());
		ZPEPluginManager.BUILT_IN_TRANSPILERS.putIfAbsent("PHP", new ZPEPhpTranspiler());
		ZPEPluginManager.BUILT_IN_TRANSPILERS.putIfAbsent("JavaScript", new ZPEJavascriptTranspiler());
		ZPEPluginManager.BUILT_IN_TRANSPILERS.putIfAbsent("TypeScript", new ZPETypeScriptTranspiler());
		ZPEPluginManager.BUILT_IN_TRANSPILERS.putIfAbsent("C", new ZPECTranspiler());
	}

}
