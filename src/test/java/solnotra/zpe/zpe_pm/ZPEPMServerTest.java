package solnotra.zpe.zpe_pm;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.zen.LoopbackServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ZPE-PM: a -p daemon started through ZPE.main in a child JVM on 127.0.0.1, asked by the -l
 * client and by ZPEPMClient, and the errors of its framing.
 */
class ZPEPMServerTest {

    @TempDir
    static Path home;

    static LoopbackServer daemon;

    @BeforeAll
    static void startTheDaemon() throws Exception {
        System.setProperty("user.home", home.toString());
        Files.writeString(home.resolve("a.yas"), "print(\"x\\\\y\")\nprint(3 + 4)\n");
        daemon = new LoopbackServer(home, "-p", "PORT", "--vvv");
    }

    @AfterAll
    static void stopTheDaemon() throws Exception {
        daemon.close();
    }

    @Test
    void theDaemonRunsSourceWebAndCompiledFiles() throws Exception {
        Files.writeString(home.resolve("b.ywp"), "<p><?ywp print(\"web\") ywp?></p>\n");
        ZPEKit.compile("function main()\nprint(\"compiled\")\nend function", home.resolve("c.zex").toString(), "App", "Tester");
        assertEquals("x\\y\n7\n", run("a.yas"));
        assertEquals("<p>web\n</p>\n", run("b.ywp"));
        assertEquals("compiled\n", run("c.zex"));
        assertTrue(daemon.output().contains("Requesting \"" + home.resolve("c.zex") + "\""));
    }

    @Test
    void theJitDaemonCompilesAFileOnceAndReusesIt() throws Exception {
        try (LoopbackServer jit = new LoopbackServer(home, "-p", "PORT", "--jit", "--vv")) {
            for (int i = 0; i < 2; i++) {
                String printed = LoopbackServer.client(home, "", "-l", "a.yas", "-p", "" + jit.port);
                assertTrue(printed.startsWith("0\n") && printed.endsWith("x\\y\n7\n"), printed);
            }
            assertTrue(jit.output().contains("HYPR target cache hit for " + home.resolve("a.yas").toRealPath()), jit.output());
        }
    }

    @Test
    void theCommandLineClientStreamsOrReportsAMissingDaemon() throws Exception {
        String streamed = LoopbackServer.client(home, "", "-l", "a.yas", "-p", "" + daemon.port, "-t", "5");
        assertTrue(streamed.startsWith("0\n") && streamed.contains("x\\y\n7\n"), streamed);
        Files.writeString(home.resolve("bad.yas"), "return missing_function()\n");
        assertTrue(LoopbackServer.client(home, "", "-l", "bad.yas", "-p", "" + daemon.port).startsWith("1\n"));
        int unused = LoopbackServer.freePort();
        String refused = LoopbackServer.client(home, "", "-l", "a.yas", "-p", "" + unused);
        assertTrue(refused.startsWith("1\n") && refused.contains("Connection to localhost:" + unused + " timed out. It is possible ZPE-PM is not running on this port."), refused);
    }

    @Test
    void framingAndRunErrorsReachTheClient() throws Exception {
        byte[] truncated = {0, 0, 0, 9, 'a'};
        assertThrows(UncheckedIOException.class, () -> ZPEPMHelperClasses.ZPEPMSocketProtocol.readString(new DataInputStream(new ByteArrayInputStream(truncated))));
        byte[] negative = {-1, -1, -1, -1};
        assertThrows(UncheckedIOException.class, () -> ZPEPMHelperClasses.ZPEPMSocketProtocol.readString(new DataInputStream(new ByteArrayInputStream(negative))));
        try (Socket socket = new Socket("127.0.0.1", daemon.port)) {
            ZPEPMHelperClasses.ZPEPMSocketProtocol.writeString(new DataOutputStream(socket.getOutputStream()), "[not a request]");
            ZPEMap end = ZPEPMHelperClasses.ZPEPMJSON.decodeMap(ZPEPMHelperClasses.ZPEPMSocketProtocol.readString(new DataInputStream(socket.getInputStream())));
            assertEquals("end false", end.get("type") + " " + end.get("ok"));
        }
        Files.writeString(home.resolve("fail.yas"), "print(\"before\")\nreturn missing_function()\n");
        List<String> events = new ArrayList<>();
        new ZPEPMClient().streamFile("127.0.0.1", daemon.port, home.resolve("fail.yas").toString(), 10000, new ZPEPMClient.ZPEPMStreamListener() {
            public void onEnd(boolean ok, String error, long execMs) {
                events.add(ok + " " + error);
            }

            public void onStderr(String text) {
                events.add("stderr " + text);
            }

            public void onStdout(String text) {
                events.add(text);
            }
        });
        assertEquals("before\n", events.get(0));
        assertTrue(events.get(1).startsWith("false ") && events.get(1).contains("missing_function"), events.toString());
    }

    /** Runs a file of the home on the daemon with ZPEPMClient and returns what it printed. */
    private static String run(String file) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            new ZPEPMClient().runFile("127.0.0.1", daemon.port, home.resolve(file).toString(), false);
        } finally {
            System.setOut(original);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }
}
