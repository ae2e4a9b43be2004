/*
 * Checked exception that the HTML decoder throws, with a message, when its input cannot be parsed.
 */
package solnotra.parsers.html;

public class MalformedHTMLException extends Exception {

  public MalformedHTMLException(String msg){
    super(msg);
  }

}
