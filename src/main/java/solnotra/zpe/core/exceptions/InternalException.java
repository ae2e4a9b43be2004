package solnotra.zpe.core.exceptions;

public class InternalException extends RuntimeException {
}
