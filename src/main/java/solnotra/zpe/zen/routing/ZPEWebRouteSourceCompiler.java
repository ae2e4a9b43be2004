/*
 * Scans a mixed HTML page for program blocks delimited by <?ywp…ywp?> or <ywp>…</ywp> and lexes
 * each block's text. It walks the tokens to find @router, @request and HTTP-method annotations.
 * Pending annotations attach to the next class, structure or function. Classes and structures form
 * a stack whose @request prefixes are joined onto each function's route path. Each annotation is
 * overwritten with spaces in a copy of the page, keeping line breaks, so the Zen parser sees the
 * same offsets, lines and columns. Router state is shared across all blocks, and the collected
 * definitions go to ZPEWebRouteCompiler only when @router was seen.
 */
package solnotra.zpe.zen.routing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lexes YWP blocks, compiles route annotations and masks annotations before Zen parsing.
 */
public final class ZPEWebRouteSourceCompiler {

    /**
     * A block must close with the delimiter that matches its opener; mixing the two styles is a
     * compile error.
     */
    private static final String LEGACY_OPEN = "<?ywp";
    private static final String LEGACY_CLOSE = "ywp?>";
    private static final String SHORT_OPEN = "<ywp>";
    private static final String SHORT_CLOSE = "</ywp>";

    /**
     * Names are matched after lowercasing; "any" becomes the "*" method.
     */
    private static final Set<String> HTTP_ANNOTATIONS = new HashSet<>(Arrays.asList(
            "get", "post", "put", "patch", "delete", "head", "options", "any"
    ));

    private ZPEWebRouteSourceCompiler() {
    }

    /**
     * Compiles routing annotations from one page without disturbing executable source columns.
     *
     * @param pageSource mixed HTML/YWP page source
     * @return compilation result
     * @throws ZPEWebRouteCompileException when annotation syntax or routing is invalid
     */
    public static ZPEWebRouteSourceCompilation compile(String pageSource) throws ZPEWebRouteCompileException {
        if (pageSource == null) {
            throw new ZPEWebRouteCompileException("A web page is required to compile routes.");
        }
        // The copy has the same length as the page, so token offsets measured in the page can be
        // used to mask it directly.
        char[] executable = pageSource.toCharArray();
        List<ZPEWebRouteDefinition> definitions = new ArrayList<>();
        // A single state covers every block, so @router in an earlier block enables routes in
        // later blocks, and a second @router anywhere fails.
        RouterState state = new RouterState();

        int cursor = 0;
        while (cursor < pageSource.length()) {
            YwpBlock block = nextYwpBlock(pageSource, cursor);
            if (block == null) {
                break;
            }
            compileProgramBlock(pageSource, block.programStart, block.close, executable, definitions, state);
            // Resumes scanning after the closing delimiter, so the next block search never
            // re-reads this block.
            cursor = block.close + block.closeLength;
        }

        // Definitions come from every block, so one route annotation anywhere without a page-level
        // @router fails the page.
        if (!state.routerEnabled && !definitions.isEmpty()) {
            throw new ZPEWebRouteCompileException("Web route annotations require @router at page level.");
        }
        ZPEWebRouteTable routes = state.routerEnabled
                ? ZPEWebRouteCompiler.compile(definitions)
                : ZPEWebRouteCompiler.disabled();
        return new ZPEWebRouteSourceCompilation(new String(executable), state.routerEnabled, routes);
    }

    /**
     * Picks whichever opener appears first. The two openers differ at their second character, so
     * they can never match at the same index. For example, "<ywp> x ywp?> </ywp>" throws, because
     * the legacy close comes before the expected "</ywp>".
     */
    private static YwpBlock nextYwpBlock(String source, int from) throws ZPEWebRouteCompileException {
        int legacyOpen = source.indexOf(LEGACY_OPEN, from);
        int shortOpen = source.indexOf(SHORT_OPEN, from);
        if (legacyOpen < 0 && shortOpen < 0) {
            return null;
        }
        boolean legacy = shortOpen < 0 || (legacyOpen >= 0 && legacyOpen < shortOpen);
        int open = legacy ? legacyOpen : shortOpen;
        String opening = legacy ? LEGACY_OPEN : SHORT_OPEN;
        String expectedClose = legacy ? LEGACY_CLOSE : SHORT_CLOSE;
        String otherClose = legacy ? SHORT_CLOSE : LEGACY_CLOSE;
        int programStart = open + opening.length();
        // Both closes are searched from the program start, so a delimiter inside the opener is
        // never counted.
        int expectedAt = source.indexOf(expectedClose, programStart);
        int otherAt = source.indexOf(otherClose, programStart);
        if (otherAt >= 0 && (expectedAt < 0 || otherAt < expectedAt)) {
            throw new ZPEWebRouteCompileException("A YWP block opened with " + opening
                    + " must close with " + expectedClose + ", not " + otherClose + ".");
        }
        if (expectedAt < 0) {
            throw new ZPEWebRouteCompileException("A YWP block opened with " + opening
                    + " is missing its closing " + expectedClose + ".");
        }
        // The program text of the block is the half-open range from programStart to close.
        return new YwpBlock(open, programStart, expectedAt, expectedClose.length());
    }

    private static final class YwpBlock {
        final int open;
        final int programStart;
        final int close;
        final int closeLength;

        YwpBlock(int open, int programStart, int close, int closeLength) {
            this.open = open;
            this.programStart = programStart;
            this.close = close;
            this.closeLength = closeLength;
        }
    }

    /**
     * Walks one block's tokens while tracking three things: brace depth, a stack of enclosing
     * structures, and annotations waiting for a declaration. Annotations pile up in the pending
     * list until a class, structure or function uses them, or until an unrelated word, a string, a
     * closing brace or an "end" clears them.
     */
    private static void compileProgramBlock(String source,
                                            int start,
                                            int end,
                                            char[] executable,
                                            List<ZPEWebRouteDefinition> definitions,
                                            RouterState state) throws ZPEWebRouteCompileException {
        List<Token> tokens = lex(source, start, end);
        Deque<StructureContext> structures = new ArrayDeque<>();
        List<Annotation> pending = new ArrayList<>();
        int braceDepth = 0;

        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            // "@@" is lexed as one word, so only a lone "@" can start an annotation here.
            if ("@".equals(token.text) && i + 1 < tokens.size()) {
                String name = tokens.get(i + 1).text.toLowerCase(Locale.ROOT);
                if ("router".equals(name) || "request".equals(name) || HTTP_ANNOTATIONS.contains(name)) {
                    ParsedAnnotation parsed = parseAnnotation(tokens, i, name);
                    // Blanks everything from the "@" to the annotation's last character, for
                    // example the closing ")", before the Zen parser sees it.
                    mask(executable, token.start, parsed.end);
                    // Points at the last consumed token; the loop increment then moves past the
                    // annotation.
                    i = parsed.lastToken;
                    if ("router".equals(name)) {
                        // The structure stack is empty only outside every class or structure in
                        // this block.
                        if (!structures.isEmpty()) {
                            throw new ZPEWebRouteCompileException("@router must be declared at page level.");
                        }
                        if (parsed.annotation.value != null) {
                            throw new ZPEWebRouteCompileException("@router does not accept a value.");
                        }
                        if (state.routerEnabled) {
                            throw new ZPEWebRouteCompileException("@router may only be declared once.");
                        }
                        state.routerEnabled = true;
                    } else {
                        pending.add(parsed.annotation);
                    }
                    continue;
                }
                // While annotations are pending, an unknown @name and one string literal directly
                // after it are stepped over, so they do not clear the pending list.
                if (!pending.isEmpty()) {
                    i++;
                    if (i + 1 < tokens.size() && tokens.get(i + 1).stringLiteral) {
                        i++;
                    }
                    continue;
                }
            }

            // Keywords are matched without regard to case.
            String word = token.text.toLowerCase(Locale.ROOT);
            if ("{".equals(token.text)) {
                braceDepth++;
            } else if ("}".equals(token.text)) {
                // A structure stores the depth inside its body. With "class A {" at depth 0, its
                // context holds 1; the "{" raises the depth to 1, and the matching "}" seen at
                // depth 1 pops it before the depth falls back to 0.
                if (!structures.isEmpty() && structures.peek().braceDepth == braceDepth) {
                    structures.pop();
                }
                // Clamping keeps a stray closing brace from making the depth negative.
                braceDepth = Math.max(0, braceDepth - 1);
                pending.clear();
            } else if ("end".equals(word) && i + 1 < tokens.size()) {
                String next = tokens.get(i + 1).text.toLowerCase(Locale.ROOT);
                if (("class".equals(next) || "structure".equals(next)) && !structures.isEmpty()) {
                    structures.pop();
                }
                pending.clear();
                // Consumes the keyword after "end", so "end class" is not read as the start of a
                // new class.
                if ("class".equals(next) || "structure".equals(next) || "function".equals(next)) {
                    i++;
                }
            } else if ("class".equals(word) || "structure".equals(word)) {
                // Any class or structure keyword needs an identifier before "(", "{" or "end",
                // whether or not it is annotated.
                int structureNameIndex = nextIdentifierIndex(tokens, i + 1);
                if (structureNameIndex < 0) {
                    throw new ZPEWebRouteCompileException("An annotated structure requires a name.");
                }
                String structureName = tokens.get(structureNameIndex).text;
                Annotation request = annotation(pending, "request");
                rejectHttpAnnotations(pending, "a class or structure");
                // Nested structures extend the enclosing prefix. An outer @request("/api") with an
                // inner @request("users") gives "/api/users".
                String inheritedPrefix = structures.isEmpty() ? "" : structures.peek().pathPrefix;
                String ownPrefix = request == null ? "" : request.value;
                StructureContext context = new StructureContext(structureName, joinPaths(inheritedPrefix, ownPrefix));
                // The brace depth is set only when "{" directly follows the name; otherwise it
                // stays -1 and only "end class" or "end structure" pops the context.
                if (structureNameIndex + 1 < tokens.size() && "{".equals(tokens.get(structureNameIndex + 1).text)) {
                    context.braceDepth = braceDepth + 1;
                }
                structures.push(context);
                pending.clear();
            } else if ("function".equals(word)) {
                // A function with no name before "(", "{" or "end" uses up and discards its
                // annotations.
                int nameIndex = nextIdentifierIndex(tokens, i + 1);
                if (nameIndex < 0) {
                    pending.clear();
                    continue;
                }
                String functionName = tokens.get(nameIndex).text;
                List<String> parameters = readParameters(tokens, nameIndex + 1);
                Annotation request = annotation(pending, "request");
                if (request != null) {
                    throw new ZPEWebRouteCompileException("@request must be applied to a class or structure.");
                }
                // The path prefix and owning structure come from the innermost open structure, or
                // none at page level.
                String prefix = structures.isEmpty() ? "" : structures.peek().pathPrefix;
                String structureName = structures.isEmpty() ? null : structures.peek().name;
                // Each HTTP annotation produces its own definition, so @get("/a") and @post("/a")
                // on one function give two routes.
                for (Annotation route : pending) {
                    if (!HTTP_ANNOTATIONS.contains(route.name)) {
                        continue;
                    }
                    String method = "any".equals(route.name) ? "*" : route.name.toUpperCase(Locale.ROOT);
                    // With prefix "/api" and value "/users/{id}", the stored path is
                    // "/api/users/{id}".
                    definitions.add(new ZPEWebRouteDefinition(
                            method, joinPaths(prefix, route.value), structureName, functionName, parameters
                    ));
                }
                pending.clear();
            } else if (!isDeclarationModifier(word) && !pending.isEmpty() && !token.isPunctuation()) {
                pending.clear();
            }
        }

        // The pending list is local to this block, so annotations cannot attach to a declaration
        // in a later block.
        if (!pending.isEmpty()) {
            throw new ZPEWebRouteCompileException("A routing annotation is not followed by a declaration.");
        }
    }

    private static ParsedAnnotation parseAnnotation(List<Token> tokens, int at, String name)
            throws ZPEWebRouteCompileException {
        int cursor = at + 2;
        int lastToken = at + 1;
        String value = null;
        // A bare @router ends with its name token.
        int end = tokens.get(at + 1).end;
        if (cursor < tokens.size() && "(".equals(tokens.get(cursor).text)) {
            cursor++;
            if ("router".equals(name)) {
                if (cursor >= tokens.size() || !")".equals(tokens.get(cursor).text)) {
                    throw new ZPEWebRouteCompileException("@router does not accept a value.");
                }
            } else {
                if (cursor >= tokens.size() || !tokens.get(cursor).stringLiteral) {
                    throw new ZPEWebRouteCompileException("@" + name + " expects one quoted path.");
                }
                // The value holds the string's contents, without quotes and with escapes already
                // resolved by the lexer.
                value = tokens.get(cursor).text;
                cursor++;
            }
            if (cursor >= tokens.size() || !")".equals(tokens.get(cursor).text)) {
                throw new ZPEWebRouteCompileException("Missing ) after @" + name + ".");
            }
            end = tokens.get(cursor).end;
            lastToken = cursor;
        } else if (!"router".equals(name)) {
            throw new ZPEWebRouteCompileException("@" + name + " expects a quoted path in parentheses.");
        }
        return new ParsedAnnotation(new Annotation(name, value), lastToken, end);
    }

    /**
     * Finds the parameter list's "(" and, for each top-level comma-separated part, keeps the last
     * "$" token at depth 1 with its "$" removed. For "(int $id = f($x), $y)", $x is at depth 2 and
     * is ignored, so the result is [id, y]. If no "(" appears before "{" or "end", the list is
     * empty.
     */
    private static List<String> readParameters(List<Token> tokens, int from) {
        int open = find(tokens, from, "(");
        if (open < 0) {
            return Collections.emptyList();
        }
        List<String> output = new ArrayList<>();
        int depth = 1;
        String candidate = null;
        for (int i = open + 1; i < tokens.size() && depth > 0; i++) {
            Token token = tokens.get(i);
            if ("(".equals(token.text)) {
                depth++;
            } else if (")".equals(token.text)) {
                depth--;
                if (depth == 0 && candidate != null) {
                    output.add(candidate);
                }
            } else if (depth == 1 && ",".equals(token.text)) {
                if (candidate != null) {
                    output.add(candidate);
                }
                candidate = null;
            } else if (depth == 1 && token.text.startsWith("$")) {
                candidate = token.text.substring(1);
            }
        }
        return output;
    }

    /**
     * A blank side, or a right side of "/", leaves the other side alone, and the result is always
     * normalised. ("/api", "/users/") gives "/api/users", and ("", null) gives "/".
     */
    private static String joinPaths(String left, String right) {
        String a = left == null ? "" : left.trim();
        String b = right == null ? "" : right.trim();
        if (a.isEmpty()) {
            return ZPEWebRouteCompiler.normalisePath(b);
        }
        if (b.isEmpty() || "/".equals(b)) {
            return ZPEWebRouteCompiler.normalisePath(a);
        }
        return ZPEWebRouteCompiler.normalisePath(a + "/" + (b.startsWith("/") ? b.substring(1) : b));
    }

    private static void rejectHttpAnnotations(List<Annotation> annotations, String target)
            throws ZPEWebRouteCompileException {
        for (Annotation annotation : annotations) {
            if (HTTP_ANNOTATIONS.contains(annotation.name)) {
                throw new ZPEWebRouteCompileException("@" + annotation.name + " cannot be applied to " + target + ".");
            }
        }
    }

    private static Annotation annotation(List<Annotation> annotations, String name) {
        for (Annotation annotation : annotations) {
            if (name.equals(annotation.name)) {
                return annotation;
            }
        }
        return null;
    }

    private static boolean isDeclarationModifier(String word) {
        return "public".equals(word)
                || "private".equals(word)
                || "protected".equals(word)
                || "static".equals(word);
    }

    /**
     * Stops at "end" or "{" so the search never runs into a body or past the declaration.
     */
    private static int find(List<Token> tokens, int from, String wanted) {
        for (int i = from; i < tokens.size(); i++) {
            if (wanted.equals(tokens.get(i).text)) {
                return i;
            }
            if ("end".equalsIgnoreCase(tokens.get(i).text) || "{".equals(tokens.get(i).text)) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Lexed "$" and "@@" words also count as identifiers here.
     */
    private static int nextIdentifierIndex(List<Token> tokens, int from) {
        for (int i = from; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (token.identifier) {
                return i;
            }
            if ("(".equals(token.text) || "{".equals(token.text) || "end".equalsIgnoreCase(token.text)) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Carriage returns and newlines are kept, so line numbers and columns after the annotation are
     * unchanged.
     */
    private static void mask(char[] source, int start, int end) {
        for (int i = start; i < end && i < source.length; i++) {
            if (source[i] != '\n' && source[i] != '\r') {
                source[i] = ' ';
            }
        }
    }

    private static List<Token> lex(String source, int start, int end) throws ZPEWebRouteCompileException {
        List<Token> output = new ArrayList<>();
        int i = start;
        while (i < end) {
            char c = source.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '/' && i + 1 < end && source.charAt(i + 1) == '/') {
                i += 2;
                while (i < end && source.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            if (c == '/' && i + 1 < end && source.charAt(i + 1) == '*') {
                int close = source.indexOf("*/", i + 2);
                // A block comment that does not close within the block runs to the block end.
                i = close < 0 || close >= end ? end : close + 2;
                continue;
            }
            if (c == '\\') {
                while (i < end && source.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            // A backslash inside a string keeps the next character as written, so \" adds a quote.
            // The token spans both quotes, but its text holds only the contents.
            if (c == '"' || c == '\'') {
                int tokenStart = i++;
                char quote = c;
                StringBuilder value = new StringBuilder();
                boolean closed = false;
                while (i < end) {
                    c = source.charAt(i++);
                    if (c == '\\' && i < end) {
                        value.append(source.charAt(i++));
                        continue;
                    }
                    if (c == quote) {
                        closed = true;
                        break;
                    }
                    value.append(c);
                }
                if (!closed) {
                    // Any unclosed string in a block, whether or not it is part of an annotation,
                    // fails the whole page.
                    throw new ZPEWebRouteCompileException("Unclosed string in routing annotation.");
                }
                output.add(new Token(value.toString(), tokenStart, i, false, true));
                continue;
            }
            if (Character.isLetter(c) || c == '_') {
                int tokenStart = i++;
                while (i < end) {
                    c = source.charAt(i);
                    if (!Character.isLetterOrDigit(c) && c != '_') {
                        break;
                    }
                    i++;
                }
                output.add(new Token(source.substring(tokenStart, i), tokenStart, i, true, false));
                continue;
            }
            // The "$" is kept in the token text. readParameters depends on this prefix. A page
            // global such as @@GET is one word too, so it is never read as an annotation.
            if (c == '$' || source.startsWith("@@", i)) {
                int tokenStart = i;
                i += c == '$' ? 1 : 2;
                while (i < end) {
                    c = source.charAt(i);
                    if (!Character.isLetterOrDigit(c) && c != '_') {
                        break;
                    }
                    i++;
                }
                output.add(new Token(source.substring(tokenStart, i), tokenStart, i, true, false));
                continue;
            }
            // Every other character, including "@", braces and parentheses, becomes a
            // one-character punctuation token.
            output.add(new Token(String.valueOf(c), i, i + 1, false, false));
            i++;
        }
        return output;
    }

    /**
     * A mutable holder, so each per-block call can set the flag for the whole page.
     */
    private static final class RouterState {
        boolean routerEnabled;
    }

    /**
     * A brace depth of -1 means the structure is closed by "end" rather than by a brace.
     */
    private static final class StructureContext {
        final String name;
        final String pathPrefix;
        int braceDepth = -1;

        StructureContext(String name, String pathPrefix) {
            this.name = name;
            this.pathPrefix = pathPrefix;
        }
    }

    private static final class Annotation {
        final String name;
        final String value;

        Annotation(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private static final class ParsedAnnotation {
        final Annotation annotation;
        final int lastToken;
        final int end;

        ParsedAnnotation(Annotation annotation, int lastToken, int end) {
            this.annotation = annotation;
            this.lastToken = lastToken;
            this.end = end;
        }
    }

    /**
     * The start and end offsets are absolute positions in the page, with end exclusive, which mask
     * and the masked copy rely on.
     */
    private static final class Token {
        final String text;
        final int start;
        final int end;
        final boolean identifier;
        final boolean stringLiteral;

        Token(String text, int start, int end, boolean identifier, boolean stringLiteral) {
            this.text = text;
            this.start = start;
            this.end = end;
            this.identifier = identifier;
            this.stringLiteral = stringLiteral;
        }

        /**
         * Counts anything that is neither an identifier nor a string literal, such as "@", "(" or
         * ",".
         */
        boolean isPunctuation() {
            return !identifier && !stringLiteral;
        }
    }
}
