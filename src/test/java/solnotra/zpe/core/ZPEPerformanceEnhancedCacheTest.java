package solnotra.zpe.core;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

    /** ZPE in a child JVM with this home: the exit code, a newline, then the output. */
    private String run(String... args) throws Exception {
        return ZPEChildJvm.run(home, "", args);
    }

    private Path planFile() throws Exception {
        try (Stream<Path> plans = Files.list(Path.of(ZPEInstance.getCacheDirectory(), "hypr"))) {
            return plans.findFirst().orElseThrow();
        }
    }

    @Test
    void secondRunComesFromTheCacheUntilTheSourceChanges() throws Exception {
        Path source = Files.writeString(home.resolve("c.yas"), "function main()\nreturn \"old\"\nend function\n");
        assertEquals("0\nReturned: old", run("-r", source.toString()).trim());
        // A hit runs the stored tree, not the source: another program's tree is planted for it.
        ZPEPerformanceEnhancedCache.getCache().add(source.toString(), ZPEKit.compile("function main()\nreturn \"cached\"\nend function\n"));
        assertEquals("0\nReturned: cached", run("-r", source.toString()).trim());
        assertEquals("0\nReturned: old", run("-r", source.toString(), "--disable_file_cache").trim());
        Files.writeString(source, "function main()\nreturn \"new\"\nend function\n");
        assertEquals("0\nReturned: new", run("-r", source.toString()).trim());
        assertEquals(List.of(source.toAbsolutePath().toString()), ZPEPerformanceEnhancedCache.listCaches());
    }

    @Test
    void aChangedIncludedFileIsSeenOnTheNextRun() throws Exception {
        Path library = Files.writeString(home.resolve("lib.yas"), "function word()\nreturn \"old\"\nend function\n");
        Path source = Files.writeString(home.resolve("i.yas"), "include \"lib.yas\"\nfunction main()\nreturn word()\nend function\n");
        assertEquals("0\nReturned: old", run("-r", source.toString()).trim());
        Files.writeString(library, "function word()\nreturn \"new\"\nend function\n");
        assertEquals("0\nReturned: new", run("-r", source.toString()).trim());
    }

    @Test
    void jitRunsLikeTheInterpreterAndReusesItsPlans() throws Exception {
        Path source = Files.writeString(home.resolve("j.yas"), PROGRAM);
        String interpreted = run("-r", source.toString());
        assertEquals("0\nitems [2, 4, 6]\nReturned: [sum=>8]", interpreted.trim());
        assertEquals(interpreted, run("-r", source.toString(), "--jit"));
        Path plan = planFile();
        Files.setLastModifiedTime(plan, FileTime.fromMillis(0));
        assertEquals(interpreted, run("-r", source.toString(), "--jit"));
        assertEquals(0, Files.getLastModifiedTime(plan).toMillis());
        // USE_JIT without --jit takes the HYPR path too: it lowers the plans again.
        Files.delete(plan);
        Path properties = Path.of(ZPEInstance.getInstallPath(), "zpe.properties");
        Files.writeString(properties, Files.readString(properties).replace("USE_JIT=false", "USE_JIT=true"));
        assertEquals(interpreted, run("-r", source.toString()));
        assertTrue(Files.isRegularFile(plan));
        // A goto label is a node HYPR cannot lower: the interpreter runs the program instead.
        Path fallback = Files.writeString(home.resolve("g.yas"),
                "function main()\n$a = 0\nlabel again\n$a++\nif($a < 3)\ngoto again\nend if\nreturn $a\nend function\n");
        assertTrue(run("-r", fallback.toString(), "--jit").endsWith("\nReturned: 3\n"));
    }

    @Test
    void zpecListAndPurge() throws Exception {
        Path source = Files.writeString(home.resolve("p.yas"), PROGRAM);
        run("-r", source.toString(), "--jit");
        assertTrue(run("--zpec", "list", "--silent").contains(source.toAbsolutePath() + "\n"));
        assertTrue(run("--zpec", "purge", "--silent").startsWith("0\n"));
        assertTrue(run("--zpec", "list", "--silent").contains("No ZPEC caches are currently installed."));
        assertEquals(List.of(), ZPEPerformanceEnhancedCache.listCaches());
        try (Stream<Path> plans = Files.list(Path.of(ZPEInstance.getCacheDirectory(), "hypr"))) {
            assertEquals(0, plans.count());
        }
    }
}
