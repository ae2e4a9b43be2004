package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;

public class ZPEMultipleReturnArray implements ZPEType {
    public ZPEMultipleReturnArray() { }
    public ArrayList<ZPEType> elements = new ArrayList<>();
    public byte getTypeCode() { throw new UnsupportedOperationException(); }
}
