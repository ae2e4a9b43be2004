package solnotra.zpe.core.exceptions;

/**
 * Ends a program with an exit code, as YASS's exit does. The message is the exit code as text,
 * which is what the command line reads back to exit the process.
 */
public class ExitHalt extends Exception {

    private static final long serialVersionUID = 1L;

    public ExitHalt(int exitCode) {
        super(Integer.toString(exitCode));
    }
}
