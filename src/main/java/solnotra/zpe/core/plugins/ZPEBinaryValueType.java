package solnotra.zpe.core.plugins;

/**
 * The YASS-facing value kinds supported by the binary plugin boundary.
 */
public enum ZPEBinaryValueType {
    /**
     * A deliberately dynamic value; any value is accepted for it.
     */
    MIXED((byte) 'v'),
    STRING((byte) 'w'),
    NUMBER((byte) 'x'),
    BOOLEAN((byte) 'y'),
    LIST((byte) 'z'),
    MAP((byte) '{'),
    OBJECT((byte) '}'),
    NULL((byte) -4),
    UNDEFINED((byte) -3),
    /**
     * VOID shares UNDEFINED's code, so a void return reports itself to YASS as undefined.
     */
    VOID((byte) -3);

    private final byte yassTypeCode;

    ZPEBinaryValueType(byte yassTypeCode) {
        this.yassTypeCode = yassTypeCode;
    }

    public byte getYassTypeCode() {
        return yassTypeCode;
    }
}
