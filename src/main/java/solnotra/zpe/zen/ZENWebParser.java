/*
 * Renders YWP templates: literal text is copied through, and the code between either `<?ywp …
 * ywp?>` or `<ywp> … </ywp>` is run, with all output gathered into one buffer in source order and
 * finally passed to `YWPPHPBridge.render`. Pages can be interpreted block by block with `parse`,
 * or compiled once by `parseToIAST` into a linked list of text and code nodes that
 * `runCompiledWebpage` or `runCompiledRoute` replay. Every run uses the single runtime environment
 * `zx` created in the constructor. After a run, the header, status, cookie and session getters
 * read the globals that scripts left in `zx`. `setWebPageContext` must be called before a script's
 * `render(...)` can resolve a page, and the page path it stores is also handed to the bridge.
 */
package solnotra.zpe.zen;

import solnotra.helpers.FileHelperFunctions;
import solnotra.vws.VelocityHandlerData;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEExecutor;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.zen.routing.ZPEWebRouteCompileException;
import solnotra.zpe.zen.routing.ZPEWebRouteMatch;
import solnotra.zpe.zen.routing.ZPEWebRouteSourceCompiler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The parser for YWP files.
 *
 * <p>YWP files contain HTML text and ZPE code. Text outside YWP blocks is
 * written directly to output. ZPE code inside a YWP block is executed and
 * its output is placed where the block was.
 */
@SuppressWarnings("unused")
public class ZENWebParser {

    /**
     * Multiline mode matches a line made only of indentation, the word render, whitespace and one
     * double-quoted literal with backslash escapes. Group 1 keeps the indentation, so `  render
     * "a.ywp"` becomes `  render("a.ywp")`. A line with anything after the closing quote is not
     * rewritten.
     */
    private static final Pattern BARE_CONTEXT_RENDER = Pattern.compile(
        "(?m)^(\\s*)render\\s+(\"(?:\\\\.|[^\"\\\\])*\")\\s*$");
    /**
     * A block must close with the tag of the same pair that opened it; `nextYwpBlock` enforces
     * this.
     */
    private static final String LEGACY_OPEN = "<?ywp";
    private static final String LEGACY_CLOSE = "ywp?>";
    private static final String SHORT_OPEN = "<ywp>";
    private static final String SHORT_CLOSE = "</ywp>";

    ZPERuntimeEnvironment zx;

    /**
     * The time taken to do a parse
     */
    long parseTime = 0;

    /**
     * Both hold absolute, normalised paths or null; `render` refuses to run while either is null.
     */
    private Path documentRoot;
    private Path pagePath;

    private PrintStream out;

    /**
     * Registering `renderContextPage` as the web render handler routes a script's `render(...)`
     * back into this instance, so it uses this instance's page context.
     */
    public ZENWebParser(int permission_level) {
        this.out = System.out;
        zx = new ZPERuntimeEnvironment(permission_level);
        zx.setWebRenderHandler(this::renderContextPage);
    }

    /**
     * Validates YWP source. Both supported opening and closing tags are
     * honoured, and mixed opening/closing forms are rejected.
     *
     * @param source the whole YWP source
     * @return true when every embedded code block is valid
     * @throws CompileException when an embedded code block fails validation
     */
    public static boolean validate(String source) throws CompileException {
        if (source == null) {
            throw new IllegalArgumentException("YWP source cannot be null.");
        }

        try {
            // Route annotations are blanked before compiling, as the servers do.
            source = ZPEWebRouteSourceCompiler.compile(source).getExecutableSource();
        } catch (ZPEWebRouteCompileException invalidRoutes) {
            // Invalid annotations are left in place, so their block fails to compile below.
        }
        // Each search resumes just past the previous closing tag. A mismatched or unclosed tag
        // makes `nextYwpBlock` throw `ZPERuntimeException` out of this method.
        int searchFrom = 0;
        YwpBlock block;
        while ((block = nextYwpBlock(source, searchFrom)) != null) {
            String program = source.substring(block.programStart, block.close);
            // Stops at the first block that fails, so later blocks are not checked.
            if (!ZPEKit.validateCode(program)) {
                return false;
            }
            searchFrom = block.close + block.closeLength;
        }

        // Throws when the earliest closing tag of either form comes before the earliest opening tag.
        if (source.indexOf(LEGACY_CLOSE) >= 0 || source.indexOf(SHORT_CLOSE) >= 0) {
            // Missing tags count as the source length, so the minimum is the earliest tag that
            // exists. For `</ywp>x<ywp>y</ywp>` the loop accepts the block at 7, but firstClose is
            // 0 and firstOpen is 7, so this throws.
            int firstOpen = Math.min(firstIndexOrEnd(source, LEGACY_OPEN), firstIndexOrEnd(source, SHORT_OPEN));
            int firstClose = Math.min(firstIndexOrEnd(source, LEGACY_CLOSE), firstIndexOrEnd(source, SHORT_CLOSE));
            if (firstClose < firstOpen) {
                throw new ZPERuntimeException("YWP closing tag has no matching opening tag.");
            }
        }

        return true;
    }

    /**
     * Returning the length instead of -1 lets a missing token lose every `Math.min` against a real
     * index.
     */
    private static int firstIndexOrEnd(String source, String token) {
        int index = source.indexOf(token);
        return index < 0 ? source.length() : index;
    }

    /**
     * Removes only the single newline immediately after a YWP opening tag.
     */
    private static String trimOneLeadingNewline(String s) {
        // The two-character CRLF case is tested before lone CR so a Windows line break is removed
        // whole rather than leaving a stray LF.
        if (s == null || s.isEmpty()) {
            return "";
        }
        if (s.startsWith("\r\n")) {
            return s.substring(2);
        }
        if (s.startsWith("\n")) {
            return s.substring(1);
        }
        if (s.startsWith("\r")) {
            return s.substring(1);
        }
        return s;
    }

    /**
     * Lets templates use render "page.ywp" as a statement rather than the more
     * explicit render("page.ywp").
     */
    private static String normaliseContextIncludes(String source) {
        return BARE_CONTEXT_RENDER.matcher(source).replaceAll("$1render($2)");
    }

    /**
     * Finds the next YWP block starting at the given position. A block closed
     * with the wrong tag, or not closed at all, is fatal.
     */
    private static YwpBlock nextYwpBlock(String source, int from) {
        // Both opening forms are searched so that whichever comes first decides which closing tag
        // is expected.
        int legacyOpen = source.indexOf(LEGACY_OPEN, from);
        int shortOpen = source.indexOf(SHORT_OPEN, from);
        if (legacyOpen < 0 && shortOpen < 0) {
            return null;
        }

        // The two openers differ in their second character, so they can never start at the same
        // index and no tie is possible.
        boolean legacy = shortOpen < 0 || (legacyOpen >= 0 && legacyOpen < shortOpen);
        int open = legacy ? legacyOpen : shortOpen;
        String opening = legacy ? LEGACY_OPEN : SHORT_OPEN;
        String expectedClose = legacy ? LEGACY_CLOSE : SHORT_CLOSE;
        String otherClose = legacy ? SHORT_CLOSE : LEGACY_CLOSE;
        int programStart = open + opening.length();
        int expectedAt = source.indexOf(expectedClose, programStart);
        int otherAt = source.indexOf(otherClose, programStart);

        // A closer of the other form before the expected one is an error even if a correct closer
        // follows. For example, `<ywp> a ywp?> b </ywp>` throws here.
        if (otherAt >= 0 && (expectedAt < 0 || otherAt < expectedAt)) {
            throw new ZPERuntimeException("A YWP block opened with " + opening
                    + " must close with " + expectedClose + ", not " + otherClose + ".");
        }
        if (expectedAt < 0) {
            throw new ZPERuntimeException("A YWP block opened with " + opening
                    + " is missing its closing " + expectedClose + ".");
        }
        // The program text is the range [programStart, close), and close plus closeLength is where
        // scanning resumes.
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
     * Returns null when the candidate is not a map (null included) or lacks the key, so callers
     * can fall through to the next source.
     */
    private static ZPEType valueFromMap(ZPEType candidate, String name) {
        if (!(candidate instanceof ZPEMap)) {
            return null;
        }
        ZPEMap map = (ZPEMap) candidate;
        return map.containsKey(name) ? map.get(name) : null;
    }

    /**
     * Gives {@code render(...)} the root of the site and the page currently
     * being executed.
     */
    public void setWebPageContext(Path documentRoot, Path pagePath) {
        // Normalising both paths here lets the `startsWith` containment checks in
        // `renderContextPage` compare paths of the same form.
        this.documentRoot = documentRoot == null ? null : documentRoot.toAbsolutePath().normalize();
        this.pagePath = pagePath == null ? null : pagePath.toAbsolutePath().normalize();
    }

    /**
     * A leading-slash path resolves under the document root and any other path resolves beside the
     * current page. With page /site/blog/post.ywp, "head.ywp" gives /site/blog/head.ywp, while
     * "../../x.ywp" normalises to /x.ywp and is rejected below as outside the root.
     */
    private String renderContextPage(String requestedPath, Map<String, ZPEType> variables) {
        if (documentRoot == null || pagePath == null) {
            throw new ZPERuntimeException("render requires a web page execution context.");
        }
        if (requestedPath == null || requestedPath.trim().isEmpty()) {
            throw new ZPERuntimeException("render requires a page path.");
        }

        Path requested = Path.of(requestedPath.trim());
        Path resolved = requested.isAbsolute()
                ? documentRoot.resolve(requestedPath.substring(1))
                : pagePath.getParent().resolve(requested);
        resolved = resolved.normalize();
        // This lexical check after normalising catches `..` escapes before the file system is
        // touched.
        if (!resolved.startsWith(documentRoot)) {
            throw new ZPERuntimeException("render cannot load a page outside the document root.");
        }
        // The extension test ignores case, so "Nav.YWP" is accepted.
        if (!resolved.getFileName().toString().toLowerCase().endsWith(".ywp")) {
            throw new ZPERuntimeException("render only supports YWP pages.");
        }
        if (!Files.isRegularFile(resolved)) {
            throw new ZPERuntimeException("render could not find " + requestedPath + ".");
        }

        try {
            // `toRealPath` follows symbolic links, so a link inside the root that points outside
            // fails this second, real-path comparison.
            resolved = resolved.toRealPath();
            if (!resolved.startsWith(documentRoot.toRealPath())) {
                throw new ZPERuntimeException("render cannot load a page outside the document root.");
            }
            // The included page gets its own parser and runtime environment at the same permission
            // level. It receives a copy of the variables map, so the entries its parse puts into
            // that map do not land in the caller's map.
            ZENWebParser included = new ZENWebParser(zx.getPermissionLevel());
            included.setWebPageContext(documentRoot, resolved);
            String source = FileHelperFunctions.readFileAsString(
                    resolved.toString(), "utf-8");
            return included.parse(source, new HashMap<>(variables));
        } catch (Exception exception) {
            throw new ZPERuntimeException("render could not render " + requestedPath
                    + ": " + exception.getMessage());
        }
    }

    public void setOut(PrintStream out) {
        this.out = out;
    }

    /**
     * Executes YWP programs and combines the output written by them with plain
     * HTML text.
     *
     * @param code The YWP file content
     * @param variables Variables that can be used by the code
     * @return the rendered page
     * @throws InternalException ZPE Exceptions
     */
    public String parse(String code, Map<String, ZPEType> variables)
            throws InternalException {
        // Each call builds a new executor on the shared environment. RESPONSE and REQUEST are
        // written into the caller's map and replace any entries with those names, so the map must
        // be mutable.
        ZPEExecutor executor = new ZPEExecutor(zx);
        RequestObject request = new RequestObject(zx, ZPEKit.getGlobalFunction(zx));
        ResponseObject response = new ResponseObject(zx, ZPEKit.getGlobalFunction(zx));

        variables.put("RESPONSE", response);
        variables.put("REQUEST", request);

        // Plain text and program output are collected in one buffer.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Literal text and program output share this one stream, which keeps them in source order.
        PrintStream capture = new PrintStream(baos);
        executor.setOut(capture);

        long start = System.nanoTime();

        try {
            ZPEInstance.setToInteractive(true);
            int cursor = 0;
            // For `A<ywp>\nX</ywp>B`, "A" is printed, the block spans 6 to 8 and becomes "X" once
            // its newline is trimmed, and the cursor jumps to 8+6=14, the index of "B". A tag
            // error from `nextYwpBlock` escapes the method after earlier blocks have already run.
            while (cursor < code.length()) {
                YwpBlock block = nextYwpBlock(code, cursor);
                if (block == null) {
                    capture.print(code.substring(cursor));
                    break;
                }

                if (block.open > cursor) {
                    capture.print(code.substring(cursor, block.open));
                }

                String program = code.substring(block.programStart, block.close);
                program = trimOneLeadingNewline(program);
                program = normaliseContextIncludes(program);

                try {
                    // An exit still delivers the rest of the template, and compile and runtime
                    // errors are reported without stopping the page. Any other `ZPEException` is
                    // wrapped unchecked and aborts the page.
                    executor.run(program, variables);
                } catch (ExitHalt quit) {
                    // The script intentionally stopped, but the template after
                    // the program is still delivered.
                } catch (CompileException | ZPERuntimeException e) {
                    // Report recoverable problems on standard error.
                    System.err.println(e.getMessage());
                    if (e instanceof CompileException) {
                        System.err.println(((CompileException) e).getProgram());
                    }
                } catch (BreakPointHalt e) {
                    ZPEHelperFunctions.throwBreakPointException(zx);
                } catch (ZPEException e) {
                    throw new RuntimeException(e);
                }

                // Scanning resumes just after the closing tag, whichever form it was.
                cursor = block.close + block.closeLength;
            }

            // The timing covers block execution only, not the bridge render, and it is not updated
            // when an exception leaves the loop.
            parseTime = System.nanoTime() - start;
            capture.flush();
            // The bridge receives the page path, which is null when no context was set, and the
            // variables map, which now also holds RESPONSE and REQUEST.
            return YWPPHPBridge.render(baos.toString(), pagePath, variables);
        } finally {
            // Closing in `finally` releases the capture stream even when an error escapes the
            // loop.
            capture.close();
        }
    }

    /**
     * Flattens multi-valued headers so each value becomes its own entry. For example, Set-Cookie
     * with values a=1 and b=2 yields two entries, in the order `getResponseHeaders` returns them.
     */
    public ArrayList<VelocityHandlerData.Header> getHeaders() {
        ArrayList<VelocityHandlerData.Header> h = new ArrayList<>();
	for (Map.Entry<String, List<String>> h_ : getResponseHeaders().entrySet()) {
		for (String v : h_.getValue()) {
			h.add(new VelocityHandlerData.Header(h_.getKey(), v));
		}
	}
	return h;
    }

	/**
	 * Reads the list that scripts left in the runtime after a run. Items that are not maps or lack
	 * name or value are skipped, and repeated names are grouped under their first position. The
	 * result is empty when the global is missing or is not a list.
	 */
	public Map<String, List<String>> getResponseHeaders() {
		Map<String, List<String>> headers = new LinkedHashMap<>();
		ZPEType headerList = ZPEKit.getGlobalVariable(zx, "@@RESPONSE_HEADERS");
		if (headerList instanceof ZPEList) {
			for (ZPEType item : (ZPEList) headerList) {
				if (item instanceof ZPEMap) {
					ZPEMap header = (ZPEMap) item;
					if (header.containsKey("name") && header.containsKey("value")) {
						headers.computeIfAbsent(header.get("name").toString(), ignored -> new ArrayList<>())
								.add(header.get("value").toString());
					}
				}
			}
		}
		return headers;
	}

	/**
	 * Accepts only parseable integers from 100 to 599 inclusive. "404" gives 404, while "600",
	 * "abc" or "404.0" fall back to the default.
	 */
	public int getResponseStatus(int defaultStatus) {
		ZPEType value = ZPEKit.getGlobalVariable(zx, "@@RESPONSE_STATUS");
		if (value == null) {
			return defaultStatus;
		}
		try {
			int status = Integer.parseInt(value.toString());
			return status >= 100 && status <= 599 ? status : defaultStatus;
		} catch (NumberFormatException ignored) {
			return defaultStatus;
		}
	}

    /**
     * Builds a singly linked list with finalCode as the head and lastNode as the tail, so each
     * append is constant time. Returns null for empty input or when every block trims to nothing.
     * Compile errors propagate here, unlike in `parse`, and a block whose program trims to empty
     * produces no node.
     */
    public IAST parseToIAST(String code) throws CompileException {
        IAST finalCode = null;
        IAST lastNode = null;

        int cursor = 0;
        while (cursor < code.length()) {
            YwpBlock block = nextYwpBlock(code, cursor);
            if (block == null) {
                String html = code.substring(cursor);
                if (!html.isEmpty()) {
                    IAST node = new IAST();
                    // 1 marks raw text
                    node.type = 1;
                    node.value = html;
                    if (finalCode == null) {
                        finalCode = node;
                    } else {
                        lastNode.next = node;
                    }
                    lastNode = node;
                }
                break;
            }

            if (block.open > cursor) {
                String html = code.substring(cursor, block.open);
                if (!html.isEmpty()) {
                    IAST node = new IAST();
                    node.type = 1;
                    node.value = html;
                    if (finalCode == null) {
                        finalCode = node;
                    } else {
                        lastNode.next = node;
                    }
                    lastNode = node;
                }
            }

            // Applies the same preprocessing as `parse`, so compiled and interpreted pages see
            // identical program text. RESPONSE and REQUEST are passed to the compiler, matching
            // the names the runners put into the variables map.
            String program = code.substring(block.programStart, block.close);
            program = trimOneLeadingNewline(program);
            program = normaliseContextIncludes(program);
            if (!program.isEmpty()) {
                IAST node = new IAST();
                // 0 marks compiled code
                node.type = 0;
                node.value = ZPEKit.compile(program, new String[]{"RESPONSE", "REQUEST"});
                if (finalCode == null) {
                    finalCode = node;
                } else {
                    lastNode.next = node;
                }
                lastNode = node;
            }

            cursor = block.close + block.closeLength;
        }

        return finalCode;
    }

    /**
     * Replays a list from `parseToIAST`. Unlike `parse`, nothing is caught: exits, breakpoints and
     * errors reach the caller and the captured output is discarded. A null list renders an empty
     * buffer.
     */
    public String runCompiledWebpage(IAST code, Map<String, ZPEType> variables)
            throws ExitHalt, BreakPointHalt, ZPEException {
        IAST current = code;
        ZPEExecutor executor = new ZPEExecutor(zx);
        RequestObject request = new RequestObject(zx, ZPEKit.getGlobalFunction(zx));
        ResponseObject response = new ResponseObject(zx, ZPEKit.getGlobalFunction(zx));

        variables.put("RESPONSE", response);
        variables.put("REQUEST", request);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(baos);
        executor.setOut(capture);

        try {
            ZPEInstance.setToInteractive(true);
            while (current != null) {
                if (current.type == 0) {
                    // The cast holds because `parseToIAST` stores a compiled IAST as the value of
                    // every type-0 node.
                    IAST program = (IAST) current.value;
                    executor.run(program, variables);
                } else if (current.type == 1) {
                    capture.print(current.value);
                }
                current = current.next;
            }
            capture.flush();
            return YWPPHPBridge.render(baos.toString(), pagePath, variables);
        } finally {
            capture.close();
        }
    }

    /**
     * Runs a path and function registered by {@code web::route(...)}.
     */
    public String runCompiledRoute(IAST code, ZPEWebRouteMatch match, String requestMethod,
            String requestPath, Map<String, ZPEType> variables)
            throws ExitHalt, BreakPointHalt, ZPEException, InternalException {

        if (code == null || match == null) {
            throw new ZPERuntimeException("A compiled page and route match are required.");
        }

        // Run the page's compiled code nodes before dispatching the route.
        ZPEExecutor executor = new ZPEExecutor(zx);
        RequestObject request = new RequestObject(zx, ZPEKit.getGlobalFunction(zx));
        ResponseObject response = new ResponseObject(zx, ZPEKit.getGlobalFunction(zx));

        variables.put("RESPONSE", response);
        variables.put("REQUEST", request);

        // Path parameters are exposed to scripts as a map of strings. A null path or method falls
        // back to "/" and "GET".
        ZPEMap routeParameters = new ZPEMap();
        for (Map.Entry<String, String> parameter : match.getPathParameters().entrySet()) {
            routeParameters.put(parameter.getKey(), new ZPEString(parameter.getValue()));
        }
        variables.put("@@ROUTE_PARAMETERS", routeParameters);
        variables.put("@@ROUTE_PATH", new ZPEString(requestPath == null ? "/" : requestPath));
        variables.put("@@REQUEST_METHOD", new ZPEString(requestMethod == null ? "GET" : requestMethod));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(baos);
        executor.setOut(capture);

        try {
            ZPEInstance.setToInteractive(true);

            IAST current = code;
            // Only code nodes run and text nodes are never printed, so the output holds just what
            // the code prints plus the route's return value.
            while (current != null) {
                if (current.type == 0) {
                    executor.run((IAST) current.value, variables);
                }
                current = current.next;
            }

            // Each function parameter is bound from the path first, then @@POST, then @@GET, and
            // otherwise to Undefined. With path parameter id=7 and parameters (id, page), id
            // becomes the string "7", and page is taken from POST, else GET, else Undefined.
            ArrayList<ZPEType> arguments = new ArrayList<>();
            for (String parameter : match.getRoute().getFunctionParameters()) {
                String pathValue = match.getPathParameters().get(parameter);
                if (pathValue != null) {
                    arguments.add(new ZPEString(pathValue));
                    continue;
                }

                ZPEType value = valueFromMap(variables.get("@@POST"), parameter);
                if (value == null) {
                    value = valueFromMap(variables.get("@@GET"), parameter);
                }
                arguments.add(value == null ? Undefined.getInstance() : value);
            }

            // A returned value is printed after the code-node output unless it is null or
            // Undefined.
            ZPEType returned = ZPEKit.invokeWebRoute(zx, match.getRoute(),
                    arguments.toArray(new ZPEType[0]));
            if (returned != null && !(returned instanceof Undefined)) {
                capture.print(returned);
            }
            capture.flush();
            return YWPPHPBridge.render(baos.toString(), pagePath, variables);
        } finally {
            capture.close();
        }
    }

    public HashMap<String, String> getCookies() {
        ZPEType cookies = ZPEKit.getGlobalVariable(zx, "@@COOKIES");
        if (cookies instanceof ZPEMap) {
            ZPEMap c = (ZPEMap) cookies;
            return c.toMapString();
        }
        return new HashMap<>();
    }

    public ZPEMap getSession() {
        ZPEType session = ZPEKit.getGlobalVariable(zx, "@@SESSION");
        if (session instanceof ZPEMap) {
            return (ZPEMap) session;
        }
        return new ZPEMap();
    }

}
