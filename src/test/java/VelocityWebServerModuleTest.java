import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.velocity.core.VelocityWebServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The module served by the Velocity stand-in on a free loopback port, streamed and plain.
 */
class VelocityWebServerModuleTest {

    @TempDir
    Path home;

    private final HttpClient client = HttpClient.newHttpClient();

    private HttpResponse<String> send(VelocityWebServer server, String method, String path, String cookie) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .method(method, method.equals("POST") ? HttpRequest.BodyPublishers.ofString("item=pen") : HttpRequest.BodyPublishers.noBody())
                .header("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private VelocityWebServer serve(String directory, boolean streaming, String... files) throws Exception {
        System.setProperty("user.home", home.toString());
        Path root = Files.createDirectories(home.resolve(directory));
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(root.resolve(files[i]), files[i + 1]);
        }
        VelocityWebServer server = new VelocityWebServer(root, 0, new VelocityWebServerModule(), streaming);
        server.start();
        return server;
    }

    @Test
    void pagesKeepTheirSessionByCookieStreamedAndPlain() throws Exception {
        String count = "<ywp>\n$n = REQUEST.session(\"n\") ?? 0\n@@SESSION[\"n\"] = $n + 1\n"
                + "print(\"visit \" & @@SESSION[\"n\"] & \" \" & @@GET[\"a\"])\n</ywp>";
        for (boolean streaming : new boolean[]{true, false}) {
            try (VelocityWebServer server = serve("site" + streaming, streaming, "count.ywp", count)) {
                HttpResponse<String> first = send(server, "GET", "/count.ywp?a=x", null);
                assertEquals("visit 1 x\n", first.body());
                String cookie = first.headers().firstValue("Set-Cookie").orElse("").split(";")[0];
                assertTrue(cookie.startsWith("ZPESESSIONID="), cookie);
                assertEquals("visit 2 x\n", send(server, "GET", "/count.ywp?a=x", cookie).body());
                assertEquals("visit 1 \n", send(server, "GET", "/count.ywp", null).body());
                assertEquals(404, send(server, "GET", "/missing.ywp", null).statusCode());
            }
        }
    }

    @Test
    void rootRouterAnswersRoutes404And405() throws Exception {
        String index = "<ywp>\n@router\n@post(\"/items\")\nfunction add($item)\nreturn \"added \" & $item\nend function\n</ywp>";
        try (VelocityWebServer server = serve("app", true, "index.ywp", index)) {
            assertEquals("added pen", send(server, "POST", "/items", null).body());
            HttpResponse<String> wrongMethod = send(server, "GET", "/items", null);
            assertEquals(405, wrongMethod.statusCode());
            assertEquals("POST", wrongMethod.headers().firstValue("Allow").orElse(""));
            assertEquals(404, send(server, "GET", "/nothing", null).statusCode());
        }
    }
}
