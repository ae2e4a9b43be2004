package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

public class ZPERecord implements ZPEType {
    public ZPERecord(ZPEPropertyWrapper a0, String a1) { }
    public void addField(String a0, ZPEVariable a1) { throw new UnsupportedOperationException(); }
    public void lock() { throw new UnsupportedOperationException(); }
    public ZPEList getFieldNames() { throw new UnsupportedOperationException(); }
    public void setField(String a0, ZPEType a1) { throw new UnsupportedOperationException(); }
    public ZPEType getField(String a0) { throw new UnsupportedOperationException(); }
    public byte getTypeCode() { throw new UnsupportedOperationException(); }
}
