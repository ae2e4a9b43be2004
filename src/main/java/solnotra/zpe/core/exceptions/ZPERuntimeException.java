package solnotra.zpe.core.exceptions;

public class ZPERuntimeException extends RuntimeException {
    public ZPERuntimeException(Object... a) { }
    public ZPERuntimeException(String a0) { }
}
