/*
 * Describes a whole plugin: its ABI version, name, version text, and its objects and functions
 * indexed by name. The constructor checks the ABI number, name and version, then indexes objects
 * and functions while rejecting duplicate names, and requires at least one of either. Last, it
 * verifies that every OBJECT type used by a constructor parameter, property, method or function
 * names an object declared in this same plugin. requireIdentifier is shared by all the descriptor
 * classes for their names.
 */
package solnotra.zpe.core.plugins;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/** Immutable description of a binary plugin's ABI contract. */
public final class ZPEBinaryPluginDescriptor {
    public static final int ABI_VERSION = 1;
    /**
     * An identifier starts with an ASCII letter or underscore, followed by letters, digits or
     * underscores; "_item2" matches, while "2item" and "my-item" do not.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final int abiVersion;
    private final String name;
    private final String version;
    private final Map<String, ZPEBinaryObjectDescriptor> objects;
    private final Map<String, ZPEBinaryFunctionDescriptor> functions;

    public ZPEBinaryPluginDescriptor(int abiVersion, String name, String version, List<ZPEBinaryObjectDescriptor> objects, List<ZPEBinaryFunctionDescriptor> functions) {
        // Any ABI number other than the supported one fails before anything else is checked.
        if (abiVersion != ABI_VERSION) {
            throw new IllegalArgumentException("Unsupported binary plugin ABI " + abiVersion + ".");
        }
        this.abiVersion = abiVersion;
        this.name = requireIdentifier(name, "plugin");
        // Surrounding whitespace is trimmed and the trimmed text is stored; a version made only of
        // spaces is rejected just below.
        this.version = Objects.requireNonNull(version, "version").trim();
        if (this.version.isEmpty()) {
            throw new IllegalArgumentException("Plugin version cannot be empty.");
        }
        LinkedHashMap<String, ZPEBinaryObjectDescriptor> indexed = new LinkedHashMap<>();
        if (objects != null) {
            for (ZPEBinaryObjectDescriptor object : objects) {
                if (indexed.put(object.getName(), object) != null) {
                    throw new IllegalArgumentException("Duplicate object '" + object.getName() + "'.");
                }
            }
        }
        this.objects = Collections.unmodifiableMap(indexed);
        LinkedHashMap<String, ZPEBinaryFunctionDescriptor> indexedFunctions = new LinkedHashMap<>();
        if (functions != null) {
            for (ZPEBinaryFunctionDescriptor function : functions) {
                if (indexedFunctions.put(function.getName(), function) != null) {
                    throw new IllegalArgumentException("Duplicate function '" + function.getName() + "'.");
                }
            }
        }
        // This check runs only after both lists have passed the duplicate-name checks.
        if (indexed.isEmpty() && indexedFunctions.isEmpty()) {
            throw new IllegalArgumentException("A binary plugin must expose an object or function.");
        }
        this.functions = Collections.unmodifiableMap(indexedFunctions);
        // Runs last because it needs both maps assigned; object types are resolved only against
        // this plugin's own objects.
        validateObjectReferences();
    }

    /**
     * Trims the value, requires it to match IDENTIFIER and returns the trimmed form, so " name "
     * is stored as "name". A null value fails with a message naming the kind.
     */
    static String requireIdentifier(String value, String kind) {
        String checked = Objects.requireNonNull(value, kind).trim();
        if (!IDENTIFIER.matcher(checked).matches()) {
            throw new IllegalArgumentException("Invalid " + kind + " name '" + checked + "'.");
        }
        return checked;
    }

    private void validateObjectReferences() {
        for (ZPEBinaryObjectDescriptor object : objects.values()) {
            for (ZPEBinaryParameterDescriptor parameter : object.getConstructorParameters()) {
                validateType(parameter.getType());
            }
            for (ZPEBinaryPropertyDescriptor property : object.getProperties().values()) {
                validateType(property.getType());
            }
            for (ZPEBinaryMethodDescriptor method : object.getMethods().values()) {
                validateType(method.getReturnType());
                for (ZPEBinaryParameterDescriptor parameter : method.getParameters()) {
                    validateType(parameter.getType());
                }
            }
        }
        for (ZPEBinaryFunctionDescriptor function : functions.values()) {
            validateType(function.getReturnType());
            for (ZPEBinaryParameterDescriptor parameter : function.getParameters()) {
                validateType(parameter.getType());
            }
        }
    }

    private void validateType(ZPEBinaryTypeDescriptor type) {
        // Only OBJECT types are looked up; every other value type passes unchecked.
        if (type.getType() == ZPEBinaryValueType.OBJECT && !objects.containsKey(type.getObjectType())) {
            throw new IllegalArgumentException("Unknown plugin object type '" + type.getObjectType() + "'.");
        }
    }

    public int getAbiVersion() { return abiVersion; }
    public String getName() { return name; }
    public String getVersion() { return version; }
    public Map<String, ZPEBinaryObjectDescriptor> getObjects() { return objects; }
    public Map<String, ZPEBinaryFunctionDescriptor> getFunctions() { return functions; }
}
