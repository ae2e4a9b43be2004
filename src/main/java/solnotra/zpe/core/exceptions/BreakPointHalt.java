package solnotra.zpe.core.exceptions;

/**
 * Stops a program at a breakpoint. It is not a ZPEException, so it passes through the handlers of
 * program errors up to the debugger or the command line.
 */
public class BreakPointHalt extends Exception {

    private static final long serialVersionUID = 1L;

    public BreakPointHalt(String message) {
        super(message);
    }
}
