package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * The value of something that has not been defined, such as an unknown variable. There is one
 * instance, {@link #getInstance()}; it prints as {@code undefined}.
 */
public class Undefined implements ZPEType {

    /**
     * The type byte.
     */
    public static final byte TYPE = -3;

    private static final Undefined INSTANCE = new Undefined();

    protected Undefined() {
    }

    public static Undefined getInstance() {
        return INSTANCE;
    }

    @Override
    public byte getTypeCode() {
        return TYPE;
    }

    @Override
    public String toString() {
        return "undefined";
    }
}
