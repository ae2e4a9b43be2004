package solnotra.parsers.ini;

/**
 * Thrown by ZenithINIParser when its input is not well-formed INI; the message says what was
 * expected.
 */
public class MalformedINIException extends Exception {

    public MalformedINIException(String message) {
        super(message);
    }
}
