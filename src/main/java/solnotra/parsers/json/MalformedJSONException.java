package solnotra.parsers.json;

public class MalformedJSONException extends Exception {
    public MalformedJSONException(String a0) { }
}
