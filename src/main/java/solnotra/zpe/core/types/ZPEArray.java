package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A fixed-length array, such as the value of {@code [x] * n}, with the type code of its elements.
 * A variable declared as an array accepts only an array of its length and element type.
 */
public class ZPEArray extends ZPEList {

    /**
     * The element type code of an array whose elements differ in type, or that holds none.
     */
    private static final byte MIXED = 118;

    private final byte dataType;

    /**
     * An array of the list's elements. Its element type is their common type code, or mixed
     * (118) when they differ.
     */
    public ZPEArray(ZPEList elements) {
        this(commonType(elements));
        addAll(elements);
    }

    /**
     * An array of the given length filled with the value, each element a copy of it. Its element
     * type is the value's type code, or mixed (118) for null.
     */
    public ZPEArray(Object value, long length) {
        this(value instanceof ZPEType ? ((ZPEType) value).getTypeCode() : MIXED);
        ZPEType element = (ZPEType) value;
        for (long i = 0; i < length; i++) {
            add(element instanceof ZPECoreType ? ((ZPECoreType) element).copyOfMe() : element);
        }
    }

    private ZPEArray(byte dataType) {
        this.dataType = dataType;
    }

    /**
     * An empty array with the given element type, to be filled by the storage reader.
     */
    public static ZPEArray createForStorage(byte dataType) {
        return new ZPEArray(dataType);
    }

    /**
     * The type code of the elements.
     */
    public byte getDataType() {
        return dataType;
    }

    /**
     * A new array of copies of the elements, with the same element type.
     */
    @Override
    public ZPEType copyOfMe() {
        ZPEArray copy = new ZPEArray(dataType);
        copyInto(copy);
        return copy;
    }

    private static byte commonType(ZPEList elements) {
        if (elements.isEmpty() || elements.get(0) == null) {
            return MIXED;
        }
        byte type = elements.get(0).getTypeCode();
        for (ZPEType element : elements) {
            if (element == null || element.getTypeCode() != type) {
                return MIXED;
            }
        }
        return type;
    }
}
