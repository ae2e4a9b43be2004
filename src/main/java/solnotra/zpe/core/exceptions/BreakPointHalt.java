package solnotra.zpe.core.exceptions;

public class BreakPointHalt extends Exception {
}
