package solnotra.parsers.csv;

import solnotra.zpe.parser.Tokeniser;

/**
 * Token rules for the CSV parser: commas and line breaks become symbols and every field, quoted or
 * not, is a FIELD.
 */
public class ZenithCSVParserByteCodes implements Tokeniser {

    static final byte FIELD = 0;
    static final byte SEPARATOR = 11;
    static final byte NEW_LINE = 12;

    @Override
    public byte stringToByteCode(String word) {
        switch (word) {
            case ",":
                return SEPARATOR;
            case "\n":
                return NEW_LINE;
            default:
                return FIELD;
        }
    }

    @Override
    public String symbolToString(int i) {
        switch (i) {
            case FIELD:
                return "FIELD";
            case SEPARATOR:
                return "SEPARATOR";
            case NEW_LINE:
                return "NEW_LINE";
            default:
                return "!UNKNOWN!";
        }
    }

    @Override
    public String delimiterCharacters() {
        // The parser turns every line break into '\n' first.
        return ",\n";
    }

    @Override
    public String quoteTypes() {
        return "\"";
    }

    @Override
    public String[] listOfWhitespaces() {
        // Spaces before a field are dropped; spaces inside it are kept.
        return new String[]{" ", "\t"};
    }
}
