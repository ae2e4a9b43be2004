package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.HashMap;
import java.util.Map;

/**
 * The variables a {@code block ... end block} declares. Names new to the enclosing function live
 * here and disappear when the block ends; names the function already has are written through.
 */
public class ZPEBlockScope {

    private final ZPEFunction owner;
    private final ZPEBlockScope enclosing;
    private final Map<String, ZPEVariable> variables = new HashMap<>();

    ZPEBlockScope(ZPEFunction owner, ZPEBlockScope enclosing) {
        this.owner = owner;
        this.enclosing = enclosing;
    }

    /** The block this block is nested in, or null. */
    ZPEBlockScope getEnclosing() {
        return enclosing;
    }

    /**
     * Creates or updates a block variable.
     *
     * @throws ZPERuntimeException when the value does not fit the variable's declared type
     */
    public void setVariable(String id, ZPEType value, byte assignedType, String objectTypeName) throws ZPERuntimeException {
        ZPEVariable variable = find(id);
        if (variable != null) {
            variable.setValue(value);
        } else {
            variables.put(id, ZPEHelperFunctions.createTypedVariable(id, value, 0, owner, assignedType, objectTypeName));
        }
    }

    private ZPEVariable find(String id) {
        for (ZPEBlockScope scope = this; scope != null; scope = scope.enclosing) {
            ZPEVariable variable = scope.variables.get(id);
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
