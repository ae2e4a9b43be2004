package solnotra.zpe.core.interfaces;

public interface ZPECoreType extends ZPEType {
    ZPEType copyOfMe();
}
