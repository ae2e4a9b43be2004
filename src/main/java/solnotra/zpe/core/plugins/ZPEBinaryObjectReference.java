/*
 * Internal ZPEType that carries a plugin object's type name and non-zero native handle until the
 * manager turns it into a ZPEBinaryPluginObject.
 */
package solnotra.zpe.core.plugins;

import solnotra.zpe.core.interfaces.ZPEType;

/** YASS value used internally to carry handles across plugin boundaries. */
final class ZPEBinaryObjectReference implements ZPEType {
    final String objectType;
    final long handle;

    ZPEBinaryObjectReference(String objectType, long handle) {
        this.objectType = ZPEBinaryPluginDescriptor.requireIdentifier(objectType, "object");
        if (handle == 0) {
            throw new IllegalArgumentException("A native object handle cannot be zero.");
        }
        this.handle = handle;
    }

    @Override
    public byte getTypeCode() {
        // The same code is returned for every reference, whatever its object type.
        return 125;
    }
}
