/*
 * Runs a compiled anonymous-function target against captured variables that stay in sync with the
 * maps that own them. Each call copies the current value of every owned capture into the closure's
 * own captures map, then runs the target with that map as a mutable capture scope inside its
 * program. Afterwards it writes each value back to its owner, so changes flow both ways.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Map;

/** Callable object created from a lowered anonymous function. */
final class HYPRClosure implements ZPECallable {
    private final HYPRProgram program;
    private final HYPR.HYPRCallTarget target;
    private final Map<String, ZPEType> captures;
    private final Map<String, Map<String, ZPEType>> captureOwners;

    HYPRClosure(HYPRProgram program, HYPR.HYPRCallTarget target,
                Map<String, ZPEType> captures,
                Map<String, Map<String, ZPEType>> captureOwners) {
        this.program = program;
        this.target = target;
        this.captures = captures;
        this.captureOwners = captureOwners;
    }

    @Override
    public byte getTypeCode() {
        return 124;
    }

    @Override
    public ZPEType invoke(ZPERuntimeEnvironment runtime, ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        // Refreshing from owners first means the body sees assignments made outside the closure
        // since its last call.
        for (Map.Entry<String, Map<String, ZPEType>> capture : captureOwners.entrySet()) {
            captures.put(capture.getKey(), capture.getValue().get(capture.getKey()));
        }
        try {
            return HYPRExecutionSupport.withProgram(program, runtime,
                    () -> HYPRExecutionSupport.withMutableCaptureScope(captures,
                        () -> target.invoke(runtime, arguments)));
        } finally {
            for (Map.Entry<String, Map<String, ZPEType>> capture : captureOwners.entrySet()) {
                capture.getValue().put(capture.getKey(), captures.get(capture.getKey()));
            }
        }
    }
}
