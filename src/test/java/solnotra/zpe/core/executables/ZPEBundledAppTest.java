package solnotra.zpe.core.executables;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEChildJvm;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * -c --native with the zpex stand-in, and the bundle format.
 */
class ZPEBundledAppTest {

    @TempDir
    Path home;

    /** Installs the zpex stand-in in the home's install path, with the test's class path. */
    private void installZpex() throws Exception {
        Path zpex = Files.createDirectories(home.resolve(".zpe")).resolve("zpex");
        Files.writeString(zpex, Files.readString(Path.of("stubs/zpex"))
                .replace("\nZPE_CLASSPATH=\n", "\nZPE_CLASSPATH='" + System.getProperty("java.class.path") + "'\n"));
        assertTrue(zpex.toFile().setExecutable(true));
    }

    /** Writes the project folder app: main.yas with the code and data.txt to bundle. */
    private void project(String main) throws Exception {
        Path app = Files.createDirectories(home.resolve("app"));
        Files.writeString(app.resolve("main.yas"), main);
        Files.writeString(app.resolve("data.txt"), "bundled");
    }

    /** Compiles the project folder app into the native app out and runs it from the home. */
    private String runNativeApp() throws Exception {
        assertTrue(ZPEChildJvm.run(home, "app\n", "-c", "app", "-o", "out", "--native", "--silent").startsWith("0\n"));
        return ZPEChildJvm.run(home, "", home.resolve("out").toString());
    }

    @Test
    void nativeCompileWithTheZpexStandInWritesAProgramThatRuns() throws Exception {
        installZpex();
        Files.writeString(home.resolve("hello.yas"), "function main($name)\nprint(\"Hi \" & $name & $args)\nend function\n");

        String compile = ZPEChildJvm.run(home, "hello\n", "-c", "hello.yas", "-o", "hello", "--native", "--wait", "--silent");
        assertTrue(compile.startsWith("0\n") && compile.contains("ZPEX version: ZPE Programming Environment version 1.14.10."), compile);
        assertTrue(compile.contains("Successful compile."), compile);
        String run = ZPEChildJvm.run(home, "\n", home.resolve("hello").toString(), "Ann");
        assertTrue(run.startsWith("0\n") && run.endsWith("Hi Ann[Ann]\nPress enter/return to close the application.\n"), run);
        assertEquals("0\nhello\n", ZPEChildJvm.run(home, "", home.resolve("hello").toString(), "--build-info", "name"));
    }

    @Test
    void aBundledProjectReadsItsOwnFilesFromAnotherFolder() throws Exception {
        installZpex();
        project("import mylib\nprint(file_get_contents(\"data.txt\"))\n");
        // An installed library that the program imports leaves the program's own files in place.
        Files.writeString(home.resolve("lib.yas"), "function twice($x)\n  return $x * 2\nend function\n");
        ZPEChildJvm.run(home, "", "-c", "lib.yas", "-o", home.resolve(".zpe/libraries/mylib.zex").toString(), "--silent");
        String run = runNativeApp();
        assertTrue(run.startsWith("0\n") && run.endsWith("bundled\n"), run);
    }

    @Test
    void fileExistsSeesTheFilesBundledIntoAnApp() throws Exception {
        installZpex();
        project("function main()\n  print(file_exists(\"data.txt\"), file_exists(\"none.txt\"))\nend function\n");
        assertTrue(ZPEChildJvm.run(home, "", "-c", "app", "-o", "app.zex", "--silent").contains("0x00"));
        assertEquals("0\ntrue false\n", ZPEChildJvm.run(home, "", "app.zex"));
        String run = runNativeApp();
        assertTrue(run.startsWith("0\n") && run.endsWith("true false\n"), run);
    }

    @Test
    void aBundledAppEndsWithTheExitCodeItGives() throws Exception {
        installZpex();
        project("print(\"done\")\nexit(0)\n");
        String run = runNativeApp();
        assertTrue(run.startsWith("0\ndone\n"), run);
    }

    @Test
    void aFailedNativeCompileReportsNoSuccess() throws Exception {
        installZpex();
        Files.writeString(home.resolve("bad.yas"), "print(\n");
        String compile = ZPEChildJvm.run(home, "bad\n", "-c", "bad.yas", "-o", "bad", "--native", "--silent");
        assertTrue(compile.startsWith("1\n") && !compile.contains("Successful compile."), compile);
    }

    @Test
    void bundleRoundTripsAndARunnerKeepsNoOldBundle() throws Exception {
        String installPath = ZPEInstance.INSTALL_PATH;
        ZPEInstance.INSTALL_PATH = home.toString();
        try {
            byte[] runner = "#!/bin/sh\nexit 0\n".getBytes(StandardCharsets.US_ASCII);
            Files.write(home.resolve("zpex"), runner);
            Path out = home.resolve("app");
            assertTrue(ZPEKit.compileNativeBinary("print(1)", "app", out.toString(), true, Map.of("data/a.txt", new byte[]{7})));
            ZPEBundledAppPackage bundle = ZPEBundledAppPackage.fromZipBytes(ZPEBundledAppLoader.loadBundledPayload(out));
            assertTrue(bundle.getManifestJson().contains("\"wait\" : \"true\""), bundle.getManifestJson());
            assertArrayEquals(new byte[]{7}, bundle.getAssets().get("data/a.txt"));
            assertNotNull(IAST.fromBytes(bundle.getAstBytes()));
            assertArrayEquals(runner, Arrays.copyOf(Files.readAllBytes(out), runner.length));

            // A runner that already carries a bundle passes on only its own bytes.
            Files.copy(out, home.resolve("zpex"), StandardCopyOption.REPLACE_EXISTING);
            assertTrue(ZPEKit.compileNativeBinary("print(2)", "again", out.toString(), false));
            byte[] payload = ZPEBundledAppLoader.loadBundledPayload(out);
            assertEquals(runner.length + payload.length + 16, Files.size(out));
            assertTrue(ZPEBundledAppPackage.fromZipBytes(payload).getAssets().isEmpty());
        } finally {
            ZPEInstance.INSTALL_PATH = installPath;
        }
    }

    @Test
    void filesWithoutAWholeBundleGiveNone() throws Exception {
        Path file = home.resolve("plain");
        Files.writeString(file, "#!/bin/sh\n");
        assertNull(ZPEBundledAppLoader.loadBundledPayload(file));
        Files.write(file, new byte[]{0, 0, 0, 0, 0, 0, 1, 0, 'Z', 'P', 'E', 'X', 'A', 'P', 'P', '1'});
        assertNull(ZPEBundledAppLoader.loadBundledPayload(file));
        assertNull(ZPEBundledAppLoader.loadBundledPayload(home.resolve("missing")));
        assertThrows(IllegalArgumentException.class, () -> ZPEBundledAppPackage.fromZipBytes(new byte[0]));
    }
}
