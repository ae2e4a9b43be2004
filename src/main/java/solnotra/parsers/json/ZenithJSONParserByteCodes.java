/*
 * Classifies each token word produced by ZenithParsingEngine into the byte codes ZenithJSONParser
 * switches on, and configures that engine's tokenising: delimiters, whitespace, the quote
 * character and line comments. stringToByteCode checks literals and punctuation, then quoted
 * strings, then validates numbers, while symbolToString names the codes.
 */
package solnotra.parsers.json;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;

/**
 * Byte codes for the JSON parser
 */
class ZenithJSONParserByteCodes implements Tokeniser {

  /**
   * Codes 0x0 to 0x5 tag value tokens and 0xa to 0xf punctuation; a word matching none of them
   * gets -1.
   */
  public static final byte INT = (byte) 0x0;
  public static final byte DOUBLE = (byte) 0x1;
  public static final byte BOOL = (byte) 0x2;
  public static final byte STRING = (byte) 0x3;
  /**
   * LIST is never returned by stringToByteCode; only symbolToString names it.
   */
  public static final byte LIST = (byte) 0x4;
  public static final byte NULL = (byte) 0x5;

  public static final byte COLON = (byte) 0xa;
  public static final byte COMMA = (byte) 0xb;
  public static final byte LSQBR = (byte) 0xc;
  public static final byte RSQBR = (byte) 0xd;
  public static final byte LBRACE = (byte) 0xe;
  public static final byte RBRACE = (byte) 0xf;

  static final String VAR_NULL = "null";

  static final String VAR_TRUE = "true";
  static final String VAR_FALSE = "false";

  @Override
  public byte stringToByteCode(String word) {
    switch (word) {
      case VAR_NULL:
        return NULL;

      case VAR_TRUE:
      case VAR_FALSE:
        return BOOL;

      case ",":
        return COMMA;
      case ":":
        return COLON;
      case "}":
        return RBRACE;
      case "{":
        return LBRACE;
      case "[":
        return LSQBR;
      case "]":
        return RSQBR;
      default:
        if (word.length() >= 2 && word.charAt(0) == '"' && word.charAt(word.length() - 1) == '"') {
          return STRING;
        }

        return numberToByteCode(word);
    }
  }

  /**
   * Accepts JSON number syntax: optional minus, then 0 alone or a digit 1 to 9 followed by digits,
   * an optional fraction with at least one digit, and an optional exponent with optional sign and
   * at least one digit, with the whole word consumed. A fraction or exponent makes it DOUBLE: "42"
   * is INT, "1e5" and "-0.5" are DOUBLE, while "012", "1." and "+1" give -1.
   */
  private byte numberToByteCode(String value) {
    int length = value.length();

    if (length == 0) {
      return -1;
    }

    int index = 0;

    if (value.charAt(index) == '-') {
      index++;

      if (index == length) {
        return -1;
      }
    }

    if (value.charAt(index) == '0') {
      index++;
    } else if (value.charAt(index) >= '1' && value.charAt(index) <= '9') {
      while (index < length && isDigit(value.charAt(index))) {
        index++;
      }
    } else {
      return -1;
    }

    boolean decimal = false;

    if (index < length && value.charAt(index) == '.') {
      decimal = true;
      index++;
      int fractionStart = index;

      while (index < length && isDigit(value.charAt(index))) {
        index++;
      }

      if (index == fractionStart) {
        return -1;
      }
    }

    if (index < length && (value.charAt(index) == 'e' || value.charAt(index) == 'E')) {
      decimal = true;
      index++;

      if (index < length && (value.charAt(index) == '+' || value.charAt(index) == '-')) {
        index++;
      }

      int exponentStart = index;

      while (index < length && isDigit(value.charAt(index))) {
        index++;
      }

      if (index == exponentStart) {
        return -1;
      }
    }

    if (index != length) {
      return -1;
    }

    return decimal ? DOUBLE : INT;
  }

  private boolean isDigit(char character) {
    return character >= '0' && character <= '9';
  }

  @Override
  public String symbolToString(int i) {
    switch (i) {
      case INT:
        return "INT";
      case DOUBLE:
        return "DOUBLE";
      case BOOL:
        return "BOOL";
      case NULL:
        return "NULL";
      case STRING:
        return "STRING";
      case LIST:
        return "LIST";
      case COLON:
        return "COLON";
      case COMMA:
        return "COMMA";
      case LSQBR:
        return "LSQBR";
      case RSQBR:
        return "RSQBR";
      case LBRACE:
        return "LBRACE";
      case RBRACE:
        return "RBRACE";
    }
    // Any other code, including -1, prints as !UNKNOWN!.
    return "!UNKNOWN!";
  }

  @Override
  public String delimiterCharacters() {
    // Spaces, tabs, line breaks, brackets, braces, colons and commas split tokens.
    return "[]{}:, \t\r\n" + System.lineSeparator();
  }

  @Override
  public String[] listOfSubsequentCharacters() {
    return new String[]{};
  }

  @Override
  public String quoteTypes() {
    // Only double quotes delimit strings.
    return "\"";
  }

  @Override
  public String[] listOfWhitespaces() {
    return new String[]{
        " ",
        "\t",
        "\n",
        "\r",
        System.lineSeparator()
    };
  }

  @Override
  public String[] listOfBoundWords() {
    return new String[]{};
  }

  @Override
  public ArrayList<ZPEComment> listOfComments() {
    ArrayList<ZPEComment> output = new ArrayList<>();

    // Only // comments are recognised; each ends at a line feed, whatever the platform.
    output.add(new ZPEComment("//", "\n"));

    return output;
  }
}
