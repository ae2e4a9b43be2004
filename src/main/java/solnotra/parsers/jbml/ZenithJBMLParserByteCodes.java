package solnotra.parsers.jbml;

import solnotra.zpe.parser.Tokeniser;

/**
 * Token rules for the JBML parser: punctuation, '+' (joins values) and line breaks become symbols;
 * quoted text is a STRING, numbers are INTEGER or DOUBLE, true and false are BOOLEAN and any other
 * word is a WORD, which refers to an earlier key.
 */
public class ZenithJBMLParserByteCodes implements Tokeniser {

    static final byte LSQBR = 1;
    static final byte RSQBR = 2;
    static final byte EQUALS = 3;
    static final byte NEW_LINE = 4;
    static final byte WORD = 5;
    static final byte INTEGER = 6;
    static final byte DOUBLE = 7;
    static final byte STRING = 8;
    static final byte BOOLEAN = 9;
    static final byte COMMA = 10;
    static final byte COLON = 11;
    static final byte LBRACE = 12;
    static final byte RBRACE = 13;
    static final byte PLUS = 14;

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
            case ",":
                return COMMA;
            case ":":
                return COLON;
            case "{":
                return LBRACE;
            case "}":
                return RBRACE;
            case "+":
                return PLUS;
            case "true":
            case "false":
                return BOOLEAN;
            default:
                if (word.length() >= 2 && word.charAt(0) == '"') {
                    return STRING;
                }

                if (word.matches("-?\\d+")) {
                    return INTEGER;
                }

                if (word.matches("-?(\\d+\\.?\\d*|\\.\\d+)([eE]-?\\d+)?")) {
                    return DOUBLE;
                }

                return WORD;
        }
    }

    @Override
    public String symbolToString(int i) {
        switch (i) {
            case LSQBR:
                return "LSQBR";
            case RSQBR:
                return "RSQBR";
            case EQUALS:
                return "EQUALS";
            case NEW_LINE:
                return "NEW_LINE";
            case WORD:
                return "WORD";
            case INTEGER:
                return "INTEGER";
            case DOUBLE:
                return "DOUBLE";
            case STRING:
                return "STRING";
            case BOOLEAN:
                return "BOOLEAN";
            case COMMA:
                return "COMMA";
            case COLON:
                return "COLON";
            case LBRACE:
                return "LBRACE";
            case RBRACE:
                return "RBRACE";
            case PLUS:
                return "PLUS";
            default:
                return "!UNKNOWN!";
        }
    }

    @Override
    public String delimiterCharacters() {
        // Spaces split words, so a key never carries the spaces before its '='.
        return "[]=\n,:{}+ \t\r";
    }

    @Override
    public String quoteTypes() {
        return "\"";
    }

    @Override
    public String[] listOfWhitespaces() {
        return new String[]{" ", "\t", "\r"};
    }
}
