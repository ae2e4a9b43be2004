package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.transpilers.ZPECTranspiler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Compiles a YASS program to a native executable: the program is compiled to IAST, translated to
 * self-contained C11 by the C transpiler and built by the C compiler found on the machine. The
 * compiler named by the CC environment variable is used when set; otherwise the first of gcc,
 * clang, cc and tcc on the PATH.
 */
public class ZPECNativeCompiler {

    private static final String[] COMPILERS = {"gcc", "clang", "cc", "tcc"};

    /**
     * Builds the executable.
     *
     * @param source the YASS source
     * @param applicationName the name of the program, also used for the C file
     * @param output the executable to write
     * @param sourceDirectory the directory of the source, where the C compiler runs; may be null
     * @return the executable and the compiler that built it
     * @throws ZPEException when the source does not compile or cannot be translated to C
     * @throws IOException when no C compiler is found or the C compiler fails
     * @throws InterruptedException when interrupted while the C compiler runs
     */
    public static ZPECNativeCompiler.Result compile(String source, String applicationName, File output,
                                                    File sourceDirectory)
            throws ZPEException, IOException, InterruptedException {
        final String compiler = findCompiler();
        if (compiler == null) {
            throw new IOException("No C compiler was found. Install gcc, clang or tcc, or name one in CC.");
        }
        final String cSource = ZPEKit.transpileCode(source, applicationName, new ZPECTranspiler());
        final Path workDirectory = Files.createTempDirectory("zpe-native");
        final Path cFile = workDirectory.resolve(applicationName.replaceAll("[^A-Za-z0-9_.-]", "_") + ".c");
        try {
            Files.writeString(cFile, cSource, StandardCharsets.UTF_8);
            final File parent = output.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            final List<String> command = new ArrayList<>(List.of(compiler, "-std=c11", "-O2", "-o",
                    output.getAbsolutePath(), cFile.toString(), "-lm"));
            final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
            if (sourceDirectory != null && sourceDirectory.isDirectory()) {
                builder.directory(sourceDirectory);
            }
            final Process process = builder.start();
            final String messages = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException(compiler + " could not compile the generated C:\n" + messages.trim());
            }
        } finally {
            Files.deleteIfExists(cFile);
            Files.deleteIfExists(workDirectory);
        }
        final Result result = new Result();
        result.output = output;
        result.compiler = describe(compiler);
        return result;
    }

    /**
     * The path of the C compiler to use, or null when there is none.
     */
    private static String findCompiler() {
        final String named = System.getenv("CC");
        if (named != null && !named.isBlank()) {
            final String found = onPath(named.trim());
            return found != null ? found : named.trim();
        }
        for (String candidate : COMPILERS) {
            final String found = onPath(candidate);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String onPath(final String program) {
        if (program.contains(File.separator)) {
            return new File(program).canExecute() ? program : null;
        }
        final String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        final boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
        for (String directory : path.split(File.pathSeparator)) {
            final File file = new File(directory, windows ? program + ".exe" : program);
            if (file.isFile() && file.canExecute()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * The compiler's path with the first line of its --version output, such as
     * "/usr/bin/gcc (gcc (Debian 12.2.0-14) 12.2.0)".
     */
    private static String describe(final String compiler) throws InterruptedException {
        try {
            final Process process = new ProcessBuilder(compiler, "--version").redirectErrorStream(true).start();
            final String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            process.waitFor();
            return text.isEmpty() ? compiler : compiler + " (" + text.lines().findFirst().orElse("") + ")";
        } catch (IOException e) {
            return compiler;
        }
    }

    /**
     * What a native compilation produced.
     */
    public static class Result {
        /**
         * The executable.
         */
        public java.io.File output;
        /**
         * The C compiler that built it: its path and version line.
         */
        public String compiler;
    }
}
