/*
 * Holds the name, declared type and read/write access of one native object property, checked when
 * built and unchanged afterwards. The flags decide whether ZPEBinaryPluginObject reads the value
 * from the plugin and whether script writes are allowed.
 */
package solnotra.zpe.core.plugins;

import java.util.Objects;

/**
 * A typed public property of a native binary-plugin object.
 */
public final class ZPEBinaryPropertyDescriptor {

    private final String name;
    private final ZPEBinaryTypeDescriptor type;
    private final boolean readable;
    private final boolean writable;

    public ZPEBinaryPropertyDescriptor(
            String name,
            ZPEBinaryTypeDescriptor type,
            boolean readable,
            boolean writable) {
        // The name is checked by the plugin descriptor's identifier rule, labelled "property" in
        // its messages.
        this.name = ZPEBinaryPluginDescriptor.requireIdentifier(name, "property");
        this.type = Objects.requireNonNull(type, "type");
        this.readable = readable;
        this.writable = writable;
        // A property with neither kind of access could never be used, so that combination is
        // rejected.
        if (!readable && !writable) {
            throw new IllegalArgumentException("Property '" + name + "' must be readable, writable, or both.");
        }
    }

    public String getName() {
        return name;
    }

    public ZPEBinaryTypeDescriptor getType() {
        return type;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isWritable() {
        return writable;
    }
}
