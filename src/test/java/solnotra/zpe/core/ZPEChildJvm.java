package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Runs ZPE for the tests: ZPE.main in this JVM with its output captured, or a command (ZPE.main in
 * a child JVM when the first argument is not a path) with a throw-away home, which the zpex
 * stand-in also receives through ZPEX_JAVA_OPTS; and points ZPE in this JVM at that home and its
 * configuration.
 */
public final class ZPEChildJvm {

    private ZPEChildJvm() {
    }

    /** The JVM option of a child that must not open a window. */
    public static final List<String> HEADLESS = List.of("-Djava.awt.headless=true");

    /** Starts ZPE with the arguments, or the program named by an absolute first argument. */
    public static Process start(Path home, String input, String... args) throws IOException {
        if (args[0].startsWith("/")) {
            return launch(home, input, List.of(args));
        }
        return start(home, input, List.of(), args);
    }

    /** Starts ZPE in a child JVM with these JVM options and the arguments. */
    public static Process start(Path home, String input, List<String> options, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home));
        command.addAll(options);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), ZPE.class.getName()));
        command.addAll(List.of(args));
        return launch(home, input, command);
    }

    private static Process launch(Path home, String input, List<String> command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).directory(home.toFile());
        builder.environment().put("ZPEX_JAVA_OPTS", "-Duser.home=" + home);
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        return process;
    }

    /** Runs to the end and returns the exit code, a newline, then the output. */
    public static String run(Path home, String input, String... args) throws Exception {
        return finish(start(home, input, args));
    }

    /** Runs ZPE to the end with these JVM options and returns the exit code, a newline, then the output. */
    public static String run(Path home, String input, List<String> options, String... args) throws Exception {
        return finish(start(home, input, options, args));
    }

    private static String finish(Process process) throws Exception {
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor() + "\n" + output;
    }

    /** Writes the YASS code to t.yas in the home and runs it with -r and the other arguments. */
    public static String runScript(Path home, String code, String... args) throws Exception {
        Path script = Files.writeString(home.resolve("t.yas"), code);
        List<String> all = new ArrayList<>(List.of("-r", script.toString()));
        all.addAll(List.of(args));
        return run(home, "", all.toArray(new String[0]));
    }

    /** Points ZPE in this JVM at the home (as user.home) and loads its settings. */
    public static void useHome(Path home) {
        System.setProperty("user.home", home.toString());
        ZPEInstance.locateInstallPath();
        ZPEStartup.loadSettings();
    }

    /** Sets a key in the configuration of the current home and makes ZPE read it again. */
    public static void setting(String key, String value) throws IOException {
        Properties p = HelperFunctions.readProperties(ZPEInstance.CONFIGURATION_PATH);
        p.setProperty(key, value);
        HelperFunctions.saveProperties(p, ZPEInstance.CONFIGURATION_PATH, null);
        ZPEInstance.locateInstallPath();
    }

    /** Runs ZPE.main in this JVM and returns what it printed (on both streams when errorsToo). */
    public static String main(boolean errorsToo, String... args) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        if (errorsToo) {
            System.setErr(capture);
        }
        try {
            ZPE.main(args);
        } finally {
            System.setOut(out);
            if (errorsToo) {
                System.setErr(err);
            }
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
