package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;

public class ZPEArrowExpression implements ZPEType {
    public void setParameter(ZPEType a0) { throw new UnsupportedOperationException(); }
    public void setParameter(int a0, ZPEType a1) { throw new UnsupportedOperationException(); }
    public ZPEType run() { throw new UnsupportedOperationException(); }
    public byte getTypeCode() { throw new UnsupportedOperationException(); }
}
