package solnotra.zpe.core.interfaces;

public interface ZPEFunctionInterface {
}
