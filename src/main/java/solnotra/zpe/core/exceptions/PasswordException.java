package solnotra.zpe.core.exceptions;

/**
 * The passcode given for a protected compiled application is wrong.
 */
public class PasswordException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordException(String message) {
        super(message);
    }
}
