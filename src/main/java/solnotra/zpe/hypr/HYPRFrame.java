/*
 * Holds one invocation's argument array and local slots. Reads and writes index straight into the
 * arrays, with no bounds checks beyond Java's own.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * Mutable argument and local-value frame for a single HYPR invocation.
 */
public final class HYPRFrame {
    private final ZPEType[] arguments;
    private final ZPEType[] locals;

    public HYPRFrame(ZPEType[] arguments, int localCount) {
        // Locals start as a new array of localCount null entries; a negative count throws
        // NegativeArraySizeException.
        this(arguments, new ZPEType[localCount]);
    }

    public HYPRFrame(ZPEType[] arguments, ZPEType[] locals) {
        this.arguments = arguments;
        this.locals = locals;
    }

    public ZPEType[] arguments() {
        return arguments;
    }

    public ZPEType[] locals() {
        return locals;
    }

    public ZPEType local(int slot) {
        return locals[slot];
    }

    public void setLocal(int slot, ZPEType value) {
        locals[slot] = value;
    }
}
