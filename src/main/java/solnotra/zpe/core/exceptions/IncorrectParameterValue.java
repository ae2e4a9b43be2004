package solnotra.zpe.core.exceptions;

/**
 * A value that a function parameter cannot hold was passed to it.
 */
public class IncorrectParameterValue extends ZPERuntimeException {

    private static final long serialVersionUID = 1L;

    public IncorrectParameterValue(String parameter, String function) {
        super("Incorrect value for parameter `" + parameter + "` of `" + function + "`.");
    }
}
