package solnotra.zpe.core.exceptions;

public class IncorrectParameterValue extends ZPERuntimeException {
    public IncorrectParameterValue(String a0, String a1) { }
}
