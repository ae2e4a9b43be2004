package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;

/**
 * A named storage slot of a function, object, record or global scope. The typed subclasses in
 * {@code solnotra.zpe.core.variables} narrow what {@link #setValue(ZPEType)} accepts; the base
 * class checks a plain declared type (118 means any).
 */
public class ZPEVariable implements Serializable {

    private static final long serialVersionUID = 3504811360327446164L;

    /** Scope byte of a public member (also the scope of native methods). */
    public static final byte ACCESSIBLE = (byte) 2;
    /**
     * Scope byte of a member with the protected modifier (a member with no modifier is public);
     * also the scope of a variable made without one.
     */
    public static final byte PROTECTED = (byte) 0;
    /** Scope byte of a private member; also used for parameters and let variables. */
    public static final byte PRIVATE = (byte) 1;

    /** The scope byte (see the constants above). */
    public byte scope;
    /** The declared type byte (118 when untyped). */
    public byte type = 118;
    /** The raw stored value. */
    public Object value;
    /** The variable name. */
    public String id;
    /** The scope that holds this variable, if known. */
    ZPEPropertyWrapper parent;

    /** Fallback for subclasses that pass their own argument mix. */
    public ZPEVariable(Object... a) {
    }

    public ZPEVariable(String id, ZPEType value, ZPEPropertyWrapper parent) {
        this(id, value, 0, parent, (byte) 118);
    }

    public ZPEVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper parent, byte type) {
        this.id = id;
        this.scope = (byte) scope;
        this.parent = parent;
        this.type = type;
        // Subclasses validate the first value in their own setValue, so only a plain variable is
        // checked here.
        if (getClass() == ZPEVariable.class) {
            checkAssignable(value);
        }
        this.value = value;
        // A method stored in an object runs with that object as its parent (this).
        if (value instanceof ZPEFunction && parent instanceof ZPEObject && ((ZPEFunction) value).parent == null) {
            ((ZPEFunction) value).parent = parent;
        }
    }

    private void checkAssignable(ZPEType v) {
        if (v != null && type != 118 && type != -1 && !ZPEHelperFunctions.checkType(v, type)) {
            throw new IncorrectDataTypeException(ZPEHelperFunctions.typeByteToString(type), id, true);
        }
    }

    /** Releases the stored value. */
    public void destroy() {
        value = null;
    }

    /** The declared type byte of this variable. */
    public byte getAssignedType() {
        return type;
    }

    public ZPEType getValue() {
        return value instanceof ZPEType ? (ZPEType) value : null;
    }

    /** The text of the value (Pair prints its key and value variables with it). */
    @Override
    public String toString() {
        return String.valueOf(getValue());
    }

    /**
     * Stores a value after checking it against the declared type.
     *
     * @throws ZPERuntimeException when the value does not fit the declared type
     */
    public void setValue(ZPEType value) throws ZPERuntimeException {
        if (getClass() == ZPEVariable.class) {
            checkAssignable(value);
        }
        this.value = value;
    }
}
