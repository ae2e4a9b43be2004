/*
 * Pairs a value kind with an object type name and makes sure, after trimming, that the name is
 * present exactly when the kind is OBJECT.
 */
package solnotra.zpe.core.plugins;

import java.util.Objects;

/**
 * The type of a value declared by a binary plugin's YASS interface.
 *
 * Object names are meaningful only for {@link ZPEBinaryValueType#OBJECT}.
 */
public final class ZPEBinaryTypeDescriptor {

    private final ZPEBinaryValueType type;
    private final String objectType;

    public ZPEBinaryTypeDescriptor(ZPEBinaryValueType type) {
        // Suits every kind except OBJECT, which throws here because it has no name.
        this(type, null);
    }

    public ZPEBinaryTypeDescriptor(ZPEBinaryValueType type, String objectType) {
        this.type = Objects.requireNonNull(type, "type");
        this.objectType = normalise(objectType);
        if (type == ZPEBinaryValueType.OBJECT && this.objectType == null) {
            throw new IllegalArgumentException("An object type must name the object it represents.");
        }
        if (type != ZPEBinaryValueType.OBJECT && this.objectType != null) {
            throw new IllegalArgumentException("Only object values may specify an object type.");
        }
    }

    private static String normalise(String value) {
        // Blank or whitespace-only names become null and all others are trimmed, so " Point " is
        // stored as "Point" and "  " counts as no name.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }

    public ZPEBinaryValueType getType() {
        return type;
    }

    public String getObjectType() {
        return objectType;
    }
}
