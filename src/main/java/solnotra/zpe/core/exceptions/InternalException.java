package solnotra.zpe.core.exceptions;

/**
 * A fault inside ZPE itself rather than in the YASS program. It is unchecked and is not a
 * ZPEException, so handlers of program errors do not swallow it.
 */
public class InternalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InternalException(String message) {
        super(message);
    }
}
