package solnotra.zpe.core;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.zen.routing.ZPEWebRouteDefinition;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs that run YASS code: -r, a file or .zex given directly, -i, -d, -h doc and the ZPEKit
 * entry points. ZACs that end with System.exit run in a child JVM.
 */
class ZPERuntimeJobsTest {

    private static final String PROGRAM = "function add($a, $b = 2)\nreturn $a + $b\nend function\n"
            + "function main()\n$x = add(3)\nprint($x, $args)\nreturn $x * 10\nend function\n";

    @TempDir
    Path home;

    @BeforeEach
    void installInTemporaryHome() {
        ZPEChildJvm.useHome(home);
        ZPEInstance.SILENT = true;
        ZPEInstance.USE_COLOR = false;
        ZPEInstance.PERMISSION_LEVEL_LOCKED = false;
    }

    private Path file(String name, String code) throws Exception {
        return Files.writeString(home.resolve(name), code);
    }

    private static String main(String... args) throws Exception {
        return ZPEChildJvm.main(false, args);
    }

    /** Runs ZPE in a child JVM with the given standard input; the exit code, a newline, the output. */
    private String run(String input, String... args) throws Exception {
        return ZPEChildJvm.run(home, input, ZPEChildJvm.HEADLESS, args);
    }

    @Test
    void runFileWithArgumentsPrintsTheReturnedValue() throws Exception {
        String output = main("-r", file("a.yas", PROGRAM).toString(), "--silent", "-args", "a", "b");
        assertTrue(output.contains("5 [a, b]") && output.contains("Returned: 50"), output);
    }

    @Test
    void lineCommentsEndAtALineFeedWhateverTheLineSeparator() throws Exception {
        Path script = file("c.yas", "$a = 1 // one\nprint(\"done \" & $a)\n");
        String output = ZPEChildJvm.run(home, "", List.of("-Djava.awt.headless=true", "-Dline.separator=\r\n"), "-r", script.toString(), "--silent");
        assertTrue(output.contains("done 1"), output);
    }

    @Test
    void runProjectDirectoryAndPermissionLevel() throws Exception {
        Path project = Files.createDirectory(home.resolve("project"));
        Files.writeString(project.resolve("main.yas"), "function main()\nreturn helper() + SYSTEM[\"permission_level\"]\nend function\n");
        Files.writeString(project.resolve("helper.yas"), "function helper()\nreturn 100\nend function\n");
        assertTrue(main("-r", project.toString(), "--directory", "--silent", "-level", "2").contains("Returned: 102"));
    }

    @Test
    void fileGivenDirectlyExitsWithCompileRuntimeAndExitCodes() throws Exception {
        assertTrue(run("", file("ok.yas", PROGRAM).toString(), "x").startsWith("0\n5 [x]\nReturned: 50"));
        assertTrue(run("", file("bad.yas", "function main(\nend function").toString()).startsWith("8\n"));
        String failed = run("", file("fail.yas", "function main()\nreturn missing_function()\nend function").toString());
        assertTrue(failed.startsWith("9\n") && failed.contains("missing_function"), failed);
        assertTrue(run("", file("exit.yas", "print(1)\nexit(4)\nprint(2)").toString()).startsWith("4\n1\n"));
        assertTrue(run("", file("info.yas", PROGRAM).toString(), "--info").startsWith("0\n"));
    }

    @Test
    void compiledApplicationsRunWithTheirPasscode() throws Exception {
        String plain = home.resolve("app.zex").toString();
        String locked = home.resolve("locked.zex").toString();
        assertEquals("0", String.valueOf(ZPEKit.compile(PROGRAM, plain, "App", "Tester").getName()));
        ZPEKit.compile(PROGRAM, locked, "App", "Tester", "secret");
        assertTrue(run("", plain, "q").startsWith("0\n5 [q]\n50"));
        assertTrue(run("", locked, "-k", "secret").contains("50"));
        assertEquals("50", String.valueOf(ZPEKit.runApplication(locked, new ZPEString[0], "secret", 3)));
        ZPEKit.compile("function helper()\nreturn 1\nend function", home.resolve("none.zex").toString(), "None", "Tester");
        assertTrue(run("", home.resolve("none.zex").toString()).startsWith("7\n"));
        Files.write(home.resolve("broken.zex"), java.util.Arrays.copyOf(Files.readAllBytes(Path.of(plain)), 12));
        assertTrue(run("", home.resolve("broken.zex").toString()).startsWith("6\n"));
    }

    @Test
    void runFromAUrlAndIncludesBesideTheScriptOrInTheResourceRoot() throws Exception {
        byte[] code = PROGRAM.getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/prog.yas", exchange -> {
            exchange.sendResponseHeaders(200, code.length);
            exchange.getResponseBody().write(code);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/prog.yas";
            assertTrue(ZPEInstance.USE_ZPEC && main("-r", url, "--silent").contains("Returned: 50"));
        } finally {
            server.stop(0);
        }
        Path app = Files.createDirectory(home.resolve("app"));
        Path resources = Files.createDirectory(home.resolve("resources"));
        Files.writeString(app.resolve("lib.yas"), "function place()\nreturn \"beside\"\nend function\n");
        Files.writeString(resources.resolve("lib.yas"), "function place()\nreturn \"root\"\nend function\n");
        String program = Files.writeString(app.resolve("prog.yas"), "include \"lib.yas\"\nfunction main()\nreturn place()\nend function\n").toString();
        assertTrue(main("-r", program, "--silent").contains("Returned: beside"));
        assertTrue(main("-r", program, "-resource-root", resources.toString(), "--silent").contains("Returned: root"));
    }

    @Test
    void runOfAnEmptyUrlIsQuietLikeAnEmptyFile() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/empty.yas", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/empty.yas";
            assertTrue(ZPEInstance.USE_ZPEC);
            assertEquals("", main("-r", url, "--silent"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void interactiveInterpreterAndOneLiner() throws Exception {
        assertTrue(main("-i", "print(4 * 5)", "--silent").contains("20"));
        String session = run("$x = 5\nprint(undefined_fn(2))\nfunction sq($a)\nreturn $a * $a\nend function\nprint(sq($x))\nif(true):\n    print(3)\n\n"
                + "help()\nsqrt\nno_such_fn\nexit()\nexit()\n", "-i", "--silent");
        assertTrue(session.startsWith("0\n") && session.contains("25") && session.contains("3\n") && session.contains("built-in help"), session);
        assertTrue(session.contains("The function undefined_fn does not exist.") && session.contains("Returns the square root")
                && session.contains("No manual entry found."), session);
        String blocks = run("for($i = 0; $i < 2; $i++):\n    print($i)\n    print($i + 10)\n\nfunction f($x)\nif($x > 1)\nprint(\"big\")\nend if\n"
                + "return $x * 2\nend function\nprint(f(3))\nexit()\n", "-i", "--silent");
        assertTrue(blocks.contains("0\n10\n1\n11\n") && blocks.contains("big\n6\n"), blocks);
    }

    @Test
    void debuggerStepsContinuesAndStops() throws Exception {
        Path program = file("debug.yas", "$a = 1\n#breakpoint#\n$a = 2\nprint(\"after\", $a)\n");
        List<String> actions = new ArrayList<>();
        ZPEDebugger.addBreakPointReachedListener((breakPoint, variables) -> {
            if (actions.isEmpty()) {
                actions.add("step " + variables.get(new ZPEString("$a")));
                breakPoint.stepOver();
            } else {
                actions.add("continue");
                breakPoint.resume();
            }
        });
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            ZPEDebugger.respond(server);
            String output = main("-d", program.toString(), "-port", String.valueOf(server.getLocalPort()), "--silent");
            assertTrue(output.contains("after 2"), output);
        }
        assertEquals(2, actions.size());
        assertTrue(actions.get(0).startsWith("step"), actions.toString());
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> listener = CompletableFuture.supplyAsync(() -> stopAtFirstBreakpoint(server));
            String result = run("", "-d", program.toString(), "-port", String.valueOf(server.getLocalPort()), "--silent");
            assertTrue(listener.get(30, TimeUnit.SECONDS).contains("breakpoint_hit"));
            assertTrue(result.startsWith("3\n") && !result.contains("after"), result);
        }
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> listener = CompletableFuture.supplyAsync(() -> stopAtFirstBreakpoint(server));
            run("", "-d", file("fail.yas", "function main()\nreturn missing_function()\nend function").toString(),
                    "-port", String.valueOf(server.getLocalPort()), "--silent");
            assertEquals("{\"event\":\"failure\",\"message\":\"The function missing_function does not exist.\"}", listener.get(30, TimeUnit.SECONDS));
        }
    }

    private static String stopAtFirstBreakpoint(ServerSocket server) {
        try (Socket socket = server.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.contains("breakpoint_hit") || line.contains("\"failure\"")) {
                    out.println("stop");
                    return line;
                }
            }
            return "";
        } catch (Exception failure) {
            return failure.toString();
        }
    }

    @Test
    void documentationOfAFile() throws Exception {
        Path program = file("doc.yas", "@doc \"Adds two numbers\"\n@author \"Sam\"\nfunction add($a, $b)\nreturn $a + $b\nend function\n"
                + "private function hidden()\nreturn 1\nend function\n");
        String output = main("-h", "doc", "-f", program.toString(), "--silent");
        assertTrue(output.contains("[+] add:") && output.contains("Documentation: Adds two numbers") && output.contains("Author: Sam"), output);
        assertTrue(!output.contains("hidden"), output);
    }

    @Test
    void kitEntryPoints() throws Exception {
        assertEquals("42", String.valueOf(ZPEKit.interpret("function main()\nreturn 6 * 7\nend function", 3)));
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(3);
        HashMap<String, ZPEType> globals = new HashMap<>();
        globals.put("$base", new ZPENumber(10));
        ZPEKit.runCode(runtime, "$total = $base + 1\nfunction twice($v)\nreturn $v * 2\nend function\n"
                + "structure Api\npublic function hello($name)\nreturn \"hi \" & $name\nend function\nend structure", globals);
        assertEquals("11", ZPEKit.getGlobalVariable(runtime, "$total").toString());
        ZPEFunction twice = ZPEKit.getGlobalFunction(runtime).getFunction("twice");
        assertEquals("8", ZPEKit.runFunction(twice, new ZPEType[]{new ZPENumber(4)}).toString());
        assertEquals("hi Ada", ZPEKit.invokeWebRoute(runtime, new ZPEWebRouteDefinition("GET", "/hi", "Api", "hello", List.of("$name")),
                new ZPEType[]{new ZPEString("Ada")}).toString());
        assertEquals("14", ZPEKit.invokeWebRoute(runtime, new ZPEWebRouteDefinition("GET", "/t", null, "twice", List.of("$v")),
                new ZPEType[]{new ZPENumber(7)}).toString());
        assertEquals("7", String.valueOf(ZPEKit.runOrCacheFile(file("c.yas", "function main()\nreturn count($args) + 5\nend function").toString(),
                new String[]{"a", "b"}, 3)));
        ZPEObject anonymous = ZPEKit.generateAnonymousObject(runtime, "point");
        anonymous.setProperty("x", new ZPENumber(3));
        assertEquals("3", anonymous.getProperty("x").toString());
        ZPEObject decoded = (ZPEObject) ZPEKit.jsonDecode("{\"name\": \"Ada\"}", true);
        assertEquals("Ada", decoded.getProperty("name").toString());
        assertInstanceOf(ZPEList.class, ZPEKit.interpret("function main()\nreturn [1, 2]\nend function", 3));
    }
}
