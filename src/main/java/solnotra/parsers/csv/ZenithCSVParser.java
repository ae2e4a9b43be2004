package solnotra.parsers.csv;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.v6.ZenithParsingEngine;

/**
 * The parser object for the CSV language file type.
 */
public class ZenithCSVParser {
  // The parser used by the internal tools
  // Symbols: -2 end of input, 11 separator, 12 new line
  ZenithParsingEngine parser;

  /**
   * Converts a CSV string into a ZPEList.
   * @param data The CSV string.
   * @return A ZPEList of ZPEList rows
   */
  public ZPEType CSV_String_To_ZPEList(String data) {
    // Normalising first means CRLF gives one line break, not two.
    data = data.replace("\r\n", "\n").replace("\r", "\n");
    // CSV has no escapes, but the engine lets a backslash keep the next quote from closing a field:
    // each backslash is doubled here, so none stands before a quote, and halved again in each field.
    data = data.replace("\\", "\\\\");
    ZenithCSVParserByteCodes bytecodes = new ZenithCSVParserByteCodes();
    parser = new ZenithParsingEngine(data, false, bytecodes);
    parser.disableEscapeCharacters(true);
    ZPEList out = new ZPEList();
    int quotedEnd = -1;
    // True until the field since the last separator or line break has been read: it is empty.
    boolean emptyField = true;

    ZPEList current = new ZPEList();
    while(true){
      parser.getNextSymbol();
      if(parser.getCurrentSymbol() == 12 || parser.getCurrentSymbol() == -2){
        // A blank line adds no empty row; a row ending in a separator ends in an empty field.
        if(!current.isEmpty()) {
          if (emptyField) {
            current.add(new ZPEString(""));
          }
          out.add(current);
          current = new ZPEList();
        }
        if(parser.getCurrentSymbol() == -2) {
          break;
        }
        emptyField = true;
        continue;
      }

      // A separator ends a field, and an empty field between two separators adds an empty string.
      if(parser.getCurrentSymbol() == 11){
        if (emptyField) {
          current.add(new ZPEString(""));
        }
        emptyField = true;
        continue;
      }
      emptyField = false;
      String word = parser.getCurrentWord().replace("\\\\", "\\");
      // Two quotes inside a quoted field close one string and open the next at once: they are one quote.
      boolean quoted = parser.getCurrentWord(false).startsWith("\"");
      int start = parser.getProgramCounter() - parser.getCurrentWord(false).length();
      if (quoted && start == quotedEnd) {
        current.set(current.size() - 1, new ZPEString(current.get(current.size() - 1) + "\"" + word));
      } else {
        current.add(new ZPEString(word));
      }
      if (quoted) {
        quotedEnd = parser.getProgramCounter();
      }
    }
    return out;
  }

  /**
   * Converts a ZPEList of ZPEList to a CSV string.
   * @param l The ZPEList to convert.
   * @return The CSV string.
   */
  public String ZPEList_To_CSV(ZPEList l){
    StringBuilder out = new StringBuilder();

    if (!l.isEmpty()) {
      // The first element decides the layout. In the row form, every element is cast to ZPEList.
      if (l.get(0) instanceof ZPEList) {
        //this is an actual CSV thing
        for (Object c : l) {
          // Each row ends with the platform line separator.
          appendRow(out, (ZPEList)c);
          out.append(System.lineSeparator());
        }
      }
      else{
        //it is a single line, and no line break is added
        appendRow(out, l);
      }
    }
    return out.toString();
  }

  /**
   * Writes the values as one row: each quoted, with a quote inside doubled, and separated by
   * commas. No comma follows the last value, which would be read back as one more, empty, field.
   */
  private static void appendRow(StringBuilder out, ZPEList values) {
    for (Object value : values) {
      out.append("\"").append(value.toString().replace("\"", "\"\"")).append("\",");
    }
    if (!values.isEmpty()) {
      out.setLength(out.length() - 1);
    }
  }
}
