/*
 * Describes a native object type exposed by a plugin: its constructor parameters plus its
 * properties and methods, each indexed by name. The constructor builds the two maps first and then
 * checks constructor parameter names and order. It finally ensures that no name is used for both a
 * property and a method, so a member lookup by name has a single answer. Every collection it holds
 * is unmodifiable, and null input lists count as empty.
 */
package solnotra.zpe.core.plugins;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Native object descriptor. */
public final class ZPEBinaryObjectDescriptor {
    private final String name;
    private final List<ZPEBinaryParameterDescriptor> constructorParameters;
    private final Map<String, ZPEBinaryPropertyDescriptor> properties;
    private final Map<String, ZPEBinaryMethodDescriptor> methods;

    public ZPEBinaryObjectDescriptor(String name, List<ZPEBinaryParameterDescriptor> constructorParameters, List<ZPEBinaryPropertyDescriptor> properties, List<ZPEBinaryMethodDescriptor> methods) {
        this.name = ZPEBinaryPluginDescriptor.requireIdentifier(name, "object");
        this.constructorParameters = List.copyOf(constructorParameters == null ? Collections.emptyList() : constructorParameters);
        // LinkedHashMap keeps insertion order, so properties and methods stay in the order the
        // plugin declared them; a repeated name throws during indexing.
        this.properties = indexProperties(properties);
        this.methods = indexMethods(methods);
        validateConstructor();
        // Checking from the method side alone is enough, because a clash needs the name to be
        // present in both maps.
        for (String methodName : this.methods.keySet()) {
            if (this.properties.containsKey(methodName)) {
                throw new IllegalArgumentException("'" + methodName + "' is both a method and property on " + name + ".");
            }
        }
    }

    /**
     * Applies the function and method descriptor rules to constructor parameters: names must be
     * unique, and a required parameter may not follow an optional one.
     */
    private void validateConstructor() {
        boolean optionalSeen = false;
        HashSet<String> names = new HashSet<>();
        for (ZPEBinaryParameterDescriptor parameter : constructorParameters) {
            if (!names.add(parameter.getName())) {
                throw new IllegalArgumentException("Duplicate constructor parameter '" + parameter.getName() + "'.");
            }
            if (optionalSeen && !parameter.isOptional()) {
                throw new IllegalArgumentException("Required constructor parameters cannot follow optional parameters.");
            }
            optionalSeen |= parameter.isOptional();
        }
    }

    private static Map<String, ZPEBinaryPropertyDescriptor> indexProperties(List<ZPEBinaryPropertyDescriptor> values) {
        LinkedHashMap<String, ZPEBinaryPropertyDescriptor> out = new LinkedHashMap<>();
        if (values != null) {
            for (ZPEBinaryPropertyDescriptor value : values) {
                // Map.put returns the previous value for the key, so a non-null return means the
                // name was already present, and the later descriptor is rejected.
                if (out.put(value.getName(), value) != null) {
                    throw new IllegalArgumentException("Duplicate property '" + value.getName() + "'.");
                }
            }
        }
        return Collections.unmodifiableMap(out);
    }

    private static Map<String, ZPEBinaryMethodDescriptor> indexMethods(List<ZPEBinaryMethodDescriptor> values) {
        LinkedHashMap<String, ZPEBinaryMethodDescriptor> out = new LinkedHashMap<>();
        if (values != null) {
            for (ZPEBinaryMethodDescriptor value : values) {
                if (out.put(value.getName(), value) != null) {
                    throw new IllegalArgumentException("Duplicate method '" + value.getName() + "'.");
                }
            }
        }
        return Collections.unmodifiableMap(out);
    }

    public String getName() { return name; }
    public List<ZPEBinaryParameterDescriptor> getConstructorParameters() { return constructorParameters; }
    public Map<String, ZPEBinaryPropertyDescriptor> getProperties() { return properties; }
    public Map<String, ZPEBinaryMethodDescriptor> getMethods() { return methods; }
}
