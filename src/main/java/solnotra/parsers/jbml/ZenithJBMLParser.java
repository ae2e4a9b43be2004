/*
 * Parses JBML text into a ZPEMap. parseJBMLToMap walks the top level, where a symbol 1 token opens
 * a group whose name is the raw text up to symbol 2, and any other token is a key that must be
 * followed by "=" and one value. produceOne builds that value from the current token, recursing
 * into nested lists, maps and chains joined by symbol 14. The keys, parser and group fields are
 * shared between the two, so an instance parses one document at a time and a reference resolves
 * only against the group being filled.
 */
package solnotra.parsers.jbml;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.v6.ZenithParsingEngine;

import java.util.ArrayList;
import java.util.Objects;

public class ZenithJBMLParser {

  ArrayList<String> keys = new ArrayList<>();

  ZenithParsingEngine parser;

  ZPEMap group = null;

  private static void eatNewLines(ZenithParsingEngine parser) {
    while (parser.getCurrentSymbol() == 4) {
      parser.getNextSymbol();
    }
  }

  /**
   * Leaves the parser on the value's last token, so each caller calls getNextSymbol afterwards. A
   * symbol 5 word is a reference only when it is listed in keys and present in the current group;
   * otherwise it falls through and, like any symbol not handled here, yields null.
   */
  private static ZPEType produceOne(ZenithJBMLParser jbml) throws MalformedJBMLException {

    // a reference to a previously defined key, optionally concatenated with the next value
    if (jbml.parser.getCurrentSymbol() == 5) {
      if (jbml.keys.contains(jbml.parser.getCurrentWord()) && jbml.group != null
          && jbml.group.containsKey(new ZPEString(jbml.parser.getCurrentWord()))) {
        ZPEType output = jbml.group.get(new ZPEString(jbml.parser.getCurrentWord()));
        // The first getNextSymbol lands on symbol 14 and the second on the next value, whose
        // string form is appended; the recursion continues any further chain.
        if (jbml.parser.peekAhead() == 14) {
          jbml.parser.getNextSymbol();
          jbml.parser.getNextSymbol();
          return new ZPEString(output.toString() + produceOne(jbml));
        } else {
          return output;
        }
      }
    } else if (jbml.parser.getCurrentSymbol() == 8) {
      String output = jbml.parser.getCurrentWord();
      if (jbml.parser.peekAhead() == 14) {
        jbml.parser.getNextSymbol();
        jbml.parser.getNextSymbol();
        output = output + produceOne(jbml);
      }
      return new ZPEString(output);
    } else if (jbml.parser.getCurrentSymbol() == 7) {
      return new ZPENumber(HelperFunctions.stringToDouble(jbml.parser.getCurrentWord()));
    } else if (jbml.parser.getCurrentSymbol() == 6) {
      return new ZPENumber(HelperFunctions.stringToLong(jbml.parser.getCurrentWord()));
    } else if (jbml.parser.getCurrentSymbol() == 9) {
      return new ZPEBoolean(ZPEHelperFunctions.ToBoolean(jbml.parser.getCurrentWord()));
    }

    // is it a list?
    if (jbml.parser.getCurrentSymbol() == 1) {
      ZPEList list = new ZPEList();

      // After each item the parser must be on symbol 2, ending the list, or on 10, the comma in
      // the error message; after a comma the loop test sees a following symbol 2, so a trailing
      // comma is accepted.
      jbml.parser.getNextSymbol();

      while (jbml.parser.getCurrentSymbol() != 2) {

        eatNewLines(jbml.parser);

        ZPEType item = produceOne(jbml);
        list.add(item);

        jbml.parser.getNextSymbol();

        eatNewLines(jbml.parser);

        if (jbml.parser.getCurrentSymbol() == 2) {
          break;
        }

        eatNewLines(jbml.parser);
        if (jbml.parser.getCurrentSymbol() != 10) {
          throw new MalformedJBMLException("ZenithJBMLParser: Expected comma.");
        } else {
          jbml.parser.getNextSymbol();

          eatNewLines(jbml.parser);
        }
      }
      return list;
    } else if (jbml.parser.getCurrentSymbol() == 12) {
      ZPEMap map = new ZPEMap();

      // Entries follow the list pattern with key, symbol 11 and value; the key also comes from
      // produceOne, so it may be any value type.
      jbml.parser.getNextSymbol();

      while (jbml.parser.getCurrentSymbol() != 13) {

        eatNewLines(jbml.parser);

        ZPEType key = produceOne(jbml);

        jbml.parser.getNextSymbol();

        eatNewLines(jbml.parser);

        if (jbml.parser.getCurrentSymbol() != 11) {
          throw new MalformedJBMLException("ZenithJBMLParser: Expected colon.");
        } else {
          jbml.parser.getNextSymbol();
        }

        eatNewLines(jbml.parser);

        ZPEType value = produceOne(jbml);

        jbml.parser.getNextSymbol();

        eatNewLines(jbml.parser);

        map.put(key, value);

        if (jbml.parser.getCurrentSymbol() == 13) {
          break;
        }

        eatNewLines(jbml.parser);
        if (jbml.parser.getCurrentSymbol() != 10) {
          throw new MalformedJBMLException("ZenithJBMLParser: Expected comma.");
        } else {
          jbml.parser.getNextSymbol();

          eatNewLines(jbml.parser);
        }
      }
      return map;
    }

    return null;
  }

  /**
   * Parse the specified string into a map
   *
   * @param jbml the string to parse
   * @return the map generated
   * @throws MalformedJBMLException if the JBML is malformed
   */
  public ZPEMap parseJBMLToMap(String jbml) throws MalformedJBMLException {
    ZPEMap output = new ZPEMap();

    String currentGroup = "";

    parser = new ZenithParsingEngine(jbml, false, new ZenithJBMLParserByteCodes());

    parser.getNextSymbol();

    // -2 marks the end of the input
    while (parser.getCurrentSymbol() != -2) {

      // eat new lines
      while (parser.getCurrentSymbol() == 4) {
        parser.getNextSymbol();
      }

      if (parser.getCurrentSymbol() == -2) {
        break;
      }

      if (parser.getCurrentSymbol() == 1) {
        // The previous group is stored under its name only when a header with a different name
        // appears, since its pairs gather in group until then.
        String newGroup = parser.parseTo((byte) 2).trim();

        if (!newGroup.equals(currentGroup) && !currentGroup.isEmpty()) {
          output.put(new ZPEString(currentGroup), group);
        }

        currentGroup = newGroup;

        group = new ZPEMap();

        parser.getNextSymbol();
      } else if (parser.getCurrentSymbol() != 4) {
        String key = parser.getCurrentWord();
        keys.add(key);

        parser.getNextSymbol();

        if (!parser.getCurrentWord().equals("=")) {
          throw new MalformedJBMLException(
              "ZenithJBMLParser: Unexpected value " + parser.getCurrentWord());
        } else {
          parser.getNextSymbol();
          ZPEType value = produceOne(this);
          parser.getNextSymbol();

          // Pairs before the first header, when group is still null, go into the top-level output
          // map.
          Objects.requireNonNullElse(group, output).put(new ZPEString(key), value);
        }
      }
    }

    // The last group is stored here, as no later header triggers the store inside the loop.
    if (!currentGroup.isEmpty() || !output.containsKey(new ZPEString(currentGroup))) {
      output.put(new ZPEString(currentGroup), group);
    }

    return output;
  }
}
