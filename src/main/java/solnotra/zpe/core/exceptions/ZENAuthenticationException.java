package solnotra.zpe.core.exceptions;

/**
 * A ZEN client could not authenticate with a ZEN server.
 */
public class ZENAuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZENAuthenticationException(String message) {
        super(message);
    }
}
