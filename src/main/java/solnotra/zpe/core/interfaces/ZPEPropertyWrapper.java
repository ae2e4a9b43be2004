package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;

/**
 * A value that holds named properties in its own scope and sits in a chain of enclosing scopes:
 * objects and functions.
 */
public interface ZPEPropertyWrapper extends ZPEType {

    /**
     * The value that a copy on assignment stores; an object or function may return itself.
     */
    ZPEType copyOfMe();

    /**
     * The enclosing scope, or null at the top.
     */
    ZPEPropertyWrapper getParent();

    /**
     * The nearest enclosing object, or null when there is none.
     */
    ZPEPropertyWrapper getParentObject();

    /**
     * The variable that holds the property, or null when there is none.
     */
    ZPEVariable getRawVariable(String id);

    /**
     * The value of the property or variable.
     */
    ZPEType getVariable(String id);

    boolean hasVariable(String id);

    void removeProperty(String id);

    /**
     * Sets the property, creating it when it does not exist.
     */
    void setProperty(String id, ZPEType value) throws ZPERuntimeException;

    /**
     * Sets the property with the given access scope byte, creating it when it does not exist.
     */
    void setProperty(String id, ZPEType value, byte type) throws ZPERuntimeException;
}
