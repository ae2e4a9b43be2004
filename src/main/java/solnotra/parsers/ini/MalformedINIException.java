package solnotra.parsers.ini;

public class MalformedINIException extends Exception {
    public MalformedINIException(String a0) { }
}
