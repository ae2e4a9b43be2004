/*
 * Tells the parsing engine how to split YAML into tokens. Each of ':', ',', '[', ']', '{', '}',
 * '#', "\n" and "\r" is a delimiter with its own byte code, and any other word is TEXT. Spaces and
 * tabs are whitespace, single and double quotes are the quote types, and the lists of comments,
 * bound words and subsequent characters are empty.
 */
package solnotra.parsers.yaml;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;

class ZenithYAMLParserByteCodes implements Tokeniser {

  static final byte TEXT = 0;

  static final byte COLON = 1;

  static final byte COMMA = 2;

  static final byte LSQUARE = 3;

  static final byte RSQUARE = 4;

  static final byte LBRACE = 5;

  static final byte RBRACE = 6;

  static final byte HASH = 7;

  static final byte END_OF_LINE = 8;

  @Override
  public byte stringToByteCode(String word) {
    switch (word) {
      case ":":
        return COLON;
      case ",":
        return COMMA;
      case "[":
        return LSQUARE;
      case "]":
        return RSQUARE;
      case "{":
        return LBRACE;
      case "}":
        return RBRACE;
      case "#":
        return HASH;
      // Both break characters share one code, and the YAML parser then looks at the word text to
      // decide which of them ends a line.
      case "\n":
      case "\r":
        return END_OF_LINE;
      default:
        return TEXT;
    }
  }

  @Override
  public String symbolToString(int symbol) {
    switch (symbol) {
      case TEXT:
        return "TEXT";
      case COLON:
        return "COLON";
      case COMMA:
        return "COMMA";
      case LSQUARE:
        return "LSQUARE";
      case RSQUARE:
        return "RSQUARE";
      case LBRACE:
        return "LBRACE";
      case RBRACE:
        return "RBRACE";
      case HASH:
        return "HASH";
      case END_OF_LINE:
        return "END_OF_LINE";
      default:
        return "!UNKNOWN!";
    }
  }

  @Override
  public String delimiterCharacters() {
    return ":,[]{}#\n\r";
  }

  @Override
  public String quoteTypes() {
    return "\"'";
  }

  @Override
  public String[] listOfSubsequentCharacters() {
    return new String[]{};
  }

  @Override
  public String[] listOfBoundWords() {
    return new String[]{};
  }

  @Override
  public String[] listOfWhitespaces() {
    return new String[]{" ", "\t"};
  }

  /**
   * With no comment styles listed, '#' reaches the YAML parser as a HASH token, and that parser
   * decides where a comment starts.
   */
  @Override
  public ArrayList<ZPEComment> listOfComments() {
    return new ArrayList<>();
  }
}
