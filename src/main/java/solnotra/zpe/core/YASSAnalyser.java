/*
 * Produces a sorted, deduplicated list of diagnostics for YASS source text by running up to two
 * passes chosen by Options. The compiler pass delegates to YASSCompiler.analyse and turns any
 * thrown error into one diagnostic at the parser's position. The block pass pairs opening keywords
 * with `end` lines using a stack. Each diagnostic carries a 1-based line and column and a
 * start/end character range clamped to the source. Compiler messages go through cleanMessage,
 * which rewrites internal token names and a legacy message shape into readable prose.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lightweight editor-facing analysis for YASS source.
 *
 * <p>The primary signal is the YASS compiler.  The optional block checks
 * ignore text inside strings, comments and escaped string sequences.</p>
 */
final class YASSAnalyser {

    /**
     * Finds the first "line N" in a compiler message; extractLine prefers that number over a line
     * computed from the offset.
     */
    private static final Pattern LINE_IN_MESSAGE = Pattern.compile("\\bline\\s+(\\d+)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Must match the whole message after whitespace collapsing and token renaming; the four groups
     * are context, line number, expected text and found text, which cleanMessage reassembles.
     */
    private static final Pattern LEGACY_SYNTAX_MESSAGE = Pattern.compile(
            "Syntax error found in compilation at `([^`]+)` on line (\\d+) when it expected (.+) but found (.+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * With default options only the compiler check runs, and no file name is attached.
     */
    public static AnalysisResult analyse(String code) {
        return analyse(code, null, Options.defaults());
    }

    public static AnalysisResult analyse(String code, String fileName) {
        return analyse(code, fileName, Options.defaults());
    }

    /**
     * Null code is treated as empty and null options as defaults. Block diagnostics are added
     * first, and List.sort is stable, so the block diagnostic is kept when both passes report the
     * same severity, line, column and message.
     */
    public static AnalysisResult analyse(String code, String fileName, Options options) {
        String source = code == null ? "" : code;
        Options opts = options == null ? Options.defaults() : options;
        List<YASSDiagnostic> diagnostics = new ArrayList<>();

        if (opts.runLightweightBlockChecks) {
            diagnostics.addAll(runLightweightBlockChecks(source, fileName));
        }
        if (opts.runCompilerCheck) {
            diagnostics.addAll(runCompilerCheck(source, fileName));
        }

        // Orders by line, then column, then message ignoring case, so results read top to bottom
        // regardless of which pass produced them.
        diagnostics.sort((a, b) -> {
            int lineCompare = Integer.compare(a.getLine(), b.getLine());
            if (lineCompare != 0) {
                return lineCompare;
            }
            int columnCompare = Integer.compare(a.getColumn(), b.getColumn());
            if (columnCompare != 0) {
                return columnCompare;
            }
            return a.getMessage().compareToIgnoreCase(b.getMessage());
        });

        return new AnalysisResult(Collections.unmodifiableList(deduplicate(diagnostics)));
    }

    /**
     * Any Throwable from compiler.analyse, including Errors, becomes a single ERROR one character
     * wide at the parser position; a null message falls back to the exception's simple class name.
     */
    private static List<YASSDiagnostic> runCompilerCheck(String source, String fileName) {
        YASSCompiler compiler = new YASSCompiler();
        try {
            return compiler.analyse(source, fileName);
        } catch (Throwable t) {
            List<YASSDiagnostic> diagnostics = new ArrayList<>();
            int offset = safeParserOffset(compiler, source);
            diagnostics.add(new YASSDiagnostic(
                    Severity.ERROR,
                    cleanMessage(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()),
                    fileName,
                    lineForOffset(source, offset),
                    columnForOffset(source, offset),
                    clamp(offset, 0, source.length()),
                    clamp(offset + 1, 0, source.length()),
                    "YASS-ANALYSER"));
            return diagnostics;
        }
    }

    /**
     * If the text just before the parser position equals the current word, the offset moves back
     * to that word's start. For "x = foo(" with the counter at 7 and word "foo", characters 4..7
     * match, so the offset becomes 4. A "line N" in the message takes precedence for the line; the
     * column always comes from the offset.
     */
    static YASSDiagnostic diagnosticFrom(CompileException exception, YASSCompiler compiler, String source, String fileName) {
        int offset = safeParserOffset(compiler, source);
        String token = (compiler != null && compiler.parser != null) ? compiler.parser.getCurrentWord() : null;
        if (token != null && offset >= token.length() && source.regionMatches(offset - token.length(), token, 0, token.length())) {
            // Step back over the current token when it ends at the parser
            // position; otherwise keep the raw parser position.
            offset -= token.length();
        }

        int line = extractLine(exception.getMessage(), source, offset);
        int column = columnForOffset(source, offset);
        // The range covers at least one character and at most the token, capped at the source end:
        // offset 4 with "foo" gives end 7, and with no current word gives end 5.
        int end = Math.min(source.length(), Math.max(offset + 1, offset + currentTokenLength(compiler)));

        return new YASSDiagnostic(
                Severity.ERROR,
                cleanMessage(exception.getMessage()),
                fileName,
                line,
                column,
                clamp(offset, 0, source.length()),
                clamp(end, 0, source.length()),
                "YASS-COMPILER");
    }

    /**
     * Uses the same step back over the token as diagnosticFrom, but always takes the line from the
     * offset and lets the caller choose severity, message and source label.
     */
    static YASSDiagnostic diagnosticAtCurrentToken(Severity severity, String message, YASSCompiler compiler, String source,
            String fileName, String diagnosticSource) {
        int offset = safeParserOffset(compiler, source);
        int tokenLength = currentTokenLength(compiler);
        String token = (compiler != null && compiler.parser != null) ? compiler.parser.getCurrentWord() : null;
        if (token != null && offset >= tokenLength
                && source.regionMatches(offset - tokenLength, token, 0, tokenLength)) {
            offset -= tokenLength;
        }

        int end = Math.min(source.length(), Math.max(offset + 1, offset + tokenLength));
        return new YASSDiagnostic(
                severity,
                cleanMessage(message),
                fileName,
                lineForOffset(source, offset),
                columnForOffset(source, offset),
                clamp(offset, 0, source.length()),
                clamp(end, 0, source.length()),
                diagnosticSource);
    }

    /**
     * Tracks the offset of each line's start by adding its length plus one for the separator, so
     * stored offsets point into the original source.
     */
    private static List<YASSDiagnostic> runLightweightBlockChecks(String source, String fileName) {
        List<YASSDiagnostic> diagnostics = new ArrayList<>();
        Deque<Block> blocks = new ArrayDeque<>();

        // A limit of -1 keeps trailing empty strings, so a final newline still produces a last,
        // empty line.
        String[] lines = source.split("\\R", -1);
        int offset = 0;
        for (int i = 0; i < lines.length; i++) {
            int lineNumber = i + 1;
            String rawLine = lines[i];
            // Strings and comments are blanked before matching, so keywords inside them neither
            // open nor close blocks; trimming lets keyword checks look at the start of the
            // statement.
            String line = stripStringsAndComments(rawLine).trim();
            String lower = line.toLowerCase(Locale.ROOT);
            // Blank and comment-only lines are skipped, but their length still advances the
            // offset.
            if (lower.isEmpty()) {
                offset += rawLine.length() + 1;
                continue;
            }

            // Only the first word is inspected, so a line such as "else if" is not an opener. A
            // line with both braces is treated as a complete block and is not pushed.
            String opener = openerForLine(lower);
            if (opener != null && !isSingleLineBraceBlock(lower)) {
                int col = firstNonWhitespaceColumn(rawLine);
                // The column is 1-based, hence the minus one when turning it into an offset from
                // the line start.
                blocks.push(new Block(opener, lineNumber, col, offset + Math.max(0, col - 1)));
            }

            // Openers and `end` are both judged by the first word, so at most one of these
            // branches acts on a given line.
            EndToken end = endTokenForLine(lower);
            if (end != null) {
                if (blocks.isEmpty()) {
                    diagnostics.add(new YASSDiagnostic(Severity.ERROR,
                            "Unexpected `" + end.getText() + "` with no matching opening block.",
                            fileName, lineNumber, firstNonWhitespaceColumn(rawLine), offset + Math.max(0, firstNonWhitespaceColumn(rawLine) - 1),
                            offset + Math.min(rawLine.length(), firstNonWhitespaceColumn(rawLine) - 1 + end.getText().length()),
                            "YASS-BLOCKS"));
                } else {
                    // The block is popped even on a mismatch, so it is not also reported as
                    // missing. For example, "if" closed by "end while" gives "Expected `end if`
                    // before `end while`."
                    Block open = blocks.pop();
                    if (!end.matches(open.getKind())) {
                        diagnostics.add(new YASSDiagnostic(Severity.ERROR,
                                "Expected `end " + open.getKind() + "` before `" + end.getText() + "`.",
                                fileName, lineNumber, firstNonWhitespaceColumn(rawLine), offset + Math.max(0, firstNonWhitespaceColumn(rawLine) - 1),
                                offset + Math.min(rawLine.length(), firstNonWhitespaceColumn(rawLine) - 1 + end.getText().length()),
                                "YASS-BLOCKS"));
                    }
                }
            }

            offset += rawLine.length() + 1;
        }

        // Blocks still open at the end are reported innermost first; the later sort puts them back
        // in line order. Each range spans the keyword's length from the block's offset.
        while (!blocks.isEmpty()) {
            Block open = blocks.pop();
            diagnostics.add(new YASSDiagnostic(Severity.ERROR,
                    "Missing `end " + open.getKind() + "` for block opened here.",
                    fileName, open.getLine(), open.getColumn(), open.getOffset(), Math.min(source.length(), open.getOffset() + open.getKind().length()),
                    "YASS-BLOCKS"));
        }

        return diagnostics;
    }

    /**
     * Each keyword must stand as a whole word at the start of the line, so the order of these
     * checks does not change the result.
     */
    private static String openerForLine(String lower) {
        if (startsWithWord(lower, "if")) {
            return "if";
        }
        if (startsWithWord(lower, "for")) {
            return "for";
        }
        if (startsWithWord(lower, "while")) {
            return "while";
        }
        if (startsWithWord(lower, "function")) {
            return "function";
        }
        if (startsWithWord(lower, "structure")) {
            return "structure";
        }
        if (startsWithWord(lower, "class")) {
            return "class";
        }
        if (startsWithWord(lower, "module")) {
            return "module";
        }
        if (startsWithWord(lower, "match")) {
            return "match";
        }
        return null;
    }

    /**
     * The kind is the leading identifier characters after "end", so "end if;" yields text "end if"
     * and kind "if", and a bare "end" yields a null kind.
     */
    private static EndToken endTokenForLine(String lower) {
        if (!startsWithWord(lower, "end")) {
            return null;
        }
        String rest = lower.substring(3).trim();
        if (rest.isEmpty()) {
            return new EndToken("end", null);
        }

        String kind = firstWord(rest);
        return new EndToken("end " + kind, kind);
    }

    /**
     * Matches only a whole-word prefix: "if(" counts for "if" but "iffy" does not. Underscore and
     * '$' count as identifier characters.
     */
    private static boolean startsWithWord(String text, String word) {
        if (!text.startsWith(word)) {
            return false;
        }
        return text.length() == word.length() || !isIdentifierPart(text.charAt(word.length()));
    }

    private static String firstWord(String text) {
        int i = 0;
        while (i < text.length() && isIdentifierPart(text.charAt(i))) {
            i++;
        }
        return text.substring(0, i);
    }

    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /**
     * True whenever both braces appear anywhere on the line, in any order.
     */
    private static boolean isSingleLineBraceBlock(String lower) {
        return lower.contains("{") && lower.contains("}");
    }

    /**
     * Replaces quotes, string contents and escape pairs with spaces, so column positions are kept
     * up to any comment. `//` or `#` outside a string drops the rest of the line. A quote of the
     * other kind inside a string is just content. An unclosed quote blanks everything to the end
     * of the line, because string state does not carry across lines.
     */
    private static String stripStringsAndComments(String line) {
        StringBuilder out = new StringBuilder(line.length());
        boolean inSingle = false;
        boolean inDouble = false;
        boolean escaped = false;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            char next = i + 1 < line.length() ? line.charAt(i + 1) : '\0';

            if (!inSingle && !inDouble && ((c == '/' && next == '/') || c == '#')) {
                break;
            }

            // The character after a backslash is blanked, so an escaped quote does not end the
            // string.
            if (escaped) {
                out.append(' ');
                escaped = false;
                continue;
            }

            if ((inSingle || inDouble) && c == '\\') {
                out.append(' ');
                escaped = true;
                continue;
            }

            if (!inDouble && c == '\'') {
                inSingle = !inSingle;
                out.append(' ');
                continue;
            }
            if (!inSingle && c == '"') {
                inDouble = !inDouble;
                out.append(' ');
                continue;
            }

            out.append(inSingle || inDouble ? ' ' : c);
        }

        return out.toString();
    }

    /**
     * Any missing parser or failure gives 0, and the counter is clamped to the range 0 to source
     * length.
     */
    private static int safeParserOffset(YASSCompiler compiler, String source) {
        try {
            if (compiler == null || compiler.parser == null) {
                return 0;
            }
            return clamp(compiler.parser.getProgramCounter(), 0, source.length());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Never below 1, so ranges built from it are never empty.
     */
    private static int currentTokenLength(YASSCompiler compiler) {
        try {
            if (compiler == null || compiler.parser == null || compiler.parser.getCurrentWord() == null) {
                return 1;
            }
            return Math.max(1, compiler.parser.getCurrentWord().length());
        } catch (Throwable ignored) {
            return 1;
        }
    }

    private static int extractLine(String message, String source, int offset) {
        if (message != null) {
            Matcher m = LINE_IN_MESSAGE.matcher(message);
            if (m.find()) {
                try {
                    return Math.max(1, Integer.parseInt(m.group(1)));
                } catch (NumberFormatException ignored) {
                    // Fall through to offset calculation.
                }
            }
        }
        return lineForOffset(source, offset);
    }

    public static int lineForOffset(String source, int offset) {
        int safeOffset = clamp(offset, 0, source == null ? 0 : source.length());
        int line = 1;
        for (int i = 0; i < safeOffset; i++) {
            if (source.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    /**
     * Counts characters back to the previous '\n'. In "a\nbc", offset 3 steps over 'b' and stops
     * at '\n', giving column 2. A null source gives 1.
     */
    public static int columnForOffset(String source, int offset) {
        int safeOffset = clamp(offset, 0, source == null ? 0 : source.length());
        int column = 1;
        for (int i = safeOffset - 1; i >= 0 && source.charAt(i) != '\n'; i--) {
            column++;
        }
        return column;
    }

    /**
     * Returns a 1-based column, and 1 for an empty or all-whitespace line.
     */
    private static int firstNonWhitespaceColumn(String line) {
        for (int i = 0; i < line.length(); i++) {
            if (!Character.isWhitespace(line.charAt(i))) {
                return i + 1;
            }
        }
        return 1;
    }

    /**
     * A null or blank message becomes a fixed text; otherwise runs of whitespace collapse to
     * single spaces before the rewrites.
     */
    private static String cleanMessage(String message) {
        if (message == null || message.trim().isEmpty()) {
            return "Unknown syntax error.";
        }
        String cleaned = message.trim().replaceAll("\\s+", " ");

        // Replace internal punctuation token names with the source characters
        // and turn `|` separated token lists into prose.  These rewrites only
        // match whole tokens.
        cleaned = replaceDiagnosticToken(cleaned, "LSQBRACKET", "`[`");
        cleaned = replaceDiagnosticToken(cleaned, "RSQBRACKET", "`]`");
        cleaned = replaceDiagnosticToken(cleaned, "LBRACKET", "`(`");
        cleaned = replaceDiagnosticToken(cleaned, "RBRACKET", "`)`");
        cleaned = replaceDiagnosticToken(cleaned, "LSQBR", "`[`");
        cleaned = replaceDiagnosticToken(cleaned, "RSQBR", "`]`");
        cleaned = replaceDiagnosticToken(cleaned, "LBRACE", "`{`");
        cleaned = replaceDiagnosticToken(cleaned, "RBRACE", "`}`");
        cleaned = replaceDiagnosticToken(cleaned, "LBRA", "`(`");
        cleaned = replaceDiagnosticToken(cleaned, "RBRA", "`)`");
        cleaned = replaceDiagnosticToken(cleaned, "COMMA", "`,`");
        cleaned = replaceDiagnosticToken(cleaned, "COLON", "`:`");
        cleaned = replaceDiagnosticToken(cleaned, "SEMI_COLON", "`;`");
        cleaned = replaceDiagnosticToken(cleaned, "SEMI-COLON", "`;`");
        // Token alternatives become prose, so "COMMA | RBRA" ends up as "`,` or `)`".
        cleaned = cleaned.replaceAll("\\s*\\|\\s*", " or ");

        Matcher legacy = LEGACY_SYNTAX_MESSAGE.matcher(cleaned);
        if (legacy.matches()) {
            return "Syntax error in " + diagnosticContextName(legacy.group(1))
                    + " on line " + legacy.group(2)
                    + ": expected " + legacy.group(3)
                    + " but found `" + stripDiagnosticQuotes(legacy.group(4)) + "`.";
        }
        return cleaned;
    }

    /**
     * Word boundaries mean that "LBRA" leaves "LBRACKET" untouched; quoting keeps both the token
     * and the replacement literal in the regex calls.
     */
    private static String replaceDiagnosticToken(String message, String token, String replacement) {
        return message.replaceAll("\\b" + Pattern.quote(token) + "\\b",
                Matcher.quoteReplacement(replacement));
    }

    /**
     * Unlisted contexts are lowercased with underscores turned to spaces, so "IF_STATEMENT"
     * becomes "the if statement".
     */
    private static String diagnosticContextName(String context) {
        switch (context.toUpperCase(Locale.ROOT)) {
            case "GET_PARAMETERS":
                return "the parameter list";
            case "FOR_EACH":
                return "the for-each loop";
            case "DO_WHILE":
                return "the do-while loop";
            case "LOOP_UNTIL":
                return "the loop-until condition";
            case "ASSOCIATIVE_ARRAY":
                return "the map";
            case "ARROW_EXPRESSION":
                return "the accessor expression";
            default:
                return "the " + context.toLowerCase(Locale.ROOT).replace('_', ' ');
        }
    }

    /**
     * Removes one trailing period and then one enclosing pair of backticks, so "`x`." becomes "x"
     * before the caller adds its own backticks.
     */
    private static String stripDiagnosticQuotes(String value) {
        String cleaned = value == null ? "" : value.trim();
        if (cleaned.endsWith(".")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
        }
        if (cleaned.length() >= 2 && cleaned.startsWith("`") && cleaned.endsWith("`")) {
            cleaned = cleaned.substring(1, cleaned.length() - 1);
        }
        return cleaned;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Keeps the first diagnostic for each severity, line, column and message. Ranges and source
     * labels are not part of the key, so diagnostics that differ only in those collapse into one.
     */
    private static List<YASSDiagnostic> deduplicate(List<YASSDiagnostic> diagnostics) {
        List<YASSDiagnostic> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (YASSDiagnostic d : diagnostics) {
            String key = d.getSeverity() + "|" + d.getLine() + "|" + d.getColumn() + "|" + d.getMessage();
            if (seen.add(key)) {
                out.add(d);
            }
        }
        return out;
    }

    public enum Severity {
        ERROR,
        WARNING,
        INFO
    }

    /**
     * Mutable public flags: by default the compiler check is on and the block checks are off.
     * defaults() returns a fresh instance each time, so changing one caller's options does not
     * affect others.
     */
    public static final class Options {
        public boolean runCompilerCheck = true;
        public boolean runLightweightBlockChecks = false;

        public static Options defaults() {
            return new Options();
        }
    }

    public static final class AnalysisResult {
        private final List<YASSDiagnostic> diagnostics;

        public AnalysisResult(List<YASSDiagnostic> diagnostics) {
            // A null list becomes an empty list, so getDiagnostics and hasErrors never see null.
            this.diagnostics = diagnostics == null ? Collections.emptyList() : diagnostics;
        }

        public List<YASSDiagnostic> getDiagnostics() {
            return diagnostics;
        }

        public boolean hasErrors() {
            for (YASSDiagnostic d : diagnostics) {
                if (d.getSeverity() == Severity.ERROR) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * An open block records its keyword, its 1-based line and column, and the 0-based source
     * offset of its first non-whitespace character.
     */
    private static final class Block {
        private final String kind;
        private final int line;
        private final int column;
        private final int offset;

        private Block(String kind, int line, int column, int offset) {
            this.kind = kind;
            this.line = line;
            this.column = column;
            this.offset = offset;
        }

        private String getKind() {
            return kind;
        }

        private int getLine() {
            return line;
        }

        private int getColumn() {
            return column;
        }

        private int getOffset() {
            return offset;
        }
    }

    private static final class EndToken {
        private final String text;
        private final String kind; // null means bare end.

        private EndToken(String text, String kind) {
            this.text = text;
            this.kind = kind;
        }

        private String getText() {
            return text;
        }

        /**
         * A bare `end` closes any block; otherwise the kind must equal the opener exactly.
         */
        private boolean matches(String opener) {
            return kind == null || Objects.equals(kind, opener);
        }
    }
}
