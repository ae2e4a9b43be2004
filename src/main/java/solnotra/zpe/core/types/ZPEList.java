package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPETypeDescriptor;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;

public class ZPEList extends ArrayList<ZPEType> implements ZPEType {
    public ZPEList(Object... a) { }
    public ZPEList(ArrayList<String> a0) { }
    public void setElementTypeDescriptor(ZPETypeDescriptor a0) { throw new UnsupportedOperationException(); }
    public ZPETypeDescriptor getElementTypeDescriptor() { throw new UnsupportedOperationException(); }
    public void removeAt(ZPENumber a0) { throw new UnsupportedOperationException(); }
    public byte getTypeCode() { throw new UnsupportedOperationException(); }
    public boolean add(String value) { throw new UnsupportedOperationException(); }
    public boolean addAll(Iterable<String> values) { throw new UnsupportedOperationException(); }
    public ZPEType get(ZPENumber index) { throw new UnsupportedOperationException(); }
}
