package solnotra.zpe.core.exceptions;

public class ArgumentException extends ZPERuntimeException {
    public ArgumentException(String a0, String a1) { }
}
