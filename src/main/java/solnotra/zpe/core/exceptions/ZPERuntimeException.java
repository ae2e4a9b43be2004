package solnotra.zpe.core.exceptions;

/**
 * An error raised while a YASS program runs. It is unchecked, because almost every built-in and
 * native method can raise it.
 */
public class ZPERuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ZPERuntimeException(String message) {
        super(message);
    }
}
