package solnotra.zpe.core.exceptions;

public class IncorrectDataTypeException extends ZPERuntimeException {
    public IncorrectDataTypeException(String a0, String a1) { }
    public IncorrectDataTypeException(String a0, String a1, Object a2) { }
}
