package solnotra.zpe.core;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZPEUpdaterTest {

    @TempDir
    Path home;

    @BeforeEach
    void useTemporaryHome() throws Exception {
        System.setProperty("user.home", home.toString());
        ZPEInstance.locateInstallPath();
        Files.createDirectories(Path.of(ZPEInstance.INSTALL_PATH));
    }

    @Test
    void backgroundCheckMarksANewerVersion() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"version\":\"99.0.0\",\"name\":\"Next\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ZPEInstance.UPDATE_PATH = "http://127.0.0.1:" + server.getAddress().getPort() + "/version";
            File marker = new File(ZPEInstance.INSTALL_PATH, "zpe.update");
            ZPEUpdater.checkForUpdateInBackground(false);
            for (int i = 0; i < 100 && !marker.exists(); i++) {
                Thread.sleep(50);
            }
            assertTrue(marker.exists());
            assertEquals("99.0.0", ZPEUpdater.getInstance().getUpdateVersionNumber());
            assertEquals("Next", ZPEUpdater.getInstance().getUpdateVersionName());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void noServiceMeansNoUpdateAndNoOutput() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ZPEInstance.UPDATE_PATH = "http://127.0.0.1:" + port + "/version";
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        System.setErr(new PrintStream(printed));
        try {
            ZPEUpdater.getInstance().checkForUpdate(false);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertFalse(ZPEUpdater.getInstance().isUpdateAvailable());
        assertEquals(0, printed.size());
    }

    @Test
    void versionsCompareByNumber() {
        assertTrue(ZPEUpdater.isNewer("1.14.10.100", "1.14.10.99"));
        assertFalse(ZPEUpdater.isNewer("1.14.9", "1.14.10.1"));
        assertFalse(ZPEUpdater.isNewer("1.14.10", "1.14.10"));
    }
}
