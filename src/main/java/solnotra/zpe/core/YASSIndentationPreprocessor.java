/*
 * Rewrites source that uses colon-terminated block headers into explicit "end <type>" form, using
 * a stack of open blocks and the indentation of each header. Each non-blank, non-comment line
 * first closes every block it dedents out of, unless the line continues that block or is its
 * explicit end. The line is then checked for a consistent body indent. After the line is copied,
 * an opening header pushes a new block, and any blocks still open at the end of the input are
 * closed. Input with no colon at a line end is returned unchanged.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Optional YASS indentation syntax.
 *
 * A block header ending with ':' opens a block whose body is nested with spaces or tabs.
 * When a later line returns to the header's indentation or less, the closing syntax matching
 * the header type is appended. Blank lines and comments do not close a block; else/elseif
 * continue an if block, catch/finally continue a try block, and explicit end statements
 * close their matching block.
 */
final class YASSIndentationPreprocessor {

/**
 * Group 1 is the leading whitespace and group 2 the keyword; the line must end in ':', optionally
 * followed by a // comment.
 */
private static final Pattern HEADER = Pattern.compile(
        "^(\\s*)(if|else\\s+if|elseif|else|for|while|repeat|function|class|structure|module|switch|try|catch|finally)\\b.*:\\s*(?://.*)?$",
        Pattern.CASE_INSENSITIVE);
private static final Pattern END = Pattern.compile("^\\s*end\\s+([a-z]+)\\b", Pattern.CASE_INSENSITIVE);
/**
 * Matches keyword-led lines without requiring a trailing colon.
 */
private static final Pattern STANDARD_HEADER = Pattern.compile(
        "^\\s*(if|for|while|repeat|function|class|structure|module|switch|try)\\b.*$", Pattern.CASE_INSENSITIVE);

private YASSIndentationPreprocessor() {}

static boolean isIndentationBlockHeader(String line) {
return line != null && HEADER.matcher(line).matches();
}

/**
 * For example, "while x > 0" is a standard header, "while x > 0:" is an indentation header
 * instead, and "if x then" is excluded by the then check.
 */
static boolean isStandardBlockHeader(String line) {
return line != null && STANDARD_HEADER.matcher(line).matches() &&
      !isIndentationBlockHeader(line) && !line.trim().matches(".*\\bthen\\b.*");
}

static String transform(String code) throws CompileException {
if (code == null || !mayContainIndentationHeader(code)) return code;

StringBuilder output = new StringBuilder(code.length() + 64);
Deque<Block> blocks = new ArrayDeque<>();
// The -1 limit keeps trailing empty strings, and each line gets '\n' appended below.
String[] lines = code.split("\\r?\\n", -1);

for (int index = 0; index < lines.length; index++) {
String line = lines[index];
String trimmed = line.trim();
Matcher headerMatcher = HEADER.matcher(line);
String headerType = headerMatcher.matches() ? normalise(headerMatcher.group(2)) : null;
int indent = indentation(line);
Matcher endMatcher = END.matcher(line);
boolean explicitEnd = endMatcher.lookingAt();

// Blank lines, // comments and lines starting with a backslash neither close blocks nor set a body
// indent.
if (!trimmed.isEmpty() && !trimmed.startsWith("//") && !trimmed.startsWith("\\")) {
// Trace: "if a:" at indent 0, "  x" at 2, then "else:" at 0 continues the block and pops nothing;
// a later "y" at 0 pops the block and emits "end if".
while (!blocks.isEmpty() && indent <= blocks.peek().indent && !continues(headerType, indent, blocks.peek()) &&
       !(explicitEnd && blocks.peek().type.equals(normalise(endMatcher.group(1))))) {
appendEnd(output, blocks.pop());
}
if (!blocks.isEmpty() && indent > blocks.peek().indent) {
Block current = blocks.peek();
// The first body line fixes bodyIndent, and deeper lines are allowed after that. With a header at
// 0 and a first body line at 4, a line at 2 throws.
if (current.bodyIndent < 0) current.bodyIndent = indent;
else if (indent < current.bodyIndent)
throw new CompileException(null, "Inconsistent indentation on line " +
      (index + 1) + ": expected " + current.bodyIndent + " spaces or a complete " +
      "dedent to " + current.indent + " spaces, but found " + indent + ".");
}
}

// The loop above stopped at the matching block, and it is popped here without emitting a generated
// end, since the source already has one.
if (explicitEnd && !blocks.isEmpty() && blocks.peek().type.equals(normalise(endMatcher.group(1))))
blocks.pop();

output.append(line).append('\n');
// else, elseif, catch and finally reuse the block that is already open, so they push nothing.
if (headerType != null && !headerType.equals("else") && !headerType.equals("elseif") &&
    !headerType.equals("catch") && !headerType.equals("finally"))
blocks.push(new Block(indent, headerType));
}

while (!blocks.isEmpty()) appendEnd(output, blocks.pop());
return output.toString();
}

// True when the header continues the given block (else/elseif of an if, catch/finally of a try) at its level
private static boolean continues(String headerType, int indent, Block block) {
// A continuation counts only at exactly the block's own indentation.
return headerType != null && indent == block.indent &&
      (((headerType.equals("else") || headerType.equals("elseif")) && block.type.equals("if")) ||
       ((headerType.equals("catch") || headerType.equals("finally")) && block.type.equals("try")));
}

private static boolean mayContainIndentationHeader(String code) {
// A cheap pre-check that returns true when some colon is followed only by spaces or tabs and then
// a newline, a // comment or the end of the text.
int index = code.indexOf(':');
while (index >= 0) {
int next = index + 1;
while (next < code.length()) {
char character = code.charAt(next);
if (character == ' ' || character == '\t') next++;
else if (character == '\r' || character == '\n') return true;
else if (character == '/' && next + 1 < code.length() && code.charAt(next + 1) == '/') {
        next += 2;
        while (next < code.length() && code.charAt(next) != '\r' &&
     code.charAt(next) != '\n') next++;
        return true;
} else break;
}
if (next == code.length()) return true;
index = code.indexOf(':', index + 1);
}
return false;
}

private static void appendEnd(StringBuilder output, Block block) {
// The generated end is indented with spaces equal to the header's indentation, with tabs already
// counted as four.
for (int i = 0; i < block.indent; i++) output.append(' ');
output.append("end ").append(block.type).append('\n');
}

private static int indentation(String line) {
int count = 0;
for (int i = 0; i < line.length(); i++) {
char c = line.charAt(i);
if (c == ' ') count++;
else if (c == '\t') count += 4;
else break;
}
return count;
}

private static String normalise(String value) {
// For example, "Else If" becomes "elseif" and "IF" becomes "if", so headers and end statements
// compare equal.
return value.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
}

private static final class Block {
final int indent;
final String type;
/**
 * Stays -1 until the first body line is seen.
 */
int bodyIndent = -1;
Block(int indent, String type) {
this.indent = indent;
this.type = type;
}
}
}
