package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra names a function sees after its own: the variables a {@code block ... end block} declares
 * (they disappear when the block ends), and for a structure's methods its static properties.
 */
public class ZPEBlockScope {

    private final ZPEFunction owner;
    private final ZPEBlockScope enclosing;
    private final ZPEFunction statics;
    private final Map<String, ZPEVariable> variables = new HashMap<>();

    /** A block of a function, nested in the function's previous scope owner (or null). */
    ZPEBlockScope(ZPEFunction owner, ZPEBlockScope enclosing) {
        this.owner = owner;
        this.enclosing = enclosing;
        this.statics = null;
    }

    /** The static properties of a structure, held by its static scope. */
    ZPEBlockScope(ZPEFunction statics) {
        this.owner = null;
        this.enclosing = null;
        this.statics = statics;
    }

    /**
     * Creates or updates a variable: an existing block variable or static property is changed, a
     * new name goes to this block, or to the running method when this is a static scope.
     *
     * @throws ZPERuntimeException when the value does not fit the variable's declared type
     */
    public void setVariable(String id, ZPEType value, byte assignedType, String objectTypeName) throws ZPERuntimeException {
        ZPEVariable variable = find(id);
        if (variable != null) {
            variable.setValue(value);
        } else if (owner != null) {
            variables.put(id, ZPEHelperFunctions.createTypedVariable(id, value, 0, owner, assignedType, objectTypeName));
        } else {
            ZPEFunction method = statics.getRuntime().getCurrentFunction();
            method.pushProperty(id, ZPEHelperFunctions.createTypedVariable(id, value, 0, method, assignedType, objectTypeName));
        }
    }

    private ZPEVariable find(String id) {
        for (ZPEBlockScope scope = this; scope != null; scope = scope.enclosing) {
            ZPEVariable variable = scope.statics != null ? scope.statics.getRawVariable(id) : scope.variables.get(id);
            if (variable != null) {
                return variable;
            }
        }
        return null;
    }

    public ZPEType getVariable(String id) {
        ZPEVariable variable = find(id);
        return variable == null ? ZPE.UNDEFINED : variable.getValue();
    }
}
