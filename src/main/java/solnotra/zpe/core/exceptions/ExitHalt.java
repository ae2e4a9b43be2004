package solnotra.zpe.core.exceptions;

public class ExitHalt extends Exception {
    public ExitHalt(int a0) { }
}
