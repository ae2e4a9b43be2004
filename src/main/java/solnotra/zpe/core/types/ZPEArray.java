package solnotra.zpe.core.types;

public class ZPEArray extends ZPEList {
    public ZPEArray(ZPEList a0) { }
    public ZPEArray(Object a0, long a1) { }
    public byte getDataType() { throw new UnsupportedOperationException(); }
    public static ZPEArray createForStorage(byte a0) { throw new UnsupportedOperationException(); }
}
