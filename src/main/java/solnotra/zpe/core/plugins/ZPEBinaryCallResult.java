/*
 * Wraps the outcome of a plugin call as either a plain value or a named native object with its
 * handle, never both. The two static factories are the only way to build one. The manager checks
 * isObject first and then reads either the value or the type and handle.
 */
package solnotra.zpe.core.plugins;

import solnotra.zpe.core.interfaces.ZPEType;

/** Result from a plugin operation that may return a value or object handle. */
public final class ZPEBinaryCallResult {
    private final ZPEType value;
    private final String objectType;
    private final long objectHandle;

    private ZPEBinaryCallResult(ZPEType value, String objectType, long objectHandle) {
        this.value = value;
        this.objectType = objectType;
        this.objectHandle = objectHandle;
    }

    /** Creates a primitive or collection result. */
    public static ZPEBinaryCallResult value(ZPEType value) {
        return new ZPEBinaryCallResult(value, null, 0);
    }

    /** Creates a handle-backed object result. */
    public static ZPEBinaryCallResult object(String objectType, long objectHandle) {
        // Zero is refused here and in ZPEBinaryObjectReference, so every object result carries a
        // non-zero handle.
        if (objectHandle == 0) {
            throw new IllegalArgumentException("A native object handle cannot be zero.");
        }
        return new ZPEBinaryCallResult(null, ZPEBinaryPluginDescriptor.requireIdentifier(objectType, "object"), objectHandle);
    }

    public boolean isObject() {
        return objectType != null;
    }

    public ZPEType getValue() {
        return value;
    }

    public String getObjectType() {
        return objectType;
    }

    public long getObjectHandle() {
        return objectHandle;
    }
}
