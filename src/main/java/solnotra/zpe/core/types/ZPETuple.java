package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPETypeDescriptor;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEIndexableElement;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Arrays;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * A tuple: a fixed number of slots, each with its own type code. A slot holds null until it is
 * set, and accepts only values of its type (a mixed slot, 118, accepts any). It prints as
 * {@code (1, a)}.
 */
public class ZPETuple implements ZPEType, ZPEIndexableElement {

    /**
     * The type byte. A tuple has no type code of its own, so it reports mixed.
     */
    public static final byte TYPE = 118;

    private final byte[] types;
    private final ZPEType[] values;

    /**
     * An empty tuple with one slot per type code.
     */
    public ZPETuple(byte[] types) {
        this.types = types.clone();
        this.values = new ZPEType[types.length];
    }

    /**
     * Sets a slot.
     *
     * @param value the value; null empties the slot
     * @param index the slot, a number or a {@link ZPENumber}
     * @throws ZPERuntimeException when the value does not have the slot's type
     * @throws IndexOutOfBoundsException when there is no such slot
     */
    public void setValue(ZPEType value, Object index) {
        int slot = Objects.checkIndex(slot(index), values.length);
        if (value != null) {
            new ZPETypeDescriptor(types[slot]).bind(value);
        }
        values[slot] = value;
    }

    /**
     * The value of a slot, or null when it is not set.
     *
     * @param index the slot, a number or a {@link ZPENumber}
     * @throws IndexOutOfBoundsException when there is no such slot
     */
    @Override
    public Object getIndex(Object index) {
        return values[Objects.checkIndex(slot(index), values.length)];
    }

    private static int slot(Object index) {
        if (index instanceof ZPENumber) {
            return ((ZPENumber) index).intValue();
        }
        if (index instanceof Number) {
            return ((Number) index).intValue();
        }
        throw new ZPERuntimeException("A tuple index must be a number.");
    }

    @Override
    public byte getTypeCode() {
        return TYPE;
    }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(", ", "(", ")");
        for (ZPEType value : values) {
            out.add(String.valueOf(value));
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZPETuple && Arrays.equals(values, ((ZPETuple) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
