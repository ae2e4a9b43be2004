/*
 * Holds one parameter's checked identifier name, its non-null type and whether the caller may omit
 * it. The function, method and object descriptors validate lists of these for unique names and
 * optional-last order.
 */
package solnotra.zpe.core.plugins;

import java.util.Objects;

/** Plugin parameter descriptor. */
public final class ZPEBinaryParameterDescriptor {
    private final String name;
    private final ZPEBinaryTypeDescriptor type;
    private final boolean optional;

    public ZPEBinaryParameterDescriptor(String name, ZPEBinaryTypeDescriptor type, boolean optional) {
        this.name = ZPEBinaryPluginDescriptor.requireIdentifier(name, "parameter");
        this.type = Objects.requireNonNull(type, "type");
        this.optional = optional;
    }

    public String getName() { return name; }
    public ZPEBinaryTypeDescriptor getType() { return type; }
    public boolean isOptional() { return optional; }
}
