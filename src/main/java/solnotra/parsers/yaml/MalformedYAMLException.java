package solnotra.parsers.yaml;

public class MalformedYAMLException extends Exception {
    public MalformedYAMLException(String a0) { }
}
