package solnotra.zpe.parser.v6;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.YASSTemplateCompiler;
import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The engine's token rules that the YASS compiler and template compiler rest on and that the
 * data-format parsers do not reach: operators, bound words, case, look-ahead, parseTo and the
 * program counter.
 */
class ZenithParsingEngineTest {

    /** A small language: keywords are code 1, other words 0, symbols their first character. */
    private static final Tokeniser LANGUAGE = new Tokeniser() {
        @Override
        public String delimiterCharacters() {
            return "=!<>-(); \n";
        }

        @Override
        public String[] listOfSubsequentCharacters() {
            return new String[]{"==", "===", "->", "<="};
        }

        @Override
        public ArrayList<ZPEComment> listOfComments() {
            ArrayList<ZPEComment> comments = new ArrayList<>();
            comments.add(new ZPEComment("//", "\n"));
            comments.add(new ZPEComment("/*", "*/"));
            return comments;
        }

        @Override
        public String[] listOfWhitespaces() {
            return new String[]{" ", "\n"};
        }

        @Override
        public String quoteTypes() {
            return "\"'";
        }

        @Override
        public byte stringToByteCode(String word) {
            return word.equals("if") ? 1 : word.length() > 0 && "=!<>-();\"'".indexOf(word.charAt(0)) >= 0
                    ? (byte) word.charAt(0) : 0;
        }

        @Override
        public String symbolToString(int i) {
            return "";
        }
    };

    private static List<String> words(ZenithParsingEngine engine) {
        List<String> words = new ArrayList<>();
        while (engine.getNextSymbol() != -2) {
            words.add(engine.getCurrentWord());
        }
        return words;
    }

    @Test
    void readsOperatorsQuotesCommentsAndCase() {
        ZenithParsingEngine engine = new ZenithParsingEngine(
                "IF $a===b->c <= 'it''s' /* x */ \"a\\\"b\\n\" // end\n!x \"open", true, LANGUAGE);

        assertEquals(List.of("if", "$a", "===", "b", "->", "c", "<=", "it", "s", "a\"b\n", "!", "x", "\"", "open"),
                words(engine));
        assertEquals(-2, engine.getCurrentSymbol());
        assertEquals("", engine.getCurrentWord());
        assertEquals(2, engine.getCurrentLine());

        ZenithParsingEngine raw = new ZenithParsingEngine("if 'a\\tb'", false, LANGUAGE);
        raw.disableEscapeCharacters(true);
        assertEquals(1, raw.getNextSymbol());
        assertEquals('\'', raw.getNextSymbol());
        assertEquals("a\\tb", raw.getCurrentWord());
        assertEquals("'a\\tb'", raw.getCurrentWord(false));
        assertEquals(" ", raw.getWhitespace());
    }

    @Test
    void looksAheadAndParsesToASymbolWithoutLosingPosition() {
        ZenithParsingEngine engine = new ZenithParsingEngine("if (a /* x */ b) rest\nmore", false, LANGUAGE);

        assertTrue(engine.hasNext());
        engine.getNextSymbol();
        assertEquals(2, engine.getProgramCounter());
        assertEquals('(', engine.peekAhead());
        assertEquals("a", engine.peekAheadWord(2));
        assertEquals(1, engine.getCurrentSymbol());
        engine.getNextSymbol();
        assertEquals("a /* x */ b", engine.parseTo((byte) ')'));
        assertEquals(')', engine.getCurrentSymbol());
        engine.setProgramCounter(engine.getProgram().indexOf("more"));
        engine.getNextSymbol();
        assertEquals("more", engine.getCurrentWord());
        assertEquals(2, engine.getCurrentLine());
        engine.getNextSymbol();
        assertFalse(engine.hasNext());
        assertFalse(new ZenithParsingEngine(" \n", false, LANGUAGE).hasNext());
    }

    @Test
    void templateTokensSplitAtBoundWordsAndKeepInnerSpaces() {
        ZenithParsingEngine engine = new ZenithParsingEngine("Hi there{{ $name }}x$y",
                false, new YASSTemplateCompiler.TemplateByteCodes());

        assertEquals(List.of("Hi there", "{", "{", "$", "name ", "}", "}", "x", "$", "y"), words(engine));
    }
}
