package solnotra.parsers.html;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;

/**
 * Token rules for the HTML parser: the characters of tags become symbols, whitespace splits words
 * and anything else is TEXT. Comments are skipped; other declarations start with BANG.
 */
public class ZenithHTMLParserByteCodes implements Tokeniser {

    static final byte TEXT = 0;
    static final byte LESS_THAN = 1;
    static final byte GREATER_THAN = 2;
    static final byte EQUALS = 3;
    static final byte SLASH = 4;
    static final byte BANG = 5;

    @Override
    public byte stringToByteCode(String word) {
        switch (word) {
            case "<":
                return LESS_THAN;
            case ">":
                return GREATER_THAN;
            case "=":
                return EQUALS;
            case "/":
                return SLASH;
            case "!":
                return BANG;
            default:
                return TEXT;
        }
    }

    @Override
    public String symbolToString(int i) {
        switch (i) {
            case TEXT:
                return "TEXT";
            case LESS_THAN:
                return "LESS_THAN";
            case GREATER_THAN:
                return "GREATER_THAN";
            case EQUALS:
                return "EQUALS";
            case SLASH:
                return "SLASH";
            case BANG:
                return "BANG";
            default:
                return "!UNKNOWN!";
        }
    }

    @Override
    public String delimiterCharacters() {
        // Whitespace splits words so that a tag's name and attributes are separate tokens.
        return "<>=/! \t\n\r";
    }

    @Override
    public String quoteTypes() {
        return "\"'";
    }

    @Override
    public String[] listOfWhitespaces() {
        return new String[]{" ", "\t", "\n", "\r"};
    }

    @Override
    public ArrayList<ZPEComment> listOfComments() {
        ArrayList<ZPEComment> output = new ArrayList<>();
        output.add(new ZPEComment("<!--", "-->"));
        return output;
    }
}
