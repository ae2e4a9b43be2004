package solnotra.zpe.hypr;

public class HYPRTieredCallTarget {
    public HYPRTieredCallTarget(HYPR.HYPRExecutionPlan a0, long a1, HYPR.HYPRTargetCompiler a2) { }
}
