package solnotra.zpe.zen;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The development web server (-z) on a free loopback port: pages, methods, index order, cookies,
 * the root router and the document-root confinement.
 */
class ZPEDevelopmentWebServerTest {

    @TempDir
    Path home;

    private final HttpClient client = HttpClient.newHttpClient();

    @BeforeEach
    void setUp() {
        System.setProperty("user.home", home.toString());
    }

    private Path site(String name, String... files) throws Exception {
        Path root = Files.createDirectories(home.resolve(name));
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(root.resolve(files[i]), files[i + 1]);
        }
        return root;
    }

    private HttpResponse<String> send(ZPEDevelopmentWebServer server, String method, String path, String body,
            String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesPagesWithMethodsIndexAndCookies() throws Exception {
        Path root = site("site", "index.html", "static", "index.ywp", "<ywp>print(\"dynamic index\")</ywp>",
                "page.ywp", "<b><ywp>\nprint(\"Hello \" & @@GET[\"name\"])\nrender \"part.ywp\"\n"
                        + "@@COOKIES = [\"seen\" => \"yes\"]\nprint(@@REQUEST_HEADERS[\"Cookie\"])\n</ywp></b>",
                "part.ywp", "<i><?ywp print(\"part \" & @@GET[\"name\"]) ywp?></i>",
                "form.ywp", "<ywp>print(@@POST[\"a\"] & \"|\" & @@SERVER[\"REQUEST_METHOD\"])</ywp>");
        Files.writeString(home.resolve("secret.html"), "secret");
        try (ZPEDevelopmentWebServer server = ZPEDevelopmentWebServer.start(root, 0, false)) {
            assertEquals("dynamic index\n", send(server, "GET", "/", null).body());
            HttpResponse<String> page = send(server, "GET", "/page.ywp?name=Bob", null, "Cookie", "seen=yes");
            assertEquals("<b>Hello Bob\n<i>part Bob\n</i>seen=yes\n</b>", page.body());
            assertEquals("seen=yes", page.headers().firstValue("Set-Cookie").orElse(""));
            HttpResponse<String> head = send(server, "HEAD", "/page.ywp?name=Bob", null);
            assertEquals("", head.body());
            assertTrue(head.headers().firstValue("Content-Length").isPresent());
            assertEquals("x y|POST\n", send(server, "POST", "/form.ywp", "a=x+y").body());
            assertEquals(405, send(server, "PUT", "/form.ywp", "a=1").statusCode());
            assertEquals(404, send(server, "GET", "/missing.ywp", null).statusCode());
            try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
                OutputStream out = socket.getOutputStream();
                out.write("GET /../secret.html HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(reply.startsWith("HTTP/1.1 403"), reply);
            }
        }
    }

    @Test
    void rootRouterAnswersRoutes404And405() throws Exception {
        Path root = site("app", "index.ywp", "<ywp>\n@router\n@get(\"/hello/{name}\")\nfunction hello($name)\n"
                + "return \"Hello \" & $name & \" \" & @@GET[\"x\"]\nend function\n</ywp>");
        try (ZPEDevelopmentWebServer server = ZPEDevelopmentWebServer.start(root, 0, false)) {
            assertEquals("Hello Ann 1", send(server, "GET", "/hello/Ann?x=1", null).body());
            HttpResponse<String> wrongMethod = send(server, "POST", "/hello/Ann", "");
            assertEquals(405, wrongMethod.statusCode());
            assertEquals("GET, HEAD", wrongMethod.headers().firstValue("Allow").orElse(""));
            assertEquals(404, send(server, "GET", "/bye", null).statusCode());
        }
    }
}
