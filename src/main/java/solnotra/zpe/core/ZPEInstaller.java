package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.zpe.core.exceptions.CompileException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Installs ZPE and its parts in the install path: the jar with its command-line shortcut, the
 * standard library and ZPEX from the ZULE repository, and the native plugin bridge packaged in
 * the jar.
 */
public class ZPEInstaller {

    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Downloads ZPEX for this platform (the binary named zpex-OS-ARCH in the ZULE repository) to
     * INSTALL_PATH/zpex when it is not there. A failure is printed, not thrown.
     */
    public static void installZPEXIfMissing() {
        File zpex = new File(ZPEInstance.INSTALL_PATH, "zpex");
        if (zpex.exists()) {
            return;
        }
        String name = "zpex-" + platform();
        try {
            System.out.println("Downloading " + name + " from the ZULE repository...");
            ZULEPackageManager.installPackage(ZULEPackageManager.find(name, "binary"), zpex.toPath());
            if (!zpex.setExecutable(true)) {
                throw new IOException("It could not be made executable.");
            }
        } catch (IOException | MalformedJSONException | CompileException | RuntimeException e) {
            System.err.println("ZPEX could not be installed: " + e.getMessage());
        }
    }

    /**
     * Compiles the default libraries of the ZULE repository into the library directory.
     */
    public static void installStandardLibrary() throws IOException, MalformedJSONException, CompileException {
        ZULEPackageManager.installDefaults("library", true);
    }

    /**
     * Installs ZPE with the JVM's default memory limit.
     */
    public static void installZPE() {
        installZPE(null);
    }

    /**
     * Copies the running jar to INSTALL_PATH/zpe.jar and writes the command-line shortcut
     * INSTALL_PATH/bin/zpe (zpe.cmd on Windows) that runs it with this Java.
     *
     * @param memory The maximum heap, such as 512M, or null for the JVM's default
     */
    public static void installZPE(String memory) {
        try {
            Path jar = Path.of(ZPEInstance.INSTALL_PATH, "zpe.jar");
            String running = ZPEInstance.getJarExecPath();
            if (running.isEmpty()) {
                throw new IOException("ZPE is not running from a jar file.");
            }
            if (!Path.of(running).toAbsolutePath().equals(jar.toAbsolutePath())) {
                Files.createDirectories(jar.getParent());
                Files.copy(Path.of(running), jar, StandardCopyOption.REPLACE_EXISTING);
            }
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            String command = "\"" + java + "\"" + (memory == null ? "" : " -Xmx" + memory) + " -jar \"" + jar + "\"";
            Path bin = Path.of(ZPEInstance.INSTALL_PATH, "bin");
            Files.createDirectories(bin);
            Path shortcut;
            if (HelperFunctions.isWindows()) {
                shortcut = bin.resolve("zpe.cmd");
                Files.writeString(shortcut, "@echo off\r\n" + command + " %*\r\n");
            } else {
                shortcut = bin.resolve("zpe");
                Files.writeString(shortcut, "#!/bin/sh\nexec " + command + " \"$@\"\n");
                if (!shortcut.toFile().setExecutable(true)) {
                    throw new IOException("The shortcut could not be made executable.");
                }
            }
            System.out.println("ZPE has been installed to " + jar + ".");
            System.out.println("The command-line shortcut is " + shortcut + ". Add " + bin + " to your PATH to run zpe anywhere.");
        } catch (IOException e) {
            System.err.println("ZPE could not be installed: " + e.getMessage());
        }
    }

    /**
     * Gets the file name of the native plugin bridge on this platform.
     *
     * @return For example libzpe_plugin_bridge.so
     */
    public static String nativeBridgeName() {
        return System.mapLibraryName("zpe_plugin_bridge");
    }

    /**
     * Extracts the native plugin bridge packaged in the jar (/native/OS-ARCH/NAME) into the
     * installation folder when it is not there yet.
     *
     * @param installation The folder the bridge belongs in
     * @return The bridge, or null when it is neither installed nor packaged for this platform
     */
    public static Path installNativeBridgeIfMissing(Path installation) throws IOException {
        Path bridge = installation.resolve(nativeBridgeName());
        if (Files.isRegularFile(bridge)) {
            return bridge;
        }
        try (InputStream packaged = ZPEInstaller.class.getResourceAsStream("/native/" + platform() + "/" + nativeBridgeName())) {
            if (packaged == null) {
                return null;
            }
            Files.createDirectories(installation);
            Files.copy(packaged, bridge);
        }
        return bridge;
    }

    /**
     * Names this platform as OS-ARCH, for example linux-amd64, mac-aarch64 or windows-amd64.
     */
    static String platform() {
        String os = HelperFunctions.isWindows() ? "windows" : HelperFunctions.isMac() ? "mac" : "linux";
        return os + "-" + System.getProperty("os.arch").toLowerCase(Locale.ROOT);
    }

    /**
     * Downloads a URL to a file, through a .part file so a failed download leaves the target as it
     * was.
     */
    static void download(String url, Path target) throws IOException {
        Path part = target.resolveSibling(target.getFileName() + ".part");
        Files.createDirectories(target.toAbsolutePath().getParent());
        Files.write(part, read(url));
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static byte[] read(String url) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP status " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException | ClassCastException e) {
            throw new IOException("Could not read " + url + ": " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
