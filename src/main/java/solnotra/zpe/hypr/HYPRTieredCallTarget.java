package solnotra.zpe.hypr;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An adaptive HYPR call target: the plan runs on the portable interpreter tier until it has been
 * invoked {@code compilationThreshold} times, then the target compiler compiles the plan once
 * and every later call (including the one that reached the threshold) runs the compiled target.
 * A threshold of zero or less compiles on the first call.
 */
public final class HYPRTieredCallTarget implements HYPR.HYPRCallTarget {
    private final HYPR.HYPRExecutionPlan plan;
    private final long compilationThreshold;
    private final HYPR.HYPRTargetCompiler compiler;
    private final HYPR.HYPRCallTarget interpreted;
    private final AtomicLong invocations = new AtomicLong();
    private volatile HYPR.HYPRCallTarget compiled;

    public HYPRTieredCallTarget(HYPR.HYPRExecutionPlan plan, long compilationThreshold,
                                HYPR.HYPRTargetCompiler compiler) {
        this.plan = plan;
        this.compilationThreshold = compilationThreshold;
        this.compiler = compiler;
        this.interpreted = new HYPRInterpretedCallTarget(plan);
    }

    @Override
    public ZPEType invoke(ZPERuntimeEnvironment runtime, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        HYPR.HYPRCallTarget target = compiled;
        if (target == null) {
            target = invocations.incrementAndGet() >= compilationThreshold ? compile() : interpreted;
        }
        return target.invoke(runtime, arguments);
    }

    private synchronized HYPR.HYPRCallTarget compile() {
        if (compiled == null) {
            compiled = compiler.compile(plan);
        }
        return compiled;
    }
}
