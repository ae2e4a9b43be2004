package solnotra.zpe.core.interfaces;

public interface ZPEIndexableElement {
    Object getIndex(Object index);
}
