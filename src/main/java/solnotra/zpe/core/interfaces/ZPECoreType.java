package solnotra.zpe.core.interfaces;

/**
 * A value type with value semantics: assigning it from a variable or passing it as an argument
 * stores a copy made by {@link #copyOfMe()}, so that changing the copy leaves the original alone.
 */
public interface ZPECoreType extends ZPEType {

    /**
     * A copy of this value that can be changed without changing this one.
     */
    ZPEType copyOfMe();
}
