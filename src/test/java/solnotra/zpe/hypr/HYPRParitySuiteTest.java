package solnotra.zpe.hypr;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEChildJvm;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;

import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HYPR parity suite (interpreter, portable HYPR and JIT HYPR agree) and the tiered target.
 */
class HYPRParitySuiteTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void installInTemporaryHome() {
        System.setProperty("user.home", home.toString());
    }

    @Test
    void paritySuitePasses() throws Exception {
        HYPRParitySuite.runDefaultCases();
    }

    @Test
    void hostGlobalsTwoParameterLambdasAndBuiltInsMatchTheInterpreter() throws Exception {
        HYPRParitySuite.assertParity("function main()\nreturn SYSTEM[\"os\"]\nend function");
        HYPRParitySuite.assertParity("function main()\n$add = ($a, $b) => $a + $b\nreturn $add(40, 2)\nend function");
        HYPRParitySuite.assertParity("function main()\n$l = [1]\nlist_set_at_index($l, 2, 9)\nreturn [$l, string_compare(\"A\", \"a\", true)]\nend function");
    }

    @Test
    void outputMethodJoinedToTextCallsRuntimeBuiltIns() throws Exception {
        HYPRParitySuite.assertParity("structure Tag\nfunction _output()\nreturn list_join([\"a\", \"b\"], \"-\")\nend function\nend structure\n"
                + "function main()\n$t = new Tag()\nreturn \"t=\" & $t\nend function");
    }

    @Test
    void parameterAsForToVariableOrIncrementedMatchesTheInterpreter() throws Exception {
        HYPRParitySuite.assertParity("function g($n)\n$t = \"\"\nfor($n = 0 to 2)\nfor($m = 0 to 2)\n$t = $t & $n & $m\nend for\nend for\nreturn $t\nend function\n"
                + "function h($n)\n$n++\nreturn $n\nend function\nfunction main()\nreturn [g(9), h(5)]\nend function");
    }

    @Test
    void divisionAndModuloByZeroMatchTheInterpreter() throws Exception {
        HYPRParitySuite.assertParity("function main()\n$b = 0\nreturn [7 % $b, 7 / $b, 7.5 % $b]\nend function");
    }

    @Test
    void recursiveIntegerFunctionReturningAComparisonGivesABoolean() throws Exception {
        HYPRParitySuite.assertParity("function f($n)\nif ($n < 2)\nreturn $n < 1\nend if\nreturn f($n - 1)\nend function\n"
                + "function main()\nreturn [f(5), f(0)]\nend function");
    }

    @Test
    void jitRunGivesTheProgramArgumentsAsArgs() throws Exception {
        String out = ZPEChildJvm.runScript(home, "function main()\nprint($args)\nend function", "--jit", "-args", "one", "two");
        assertTrue(out.startsWith("0\n") && out.contains("[one, two]"), out);
        String main = "function main($x, $y)\nprint($args)\nreturn $y & $x\nend function";
        out = ZPEChildJvm.runScript(home, main, "-args", "one", "two");
        assertEquals(out.endsWith("[one, two]\nReturned: twoone\n") ? out : "-r: " + out, ZPEChildJvm.runScript(home, main, "--jit", "-args", "one", "two"));
    }

    @Test
    void jitRunGivesFixedParametersTheirArgumentsAndTheRestParameterTheOthers() throws Exception {
        String main = "function g($a, ...$r)\nreturn $a & \"/\" & $r\nend function\n"
                + "function main($who, ...$rest)\nprint([$who, $rest, g(1), g(1, 2, 3)])\nend function";
        String out = ZPEChildJvm.runScript(home, main, "-args", "Ida", "x", "y");
        assertEquals(out.contains("[Ida, [x, y], 1/[], 1/[2, 3]]") ? out : "-r: " + out, ZPEChildJvm.runScript(home, main, "--jit", "-args", "Ida", "x", "y"));
    }

    @Test
    void exitInsideAStaticMethodReachedThroughMethodAndSuperCallsEndsTheJitRunAsTheInterpreterDoes() throws Exception {
        String main = "structure Util\nstatic function halt()\nexit(3)\nend function\nend structure\n"
                + "structure Base\nfunction stop()\nprint(\"before\")\nUtil::halt()\nend function\nend structure\n"
                + "structure Box inherits Base\nfunction stop()\nsuper->stop()\nend function\nend structure\n"
                + "function main()\n$b = new Box()\n$b->stop()\nprint(\"not reached\")\nend function";
        String out = ZPEChildJvm.runScript(home, main);
        assertEquals(out.equals("3\nbefore\n") ? out : "-r: " + out, ZPEChildJvm.runScript(home, main, "--jit"));
    }

    @Test
    void aConstructedObjectNoLongerReferencedIsReleased() throws Exception {
        HYPRProgram program = new HYPRProgram(ZPEKit.compile("structure Box\nend structure\n"), new HYPRJVMCompiler());
        WeakReference<ZPEType> box = new WeakReference<>(program.construct(new ZPERuntimeEnvironment(), "Box", new ZPEType[0]));
        for (int attempt = 0; attempt < 50 && box.get() != null; attempt++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(box.get());
    }

    @Test
    void forEachWithKeyAndValueOverAQueryMatchesTheInterpreter() throws Exception {
        HYPRParitySuite.assertParity("function main()\n$o = \"\"\nfor each(from $x in [1, 2, 3] where $x > 1 select $x * 10 as $k => $v)\n"
                + "$o = $o & $k & \"=\" & $v & \" \"\nend for\nreturn $o\nend function");
    }

    @Test
    void tieredTargetInterpretsUntilTheThresholdThenCompilesOnce() throws Exception {
        IAST program = ZPEKit.compile("function grow($n)\nreturn $n * 2 + 1\nend function\n");
        AtomicInteger compilations = new AtomicInteger();
        HYPR.HYPRCallTarget tiered = HYPR.tiered(program.getCompiledProgramIndex().functions().get("grow"), 3, plan -> {
            compilations.incrementAndGet();
            return new HYPRJVMCompiler().compile(plan);
        });
        for (int call = 1; call <= 5; call++) {
            ZPEType result = tiered.invoke(new ZPERuntimeEnvironment(), new ZPEType[]{new ZPENumber(call)});
            assertEquals(String.valueOf(call * 2 + 1), result.toString());
            assertEquals(call < 3 ? 0 : 1, compilations.get());
        }
    }
}
