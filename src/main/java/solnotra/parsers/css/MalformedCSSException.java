package solnotra.parsers.css;

/**
 * An exception specifically for when CSS is malformed.
 */
public class MalformedCSSException extends Exception {
  /**
   * The message is stored as given; ZenithCSSParser adds its own prefix and the line number.
   */
  public MalformedCSSException(String message) {
    super(message);
  }
}
