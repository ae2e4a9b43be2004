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
    ZenithCSVParserByteCodes bytecodes = new ZenithCSVParserByteCodes();
    parser = new ZenithParsingEngine(data, false, bytecodes);
    parser.disableEscapeCharacters(true);
    ZPEList out = new ZPEList();
    int quotedEnd = -1;

    ZPEList current = new ZPEList();
    while(true){
      parser.getNextSymbol();
      if(parser.getCurrentSymbol() == -2) {
        break;
      }

      if(parser.getCurrentSymbol() == 12){
        // A blank line, or a line with only separators, adds no empty row.
        if(!current.isEmpty()) {
          out.add(current);
          current = new ZPEList();
        }
        continue;
      }

      // Separators are dropped, so an empty field between two separators adds no entry to the row.
      if(parser.getCurrentSymbol() == 11){
        continue;
      }
      // Two quotes inside a quoted field close one string and open the next at once: they are one quote.
      boolean quoted = parser.getCurrentWord(false).startsWith("\"");
      int start = parser.getProgramCounter() - parser.getCurrentWord(false).length();
      if (quoted && start == quotedEnd) {
        current.set(current.size() - 1, new ZPEString(current.get(current.size() - 1) + "\"" + parser.getCurrentWord()));
      } else {
        current.add(new ZPEString(parser.getCurrentWord()));
      }
      if (quoted) {
        quotedEnd = parser.getProgramCounter();
      }
    }
    if(!current.isEmpty()) {
      out.add(current);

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
          ZPEList current = (ZPEList)c;
          for(Object s : current) {
            out.append("\"").append(s.toString().replace("\"", "\"\"")).append("\",");
          }
          // Remove the trailing comma only when the row wrote one
          if (!current.isEmpty()) {
            // Only the final comma of the row is removed; the row then ends with the platform line
            // separator.
            out = new StringBuilder(out.substring(0, out.length() - 1));
          }
          out.append(System.lineSeparator());
        }
      }
      else{
        //it is a single line
        for (Object c : l) {
          // Each value is followed by a comma, including the last one, and no line break is added.
          out.append("\"").append(c.toString().replace("\"", "\"\"")).append("\",");
        }
      }
    }
    return out.toString();
  }
}
