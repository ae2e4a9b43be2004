package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

public class TranspilerNotFoundException extends ZPEException {
    public TranspilerNotFoundException(String a0) { }
}
