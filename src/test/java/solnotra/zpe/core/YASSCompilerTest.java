package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import solnotra.generic.JBPair;
import solnotra.zpe.core.exceptions.CompileException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The compiler's rules by construct, checked on the node shapes and through the decompiler, its
 * error messages, and the ZPEKit jobs that read code without running it.
 */
class YASSCompilerTest {

    private static final String PROGRAM = String.join("\n",
            "function add($a, $b = 2) : number",
            "  return $a + $b * 3 - 1",
            "end function",
            "module Maths",
            "  function square(number $x) return $x ^ 2 end function",
            "end module",
            "function main()",
            "  list values = [2, 4, 6]",
            "  if($x > 3 and $x < 10 or $y == 1)",
            "    print(\"big\" & values[1] & '!')",
            "  elseif($x == 1)",
            "    $x = 7 div 2 % 3",
            "  else",
            "    $x = new Person(1, 2)",
            "  end if",
            "  for($i = 0; $i < 3; $i++)",
            "    print(Counter::add_one(), $o->name)",
            "  end for",
            "  for each($values as $k => $v)",
            "    break",
            "  end for",
            "  return add($x, -1.5)",
            "end function");

    private static IAST first(String code) throws CompileException {
        return ZPEKit.compile(code).next;
    }

    private static IAST value(Object node) {
        return (IAST) ((IAST) node).value;
    }

    @Test
    void decompiledProgramCompilesToTheSameTree() throws Exception {
        IAST root = ZPEKit.compile(PROGRAM);
        IAST again = ZPEKit.compile(ZPEKit.decompile(root));
        assertArrayEquals(ZPEKit.parseToBytes(root), ZPEKit.parseToBytes(again));
        assertEquals("main", root.getCompiledProgramIndex().entryPoint().id);
        assertEquals(List.of("add", "main"), List.copyOf(root.getCompiledProgramIndex().functions().keySet()));
        assertEquals(Arrays.asList("add", "main", "Maths::square"), ZPEKit.getFunctionNames(PROGRAM));
        assertEquals(List.of("Maths"), ZPEKit.getModuleNames(PROGRAM));
        assertEquals(List.of("function add", "module Maths", "  function square", "function main"),
                ZPEKit.generateCodeOutline(PROGRAM));
        assertTrue(ZPEKit.validateCode(PROGRAM));
        assertTrue(ZPEKit.getCodeTree(PROGRAM).startsWith("FUNCTION : {ID:add}"));
        assertTrue(ZPEKit.unfold(PROGRAM, false).contains("add"));
        assertEquals(3, ZPEKit.unfoldStructured(PROGRAM).size());
        assertTrue(ZPEKit.analyseCode(PROGRAM).isEmpty());
    }

    @Test
    void arithmeticIsAFlatChainPerLevelWithBracketedHigherLevels() throws Exception {
        IAST chain = value(first("$r = $a + $b * 3 - 1").value);
        assertEquals(55, chain.type);
        assertEquals(57, chain.next.type);
        assertEquals(18, chain.next.left.type);
        assertEquals(56, value(chain.next.left).type);
        IAST left = value(first("$r = (1 - 2) - 3").value);
        assertEquals(57, left.type);
        assertEquals(57, left.next.type);
        IAST right = value(first("$r = 1 - (2 - 3)").value);
        assertEquals(18, right.next.type);
        IAST power = value(first("$r = 2 ^ 3 ^ 2").value);
        assertEquals(18, power.next.type);
        assertEquals(-27, value(first("$r = 7 div 2").value).type);
        assertEquals(-3L, value(first("$r = -3").value).value);
    }

    @Test
    void logicAndConcatenationShapes() throws Exception {
        IAST condition = first("if($a > 1 and $b or $c == 2) end if").value instanceof IAST c ? c : null;
        assertEquals(-8, condition.type);
        IAST and = value(condition);
        assertEquals(42, and.type);
        assertEquals(36, and.left.type);
        assertEquals(43, and.next.type);
        assertEquals(34, and.next.next.type);
        assertEquals(4, and.next.next.left.type);
        IAST concat = value(first("$s = \"a\" & $b & $c + 1").value);
        assertEquals(77, concat.type);
        assertEquals(-9, concat.left.type);
        assertEquals(-9, concat.next.type);
        IAST ternary = first("$s = $n > 10 ? \"yes\" : \"no\"").value instanceof IAST t ? t : null;
        assertEquals(73, ternary.left.type);
        IAST suffix = first("$s = \"yes\" if $n > 10 else \"no\"").value instanceof IAST t ? t : null;
        assertEquals(73, suffix.left.type);
        assertEquals(36, value(suffix).type);
        assertEquals(96, ((IAST) first("$s = $n ?? 1").value).left.type);
    }

    @Test
    void callsAccessAndCollections() throws Exception {
        assertEquals("Counter~add_one", value(first("$x = Counter::add_one()").value).id);
        assertEquals("Counter~$count", first("Counter::$count = 7").middle.id);
        IAST instance = value(first("$p = new Person(1, 2)").value);
        assertEquals(-6, value(instance).type);
        assertEquals(-9, value(value(instance)).type);
        IAST pointer = first("$o->list[1]->run(2)");
        assertEquals(66, pointer.type);
        assertEquals(4, pointer.middle.type);
        assertEquals(88, value(pointer).type);
        assertEquals(3, value(pointer).next.type);
        IAST index = first("$grid[1][2] = 9").middle;
        assertEquals("$grid", index.id);
        IAST map = value(first("$m = [\"a\" => 1, \"b\" => 2]").value);
        assertEquals(11, map.type);
        assertNull(map.middle);
        assertEquals(7, value(first("$m = ordered {\"a\" => 1}").value).middle.type);
        IAST repeated = value(first("$l = [0] * 5").value);
        assertEquals(10, repeated.type);
        assertEquals(-9, repeated.left.type);
        IAST arrow = value(first("$f = ($a, $b) => $a + $b").value);
        assertEquals("$a", arrow.id);
        assertEquals("$b", arrow.left.id);
        IAST query = value(first("$q = from $w in $words where $w == 1 select $w").value);
        assertEquals(-25, query.type);
        assertEquals(83, query.middle.type);
        assertEquals(-11, value(first("$c = cast(42, string)").value).type);
        assertEquals(119, value(first("$c = string(42)").value).middle.type);
        IAST matcher = value(first("$m = matcher(200 => \"OK\"; else => \"No\";)").value);
        assertEquals(12, matcher.type);
        assertEquals("matcher", value(matcher.left.left).id);
    }

    @Test
    void statementShapes() throws Exception {
        IAST loop = first("for($i = 0; $i < 3; $i++) print($i) end for");
        assertEquals(16, loop.middle.left.type);
        assertEquals(44, loop.middle.value instanceof IAST step ? step.type : 0);
        assertEquals(127, loop.left.next.type);
        IAST range = first("for($i = 1 to 10) end for");
        assertEquals(33, range.type);
        assertEquals(97, value(range).type);
        IAST each = first("for each($m as $k => $v) end for");
        assertEquals(11, each.left.middle.type);
        assertEquals("$v", each.left.middle.middle.value);
        IAST when = first("when($x)\n is 1 do\n break\n is \"a\" do\n otherwise do\n break\nend when");
        assertEquals(1L, value(when).value);
        assertEquals("a", value(when).next.value);
        assertEquals(85, when.middle.type);
        IAST attempt = first("try\n $x = 1\ncatch ($e)\n print($e)\nend try");
        assertEquals("$e", attempt.value);
        assertEquals(52, first("do\n $i++\nloop while($i < 3)").type);
        assertEquals(31, first("loop until($i >= 3):\n $i++\nend loop").type);
        assertEquals(89, first("($a, $b) = [1, 2]").type);
        IAST labelled = ZPEKit.compile("goto done\ndone:\n#breakpoint#");
        assertEquals(-18, labelled.next.type);
        assertEquals(-19, labelled.next.next.type);
        assertEquals(-14, labelled.next.next.next.type);
        assertEquals(labelled.next.next, ((java.util.Map<?, ?>) labelled.left.value).get("done"));
        IAST indented = first("if $x > 1:\n    print(1)\nelse:\n    print(2)\n");
        assertEquals(22, indented.middle.type);
        assertEquals(22, first("if $x > 1:\n    print(1)\nelse:\n    print(2)\nend if // done\n").middle.type);
        assertEquals(-16, value(first("$t = \"Hi {{ $name }}!\"").value).type);
        ZPEInstance.CONSTANTS = Map.of("LIMIT", new YASSCompiler.CompilerConstant("12", (byte) 118));
        assertEquals(12L, value(first("$n = LIMIT").value).value);
        ZPEInstance.CONSTANTS = null;
    }

    @Test
    void declarationShapes() throws Exception {
        IAST function = first("public static function f(number $n, $d = 1, ...$rest) : number | Person\nend function");
        assertEquals(112, function.type);
        assertEquals(2, function.scope);
        assertEquals(-13, value(function).type);
        assertEquals(16, value(function).next.type);
        assertEquals(-7, value(function).next.next.type);
        assertArrayEquals(new byte[]{120, 125}, function.returnTypes);
        assertEquals("Person", function.getReturnObjectType());
        IAST structure = first("structure S inherits P implements A, B\n public static number $c = 1\n"
                + " public string name\n function _construct($a)\n end function\nend structure");
        assertEquals(94, structure.middle.type);
        assertEquals(-30, structure.middle.next.next.type);
        assertEquals(-31, value(structure).type);
        assertEquals(120, (byte) value(structure).left.value);
        assertNull(value(structure).next.value);
        assertEquals(12, value(structure).next.next.type);
        IAST contract = first("interface I\n function a() : string\n  return \"x\"\n end function\n function b()\nend interface");
        assertEquals(84, value(contract).left.type);
        assertNull(value(contract).next.left);
        IAST record = first("record Point\n number x = 0\n y\nend record");
        assertEquals(120, value(record).type);
        assertEquals(118, value(record).next.type);
        IAST colour = first("enum Colour\n RED = 5\n GREEN\nend enum");
        assertEquals(-31, value(colour).type);
        assertEquals(1L, value(value(value(colour).next)).value);
        IAST typed = first("map<string, number> totals = [\"a\" => 1]");
        assertEquals(123, (byte) typed.left.value);
        assertEquals(120, typed.left.left.middle.type);
        IAST union = first("string | number $v = 1");
        assertEquals(126, union.left.middle.type);
        IAST documented = first("@doc \"Adds\"\n@author \"Ann\"\nfunction f() end function");
        assertEquals("Ann", ((JBPair<?, ?>[]) documented.middle.value)[1].getValue());
        IAST alias = ZPEKit.compile("type Score = number\nScore value = 7").next;
        assertEquals(120, (byte) alias.left.value);
    }

    @Test
    void syntaxErrorsNameTheContextLineAndTokens() {
        CompileException missing = assertThrows(CompileException.class,
                () -> ZPEKit.compile("function f($a\n  return 1\nend function"));
        assertEquals("Syntax error found in compilation at `GET_PARAMETERS` on line 2 when it expected RBRA | COMMA"
                + " but found `return`.", missing.getMessage());
        CompileException end = assertThrows(CompileException.class, () -> ZPEKit.compile("while($x)\nend for"));
        assertTrue(end.getMessage().contains("on line 2 when it expected WHILE but found `for`."));
        assertThrows(CompileException.class, () -> ZPEKit.validateCode("if($x > 1)\n print(1)"));
        assertThrows(CompileException.class, () -> ZPEKit.compile("5 = $x"));
        List<YASSDiagnostic> diagnostics = ZPEKit.analyseCode("$a = 1\nfunction f($a\n  return 1\nend function");
        assertEquals(1, diagnostics.size());
        assertEquals(3, diagnostics.get(0).getLine());
        assertEquals("Syntax error in the parameter list on line 3: expected `)` or `,` but found `return`.",
                diagnostics.get(0).getMessage());
    }

    @Test
    void tokensAndByteCodes() {
        assertEquals(List.of("VARIABLE", "ASSIGN", "INTEGER", "DOT", "INTEGER", "PLUS", "STRING", "POST_INCREMENT"),
                List.of(ZPEKit.parseToString("$x = 1.5 + 'a b' ++")));
        assertEquals(" $x = 1 a b", ZPEKit.cleanUpString("$x = 1 // 2\n/* c */ 'a b'"));
        YASSByteCodes codes = new YASSByteCodes();
        assertEquals("UNUSED", codes.symbolToString(63));
        assertEquals("NUMBER_TYPE", codes.symbolToString(120));
        assertEquals(-14, codes.stringToByteCode("#breakpoint#"));
        assertEquals(3, codes.stringToByteCode("Person"));
    }
}
