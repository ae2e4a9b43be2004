package solnotra.parsers.css;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;

/**
 * Token rules for the CSS parser: the punctuation of rules and declarations becomes symbols,
 * whitespace splits words and anything else is TEXT. Comments are skipped.
 */
public class ZenithCSSParserByteCodes implements Tokeniser {

    static final byte TEXT = 0;
    static final byte COLON = 1;
    static final byte SEMI_COLON = 2;
    static final byte LBRACE = 3;
    static final byte RBRACE = 4;

    @Override
    public byte stringToByteCode(String word) {
        switch (word) {
            case ":":
                return COLON;
            case ";":
                return SEMI_COLON;
            case "{":
                return LBRACE;
            case "}":
                return RBRACE;
            default:
                return TEXT;
        }
    }

    @Override
    public String symbolToString(int i) {
        switch (i) {
            case TEXT:
                return "TEXT";
            case COLON:
                return "COLON";
            case SEMI_COLON:
                return "SEMI_COLON";
            case LBRACE:
                return "LBRACE";
            case RBRACE:
                return "RBRACE";
            default:
                return "!UNKNOWN!";
        }
    }

    @Override
    public String delimiterCharacters() {
        // Whitespace splits words too, so a comment after a value starts a token of its own.
        return ":;{} \t\n\r\f";
    }

    @Override
    public String quoteTypes() {
        return "\"'";
    }

    @Override
    public String[] listOfWhitespaces() {
        return new String[]{" ", "\t", "\n", "\r", "\f"};
    }

    @Override
    public ArrayList<ZPEComment> listOfComments() {
        ArrayList<ZPEComment> output = new ArrayList<>();
        output.add(new ZPEComment("/*", "*/"));
        return output;
    }
}
