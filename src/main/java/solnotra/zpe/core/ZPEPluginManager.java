package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.exceptions.PluginSecurityException;
import solnotra.zpe.core.interfaces.ZPECustomFunction;
import solnotra.zpe.core.interfaces.ZPELibrary;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The manager for loading both plugins and transpilers into ZPE.
 * This class manages the dynamic loading of native extensions (ZPE libraries/plugins) and transpilers.
 * It handles signing verification when running under a sandbox and manages a classloader that isolates plugins.
 */
public class ZPEPluginManager
{
	/**
	 * Registries shared by every runtime. Plugin loading writes into them, and put/putAll replace
	 * any earlier entry with the same name, so the last library loaded wins.
	 */
	static Map<String, ZPECustomFunction> IMPORTED_CUSTOM_COMMANDS = new ConcurrentHashMap<>();
	static Map<String, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>> IMPORTED_STRUCTURES = new HashMap<>();
	static Map<String, ZPELibrary> IMPORTED_PLUGINS = new ConcurrentHashMap<>();
	static Map<String, ZPEModule> IMPORTED_MODULES = new ConcurrentHashMap<>();

	public static boolean hasImportedStructure(String name)
	{
		return IMPORTED_STRUCTURES.containsKey(name);
	}

	public static void registerImportedStructure(String name, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject> factory)
	{
		IMPORTED_STRUCTURES.put(name, factory);
	}

	public static void registerImportedFunction(String name, ZPECustomFunction function)
	{
		IMPORTED_CUSTOM_COMMANDS.put(name, function);
	}

	static Map<String, ZPESyntaxTranspiler> BUILT_IN_TRANSPILERS = new HashMap<>();

	private static final List<String> loadedPlugins = new CopyOnWriteArrayList<>();
	private static final List<String> trustedPlugins = new CopyOnWriteArrayList<>();

	private static final boolean LOAD_PLUGINS_ASYNC = true;

	/**
	 * Traverses a folder which contains plugin jar files and loads them.
	 *
	 * @param directory The directory to load plugins from.
	 */
	static void traverseDirectory(String directory)
	{

		// Classes are never loaded from plugin jars in a native image.
		if (HelperFunctions.isNativeImage()) return;
		File dir = new File(directory);
		if (!dir.exists())
		{
			return;
		}

		File[] directoryListing = dir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read.
		if (directoryListing == null) return;

		for (File child : directoryListing)
		{
			// Only names like zpe.lib.net.jar are treated as plugins; net.jar or zpe.lib.net.zip
			// are ignored.
			if (child.getName().startsWith("zpe.lib.") && child.getName().endsWith(".jar"))
			{
				// The per-path lock makes the check and the add one step, so each jar is loaded at
				// most once even across threads. The path is recorded whatever getLibrary returns,
				// so a jar that failed is not retried.
				synchronized (lockFor(child))
				{
					String path = child.getAbsolutePath();
					if (!loadedPlugins.contains(path))
					{
						getLibrary(child);
						loadedPlugins.add(path);
					}
				}
			}
		}
	}

	/**
	 * Gets a list of trusted plugins loaded by the manager.
	 * @return An array of trusted plugin names.
	 */
	static String[] getTrustedPlugins()
	{
		return trustedPlugins.toArray(new String[0]);
	}

	private static final AtomicBoolean backgroundScanStarted = new AtomicBoolean(false);
	private static final AtomicBoolean automaticScanCompleted = new AtomicBoolean(false);


	/**
	 * A single daemon thread cannot keep the JVM alive, and scans run one at a time.
	 */
	private static final ExecutorService pluginExecutor =
		Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "zpe-plugin-scan");
			t.setDaemon(true);
			t.setPriority(Thread.MIN_PRIORITY); // lowest priority
			return t;
		});

	private static final ConcurrentHashMap<String, Object> pluginLocks = new ConcurrentHashMap<>();

	/**
	 * computeIfAbsent hands every caller the same object for a given absolute path, so
	 * synchronizing on it serialises loads of that jar. Entries are never removed.
	 */
	private static Object lockFor(File jar)
	{
		return pluginLocks.computeIfAbsent(jar.getAbsolutePath(), k -> new Object());
	}

	/**
	 * Ensures all available plugins are loaded.
	 * Will not run in a native image context.
	 */
	static void ensurePluginsLoaded()
	{
		if (HelperFunctions.isNativeImage())
		{
			return;
		}

		// The library import directory is scanned first. A same-named library in the plugin
		// directory therefore replaces it in the registries.
		traverseDirectory(ZPEInstance.LIBRARY_IMPORT_DIRECTORY);
		traverseDirectory(ZPEInstance.PLUGIN_DIRECTORY);
	}

	/**
	 * Performs the initial automatic plugin scan once.
	 */
	static void ensurePluginsLoadedOnce()
	{
		// The flag is set before the scan starts, so only the first caller scans. A concurrent
		// caller returns at once without waiting for that scan to finish.
		if (automaticScanCompleted.compareAndSet(false, true))
		{
			ensurePluginsLoaded();
		}
	}

	/**
	 * Ensures a single plugin JAR is loaded, loading it only once.
	 */
	static void ensurePluginLoaded(File jar)
	{
		synchronized (lockFor(jar))
		{
			if (!loadedPlugins.contains(jar.getAbsolutePath()))
			{
				getLibrary(jar);
				loadedPlugins.add(jar.getAbsolutePath());
			}
		}
	}

	/**
	 * Lists the names of all available transpilers (both built-in and loadable).
	 * @return An ArrayList of supported language names.
	 */
	public static ArrayList<String> listTranspilerNames()
	{
		ArrayList<String> output = new ArrayList<>();

		// Built-ins are listed first, and those without a language name are left out.
		for(ZPESyntaxTranspiler transpiler : BUILT_IN_TRANSPILERS.values())
		{
			if(transpiler.getLanguageName() != null)
			{
				output.add(transpiler.getLanguageName());
			}
		}

		File dir = new File(ZPEInstance.TRANSPILERS_DIRECTORY);
		if(!dir.exists())
		{
			return output;
		}

		File[] directoryListing = dir.listFiles();
		if (directoryListing == null) return output;

		for(File child : directoryListing)
		{
			if(child.toString().endsWith(".jar"))
			{
				try
				{
					URLClassLoader classLoader = URLClassLoader.newInstance(new URL[]{child.toURI().toURL()});
					// The language is the second-to-last dot-separated part of the file name,
					// capitalised. For example, zpe.python.jar gives "Python" and loads
					// ZPEPythonTranspiler. A name like .jar gives an empty part, so charAt throws
					// and the catch skips the file.
					String[] parts = child.getName().split("\\.");
					String language_name = parts[parts.length - 2];

					language_name = ("" + language_name.charAt(0)).toUpperCase() + language_name.substring(1).toLowerCase();

					Class<?> plug = classLoader.loadClass("solnotra.zpe.transpilers.ZPE" + language_name + "Transpiler");
					ZPESyntaxTranspiler lib = (ZPESyntaxTranspiler) plug.getDeclaredConstructor().newInstance();

					// This avoids listing a language twice when a jar provides a built-in one.
					if(!output.contains(lib.getLanguageName()))
					{
						output.add(lib.getLanguageName());
					}
				}
				catch (Exception e)
				{
					ZPE.log("Plugin " + child.getName() + " could not be loaded.");
				}
			}
		}
		return output;
	}

	/**
	 * Gets a specific transpiler by language name.
	 * @param language_name The name of the language.
	 * @return The {@link ZPESyntaxTranspiler}, or null if not found.
	 */
	public static ZPESyntaxTranspiler getTranspiler(String language_name)
	{
		// A native image only uses built-ins.
		if(HelperFunctions.isNativeImage())
		{
			if(BUILT_IN_TRANSPILERS.containsKey(language_name))
			{
				return BUILT_IN_TRANSPILERS.get(language_name);
			}
			return null;
		}

		File dir = new File(ZPEInstance.TRANSPILERS_DIRECTORY);
		if(!dir.exists())
		{
			if(BUILT_IN_TRANSPILERS.containsKey(language_name))
			{
				return BUILT_IN_TRANSPILERS.get(language_name);
			}
			return null;
		}

		File[] directoryListing = dir.listFiles();
		if (directoryListing == null)
		{
			if(BUILT_IN_TRANSPILERS.containsKey(language_name))
			{
				return BUILT_IN_TRANSPILERS.get(language_name);
			}
			return null;
	    }

		// Jars take precedence over built-ins. The first jar whose transpiler reports exactly the
		// requested name is returned, and listing order is not defined. Each jar is instantiated
		// just to ask its name.
		for(File child : directoryListing)
		{
			if(child.toString().endsWith(".jar"))
			{
				try
				{
					URLClassLoader classLoader = URLClassLoader.newInstance(new URL[]{child.toURI().toURL()});
					String[] parts = child.getName().split("\\.");
					String lang_name = parts[parts.length - 2];

					lang_name = ("" + lang_name.charAt(0)).toUpperCase() + lang_name.substring(1).toLowerCase();

					Class<?> plug = classLoader.loadClass("solnotra.zpe.transpilers.ZPE" + lang_name + "Transpiler");
					ZPESyntaxTranspiler lib = (ZPESyntaxTranspiler) plug.getDeclaredConstructor().newInstance();

					if(lib.getLanguageName().equals(language_name))
					{
						return lib;
					}
				}
				catch (Exception e)
				{
					ZPE.log("The transpiler found at " + child + " could not be added.");
				}
			}
		}

		if(BUILT_IN_TRANSPILERS.containsKey(language_name))
		{
			return BUILT_IN_TRANSPILERS.get(language_name);
		}

		return null;
	}

	/**
	 * SHA-256 fingerprints of trusted X.509 signer certificates (uppercase hex, no spaces).
	 */
	private static final Set<String> TRUSTED_SIGNER_CERT_SHA256 = Set.of("560E841FF2198421CC5DD4596A37D82AB68A4D44E461C5776CCAD503F33135FB");

	/**
	 * Prints a certificate's SHA-256 fingerprint in the same uppercase hex form used by
	 * TRUSTED_SIGNER_CERT_SHA256.
	 */
	public static void main(String[] args) throws Exception
	{
		byte[] pem = Files.readAllBytes(Path.of("/Users/alexsmith/Sync/ZPE_Secrets/zpe-plugin-signer.pem"));
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(pem));
		byte[] fp = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
		StringBuilder sb = new StringBuilder();
		for (byte b : fp)
		{
			// %02X on a byte prints its unsigned value as two digits, e.g. -1 gives "FF". 32 bytes
			// therefore give 64 characters.
			sb.append(String.format("%02X", b));
		}
		System.out.println(sb);
	}

	/**
	 * Determines if a plugin JAR is trusted by verifying its signature and checking
	 * the fingerprint of the signer certificates against a whitelist.
	 *
	 * @param jar The JAR file to verify.
	 * @return true if the JAR is signed with a trusted certificate.
	 */
	static boolean isTrustedPluginJar(File jar)
	{
		try
		{
			// Any failure here counts as untrusted: not a jar, an unsigned code entry, a code entry
			// with no trusted signer or a tampered entry.
			List<X509Certificate> signerCerts = verifyJarAndGetSignerCerts(jar);

			// verifyJarAndGetSignerCerts has already refused any code entry without a trusted signer
			// of its own, so one trusted certificate here is enough.
			for (X509Certificate cert : signerCerts)
			{
				String fp = sha256CertFingerprint(cert);
				if (TRUSTED_SIGNER_CERT_SHA256.contains(fp))
				{
					return true;
				}
			}
		}
		catch (Exception ignored)
		{
		}

		return false;
	}

	private static boolean isTrustedSignerCert(X509Certificate cert)
	{
		return TRUSTED_SIGNER_CERT_SHA256.contains(sha256Fingerprint(cert));
	}

	/**
	 * Calculates SHA-256 fingerprint of a certificate.
	 */
	private static String sha256Fingerprint(X509Certificate cert)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(cert.getEncoded());

			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest)
			{
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException("Failed to compute cert fingerprint", e);
		}
	}

	/**
	 * Loads a plugin JAR and returns an instance of the Plugin class.
	 * If sandboxing is enabled, the plugin is checked for signatures.
	 *
	 * @param jar The plugin JAR file.
	 * @return An Object instance of the plugin.
	 * @throws Exception if loading fails.
	 */
	static Object loadPlugin(File jar) throws Exception
	{
		URLClassLoader classLoader;

		// Under the sandbox, trusted jars get an unrestricted loader and other jars get
		// PluginClassLoader. In that branch, trusted is always false.
		if (ZPEInstance.useSandbox())
		{
			boolean trusted = isTrustedPluginJar(jar);
			if (trusted)
			{
				classLoader = URLClassLoader.newInstance(new URL[]{ jar.toURI().toURL() });
			}
			else
			{
				classLoader = new PluginClassLoader(
						new URL[]{ jar.toURI().toURL() },
						ZPEPluginManager.class.getClassLoader(),
						jar.getName(),
						trusted
				);
			}
		}
		else
		{
			classLoader = URLClassLoader.newInstance(new URL[]{ jar.toURI().toURL() });
		}

		try
		{
			// The entry point must be a class named Plugin in the default package. If it is
			// missing, the result is null, and the stack trace is shown only at error level 4 or
			// above.
			Class<?> plug = classLoader.loadClass("Plugin");
			return plug.getDeclaredConstructor().newInstance();
		}
		catch(ClassNotFoundException e)
		{
			if(ZPEInstance.getErrorLevelProperty() >= 4)
			{
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Verifies that every non-META-INF entry of a JAR is signed and collects the signer certificates.
	 *
	 * @param jarFile The JAR file to verify
	 * @return A list of certificates used to sign the JAR (at least one)
	 * @throws IOException If the file is not a valid jar
	 */
	private static List<X509Certificate> verifySignedJarAndGetSignerCerts(File jarFile) throws IOException
	{
		try (JarFile jar = new JarFile(jarFile, true))
		{
			// Read all entries so signature verification can complete (JarVerifier only records during consumption)
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> en = jar.entries();
			while (en.hasMoreElements())
			{
				JarEntry entry = en.nextElement();
				if (entry.isDirectory())
				{
					continue;
				}
				try (InputStream is = jar.getInputStream(entry))
				{
					while (is.read(buffer) != -1)
					{
					}
				}
			}

			// Collect signer certs from code entries
			Set<X509Certificate> signerCerts = new LinkedHashSet<>();

			en = jar.entries();
			while (en.hasMoreElements())
			{
				JarEntry entry = en.nextElement();
				if (entry.isDirectory())
				{
					continue;
				}

				String name = entry.getName().toUpperCase(Locale.ROOT);
				if (name.startsWith("META-INF/"))
				{
					continue; // ignore signature files/manifest
				}

				CodeSigner[] signers = entry.getCodeSigners();
				if (signers == null || signers.length == 0)
				{
					throw new SecurityException("Unsigned entry found: " + entry.getName());
				}

				for (CodeSigner cs : signers)
				{
					CertPath path = cs.getSignerCertPath();
					for (Certificate c : path.getCertificates())
					{
						if (c instanceof X509Certificate)
						{
							signerCerts.add((X509Certificate) c);
						}
					}
				}
			}

			if (signerCerts.isEmpty())
			{
				throw new SecurityException("Jar is not signed.");
			}

			return new ArrayList<>(signerCerts);
		}
	}

	/**
	 * Loads a plugin into ZPE.
	 *
	 * @param child The plugin JAR file.
	 * @return -1 if ZPE is locked down, 0 if the plugin could not be loaded, 1 if loaded but untrusted, 2 if loaded and trusted.
	 */
	@SuppressWarnings("unused")
	public static int getLibrary(File child)
	{
		// A locked-down instance returns -1 before the jar is opened.
		if(ZPEInstance.isLockedDown())
		{
			return -1;
		}

		// Trust is checked even without a sandbox, so the return code reports it in every mode.
		boolean trustedPlugin = isTrustedPluginJar(child);
		try
		{
			Object p = loadPlugin(child);
			if(p == null)
			{
				ZPE.log("The plugin " + child.getName() + " is not a valid plugin library");
				return 0;
			}

			if(!(p instanceof ZPELibrary))
			{
				ZPE.log("The plugin " + child.getName() + " is not a valid plugin library");
				return 0;
			}

			ZPELibrary lib = (ZPELibrary)p;

			// If the plugin is not for my OS we skip it
            if(HelperFunctions.isMac() && lib.supportsMacOs()
					|| HelperFunctions.isWindows() && lib.supportsWindows()
					|| HelperFunctions.isUnix() && lib.supportsLinux())
			{
				// Registration happens only when the library supports the current OS (otherwise
				// nothing is registered, yet 1 or 2 is still returned) and once its getters have
				// succeeded.
				var functions = lib.getFunctions();
				var modules = lib.getModules();
				var objects = lib.getObjects();
				IMPORTED_PLUGINS.put(lib.getName(), lib);
				if(trustedPlugin)
				{
					trustedPlugins.add(lib.getName());
				}

				// A null from any getter means the library provides nothing of that kind.
				if(functions != null)
				{
					IMPORTED_CUSTOM_COMMANDS.putAll(functions);
				}

				if(modules != null)
				{
					IMPORTED_MODULES.putAll(modules);
				}

				if(objects != null)
				{
					IMPORTED_STRUCTURES.putAll(objects);
				}
			}
		}
		catch (NoClassDefFoundError e)
		{
			// An Error rather than an Exception, so it needs its own catch. It is raised when
			// plugin code references a class that cannot be found at link time.
			ZPE.log("The plugin " + child.getName() + " is not a valid plugin library");
			return 0;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			e.getMessage();
			ZPE.log("The plugin " + child.getName() + " is not a valid plugin library");
			return 0;
		}

		if(trustedPlugin)
		{
			return 2;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * Matching is a plain startsWith on the class name. For example, "java.lang.Process" also
	 * matches java.lang.ProcessHandle.
	 */
	private static final Set<String> BLOCKED_PREFIXES = Set.of(
			// File + IO
			"java.io",
			"java.nio.file",
			"java.net",

			// Reflection and processes
			"java.lang.reflect",
			"java.lang.ProcessBuilder",
			"java.lang.Process",

			// Low level system access
			"java.lang.Runtime",
			"java.lang.management",
			"sun.misc",
			"sun.reflect",
			"jdk.internal.reflect",
			"com.sun.jna",

			// ZPE core restricted
			"solnotra.FileHelperFunctions",

			// Extra safety
			"java.lang.invoke"
	);

	/**
	 * A specialised classloader for loading external plugins.
	 * It restricts access to certain system packages (like java.io, java.net) if the plugin is untrusted.
	 */
	public static class PluginClassLoader extends URLClassLoader {
		private final String n;
		private final boolean trusted;

		public PluginClassLoader(URL[] urls, ClassLoader parent, String name, boolean trusted) {
			super(urls, parent);
			n = name;
			this.trusted = trusted;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve)
				throws ClassNotFoundException {
			// This runs for every class the plugin's code resolves through this loader, before
			// delegation to the parent. LambdaMetafactory and StringConcatFactory are exempted
			// because compiled lambdas and string concatenation bootstrap through them, while
			// java.lang.invoke is blocked.
			if (ZPEInstance.useSandbox() && !trusted) {
				// Allow internal lambda spinning and string concatenation
				if (name.equals("java.lang.invoke.LambdaMetafactory") || name.equals("java.lang.invoke.StringConcatFactory")) {
					return super.loadClass(name, resolve);
				}
				for (String blocked : BLOCKED_PREFIXES) {
					if (name.startsWith(blocked)) {
						throw new PluginSecurityException(n, name);
					}
				}
			}

			return super.loadClass(name, resolve);
		}
	}

	/**
	 * Verifies a plugin JAR, each code entry signed by a trusted signer, and retrieves the
	 * certificates used to sign it.
	 * @param jarFile The JAR file.
	 * @return A list of X509Certificates used for signing.
	 * @throws IOException If the JAR is invalid or unsigned.
	 */
	static List<X509Certificate> verifyJarAndGetSignerCerts(File jarFile) throws IOException
	{
		// The true flag enables signature verification. A tampered entry throws SecurityException
		// while it is read.
		try (JarFile jar = new JarFile(jarFile, true))
		{
			// Read all entries so signature verification can complete (JarVerifier only records during consumption)
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> en = jar.entries();
			while (en.hasMoreElements())
			{
				JarEntry entry = en.nextElement();
				if (entry.isDirectory()) continue;
				try (InputStream is = jar.getInputStream(entry))
				{
					while (is.read(buffer) != -1)
					{
					}
				}
			}

			Set<X509Certificate> signerCerts = new LinkedHashSet<>();

			// Collect the signer certificates from the verified entries
			en = jar.entries();
			while (en.hasMoreElements())
			{
				JarEntry entry = en.nextElement();
				if (entry.isDirectory()) continue;

				String name = entry.getName();
				String upper = name.toUpperCase(Locale.ROOT);

				// Ignore signature files/manifest
				if (upper.startsWith("META-INF/")) {
					continue;
				}

				// Only require signatures for code/natives you actually load
				boolean mustBeSigned =
						name.endsWith(".class") ||
						name.endsWith(".so") ||
						name.endsWith(".dylib") ||
						name.endsWith(".dll");

				// Only class files and native libraries must be signed. Signed resources still add
				// their certificates.
				CodeSigner[] signers = entry.getCodeSigners();
				if (mustBeSigned && (signers == null || signers.length == 0)) {
					throw new SecurityException("Unsigned code entry found: " + name);
				}

				// Each code entry needs a signer whose own certificate (the first in its chain) is
				// trusted; a trusted certificate higher in a chain or on another entry is not enough.
				if (mustBeSigned && Arrays.stream(signers).noneMatch(cs -> isTrustedSignerCert(
						(X509Certificate) cs.getSignerCertPath().getCertificates().get(0)))) {
					throw new SecurityException("Code entry not signed by a trusted signer: " + name);
				}

				if (signers != null) {
					for (CodeSigner cs : signers) {
						CertPath path = cs.getSignerCertPath();
						for (Certificate c : path.getCertificates()) {
							if (c instanceof X509Certificate) {
								signerCerts.add((X509Certificate) c);
							}
						}
					}
				}
			}

			// A jar with no signed entry at all is rejected, even if it contains no code.
			if (signerCerts.isEmpty()) {
				throw new SecurityException("JAR is not signed.");
			}

			return new ArrayList<>(signerCerts);
		}
	}

	/**
	 * Gets the SHA-256 fingerprint of an X509 certificate.
	 * @param cert The certificate.
	 * @return The hex string fingerprint.
	 */
	static String sha256CertFingerprint(X509Certificate cert)
	{
		// Output is 64 uppercase hex characters, the format held in TRUSTED_SIGNER_CERT_SHA256.
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(cert.getEncoded());
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest)
			{
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException("Failed to fingerprint cert", e);
		}
	}
}
