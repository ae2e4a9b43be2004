package online;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Stands in, on the loopback interface, for the maker's online services that ZPE talks to and
 * that can't be had here. Each answer is computed from the stand-in's own directory or from the
 * request; none is canned. One service per run:
 * <ul>
 * <li>{@code update}: the update server (UPDATE_PATH). DIR/version holds the version number on
 * its first line and the version name on the second; DIR/zpe.jar is the download. The nightly
 * channel (nightly=true) uses DIR/nightly/ the same way. A GET answers
 * {"version": ..., "name": ...}, or the jar when download=true is asked for.</li>
 * <li>{@code online}: ZPE Online (ONLINE_PATH). The public files are DIR/*.yas, a user's own
 * files DIR/users/NAME/*.yas with the password in DIR/users/NAME/password. /list answers
 * [{"name", "hash"}], /file?hash=H answers {"name", "hash", "code"}; the hash is the SHA-1 of the
 * file. A username and password (query or form) select that user's files.</li>
 * <li>{@code zule}: the ZULE repository (ZULE_PATH). DIR/plugins/*.jar are plugins,
 * DIR/libraries/* libraries, DIR/binaries/* binaries such as zpex-linux-amd64; the names listed
 * in DIR/defaults (one a line) are the default set. /list answers
 * [{"name", "type", "path", "default"}], /files/PATH sends a listed file.</li>
 * <li>{@code ai}: the OpenAI chat-completions endpoint (CHATGPT_URL). It needs a bearer key and
 * answers every request, in the chat-completions shape, with a YASS program that prints the
 * request's last user message (without a leading "Task:").</li>
 * <li>{@code feedback}: the feedback e-mail endpoint (FEEDBACK_PATH). It stores each message with
 * its query fields in DIR/feedback-N.txt and answers 1, or 0 for an empty message.</li>
 * </ul>
 */
public class OnlineStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String service;
    private final Path directory;

    private OnlineStandIn(String service, Path directory) {
        this.service = service;
        this.directory = directory;
    }

    /**
     * Starts a stand-in: {@code SERVICE PORT [DIR]}, where SERVICE is update, online, zule, ai or
     * feedback and port 0 picks a free port. It prints the address to put in the setting.
     *
     * @param args The service, the port and the directory
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: online.OnlineStandIn update|online|zule|ai|feedback PORT [DIR]");
            System.exit(1);
        }
        HttpServer server = start(args[0], Integer.parseInt(args[1]), Path.of(args.length > 2 ? args[2] : "."));
        System.out.println("The " + args[0] + " stand-in serves http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts a stand-in on 127.0.0.1.
     *
     * @param service update, online, zule, ai or feedback
     * @param port The port, or 0 for a free one
     * @param directory The directory the answers are computed from
     * @return The running server
     */
    public static HttpServer start(String service, int port, Path directory) throws IOException {
        if (!List.of("update", "online", "zule", "ai", "feedback").contains(service)) {
            throw new IllegalArgumentException("Unknown service " + service);
        }
        OnlineStandIn standIn = new OnlineStandIn(service, directory);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> fields = fields(exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                fields.putAll(fields(new String(body, StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath();
            Object reply = switch (service) {
                case "update" -> update(fields);
                case "online" -> online(path, fields);
                case "zule" -> zule(path);
                case "ai" -> ai(exchange.getRequestHeaders().getFirst("Authorization"), body);
                default -> feedback(fields);
            };
            if (reply == null) {
                send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof Integer status) {
                send(exchange, status, ("HTTP " + status).getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof byte[] bytes) {
                send(exchange, 200, bytes);
            } else {
                send(exchange, 200, (reply instanceof String text ? text : JSON.writeValueAsString(reply))
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private Object update(Map<String, String> fields) throws IOException {
        Path channel = "true".equals(fields.get("nightly")) ? directory.resolve("nightly") : directory;
        if ("true".equals(fields.get("download"))) {
            Path jar = channel.resolve("zpe.jar");
            return Files.isRegularFile(jar) ? Files.readAllBytes(jar) : null;
        }
        List<String> lines = Files.readAllLines(channel.resolve("version"));
        ObjectNode reply = JSON.createObjectNode();
        reply.put("version", lines.get(0).trim());
        reply.put("name", lines.size() > 1 ? lines.get(1).trim() : "");
        return reply;
    }

    private Object online(String path, Map<String, String> fields) throws IOException {
        Path folder = directory;
        if (fields.containsKey("username")) {
            folder = directory.resolve("users").resolve(new File(fields.get("username")).getName());
            Path password = folder.resolve("password");
            if (!Files.isRegularFile(password)
                    || !Files.readString(password).trim().equals(fields.getOrDefault("password", ""))) {
                return 403;
            }
        }
        ArrayNode list = JSON.createArrayNode();
        List<Path> files = new ArrayList<>();
        try (var entries = Files.list(folder)) {
            entries.filter(p -> p.toString().endsWith(".yas")).sorted().forEach(files::add);
        }
        for (Path file : files) {
            byte[] code = Files.readAllBytes(file);
            ObjectNode entry = list.addObject();
            entry.put("name", file.getFileName().toString().replaceFirst("\\.yas$", ""));
            entry.put("hash", sha1(code));
            if (path.endsWith("/file") && entry.get("hash").asText().equals(fields.get("hash"))) {
                entry.put("code", new String(code, StandardCharsets.UTF_8));
                return entry;
            }
        }
        return path.endsWith("/list") ? list : null;
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object zule(String path) throws IOException {
        List<String> defaults = Files.isRegularFile(directory.resolve("defaults"))
                ? Files.readAllLines(directory.resolve("defaults")) : List.of();
        ArrayNode list = JSON.createArrayNode();
        for (String[] folder : new String[][]{{"plugins", "plugin"}, {"libraries", "library"}, {"binaries", "binary"}}) {
            if (!Files.isDirectory(directory.resolve(folder[0]))) {
                continue;
            }
            List<Path> files = new ArrayList<>();
            try (var entries = Files.list(directory.resolve(folder[0]))) {
                entries.filter(Files::isRegularFile).sorted().forEach(files::add);
            }
            for (Path file : files) {
                String relative = folder[0] + "/" + file.getFileName();
                if (path.equals("/files/" + relative)) {
                    return Files.readAllBytes(file);
                }
                String name = file.getFileName().toString().replaceFirst("\\.(jar|yas)$", "");
                ObjectNode entry = list.addObject();
                entry.put("name", name);
                entry.put("type", folder[1]);
                entry.put("path", relative);
                entry.put("default", defaults.contains(name));
            }
        }
        return path.endsWith("/list") ? list : null;
    }

    private Object ai(String authorization, byte[] body) throws IOException {
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() <= 7) {
            return 401;
        }
        JsonNode request = JSON.readTree(body);
        String text = "";
        for (JsonNode message : request.path("messages")) {
            if ("user".equals(message.path("role").asText())) {
                text = message.path("content").asText();
            }
        }
        text = text.replaceFirst("^Task:\\n", "").trim();
        String escaped = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\t", "\\t");
        ObjectNode reply = JSON.createObjectNode();
        reply.put("object", "chat.completion");
        reply.put("model", request.path("model").asText());
        ObjectNode choice = reply.putArray("choices").addObject();
        choice.put("index", 0);
        choice.putObject("message").put("role", "assistant")
                .put("content", "```yass\nfunction main()\n    print(\"" + escaped + "\")\nend function\n```");
        choice.put("finish_reason", "stop");
        return reply;
    }

    private Object feedback(Map<String, String> fields) throws IOException {
        String message = fields.getOrDefault("message", "");
        if (message.isBlank()) {
            return "0";
        }
        Files.createDirectories(directory);
        int n = 1;
        while (Files.exists(directory.resolve("feedback-" + n + ".txt"))) {
            n++;
        }
        Files.writeString(directory.resolve("feedback-" + n + ".txt"), "From: " + fields.get("name") + " <"
                + fields.get("email") + ">\nSubject: " + fields.get("subject") + "\n\n" + message + "\n");
        return "1";
    }
}
