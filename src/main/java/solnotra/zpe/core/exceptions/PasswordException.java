package solnotra.zpe.core.exceptions;

public class PasswordException extends Exception {
}
