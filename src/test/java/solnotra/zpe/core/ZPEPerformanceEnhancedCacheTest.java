package solnotra.zpe.core;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * -r with the ZPEC cache and the HYPR JIT (--jit, USE_JIT), the plan cache, and --zpec list/purge.
 */
class ZPEPerformanceEnhancedCacheTest {

    private static final String PROGRAM = "$base = 2\nfunction twice($n)\nreturn $n * $base\nend function\n"
            + "function main()\n$items = []\nfor each([1, 2, 3] as $i)\nlist_add_element($items, twice($i))\nend for\n"
            + "print(\"items\", $items)\nreturn [\"sum\" => $items[0] + $items[2]]\nend function\n";

    @TempDir
    Path home;

    @BeforeEach
    void installInTemporaryHome() {
        System.setProperty("user.home", home.toString());
        ZPEInstance.locateInstallPath();
        ZPEStartup.loadSettings();
    }

    @AfterEach
    void resetSwitches() {
        ZPEInstance.DISABLE_FILE_CACHE = false;
        ZPEInstance.MAIN_PROPERTIES.setProperty("USE_JIT", "false");
        ZPEInstance.USE_JIT = false;
    }

    private static String main(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            ZPE.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private Path planFile() throws Exception {
        try (Stream<Path> plans = Files.list(Path.of(ZPEInstance.getCacheDirectory(), "hypr"))) {
            return plans.findFirst().orElseThrow();
        }
    }

    @Test
    void secondRunComesFromTheCacheUntilTheSourceChanges() throws Exception {
        Path source = Files.writeString(home.resolve("c.yas"), "function main()\nreturn \"old\"\nend function\n");
        assertEquals("Returned: old", main("-r", source.toString()).trim());
        // A hit runs the stored tree, not the source: another program's tree is planted for it.
        ZPEPerformanceEnhancedCache.getCache().add(source.toString(), ZPEKit.compile("function main()\nreturn \"cached\"\nend function\n"));
        assertEquals("Returned: cached", main("-r", source.toString()).trim());
        assertEquals("Returned: old", main("-r", source.toString(), "--disable_file_cache").trim());
        ZPEInstance.DISABLE_FILE_CACHE = false;
        Files.writeString(source, "function main()\nreturn \"new\"\nend function\n");
        assertEquals("Returned: new", main("-r", source.toString()).trim());
        assertEquals(List.of(source.toAbsolutePath().toString()), ZPEPerformanceEnhancedCache.listCaches());
    }

    @Test
    void jitRunsLikeTheInterpreterAndReusesItsPlans() throws Exception {
        Path source = Files.writeString(home.resolve("j.yas"), PROGRAM);
        String interpreted = main("-r", source.toString());
        assertEquals("items [2, 4, 6]\nReturned: [sum=>8]", interpreted.trim());
        assertEquals(interpreted, main("-r", source.toString(), "--jit"));
        Path plan = planFile();
        Files.setLastModifiedTime(plan, FileTime.fromMillis(0));
        assertEquals(interpreted, main("-r", source.toString(), "--jit"));
        assertEquals(0, Files.getLastModifiedTime(plan).toMillis());
        // USE_JIT without --jit takes the HYPR path too: it lowers the plans again.
        Files.delete(plan);
        ZPEInstance.MAIN_PROPERTIES.setProperty("USE_JIT", "true");
        assertEquals(interpreted, main("-r", source.toString()));
        assertTrue(Files.isRegularFile(plan));
        // A goto label is a node HYPR cannot lower: the interpreter runs the program instead.
        Path fallback = Files.writeString(home.resolve("g.yas"),
                "function main()\n$a = 0\nlabel again\n$a++\nif($a < 3)\ngoto again\nend if\nreturn $a\nend function\n");
        assertEquals("Returned: 3", main("-r", fallback.toString(), "--jit").trim());
    }

    @Test
    void zpecListAndPurge() throws Exception {
        Path source = Files.writeString(home.resolve("p.yas"), PROGRAM);
        main("-r", source.toString(), "--jit");
        assertTrue(ZPEChildJvm.run(home, "", "--zpec", "list", "--silent").contains(source.toAbsolutePath() + "\n"));
        assertTrue(ZPEChildJvm.run(home, "", "--zpec", "purge", "--silent").startsWith("0\n"));
        assertTrue(ZPEChildJvm.run(home, "", "--zpec", "list", "--silent").contains("No ZPEC caches are currently installed."));
        assertEquals(List.of(), ZPEPerformanceEnhancedCache.listCaches());
        try (Stream<Path> plans = Files.list(Path.of(ZPEInstance.getCacheDirectory(), "hypr"))) {
            assertEquals(0, plans.count());
        }
    }
}
