package solnotra.zpe.core.zenlang;

/**
 * Represents an error reported while lexing or parsing language source.
 */
public class ZPELanguageException extends Exception
{
	/**
	 * This is a checked exception, so callers of the compiler must handle or declare lexing and
	 * parsing failures.
	 */
	public ZPELanguageException(String message)
	{
		super(message);
	}

	public ZPELanguageException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
