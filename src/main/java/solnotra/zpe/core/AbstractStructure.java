package solnotra.zpe.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A structure (class) definition as declared: its name, access, parent, interfaces and the
 * declaration node whose {@code value} chain holds the members. Objects are built from it by
 * {@link ZPEFirstClassCitizen#getStructure}.
 */
public class AbstractStructure {

    /**
     * Creates a definition and records its parent and interfaces as nominal super types.
     *
     * @param runtime  the runtime that owns the type relations
     * @param name     the structure name
     * @param code     the structure node (type 64)
     * @param access   the scope byte of the declaration
     * @param inherits the parent structure name, or null or empty for none
     */
    public AbstractStructure(ZPERuntimeEnvironment runtime, String name, IAST code, int access, String inherits) {
        this.name = name;
        this.access = access;
        this.code = code;
        this.interfaces = new ArrayList<>();
        String parent = inherits == null ? "" : inherits;
        for (IAST relation = code == null ? null : code.middle; relation != null; relation = relation.next) {
            if (relation.type == -30) {
                interfaces.add(relation.id);
            } else if (relation.type == 94 && parent.isEmpty()) {
                parent = relation.id;
            }
        }
        this.inherits = parent;
        if (runtime != null) {
            if (!parent.isEmpty()) {
                runtime.registerNominalType(name, parent);
            }
            for (String implemented : interfaces) {
                runtime.registerInterface(name, implemented);
            }
        }
    }

    /**
     * Builds the instance methods (type 12 members) as functions declared by this structure.
     *
     * @return the methods by name, in declaration order
     */
    public Map<String, ZPEFunction> getInstanceMethodTemplates(ZPERuntimeEnvironment runtime) {
        Map<String, ZPEFunction> templates = new LinkedHashMap<>();
        for (IAST member = code == null || !(code.value instanceof IAST) ? null : (IAST) code.value; member != null; member = member.next) {
            if (member.type == 12) {
                ZPEFunction function = runtime.astToFunction(member);
                function.scope = member.scope;
                function.declaringStructure = name;
                function.scopeOwner = runtime.staticScopeOf(name);
                templates.put(member.id, function);
            }
        }
        return templates;
    }

    /** The scope byte of the declaration. */
    public int access;
    /** The structure node (type 64). */
    public IAST code;
    /** The parent structure name, or empty. */
    public String inherits;
    /** The interfaces the structure implements. */
    public List<String> interfaces;
    public String name;
    /** The module the structure was declared in (0 for none). */
    public int module;
}
