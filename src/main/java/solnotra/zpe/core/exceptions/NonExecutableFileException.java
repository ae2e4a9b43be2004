package solnotra.zpe.core.exceptions;

public class NonExecutableFileException extends Exception {
}
