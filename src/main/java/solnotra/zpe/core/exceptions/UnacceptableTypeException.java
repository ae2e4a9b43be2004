package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

public class UnacceptableTypeException extends ZPEException {
    public UnacceptableTypeException(String a0) { }
}
