package solnotra.zpe.core.interfaces;

/**
 * A value whose elements can be read by an index or key.
 */
public interface ZPEIndexableElement {

    /**
     * The element at the index, or null when there is none.
     */
    Object getIndex(Object index);
}
