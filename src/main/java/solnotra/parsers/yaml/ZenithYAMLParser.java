/*
 * Converts YAML text into ZPE values and ZPE values back into YAML text. decode first has the
 * engine split the input into tokens, which tokeniseLines joins into trimmed lines that each
 * record a width and a source line number. A recursive descent over that list then builds maps,
 * lists and scalars, with the shared lineIndex cursor showing the next unread line. Each nested
 * parse returns when it reaches a line that is less indented than its block, so the caller carries
 * on from that line. Encoding walks the value tree and writes block-style YAML, two spaces per
 * level, quoting any string that would otherwise be read back as some other value.
 */
package solnotra.parsers.yaml;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEOrderedMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.v6.ZenithParsingEngine;

import java.util.ArrayList;
import java.util.List;

public class ZenithYAMLParser {

  /**
   * Engine for the decode call in progress; it is set at the start of each decode and cleared in
   * its finally block.
   */
  private ZenithParsingEngine parser;
  /**
   * Non-blank lines of the current input, in order, with their comments removed.
   */
  private List<YAMLLine> lines;
  /**
   * Cursor into lines that the parse methods share; each method advances it past the lines it
   * consumes.
   */
  private int lineIndex;

  /**
   * An input with no content lines decodes to an empty ordered map, not to null.
   */
  public ZPEType decode(String yaml) throws MalformedYAMLException {
    this.parser = new ZenithParsingEngine(yaml, false, new ZenithYAMLParserByteCodes());
    this.parser.disableEscapeCharacters(true);

    try{
      lines = tokeniseLines();
      lineIndex = 0;

      if (lines.isEmpty()) {
        return new ZPEOrderedMap();
      }

      // The first line's width becomes the top-level indentation, so a document that is indented
      // as a whole still parses.
      int indentation = lines.get(0).indentation;
      ZPEType result = parseBlock(indentation);

      // Leftover lines mean the top block stopped early, for example at a line that is less
      // indented than the first line.
      if (lineIndex < lines.size()) {
        throw error("Unexpected indentation", lines.get(lineIndex));
      }

      return result;
    } finally {
      // The fields are cleared even when an exception is thrown, so nothing from one input carries
      // over into the next decode.
      this.parser = null;
      lines = null;
    }
  }

  /**
   * The top-level value starts at indentation 0, and every nested level adds 2.
   */
  public String yamlEncode(ZPEType value) {
    StringBuilder output = new StringBuilder();
    encodeValue(value, output, 0, false);
    return output.toString();
  }

  /**
   * Joins tokens back into text per source line, dropping everything after an unquoted '#' that
   * starts the line or follows whitespace, and records each line's leading width.
   */
  private List<YAMLLine> tokeniseLines() {
    List<YAMLLine> output = new ArrayList<>();
    StringBuilder line = new StringBuilder();

    int indentation = 0;
    int sourceLine = 1;
    boolean firstTokenOnLine = true;
    boolean inComment = false;

    parser.getNextSymbol();

    // -2 marks the end of the input
    while (parser.getCurrentSymbol() != -2) {
      int symbol = parser.getCurrentSymbol();

      // A "\r" token is also END_OF_LINE, but only "\n" ends a line, so a "\r\n" pair counts as
      // one break and the "\r" is never added to the text.
      if (symbol == ZenithYAMLParserByteCodes.END_OF_LINE) {
        if (parser.getCurrentWord(false).equals("\n")) {
          addLine(output, line, indentation, sourceLine);
          line.setLength(0);
          indentation = 0;
          firstTokenOnLine = true;
          inComment = false;
          sourceLine++;
        }
      } else if (!inComment && symbol == ZenithYAMLParserByteCodes.HASH
              && (line.length() == 0 || !parser.getWhitespace().isEmpty()
              || Character.isWhitespace(line.charAt(line.length() - 1)))) {
        // The rest of the line is skipped until the next "\n". A '#' glued to text, as in "a#b",
        // fails the whitespace test and stays part of the content.
        inComment = true;
      } else if (!inComment) {
        // Width is taken from the whitespace before the first kept token, so a line that holds
        // only a comment never sets it.
        if (firstTokenOnLine) {
          indentation = indentationWidth(parser.getWhitespace());
          firstTokenOnLine = false;
        }

        line.append(parser.getWhitespace()).append(parser.getCurrentWord(false));
      }

      parser.getNextSymbol();
    }

    addLine(output, line, indentation, sourceLine);

    return output;
  }

  private void addLine(List<YAMLLine> output, StringBuilder text, int indentation, int sourceLine) {
    String content = text.toString().trim();

    // Blank lines and the document markers "---" and "..." are not stored, so they never affect
    // indentation or structure.
    if (content.isEmpty() || content.equals("---") || content.equals("...")) {
      return;
    }

    output.add(new YAMLLine(indentation, content, sourceLine));
  }

  /**
   * A tab counts as 2 and a space as 1, so "\t  " gives a width of 4.
   */
  private int indentationWidth(String whitespace) {
    int width = 0;

    for (int index = 0; index < whitespace.length(); index++) {
      width += whitespace.charAt(index) == '\t' ? 2 : 1;
    }

    return width;
  }

  /**
   * The caller passes the width it expects, and the first line decides the kind of block: a "-"
   * item starts a list, anything else a map.
   */
  private ZPEType parseBlock(int indentation) throws MalformedYAMLException {
    YAMLLine line = lines.get(lineIndex);

    if (line.indentation != indentation) {
      throw error("Unexpected indentation", line);
    }

    return isSequenceLine(line.content) ? parseSequence(indentation) : parseMap(indentation);
  }

  private ZPEMap parseMap(int indentation) throws MalformedYAMLException {
    ZPEOrderedMap map = new ZPEOrderedMap();

    while (lineIndex < lines.size()) {
      YAMLLine line = lines.get(lineIndex);

      // A shallower line ends this map and is left for an enclosing block.
      if (line.indentation < indentation) {
        break;
      }

      if (line.indentation > indentation) {
        throw error("Unexpected indentation", line);
      }

      // A "- " line at this width is not a key, so the map stops and leaves it for an enclosing
      // sequence.
      if (isSequenceLine(line.content)) {
        break;
      }

      int colon = findTopLevelColon(line.content);

      if (colon < 0) {
        throw error("Expected ':' after map key", line);
      }

      String keyText = line.content.substring(0, colon).trim();

      if (keyText.isEmpty()) {
        throw error("Map key cannot be empty", line);
      }

      ZPEString key = new ZPEString(unquote(keyText));
      String remainder = line.content.substring(colon + 1).trim();
      ZPEType value;

      // The cursor moves past the key line first, so any nested or block-string parse begins on
      // the next line.
      lineIndex++;

      // "|" and "|-" are read the same way, and so are ">" and ">-". Only the '>' form changes how
      // the lines are joined.
      if (remainder.equals("|") || remainder.equals("|-") || remainder.equals(">")
              || remainder.equals(">-")) {
        value = parseBlockString(indentation, remainder.charAt(0) == '>');
      } else if (!remainder.isEmpty()) {
        value = parseScalarOrFlow(remainder, line);
      } else if (lineIndex < lines.size() && lines.get(lineIndex).indentation > indentation) {
        value = parseBlock(lines.get(lineIndex).indentation);
      } else {
        value = null;
      }

      map.put(key, value);
    }

    return map;
  }

  /**
   * The loop collects "-" items that sit at exactly this width and stops at the first line that
   * does not fit.
   */
  private ZPEList parseSequence(int indentation) throws MalformedYAMLException {
    ZPEList list = new ZPEList();

    while (lineIndex < lines.size()) {
      YAMLLine line = lines.get(lineIndex);

      if (line.indentation < indentation || line.indentation != indentation
              || !isSequenceLine(line.content)) {
        break;
      }

      // "-" alone gives an empty remainder, and "- x" gives "x".
      String remainder = line.content.length() == 1 ? "" : line.content.substring(1).trim();
      lineIndex++;

      if (remainder.isEmpty()) {
        if (lineIndex < lines.size() && lines.get(lineIndex).indentation > indentation) {
          list.add(parseBlock(lines.get(lineIndex).indentation));
        } else {
          list.add((ZPEType) null);
        }
      } else if (findTopLevelColon(remainder) >= 0) {
        // An item with a top-level colon, as in "- name: a", starts a map rather than a scalar.
        list.add(parseSequenceMapItem(remainder, indentation, line));
      } else {
        list.add(parseScalarOrFlow(remainder, line));
      }
    }

    return list;
  }

  /**
   * Builds a map whose first entry sits on the dash line. Deeper lines that are not "-" items are
   * then parsed as a map at their own width and merged in, so "- a: 1" followed by "  b: 2" gives
   * {a: 1, b: 2}.
   */
  private ZPEMap parseSequenceMapItem(
          String firstEntry,
          int listIndentation,
          YAMLLine source)
          throws MalformedYAMLException {
    ZPEOrderedMap map = new ZPEOrderedMap();
    addInlineMapEntry(map, firstEntry, source, listIndentation);

    // This check runs after addInlineMapEntry. So when the first entry's value is empty, those
    // deeper lines have already been consumed as that entry's nested block.
    if (lineIndex < lines.size() && lines.get(lineIndex).indentation > listIndentation
            && !isSequenceLine(
            lines.get(lineIndex).content)) {
      int childIndentation = lines.get(lineIndex).indentation;
      ZPEMap continuation = parseMap(childIndentation);

      for (ZPEType key : continuation.keySet()) {
        map.put(key, continuation.get(key));
      }
    }

    return map;
  }

  /**
   * The caller must pass text that has a top-level colon, because the colon index is used with no
   * check for -1.
   */
  private void addInlineMapEntry(
          ZPEMap map,
          String entry,
          YAMLLine source,
          int parentIndentation)
          throws MalformedYAMLException {
    int colon = findTopLevelColon(entry);
    String keyText = entry.substring(0, colon).trim();
    String valueText = entry.substring(colon + 1).trim();
    ZPEType value;

    if (keyText.isEmpty()) {
      throw error("Map key cannot be empty", source);
    }

    if (!valueText.isEmpty()) {
      value = parseScalarOrFlow(valueText, source);
    } else if (lineIndex < lines.size() && lines.get(lineIndex).indentation > parentIndentation) {
      value = parseBlock(lines.get(lineIndex).indentation);
    } else {
      value = null;
    }

    map.put(new ZPEString(unquote(keyText)), value);
  }

  /**
   * Takes every following line that is deeper than the parent key. Each line's content is already
   * trimmed, so relative indentation is lost: lines "a" and "b" give "a\nb", or "a b" when folded.
   */
  private ZPEString parseBlockString(int parentIndentation, boolean folded) {
    StringBuilder value = new StringBuilder();

    while (lineIndex < lines.size() && lines.get(lineIndex).indentation > parentIndentation) {
      YAMLLine line = lines.get(lineIndex++);

      if (value.length() > 0) {
        value.append(folded ? ' ' : '\n');
      }

      value.append(line.content);
    }

    return new ZPEString(value.toString());
  }

  /**
   * Only the outer brackets decide the kind. "[1, 2]" becomes a list, while text that opens a
   * bracket but does not close it is an error rather than a string.
   */
  private ZPEType parseScalarOrFlow(String value, YAMLLine line) throws MalformedYAMLException {
    String trimmed = value.trim();

    if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
      return parseFlowSequence(trimmed.substring(1, trimmed.length() - 1), line);
    }

    if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
      return parseFlowMap(trimmed.substring(1, trimmed.length() - 1), line);
    }

    if ((trimmed.startsWith("[") && !trimmed.endsWith("]"))
            || (trimmed.startsWith("{") && !trimmed.endsWith("}"))) {
      throw error("Unclosed flow collection", line);
    }

    return parseScalar(trimmed);
  }

  private ZPEList parseFlowSequence(String body, YAMLLine line) throws MalformedYAMLException {
    ZPEList list = new ZPEList();

    for (String item : splitTopLevel(body, ',')) {
      // Blank items are skipped, so "[]" gives an empty list and "[1, 2,]" gives two items.
      if (!item.trim().isEmpty()) {
        list.add(parseScalarOrFlow(item, line));
      }
    }

    return list;
  }

  /**
   * Each value goes back through parseScalarOrFlow, so nested flows work. An entry such as "a:"
   * gets the value parseScalar("").
   */
  private ZPEMap parseFlowMap(String body, YAMLLine line) throws MalformedYAMLException {
    ZPEOrderedMap map = new ZPEOrderedMap();

    for (String entry : splitTopLevel(body, ',')) {
      if (entry.trim().isEmpty()) {
        continue;
      }

      int colon = findTopLevelColon(entry);

      if (colon < 0) {
        throw error("Expected ':' in flow map", line);
      }

      String key = unquote(entry.substring(0, colon).trim());
      map.put(new ZPEString(key), parseScalarOrFlow(entry.substring(colon + 1).trim(), line));
    }

    return map;
  }

  /**
   * Returns null, a boolean, a long or double number, or a string. Any text that matches no other
   * rule stays a string.
   */
  private ZPEType parseScalar(String value) {
    if (isQuoted(value)) {
      return new ZPEString(unquote(value));
    }

    // Only these four spellings become null. "nULL", for example, stays a string.
    if (value.equals("null") || value.equals("Null") || value.equals("NULL") || value.equals("~")) {
      return null;
    }

    // Booleans ignore case, so "TRUE" and "tRuE" both match.
    if (value.equalsIgnoreCase("true")) {
      return ZPEBoolean.TRUE();
    }

    if (value.equalsIgnoreCase("false")) {
      return ZPEBoolean.FALSE();
    }

    // Leading zeros are rejected so "007" stays a string; underscores are dropped, e.g. "1_000" is
    // 1000. A value beyond long range stays a string.
    if (value.matches("[-+]?(0|[1-9][0-9_]*)")) {
      try {
        return new ZPENumber(Long.parseLong(value.replace("_", "")));
      } catch (NumberFormatException e) {
        return new ZPEString(value);
      }
    }

    // This matches forms such as "1.5", ".5", "-2.5E-3" and "1e3", which all become doubles. "1."
    // matches neither pattern and stays a string.
    if (value.matches("[-+]?(\\d[\\d_]*)?\\.\\d[\\d_]*([eE][-+]?\\d+)?")
            || value.matches("[-+]?\\d[\\d_]*[eE][-+]?\\d+")) {
      return new ZPENumber(Double.parseDouble(value.replace("_", "")));
    }

    return new ZPEString(value);
  }

  /**
   * Maps and lists write their own indentation. A scalar gets the indent first unless sequenceItem
   * is true.
   */
  private void encodeValue(ZPEType value, StringBuilder output, int indentation, boolean sequenceItem) {
    if (value instanceof ZPEMap) {
      encodeMap((ZPEMap) value, output, indentation);
      return;
    }

    if (value instanceof ZPEList) {
      encodeList((ZPEList) value, output, indentation);
      return;
    }

    if (!sequenceItem) {
      indent(output, indentation);
    }

    output.append(encodeScalar(value)).append('\n');
  }

  /**
   * Keys are written through encodeString, so a key such as "a: b" is quoted and reads back as a
   * single key.
   */
  private void encodeMap(ZPEMap map, StringBuilder output, int indentation) {
    for (ZPEType key : orderedKeys(map)) {
      ZPEType value = map.get(key);

      indent(output, indentation);
      output.append(encodeString(key.toString())).append(':');

      // A nested collection starts on the next line, two spaces deeper.
      if (value instanceof ZPEMap || value instanceof ZPEList) {
        output.append('\n');
        encodeValue(value, output, indentation + 2, false);
      } else if (value instanceof ZPEString && value.toString().contains("\n")) {
        output.append(" |-").append('\n');

        // Splitting with limit -1 keeps empty pieces, so "a\n" writes the lines "a" and "".
        for (String line : value.toString().split("\\n", -1)) {
          indent(output, indentation + 2);
          output.append(line).append('\n');
        }
      } else {
        output.append(' ').append(encodeScalar(value)).append('\n');
      }
    }
  }

  /**
   * Each item is written as "-" at this indentation. A nested map or list goes on the following
   * lines, two deeper, and the decoder takes such lines as the item's child block.
   */
  private void encodeList(ZPEList list, StringBuilder output, int indentation) {
    for (ZPEType value : list) {
      indent(output, indentation);
      output.append('-');

      if (value instanceof ZPEMap || value instanceof ZPEList) {
        output.append('\n');
        encodeValue(value, output, indentation + 2, false);
      } else {
        output.append(' ').append(encodeScalar(value)).append('\n');
      }
    }
  }

  /**
   * Null becomes "null", which parseScalar turns back into null. Values that are not strings are
   * written through their own toString.
   */
  private String encodeScalar(ZPEType value) {
    if (value == null) {
      return "null";
    }

    if (value instanceof ZPEString) {
      return encodeString(value.toString());
    }

    return value.toString();
  }

  /**
   * The string is quoted when its plain form would decode as something else or be cut by the
   * tokeniser. This covers an empty string, a null or boolean word, a number-like value, a leading
   * '-', a colon, a comment marker, an opening bracket, a newline, or whitespace at either end.
   */
  private String encodeString(String value) {
    if (value.isEmpty()
            || value.matches("(?i)null|true|false|~")
            || value.matches("[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")
            || value.startsWith("-")
            || value.contains(":")
            || value.contains(" #")
            || value.startsWith("#")
            || value.startsWith("{")
            || value.startsWith("[")
            || value.contains("\n")
            || !value.equals(value.trim())) {
      // Backslashes are escaped first so the later escapes are not doubled: a"b becomes "a\"b",
      // and a line break becomes \n. unquote reverses each of these escapes.
      return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    return value;
  }

  /**
   * An ordered map is listed in the order its keys() returns; any other map follows its keySet.
   */
  private List<ZPEType> orderedKeys(ZPEMap map) {
    List<ZPEType> keys = new ArrayList<>();

    if (map instanceof ZPEOrderedMap) {
      for (Object key : ((ZPEOrderedMap) map).keys()) {
        keys.add((ZPEType) key);
      }
    } else {
      keys.addAll(map.keySet());
    }

    return keys;
  }

  /**
   * "-5" and "-x" are scalars; only "-" alone or "- " with text after it starts an item.
   */
  private boolean isSequenceLine(String content) {
    return content.equals("-") || content.startsWith("- ");
  }

  /**
   * Returns the index of the first ':' outside quotes and brackets, or -1. In "\"a:b\": c" it
   * returns 5, the colon after the closing quote.
   */
  private int findTopLevelColon(String text) {
    char quote = 0;
    boolean escaped = false;
    int square = 0;
    int braces = 0;

    for (int index = 0; index < text.length(); index++) {
      char character = text.charAt(index);

      // Inside quotes, a backslash hides the next character from the quote check, for either quote
      // kind.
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
      } else if (character == '[') {
        square++;
      } else if (character == ']') {
        square--;
      } else if (character == '{') {
        braces++;
      } else if (character == '}') {
        braces--;
      } else if (character == ':' && square == 0 && braces == 0) {
        return index;
      }
    }

    return -1;
  }

  /**
   * Uses the same quote and bracket tracking as findTopLevelColon. "1, [2, 3], 4" splits into "1",
   * " [2, 3]" and " 4", with the spaces left in.
   */
  private List<String> splitTopLevel(String text, char separator) {
    List<String> output = new ArrayList<>();
    char quote = 0;
    boolean escaped = false;
    int square = 0;
    int braces = 0;
    int start = 0;

    for (int index = 0; index < text.length(); index++) {
      char character = text.charAt(index);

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
      } else if (character == '[') {
        square++;
      } else if (character == ']') {
        square--;
      } else if (character == '{') {
        braces++;
      } else if (character == '}') {
        braces--;
      } else if (character == separator && square == 0 && braces == 0) {
        output.add(text.substring(start, index));
        start = index + 1;
      }
    }

    // The last piece is always added, so an empty text gives one empty piece.
    output.add(text.substring(start));
    return output;
  }

  /**
   * Both ends must hold the same quote, and a lone quote character is not counted as quoted.
   */
  private boolean isQuoted(String value) {
    return value.length() >= 2
            && ((value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
            || (value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\''));
  }

  private String unquote(String value) {
    if (!isQuoted(value)) {
      return value;
    }

    String inner = value.substring(1, value.length() - 1);

    // Single-quoted text has one escape only, a doubled quote, so 'it''s' gives it's.
    if (value.charAt(0) == '\'') {
      return inner.replace("''", "'");
    }

    // The escapes are read in one pass, so \\ followed by n is a backslash and an n.
    StringBuilder output = new StringBuilder();

    for (int index = 0; index < inner.length(); index++) {
      char character = inner.charAt(index);

      if (character == '\\' && index + 1 < inner.length() && "\"\\ntr".indexOf(inner.charAt(index + 1)) >= 0) {
        // The escape letter is looked up in the first string, and the character at the same
        // position in the second string replaces the pair: a backslash followed by t becomes a
        // tab. Any other backslash is kept as-is.
        character = "\"\\\n\t\r".charAt("\"\\ntr".indexOf(inner.charAt(++index)));
      }

      output.append(character);
    }

    return output.toString();
  }

  private void indent(StringBuilder output, int indentation) {
    for (int index = 0; index < indentation; index++) {
      output.append(' ');
    }
  }

  /**
   * The line number counts "\n" breaks from 1, so the number of the source line is reported even
   * when blank or comment lines were dropped.
   */
  private MalformedYAMLException error(String message, YAMLLine line) {
    return new MalformedYAMLException("ZenithYAMLParser: " + message + " at line " + line.sourceLine
            + ".");
  }

  /**
   * One content line: its leading width, its trimmed text without the comment, and its 1-based
   * source line.
   */
  private static class YAMLLine {

    final int indentation;
    final String content;
    final int sourceLine;

    YAMLLine(int indentation, String content, int sourceLine) {
      this.indentation = indentation;
      this.content = content;
      this.sourceLine = sourceLine;
    }
  }
  /**
   * Shared instance, created on first use and reused by both static helpers. decode sets its
   * fields at the start and clears them in its finally block.
   */
  static ZenithYAMLParser yamlParser = null;

  public static String yamlEncode(ZPEMap yaml){
    if(yamlParser == null){
      yamlParser = new ZenithYAMLParser();
    }
    // the cast selects the instance encoder rather than this static overload
    return yamlParser.yamlEncode((ZPEType) yaml);
  }

  public static ZPEType yamlDecode(String yaml) throws MalformedYAMLException {
    if(yamlParser == null){
      yamlParser = new ZenithYAMLParser();
    }

    return yamlParser.decode(yaml);
  }

}
