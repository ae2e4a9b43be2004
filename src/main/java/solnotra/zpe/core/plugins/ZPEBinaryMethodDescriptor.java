/*
 * Describes one method on a plugin object, with the same checks as a function descriptor: an
 * identifier name, an unmodifiable copy of the parameters and a non-null return type.
 * ZPEBinaryObjectDescriptor indexes these by name, and ZPEBinaryPluginDescriptor checks any object
 * types they mention.
 */
package solnotra.zpe.core.plugins;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Plugin/object method descriptor. */
public final class ZPEBinaryMethodDescriptor {
    private final String name;
    private final List<ZPEBinaryParameterDescriptor> parameters;
    private final ZPEBinaryTypeDescriptor returnType;

    public ZPEBinaryMethodDescriptor(String name, List<ZPEBinaryParameterDescriptor> parameters, ZPEBinaryTypeDescriptor returnType) {
        this.name = ZPEBinaryPluginDescriptor.requireIdentifier(name, "method");
        this.parameters = List.copyOf(parameters == null ? Collections.emptyList() : parameters);
        this.returnType = Objects.requireNonNull(returnType, "returnType");
        HashSet<String> names = new HashSet<>();
        boolean optionalSeen = false;
        for (ZPEBinaryParameterDescriptor parameter : this.parameters) {
            // HashSet.add returns false on a repeat, so the second parameter with a given name
            // throws.
            if (!names.add(parameter.getName())) {
                throw new IllegalArgumentException("Duplicate parameter '" + parameter.getName() + "' in " + name + ".");
            }
            if (optionalSeen && !parameter.isOptional()) {
                throw new IllegalArgumentException("Required parameters cannot follow optional parameters in " + name + ".");
            }
            // The flag stays true once set, so a list such as (x?, y) fails when y is reached.
            optionalSeen |= parameter.isOptional();
        }
    }

    public String getName() { return name; }
    public List<ZPEBinaryParameterDescriptor> getParameters() { return parameters; }
    public ZPEBinaryTypeDescriptor getReturnType() { return returnType; }
}
