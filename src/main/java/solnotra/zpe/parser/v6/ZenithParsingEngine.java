package solnotra.zpe.parser.v6;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A generic tokeniser: it reads a program one token at a time by the rules of a {@link Tokeniser}
 * and gives each token's byte code, word and preceding whitespace. At the end of the input the
 * current symbol is -2 and the word is empty.
 * <p>
 * Where a token starts, whitespace and comments are skipped first. Then a token is, in this order:
 * a quoted string (its word keeps the quotes for {@link Tokeniser#stringToByteCode}); the longest
 * bound word or multi-character operator found there; a single delimiter character; or a word
 * running up to the next delimiter character or bound word. A quote character that is never closed
 * is read as a one-character token.
 */
public class ZenithParsingEngine {

    /** The symbol reported at the end of the input. */
    private static final byte END_OF_INPUT = -2;

    private final String program;
    private final boolean caseInsensitive;
    private final Tokeniser tokeniser;
    private final String delimiters;
    private final String quotes;
    private final String[] whitespaces;
    private final String[] boundWords;
    private final String[] operators;
    private final List<ZPEComment> comments;
    private boolean escapesDisabled = false;
    private boolean skipComments = true;

    private int programCounter = 0;
    private int lineAtCounter = 1;
    private int tokenStart = 0;
    private int tokenLine = 1;
    private boolean started = false;
    private byte currentSymbol = -1;
    private String currentWord = "";
    private String rawWord = "";
    private String whitespace = "";

    /**
     * @param program         the text to read
     * @param caseInsensitive whether words outside quotes are lower-cased before they are looked
     *                        up and returned
     * @param tokeniser       the rules of the language
     */
    public ZenithParsingEngine(String program, boolean caseInsensitive, Tokeniser tokeniser) {
        this.program = program == null ? "" : program;
        this.caseInsensitive = caseInsensitive;
        this.tokeniser = tokeniser;
        this.delimiters = orEmpty(tokeniser.delimiterCharacters());
        this.quotes = orEmpty(tokeniser.quoteTypes());
        this.whitespaces = orEmpty(tokeniser.listOfWhitespaces());
        this.boundWords = orEmpty(tokeniser.listOfBoundWords());
        this.operators = orEmpty(tokeniser.listOfSubsequentCharacters());
        ArrayList<ZPEComment> listed = tokeniser.listOfComments();
        this.comments = listed == null ? new ArrayList<>() : listed;
    }

    /** A copy at the same position, used to look ahead without moving this engine. */
    private ZenithParsingEngine(ZenithParsingEngine other) {
        program = other.program;
        caseInsensitive = other.caseInsensitive;
        tokeniser = other.tokeniser;
        delimiters = other.delimiters;
        quotes = other.quotes;
        whitespaces = other.whitespaces;
        boundWords = other.boundWords;
        operators = other.operators;
        comments = other.comments;
        escapesDisabled = other.escapesDisabled;
        skipComments = other.skipComments;
        programCounter = other.programCounter;
        lineAtCounter = other.lineAtCounter;
        tokenLine = other.tokenLine;
        started = other.started;
        currentSymbol = other.currentSymbol;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String[] orEmpty(String[] value) {
        return value == null ? new String[0] : value;
    }

    /**
     * With true, backslashes in quoted strings are kept as written instead of being decoded; a
     * backslash still stops the next character from closing the string.
     */
    public void disableEscapeCharacters(boolean disable) {
        escapesDisabled = disable;
    }

    /**
     * Moves to the next token.
     *
     * @return its byte code, or -2 at the end of the input
     */
    public byte getNextSymbol() {
        started = true;
        StringBuilder skipped = new StringBuilder();

        while (programCounter < program.length()) {
            ZPEComment comment = skipComments ? commentAt(programCounter) : null;

            if (comment != null) {
                int close = program.indexOf(comment.getEnd(), programCounter + comment.getStart().length());
                moveTo(close < 0 ? program.length() : close + comment.getEnd().length());
                continue;
            }

            String space = longestAt(programCounter, whitespaces);

            if (space == null) {
                break;
            }

            skipped.append(space);
            moveTo(programCounter + space.length());
        }

        whitespace = skipped.toString();
        tokenStart = programCounter;
        tokenLine = lineAtCounter;

        if (programCounter >= program.length()) {
            currentSymbol = END_OF_INPUT;
            currentWord = "";
            rawWord = "";
            return currentSymbol;
        }

        moveTo(endOfToken(programCounter));
        rawWord = program.substring(tokenStart, programCounter);

        if (isQuoted(rawWord)) {
            currentWord = unquote(rawWord);
            currentSymbol = tokeniser.stringToByteCode(rawWord);
        } else {
            currentWord = caseInsensitive ? rawWord.toLowerCase(Locale.ROOT) : rawWord;
            currentSymbol = tokeniser.stringToByteCode(currentWord);
        }

        return currentSymbol;
    }

    /** Where the token starting at {@code start} ends. */
    private int endOfToken(int start) {
        char first = program.charAt(start);

        if (quotes.indexOf(first) >= 0) {
            int close = closingQuote(start);

            if (close >= 0) {
                return close + 1;
            }

            return start + 1;
        }

        String bound = longestAt(start, boundWords);
        String operator = longestAt(start, operators);
        int length = Math.max(bound == null ? 0 : bound.length(), operator == null ? 0 : operator.length());

        if (length > 0) {
            return start + length;
        }

        if (delimiters.indexOf(first) >= 0) {
            return start + 1;
        }

        int end = start + 1;

        while (end < program.length() && delimiters.indexOf(program.charAt(end)) < 0
                && longestAt(end, boundWords) == null) {
            end++;
        }

        return end;
    }

    /** The index of the quote closing the string opened at {@code start}, or -1. */
    private int closingQuote(int start) {
        char quote = program.charAt(start);

        for (int index = start + 1; index < program.length(); index++) {
            char character = program.charAt(index);

            if (character == '\\') {
                index++;
            } else if (character == quote) {
                return index;
            }
        }

        return -1;
    }

    private boolean isQuoted(String word) {
        // A word that starts with a quote character is either a closed string or that one character.
        return word.length() >= 2 && quotes.indexOf(word.charAt(0)) >= 0;
    }

    /** The text between the quotes, with its escape sequences decoded unless they are disabled. */
    private String unquote(String word) {
        String inner = word.substring(1, word.length() - 1);

        if (escapesDisabled || inner.indexOf('\\') < 0) {
            return inner;
        }

        StringBuilder output = new StringBuilder();

        for (int index = 0; index < inner.length(); index++) {
            char character = inner.charAt(index);

            if (character != '\\' || index + 1 == inner.length()) {
                output.append(character);
                continue;
            }

            char escaped = inner.charAt(++index);

            switch (escaped) {
                case 'n' -> output.append('\n');
                case 't' -> output.append('\t');
                case 'r' -> output.append('\r');
                case 'b' -> output.append('\b');
                case 'f' -> output.append('\f');
                case '\\', '"', '\'', '/' -> output.append(escaped);
                case 'u' -> {
                    if (index + 4 < inner.length() && inner.substring(index + 1, index + 5).matches("[0-9a-fA-F]{4}")) {
                        output.append((char) Integer.parseInt(inner.substring(index + 1, index + 5), 16));
                        index += 4;
                    } else {
                        output.append('\\').append(escaped);
                    }
                }
                default -> output.append('\\').append(escaped);
            }
        }

        return output.toString();
    }

    private ZPEComment commentAt(int index) {
        for (ZPEComment comment : comments) {
            if (!comment.getStart().isEmpty() && program.startsWith(comment.getStart(), index)) {
                return comment;
            }
        }

        return null;
    }

    private String longestAt(int index, String[] candidates) {
        String found = null;

        for (String candidate : candidates) {
            if (!candidate.isEmpty() && program.startsWith(candidate, index)
                    && (found == null || candidate.length() > found.length())) {
                found = candidate;
            }
        }

        return found;
    }

    /** Moves the program counter forward, counting the lines passed. */
    private void moveTo(int index) {
        for (int position = programCounter; position < index; position++) {
            if (program.charAt(position) == '\n') {
                lineAtCounter++;
            }
        }

        programCounter = index;
    }

    public byte getCurrentSymbol() {
        return currentSymbol;
    }

    /** The whitespace skipped before the current token. */
    public String getWhitespace() {
        return whitespace;
    }

    /**
     * The current word: a quoted string without its quotes and with its escapes decoded, other
     * words lower-cased when the engine is case-insensitive.
     */
    public String getCurrentWord() {
        return currentWord;
    }

    /**
     * @param processed false for the word exactly as written in the program, quotes included
     * @return the current word
     */
    public String getCurrentWord(boolean processed) {
        return processed ? currentWord : rawWord;
    }

    /** The line, counted from 1, on which the current token starts. */
    public int getCurrentLine() {
        return tokenLine;
    }

    /** The byte code of the next token, without moving. */
    public byte peekAhead() {
        ZenithParsingEngine ahead = new ZenithParsingEngine(this);
        return ahead.getNextSymbol();
    }

    /**
     * The word of a token ahead, without moving.
     *
     * @param distance 1 for the next token, 2 for the one after it, and so on
     */
    public String peekAheadWord(int distance) {
        ZenithParsingEngine ahead = new ZenithParsingEngine(this);

        for (int step = 0; step < distance; step++) {
            ahead.getNextSymbol();
        }

        return ahead.getCurrentWord();
    }

    /**
     * Moves to the next token with the given byte code (or to the end of the input), comments
     * included as text, and returns the raw text passed over on the way.
     */
    public String parseTo(byte symbol) {
        int start = programCounter;
        skipComments = false;

        try {
            do {
                getNextSymbol();
            } while (currentSymbol != symbol && currentSymbol != END_OF_INPUT);
        } finally {
            skipComments = true;
        }

        return program.substring(start, tokenStart);
    }

    public String getProgram() {
        return program;
    }

    /** The position just past the current word. */
    public int getProgramCounter() {
        return programCounter;
    }

    /** Moves the reading position; the next token is read from there. */
    public void setProgramCounter(int position) {
        int target = Math.max(0, Math.min(position, program.length()));
        programCounter = 0;
        lineAtCounter = 1;
        moveTo(target);
    }

    public void setCurrentWord(String word) {
        currentWord = word;
        rawWord = word;
    }

    public void setCurrentSymbol(byte symbol) {
        currentSymbol = symbol;
    }

    /**
     * Whether a token is there to be used: before the first move, whether the input holds any
     * token; after it, whether the current symbol is not the end of the input.
     */
    public boolean hasNext() {
        if (!started) {
            return peekAhead() != END_OF_INPUT;
        }

        return currentSymbol != END_OF_INPUT;
    }
}
