package solnotra.codeeditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The highlighting rules of a language and the tokeniser that applies them. The rules are line and
 * block comment markers, quote characters, the characters that start a variable, keywords with a
 * style each, and contextual keywords (a word styled only right after "context" and the context
 * separator, as in {@code Math::sqrt}).
 * <p>
 * {@link #tokenize(String)} cuts a text into spans that cover it exactly, in order, each with one
 * style; text no rule matches is {@link Style#PLAIN}. Words are runs of letters, digits, '_', '#'
 * and '@'. A model is not thread-safe; {@link #snapshot()} gives a copy a worker thread can use.
 */
public class CodeSyntaxModel {

    /** The style of a span. */
    public enum Style {
        PLAIN, COMMENT, STRING, KEYWORD, FUNCTION, VARIABLE, BOOLEAN, NULL, DOC, TYPE, SPECIAL
    }

    /** A run of text in one style. */
    public static class Span {
        private final Style style;
        private final int start;
        private final int length;

        Span(Style style, int start, int length) {
            this.style = style;
            this.start = start;
            this.length = length;
        }

        public Style getStyle() {
            return style;
        }

        public int getStart() {
            return start;
        }

        public int getLength() {
            return length;
        }
    }

    private String[] lineCommentMarkers = new String[0];
    private String blockCommentStart;
    private String blockCommentEnd;
    private String quoteDelimiters = "\"'";
    private String variableDelimiters = "";
    private String contextSeparator = "::";
    private final Map<String, Style> keywords = new HashMap<>();
    private final Map<String, Map<String, Style>> contextualKeywords = new HashMap<>();

    /**
     * Sets the markers that start a comment running to the end of the line.
     *
     * @param markers one marker (a String) or several (a String[])
     */
    public void setLineCommentMarkers(Object markers) {
        lineCommentMarkers = markers instanceof String[] array ? array.clone() : new String[]{(String) markers};
    }

    /**
     * Sets the markers of block comments, such as "/*" and "*&#47;".
     */
    public void setBlockCommentMarkers(String start, String end) {
        blockCommentStart = start;
        blockCommentEnd = end;
    }

    /**
     * Sets the characters that open a string; the same character closes it, and a backslash
     * escapes the next character.
     */
    public void setQuoteDelimiters(String delimiters) {
        quoteDelimiters = delimiters == null ? "" : delimiters;
    }

    /**
     * Sets the characters that start a variable name, such as "$".
     */
    public void setVariableDelimiters(String delimiters) {
        variableDelimiters = delimiters == null ? "" : delimiters;
    }

    public void clearKeywords() {
        keywords.clear();
    }

    public void clearContextualKeywords() {
        contextualKeywords.clear();
    }

    /**
     * Styles every whole word equal to the keyword.
     */
    public void addKeyword(String keyword, Style style) {
        keywords.put(keyword, style);
    }

    /**
     * Styles the keyword where it directly follows the context word and the context separator.
     */
    public void addContextualKeyword(String context, String keyword, Style style) {
        contextualKeywords.computeIfAbsent(context, k -> new HashMap<>()).put(keyword, style);
    }

    /**
     * Sets what joins a context word to its contextual keyword ("::" unless set).
     */
    public void setContextSeparator(String separator) {
        contextSeparator = separator;
    }

    /**
     * Copies the rules, so the copy can tokenise on another thread while this model changes.
     */
    public CodeSyntaxModel snapshot() {
        CodeSyntaxModel copy = new CodeSyntaxModel();
        copy.lineCommentMarkers = lineCommentMarkers.clone();
        copy.blockCommentStart = blockCommentStart;
        copy.blockCommentEnd = blockCommentEnd;
        copy.quoteDelimiters = quoteDelimiters;
        copy.variableDelimiters = variableDelimiters;
        copy.contextSeparator = contextSeparator;
        copy.keywords.putAll(keywords);
        contextualKeywords.forEach((context, words) -> copy.contextualKeywords.put(context, new HashMap<>(words)));
        return copy;
    }

    /**
     * Cuts the text into styled spans that cover it exactly.
     */
    public List<Span> tokenize(String text) {
        List<Span> spans = new ArrayList<>();
        int plainStart = 0;
        int i = 0;
        String previousWord = null;
        int previousWordEnd = -1;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = -1;
            Style style = null;
            String marker = lineCommentAt(text, i);
            if (marker != null) {
                end = text.indexOf('\n', i);
                end = end < 0 ? text.length() : end;
                style = Style.COMMENT;
            } else if (blockCommentStart != null && text.startsWith(blockCommentStart, i)) {
                end = text.indexOf(blockCommentEnd, i + blockCommentStart.length());
                end = end < 0 ? text.length() : end + blockCommentEnd.length();
                style = Style.COMMENT;
            } else if (quoteDelimiters.indexOf(c) >= 0) {
                end = i + 1;
                while (end < text.length() && text.charAt(end) != c && text.charAt(end) != '\n') {
                    end += text.charAt(end) == '\\' ? 2 : 1;
                }
                end = Math.min(text.length(), end);
                if (end < text.length() && text.charAt(end) == c) {
                    end++;
                }
                style = Style.STRING;
            } else if (variableDelimiters.indexOf(c) >= 0) {
                end = wordEnd(text, i + 1);
                style = Style.VARIABLE;
                // A variable can be the context of a contextual keyword, as in $app->title.
                previousWord = text.substring(i, end);
                previousWordEnd = end;
            } else if (isWordChar(c)) {
                end = wordEnd(text, i);
                String word = text.substring(i, end);
                Map<String, Style> inContext = previousWord == null ? null : contextualKeywords.get(previousWord);
                if (inContext != null && previousWordEnd + contextSeparator.length() == i
                        && text.startsWith(contextSeparator, previousWordEnd)) {
                    style = inContext.get(word);
                }
                if (style == null) {
                    style = keywords.get(word);
                }
                previousWord = word;
                previousWordEnd = end;
                if (style == null) {
                    i = end;
                    continue;
                }
            }
            if (style == null) {
                i++;
                continue;
            }
            if (plainStart < i) {
                spans.add(new Span(Style.PLAIN, plainStart, i - plainStart));
            }
            spans.add(new Span(style, i, end - i));
            i = end;
            plainStart = end;
        }
        if (plainStart < text.length()) {
            spans.add(new Span(Style.PLAIN, plainStart, text.length() - plainStart));
        }
        return spans;
    }

    private String lineCommentAt(String text, int index) {
        for (String marker : lineCommentMarkers) {
            if (!marker.isEmpty() && text.startsWith(marker, index)) {
                return marker;
            }
        }
        return null;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '@';
    }

    private static int wordEnd(String text, int from) {
        int end = from;
        while (end < text.length() && isWordChar(text.charAt(end))) {
            end++;
        }
        return end;
    }
}
