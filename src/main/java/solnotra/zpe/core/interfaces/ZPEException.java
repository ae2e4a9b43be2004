package solnotra.zpe.core.interfaces;

public class ZPEException extends Exception {
    public ZPEException(Object... a) { }
}
