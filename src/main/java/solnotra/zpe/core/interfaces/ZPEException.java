package solnotra.zpe.core.interfaces;

/**
 * The checked exception of ZPE: a program error that the caller must handle. Compile errors,
 * unacceptable index types and missing transpilers are ZPEExceptions. Runtime errors in a running
 * program are the unchecked {@link solnotra.zpe.core.exceptions.ZPERuntimeException} instead.
 */
public class ZPEException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZPEException(String message) {
        super(message);
    }
}
