package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

public class ZPEVariable {
    public ZPEVariable(Object... a) { }
    public ZPEVariable(String a0, ZPEType a1, ZPEPropertyWrapper a2) { }
    public ZPEVariable(String a0, ZPEType a1, int a2, ZPEPropertyWrapper a3, byte a4) { }
    public void destroy() { throw new UnsupportedOperationException(); }
    public byte scope;
    public byte type;
    public static final byte ACCESSIBLE = (byte) 0;
    public static final byte PROTECTED = (byte) 1;
    public static final byte PRIVATE = (byte) 2;
    public Object value;
    public String id;
    public byte getAssignedType() { throw new UnsupportedOperationException(); }
    public ZPEType getValue() { throw new UnsupportedOperationException(); }
    public void setValue(ZPEType value) throws ZPERuntimeException { throw new UnsupportedOperationException(); }
}
