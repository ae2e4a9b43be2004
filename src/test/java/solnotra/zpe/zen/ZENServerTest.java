package solnotra.zpe.zen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEChildJvm;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZENAuthenticationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ZEN remote shell: a -n server and its clients, each through ZPE.main in a child JVM on
 * 127.0.0.1, and the authentication errors of the client.
 */
class ZENServerTest {

    @TempDir
    Path server;

    @TempDir
    Path client;

    @Test
    void oneRemoteCommandRunsWithTheKeyLevelAndPrependedFile() throws Exception {
        Files.writeString(server.resolve("prepend.yas"), "x = 40\n");
        try (LoopbackServer zen = new LoopbackServer(server, "-n", "PORT", "-k", "secret", "-level", "0", "-f", "prepend.yas")) {
            String sum = LoopbackServer.client(client, "", "-n", "" + zen.port, "-h", "127.0.0.1", "-k", "secret", "-r", "return x + 2");
            assertTrue(sum.startsWith("0\n") && sum.contains("\n42\n") && !sum.contains("Failure."), sum);
            String refused = LoopbackServer.client(client, "", "-n", "" + zen.port, "-h", "127.0.0.1", "-k", "secret", "-r", "return write_log(\"a\")");
            assertTrue(refused.contains("Permission denied: `write_log`"), refused);
        }
    }

    @Test
    void interactiveClientTransfersFilesBothWaysAndRunsServerCommands() throws Exception {
        Files.writeString(client.resolve("up.txt"), "to the server");
        Files.writeString(Files.createDirectory(client.resolve("sub")).resolve("in.txt"), "");
        Files.writeString(server.resolve("down.txt"), "to the client");
        try (LoopbackServer zen = new LoopbackServer(server, "-n", "PORT", "-k", "secret")) {
            String session = LoopbackServer.client(client, "put none.txt x.txt\nlls sub\npwd\nput up.txt\nget down.txt\nget missing.txt\nmv down.txt moved.txt\nreturn 6 * 7\nbye\n",
                    "-n", "" + zen.port, "-h", "127.0.0.1", "-k", "secret");
            assertTrue(session.startsWith("0\n") && session.contains("File none.txt not found.") && session.contains(client.resolve("sub/in.txt").toString()), session);
            assertTrue(session.contains(server.toRealPath().toString()) && session.contains("File not found") && session.contains("\n42\n"), session);
            assertEquals("to the server", Files.readString(server.resolve("up.txt")));
            assertEquals("to the client", Files.readString(client.resolve("down.txt")));
            assertTrue(session.contains("Moved path") && Files.exists(server.resolve("moved.txt")) && !Files.exists(server.resolve("down.txt")), session);
        }
    }

    @Test
    void aRemoteCommandWithoutAResultExitsWithOne() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Process zen = ZPEChildJvm.start(client, "", "-n", "" + silent.getLocalPort(), "-h", "127.0.0.1", "-r", "return 1");
            try (Socket socket = silent.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                in.readLine();
                socket.getOutputStream().write("svr:ready\n".getBytes(StandardCharsets.UTF_8));
                in.readLine();
            }
            assertEquals(1, zen.waitFor());
        }
    }

    @Test
    void theServerKeepsALockedPermissionLevel() throws Exception {
        ZPEChildJvm.useHome(server);
        ZPEChildJvm.setting("PERMISSION_LEVEL", "0");
        try (LoopbackServer zen = new LoopbackServer(server, "-n", "PORT", "-k", "secret", "-level", "5")) {
            String refused = LoopbackServer.client(client, "", "-n", "" + zen.port, "-h", "127.0.0.1", "-k", "secret", "-r", "return write_log(\"a\")");
            assertTrue(refused.contains("Permission denied: `write_log`"), refused);
        }
    }

    @Test
    void aWrongOrMissingPasswordIsRefused() throws Exception {
        String keyless = LoopbackServer.client(server, "", "-n", "" + LoopbackServer.freePort());
        assertTrue(keyless.contains("The server will not start") && !keyless.contains("Opening ZENServer"), keyless);
        try (LoopbackServer zen = new LoopbackServer(server, "-n", "PORT", "-k", "secret")) {
            String refused = LoopbackServer.client(client, "", "-n", "" + zen.port, "-h", "127.0.0.1", "-k", "wrong", "-r", "return 1");
            assertTrue(refused.contains("Incorrect password") && !refused.contains("\n1\n"), refused);
            ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(0);
            assertThrows(ZENAuthenticationException.class, () -> new ZENClient("127.0.0.1", "other", zen.port, runtime).openConnection());
            IOException noConsole = assertThrows(IOException.class, () -> new ZENClient("127.0.0.1", zen.port, runtime).openConnection());
            assertTrue(noConsole.getMessage().contains("no interactive console"));
        }
    }
}
