/*
 * Describes one top-level plugin function: a checked identifier name, an unmodifiable parameter
 * list and a required return type. The constructor validates the parameter list once. Later code,
 * such as the manager's argument building, can then rely on unique parameter names and on optional
 * parameters coming last.
 */
package solnotra.zpe.core.plugins;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Plugin function descriptor. */
public final class ZPEBinaryFunctionDescriptor {
    private final String name;
    private final List<ZPEBinaryParameterDescriptor> parameters;
    private final ZPEBinaryTypeDescriptor returnType;

    public ZPEBinaryFunctionDescriptor(String name, List<ZPEBinaryParameterDescriptor> parameters, ZPEBinaryTypeDescriptor returnType) {
        this.name = ZPEBinaryPluginDescriptor.requireIdentifier(name, "function");
        // A null list becomes empty. List.copyOf also makes the stored list unmodifiable and
        // rejects null elements.
        this.parameters = List.copyOf(parameters == null ? Collections.emptyList() : parameters);
        this.returnType = Objects.requireNonNull(returnType, "returnType");
        HashSet<String> names = new HashSet<>();
        boolean optional = false;
        for (ZPEBinaryParameterDescriptor parameter : this.parameters) {
            if (!names.add(parameter.getName())) {
                throw new IllegalArgumentException("Duplicate parameter '" + parameter.getName() + "' in " + name + ".");
            }
            // Once any optional parameter is seen, every later one must be optional too; for (a,
            // b?, c) the check fails at c.
            if (optional && !parameter.isOptional()) {
                throw new IllegalArgumentException("Required parameters cannot follow optional parameters in " + name + ".");
            }
            optional |= parameter.isOptional();
        }
    }

    public String getName() { return name; }
    public List<ZPEBinaryParameterDescriptor> getParameters() { return parameters; }
    public ZPEBinaryTypeDescriptor getReturnType() { return returnType; }
}
