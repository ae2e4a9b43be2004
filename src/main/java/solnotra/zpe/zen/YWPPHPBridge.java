/*
 * Renders page source that contains PHP open tags by piping it through an external PHP process.
 * render returns the source unchanged when it finds no tag. Otherwise it picks the executable and
 * starts it in the page's folder, then writes to its stdin a PHP preamble that rebuilds the
 * request superglobals from the variables map, followed by the source, and waits up to 30 seconds.
 * Background tasks drain stdout and stderr while the process runs. A non-zero exit becomes a
 * ZPERuntimeException that carries stderr; otherwise any stderr text is echoed to System.err and
 * stdout is returned.
 */
package solnotra.zpe.zen;

import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * PHP rendering bridge for YASS pages.
 *
 * <p>The request superglobals are injected as base64-encoded JSON, which avoids
 * injection problems caused by quotes, newlines or PHP syntax in user input.
 */
final class YWPPHPBridge {

    private static final long TIMEOUT_SECONDS = 30L;
    /**
     * A source needs PHP if it contains either of these two tags; PHP_OPEN also starts the
     * generated preamble.
     */
    private static final String PHP_OPEN = "<?" + "php";
    private static final String PHP_ECHO_OPEN = "<?" + "=";

    private YWPPHPBridge() {
    }

    static boolean containsPHP(String source) {
        return source != null
                && (source.contains(PHP_OPEN) || source.contains(PHP_ECHO_OPEN));
    }

    static String render(String source, Path pagePath, Map<String, ZPEType> variables) {
        if(!containsPHP(source)) {
            return source;
        }

        // The executable is looked up in this order: the zpe.php.executable system property, then
        // the ZPE_PHP_EXECUTABLE environment variable, then plain php, found through PATH; a blank
        // value counts as unset.
        String executable = System.getProperty("zpe.php.executable");
        if(executable == null || executable.isBlank()) {
            executable = System.getenv("ZPE_PHP_EXECUTABLE");
        }
        if(executable == null || executable.isBlank()) {
            executable = "php";
        }

        // No script file is given, so php reads the program from stdin; the -d options send error
        // text to stderr as plain text, which is then used in the failure message.
        ProcessBuilder builder = new ProcessBuilder(
                executable,
                "-d", "display_errors=stderr",
                "-d", "html_errors=0");

        // The working directory becomes the page's folder, so relative paths used by the PHP code
        // resolve there; without a page path the process keeps the JVM's current directory.
        if(pagePath != null && pagePath.toAbsolutePath().getParent() != null) {
            builder.directory(pagePath.toAbsolutePath().getParent().toFile());
        }

        // YWP_PAGE_PATH is the absolute, normalised page path, or an empty string when no path is
        // given.
        builder.environment().put("YWP_PAGE_PATH",
                pagePath == null ? "" : pagePath.toAbsolutePath().normalize().toString());

        Process process;
        try {
            process = builder.start();
        } catch(IOException e) {
            throw new ZPERuntimeException(
                    "This YWP contains PHP, but the PHP executable could not be started. "
                            + "Install PHP or set ZPE_PHP_EXECUTABLE. " + e.getMessage());
        }

        // Both readers start before anything is written, so the child can keep producing output
        // while its stdin is still being fed and never blocks on a full pipe.
        CompletableFuture<byte[]> stdout = readAsync(process.getInputStream());
        CompletableFuture<byte[]> stderr = readAsync(process.getErrorStream());

        try {
            String program = bootstrap(variables) + source;
            process.getOutputStream().write(program.getBytes(StandardCharsets.UTF_8));
            // Closing stdin marks the end of the program for the PHP CLI, which reads it fully
            // before running it.
            process.getOutputStream().close();

            if(!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new ZPERuntimeException("PHP rendering exceeded " + TIMEOUT_SECONDS + " seconds.");
            }

            // The process has already exited at this point, so both streams reach EOF; the
            // 5-second bound only limits how long the collection itself may take.
            String output = new String(stdout.get(5, TimeUnit.SECONDS), StandardCharsets.UTF_8);
            String errors = new String(stderr.get(5, TimeUnit.SECONDS), StandardCharsets.UTF_8).trim();
            if(process.exitValue() != 0) {
                throw new ZPERuntimeException("PHP rendering failed" + (errors.isEmpty() ? "." : ": " + errors));
            }
            if(!errors.isEmpty()) {
                System.err.println(errors);
            }
            return output;
        } catch(IOException e) {
            process.destroyForcibly();
            throw new ZPERuntimeException("PHP rendering failed: " + e.getMessage());
        } catch(InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new ZPERuntimeException("PHP rendering was interrupted.");
        } catch(ExecutionException | TimeoutException e) {
            process.destroyForcibly();
            throw new ZPERuntimeException("PHP output could not be collected: " + e.getMessage());
        }
    }

    /**
     * Reads the whole stream on the common ForkJoin pool and then closes it; an IOException
     * reaches render through get as an ExecutionException.
     */
    private static CompletableFuture<byte[]> readAsync(InputStream stream) {
        return CompletableFuture.supplyAsync(() -> {
            try(InputStream in = stream) {
                return in.readAllBytes();
            } catch(IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * The preamble runs before the page source: each superglobal is replaced from its @@-prefixed
     * variable, then $_REQUEST merges GET and POST, with POST values overriding GET values under
     * the same string key, and the closing tag puts PHP back into HTML mode before the page
     * begins.
     */
    private static String bootstrap(Map<String, ZPEType> variables) {
        return PHP_OPEN + "\n"
                + assignment("_GET", variables, "@@GET")
                + assignment("_POST", variables, "@@POST")
                + assignment("_COOKIE", variables, "@@COOKIES")
                + assignment("_SESSION", variables, "@@SESSION")
                + assignment("_SERVER", variables, "@@SERVER")
                + "$_REQUEST = array_merge($_GET, $_POST);\n?>\n";
    }

    /**
     * Only ZPEMap values are JSON-encoded; a missing, null or non-map variable becomes {}. Base64
     * output contains only letters, digits, +, / and =, so it fits inside the single-quoted PHP
     * literal without escaping. The ?: [] fallback means an empty or undecodable value still
     * yields an array.
     */
    private static String assignment(String phpName, Map<String, ZPEType> variables, String yassName) {
        ZPEType value = variables == null ? null : variables.get(yassName);
        String json = value instanceof ZPEMap
                ? new ZenithJSONParser().jsonEncode(value)
                : "{}";
        String encoded = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        return "$" + phpName + " = json_decode(base64_decode('" + encoded + "'), true) ?: [];\n";
    }
}
