package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;

/**
 * The values of a {@code return a, b} statement, in order. Assigned to one name, only the first
 * value is kept; a destructuring assignment takes them all.
 */
public class ZPEMultipleReturnArray implements ZPEType {
    public ZPEMultipleReturnArray() {
    }

    /** The returned values in order. */
    public ArrayList<ZPEType> elements = new ArrayList<>();

    @Override
    public byte getTypeCode() {
        return 122;
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
