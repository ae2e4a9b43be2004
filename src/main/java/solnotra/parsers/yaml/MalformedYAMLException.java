package solnotra.parsers.yaml;

/**
 * Thrown by ZenithYAMLParser when its input is not well-formed YAML; the message says what was
 * expected.
 */
public class MalformedYAMLException extends Exception {

    public MalformedYAMLException(String message) {
        super(message);
    }
}
