package solnotra.zpe.core.exceptions;

/**
 * A compiled application has no entry-point function to start.
 */
public class NoEntryPointException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoEntryPointException(String message) {
        super(message);
    }
}
