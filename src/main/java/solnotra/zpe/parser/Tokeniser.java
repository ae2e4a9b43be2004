package solnotra.zpe.parser;

import java.util.ArrayList;

/**
 * The rules a {@link solnotra.zpe.parser.v6.ZenithParsingEngine} reads a language by: which
 * characters split words, which strings are whitespace, quotes and comments, and how each word
 * maps to a byte code.
 */
public interface Tokeniser {

    /**
     * Characters that end a word and each form a token of their own (unless they are also listed as
     * whitespace, which is skipped). Whitespace that is not listed here stays inside a word.
     */
    String delimiterCharacters();

    /**
     * Strings that form a token of their own wherever they appear, even bound to the characters of
     * a word, e.g. {@code "$"} splits {@code "a$b"} into {@code a}, {@code $} and {@code b}. None
     * unless overridden.
     */
    default String[] listOfBoundWords() {
        return new String[0];
    }

    /**
     * The comments, each skipped from its opening string through its closing string (or to the end
     * of the input) wherever a token could start. None unless overridden.
     */
    default ArrayList<ZPEComment> listOfComments() {
        return new ArrayList<>();
    }

    /**
     * Whole multi-character operators, such as {@code "=="} or {@code "->"}; where a token starts,
     * the longest one found is read as one token instead of single delimiter characters. None
     * unless overridden.
     */
    default String[] listOfSubsequentCharacters() {
        return new String[0];
    }

    /**
     * Strings skipped before a token; the engine keeps them as the token's whitespace.
     */
    String[] listOfWhitespaces();

    /**
     * The quote characters (may be null): each one that starts a token opens a quoted string closed
     * by the same character, so a string such as {@code "~~"} or {@code "\"'"} both work.
     */
    String quoteTypes();

    /**
     * Maps a word to its byte code. A quoted string arrives with its quotes.
     */
    byte stringToByteCode(String word);

    /**
     * The name of a byte code, for messages.
     */
    String symbolToString(int i);
}
