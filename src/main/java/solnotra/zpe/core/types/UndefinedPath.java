package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

public class UndefinedPath implements ZPEType {
    public static UndefinedPath getInstance() { throw new UnsupportedOperationException(); }
    public byte getTypeCode() { throw new UnsupportedOperationException(); }
}
