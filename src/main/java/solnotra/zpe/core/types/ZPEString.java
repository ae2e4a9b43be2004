package solnotra.zpe.core.types;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A string. Its text never changes. Two strings are equal when their text is, so strings work as
 * map keys. It prints as its plain text, also inside lists and maps.
 */
public class ZPEString extends ZPEMemberType {

    /**
     * The type byte.
     */
    public static final byte TYPE = 119;

    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    /**
     * Names the scripts can call on a string, each mapped to its handler.
     */
    private static final Map<String, ZPEStaticRefMethod> methods = new HashMap<>(4);

    static {
        methods.put("get", ZPEString::get_Command);
        methods.put("size", ZPEString::length_Command);
        methods.put("length", ZPEString::length_Command);
        methods.put("to_string", ZPEMap::toString_Command);
    }

    private final String value;

    public ZPEString(String value) {
        this.value = String.valueOf(value);
    }

    /**
     * A string of the text of the value ({@code String.valueOf}), so a char gives a one-character
     * string.
     */
    public ZPEString(Object value) {
        this.value = String.valueOf(value);
    }

    /**
     * The same as {@code new ZPEString(value)}.
     */
    public static ZPEString newStr(Object value) {
        return new ZPEString(value);
    }

    @Override
    public byte getTypeCode() {
        return TYPE;
    }

    /**
     * Orders two strings as numbers when both are numbers (so "9" comes before "10"), and
     * otherwise by their text.
     *
     * @return negative, zero or positive as this string comes before, with or after the other
     */
    public int compareNumerically(ZPEString other) {
        if (NUMBER.matcher(value).matches() && NUMBER.matcher(other.value).matches()) {
            return Double.compare(Double.parseDouble(value), Double.parseDouble(other.value));
        }
        return value.compareTo(other.value);
    }

    /**
     * The character at the index; a negative index counts from the end.
     *
     * @throws ZPERuntimeException when the index is outside the string
     */
    public char charAt(ZPENumber index) {
        return value.charAt(ZPEList.position(index, value.length()));
    }

    @Override
    public ZPEType copyOfMe() {
        return new ZPEString(value);
    }

    @Override
    protected ZPEMemberType runNative(IAST node, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        return runFromTable(methods, node, arguments);
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZPEString && value.equals(((ZPEString) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /*
    The methods scripts call on a string.
     */

    /**
     * get: the character at the index argument, as a string.
     */
    private static ZPEType get_Command(ZPEMemberType owner, ZPEType[] arguments) {
        if (!(arguments[0] instanceof ZPENumber)) {
            throw new ZPERuntimeException("A string index must be a number.");
        }
        return new ZPEString(((ZPEString) owner).charAt((ZPENumber) arguments[0]));
    }

    /**
     * size and length: the number of characters.
     */
    private static ZPEType length_Command(ZPEMemberType owner, ZPEType[] arguments) {
        return new ZPENumber(((ZPEString) owner).value.length());
    }
}
