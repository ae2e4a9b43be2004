package solnotra.zpe.core.exceptions;

/**
 * Too many arguments were given to a call that accepts a fixed number of them.
 */
public class ArgumentException extends ZPERuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param context what was called, for example "Generate structure"
     * @param expected the number of arguments it accepts, as text
     */
    public ArgumentException(String context, String expected) {
        super(context + " accepts at most " + expected + " argument(s).");
    }
}
