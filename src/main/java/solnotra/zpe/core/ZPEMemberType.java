package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

public abstract class ZPEMemberType implements ZPEType {
    public ZPEMemberType(Object... a) { }
    public ZPEType invokeMember(String a0, ZPEType[] a1) { throw new UnsupportedOperationException(); }
    public ZPEType returnValue;
    public ZPEType copyOfMe() { throw new UnsupportedOperationException(); }
    protected ZPEMemberType runNative(IAST node, ZPEType[] arguments) throws BreakPointHalt, ExitHalt, ZPERuntimeException { throw new UnsupportedOperationException(); }
}
