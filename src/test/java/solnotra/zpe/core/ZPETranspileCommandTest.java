package solnotra.zpe.core;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Collections;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The export and native compile ZACs through ZPE.main in a child JVM (they start a background
 * update check that must not outlive the test's home): -e list, -e FILE -t LANG and
 * -c FILE --binary.
 */
class ZPETranspileCommandTest {

    /**
     * A structure, a recursive function, lists, a map, strings and loops, in the part of YASS the
     * C transpiler covers.
     */
    static final String PROGRAM = """
            structure Counter
              $count = 0
              function _construct($start)
                this->count = $start
              end function
              function add($n)
                this->count = this->count + $n
                return this->count
              end function
              function _output()
                return "Counter(" & this->count & ")"
              end function
            end structure

            function fib($n)
              if ($n < 2)
                return $n
              end if
              return fib($n - 1) + fib($n - 2)
            end function

            function main()
              $list = [3, 1, 2]
              for each ($list as $v)
                print($v * 2)
              end for
              list_add_element($list, 10)
              $list[0] += 100
              $list[1]++
              $list[2]--
              print($list)
              $m = ["a" => 1, "b" => 2]
              for each ($m as $k => $v)
                print($k & "=" & $v)
              end for
              $fibs = []
              for ($i = 0 to 5)
                list_add_element($fibs, fib($i))
              end for
              print(list_join($fibs, " "))
              $c = new Counter(5)
              print($c->add(3))
              print($c)
              $s = "Hello World"
              print(string_to_uppercase($s), string_split($s, " "), count($s))
              print(10 / 4, 7 % 4, 3 > 2 && "x" == "x")
              $i = 0
              while ($i < 3)
                $i++
              end while
              print("done", $i)
            end function
            """;

    /**
     * What zpe -r prints for PROGRAM.
     */
    static final String PRINTED = """
            6
            2
            4
            [103, 2, 1, 10]
            a=1
            b=2
            0 1 1 2 3
            8
            Counter(8)
            HELLO WORLD [Hello, World] 11
            2.5 3 true
            done 3
            """;

    @TempDir
    Path home;

    private Path source;

    @BeforeEach
    void installInTemporaryHome() throws Exception {
        ZPEChildJvm.useHome(home);
        // The update check that -e starts goes to a closed loopback port.
        ZPEChildJvm.setting("UPDATE_PATH", "http://127.0.0.1:9/");
        source = Files.writeString(home.resolve("demo.yas"), PROGRAM);
    }

    /** Runs the command and returns its exit code, a newline, then what it printed. */
    private static String run(Path directory, List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor() + "\n" + output;
    }

    private String zpe(String... args) throws Exception {
        return ZPEChildJvm.run(home, "", args);
    }

    private static void assumeGcc() {
        boolean found = false;
        for (String directory : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            found |= new File(directory, "gcc").canExecute();
        }
        assumeTrue(found, "gcc is not installed");
    }

    @Test
    void listNamesTheFiveBuiltInTranspilers() throws Exception {
        String result = zpe("-e", "list", "--silent");
        assertTrue(result.startsWith("0\n"), result);
        for (String language : List.of("JavaScript", "TypeScript", "Python", "PHP", "C")) {
            assertTrue(result.contains("\n" + language + "\n"), result);
        }
    }

    @Test
    void anUnknownLanguageGivesTheNotFoundMessage() throws Exception {
        String result = zpe("-e", source.toString(), "-t", "Nonexistent", "--silent");
        assertTrue(result.startsWith("255\n"), result);
        assertTrue(result.contains("The specified transpiler was not found or did not start correctly."), result);
    }

    @Test
    void aConstructTheTranspilerRefusesGivesItsMessageAndExitCodeOne() throws Exception {
        Files.writeString(source, "function main()\n$add = ($a, $b) => $a + $b\nend function\n");
        assertEquals("1\nZenC does not yet support ARROW as a expression.\n", zpe("-e", source.toString(), "-t", "C", "--silent"));
    }

    @Test
    void exportToCWritesAProgramThatGccBuildsAndThatPrintsWhatRunPrints() throws Exception {
        assumeGcc();
        assertEquals("0\n", zpe("-e", source.toString(), "-t", "C", "-o", home.resolve("demo.c").toString(), "-n", "Demo.c",
                "--silent"));
        assertTrue(Files.readString(home.resolve("demo.c")).startsWith("/* Generated by ZenC from Demo. */"));
        assertEquals("0\n", run(home, List.of("gcc", "-std=c11", "-o", "demo-c", "demo.c", "-lm")));
        assertEquals("0\n" + PRINTED, run(home, List.of("./demo-c")));
    }

    @Test
    void binaryCompileLeavesAnExecutableAndNamesTheCompiler() throws Exception {
        assumeGcc();
        Path executable = home.resolve("bin").resolve("demo");
        String printed = zpe("-c", source.toString(), "--binary", "-o", executable.toString(), "--silent");
        assertTrue(printed.contains("Native executable written to " + executable), printed);
        assertTrue(printed.matches("(?s).*C compiler: /\\S*gcc \\(gcc .*"), printed);
        assertEquals("0\n" + PRINTED, run(home, List.of(executable.toString())));
    }

    @Test
    void transpilerJarsAreFoundByLanguageAndBrokenOnesSkipped() throws Exception {
        Path directory = Files.createDirectories(Path.of(ZPEInstance.TRANSPILERS_DIRECTORY));
        // zpe.python.jar names the class ZPEPythonTranspiler, which its loader finds through its
        // parent; zpe.ghost.jar names ZPEGhostTranspiler, which does not exist.
        for (String jar : List.of("zpe.python.jar", "zpe.ghost.jar")) {
            new JarOutputStream(Files.newOutputStream(directory.resolve(jar))).close();
        }
        ZPEKit.addAllBuiltInTranspilers();
        assertEquals(1, Collections.frequency(ZPEKit.listTranspilerNames(), "Python"));
        assertNotSame(ZPEPluginManager.BUILT_IN_TRANSPILERS.get("Python"), ZPEPluginManager.getTranspiler("Python"));
        assertNull(ZPEPluginManager.getTranspiler("Ghost"));
        assertEquals("ZenC", ZPEPluginManager.getTranspiler("C").transpilerName());
    }
}
