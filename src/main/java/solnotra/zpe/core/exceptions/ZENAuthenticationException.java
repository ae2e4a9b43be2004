package solnotra.zpe.core.exceptions;

public class ZENAuthenticationException extends Exception {
    public ZENAuthenticationException(String a0) { }
}
