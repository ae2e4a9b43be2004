package solnotra.zpe.core.exceptions;

/**
 * A value of the wrong type was given where a particular type is required.
 */
public class IncorrectDataTypeException extends ZPERuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param expected the type that was required
     * @param context where the value was used
     */
    public IncorrectDataTypeException(String expected, String context) {
        super("Incorrect data type in " + context + ": expected " + expected + ".");
    }

    /**
     * @param expected the type that was required
     * @param context a function name, or a variable name when {@code detail} is {@code true}
     * @param detail {@code true} for a variable, otherwise the argument (position or name) of the
     *               function that had the wrong type
     */
    public IncorrectDataTypeException(String expected, String context, Object detail) {
        super(Boolean.TRUE.equals(detail)
                ? "Variable `" + context + "` requires a value of type " + expected + "."
                : "Incorrect data type for argument " + detail + " of " + context + ": expected " + expected + ".");
    }
}
