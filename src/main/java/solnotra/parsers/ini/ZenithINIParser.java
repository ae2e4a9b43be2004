package solnotra.parsers.ini;

import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.v6.ZenithParsingEngine;

import java.util.Objects;

/**
 * Top-level keys before any header go straight into the output map. Each group is stored under its
 * header name once a different header starts; the last group is stored at the end.
 */
public class ZenithINIParser {

  ZenithParsingEngine parser;

  /**
   * Parses an INI file into a ZPEMap
   * @param s the string containing the INI file contents
   * @return the extracted INI data as a ZPEMap
   * @throws MalformedINIException when there is a problem parsing the INI file
   */
  public ZPEMap parseINIToMap(String s) throws MalformedINIException {
    ZPEMap output;
    ZPEMap group;

    String currentGroup = "";

    output = new ZPEMap();
    group = null;

    parser = new ZenithParsingEngine(s, false, new ZenithINIParserByteCodes());

    parser.getNextSymbol();

    //Symbol -2 marks the end of the input, symbol 4 a line separator
    while(parser.getCurrentSymbol() != -2) {
      while(parser.getCurrentSymbol() == 4){
        parser.getNextSymbol();
      }

      if(parser.getCurrentSymbol() == -2){
        break;
      }

      //Symbol 1 opens a group header, symbol 2 closes it
      if(parser.getCurrentSymbol() == 1){
        //new group
        String newGroup = parser.parseTo((byte) 2).trim();

        if(!newGroup.equals(currentGroup)){
          if(!currentGroup.isEmpty()){
            //must have a group
            output.put(new ZPEString(currentGroup), group);
          }
        }

        currentGroup = newGroup;
        group = new ZPEMap();

        parser.getNextSymbol();
        continue;
      }

      if(parser.getCurrentSymbol() == 4){
        continue;
      }

      String key = parser.getCurrentWord().trim();

      parser.getNextSymbol();
      // The token after a key must be '='.
      if(!parser.getCurrentWord().equals("=")){
        throw new MalformedINIException("ZenithINIParser: Unexpected value " + parser.getCurrentWord());
      }
      // The value runs to the end of the line, so it may itself contain '='.
      String value = parser.parseTo((byte) 4).trim();

      Objects.requireNonNullElse(group, output).put(new ZPEString(key), new ZPEString(value));
      //new element
    }

    // Without any header this adds the initial empty group name mapped to null.
    if(!currentGroup.isEmpty() || !output.containsKey(new ZPEString(currentGroup))){
      output.put(new ZPEString(currentGroup), group);
    }

    return output;
  }

}
