/*
 * A callable value that calls a declared function by name through its HYPRProgram. It installs the
 * program for the call and, when it carries capture scopes, installs those too. The name is
 * resolved by program.call at each invocation, not when the reference is made.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.List;
import java.util.Map;

/** Callable value created from a declared function reference. */
public final class HYPRFunctionReference implements ZPECallable {
    private final HYPRProgram program;
    private final String name;
    private final List<Map<String, ZPEType>> captureScopes;

    HYPRFunctionReference(HYPRProgram program, String name,
                          List<Map<String, ZPEType>> captureScopes) {
        this.program = program;
        this.name = name;
        this.captureScopes = captureScopes;
    }

    @Override
    public byte getTypeCode() {
        return 124;
    }

    @Override
    public ZPEType invoke(ZPERuntimeEnvironment runtime, ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        return HYPRExecutionSupport.withProgram(program, runtime,
                () -> {
                    // With no saved scopes the call skips scope installation entirely, so no extra
                    // capture layer is pushed.
                    if (captureScopes.isEmpty()) {
                        return program.call(runtime, name, arguments);
                    }
                    return HYPRExecutionSupport.withCaptureScopes(captureScopes,
                            () -> program.call(runtime, name, arguments));
                });
    }

    @Override
    public String toString() {
        return name;
    }
}
