package solnotra.zpe.core.exceptions;

public class NoEntryPointException extends Exception {
}
