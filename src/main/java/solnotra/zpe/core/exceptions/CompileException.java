package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

public class CompileException extends ZPEException {
    public CompileException(Object a0, String a1) { }
    public String getProgram() { throw new UnsupportedOperationException(); }
}
