package solnotra.zpe.zen;

import solnotra.zpe.core.ZPEChildJvm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * A server started through ZPE.main in a child JVM on a free loopback port, stopped on close.
 */
public final class LoopbackServer implements AutoCloseable {

    /** The port the server listens on. */
    public final int port;
    private final Process process;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Thread drain;

    /** Starts ZPE in the directory with the arguments, PORT standing for the free port, and waits until it accepts. */
    public LoopbackServer(Path directory, String... args) throws Exception {
        port = freePort();
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].replace("PORT", String.valueOf(port));
        }
        process = ZPEChildJvm.start(directory, "", args);
        drain = new Thread(() -> {
            try {
                process.getInputStream().transferTo(printed);
            } catch (IOException ignored) {
                // The stream closes when the server is stopped.
            }
        });
        drain.start();
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !process.isAlive()) {
                    throw new IllegalStateException("The server did not start: " + output(), e);
                }
            }
        }
    }

    /** A loopback port nothing listens on. */
    public static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    /** Runs ZPE as a client in the directory with the input and returns its exit code, a newline and its output. */
    public static String client(Path directory, String input, String... args) throws Exception {
        Process client = ZPEChildJvm.start(directory, input, args);
        if (!client.waitFor(60, TimeUnit.SECONDS)) {
            client.destroyForcibly().waitFor();
        }
        return client.exitValue() + "\n" + new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** What the server has printed so far. */
    public String output() {
        synchronized (printed) {
            return printed.toString(StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
        drain.join(5000);
    }
}
