package solnotra.zpe.core;

import com.sun.net.httpserver.HttpServer;
import online.OnlineStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The online jobs through ZPE.main, in a child JVM, against the stand-ins of stubs/online on free
 * loopback ports.
 */
class ZPEOnlineServicesTest {

    @TempDir
    Path home;

    @TempDir
    Path services;

    private final List<HttpServer> servers = new ArrayList<>();

    @BeforeEach
    void installInTemporaryHome() throws Exception {
        ZPEChildJvm.useHome(home);
        ZPEChildJvm.setting("USE_ZPEC", "false");
        ZPEChildJvm.setting("UPDATE_PATH", "http://127.0.0.1:9/");
        for (String service : List.of("update", "online", "zule", "feedback")) {
            Files.createDirectories(services.resolve(service));
        }
    }

    @AfterEach
    void stopTheStandIns() {
        servers.forEach(server -> server.stop(0));
    }

    /** Starts a stand-in on a free port and returns its address. */
    private String standIn(String service) throws Exception {
        HttpServer server = OnlineStandIn.start(service, 0, services.resolve(service));
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs ZPE in a child JVM with that input and returns its exit code, a newline, its output. */
    private String run(String input, String... args) throws Exception {
        return ZPEChildJvm.run(home, input, List.of(), args);
    }

    private void release(String channel, String version) throws Exception {
        Path folder = Files.createDirectories(services.resolve("update").resolve(channel));
        Files.writeString(folder.resolve("version"), version + "\nNext\n");
        new JarOutputStream(Files.newOutputStream(folder.resolve("zpe.jar"))).close();
    }

    @Test
    void updateFindsDeclinesAndInstalls() throws Exception {
        ZPEChildJvm.setting("UPDATE_PATH", standIn("update") + "/version?verbose=true");
        Path installed = Path.of(ZPEInstance.INSTALL_PATH, "zpe.jar");
        release("", ZPE.getVersionNumber());
        assertTrue(run("", "--update", "--silent").startsWith("0\nNo updates are available at this time."));

        release("", "99.0.0");
        assertTrue(run("n\n", "--update", "--silent").contains("Version 99.0.0 (\"Next\") is now available"));
        assertFalse(Files.exists(installed));
        assertTrue(run("y\n", "--update", "--silent").contains("ZPE has been updated successfully."));
        assertArrayEquals(Files.readAllBytes(services.resolve("update/zpe.jar")), Files.readAllBytes(installed));

        release("nightly", "0.0.1");
        Files.writeString(services.resolve("update/nightly/zpe.jar"), "not a jar");
        String result = run("y\n", "--update", "--force", "--nightly", "--silent");
        assertTrue(result.startsWith("1\nVersion 0.0.1 (\"Next\") is available") && result.contains("did not send a ZPE jar"), result);
        release("nightly", "0.0.1");
        assertTrue(run("y\n", "--update", "--force", "--nightly", "--silent").startsWith("0\n"));
    }

    @Test
    void bannerShowsTheNoticeAfterABackgroundCheckFoundAnUpdate() throws Exception {
        ZPEChildJvm.setting("UPDATE_PATH", standIn("update") + "/version");
        release("", "99.0.0");
        String notice = "A new version of ZPE is available.";
        assertFalse(run("", "--copyright").contains(notice));
        assertTrue(run("", "--copyright").contains(notice));
    }

    @Test
    void onlineListsDownloadsAndCompiles() throws Exception {
        ZPEChildJvm.setting("ONLINE_PATH", standIn("online"));
        String code = "function main()\n    print(\"from online\")\nend function\n";
        Files.writeString(services.resolve("online/hello.yas"), code);
        String hash = "39e06e518ced85f7e591bbdadd36e425529ca659";
        String list = run("", "-o", "--silent");
        assertTrue(list.contains("hello => " + hash) && !list.contains("There was an error"), list);
        assertTrue(run("", "-o", hash, "--silent").contains(code));
        Path out = home.resolve("hello.zex");
        assertTrue(run("", "-o", hash, "-f", out.toString(), "--silent").startsWith("0\nDone and stored in"));
        assertTrue(run("", out.toString()).contains("from online"));
    }

    @Test
    void theEditorsLoginListsAndOpensTheUsersOwnFiles() throws Exception {
        ZPEInstance.ONLINE_PATH = standIn("online");
        Path user = Files.createDirectories(services.resolve("online/users/ann"));
        Files.writeString(user.resolve("password"), "secret\n");
        Files.writeString(user.resolve("mine.yas"), "print(1)\n");
        ZPEMap files = ZPEOnline.listFiles(Map.of("username", "ann", "password", "secret"));
        assertEquals("[mine]", files.keySet().toString());
        String hash = files.get(new ZPEString("mine")).toString();
        assertEquals("print(1)\n", ZPEOnline.downloadFile(hash, Map.of("username", "ann", "password", "secret")).get("code"));
        assertThrows(IOException.class, () -> ZPEOnline.listFiles(Map.of("username", "ann", "password", "guess")));
        assertThrows(IOException.class, () -> ZPEOnline.downloadAndCompileLibraryFile(hash));
    }

    @Test
    void zuleListsAndInstallsPluginsAndLibraries() throws Exception {
        ZPEChildJvm.setting("ZULE_PATH", standIn("zule"));
        Path repository = services.resolve("zule");
        Files.createDirectories(repository.resolve("plugins"));
        Files.createDirectories(repository.resolve("libraries"));
        Files.writeString(repository.resolve("plugins/zpe.lib.a.jar"), "a");
        Files.writeString(repository.resolve("plugins/zpe.lib.b.jar"), "b");
        Files.writeString(repository.resolve("libraries/greet.yas"), "function greet()\n    return \"hi\"\nend function\n");
        Files.writeString(repository.resolve("defaults"), "zpe.lib.a\ngreet\n");
        assertTrue(run("", "--zule", "list", "--silent").contains("zpe.lib.a (plugin), default\n  zpe.lib.b (plugin)\n  greet (library)"));

        Path plugins = Path.of(ZPEInstance.PLUGIN_DIRECTORY);
        assertTrue(run("", "--zule", "install", "--plugins").startsWith("0\n"));
        assertTrue(Files.exists(plugins.resolve("zpe.lib.a.jar")) && !Files.exists(plugins.resolve("zpe.lib.b.jar")));
        assertTrue(run("", "--zule", "install", "plugin", "zpe.lib.b").startsWith("0\n"));
        assertTrue(Files.exists(plugins.resolve("zpe.lib.b.jar")));
        String result = run("", "--zule", "install", "plugin", "greet", "--silent");
        assertTrue(result.startsWith("1\n") && result.contains("has no plugin named greet"), result);

        Files.delete(plugins.resolve("zpe.lib.a.jar"));
        result = run("", "--install", "-lib", "true", "-plugins", "true", "-memory", "512", "--silent");
        assertTrue(result.contains("Setting memory limit to 512 MB.") && result.contains("not running from a jar"), result);
        assertTrue(Files.exists(Path.of(ZPEInstance.LIBRARY_IMPORT_DIRECTORY, "greet.zex")));
        Path script = home.resolve("greet.yas");
        Files.writeString(script, "import greet\nprint(greet())\nprint(ZPE::list_libraries())\n");
        result = run("", "-r", script.toString());
        assertTrue(result.startsWith("0\nhi\n[greet]"), result);
        assertTrue(Files.exists(plugins.resolve("zpe.lib.a.jar")));
    }

    @Test
    void zuleInstallsACompiledLibraryAsItIs() throws Exception {
        ZPEChildJvm.setting("ZULE_PATH", standIn("zule"));
        Path libraries = Files.createDirectories(services.resolve("zule/libraries"));
        ZPEKit.compile("function twice($x)\n    return $x * 2\nend function\n", libraries.resolve("twice.zex").toString(), "twice", "Tester");
        assertTrue(run("", "--zule", "install", "twice.zex").startsWith("0\n"));
        Path script = home.resolve("twice.yas");
        Files.writeString(script, "import twice\nprint(twice(21))\n");
        String result = run("", "-r", script.toString());
        assertTrue(result.startsWith("0\n42\n"), result);
    }

    @Test
    void feedbackIsSentOnceAnHour() throws Exception {
        ZPEChildJvm.setting("FEEDBACK_PATH", standIn("feedback") + "/send_email.php?sending_by_get=true");
        Path script = home.resolve("feedback.yas");
        Files.writeString(script, "print(ZPE::feedback(\"Nice\", \"me@example.org\"))\nprint(ZPE::feedback(\"Again\"))\n");
        assertTrue(run("", "-r", script.toString()).startsWith("0\ntrue\nfalse"));
        String mail = Files.readString(services.resolve("feedback/feedback-1.txt"));
        assertTrue(mail.contains("<me@example.org>") && mail.endsWith("\nNice\n"), mail);
        assertFalse(Files.exists(services.resolve("feedback/feedback-2.txt")));
    }

    @Test
    void eachJobSaysSoWhenNoServiceAnswers() throws Exception {
        String closed;
        try (ServerSocket free = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + free.getLocalPort();
        }
        for (String key : List.of("UPDATE_PATH", "ONLINE_PATH", "ZULE_PATH")) {
            ZPEChildJvm.setting(key, closed);
        }
        ZPEChildJvm.setting("FEEDBACK_PATH", closed + "/?sending_by_get=true");
        String result = run("", "--update", "--silent");
        assertTrue(result.startsWith("0\n") && result.contains("could not be reached") && result.contains("No updates are available"), result);
        assertTrue(run("y\n", "--update", "--force", "--silent").startsWith("1\n"));
        assertTrue(run("", "-o", "x", "--silent").contains("There was an error connecting to ZPE Online."));
        result = run("", "--zule", "list", "--silent");
        assertTrue(result.contains("The ZULE repository could not be reached.") && result.contains("ZULE Packages could not be listed."), result);
        result = run("", "--zule", "install", "plugin", "a", "--silent");
        assertTrue(result.startsWith("1\n") && result.contains("Could not install a: The ZULE repository could not be reached."), result);
        Path script = home.resolve("feedback.yas");
        Files.writeString(script, "print(ZPE::feedback(\"Nice\"))\n");
        assertTrue(run("", "-r", script.toString()).startsWith("0\nfalse"));
    }
}
