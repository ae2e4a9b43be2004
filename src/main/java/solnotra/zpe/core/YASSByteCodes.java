package solnotra.zpe.core;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The YASS byte-code table: one number space shared by the tokens of the YASS tokeniser, the IAST
 * node types and the declared/runtime type codes. The numbers are fixed by the code that reads
 * the trees; the names are what {@link #symbolToString(int)} prints (compiler messages, byte-code
 * dumps, tree dumps), and every code without a name prints "UNUSED".
 *
 * <p>Decisions taken here (the interpreter and the other readers agree with them):</p>
 * <ul>
 * <li>The scope bytes carry the scope keywords: 0 PROTECTED, 1 PRIVATE, 2 PUBLIC.</li>
 * <li>Punctuation that never becomes a node takes free codes: 17 RBRA, 26 LSQBR, 27 RSQBR,
 * 29 LBRACE, 50 RBRACE, 51 COMMA, 53 COLON, 54 SEMI_COLON; "(" shares 18 (LBRA, the bracket node).</li>
 * <li>Keywords without a node of their own take free codes: 68 END, 76 THEN, 92 AS, 98 IN, 100 BY,
 * 107 CATCH, 108 LOOP, 109 WHERE, 116 SELECT, 117 OF, -21 NAMESPACE, -23 DECLARE (var, define,
 * declare), -24 FINALLY, -35 CREATE, -36 BE, -37 ONLINE, -38 DIRECTIVE (@directive, @compile).</li>
 * <li>The codes whose name the readers do not give are named -12 TYPE_ALIAS, -10 NAMED_ARGUMENT,
 * 19 NO_OPERATION, 20 SKIPPED, 28 OTHERWISE, 69 EMPTY_STATEMENT, 78 HEX_NUMBER, 79 OCTAL_NUMBER,
 * 80 BINARY_NUMBER, 106 NAME.</li>
 * <li>Strings are quoted with double or single quotes alike ({@link #quoteTypes()}); a
 * {@code #breakpoint#} word is a token and {@code #} starts no comment.</li>
 * <li>Words: a word starting with "$" or "@@" (a web page global) is VARIABLE (4), a quoted word STRING (8), an integer
 * INTEGER (5), a decimal DECIMAL (6), any other name FUNCTION_CALL (3, an identifier); an
 * unknown symbol is NO_TYPE (-1). End of input is END_OF_INPUT (-2).</li>
 * </ul>
 */
public class YASSByteCodes implements Tokeniser {

    public static final byte REPEAT = -34, ENUMERATOR = -33, ENUM = -32, STATIC = -31, IMPLEMENTS = -30,
            INTERFACE = -29, ORDERED_MAP_TYPE = -28, FLOOR_DIVIDE = -27, IS_TYPE = -26, QUERY = -25,
            FINALLY = -24, DECLARE = -23, TEST = -22, NAMESPACE = -21, BLOCK = -20, LABEL = -19,
            GOTO = -18, MODULE = -17, TEMPLATE = -16, TYPE = -15, BREAKPOINT = -14, TYPED_PARAMETER = -13,
            TYPE_ALIAS = -12, CAST = -11, NAMED_ARGUMENT = -10, EXPRESSION = -9, LOGICAL_EXPRESSION = -8,
            VARIADIC = -7, ARGUMENTS = -6, PARAMETERS = -5, NULL = -4, UNDEFINED = -3, END_OF_INPUT = -2,
            NO_TYPE = -1, CREATE = -35, BE = -36, ONLINE = -37, DIRECTIVE = -38;

    public static final byte PROTECTED = 0, PRIVATE = 1, PUBLIC = 2, FUNCTION_CALL = 3, VARIABLE = 4,
            INTEGER = 5, DECIMAL = 6, BOOLEAN = 7, STRING = 8, OBJECT = 9, LIST = 10, MAP = 11,
            FUNCTION = 12, EMPTY = 13, IS_SET = 14, UNSET = 15, ASSIGN = 16, RBRA = 17, LBRA = 18,
            NO_OPERATION = 19, SKIPPED = 20, IF = 21, ELSE = 22, ELSEIF = 23, WHEN = 24, IS = 25,
            LSQBR = 26, RSQBR = 27, OTHERWISE = 28, LBRACE = 29, WHILE = 30, UNTIL = 31, FOR = 32,
            FOR_TO = 33, EQUAL = 34, NOT_EQUAL = 35, GREATER_THAN = 36, LESS_THAN = 37,
            GREATER_THAN_OR_EQUAL = 38, LESS_THAN_OR_EQUAL = 39, EXACTLY_EQUAL = 40,
            EXACTLY_NOT_EQUAL = 41, AND = 42, OR = 43, POST_INCREMENT = 44, PRE_INCREMENT = 45,
            POST_DECREMENT = 46, PRE_DECREMENT = 47, PLUS_ASSIGN = 48, MINUS_ASSIGN = 49, RBRACE = 50,
            COMMA = 51, DO = 52, COLON = 53, SEMI_COLON = 54, PLUS = 55, MULTIPLY = 56, MINUS = 57,
            DIVIDE = 58, MODULO = 59, POWER = 60, FOR_EACH = 61, DECLARED_TYPE = 62, STRUCTURE = 64,
            NEW = 65, POINTER = 66, DOT = 67, END = 68, EMPTY_STATEMENT = 69, THIS = 70, CALL = 71,
            DOCUMENTATION = 72, TERNARY = 73, SLICE = 74, TRY = 75, THEN = 76, CONCATENATE = 77,
            HEX_NUMBER = 78, OCTAL_NUMBER = 79, BINARY_NUMBER = 80, INCLUDE = 81, IMPORT = 82,
            ARROW = 83, RETURN = 84, BREAK = 85, NOT = 86, REFERENCE = 87, INDEX = 88,
            DESTRUCTURE = 89, TUPLE = 90, NEGATIVE = 91, AS = 92, ASSERT = 93, INHERITS = 94,
            COUNT = 95, ALTERNATIVE = 96, TO = 97, IN = 98, INLINE_DOCUMENT = 99, BY = 100, MATCH = 101,
            MULTIPLY_ASSIGN = 102, DIVIDE_ASSIGN = 103, POWER_ASSIGN = 104, LET = 105, NAME = 106,
            CATCH = 107, LOOP = 108, WHERE = 109, RECORD = 110, RECORD_FIELD = 111,
            STATIC_FUNCTION = 112, SCOPE_RESOLUTION = 113, GLOBAL = 114, RANGE = 115, SELECT = 116,
            OF = 117, MIXED_TYPE = 118, STRING_TYPE = 119, NUMBER_TYPE = 120, BOOLEAN_TYPE = 121,
            LIST_TYPE = 122, MAP_TYPE = 123, FUNCTION_TYPE = 124, OBJECT_TYPE = 125,
            RETURN_OBJECT_TYPE = 126, PRINT = 127;

    private static final String[] NAMES = new String[256];
    private static final Map<String, Byte> WORDS = new HashMap<>();

    static {
        Object[] names = {
            REPEAT, "REPEAT", ENUMERATOR, "ENUMERATOR", ENUM, "ENUM", STATIC, "STATIC", IMPLEMENTS, "IMPLEMENTS",
            INTERFACE, "INTERFACE", ORDERED_MAP_TYPE, "ORDERED_MAP_TYPE", FLOOR_DIVIDE, "FLOOR_DIVIDE",
            IS_TYPE, "IS_TYPE", QUERY, "QUERY", FINALLY, "FINALLY", DECLARE, "DECLARE", TEST, "TEST",
            NAMESPACE, "NAMESPACE", BLOCK, "BLOCK", LABEL, "LABEL", GOTO, "GOTO", MODULE, "MODULE",
            TEMPLATE, "TEMPLATE", TYPE, "TYPE", BREAKPOINT, "BREAKPOINT", TYPED_PARAMETER, "TYPED_PARAMETER",
            TYPE_ALIAS, "TYPE_ALIAS", CAST, "CAST", NAMED_ARGUMENT, "NAMED_ARGUMENT", EXPRESSION, "EXPRESSION",
            LOGICAL_EXPRESSION, "LOGICAL_EXPRESSION", VARIADIC, "VARIADIC", ARGUMENTS, "ARGUMENTS",
            PARAMETERS, "PARAMETERS", NULL, "NULL", UNDEFINED, "UNDEFINED", END_OF_INPUT, "END_OF_INPUT",
            NO_TYPE, "NO_TYPE", CREATE, "CREATE", BE, "BE", ONLINE, "ONLINE", DIRECTIVE, "DIRECTIVE",
            PROTECTED, "PROTECTED", PRIVATE, "PRIVATE", PUBLIC, "PUBLIC", FUNCTION_CALL, "FUNCTION_CALL",
            VARIABLE, "VARIABLE", INTEGER, "INTEGER", DECIMAL, "DECIMAL", BOOLEAN, "BOOLEAN", STRING, "STRING",
            OBJECT, "OBJECT", LIST, "LIST", MAP, "MAP", FUNCTION, "FUNCTION", EMPTY, "EMPTY", IS_SET, "IS_SET",
            UNSET, "UNSET", ASSIGN, "ASSIGN", RBRA, "RBRA", LBRA, "LBRA", NO_OPERATION, "NO_OPERATION",
            SKIPPED, "SKIPPED", IF, "IF", ELSE, "ELSE", ELSEIF, "ELSEIF", WHEN, "WHEN", IS, "IS",
            LSQBR, "LSQBR", RSQBR, "RSQBR", OTHERWISE, "OTHERWISE", LBRACE, "LBRACE", WHILE, "WHILE",
            UNTIL, "UNTIL", FOR, "FOR", FOR_TO, "FOR_TO", EQUAL, "EQUAL", NOT_EQUAL, "NOT_EQUAL",
            GREATER_THAN, "GREATER_THAN", LESS_THAN, "LESS_THAN", GREATER_THAN_OR_EQUAL, "GREATER_THAN_OR_EQUAL",
            LESS_THAN_OR_EQUAL, "LESS_THAN_OR_EQUAL", EXACTLY_EQUAL, "EXACTLY_EQUAL",
            EXACTLY_NOT_EQUAL, "EXACTLY_NOT_EQUAL", AND, "AND", OR, "OR", POST_INCREMENT, "POST_INCREMENT",
            PRE_INCREMENT, "PRE_INCREMENT", POST_DECREMENT, "POST_DECREMENT", PRE_DECREMENT, "PRE_DECREMENT",
            PLUS_ASSIGN, "PLUS_ASSIGN", MINUS_ASSIGN, "MINUS_ASSIGN", RBRACE, "RBRACE", COMMA, "COMMA",
            DO, "DO", COLON, "COLON", SEMI_COLON, "SEMI_COLON", PLUS, "PLUS", MULTIPLY, "MULTIPLY",
            MINUS, "MINUS", DIVIDE, "DIVIDE", MODULO, "MODULO", POWER, "POWER", FOR_EACH, "FOR_EACH",
            DECLARED_TYPE, "DECLARED_TYPE", STRUCTURE, "STRUCTURE", NEW, "NEW", POINTER, "POINTER", DOT, "DOT",
            END, "END", EMPTY_STATEMENT, "EMPTY_STATEMENT", THIS, "THIS", CALL, "CALL",
            DOCUMENTATION, "DOCUMENTATION", TERNARY, "TERNARY", SLICE, "SLICE", TRY, "TRY", THEN, "THEN",
            CONCATENATE, "CONCATENATE", HEX_NUMBER, "HEX_NUMBER", OCTAL_NUMBER, "OCTAL_NUMBER",
            BINARY_NUMBER, "BINARY_NUMBER", INCLUDE, "INCLUDE", IMPORT, "IMPORT", ARROW, "ARROW",
            RETURN, "RETURN", BREAK, "BREAK", NOT, "NOT", REFERENCE, "REFERENCE", INDEX, "INDEX",
            DESTRUCTURE, "DESTRUCTURE", TUPLE, "TUPLE", NEGATIVE, "NEGATIVE", AS, "AS", ASSERT, "ASSERT",
            INHERITS, "INHERITS", COUNT, "COUNT", ALTERNATIVE, "ALTERNATIVE", TO, "TO", IN, "IN",
            INLINE_DOCUMENT, "INLINE_DOCUMENT", BY, "BY", MATCH, "MATCH", MULTIPLY_ASSIGN, "MULTIPLY_ASSIGN",
            DIVIDE_ASSIGN, "DIVIDE_ASSIGN", POWER_ASSIGN, "POWER_ASSIGN", LET, "LET", NAME, "NAME",
            CATCH, "CATCH", LOOP, "LOOP", WHERE, "WHERE", RECORD, "RECORD", RECORD_FIELD, "RECORD_FIELD",
            STATIC_FUNCTION, "STATIC_FUNCTION", SCOPE_RESOLUTION, "SCOPE_RESOLUTION", GLOBAL, "GLOBAL",
            RANGE, "RANGE", SELECT, "SELECT", OF, "OF", MIXED_TYPE, "MIXED_TYPE", STRING_TYPE, "STRING_TYPE",
            NUMBER_TYPE, "NUMBER_TYPE", BOOLEAN_TYPE, "BOOLEAN_TYPE", LIST_TYPE, "LIST_TYPE",
            MAP_TYPE, "MAP_TYPE", FUNCTION_TYPE, "FUNCTION_TYPE", OBJECT_TYPE, "OBJECT_TYPE",
            RETURN_OBJECT_TYPE, "RETURN_OBJECT_TYPE", PRINT, "PRINT"
        };
        for (int i = 0; i < names.length; i += 2) {
            NAMES[((Byte) names[i]) + 128] = (String) names[i + 1];
        }
        Object[] words = {
            "repeat", REPEAT, "enumerator", ENUMERATOR, "enum", ENUM, "static", STATIC,
            "implements", IMPLEMENTS, "interface", INTERFACE, "div", FLOOR_DIVIDE, "from", QUERY,
            "finally", FINALLY, "var", DECLARE, "define", DECLARE, "declare", DECLARE, "test", TEST,
            "namespace", NAMESPACE, "block", BLOCK, "label", LABEL, "goto", GOTO, "module", MODULE,
            "type", TYPE, "typeof", TYPE, "#breakpoint#", BREAKPOINT, "cast", CAST, "...", VARIADIC,
            "null", NULL, "NULL", NULL, "undefined", UNDEFINED, "create", CREATE, "be", BE, "online", ONLINE,
            "@directive", DIRECTIVE, "@compile", DIRECTIVE, "protected", PROTECTED, "private", PRIVATE,
            "public", PUBLIC, "true", BOOLEAN, "false", BOOLEAN, "function", FUNCTION, "empty", EMPTY,
            "is_set", IS_SET, "unset", UNSET, "=", ASSIGN, ")", RBRA, "(", LBRA, "if", IF, "else", ELSE,
            "elseif", ELSEIF, "when", WHEN, "switch", WHEN, "is", IS, "case", IS, "[", LSQBR, "]", RSQBR,
            "otherwise", OTHERWISE, "default", OTHERWISE, "{", LBRACE, "while", WHILE, "until", UNTIL,
            "for", FOR, "==", EQUAL, "!=", NOT_EQUAL, ">", GREATER_THAN, "<", LESS_THAN,
            ">=", GREATER_THAN_OR_EQUAL, "<=", LESS_THAN_OR_EQUAL, "===", EXACTLY_EQUAL,
            "!==", EXACTLY_NOT_EQUAL, "and", AND, "&&", AND, "or", OR, "||", OR, "++", POST_INCREMENT,
            "--", POST_DECREMENT, "+=", PLUS_ASSIGN, "-=", MINUS_ASSIGN, "}", RBRACE, ",", COMMA, "do", DO,
            ":", COLON, ";", SEMI_COLON, "+", PLUS, "*", MULTIPLY, "-", MINUS, "/", DIVIDE, "%", MODULO,
            "^", POWER, "each", FOR_EACH, "structure", STRUCTURE, "class", STRUCTURE, "new", NEW,
            "->", POINTER, ".", DOT, "end", END, "this", THIS, "super", THIS, "@doc", DOCUMENTATION,
            "@author", DOCUMENTATION, "@date", DOCUMENTATION, "?", TERNARY, "try", TRY, "then", THEN,
            "&", CONCATENATE, "include", INCLUDE, "includes", INCLUDE, "import", IMPORT, "=>", ARROW,
            "return", RETURN, "break", BREAK, "not", NOT, "!", NOT, "as", AS, "assert", ASSERT,
            "inherits", INHERITS, "count", COUNT, "??", ALTERNATIVE, "to", TO, "in", IN, "by", BY,
            "match", MATCH, "matcher", MATCH, "*=", MULTIPLY_ASSIGN, "/=", DIVIDE_ASSIGN, "^=", POWER_ASSIGN,
            "let", LET, "catch", CATCH, "loop", LOOP, "where", WHERE, "record", RECORD, "::", SCOPE_RESOLUTION,
            "global", GLOBAL, "select", SELECT, "of", OF, "mixed", MIXED_TYPE, "string", STRING_TYPE,
            "number", NUMBER_TYPE, "boolean", BOOLEAN_TYPE, "list", LIST_TYPE, "map", MAP_TYPE,
            "fn", FUNCTION_TYPE, "object", OBJECT_TYPE, "print", PRINT
        };
        for (int i = 0; i < words.length; i += 2) {
            WORDS.put((String) words[i], (Byte) words[i + 1]);
        }
    }

    /**
     * Creates the table; it holds no state of its own.
     */
    public YASSByteCodes() {
    }

    /**
     * The punctuation characters that end a word and form tokens of their own.
     */
    public String delimiterCharacters() {
        return "()[]{},;:.+-*/%^=!<>&|? \t\r\n";
    }

    /**
     * No YASS word is bound inside other characters.
     */
    public String[] listOfBoundWords() {
        return new String[0];
    }

    /**
     * Line comments with // and block comments with slash-star.
     */
    public ArrayList<ZPEComment> listOfComments() {
        ArrayList<ZPEComment> comments = new ArrayList<>();
        comments.add(new ZPEComment("//", "\n"));
        comments.add(new ZPEComment("/*", "*/"));
        return comments;
    }

    /**
     * The operators of two and three characters.
     */
    public String[] listOfSubsequentCharacters() {
        return new String[]{"===", "!==", "...", "==", "!=", "<=", ">=", "++", "--", "+=", "-=", "*=", "/=",
            "^=", "->", "::", "=>", "??", "&&", "||"};
    }

    /**
     * Spaces, tabs and line breaks.
     */
    public String[] listOfWhitespaces() {
        return new String[]{" ", "\t", "\r", "\n", System.lineSeparator()};
    }

    /**
     * The quote characters: a string opens with a double or a single quote and closes with the
     * same character (the engine reads every character listed here as a quote).
     */
    public String quoteTypes() {
        return "\"'";
    }

    /**
     * The code of a word: a keyword or symbol (keywords are lower case; NULL is also null), else a
     * variable, string, number or identifier code.
     */
    public byte stringToByteCode(String word) {
        if (word == null || word.isEmpty()) {
            return NO_TYPE;
        }
        Byte code = WORDS.get(word);
        if (code != null) {
            return code;
        }
        char first = word.charAt(0);
        if (first == '$' || word.startsWith("@@")) {
            return VARIABLE;
        }
        if (first == '"' || first == '\'') {
            return STRING;
        }
        if (Character.isDigit(first)) {
            if (word.matches("[0-9]+|0[xX][0-9a-fA-F]+")) {
                return INTEGER;
            }
            return word.matches("[0-9]+(\\.[0-9]+)?([eE][0-9]+)?") ? DECIMAL : NO_TYPE;
        }
        if (Character.isLetter(first) || first == '_') {
            return FUNCTION_CALL;
        }
        return NO_TYPE;
    }

    /**
     * The name of a code, or "UNUSED" for a code without a meaning.
     */
    public String symbolToString(int i) {
        if (i < -128 || i > 127) {
            return "UNUSED";
        }
        String name = NAMES[i + 128];
        return name == null ? "UNUSED" : name;
    }
}
