package solnotra.parsers.css;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEOrderedMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.v6.ZenithParsingEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parser for CSS that takes CSS style content and converts it into a map.
 * It understands how to handle selectors, declarations and nested at-rules, including statement at-rules
 * such as @import.
 */
public class ZenithCSSParser {
  /**
   * At-rules which can contain nested rules rather than property declarations.
   */
  private static final Set<String> NESTED_RULE_AT_RULES = new HashSet<>(Arrays.asList(
      "@media",
      "@supports",
      "@container",
      "@layer",
      "@scope",
      "@document",
      "@starting-style",
      "@keyframes",
      "@-webkit-keyframes",
      "@-moz-keyframes"
  ));

  /**
   * At-rules which terminate immediately and therefore have no block body.
   */
  private static final Set<String> STATEMENT_AT_RULES = new HashSet<>(Arrays.asList(
      "@charset",
      "@import",
      "@namespace",
      "@custom-media",
      "@custom-selector"
  ));

  // The parser used by the internal tools
  // Symbols: -2 end of input, 1 ':', 2 ';', 3 '{', 4 '}'
  private ZenithParsingEngine parser;
  /**
   * The instance of ZenithCSSParser which is used for the encode() and decode() methods.
   */
  public static ZenithCSSParser liveEncoder = null;

  /**
   * Parses the document and returns the CSS as a nested map structure, ready for use.
   * Selectors and nested at-rules become keys, and declarations become string values.
   *
   * @param css The CSS as a string
   * @return The CSS as a nested map structure
   * @throws MalformedCSSException When the CSS cannot be parsed
   */
  public ZPEOrderedMap parseCSSToMap(String css) throws MalformedCSSException {
    ZPEOrderedMap output = new ZPEOrderedMap();

    // A fresh engine is built for each call, so one instance can parse many documents one after
    // another.
    parser = new ZenithParsingEngine(css, false, new ZenithCSSParserByteCodes());
    parser.disableEscapeCharacters(true);

    try {
      // Load the first symbol, because every reader below works from the current symbol.
      parser.getNextSymbol();
      parseRules(output, false);
      return output;
    } finally {
      // Cleared even when parsing throws, so no document state is kept between calls.
      parser = null;
    }
  }

  /**
   * Converts a nested CSS map, as returned by parseCSSToMap(), back into CSS text.
   *
   * @param cssMap The CSS as a nested map structure
   * @return The CSS as a string
   */
  public String cssEncode(ZPEMap cssMap) {
    StringBuilder output = new StringBuilder();
    encodeRules(cssMap, output, 0);
    return output.toString();
  }

  /**
   * Encodes a map of rules.
   *
   * @param rules  The map of rules
   * @param output The output string builder
   * @param depth  The current nesting depth
   */
  private void encodeRules(ZPEMap rules, StringBuilder output, int depth) {
    int ruleIndex = 0;

    // Only map values become rules, and each map in a list (the blocks of a repeated at-rule);
    // any other value at this level is left out of the output.
    for (ZPEType key : rules.keySet()) {
      ZPEType value = rules.get(key);

      for (ZPEType block : value instanceof ZPEList ? (ZPEList) value : Collections.singletonList(value)) {
        if (!(block instanceof ZPEMap)) {
          continue;
        }

        // Each rule already ends with a newline, so this puts one blank line between sibling rules.
        if (ruleIndex > 0) {
          output.append('\n');
        }

        encodeRule(key.toString(), (ZPEMap) block, output, depth);
        ruleIndex++;
      }
    }
  }

  /**
   * Encodes a single rule.
   *
   * @param rule     The rule selector or at-rule
   * @param contents The contents of the rule
   * @param output   The output string builder
   * @param depth    The current nesting depth
   */
  private void encodeRule(String rule, ZPEMap contents, StringBuilder output, int depth) {
    indent(output, depth);
    output.append(rule);

    // A statement at-rule stored as an empty map, as parseRule stores it, is written back as
    // "@import url(a.css);". If it has contents it falls through and is written as a block.
    if (isStatementAtRule(rule) && contents.isEmpty()) {
      output.append(';').append('\n');
      return;
    }

    output.append(" {").append('\n');

    // Nested at-rules are always written as rules. Any other map holding only maps is treated as
    // nested rules too. An empty map gives "a {\n}\n".
    if (isNestedRuleAtRule(rule) || containsOnlyRuleMaps(contents)) {
      encodeRules(contents, output, depth + 1);
    } else {
      encodeDeclarations(contents, output, depth + 1);
    }

    indent(output, depth);
    output.append('}').append('\n');
  }

  /**
   * Encodes a map of CSS declarations.
   *
   * @param declarations The map of CSS declarations
   * @param output       The output string builder
   * @param depth        The current nesting depth
   */
  private void encodeDeclarations(ZPEMap declarations, StringBuilder output, int depth) {
    for (ZPEType property : declarations.keySet()) {
      ZPEType value = declarations.get(property);

      // In a mixed map, nested maps and null values are left out and only plain values are
      // written.
      if (value == null || value instanceof ZPEMap) {
        continue;
      }

      indent(output, depth);
      // For example "  color: red;" at depth 1.
      output.append(property).append(": ").append(value).append(';').append('\n');
    }
  }

  /**
   * Checks whether a map only contains nested maps, in this case, rules.
   *
   * @param contents The map contents to be checked
   * @return false if the map is empty or contains anything other than maps, true otherwise
   */
  private boolean containsOnlyRuleMaps(ZPEMap contents) {
    if (contents.isEmpty()) {
      return false;
    }

    for (ZPEType key : contents.keySet()) {
      if (!(contents.get(key) instanceof ZPEMap)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Checks if the given key is a statement at rule or not. If it is not an at-rule, it returns false.
   *
   * @param rule The at rule
   * @return true if the at-rule is a statement-rule, false otherwise
   */
  private boolean isStatementAtRule(String rule) {
    // Any key that does not start with "@" counts as a selector, not a statement at-rule.
    if (!rule.startsWith("@")) {
      return false;
    }

    return STATEMENT_AT_RULES.contains(atRuleName(rule));
  }

  /**
   * The at-rule's name, lower-cased so "@IMPORT" matches too. White space or '(' ends it, so
   * "@import url(a.css)" and "@media(min-width:600px)" give "@import" and "@media".
   */
  private static String atRuleName(String rule) {
    int end = 1;
    while (end < rule.length() && !Character.isWhitespace(rule.charAt(end)) && rule.charAt(end) != '(') {
      end++;
    }
    return rule.substring(0, end).toLowerCase();
  }

  /**
   * Appends indentation to the output string builder.
   *
   * @param output The output string builder
   * @param depth  The number of indentation levels
   */
  private void indent(StringBuilder output, int depth) {
    for (int index = 0; index < depth; index++) {
      output.append("  ");
    }
  }

  /**
   * Reads rules until the end of the stylesheet or nested block.
   *
   * @param output       The current output map
   * @param stopAtRbrace Whether to stop when encountering a closing brace
   * @throws MalformedCSSException If a rule cannot be read or a block is unclosed
   */
  private void parseRules(ZPEMap output, boolean stopAtRbrace) throws MalformedCSSException {
    // A '}' also ends this loop at top level, where it is left unconsumed.
    while (parser.getCurrentSymbol() != -2 && parser.getCurrentSymbol() != 4) {
      parseRule(output);
    }

    if (stopAtRbrace) {
      if (parser.getCurrentSymbol() != 4) {
        throw error("Expected '}' after at-rule");
      }

      // Advance past the closing brace.
      parser.getNextSymbol();
    }
  }

  /**
   * Reads either a selector-based rule or a nested at-rule.
   *
   * @param output The current output map
   * @throws MalformedCSSException If a rule cannot be read
   */
  private void parseRule(ZPEMap output) throws MalformedCSSException {
    // ':' does not stop the header, so pseudo-classes such as "a:hover" stay part of the selector.
    String selectorText = readRuleHeader().trim();

    if (selectorText.isEmpty()) {
      throw error("Expected a selector");
    }

    // A header ending in ';' is allowed only for at-rules. It is kept as an empty map so cssEncode
    // writes it back as a statement.
    if (parser.getCurrentSymbol() == 2) {
      if (!selectorText.startsWith("@")) {
        throw error("Expected '{' after selector '" + selectorText + "'");
      }

      getOrCreateMap(output, selectorText);
      // Advance past the semicolon.
      parser.getNextSymbol();
      return;
    }

    if (parser.getCurrentSymbol() != 3) {
      throw error("Expected '{' after selector '" + selectorText + "'");
    }

    // The body is read as rules, not declarations. A repeated prelude merges into the same map.
    if (isNestedRuleAtRule(selectorText)) {
      // Advance past the opening brace.
      parser.getNextSymbol();

      ZPEMap nestedRules = getOrCreateMap(output, selectorText);
      parseRules(nestedRules, true);
      return;
    }

    // Declarations are collected once and then copied, so one block can be applied to every
    // selector in a group.
    ZPEMap declarations = new ZPEOrderedMap();

    // Advance past the opening brace.
    parser.getNextSymbol();

    while (parser.getCurrentSymbol() != 4) {
      if (parser.getCurrentSymbol() == -2) {
        throw error("Expected '}' after selector '" + selectorText + "'");
      }

      // Stray or repeated semicolons are skipped.
      if (parser.getCurrentSymbol() == 2) {
        parser.getNextSymbol();
        continue;
      }

      String property = readDeclarationProperty().trim();

      // A property without a colon, or an empty property, is skipped rather than raised as an
      // error.
      if (property.isEmpty() || parser.getCurrentSymbol() != 1) {
        recoverMalformedDeclaration();
        continue;
      }

      // Advance past the colon.
      parser.getNextSymbol();

      String value = readDeclarationValue().trim();

      // Declarations with an empty value are dropped.
      if (!value.isEmpty()) {
        declarations.put(new ZPEString(property), new ZPEString(value));
      }

      // The final declaration may leave out its ';' before the '}'.
      if (parser.getCurrentSymbol() == 2) {
        parser.getNextSymbol();
      }
    }

    // Advance past the closing brace.
    parser.getNextSymbol();

    // Other at-rules, such as "@font-face", are keyed by their whole header and never split at
    // commas. A repeated header, as several "@font-face" rules have, keeps each block in a list.
    if (selectorText.startsWith("@")) {
      ZPEString key = new ZPEString(selectorText);
      ZPEType earlier = output.get(key);
      if (earlier instanceof ZPEMap) {
        ZPEList blocks = new ZPEList();
        blocks.add(earlier);
        blocks.add(declarations);
        output.put(key, blocks);
      } else if (earlier instanceof ZPEList) {
        ((ZPEList) earlier).add(declarations);
      } else {
        getOrCreateMap(output, selectorText).putAll(declarations);
      }
      return;
    }

    // "a, b { color: red }" stores color under both "a" and "b". It merges with any earlier rule
    // for the same selector.
    for (String selector : splitSelectors(selectorText)) {
      getOrCreateMap(output, selector).putAll(declarations);
    }
  }

  /**
   * Checks if the given key is a nested at rule or not. If it is not an at-rule, it returns false.
   *
   * @param rule The at rule
   * @return true if the at-rule is a nested-rule, false otherwise
   */
  private boolean isNestedRuleAtRule(String rule) {
    if (!rule.startsWith("@")) {
      return false;
    }

    return NESTED_RULE_AT_RULES.contains(atRuleName(rule));
  }

  /**
   * Gets a nested rule map, creating it if required.
   *
   * @param output The output map
   * @param keyText     The map key
   * @return The nested map
   */
  private ZPEMap getOrCreateMap(ZPEMap output, String keyText) {
    ZPEString key = new ZPEString(keyText);
    // An existing map is reused. An existing non-map value under the key is replaced.
    if (output.get(key) instanceof ZPEMap) {
      return (ZPEMap) output.get(key);
    }

    ZPEMap value = new ZPEOrderedMap();
    output.put(key, value);
    return value;
  }

  /**
   * Reads a CSS declaration property from the current position.
   *
   * @return The property name.
   */
  private String readDeclarationProperty() {
    StringBuilder property = new StringBuilder();

    while (parser.getCurrentSymbol() != -2
        && parser.getCurrentSymbol() != 1
        && parser.getCurrentSymbol() != 2
        && parser.getCurrentSymbol() != 3
        && parser.getCurrentSymbol() != 4) {
      appendCurrent(property);
      parser.getNextSymbol();
    }

    return property.toString();
  }

  /**
   * Recovers from a malformed declaration by skipping to the next declaration.
   */
  private void recoverMalformedDeclaration() {
    // A ';' is consumed. A ':' with an empty property skips its value up to ';' or '}', leaving
    // the '}' for the caller. A '{' skips the whole block. On '}' or end of input nothing is
    // consumed, and the caller's loop handles it.
    if (parser.getCurrentSymbol() == 2) {
      parser.getNextSymbol();
      return;
    }

    if (parser.getCurrentSymbol() == 1) {
      parser.getNextSymbol();

      while (parser.getCurrentSymbol() != -2
          && parser.getCurrentSymbol() != 2
          && parser.getCurrentSymbol() != 4) {
        parser.getNextSymbol();
      }

      if (parser.getCurrentSymbol() == 2) {
        parser.getNextSymbol();
      }

      return;
    }

    if (parser.getCurrentSymbol() == 3) {
      skipMalformedBlock();
    }
  }

  /**
   * Skips a malformed nested block where possible.
   */
  private void skipMalformedBlock() {
    int depth = 0;

    // Starts on the '{', so depth becomes 1 and the matching '}' brings it back to 0. At end of
    // input it returns, and parseRule then reports the missing '}'.
    while (parser.getCurrentSymbol() != -2) {
      if (parser.getCurrentSymbol() == 3) {
        depth++;
      } else if (parser.getCurrentSymbol() == 4 && --depth == 0) {
        parser.getNextSymbol();
        return;
      }

      parser.getNextSymbol();
    }
  }

  /**
   * Reads a CSS declaration value from the current position.
   *
   * @return The property value.
   * @throws MalformedCSSException If an unclosed nested block is encountered.
   */
  private String readDeclarationValue() throws MalformedCSSException {
    StringBuilder value = new StringBuilder();
    int braceDepth = 0;

    while (parser.getCurrentSymbol() != -2) {
      int symbol = parser.getCurrentSymbol();

      // ';' and '}' end the value only outside braces, so braces inside a value are kept as text.
      if (braceDepth == 0 && (symbol == 2 || symbol == 4)) {
        break;
      }

      if (symbol == 3) {
        braceDepth++;
      } else if (symbol == 4) {
        if (braceDepth == 0) {
          break;
        }

        braceDepth--;
      }

      appendCurrent(value);
      parser.getNextSymbol();
    }

    // Raised when the input ends inside a brace opened within the value.
    if (braceDepth != 0) {
      throw error("Unclosed block in property value");
    }

    return value.toString();
  }

  /**
   * Reads a selector, at-rule prelude or group of selectors.
   *
   * @return The raw selector text.
   */
  private String readRuleHeader() {
    StringBuilder value = new StringBuilder();

    while (parser.getCurrentSymbol() != -2
        && parser.getCurrentSymbol() != 3
        && parser.getCurrentSymbol() != 2) {
      appendCurrent(value);
      parser.getNextSymbol();
    }

    return value.toString();
  }

  /**
   * Reads raw text until the supplied target byte-code or EOF.
   *
   * @param terminal The byte-code to stop reading at.
   * @return The raw text.
   */
  private String readUntil(byte terminal) {
    StringBuilder value = new StringBuilder();

    while (parser.getCurrentSymbol() != -2
        && parser.getCurrentSymbol() != terminal) {
      appendCurrent(value);
      parser.getNextSymbol();
    }

    return value.toString();
  }

  /**
   * Appends original whitespace and the current parsed word.
   *
   * @param output The output string builder.
   */
  private void appendCurrent(StringBuilder output) {
    // The whitespace before each token is kept, so "1px solid red" keeps its spaces. Callers trim
    // the ends.
    output.append(parser.getWhitespace());
    output.append(parser.getCurrentWord(false));
  }

  /**
   * Splits a selector list at commas that are not inside strings, parentheses or brackets.
   *
   * @param selectorText The selector list.
   * @return The individual selectors.
   * @throws MalformedCSSException If the selector list is unbalanced.
   */
  private List<String> splitSelectors(String selectorText) throws MalformedCSSException {
    List<String> selectors = new ArrayList<>();
    int parentheses = 0;
    int brackets = 0;
    char quote = 0;
    boolean escaped = false;
    int start = 0;

    // Commas inside quotes, parentheses or brackets do not split. 'a[title="x,y"], :is(b, c)'
    // gives two selectors. Backslash escapes count only inside quotes.
    for (int index = 0; index < selectorText.length(); index++) {
      char character = selectorText.charAt(index);

      if (quote != 0) {
        if (escaped) {
          escaped = false;
        } else if (character == '\\') {
          escaped = true;
        } else if (character == quote) {
          quote = 0;
        }
      } else if (character == '\'' || character == '"') {
        quote = character;
      } else if (character == '(') {
        parentheses++;
      } else if (character == ')') {
        parentheses--;
      } else if (character == '[') {
        brackets++;
      } else if (character == ']') {
        brackets--;
      } else if (character == ',' && parentheses == 0 && brackets == 0) {
        addSelector(selectors, selectorText.substring(start, index));
        start = index + 1;
      }
    }

    // An unclosed quote, parenthesis or bracket is an error, not a guess.
    if (quote != 0 || parentheses != 0 || brackets != 0) {
      throw error("Unbalanced selector '" + selectorText + "'");
    }

    addSelector(selectors, selectorText.substring(start));
    return selectors;
  }

  /**
   * Adds a selector, ignoring surrounding whitespace.
   *
   * @param selectors The selector list.
   * @param selector  The raw selector.
   * @throws MalformedCSSException If the selector is empty.
   */
  private void addSelector(List<String> selectors, String selector) throws MalformedCSSException {
    String trimmed = selector.trim();

    // "a,,b", ",a" and "a," all throw here.
    if (trimmed.isEmpty()) {
      throw error("Empty selector in selector group");
    }

    selectors.add(trimmed);
  }

  /**
   * Creates a parser-specific exception.
   *
   * @param message The error message.
   * @return The parser-specific exception.
   */
  private MalformedCSSException error(String message) {
    // Reads the line from the active engine, so it can only be called while a parse is running.
    return new MalformedCSSException("ZenithCSSParser: " + message + " at line " + parser.getCurrentLine() + ".");
  }

  /**
   * Parses CSS into a nested map using the shared parser instance.
   *
   * @param css The CSS as a string
   * @return The CSS as a nested map structure
   * @throws MalformedCSSException When the CSS cannot be parsed
   */
  public static ZPEMap decode(String css) throws MalformedCSSException {
    // Created on first use and reused by every later decode and encode call.
    if (liveEncoder == null) {
      liveEncoder = new ZenithCSSParser();
    }
    return liveEncoder.parseCSSToMap(css);
  }

  /**
   * Converts a nested CSS map into CSS text using the shared parser instance.
   *
   * @param cssMap The CSS as a nested map structure
   * @return The CSS as a string
   */
  public static String encode(ZPEMap cssMap) {
    if (liveEncoder == null) {
      liveEncoder = new ZenithCSSParser();
    }
    return liveEncoder.cssEncode(cssMap);
  }
}
