package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEIndexableElement;
import solnotra.zpe.core.interfaces.ZPEType;

public class ZPETuple implements ZPEType, ZPEIndexableElement {
    public ZPETuple(byte[] a0) { }
    public void setValue(ZPEType a0, Object a1) { throw new UnsupportedOperationException(); }
    public byte getTypeCode() { throw new UnsupportedOperationException(); }
    public Object getIndex(Object index) { throw new UnsupportedOperationException(); }
}
