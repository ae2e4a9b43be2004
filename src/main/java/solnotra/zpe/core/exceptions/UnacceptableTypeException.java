package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * A value of a type that an operation does not accept, for example an index into a value that
 * cannot be indexed.
 */
public class UnacceptableTypeException extends ZPEException {

    private static final long serialVersionUID = 1L;

    public UnacceptableTypeException(String message) {
        super(message);
    }
}
