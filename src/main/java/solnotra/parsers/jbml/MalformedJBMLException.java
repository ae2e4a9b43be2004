package solnotra.parsers.jbml;

public class MalformedJBMLException extends Exception {
    public MalformedJBMLException(String a0) { }
}
