package solnotra.parsers.jbml;

/**
 * Thrown by ZenithJBMLParser when its input is not well-formed JBML; the message says what was
 * expected.
 */
public class MalformedJBMLException extends Exception {

    public MalformedJBMLException(String message) {
        super(message);
    }
}
