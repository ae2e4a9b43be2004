package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;

public class ZPEBoolean implements ZPECoreType {
    public ZPEBoolean(boolean a0) { }
    public static ZPEBoolean TRUE() { throw new UnsupportedOperationException(); }
    public boolean getValue() { throw new UnsupportedOperationException(); }
    public static ZPEBoolean FALSE() { throw new UnsupportedOperationException(); }
    public boolean toBoolean() { throw new UnsupportedOperationException(); }
    public ZPEBoolean invert() { throw new UnsupportedOperationException(); }
    public byte getTypeCode() { throw new UnsupportedOperationException(); }
    public ZPEType copyOfMe() { throw new UnsupportedOperationException(); }
}
