package solnotra.parsers.json;

/**
 * Thrown by ZenithJSONParser when its input is not well-formed JSON; the message says what was
 * expected.
 */
public class MalformedJSONException extends Exception {

    public MalformedJSONException(String message) {
        super(message);
    }
}
