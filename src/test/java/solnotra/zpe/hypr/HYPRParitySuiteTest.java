package solnotra.zpe.hypr;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
