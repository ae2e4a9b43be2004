package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A boolean. It never changes, prints as {@code true} or {@code false}, and is equal to any
 * boolean with the same value.
 */
public class ZPEBoolean implements ZPECoreType, Comparable<ZPEBoolean> {

    /**
     * The type byte.
     */
    public static final byte TYPE = 121;

    private static final ZPEBoolean TRUE = new ZPEBoolean(true);
    private static final ZPEBoolean FALSE = new ZPEBoolean(false);

    private final boolean value;

    public ZPEBoolean(boolean value) {
        this.value = value;
    }

    /**
     * The shared true value.
     */
    public static ZPEBoolean TRUE() {
        return TRUE;
    }

    /**
     * The shared false value.
     */
    public static ZPEBoolean FALSE() {
        return FALSE;
    }

    public boolean getValue() {
        return value;
    }

    /**
     * The same as {@link #getValue()}.
     */
    public boolean toBoolean() {
        return value;
    }

    /**
     * The opposite boolean.
     */
    public ZPEBoolean invert() {
        return value ? FALSE : TRUE;
    }

    @Override
    public byte getTypeCode() {
        return TYPE;
    }

    @Override
    public ZPEType copyOfMe() {
        return new ZPEBoolean(value);
    }

    /**
     * False comes before true.
     */
    @Override
    public int compareTo(ZPEBoolean other) {
        return Boolean.compare(value, other.value);
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZPEBoolean && ((ZPEBoolean) o).value == value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }
}
