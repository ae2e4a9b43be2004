/*
 * Stand-in: VelocityWebServer of the Velocity Web Server, the maker's separate server product that
 * VelocityWebServerModule plugs into. That server can't be had here, so stubs/ holds the version
 * members the module calls and a plain HTTP/1.1 server on 127.0.0.1 that hands .ywp and .yep
 * files to the module (see README, "Stand-ins").
 */
package solnotra.velocity.core;

import solnotra.vws.VelocityHandlerData;
import solnotra.vws.VelocityRequestHandler;
import solnotra.vws.VelocityServerRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A plain HTTP/1.1 server on the loopback address for one document root: one request per
 * connection. A request for a .ywp or .yep file, a directory whose index is one, or a path that
 * does not exist goes to the handler; other files are sent as they are. With streaming on (and a
 * handler that supports it) the handler writes the response itself; otherwise the server writes
 * the handler's VelocityHandlerData.
 *
 * <p>Start: {@code java -cp target/zpe.jar solnotra.velocity.core.VelocityWebServer ROOT PORT [--plain]}
 * (port 0 picks a free port); it loads the default-package class VelocityWebServerModule.
 */
public class VelocityWebServer implements AutoCloseable {
    private static final int MAX_BODY = 10 * 1024 * 1024;
    private static final String[] INDEX_FILES = {"index.ywp", "index.yep", "index.html"};

    private final Path documentRoot;
    private final VelocityRequestHandler handler;
    private final boolean streaming;
    private final Map<String, String> mainProperties = new HashMap<>();
    private final ServerSocket socket;

    /**
     * Binds the server to 127.0.0.1 and loads the handler; {@link #start} begins serving.
     *
     * @param documentRoot the directory served
     * @param port the port, or 0 for a free one
     * @param handler the module that answers .ywp and .yep requests
     * @param streaming whether the handler writes its own response when it can
     */
    public VelocityWebServer(Path documentRoot, int port, VelocityRequestHandler handler, boolean streaming) throws IOException {
        this.documentRoot = documentRoot.toRealPath();
        this.handler = handler;
        this.streaming = streaming;
        mainProperties.put("document_root", this.documentRoot.toString());
        if (!handler.load(mainProperties)) {
            throw new IOException("The handler did not load.");
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Serves ROOT on PORT with VelocityWebServerModule: {@code ROOT PORT [--plain]}. */
    public static void main(String[] args) throws Exception {
        VelocityRequestHandler module = (VelocityRequestHandler) Class.forName("VelocityWebServerModule")
                .getDeclaredConstructor().newInstance();
        boolean streaming = !(args.length > 2 && args[2].equals("--plain"));
        VelocityWebServer server = new VelocityWebServer(Path.of(args[0]), Integer.parseInt(args[1]), module, streaming);
        System.out.println("Velocity stand-in serving " + server.documentRoot + " at http://127.0.0.1:" + server.getPort() + "/");
        server.run();
    }

    /** Serves on a background daemon thread. */
    public void start() {
        Thread thread = new Thread(this::run, "Velocity stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void run() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread worker = new Thread(() -> serve(client), "Velocity stand-in request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client; InputStream in = new BufferedInputStream(client.getInputStream()); OutputStream out = client.getOutputStream()) {
            String[] requestLine = readLine(in).split(" ");
            if (requestLine.length < 3) {
                writePlain(out, "GET", status(400, "Bad request"));
                return;
            }
            String method = requestLine[0].toUpperCase(Locale.ROOT);
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            int length = Integer.parseInt(headers.getOrDefault("Content-Length", "0"));
            if (length < 0 || length > MAX_BODY) {
                writePlain(out, method, status(413, "Request body is too large."));
                return;
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            URI uri = new URI(requestLine[1]);
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            Path file = documentRoot.resolve(path.substring(1)).normalize();
            if (!file.startsWith(documentRoot)) {
                writePlain(out, method, status(403, "Forbidden"));
                return;
            }
            file = Files.isDirectory(file) ? index(file) : file;
            String name = file.getFileName() == null ? "" : file.getFileName().toString().toLowerCase(Locale.ROOT);
            if (Files.isRegularFile(file) && !name.endsWith(".ywp") && !name.endsWith(".yep")) {
                VelocityHandlerData data = status(200, Files.readString(file));
                data.getHeaders().add(new VelocityHandlerData.Header("Content-Type",
                        name.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8"));
                writePlain(out, method, data);
                return;
            }
            VelocityServerRequest request = new VelocityServerRequest(method, path, uri.getRawQuery() == null ? "" : uri.getRawQuery(),
                    headers, body, cookies(headers.get("Cookie")), file.toString(), client.getInetAddress().getHostAddress());
            if (streaming && handler.supportsStreaming()) {
                handler.handleStreaming(request, mainProperties, documentRoot.toString(), this, out, false);
            } else {
                writePlain(out, method, handler.handle(request, mainProperties, documentRoot.toString(), this));
            }
        } catch (IOException | URISyntaxException | RuntimeException failure) {
            System.err.println("Velocity stand-in: " + failure);
        }
    }

    private Path index(Path directory) {
        for (String index : INDEX_FILES) {
            if (Files.isRegularFile(directory.resolve(index))) {
                return directory.resolve(index);
            }
        }
        return directory.resolve(INDEX_FILES[0]);
    }

    private static VelocityHandlerData status(int status, String content) {
        VelocityHandlerData data = new VelocityHandlerData();
        data.setStatus(status);
        data.setContent(content);
        return data;
    }

    private static Map<String, String> cookies(String header) {
        Map<String, String> cookies = new HashMap<>();
        for (String pair : header == null ? new String[0] : header.split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }
        return cookies;
    }

    /** Writes a handler's answer as an HTTP/1.1 response; HEAD gets the headers only. */
    private static void writePlain(OutputStream out, String method, VelocityHandlerData data) throws IOException {
        byte[] body = data.getContent() == null ? new byte[0] : data.getContent().getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + data.getStatus() + " " + (data.getStatus() < 400 ? "OK" : "Error") + "\r\n");
        for (VelocityHandlerData.Header header : data.getHeaders() == null ? new ArrayList<VelocityHandlerData.Header>() : data.getHeaders()) {
            head.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
        }
        if (data.getCookies() != null) {
            data.getCookies().forEach((name, value) -> head.append("Set-Cookie: ").append(name).append('=').append(value).append("; Path=/\r\n"));
        }
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!method.equals("HEAD")) {
            out.write(body);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    public int getServerMajorVersion() {
        return 0;
    }

    public int getServerMinorVersion() {
        return 1;
    }

    public int getServerBuildNumber() {
        return 1;
    }

    public String getServerBuildDate() {
        return "";
    }

    public String getServerBuildTime() {
        return "";
    }

    public String getVersionName() {
        return "stand-in";
    }
}
