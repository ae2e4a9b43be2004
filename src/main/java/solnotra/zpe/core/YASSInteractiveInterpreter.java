/*
 * Runs a read-evaluate loop inside the constructor. Each line is read through a JLine reader with
 * name completion and saved history or, when that reader cannot be built, through a plain buffered
 * System.in reader, and is passed to runCodeInteractively until input ends or the line is exit().
 * Lines that open a block are gathered under a "... " prompt into one string, using braceDelta and
 * standardBlockClosesOnSameLine to decide when the block is complete. runCodeInteractively
 * compiles each entry with a fresh compiler but reuses the saved global compiler function and the
 * shared runtime environment, so earlier declarations carry over. ZPECompleter offers function and
 * keyword names matching the word before the cursor.
 */
package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jline.reader.Candidate;
import org.jline.reader.Completer;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.ParsedLine;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.terminal.spi.SystemStream;
import org.jline.terminal.spi.TerminalProvider;

/**
 * Handles the user interacting through the terminal or equivalent.
 */
public class YASSInteractiveInterpreter {

	/**
	 * Global compiler scope carried from one runCodeInteractively call to the next; it stays null
	 * until an entry has compiled and run without an exception leaving the method.
	 */
	YASSCompiler.CompilerFunction interactiveGlobal = null;
	ZPERuntimeEnvironment RT;
	/**
	 * Last node of the auto-prepend chain, found once in the constructor; every run links it to
	 * the newly compiled statements so the prepended code comes first in the chain.
	 */
	IAST prependedFileLast;

	/**
	 * Creates an instance of the interactive interpreter.
	 */
	public YASSInteractiveInterpreter(){
		// One runtime environment serves every prompt, the -flush command and the manual lookups
		// in openHelp.
		RT = new ZPERuntimeEnvironment();

		// Disable JLine terminal probing.
		System.setProperty("jline.terminal", "jline.UnsupportedTerminal");
		System.setProperty("jline.terminal.dumb", "true");

		LineReader reader = null;

		// When the flag is off, reader stays null and every prompt below takes the plain System.in
		// path.
		if(ZPEInstance.INTERACTIVE_LINE_COMPLETION){

			try{
				// Used for completing function names
				List<String> functions = new ArrayList<>();
				// The names are copied into the list once, so the completer's supplier returns
				// this startup snapshot on every completion.
				functions.addAll(List.of(ZPEKit.getBuiltInFunctions()));
				functions.addAll(ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.keySet());

				// Build LineReader using the best available terminal
				Terminal terminal = createTerminal();
				reader = LineReaderBuilder.builder()
						.terminal(terminal)
						.completer(new ZPECompleter(
								() -> functions,
								() -> List.of(ZPEKit.getKeywords())
						))
						.build();

				// Load history; errors are ignored
				try {
					ZPEHelperFunctions.readHistory(reader, "history.txt");
				} catch (Exception ignored) {
					// history errors should not prevent using the interactive interpreter
				}
			}
			catch (Exception e){
				// If JLine initialization fails, we'll fall back to basic System.in usage later.
				reader = null;
			}
		}

		// The below code is to ensure that even if JLine fails, the interactive interpreter can still be used.
		String currentLine = "";
		// Non-null while a multi-line block is being gathered; it holds the header and each
		// continuation line joined by newlines, and braceDepth is the net count of '{' minus '}'
		// across them.
		StringBuilder indentationBlock = null;
		int braceDepth = 0;
		// True when the standard block header opened no brace, so completion is decided by
		// counting end lines in endDepth instead of braces.
		boolean explicitEndBlock = false;
		// True when the block header is indentation based, so only a blank line ends the block.
		boolean indentationOnly = false;
		// Count of open end-delimited blocks while gathering an end-delimited block.
		int endDepth = 0;
		// Used only when reader is null.
		InputStreamReader converter = new InputStreamReader(System.in);
		BufferedReader in = new BufferedReader(converter);

		// Found once here, since the prepended chain is spliced in front of each new entry rather
		// than rebuilt.
		if(ZPEInstance.AUTO_PREPEND != null)
			prependedFileLast = IAST.getLast(ZPEInstance.AUTO_PREPEND);

		// Set for the whole loop and cleared again after it ends, by exit(), end of input or an
		// ignored exception.
		ZPEInstance.INTERACTIVE = true;

		// Print initial prompt for fallback System.in reading
		if(reader == null)
			System.out.print(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "));

		try{
			if(reader != null){
				// The return value of readLine is not used; the raw text is taken from the parsed
				// line instead.
				reader.readLine(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "));
				currentLine = reader.getParsedLine().line();
			} else {
				currentLine = in.readLine();
			}

			// The exit check is an exact, untrimmed comparison, and it also runs for lines typed
			// in the middle of a block, so exit() there ends the interpreter.
			while(currentLine != null && !currentLine.equals("exit()")){
				if(reader != null){
					// Every line, continuation lines included, is added to history and the history
					// file is rewritten after each one.
					reader.getHistory().add(currentLine);
					ZPEHelperFunctions.saveHistory(reader, "history.txt");
				}

				// Indentation-based true interactive block:
				//
				//   for i in range(0, 5):
				//       print(i)
				//
				// The whole block is collected first and then compiled as one unit.
				if(indentationBlock != null){
					// A blank line is appended only to end-delimited blocks or while braces are
					// still open; in an indentation-only block with braces balanced it ends the
					// block through the else branch.
					if((explicitEndBlock || braceDepth != 0) || !currentLine.trim().isEmpty()){
						indentationBlock.append('\n').append(currentLine);
						braceDepth += braceDelta(currentLine);

						boolean complete;
						if(explicitEndBlock){
							// Only a line beginning "end " closes a level, and a nested standard
							// header that neither opens a brace nor closes on its own line opens
							// one, e.g. "if x" gives 1, "for i" gives 2, "end for" gives 1, "end
							// if" gives 0 and completes.
							if(currentLine.trim().toLowerCase(Locale.ROOT).startsWith("end "))
								endDepth--;
							else if(YASSIndentationPreprocessor.isStandardBlockHeader(currentLine)
									&& !standardBlockClosesOnSameLine(currentLine) && braceDelta(currentLine) == 0)
								endDepth++;
							// Brace balance does not end an end-delimited block; only endDepth
							// reaching 0 does.
							complete = endDepth == 0;
						}
						else
							complete = !indentationOnly && braceDepth == 0;

						// An incomplete block asks for another line and restarts the loop, which
						// applies the exit and null checks before appending it.
						if(!complete){
							if(reader != null){
								reader.readLine(ZPEHelperFunctions.setConsoleEffectToGreen("... "));
								currentLine = reader.getParsedLine().line();
							} else {
								System.out.print(ZPEHelperFunctions.setConsoleEffectToGreen("... "));
								currentLine = in.readLine();
							}
							continue;
						}

						// The finished block falls through to the command switch below and is
						// normally run as one unit by runCodeInteractively.
						currentLine = indentationBlock.toString();
						indentationBlock = null;
						explicitEndBlock = false;
					} else {
						// The blank line that ends an indentation block is not itself appended.
						currentLine = indentationBlock.toString();
						indentationBlock = null;
					}
				} else if(YASSIndentationPreprocessor.isIndentationBlockHeader(currentLine)){
					// indentationOnly makes completion wait for a blank line even when every brace
					// has been closed.
					indentationBlock = new StringBuilder(currentLine);
					braceDepth = 0;
					explicitEndBlock = false;
					indentationOnly = true;

					if(reader != null){
						reader.readLine(ZPEHelperFunctions.setConsoleEffectToGreen("... "));
						currentLine = reader.getParsedLine().line();
					} else {
						System.out.print(ZPEHelperFunctions.setConsoleEffectToGreen("... "));
						currentLine = in.readLine();
					}
					continue;
				} else if(YASSIndentationPreprocessor.isStandardBlockHeader(currentLine)
						&& !standardBlockClosesOnSameLine(currentLine)) {
					// Starts end-delimited or brace-delimited gathering, e.g. "while x {" gives
					// braceDepth 1 and ends when braces balance, while "while x" gives braceDepth
					// 0, explicitEndBlock true and endDepth 1.
					indentationBlock = new StringBuilder(currentLine);
					braceDepth = braceDelta(currentLine);
					explicitEndBlock = braceDepth == 0;
					indentationOnly = false;
					endDepth = 1;

					if(reader != null){
						reader.readLine(ZPEHelperFunctions.setConsoleEffectToGreen("... "));
						currentLine = reader.getParsedLine().line();
					} else {
						System.out.print(ZPEHelperFunctions.setConsoleEffectToGreen("... "));
						currentLine = in.readLine();
					}
					continue;
				}

				// Commands are matched after trimming; anything else is compiled and run as YASS
				// code.
				switch (currentLine.trim()) {
					case "-clear":
						ZPEHelperFunctions.clearScreen();
						if(reader == null)
							System.out.print(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "));
						break;
					case "-flush":
						// Empties the runtime's global variables and restores the static ones,
						// while the saved compiler scope in interactiveGlobal is left as it is.
						RT.globalFunction.variableMap.clear();
						RT.addStaticVariables();
						if(reader == null)
							System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "));
						break;
					case "help()":
						openHelp(reader);
						if(reader == null)
							System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "));
						break;
					default:
						try {
							runCodeInteractively(currentLine);
							if(reader == null)
								System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "));
						}
						catch (Exception e){
							// Index errors from the compiler are reported as an unclosed
							// expression rather than with their own message.
							if(e instanceof IndexOutOfBoundsException){
								ZPE.printError("Unclosed expression. Check that strings have been properly closed.", reader);
							}
							else{
								ZPE.printError(e.getMessage(), reader);
							}

							HelperFunctions.delay(200);
							if(reader == null)
								System.out.print(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "));
						}
						break;
				}

				// Every completed entry, command or error returns to the main "zpe > " prompt for
				// the next line.
				if(reader != null){
					reader.readLine(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "));
					currentLine = reader.getParsedLine().line();
				} else {
					currentLine = in.readLine();
				}
			}
		}
		catch(UserInterruptException ex){
			// Ctrl-C while JLine is reading ends the whole process with status 0.
			System.err.println(ZPEHelperFunctions.setConsoleEffectToRed("Interrupt request fired."));
			System.exit(0);
		}
		catch(Exception ignored) {

		}
		// Restored whether the loop ended normally or through the ignored exception.
		ZPEInstance.INTERACTIVE = false;
	}

	/**
	 * Creates a JLine terminal, preferring the native (JNI) provider and
	 * falling back to the default system terminal from the terminal builder.
	 */
	private static Terminal createTerminal() throws IOException {
		// Tries the JNI provider first; an IOException or RuntimeException from loading or opening
		// it falls back to the builder's system terminal with JNA disabled, and an IOException
		// from the builder reaches the constructor, which leaves reader null.
		try {
			TerminalProvider provider = TerminalProvider.load("jni");
			return provider.sysTerminal("ZPE", null, false, Charset.defaultCharset(), false,
					Terminal.SignalHandler.SIG_DFL, false, SystemStream.Output);
		} catch (IOException | RuntimeException ignored) {
			return TerminalBuilder.builder().system(true).jna(false).build();
		}
	}

	/**
	 * Counts every brace on the line, including ones inside strings, e.g. "if x { y }" gives 0 and
	 * "while y {" gives 1.
	 */
	private static int braceDelta(String line){
		int depth = 0;
		for(char c : line.toCharArray()){
			if(c == '{')
				depth++;
			else if(c == '}')
				depth--;
		}
		return depth;
	}

	/**
	 * True when the header keyword is followed later on the same line by a matching end, e.g. "if
	 * x then y end if", or when the line has braces that balance, e.g. "for i { print(i) }".
	 */
	private static boolean standardBlockClosesOnSameLine(String line){
		Pattern header = Pattern.compile("^\\s*(if|for|while|function|class|structure|module|switch|try)\\b", Pattern.CASE_INSENSITIVE);
		Matcher matcher = header.matcher(line);
		if(!matcher.find())
			return false;

		String kind = matcher.group(1);
		// The end keyword is searched for only after the header keyword, and it must name the same
		// kind ignoring case.
		if(Pattern.compile("\\bend\\s+" + Pattern.quote(kind) + "\\b", Pattern.CASE_INSENSITIVE).matcher(line.substring(matcher.end())).find())
			return true;

		// A line with no brace at all gives false here, so it is treated as opening a block.
		return line.indexOf('{') >= 0 && braceDelta(line) == 0;
	}

	/**
	 * Runs code in a global, interactive mode using ZPE's internal API.
	 * The code is compiled first, then run, keeping the global compiler state between prompts.
	 * @param code The code to run.
	 * @throws CompileException Throws any compiler exception.
	 * @throws ZPERuntimeException Throws any runtime exception.
	 */
	void runCodeInteractively(String code) throws CompileException, ZPERuntimeException{
		// A fresh compiler is made per entry; only its global scope is carried over between calls.
		YASSCompiler compiler = new YASSCompiler();

		if(interactiveGlobal != null)
			compiler.global = interactiveGlobal;

		IAST rootNode = compiler.compile(code);
		// The runtime's global function takes the new tree on every call, replacing the previous
		// entry's code.
		RT.globalFunction.code = rootNode;

		// Splices the prepended chain between the root and the compiled statements: root, then the
		// prepended nodes, then what rootNode.next held before.
		if(ZPEInstance.AUTO_PREPEND != null){
			prependedFileLast.next = rootNode.next;
			rootNode.next = ZPEInstance.AUTO_PREPEND;
		}

		// Static variables are added again before every run, matching the reset done by -flush.
		RT.addStaticVariables();

		try{
			RT.globalFunction.run();
		}
		catch(ExitHalt e){
			// The halt message is converted to the process exit status.
			System.exit(HelperFunctions.stringToInteger(e.getMessage()));
		}
		catch(BreakPointHalt e){
			System.out.println("YASS Program Breakpoint: ");
			System.out.println();

			Map<String, ZPEHelperFunctions.VariableInformation> vars = ZPEHelperFunctions.listAllVariables(this.RT);

			for(String s : vars.keySet()){
				System.out.println(s + " [" + vars.get(s).func.name + "] -> " + vars.get(s).value);
			}
		}
		catch(IncorrectDataTypeException | InternalException e){
			// These checked exceptions are wrapped so the constructor's catch reports their
			// message like any other error.
			throw new RuntimeException(e);
		}

		// Reached only when the run completed or stopped at a breakpoint, so a failed compile or
		// run leaves the previous scope.
		interactiveGlobal = compiler.global;
	}

	/**
	 * Opens the built-in help program.
	 */
	void openHelp(LineReader reader){
		System.out.println("Welcome to ZPE 1.14! This is the built-in help facility.");
		System.out.println("From here you can enter the name of any predefined function within this version of ZPE, or the name of any library function that has been imported. For a full list of all of these functions, type -commands.");
		System.out.println();
		System.out.println("It is fully recommended that you visit the online documentation on the Internet at https://docs.example/projects/zpe/documentation/ before using ZPE/YASS.");
		System.out.println();
		System.out.println("You may type 'exit()' at any time to leave this interactive help program and return to the main interactive interpreter.");

		// The loop ends only on an exact exit() line; -commands lists all names and any other line
		// is looked up in the manual after trimming.
		String currentLine = "";

		InputStreamReader converter = new InputStreamReader(System.in);
		BufferedReader in = new BufferedReader(converter);

		while(!currentLine.equals("exit()")){
			try {

				if(reader != null){
					// Unlike the main loop, the help loop takes the text from readLine's return
					// value.
					currentLine = reader.readLine(ZPEHelperFunctions.setConsoleEffectToGreen("help > "));
				}
				else{
					System.out.print(ZPEHelperFunctions.setConsoleEffectToGreen("help > "));
					currentLine = in.readLine();
				}

				if(!currentLine.equals("exit()")){
					if(currentLine.trim().equals("-commands")){
						Manual.printCommands();
					}
					else{
						// A null result means the trimmed name has no manual entry.
						Map<String, String> entry = Manual.getManualEntry(RT, currentLine.trim());
						if(entry == null){
							System.out.println("No manual entry found.");
						}
						else{
							ZPE.manualPrint(entry.get("header"), entry.get("entry"), entry.get("permission_level"));
						}
					}
				}
			}
			catch(IOException e){
				ZPE.log("Error in help in interactive intepreter. " + e.getMessage());
			}

			// Skips the fallback prompt so exit() leaves the loop without printing one.
			if(currentLine.equals("exit()")){
				continue;
			}

			if(reader == null)
				System.out.print(ZPEHelperFunctions.setConsoleEffectToGreen("help > "));
		}

		System.out.println("You are now leaving the interactive help program and will return to the main interactive interpreter.");
	}


	/**
	 * A tiny Completer implementation that reads candidates from suppliers.
	 * It offers function and keyword names matching the word before the cursor.
	 */
	static final class ZPECompleter implements Completer {
		/**
		 * Both suppliers are called again on every completion request.
		 */
		private final Supplier<Collection<String>> functionsSupplier;
		private final Supplier<Collection<String>> keywordsSupplier;

		public ZPECompleter(Supplier<Collection<String>> functionsSupplier,
							 Supplier<Collection<String>> keywordsSupplier) {
			this.functionsSupplier = functionsSupplier;
			this.keywordsSupplier = keywordsSupplier;
		}

		@Override
		public void complete(LineReader reader, ParsedLine line, List<Candidate> candidates) {
			final String buffer = line.line();
			final int cursor = line.cursor();
			final TokenContext ctx = parseTokenContext(buffer, cursor);
			// parseTokenContext returns null only for a null line.
			if (ctx == null) {
				return;
			}

			// Member access is not completed.
			if (ctx.isMemberAccess()) {
				return;
			}

			final String prefix = ctx.prefix;

			// always include built-in functions
			addMatchesAsCandidates(candidates, functionsSupplier.get(), prefix, "", "Functions");
			// always include reserved keywords
			addMatchesAsCandidates(candidates, keywordsSupplier.get(), prefix, "", "Keywords");
		}

		private void addMatchesAsCandidates(List<Candidate> out, Collection<String> source,
											String prefix, String displayPrefix, String groupName) {
			if (source == null) return;
			// A null prefix is treated as empty, which matches every name.
			String p = (prefix == null) ? "" : prefix;
			String pLower = p.toLowerCase(Locale.ROOT);
			for (String s : source) {
				if (s == null) continue;
				// Matching is a case-insensitive prefix test, e.g. the prefix "PR" matches a name
				// such as "print".
				if (!s.toLowerCase(Locale.ROOT).startsWith(pLower)) continue;
				String value = displayPrefix + s;
				String display = value;
				// The final true marks each candidate as complete to JLine.
				out.add(new Candidate(value, display, groupName, null, null, null, true));
			}
		}

		/**
		 * Parse the current token context around the cursor.
		 *
		 * Returns either a simple-name prefix, or a `base.memberPrefix` access.
		 */
		private TokenContext parseTokenContext(String line, int cursor) {
			if (line == null) {
				return null;
			}

			// Clamps the cursor to the range 0 to line length, so an out-of-range cursor still
			// slices safely.
			int c = Math.max(0, Math.min(cursor, line.length()));
			String left = line.substring(0, c);

			// Treat common expression delimiters as token boundaries,
			// so candidates show directly after them without needing a space.
			int i = left.length() - 1;
			// Scans left from the cursor to the nearest whitespace or breaker character, e.g.
			// "x=pri" with the cursor at the end gives the token "pri".
			while (i >= 0) {
				char ch = left.charAt(i);
				if (Character.isWhitespace(ch) || isTokenBreaker(ch)) {
					break;
				}
				i--;
			}
			String token = left.substring(i + 1);
			// The last dot splits "math.sq" into base "math" and member prefix "sq"; a token such
			// as ".abc" with an empty base is returned as a plain prefix instead.
			int dot = token.lastIndexOf('.');
			if (dot >= 0) {
				String base = token.substring(0, dot);
				String memPrefix = token.substring(dot + 1);
				if (!base.isEmpty()) {
					return new TokenContext(null, base, memPrefix);
				}
			}

			return new TokenContext(token, null, null);
		}

		// Delimiters that behave like whitespace for completion.
		// It only affects how the token prefix is sliced.
		private boolean isTokenBreaker(char ch) {
			// A dot is not a breaker, so dotted tokens stay whole for member-access detection.
			return ch == '(' || ch == ')' ||
				ch == '[' || ch == ']' ||
				ch == '{' || ch == '}' ||
				ch == ',' || ch == ';' ||
				ch == '+' || ch == '-' || ch == '*' || ch == '/' ||
				ch == '=' || ch == '<' || ch == '>' || ch == '!' ||
				ch == ':' || ch == '?';
		}

		/**
		 * Exactly one of prefix and memberBase is non-null, as set by parseTokenContext.
		 */
		private final class TokenContext {
			final String prefix;
			final String memberBase;
			final String memberPrefix;

			private TokenContext(String prefix, String memberBase, String memberPrefix) {
				this.prefix = prefix;
				this.memberBase = memberBase;
				this.memberPrefix = memberPrefix;
			}

			boolean isMemberAccess() {
				return memberBase != null;
			}
		}
	}
}
