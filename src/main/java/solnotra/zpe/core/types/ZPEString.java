package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;

public class ZPEString implements ZPECoreType {
    public ZPEString(Object a0) { }
    public static ZPEString newStr(Object a0) { throw new UnsupportedOperationException(); }
    public int compareNumerically(ZPEString a0) { throw new UnsupportedOperationException(); }
    public char charAt(ZPENumber a0) { throw new UnsupportedOperationException(); }
    public byte getTypeCode() { throw new UnsupportedOperationException(); }
    public ZPEType copyOfMe() { throw new UnsupportedOperationException(); }
}
