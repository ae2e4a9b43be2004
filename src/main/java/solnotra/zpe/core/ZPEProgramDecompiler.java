package solnotra.zpe.core;

import java.util.ArrayList;
import java.util.List;

// Generates normalised ZPE source from an already parsed/bootstrapped AST.
public final class ZPEProgramDecompiler {
	/**
	 * Repeated once per nesting level; the no-argument constructor uses two spaces.
	 */
	private final String indentation;
	/** Whether the statements being printed are a structure's members, where scope 0 is protected. */
	private boolean members;

	public ZPEProgramDecompiler() {
		this("  ");
	}

	/**
	 * Null is rejected so that line can call repeat on it; an empty string is accepted and gives
	 * unindented output.
	 */
	public ZPEProgramDecompiler(final String indentation) {
		if (indentation == null) {
			throw new IllegalArgumentException("Indentation cannot be null.");
		}

		this.indentation = indentation;
	}

	/**
	 * A null program gives an empty string rather than failing.
	 */
	public String decompile(final IAST program) {
		if (program == null) {
			return "";
		}

		// An empty root node (or one named "Program") only wraps the real statements
		final boolean wrappedProgram = program.next != null
				&& (program.type == 0
				&& program.id == null
				&& program.left == null
				&& program.middle == null
				&& program.value == null
				|| "Program".equals(program.id));
		// The root is skipped only when it has a next link, so a lone empty root is printed itself
		// through statement's default branch.
		final IAST first = wrappedProgram ? program.next : program;
		final StringBuilder out = new StringBuilder();

		statements(first, 0, out);

		// Output that printed nothing stays empty; otherwise trailing blank lines and spaces are
		// removed and exactly one line separator ends the text.
		return out.length() == 0 ? "" : out.toString().stripTrailing() + System.lineSeparator();
	}

	/**
	 * Prints the node and every sibling reached through next at the same depth; a null start
	 * prints nothing.
	 */
	private void statements(IAST node, final int depth, final StringBuilder out) {
		for (IAST current = node; current != null; current = current.next) {
			statement(current, depth, out);
		}
	}

	/**
	 * Compound forms print an opening line, their body at d + 1 and an end line; any code not
	 * listed falls to expression and prints as a one-line statement.
	 */
	private void statement(final IAST n, final int d, final StringBuilder out) {
		switch (n.type) {
			case 12, 112 -> function(n, d, out, false);
			case 21 -> conditional(n, d, out);
			case 24 -> whenStatement(n, d, out);
			case 64 -> structure(n, d, out);
			case -32, -33 -> enumeration(n, d, out);
			case 110 -> record(n, d, out);
			case 127 -> line(out, d, "print(" + expressions(n.left) + ")");
			case -20 -> { line(out, d, "block"); statements(child(n.value), d + 1, out); line(out, d, "end block"); }
			case 85 -> line(out, d, "break");
			case -14 -> line(out, d, "breakpoint");
			case -18 -> line(out, d, "goto " + safe(n.id));
			case -19 -> line(out, d, safe(n.id) + ":");
			case -17 -> { line(out, d, "module " + safe(n.id)); statements(child(n.value), d + 1, out); line(out, d, "end module"); blank(out); }
			// An interface member with no left body prints as a signature only, without an end
			// line.
			case -29 -> { line(out, d, "interface " + safe(n.id)); for (IAST m = child(n.value); m != null; m = m.next) { function(m, d + 1, out, m.left == null); } line(out, d, "end interface"); blank(out); }
			case -22 -> function(n, d, out, false);
			case 82 -> line(out, d, "import " + safe(n.id) + (n.value == null ? "" : " as " + n.value));
			case 30 -> { line(out, d, "while(" + expression(child(n.value)) + ")"); statements(n.left, d + 1, out); line(out, d, "end while"); }
			case 52 -> { line(out, d, "do"); statements(n.left, d + 1, out); line(out, d, "end do while " + expression(child(n.value))); }
			case 31 -> { line(out, d, "loop until " + expression(child(n.value))); statements(n.left, d + 1, out); line(out, d, "end loop"); }
			case 32 -> forLoop(n, d, out);
			case 33 -> forToLoop(n, d, out);
			case 61 -> eachLoop(n, d, out);
			case 84 -> line(out, d, n.left == null ? "return" : "return " + expressions(n.left));
			case 93 -> line(out, d, "assert(" + expression(child(n.value)) + ")");
			case 89 -> line(out, d, "(" + expressions(n.left) + ") = " + expression(child(n.value)));
			// The try body is in left, the handler in middle and the catch variable name in value,
			// which gets a $ prefix through variable.
			case 75 -> { line(out, d, "try"); statements(n.left, d + 1, out); line(out, d, "catch" + (n.value == null ? "" : " (" + variable(String.valueOf(n.value)) + ")")); statements(n.middle, d + 1, out); line(out, d, "end try"); }
			case 16, 105, -31 -> line(out, d, assignment(n));
			default -> line(out, d, expression(n));
		}
	}

	/**
	 * The stored id may carry a namespace before its last slash; for example "app/Point" prints
	 * "structure Point" and then "namespace app" one level in.
	 */
	private void structure(final IAST n, final int d, final StringBuilder out) {
		final String storedName = safe(n.id);
		final int separator = storedName.lastIndexOf('/');
		final String namespace = separator < 0 ? null : storedName.substring(0, separator);
		final String structureName = separator < 0 ? storedName : storedName.substring(separator + 1);
		final StringBuilder header = new StringBuilder(scope(n.scope))
				.append("structure ")
				.append(structureName);

		// The middle chain holds relations: type 94 appends inherits and -30 appends implements,
		// in chain order; other types are ignored.
		for (IAST r = n.middle; r != null; r = r.next) {
			if (r.type == 94) {
				header.append(" inherits ").append(safe(r.id));
			}
			if (r.type == -30) {
				header.append(" implements ").append(safe(r.id));
			}
		}

		line(out, d, header.toString().trim());
		if (namespace != null && !namespace.isEmpty()) {
			line(out, d + 1, "namespace " + namespace);
		}
		// The header's scope above was already computed with the outer flag, so the flag is set
		// only around the member list.
		members = true;
		statements(child(n.value), d + 1, out);
		members = false;
		line(out, d, "end structure");
		blank(out);
	}

	/**
	 * Code -32 prints enum and -33 prints enumerator; a left child of type 112 adds static. Each
	 * member's name comes from middle's id when middle exists, else its own id, and a member
	 * without an IAST value prints = null.
	 */
	private void enumeration(final IAST n, final int d, final StringBuilder out) {
		final String keyword = n.type == -32 ? "enum" : "enumerator";
		final boolean shared = n.left != null && n.left.type == 112;
		line(out, d, (shared ? "static " : "") + keyword + " " + safe(n.id));
		for (IAST m = child(n.value); m != null; m = m.next) {
			line(out, d + 1, safe(m.middle == null ? m.id : m.middle.id) + " = " + expression(child(m.value)));
		}
		line(out, d, "end " + keyword);
		blank(out);
	}

	/**
	 * Each field's type comes from the field's own type code, so codes that type does not map
	 * print mixed; an initialiser prints only when the value is an IAST.
	 */
	private void record(final IAST n, final int d, final StringBuilder out) {
		line(out, d, scope(n.scope) + "record " + safe(n.id));
		for (IAST field = child(n.value); field != null; field = field.next) {
			String value = type(field.type, field.id) + " " + safe(field.id);
			if (field.value instanceof IAST) {
				value += " = " + expression((IAST) field.value);
			}
			line(out, d + 1, value);
		}
		line(out, d, "end record");
		blank(out);
	}

	/**
	 * The initialiser is taken from middle.left, the condition from value and the step from
	 * middle.value. A missing initialiser prints as nothing, while a missing condition or step
	 * prints as null.
	 */
	private void forLoop(final IAST n, final int d, final StringBuilder out) {
		final IAST control = n.middle;
		line(out, d, "for(" + inlineStatement(control == null ? null : control.left) + "; "
				+ expression(child(n.value)) + "; " + expression(control == null ? null : child(control.value)) + ")");
		// blockBody drops an empty wrapper node in front of the body.
		statements(blockBody(n.left), d + 1, out);
		line(out, d, "end for");
	}

	private void forToLoop(final IAST n, final int d, final StringBuilder out) {
		final IAST initialiser = n.middle == null ? null : n.middle.left;
		final IAST limit = child(n.value);
		// The limit expression sits one level deeper, in the value of the value child.
		line(out, d, "for(" + inlineStatement(initialiser) + " to " + expression(limit == null ? null : child(limit.value)) + ")");
		statements(blockBody(n.left), d + 1, out);
		line(out, d, "end for");
	}

	/**
	 * The collection comes from assignment.left. The binding in assignment.middle is a single
	 * name, or a pair printed as $k => $v when its type is 11.
	 */
	private void eachLoop(final IAST n, final int d, final StringBuilder out) {
		final IAST assignment = n.left;
		final IAST binding = assignment == null ? null : assignment.middle;
		final String bound;
		if (binding != null && binding.type == 11) {
			bound = iterationName(binding.left) + " => " + iterationName(binding.middle);
		} else {
			bound = iterationName(binding);
		}

		line(out, d, "for each(" + expression(assignment == null ? null : assignment.left) + " as " + bound + ")");
		statements(n.middle, d + 1, out);
		line(out, d, "end for");
	}

	/**
	 * The node's value is preferred over its id as the name, and $value is used when there is no
	 * node.
	 */
	private String iterationName(final IAST n) {
		if (n == null) {
			return "$value";
		}

		return variable(n.value == null ? n.id : String.valueOf(n.value));
	}

	/**
	 * Returns the placeholder's next sibling, which may be null, or the node itself when it is not
	 * a placeholder.
	 */
	private IAST blockBody(final IAST n) {
		return isEmptyRoot(n) ? n.next : n;
	}

	/**
	 * A node counts as a placeholder when it has no links, no value, a null or empty id and type 0
	 * or -1.
	 */
	private boolean isEmptyRoot(final IAST n) {
		return n != null
				&& n.left == null
				&& n.middle == null
				&& n.value == null
				&& (n.id == null || n.id.isEmpty())
				&& (n.type == 0 || n.type == -1);
	}

	/**
	 * Handles for-loop initialisers: the three assignment codes print with their keywords,
	 * anything else prints as an expression and null prints as nothing.
	 */
	private String inlineStatement(final IAST n) {
		if (n == null) {
			return "";
		}

		if (n.type == 16
				|| n.type == 105
				|| n.type == -31) {
			return assignment(n);
		}

		return expression(n);
	}

	/**
	 * With signature true only the header line is printed. Type 112 adds static, and -22 uses the
	 * test keyword. Several return types are joined with a bar, so codes 120 then 119 give ":
	 * number | string".
	 */
	private void function(final IAST n, final int d, final StringBuilder out, final boolean signature) {
		final String prefix = scope(n.scope) + (n.type == 112 ? "static " : "");
		final String keyword = n.type == -22 ? "test" : "function";
		String header = prefix + keyword + " " + safe(n.id) + "(" + parameters(child(n.value)) + ")";
		if (n.returnTypes != null && n.returnTypes.length > 0) {
			final List<String> types = new ArrayList<>();
			for (byte t : n.returnTypes) {
				types.add(type(t, null));
			}
			header += " : " + String.join(" | ", types);
		}
		line(out, d, header.trim());
		if (!signature) {
			// A function body holds no members, so the flag is cleared while it prints. It is then
			// restored, so later members of an enclosing structure still print protected.
			final boolean member = members;
			members = false;
			statements(n.left, d + 1, out);
			members = member;
			line(out, d, "end " + keyword);
			blank(out);
		}
	}

	/**
	 * The else chain hangs off middle: a link of type 23 prints elseif with its own condition, and
	 * any other link prints a bare else.
	 */
	private void conditional(final IAST n, final int d, final StringBuilder out) {
		line(out, d, "if(" + expression(child(n.value)) + ")");
		statements(n.left, d + 1, out);
		for (IAST b = n.middle; b != null; b = b.next) {
			line(out, d, b.type == 23 ? "elseif(" + expression(child(b.value)) + ")" : "else");
			statements(b.left, d + 1, out);
		}
		line(out, d, "end if");
	}

	/**
	 * Branch values print through literal, so strings are quoted and other values use
	 * String.valueOf. Branch bodies sit two levels in, under their is line, and the otherwise body
	 * comes from middle.
	 */
	private void whenStatement(final IAST n, final int d, final StringBuilder out) {
		line(out, d, "when(" + variable(n.id) + ")");
		for (IAST branch = child(n.value); branch != null; branch = branch.next) {
			line(out, d + 1, "is " + literal(branch.value) + " do");
			statements(branch.left, d + 2, out);
		}
		if (n.middle != null) {
			line(out, d + 1, "otherwise do");
			statements(n.middle, d + 2, out);
		}
		line(out, d, "end when");
	}

	/**
	 * Builds the scope, then static for -31 or let for 105, then a declared type when left exists
	 * with a non-zero type. That type code is read from left.value when it holds a Byte, else from
	 * left.type. Without a value only the target prints.
	 */
	private String assignment(final IAST n) {
		String prefix = scope(n.scope);
		if (n.type == -31) {
			prefix += "static ";
		}
		if (n.type == 105) {
			prefix += "let ";
		}
		if (n.left != null && n.left.type != 0) {
			prefix += type(n.left.value instanceof Byte ? (Byte) n.left.value : n.left.type, n.left.id) + " ";
		}
		String result = prefix + expression(n.middle);
		if (n.value != null) {
			result += " = " + expression(child(n.value));
		}
		return result.trim();
	}

	/**
	 * Entries of type -5 are skipped. Type -13 is a typed parameter: its type comes from middle,
	 * or mixed when middle is absent since 118 is unmapped, its name from left, and its default
	 * from an IAST value. Type -7 prints as ...name.
	 */
	private String parameters(final IAST node) {
		final List<String> out = new ArrayList<>();
		for (IAST n = node; n != null; n = n.next) {
			if (n.type == -5) {
				continue;
			}
			if (n.type == -13) {
				String parameter = type(n.middle == null ? (byte) 118 : n.middle.type,
						n.middle == null ? null : n.middle.id) + " " + expression(n.left);
				if (n.value instanceof IAST) {
					parameter += " = " + expression((IAST) n.value);
				}
				out.add(parameter);
			} else if (n.type == -7) {
				out.add("..." + safe(n.id));
			} else {
				out.add(n.type == 16 ? assignment(n) : expression(n));
			}
		}
		return String.join(", ", out);
	}

	/**
	 * Wrapper nodes of type -6 or -5 hold a nested chain in value, which joins the same comma
	 * list; a wrapper without an IAST value adds nothing.
	 */
	private String expressions(final IAST node) {
		final List<String> out = new ArrayList<>();
		for (IAST n = node; n != null; n = n.next) {
			if (n.type == -6 || n.type == -5) {
				if (n.value instanceof IAST) {
					out.add(expressions((IAST) n.value));
				}
			} else {
				out.add(expression(n));
			}
		}
		return String.join(", ", out);
	}

	/**
	 * A null node prints null, so a missing operand shows as that word instead of failing. Codes
	 * not in the switch go on to operator handling, and finally to the id with ~ printed as ::.
	 */
	private String expression(final IAST n) {
		if (n == null) {
			return "null";
		}

		switch (n.type) {
			case 5, 6 -> { return String.valueOf(n.value); }
			// Any value text other than true, in any letter case, prints false.
			case 7 -> { return Boolean.parseBoolean(String.valueOf(n.value)) ? "true" : "false"; }
			case 8 -> { return quote(String.valueOf(n.value)); }
			case 4 -> { return variable(n.id); }
			case -4 -> { return "null"; }
			case -3 -> { return "undefined"; }
			// An optional left child is a repeat count, printed after the list as * n.
			case 10 -> { return "[" + expressions(child(n.value)) + "]" + (n.left == null ? "" : " * " + expression(n.left)); }
			case 11 -> { return "{" + map(child(n.value)) + "}"; }
			case 88 -> { return expression(n.left) + "[" + expression(child(n.value)) + "]"; }
			case 71 -> { return expression(n.left) + "(" + expressions(child(n.value)) + ")"; }
			case 67 -> { return expression(n.left) + "." + expression(child(n.value)); }
			case 66 -> { return expression(n.middle) + "->" + expression(child(n.value)); }
			case 124 -> { return qualified(safe(n.id)); }
			case 3 -> { return qualified(safe(n.id)) + "(" + expressions(child(n.value)) + ")"; }
			case 83 -> { return "(" + safe(n.id) + (n.left == null ? "" : ", " + expression(n.left)) + " => " + expression(child(n.value)) + ")"; }
			case 65 -> { return "new " + safe(n.id) + "(" + expressions(child(n.value)) + ")"; }
			case -11 -> { return type(n.middle == null ? (byte) 118 : n.middle.type, null) + "(" + expression(n.left) + ")"; }
			case -15 -> { return "type(" + expression(child(n.value)) + ")"; }
			case 13 -> { return "empty(" + expression(n.left) + ")"; }
			case 14 -> { return "is_set(" + expression(n.left) + ")"; }
			case 15 -> { return "unset(" + expression(n.left) + ")"; }
			case 95 -> { return "count(" + expression(n.left) + ")"; }
			case 18 -> { return "(" + expression(child(n.value)) + ")"; }
			case -9, -8 -> { return expression(child(n.value)); }
			case 86 -> {
				IAST arguments = child(n.value);
				// The operand is the second argument when one follows the first, else the first
				// argument's own value; with no arguments it falls back to left.
				IAST operand = arguments == null ? n.left : arguments.next != null ? arguments.next : child(arguments.value);
				return "!" + expression(operand);
			}
			case 91 -> { return "-" + expression(n.left == null ? child(n.value) : n.left); }
			case 45 -> { return "++" + expression(n.left); }
			case 44 -> { return expression(n.left) + "++"; }
			case 47 -> { return "--" + expression(n.left); }
			case 46 -> { return expression(n.left) + "--"; }
			case 101 -> { return matchExpression(n); }
			case 12 -> {
				// An anonymous function has no scope, even as a structure member's value.
				final boolean member = members;
				members = false;
				final StringBuilder out = new StringBuilder();
				// The function is printed at depth 0 and stripped; line later moves its inner
				// lines in to where the expression is placed.
				function(n, 0, out, false);
				members = member;
				return out.toString().strip();
			}
			case -25 -> {
				final IAST projection = child(n.value);
				return "(from " + variable(projection.id) + " in " + expression(n.left)
						+ (n.middle == null ? "" : " where " + expression(child(n.middle.value)))
						+ " select " + expression(child(projection.value)) + ")";
			}
		}

		// Comparison codes 34 to 41 take the right operand from middle, and all other operators
		// take it from next. The left operand is left, or value when left is null. When both this
		// node and its right operand are maths operators, the right operand's outer parentheses
		// are dropped, so a + (b * c) prints (a + b * c).
		final String op = operator(n.type);
		if (op != null) {
			final IAST right = isComparison(n.type) ? n.middle : n.next;
			final String text = expression(right);
			return "(" + expression(n.left == null ? child(n.value) : n.left) + " " + op + " " + (isMaths(n.type) && right != null && isMaths(right.type) ? text.substring(1, text.length() - 1) : text) + ")";
		}
		return qualified(safe(n.id));
	}

	/**
	 * Each branch holds its pattern in left and its result in middle; the else branch prints only
	 * when middle.left exists.
	 */
	private String matchExpression(final IAST n) {
		final List<String> branches = new ArrayList<>();
		for (IAST branch = n.left; branch != null; branch = branch.next) {
			branches.add(expression(branch.left) + " => " + expression(branch.middle) + ";");
		}
		if (n.middle != null && n.middle.left != null) {
			branches.add("else => " + expression(n.middle.left) + ";");
		}
		return "match(" + expression(child(n.value)) + ") { " + String.join(" ", branches) + " }";
	}

	/**
	 * Keys and values alternate along one next chain, so the loop advances two links at a time; an
	 * odd trailing key is paired with null.
	 */
	private String map(final IAST n) {
		final List<String> out = new ArrayList<>();
		for (IAST k = n; k != null; k = k.next == null ? null : k.next.next) {
			out.add(expression(k) + " => " + expression(k.next));
		}
		return String.join(", ", out);
	}

	private boolean isMaths(final byte t) {
		return t == 55 || t == 56 || t == 57 || t == 58 || t == 59 || t == 60 || t == -27;
	}
	private boolean isComparison(final byte t) {
		return t >= 34 && t <= 41;
	}

	private String operator(final byte t) {
		return switch (t) {
			case 55 -> "+";
			case 57 -> "-";
			case 56 -> "*";
			case 58 -> "/";
			case 59 -> "%";
			case -27 -> "div";
			case 60 -> "^";
			case 34 -> "==";
			case 35 -> "!=";
			case 36 -> ">";
			case 38 -> ">=";
			case 37 -> "<";
			case 39 -> "<=";
			case 40 -> "===";
			case 41 -> "!==";
			case 42 -> "and";
			case 43 -> "or";
			case 77 -> "&";
			default -> null;
		};
	}

	/**
	 * Code 125 prints the given object name when it is non-empty, otherwise object; any unlisted
	 * code prints mixed.
	 */
	private String type(final byte t, final String object) {
		return switch (t) {
			case 120 -> "number";
			case 121 -> "boolean";
			case 119 -> "string";
			case 122 -> "list";
			case 123 -> "map";
			case 124 -> "function";
			case 125 -> object == null || object.isEmpty() ? "object" : object;
			default -> "mixed";
		};
	}

	/**
	 * Scope 2 prints public, 1 prints private, and 0 prints protected only while members is set;
	 * anything else prints no modifier. Each result ends in a space so it can prefix a keyword.
	 */
	private String scope(final byte s) {
		return s == 2 ? "public " : s == 1 ? "private " : members && s == 0 ? "protected " : "";
	}

	/**
	 * Backslashes are escaped first so that the backslashes added for quotes and control
	 * characters are not doubled.
	 */
	private String quote(final String s) {
		return "\"" + s.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\t", "\\t") + "\"";
	}

	/**
	 * A $ is added only when missing, so $x and x both print as $x, and a null name becomes a bare
	 * $.
	 */
	private String variable(final String name) {
		final String value = qualified(safe(name));
		return value.startsWith("$") ? value : "$" + value;
	}

	private String literal(final Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof String) {
			return quote((String) value);
		}
		return String.valueOf(value);
	}

	private String qualified(final String s) {
		return s.replace("~", "::");
	}

	private String safe(final String s) {
		return s == null ? "" : s;
	}

	private IAST child(final Object o) {
		return o instanceof IAST ? (IAST) o : null;
	}

	/**
	 * The indentation is repeated d times, and a negative depth counts as zero.
	 */
	private void line(final StringBuilder out, final int d, final String s) {
		// The lines of an anonymous function in s move in by d as well.
		final String indent = indentation.repeat(Math.max(0, d));
		out.append(indent).append(s.replace(System.lineSeparator(), System.lineSeparator() + indent)).append(System.lineSeparator());
	}

	/**
	 * Puts an empty line after block constructs, but never at the very start of the output.
	 */
	private void blank(final StringBuilder out) {
		if (out.length() > 0) {
			out.append(System.lineSeparator());
		}
	}
}
