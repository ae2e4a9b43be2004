/*
 * Turns short source strings into IAST nodes in two phases. First lex scans the whole string into
 * a token list that always ends with an END token. Then a recursive descent parser walks that list
 * with a shared position index and asks the bytecode builder for each node. Each of the three
 * entry points replaces tokens, resets position and finally demands END, so trailing input is an
 * error. Prefix operators bind tighter than binary ones, and calls, indexing and ++/-- bind
 * tighter still.
 */
package solnotra.zpe.core.zenlang;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPECompilerBytecodeBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Compiles inline expressions into AST nodes through a bytecode builder.
 */
final class ZPELanguageExpressionCompiler
{
	private enum TokenType
	{
		IDENTIFIER,
		VARIABLE,
		NUMBER,
		STRING,
		SYMBOL,
		END
	}

	/**
	 * offset is the index of the token's first character in the source; error messages report it,
	 * and END uses the source length.
	 */
	private static final class Token
	{
		private final TokenType type;
		private final String text;
		private final int offset;

		private Token(TokenType type, String text, int offset)
		{
			this.type = type;
			this.text = text;
			this.offset = offset;
		}
	}

	private final ZPECompilerBytecodeBuilder builder;
	/**
	 * Parser state shared by every parse method. position indexes the next unread token and never
	 * passes END, because only take and the non-END branches of parsePrimary advance it. Since END
	 * is always last, current() needs no bounds check.
	 */
	private List<Token> tokens;
	private int position;

	ZPELanguageExpressionCompiler(ZPECompilerBytecodeBuilder builder)
	{
		this.builder = builder;
	}

	/**
	 * Empty or null source reaches parsePrimary at END and fails with "Expected a value" at offset
	 * 0.
	 */
	IAST compile(String source) throws ZPELanguageException
	{
		tokens = lex(source == null ? "" : source);
		position = 0;
		IAST expression = parseExpression(0);
		expect(TokenType.END, "end of expression");
		return expression;
	}

	List<IAST> compileList(String source) throws ZPELanguageException
	{
		tokens = lex(source == null ? "" : source);
		position = 0;
		List<IAST> values = new ArrayList<>();
		// An empty source yields an empty list rather than an error, unlike compile.
		if (current().type == TokenType.END)
		{
			return values;
		}

		do
		{
			values.add(parseExpression(0));
		}
		while (take(","));

		expect(TokenType.END, "end of expression list");
		return values;
	}

	IAST compileAssignment(String source) throws ZPELanguageException
	{
		tokens = lex(source == null ? "" : source);
		position = 0;

		// The target is a primary plus a postfix chain with no prefix operator, such as $x or
		// $a[0]; a leading - or ! fails as "Expected a value".
		IAST target = parsePostfix(parsePrimary());
		// The operator text is read before take advances past it.
		String operation = current().text;
		if (!take("=") && !take("+=") && !take("-=") && !take("*=") && !take("/="))
		{
			throw error("Expected an assignment operator");
		}

		IAST value = parseExpression(0);
		expect(TokenType.END, "end of assignment");

		if ("=".equals(operation))
		{
			return builder.assignment(target, null, value, (byte)0, false);
		}

		byte bytecode = "+=".equals(operation) ? (byte)48
			: "-=".equals(operation) ? (byte)49
			: "*=".equals(operation) ? (byte)102
			: (byte)103;
		return builder.compoundAssignment(bytecode, target, value);
	}

	/**
	 * Precedence climbing: each loop consumes one binary operator at or above minimumPrecedence
	 * and parses its right side one level higher, so operators of equal precedence group to the
	 * left. For 1 - 2 - 3, the right side of the first - is parsed with minimum 6. That parse
	 * stops at the second - (precedence 5), so the result is subtract(subtract(1, 2), 3).
	 */
	private IAST parseExpression(int minimumPrecedence) throws ZPELanguageException
	{
		IAST left = parseUnary();

		while (true)
		{
			String operation = current().text;
			// Only a symbol is an operator; a string literal such as "-" is a value.
			int precedence = current().type == TokenType.SYMBOL ? precedence(operation) : -1;
			if (precedence < minimumPrecedence)
			{
				return left;
			}

			position++;
			IAST right = parseExpression(precedence + 1);
			left = binary(operation, left, right);
		}
	}

	/**
	 * Prefix ! and - nest recursively over one postfix-expanded primary, so -a * b builds
	 * multiply(negative(a), b). Written without a space, --a is lexed as the -- token and fails as
	 * "Expected a value".
	 */
	private IAST parseUnary() throws ZPELanguageException
	{
		if (take("!"))
		{
			return builder.negation("!", parseUnary());
		}
		if (take("-"))
		{
			return builder.negative(parseUnary());
		}
		return parsePostfix(parsePrimary());
	}

	/**
	 * Postfix forms repeat left to right, so f(1)[0]++ becomes postIncrement(indexAccess(call f,
	 * 0)).
	 */
	private IAST parsePostfix(IAST value) throws ZPELanguageException
	{
		while (true)
		{
			if (take("("))
			{
				List<IAST> arguments = parseDelimited(")");
				// A bare identifier without a value is called by name
				if (value.type == 3 && (value.value == null))
				{
					// Only count with exactly one argument becomes a count node; count with zero
					// or several arguments is an ordinary call by name.
					if ("count".equals(value.id) && arguments.size() == 1)
					{
						value = builder.count(arguments.get(0));
					}
					else
					{
						value = builder.call(value.id, arguments.toArray(new IAST[0]));
					}
				}
				else
				{
					value = builder.call(value, arguments.toArray(new IAST[0]));
				}
				continue;
			}

			if (take("["))
			{
				IAST index = parseExpression(0);
				expect("]");
				value = builder.indexAccess(value, index);
				continue;
			}

			if (take("++"))
			{
				value = builder.postIncrement(value);
				continue;
			}

			if (take("--"))
			{
				value = builder.postDecrement(value);
				continue;
			}

			return value;
		}
	}

	private IAST parsePrimary() throws ZPELanguageException
	{
		Token token = current();
		if (token.type == TokenType.NUMBER)
		{
			position++;
			// A dot in the literal selects a double, so 2.5 and 2. give decimals and 25 gives a
			// long. An integer beyond long range makes Long.parseLong throw NumberFormatException
			// instead of ZPELanguageException.
			return token.text.indexOf('.') >= 0 ? builder.decimal(Double.parseDouble(token.text))
				: builder.integer(Long.parseLong(token.text));
		}
		if (token.type == TokenType.STRING)
		{
			position++;
			return builder.string(token.text);
		}
		if (token.type == TokenType.VARIABLE)
		{
			position++;
			return builder.variable(token.text);
		}
		if (token.type == TokenType.IDENTIFIER)
		{
			position++;
			if ("true".equals(token.text))
			{
				return builder.bool(true);
			}
			if ("false".equals(token.text))
			{
				return builder.bool(false);
			}
			if ("null".equals(token.text))
			{
				return builder.nullValue();
			}
			return builder.identifier(token.text);
		}

		if (take("("))
		{
			IAST value = parseExpression(0);
			expect(")");
			return builder.parenthesised(value);
		}
		if (take("["))
		{
			List<IAST> values = parseDelimited("]");
			return builder.list(values.toArray(new IAST[0]));
		}

		throw error("Expected a value");
	}

	/**
	 * Reads comma-separated expressions up to the closing symbol, after the opening one has been
	 * taken. An empty pair gives an empty list, while a trailing comma as in f(1,) fails in
	 * parsePrimary.
	 */
	private List<IAST> parseDelimited(String closing) throws ZPELanguageException
	{
		List<IAST> values = new ArrayList<>();
		if (take(closing))
		{
			return values;
		}

		do
		{
			values.add(parseExpression(0));
		}
		while (take(","));

		expect(closing);
		return values;
	}

	private IAST binary(String operation, IAST left, IAST right) throws ZPELanguageException
	{
		if ("+".equals(operation))
		{
			return builder.add(left, right);
		}
		if ("-".equals(operation))
		{
			return builder.subtract(left, right);
		}
		if ("*".equals(operation))
		{
			return builder.multiply(left, right);
		}
		if ("/".equals(operation))
		{
			return builder.divide(left, right);
		}
		if ("%".equals(operation))
		{
			return builder.binary((byte)59, left, right);
		}
		// `.` and `&` both concatenate. The interpreter evaluates a concatenation only inside an
		// expression wrapper, so it is wrapped like the other operators.
		if (".".equals(operation) || "&".equals(operation))
		{
			return builder.expression(builder.concatenate(left, right));
		}
		if ("==".equals(operation))
		{
			return builder.equals(left, right);
		}
		if ("!=".equals(operation))
		{
			return builder.notEquals(left, right);
		}
		if ("<".equals(operation))
		{
			return builder.lessThan(left, right);
		}
		if (">".equals(operation))
		{
			return builder.greaterThan(left, right);
		}
		if ("<=".equals(operation))
		{
			return builder.lessThanOrEqual(left, right);
		}
		if (">=".equals(operation))
		{
			return builder.greaterThanOrEqual(left, right);
		}
		if ("&&".equals(operation))
		{
			return builder.and(left, right);
		}
		if ("||".equals(operation))
		{
			return builder.or(left, right);
		}
		throw error("Unsupported operator " + operation);
	}

	/**
	 * Higher numbers bind tighter, and -1 marks a non-operator so parseExpression stops even at
	 * minimum 0. Concatenation shares level 5 with + and -, so a + b . c groups as (a + b) . c.
	 */
	private int precedence(String operation)
	{
		if ("||".equals(operation))
		{
			return 1;
		}
		if ("&&".equals(operation))
		{
			return 2;
		}
		if ("==".equals(operation) || "!=".equals(operation))
		{
			return 3;
		}
		if ("<".equals(operation) || ">".equals(operation) || "<=".equals(operation)
			|| ">=".equals(operation))
		{
			return 4;
		}
		if ("+".equals(operation) || "-".equals(operation) || ".".equals(operation)
			|| "&".equals(operation))
		{
			return 5;
		}
		if ("*".equals(operation) || "/".equals(operation) || "%".equals(operation))
		{
			return 6;
		}
		return -1;
	}

	private boolean take(String text)
	{
		// This advances only on a symbol with this text, never on a string literal of it;
		// otherwise position is left unchanged.
		if (current().type != TokenType.SYMBOL || !text.equals(current().text))
		{
			return false;
		}
		position++;
		return true;
	}

	private void expect(String text) throws ZPELanguageException
	{
		if (!take(text))
		{
			throw error("Expected '" + text + "'");
		}
	}

	/**
	 * Unlike expect(String), this only checks the current token and does not advance, which is
	 * enough for END because it is always the last token.
	 */
	private void expect(TokenType type, String description) throws ZPELanguageException
	{
		if (current().type != type)
		{
			throw error("Expected " + description);
		}
	}

	private Token current()
	{
		return tokens.get(position);
	}

	private ZPELanguageException error(String message)
	{
		Token token = current();
		return new ZPELanguageException(message + " at expression offset " + token.offset
			+ " near '" + token.text + "'.");
	}

	private List<Token> lex(String source) throws ZPELanguageException
	{
		List<Token> result = new ArrayList<>();
		int offset = 0;

		while (offset < source.length())
		{
			char character = source.charAt(offset);
			if (Character.isWhitespace(character))
			{
				offset++;
				continue;
			}

			int start = offset;
			// The $ stays in the token text, so builder.variable receives names such as $count.
			if (character == '$')
			{
				offset++;
				while (offset < source.length() && identifierPart(source.charAt(offset)))
				{
					offset++;
				}
				if (offset == start + 1)
				{
					throw new ZPELanguageException("Empty variable at expression offset " + start + ".");
				}
				result.add(new Token(TokenType.VARIABLE, source.substring(start, offset), start));
				continue;
			}

			if (identifierStart(character))
			{
				offset++;
				while (offset < source.length() && identifierPart(source.charAt(offset)))
				{
					offset++;
				}
				result.add(new Token(TokenType.IDENTIFIER, source.substring(start, offset), start));
				continue;
			}

			// Numbers are unsigned and allow at most one dot, so 1.2.3 lexes as 1.2, a . symbol
			// and 3, which then parses as a concatenation.
			if (Character.isDigit(character))
			{
				offset++;
				while (offset < source.length() && Character.isDigit(source.charAt(offset)))
				{
					offset++;
				}
				if (offset < source.length() && source.charAt(offset) == '.')
				{
					offset++;
					while (offset < source.length() && Character.isDigit(source.charAt(offset)))
					{
						offset++;
					}
				}
				result.add(new Token(TokenType.NUMBER, source.substring(start, offset), start));
				continue;
			}

			if (character == '"' || character == '\'')
			{
				char quote = character;
				offset++;
				StringBuilder value = new StringBuilder();
				boolean closed = false;
				while (offset < source.length())
				{
					char current = source.charAt(offset++);
					if (current == quote)
					{
						closed = true;
						break;
					}
					// Only n, r and t are translated; any other escaped character, including a
					// quote or a backslash, is kept literally. A backslash as the last character
					// is appended as is, and the string then fails as unclosed.
					if (current == '\\' && offset < source.length())
					{
						char escaped = source.charAt(offset++);
						value.append(escaped == 'n' ? '\n'
							: escaped == 'r' ? '\r'
							: escaped == 't' ? '\t'
							: escaped);
					}
					else
					{
						value.append(current);
					}
				}
				if (!closed)
				{
					throw new ZPELanguageException("Unclosed string at expression offset " + start + ".");
				}
				result.add(new Token(TokenType.STRING, value.toString(), start));
				continue;
			}

			// Two-character operators are tried before single characters so that <= or && are not
			// split; two is empty when only one character remains.
			String two = offset + 1 < source.length() ? source.substring(offset, offset + 2) : "";
			if ("==".equals(two) || "!=".equals(two) || "<=".equals(two) || ">=".equals(two)
				|| "&&".equals(two) || "||".equals(two) || "++".equals(two) || "--".equals(two)
				|| "+=".equals(two) || "-=".equals(two) || "*=".equals(two) || "/=".equals(two))
			{
				result.add(new Token(TokenType.SYMBOL, two, start));
				offset += 2;
				continue;
			}

			if ("()+-*/%.!<>=,[]&".indexOf(character) >= 0)
			{
				result.add(new Token(TokenType.SYMBOL, String.valueOf(character), start));
				offset++;
				continue;
			}

			throw new ZPELanguageException("Unexpected character '" + character + "' at expression offset " + offset + ".");
		}

		result.add(new Token(TokenType.END, "", source.length()));
		return result;
	}

	private boolean identifierStart(char value)
	{
		return Character.isLetter(value) || value == '_';
	}

	private boolean identifierPart(char value)
	{
		return Character.isLetterOrDigit(value) || value == '_';
	}
}
