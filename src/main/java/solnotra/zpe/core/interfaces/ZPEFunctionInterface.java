package solnotra.zpe.core.interfaces;

/**
 * Marks a native function that can be registered in a first-class citizen's method table.
 */
public interface ZPEFunctionInterface {
}
