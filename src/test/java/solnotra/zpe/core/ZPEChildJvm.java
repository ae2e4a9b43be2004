package solnotra.zpe.core;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts a command (ZPE.main in a child JVM when the first argument is not a path) with a
 * throw-away home, which the zpex stand-in also receives through ZPEX_JAVA_OPTS.
 */
public final class ZPEChildJvm {

    private ZPEChildJvm() {
    }

    /** Starts ZPE with the arguments, or the program named by an absolute first argument. */
    public static Process start(Path home, String input, String... args) throws IOException {
        List<String> command = new ArrayList<>();
        if (!args[0].startsWith("/")) {
            command.addAll(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), ZPE.class.getName()));
        }
        command.addAll(List.of(args));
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
        Process process = start(home, input, args);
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
}
