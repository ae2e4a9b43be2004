package solnotra.zpe.core.exceptions;

/**
 * A file that was to be run is not a compiled YASS executable.
 */
public class NonExecutableFileException extends Exception {

    private static final long serialVersionUID = 1L;

    public NonExecutableFileException(String message) {
        super(message);
    }
}
