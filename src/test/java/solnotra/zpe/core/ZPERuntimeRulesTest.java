package solnotra.zpe.core;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.hypr.HYPRParitySuite;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The interpreter's rules, grouped by construct, on small YASS programs.
 */
class ZPERuntimeRulesTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void installInTemporaryHome() {
        ZPEChildJvm.useHome(home);
    }

    /** Runs a program and returns what it printed followed by its result. */
    private static String run(String code) throws Exception {
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(3);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        runtime.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        ZPEType result = runtime.interpret(code);
        return buffer.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "|") + result;
    }

    private static String main(String body) throws Exception {
        return run("function main()\n" + body + "\nend function");
    }

    /** Runs a program as run does after checking that HYPR (portable and JIT) returns the same. */
    private static String parity(String code) throws Exception {
        HYPRParitySuite.assertParity(code);
        return run(code);
    }

    @Test
    void parityProgramsGiveTheInterpreterResults() throws Exception {
        Field field = Class.forName("solnotra.zpe.hypr.HYPRParitySuite").getDeclaredField("CASES");
        field.setAccessible(true);
        String[] cases = (String[]) field.get(null);
        String[] expected = {"42", "45", "6", "13", "[true, false]", "[false, true]", "yes", "no", "[OK, Unknown]", "two", "6", "3", "3",
            "[5, 7]", "[25, 4]", "[alpha, beta, gamma]", "2", "ZPE", "9", "2", "144", "16", "[16, 5]",
            "[[1, 2, 3], [9, 2, 3], [7, 2, 3]]", "[[a=>1, b=>2], [a=>9, b=>2], [a=>1, b=>7]]", "[4, 4]", "5", "[42, 12.5, true, false]",
            "[fallback, false, 0, ok]", "8", "[4, 42]", "Hello", "9", "2.5"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], run(cases[i]), cases[i]);
        }
    }

    @Test
    void scoping() throws Exception {
        assertEquals("1|2|3", run("function counter()\n$n = 0\nreturn function()\n$n = $n + 1\nreturn $n\nend function\nend function\n"
                + "function main()\n$c = counter()\nprint($c())\nprint($c())\nreturn $c()\nend function"));
        assertEquals("4|false|1", main("block\n$inner = 4\nprint($inner)\nend block\nprint(is_set($inner))\nlet $x = 1\nreturn $x"));
        assertEquals("7", run("$shared = 1\nfunction bump()\n$shared = 7\nend function\nfunction main()\nbump()\nreturn $shared\nend function"));
    }

    @Test
    void parameters() throws Exception {
        assertEquals("[3, 12, 10]", run("function f($a, $b = $a * 4, ...$rest)\nreturn [$a, $b, count($rest)]\nend function\n"
                + "function g(...$all)\n$t = 0\nfor each($all as $v)\n$t += $v\nend for\nreturn $t\nend function\n"
                + "function main()\nreturn [f(3)[0], f(3)[1], g(1, 2, 3, 4)]\nend function"));
        assertEquals("2", run("function one($a)\nreturn $a\nend function\nfunction main()\nreturn one(2, 3, 4)\nend function"));
        ZPERuntimeException wrong = assertThrows(ZPERuntimeException.class,
                () -> run("function typed(number $n)\nreturn $n\nend function\nfunction main()\nreturn typed(\"x\")\nend function"));
        assertTrue(wrong.getMessage().contains("$n"), wrong.getMessage());
    }

    @Test
    void copying() throws Exception {
        assertEquals("[[1, 2], [9, 2], 5]", main("$a = [1, 2]\n$b = $a\n$b[0] = 9\n$m = [\"k\" => 5]\n$n = $m\n$n[\"k\"] = 6\nreturn [$a, $b, $m[\"k\"]]"));
        assertEquals("9", run("structure Box\npublic number v = 1\nend structure\n"
                + "function main()\n$a = new Box()\n$b = $a\n$b->v = 9\nreturn $a->v\nend function"));
    }

    @Test
    void inheritanceAndInterfaces() throws Exception {
        String shapes = "interface Named\npublic function name()\nreturn \"shape\"\nend function\nend interface\n"
                + "structure Shape implements Named\npublic number sides = 0\nfunction _construct($s)\nthis->sides = $s\nend function\n"
                + "public function describe()\nreturn this->sides\nend function\nend structure\n"
                + "structure Square inherits Shape\npublic function describe()\nreturn super->describe() * 10\nend function\nend structure\n"
                + "public structure Tally\npublic static number $total = 1\npublic static function add()\n$total++\nend function\n"
                + "public function bump()\n$total = $total + 10\nreturn $total\nend function\nend structure\n";
        assertEquals("[40, shape, true, true, 13, 13]", run(shapes + "function main()\n$q = new Square(4)\nTally::add()\nTally::add()\n"
                + "$t = new Tally()\nreturn [$q->describe(), $q->name(), $q inherits Shape, $q implements Named, $t->bump(), Tally::$total]\nend function"));
        assertEquals("[3, 5, 1, 36]", run("record Point\nnumber x = 0\nnumber y = 5\nend record\nenum Colour\nRED = 1\nend enum\n"
                + "module Maths\nfunction square($x)\nreturn $x * $x\nend function\nend module\n"
                + "function main()\n$p = new Point(3)\nreturn [$p.x, $p.y, Colour::RED, Maths::square(6)]\nend function"));
        ZPERuntimeException missing = assertThrows(ZPERuntimeException.class, () -> run("interface Named\npublic function name()\nend interface\n"
                + "structure Item implements Named\npublic number m = 1\nend structure\nfunction main()\nreturn new Item()\nend function"));
        assertTrue(missing.getMessage().contains("does not define public function 'name'"));
    }

    @Test
    void controlFlow() throws Exception {
        assertEquals("3|2|1|two|3|6|[1, 2]|null", run("function pair()\nreturn 1, 2\nend function\nfunction main()\n"
                + "for($i = 3 to 0)\nprint($i)\nend for\n$v = 2\nwhen($v)\nis 1 do\nprint(\"one\")\nis 2 do\nprint(\"two\")\nend when\n"
                + "$n = 0\nagain:\n$n++\nif($n < 3)\ngoto again\nend if\nprint($n)\n"
                + "$i = 0\nwhile(true)\n$i++\nif($i > 5)\nbreak\nend if\nend while\nprint($i)\n"
                + "($p, $q) = pair()\nprint([$p, $q])\nend function"));
        assertEquals("3", parity("function main()\n$i = 0\ndo {\n$i++\n} loop while($i < 3)\nreturn $i\nend function"));
        assertEquals("a:1;b:2;0:x;", parity("function describe($m)\n$o = \"\"\nfor each($m as $k => $v)\n$o = $o & $k & \":\" & $v & \";\"\n"
                + "end for\nreturn $o\nend function\nfunction main()\nreturn describe([\"a\" => 1, \"b\" => 2]) & describe([\"x\"])\nend function"));
    }

    @Test
    void aLoneBraceInATemplateIsKept() throws Exception {
        assertEquals("{a} 3", main("$n = 3\nreturn \"{a} {{ $n }}\""));
    }

    @Test
    void expressions() throws Exception {
        assertEquals("b NUMBER|42!|true!|false!|null", main("print(\"b \" & type(42))\nprint(cast(42, string) & \"!\")\n"
                + "print(empty([]) & \"!\")\nprint(is_set($x) & \"!\")"));
        assertEquals("[c 30, 31, 7]", parity("function main()\n$f = function($v) { return $v * 10 }\n$g = ($a) => $a * 2\n"
                + "return [\"c \" & $f(3), 1 + $f(3), 1 + $g(3)]\nend function"));
        assertEquals("A 3 B|6", main("$n = 3\nprint(\"A {{ $n }} B\")\nreturn count(\"X {{ $n }}   \")"));
        assertEquals("[true, false]", parity("function main()\nreturn [[\"a\" => null] == [\"a\" => null], [\"a\" => null] == [\"a\" => 1]]\nend function"));
        assertEquals("5000050000", parity("function main()\n$s = 0\nfor($i = 1 to 100001)\n$s = $s + $i\nend for\nreturn $s\nend function"));
        assertEquals("6.62606957E-34", main("return PLANCK"));
        assertEquals("2", main("number PLANCK = 2\nreturn PLANCK"));
        assertEquals("zam", parity("function main()\n$m = ordered {}\n$m[\"z\"] = 1\n$m[\"a\"] = 2\n$m[\"m\"] = 3\n$k = \"\"\n"
                + "for each($m as $key)\n$k = $k & $key\nend for\nreturn $k\nend function"));
    }

    @Test
    void members() throws Exception {
        String rect = "structure Rect\nnumber width\nnumber height\nfunction _construct($w, $h)\nthis->width = $w\nthis->height = $h\n"
                + "end function\nfunction area()\nreturn width * height + this->side()\nend function\n"
                + "protected function side()\nreturn 1\nend function\nend structure\n";
        assertEquals("13", parity(rect + "function main()\n$r = new Rect(3, 4)\nreturn $r->area()\nend function"));
        ZPERuntimeException denied = assertThrows(ZPERuntimeException.class,
                () -> run(rect + "function main()\nreturn new Rect(3, 4)->side()\nend function"));
        assertTrue(denied.getMessage().contains("protected"), denied.getMessage());
        String refused = "try\n%s\ncatch($e)\n$r = $r & \"|\" & $e->message\nend try\n";
        assertEquals("7|The variable $pin is protected and cannot be accessed.|The variable $pin is protected and cannot be accessed."
                + "|The function hidden is private and cannot be accessed.", parity("structure Safe\nprotected number pin = 1234\n"
                + "function set($v)\nthis->pin = $v\nreturn this->pin\nend function\nprivate function hidden()\nreturn 1\nend function\n"
                + "end structure\nfunction main()\n$s = new Safe()\n$r = $s->set(7)\n" + String.format(refused, "$r = $s->pin")
                + String.format(refused, "$s->pin = 1") + String.format(refused, "$r = $s->hidden()") + "return $r\nend function"));
    }

    @Test
    void errors() throws Exception {
        CompileException unclosed = assertThrows(CompileException.class, () -> main("$x = \"unclosed\nprint($x)"));
        assertTrue(unclosed.getMessage().contains("line 2"), unclosed.getMessage());
        assertEquals("The function no_such_function does not exist.|0", main("try\nno_such_function(1)\ncatch($e)\nprint($e->message)\nend try\nreturn 0"));
        ZPERuntimeException returned = assertThrows(ZPERuntimeException.class, () -> run("function f() : number\nreturn \"x\"\nend function\n"
                + "function main()\nreturn f()\nend function"));
        assertTrue(returned.getMessage().contains("Incorrect data type"), returned.getMessage());
        assertThrows(ZPERuntimeException.class, () -> run("record P\nnumber x = 0\nend record\nfunction main()\nreturn new P(1, 2)\nend function"));
    }
}
