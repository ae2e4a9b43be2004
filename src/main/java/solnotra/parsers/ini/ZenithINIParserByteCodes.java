package solnotra.parsers.ini;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;

/**
 * Token rules for the INI parser: brackets, '=' and line breaks become symbols and anything else
 * is TEXT. Spaces stay inside keys, which the parser trims; lines starting with ';' or '#' are
 * comments.
 */
public class ZenithINIParserByteCodes implements Tokeniser {

    static final byte TEXT = 0;
    static final byte LSQBR = 1;
    static final byte RSQBR = 2;
    static final byte EQUALS = 3;
    static final byte NEW_LINE = 4;

    @Override
    public byte stringToByteCode(String word) {
        switch (word) {
            case "[":
                return LSQBR;
            case "]":
                return RSQBR;
            case "=":
                return EQUALS;
            case "\n":
                return NEW_LINE;
            default:
                return TEXT;
        }
    }

    @Override
    public String symbolToString(int i) {
        switch (i) {
            case TEXT:
                return "TEXT";
            case LSQBR:
                return "LSQBR";
            case RSQBR:
                return "RSQBR";
            case EQUALS:
                return "EQUALS";
            case NEW_LINE:
                return "NEW_LINE";
            default:
                return "!UNKNOWN!";
        }
    }

    @Override
    public String delimiterCharacters() {
        return "[]=\n";
    }

    @Override
    public String quoteTypes() {
        // Values are taken as raw text up to the line end, so quotes have no meaning.
        return "";
    }

    @Override
    public String[] listOfWhitespaces() {
        // A '\r' of a CRLF line end is skipped, so the '\n' alone ends the line.
        return new String[]{" ", "\t", "\r"};
    }

    @Override
    public ArrayList<ZPEComment> listOfComments() {
        ArrayList<ZPEComment> output = new ArrayList<>();
        output.add(new ZPEComment(";", "\n"));
        output.add(new ZPEComment("#", "\n"));
        return output;
    }
}
