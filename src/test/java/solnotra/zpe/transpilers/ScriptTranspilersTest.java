package solnotra.zpe.transpilers;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import solnotra.zpe.core.ZPEChildJvm;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The JavaScript, TypeScript, Python and PHP transpilers through ZPEKit.transpileCode: the
 * generated programs run under node (after tsc for TypeScript), python3 and php and print what the
 * interpreter prints, as a C program does by the same rules; then the per-target rules and the
 * reports of what cannot be translated.
 */
class ScriptTranspilersTest {

    /**
     * Structures with inheritance, super, _output and a static method, a record, typed, variadic
     * and recursive functions, a global, when, every loop form, lists, maps, strings, try,
     * deconstruction, unset, arrows, matchers and match; numbers printed as the interpreter's
     * doubles (whole ones whole), maps walked in its HashMap order and ordered maps in insertion
     * order, a bare field name read in a method, maps and lists compared by their contents,
     * objects without _output listed as it lists them, and +=, -= and ++ on elements and fields.
     */
    static final String PROGRAM = """
            global $total
            $total = 1
            record Point
              number x = 0
              number y = 0
            end record
            structure Plain
              public $shown = 1
              $hidden = 2
            end structure
            structure Animal
              $name = "animal"
              $legs = 2
              function _construct($n)
                this->name = $n
                this->legs += 2
              end function
              function speak()
                return name & " speaks on " & this->legs
              end function
              function _output()
                return "Animal(" & this->name & ")"
              end function
              static function kind()
                return "creature"
              end function
            end structure
            structure Dog inherits Animal
              function speak()
                return super->speak() & " woof"
              end function
            end structure
            function fib(number $n)
              if ($n < 2)
                return $n
              end if
              return fib($n - 1) + fib($n - 2)
            end function
            function bump(...$values)
              global $total
              for each ($values as $v)
                $total += $v
              end for
            end function
            function describe($n)
              when($n)
                is 1 do
                  return "one"
                otherwise do
                  return "many"
              end when
            end function
            function main()
              $list = [3, 1, 2]
              list_add_element($list, 10)
              $m = ["a" => 1, "b" => 2]
              $m["c"] = 3
              $m["a"] += 5
              $m["b"]++
              $list[1] -= 2
              for each ($m as $k => $v)
                print($k & "=" & $v)
              end for
              for each ($m as $k)
                print($k)
              end for
              $o = ordered ["red" => 1, "blue" => 2]
              $o["green"] = 3
              for each ($o as $k)
                print($k)
              end for
              $fibs = []
              for ($i = 0 to 6)
                list_add_element($fibs, fib($i))
              end for
              for ($i = 3 to 1)
                print($i)
              end for
              print(["zeta" => 1, "alpha" => 2, "Beta" => 3, 17 => "d", 2.5 => "e", true => "f"])
              print($list, list_join($fibs, " "), count($m), $list[-1], map_get_keys($m), $o)
              print(["a" => null, "b" => [1]] == ["b" => [1], "a" => null], ["a" => null] == ["a" => 1])
              $d = new Dog("Rex")
              print($d->speak(), $d, Animal::kind(), new Point(3)->x, new Point(3, 4), new Plain())
              bump(2, 3)
              print($total, describe(1), describe(5))
              $s = "Hello World"
              print(string_to_uppercase($s), string_split($s, " "), string_get_substring($s, 1, 4), $s[-1])
              print(2 ^ 40, 1 / 3, is_set($nothing), 10 / 4, 7 % 4, 2 ^ 3, 7 div 2, -$total, 3 > 2 && "x" == "x", not true)
              $i = 0
              do
                $i++
              loop while($i < 5)
              loop until($i <= 2)
                $i--
              end loop
              for($j = 0; $j < 2; $j++)
                $i *= 3
              end for
              ($a, $b) = [7, 8, 9]
              unset($list[0])
              print($i, $a, $b, $list)
              try
                throw_error("boom")
              catch ($e)
                print("caught")
              end try
              $sq = ($x) => $x * $x
              $st = matcher(200 => "OK"; else => "Unknown";)
              print($sq(5), $st(200), $st(500), match(2) { 1 => "one"; 2 => "two"; else => "other"; })
              print($i > 10 ? "big" : "small", type($s), cast("12", number) + 1, floor(2.7), square_root(16))
            end function
            """;

    @TempDir
    static Path home;

    /**
     * What zpe -r prints for PROGRAM.
     */
    static String interpreted;

    @BeforeAll
    static void temporaryHome() throws Exception {
        ZPEChildJvm.useHome(home);
        interpreted = ZPEChildJvm.runScript(home, PROGRAM);
    }

    private static String transpile(String language, String program) throws Exception {
        return ZPEKit.transpileCode(program, "demo", ZPEKit.getTranspilerByName(language));
    }

    private static boolean onPath(String tool) {
        for (String directory : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(directory, tool).canExecute()) {
                return true;
            }
        }
        return false;
    }

    private static String run(Path directory, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    /**
     * Transpiles program, runs it with the language's own tool (C built with gcc first) and
     * compares what it prints with a -r run of the same program.
     */
    private static void assertRunsAsInterpreted(String language, String program, Path directory) throws Exception {
        String tool = switch (language) {
            case "JavaScript" -> "node";
            case "Python" -> "python3";
            case "PHP" -> "php";
            default -> "gcc";
        };
        assumeTrue(onPath(tool), tool + " is not installed");
        String file = "demo." + (language.equals("C") ? "c" : ZPEKit.getTranspilerByName(language).getFileExtension());
        Files.writeString(directory.resolve(file), transpile(language, program));
        if (language.equals("C")) {
            assertEquals("", run(directory, "gcc", "-o", "demo", file, "-lm"));
        }
        assertEquals(ZPEChildJvm.runScript(home, program), "0\n" + (language.equals("C") ? run(directory, "./demo") : run(directory, tool, file)));
    }

    @ParameterizedTest
    @ValueSource(strings = {"JavaScript", "TypeScript", "Python", "PHP"})
    void generatedProgramPrintsWhatTheInterpreterPrints(String language, @TempDir Path directory) throws Exception {
        ZPESyntaxTranspiler transpiler = ZPEKit.getTranspilerByName(language);
        List<String> tools = switch (language) {
            case "JavaScript" -> List.of("node");
            case "TypeScript" -> List.of("tsc", "node");
            case "Python" -> List.of("python3");
            default -> List.of("php");
        };
        tools.forEach(tool -> assumeTrue(onPath(tool), tool + " is not installed"));
        String file = "demo." + transpiler.getFileExtension();
        Files.writeString(directory.resolve(file), transpile(language, PROGRAM));
        if (language.equals("TypeScript")) {
            assertEquals("", run(directory, "tsc", file));
            file = "demo.js";
        }
        assertEquals(interpreted, "0\n" + run(directory, tools.get(tools.size() - 1), file));
    }

    /**
     * The C transpiler keeps the same rules: whole numbers printed whole, an ordered map walked in
     * insertion order, a bare field name in a method read as the object's field, maps and lists
     * compared by their contents and a map printed in brackets, an ordered one in braces.
     */
    @Test
    void cPrintsWhatTheInterpreterPrintsByTheSameRules(@TempDir Path directory) throws Exception {
        String program = "structure Box\nnumber side = 0\nfunction _construct($s)\nthis->side = $s\nend function\n"
                + "function vol()\nreturn side * side * side\nend function\nend structure\nfunction main()\n$b = new Box(3)\n"
                + "print(2 ^ 50, $b->vol(), [\"a\" => null, \"b\" => [1]] == [\"b\" => [1], \"a\" => null], [1] == [2])\n$m = ordered {}\n$m[\"red\"] = 1\n$m[\"blue\"] = 2\n$m[\"green\"] = 3\n"
                + "print($m, \"h=\" & [\"p\" => 6])\nfor each ($m as $k => $v)\nprint($k)\nend for\nend function";
        assertRunsAsInterpreted("C", program, directory);
    }

    /**
     * A variadic main that reads a top-level variable, and a return from inside a try that leaves
     * the enclosing handler in charge of a later error.
     */
    @Test
    void cMainGetsItsCapturesAndAReturnFromATryLeavesItsFrame(@TempDir Path directory) throws Exception {
        String program = "$greeting = \"hi\"\nfunction g()\ntry\nreturn 5\ncatch ($e)\nprint(\"no\")\nend try\nend function\n"
                + "function main(...$rest)\ntry\nprint($greeting, g())\nthrow_error(\"later\")\ncatch ($e)\nprint(\"caught \" & $e)\nend try\nend function";
        assertRunsAsInterpreted("C", program, directory);
    }

    @ParameterizedTest
    @ValueSource(strings = {"PHP", "C"})
    void integerToCharacterAbove127PrintsWhatTheInterpreterPrints(String language, @TempDir Path directory) throws Exception {
        assertRunsAsInterpreted(language, "function main()\nprint(integer_to_character(233), integer_to_character(8364))\nend function", directory);
    }

    @ParameterizedTest
    @ValueSource(strings = {"JavaScript", "Python", "PHP", "C"})
    void floorDivisionAndModuloByZeroMatchTheInterpreter(String language, @TempDir Path directory) throws Exception {
        assertRunsAsInterpreted(language, "function main()\ntry\nprint(7 div 0)\ncatch ($e)\nprint($e)\nend try\nprint(7 % 0, 7 / 0)\nend function", directory);
    }

    /**
     * ++ and -- inside an expression update the variable, a global one included; the postfix forms
     * yield the value before, the prefix forms the value after.
     */
    @ParameterizedTest
    @ValueSource(strings = {"JavaScript", "Python", "PHP", "C"})
    void incrementsInsideExpressionsUpdateTheVariable(String language, @TempDir Path directory) throws Exception {
        assertRunsAsInterpreted(language, "global $count\n$count = 5\nfunction tick()\nglobal $count\n$before = $count++\n"
                + "return $before & ++$count\nend function\nfunction main()\n$x = 5\n$y = $x++\n$z = ++$x\n"
                + "print($x, $y, $z, $x--, --$x, $x, tick(), $count)\nend function", directory);
    }

    /**
     * A cleared map is empty and takes new keys, none of the old ones found again. The interpreter
     * has no clear for a map, so the C program is held to what the other targets print.
     */
    @Test
    void cClearEmptiesAMap(@TempDir Path directory) throws Exception {
        assumeTrue(onPath("gcc"), "gcc is not installed");
        Files.writeString(directory.resolve("demo.c"), transpile("C", "function main()\n$m = [\"a\" => 1, \"b\" => 2]\n"
                + "$m.clear()\n$m[\"c\"] = 3\nprint(count($m), $m[\"a\"], $m[\"b\"], $m[\"c\"], $m)\nend function"));
        assertEquals("", run(directory, "gcc", "-o", "demo", "demo.c", "-lm"));
        assertEquals("1 null null 3 [c=>3]\n", run(directory, "./demo"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"JavaScript", "TypeScript", "Python", "PHP"})
    void untranslatableConstructsAreReportedByName(String language) {
        String label = ZPEKit.getTranspilerByName(language).transpilerName();
        assertEquals(label + " does not yet support QUERY as a expression.", assertThrows(IllegalArgumentException.class,
                () -> transpile(language, "function main()\n$q = from $x in [1] where $x > 0 select $x\nend function")).getMessage());
        assertEquals(label + " does not yet provide the YASS function 'nope'.", assertThrows(IllegalArgumentException.class,
                () -> transpile(language, "function main()\nnope(1)\nend function")).getMessage());
        assertEquals("list_join expects 2 arguments.", assertThrows(IllegalArgumentException.class,
                () -> transpile(language, "function main()\nprint(list_join([1]))\nend function")).getMessage());
        assertEquals(label + " cannot construct unknown structure 'Ghost'.", assertThrows(IllegalArgumentException.class,
                () -> transpile(language, "function main()\n$g = new Ghost()\nend function")).getMessage());
    }

    @Test
    void gotoIsPhpsOwnAndReportedByTheOthers() throws Exception {
        String program = "function main()\n$i = 0\nagain:\n$i++\nif ($i < 3)\ngoto again\nend if\nend function";
        String php = transpile("PHP", program);
        assertTrue(php.contains("zpe_label_again:\n") && php.contains("goto zpe_label_again;"), php);
        for (String language : List.of("JavaScript", "TypeScript", "Python")) {
            assertThrows(IllegalArgumentException.class, () -> transpile(language, program), language);
        }
    }

    @Test
    void namesDeclarationsAndBlocksFollowEachTarget() throws Exception {
        String program = "global $total\n$total = 0\nfunction add($list, ...$more)\nglobal $total\n"
                + "$total += count($list)\nif ($total > 100)\nend if\nend function\nmodule Maths\n"
                + "function square($x)\nreturn $x * $x\nend function\nend module\nprint(Maths::square(3))";
        String python = transpile("Python", program);
        assertTrue(python.contains("def fn_add(zpe_var_list=None, *more):\n    global total\n    more = list(more)\n"), python);
        assertTrue(python.contains("if zpe_truthy(zpe_gt(total, 100)):\n        pass\n"), python);
        assertTrue(python.contains("zpe_print(fn_Maths_square(3))"), python);
        String php = transpile("PHP", program);
        assertTrue(php.startsWith("<?php\n") && php.contains("function fn_add($zpe_var_list = null, ...$more) {\n"
                + "    global $total;\n    $more = new ZpeList($more);\n"), php);
        String typeScript = transpile("TypeScript", program);
        assertTrue(typeScript.contains("function fn_add(list: any = null, ...more: any): any {"), typeScript);
        String javaScript = transpile("JavaScript", program);
        assertTrue(javaScript.contains("let total = null;\n") && javaScript.contains("if (zpe_truthy(zpe_gt(total, 100))) {\n    }"),
                javaScript);
        assertFalse(javaScript.contains(": any"));
    }
}
