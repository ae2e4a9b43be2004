package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

public class Undefined implements ZPEType {
    public static Undefined getInstance() { throw new UnsupportedOperationException(); }
    public byte getTypeCode() { throw new UnsupportedOperationException(); }
}
