/*
 * Registers seven script-callable commands under the module name "Utilities". Each command is a
 * static nested class: its call method takes the script's argument array and the running
 * environment and returns a ZPE value. Its other methods give the runtime the manual text,
 * permission level, return type codes, minimum argument count and version. diff is the most
 * involved. It turns both inputs into line lists, fills a longest-common-subsequence table, then
 * walks that table to emit ordered change maps.
 */
package solnotra.zpe.core.modules;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class UtilitiesModule extends ZPEModule {
  /**
   * Each addMethod call binds the quoted script-visible name, not the Java class name, to a new
   * command instance.
   */
  public UtilitiesModule() {
    super("Utilities");
    addMethod(this, "string_to_list", new string_to_list_Command());
    addMethod(this, "beautify", new beautify_Command());
    addMethod(this, "generate_random_string", new generate_random_string_Command());
    addMethod(this, "generate_alphabet", new generate_alphabet_Command());
    addMethod(this, "speak", new speak_Command());
    addMethod(this, "to_boolean", new to_boolean_Command());
    addMethod(this, "diff", new diff_Command());
  }

  public static class string_to_list_Command implements ZPEModuleMethod {
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment parent) {
      // A null argument array returns null to the script instead of a list.
      if (parameters == null) {
        return null;
      }
      String s = parameters[0].toString();

      ZPEList list_a = new ZPEList();

      // charAt works per UTF-16 unit, so each unit becomes its own one-character string: "ab"
      // gives ["a", "b"], and an empty string gives an empty list.
      for (int i = 0; i < s.length(); i++) {
        list_a.add(ZPEString.newStr(s.charAt(i)));
      }
      return list_a;
    }

    public String manualHeader() {
      return "string_to_list ({string} str)";
    }

    public String manualEntry() {
      return "Converts a string, __str__, into a list, character by character.";
    }

    public int permissionLevel() {
      return 0;
    }

    public byte[] returnTypes() {
      return new byte[]{122};
    }

    public int minimumParameters() {
      return 1;
    }

    public String version() {
      return "1.0";
    }
  }

  public static class beautify_Command implements ZPEModuleMethod {
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment parent) throws ZPERuntimeException {
      if (parameters == null) {
        return null;
      }

      // ExitHalt and BreakPointHalt raised while beautifying are rethrown as runtime exceptions
      // carrying the same message.
      try {
        return ZPEString.newStr(ZPEHelperFunctions.beautify(parameters[0], 0));
      } catch (ExitHalt | BreakPointHalt e) {
        throw new ZPERuntimeException(e.getMessage());
      }
    }

    public String manualHeader() {
      return "beautify ({mixed} value)";
    }

    public String manualEntry() {
      return "Returns a beautified version of a value.";
    }

    public int permissionLevel() {
      return 0;
    }

    public byte[] returnTypes() {
      return new byte[]{119};
    }

    public int minimumParameters() {
      return 1;
    }

    public String category() {
      return "String";
    }

    public String version() {
      return "1.0";
    }
  }

  public static class generate_random_string_Command implements ZPEModuleMethod {
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment parent) {
      if (parameters == null) {
        return null;
      }
      // The length argument is read through its string form, so a number 8 becomes "8" and then
      // the integer 8 before the word is generated.
      return (ZPEString.newStr(ZPEHelperFunctions.generateRandomWord(HelperFunctions.stringToInteger(parameters[0].toString()))));
    }

    public String manualHeader() {
      return "generate_random_string ({number} length)";
    }

    public String manualEntry() {
      return "Generates a random string of a certain length.";
    }

    public int permissionLevel() {
      return 0;
    }

    public byte[] returnTypes() {
      return new byte[]{119};
    }

    public int minimumParameters() {
      return 1;
    }

    public String category() {
      return "String";
    }

    public String version() {
      return "1.0";
    }

  }

  public static class generate_alphabet_Command implements ZPEModuleMethod {
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment parent) {
      if (parameters == null) {
        return null;
      }

      ZPEList list_a = new ZPEList();
      // Defaults give A..Z; an argument replaces a bound with its first character, so "cat" as the
      // start gives 'C'.
      char first = 'A', last = 'Z';
      int start = first;
      int end = last;

      if (parameters.length > 0) {
        start = parameters[0].toString().toUpperCase().charAt(0);
      }

      if (parameters.length > 1) {
        end = parameters[1].toString().toUpperCase().charAt(0);
      }

      // The range includes end and is capped at 26 entries; start 'C', end 'F' gives C, D, E, F,
      // and an end before start gives an empty list.
      for (int i = start; i < end + 1 && i < start + 26; i++) {
        list_a.add(ZPEString.newStr((char) i));
      }

      // The second pass repeats the range using lower-cased arguments, and with no arguments both
      // bounds switch to 'a' and 'z'.
      if (parameters.length > 0) {
        start = parameters[0].toString().toLowerCase().charAt(0);
      } else {
        start = 'a';
        end = 'z';
      }

      if (parameters.length > 1) {
        end = parameters[1].toString().toLowerCase().charAt(0);
      }

      ZPEList list_b = new ZPEList();

      for (int i = start; i < end + 1 && i < start + 26; i++) {
        list_b.add(ZPEString.newStr((char) i));
      }

      // The result is a two-element list: the upper-case list first, then the lower-case one.
      ZPEList out = new ZPEList();
      out.add(list_a);
      out.add(list_b);
      return out;
    }

    public String manualHeader() {
      return "generate_alphabet ([{string} start][, {string} end])";
    }

    public String manualEntry() {
      return "Generates a list of lists containing an alphabet from A-Z and then a second list of a-z.";
    }

    public int permissionLevel() {
      return 0;
    }

    public byte[] returnTypes() {
      return new byte[]{122};
    }

    public int minimumParameters() {
      return 0;
    }

    public String category() {
      return "String";
    }

    public String version() {
      return "1.0";
    }
  }

  public static class speak_Command implements ZPEModuleMethod {
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment parent) {
      if (parameters == null) {
        return null;
      }

      // On macOS the text is passed to say as a single argument, with -r for the rate and -v for
      // the voice only when those arguments are present.
      if (HelperFunctions.isMac()) {
        List<String> cmd = new ArrayList<>();
        cmd.add("say");
        cmd.add(parameters[0].toString());

        if (parameters.length > 1) {
          int rate = HelperFunctions.stringToInteger(parameters[1].toString());
          cmd.add("-r");
          cmd.add(String.valueOf(rate));
        }

        if (parameters.length > 2) {
          String voice = parameters[2].toString();
          cmd.add("-v");
          cmd.add(voice);
        }

        try {
          // The process is started without waiting, so TRUE means the command launched, not that
          // speech finished.
          new ProcessBuilder(cmd).start();
        } catch (IOException e) {
          throw new ZPERuntimeException(e.getMessage());
        }

        return ZPEBoolean.TRUE();
      } else if (HelperFunctions.isWindows()) {
        // Every apostrophe-like quote is doubled so the text stays inside the single-quoted
        // PowerShell literal: it's becomes it''s.
        String text = parameters[0].toString().replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
        String script = "Add-Type –AssemblyName System.Speech; (New-Object System.Speech.Synthesis.SpeechSynthesizer).Speak('" + text + "');";
        // -EncodedCommand takes the Base64 of the script's UTF-16LE bytes, so the script text
        // needs no command-line quoting.
        String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        try {
          new ProcessBuilder("PowerShell", "-EncodedCommand", encoded).start();
        } catch (IOException e) {
          throw new ZPERuntimeException(e.getMessage());
        }
        return ZPEBoolean.TRUE();
      }
      // Platforms other than macOS and Windows speak nothing and report FALSE.
      return ZPEBoolean.FALSE();
    }

    public String manualHeader() {
      return "speak ({string} contents[, {number} rate[, {string} voice]])";
    }

    public String manualEntry() {
      return "Attempts to speak the text, __contents__ given to it.";
    }

    public int permissionLevel() {
      return 0;
    }

    public byte[] returnTypes() {
      return new byte[]{121};
    }

    public int minimumParameters() {
      return 1;
    }

    public String category() {
      return "String";
    }

    public String version() {
      return "1.1";
    }
  }

  public static class to_boolean_Command implements ZPEModuleMethod {
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment parent) {
      if (parameters == null) {
        return null;
      }

      // Only "true" in any letter case, or exactly "1", yields TRUE; "yes", "0" and every other
      // string yield FALSE.
      if (parameters[0].toString().equalsIgnoreCase("true") || parameters[0].toString().equalsIgnoreCase("1")) {
        return ZPEBoolean.TRUE();
      }
      return ZPEBoolean.FALSE();
    }

    public String manualHeader() {
      return "string_to_list ({string} str)";
    }

    public String manualEntry() {
      return "Converts a string, __str__, into a list, character by character.";
    }

    public int permissionLevel() {
      return 0;
    }

    public byte[] returnTypes() {
      return new byte[]{122};
    }

    public int minimumParameters() {
      return 1;
    }

    public String version() {
      return "1.0";
    }
  }

  public static class diff_Command implements ZPEModuleMethod {
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment parent) throws ZPERuntimeException {
      // Fewer than two arguments, or a null in either of the first two, throws before any reading
      // is done.
      if (parameters == null || parameters.length < 2 || parameters[0] == null || parameters[1] == null) {
        throw new ZPERuntimeException("Utilities::diff expects two strings or file paths.");
      }
      // File mode needs a real boolean true as the third argument; the string "true" leaves it
      // off.
      boolean files = parameters.length > 2 && parameters[2] instanceof ZPEBoolean && ((ZPEBoolean) parameters[2]).toBoolean();
      // Reading files needs the level that file_get_contents needs.
      if (files && parent.getPermissionLevel() < 3) {
        throw new ZPERuntimeException("Utilities::diff requires permission level 3 to compare files.");
      }
      try {
        // Both sides are read before diffing, and an I/O failure on either becomes a runtime
        // exception naming the read error.
        List<String> left = readLines(parameters[0].toString(), files);
        List<String> right = readLines(parameters[1].toString(), files);
        return createLineDiff(left, right);
      } catch (IOException e) {
        throw new ZPERuntimeException("Could not read file for Utilities::diff: " + e.getMessage());
      }
    }

    private static List<String> readLines(String value, boolean files) throws IOException {
      if (files) {
        // Files.readAllLines decodes as UTF-8, which matches the manual entry's promise.
        return Files.readAllLines(Path.of(value));
      }
      // An empty string yields no lines at all, so diffing "" against "a" gives a single add.
      if (value.isEmpty()) {
        return new ArrayList<>();
      }
      // \R matches any line break, and the -1 limit keeps trailing empty strings, so "a\n" gives
      // ["a", ""].
      return Arrays.asList(value.split("\\R", -1));
    }

    private static ZPEList createLineDiff(List<String> left, List<String> right) {
      // Length of the longest common subsequence of the remaining lines from each index pair
      int[][] common = new int[left.size() + 1][right.size() + 1];
      // Each cell depends only on cells below or to the right, so the table is filled from the
      // bottom-right corner; the extra last row and column stay 0 and stand for an exhausted side.
      for (int leftIndex = left.size() - 1; leftIndex >= 0; leftIndex--) {
        for (int rightIndex = right.size() - 1; rightIndex >= 0; rightIndex--) {
          // Equal lines extend the diagonal's subsequence by one; otherwise the cell takes the
          // better of skipping the left line or skipping the right line.
          if (left.get(leftIndex).equals(right.get(rightIndex))) {
            common[leftIndex][rightIndex] = common[leftIndex + 1][rightIndex + 1] + 1;
          } else {
            common[leftIndex][rightIndex] = Math.max(common[leftIndex + 1][rightIndex], common[leftIndex][rightIndex + 1]);
          }
        }
      }

      ZPEList changes = new ZPEList();
      int leftIndex = 0, rightIndex = 0;
      // Both lists are walked from their starts until both run out, and each step emits exactly
      // one change, so the output is in line order.
      while (leftIndex < left.size() || rightIndex < right.size()) {
        // Matching lines are emitted as "equal" with both 1-based line numbers.
        if (leftIndex < left.size() && rightIndex < right.size() && left.get(leftIndex).equals(right.get(rightIndex))) {
          changes.add(change("equal", left.get(leftIndex), leftIndex + 1, rightIndex + 1));
          leftIndex++;
          rightIndex++;
        } else if (rightIndex < right.size() && (leftIndex == left.size() || common[leftIndex][rightIndex + 1] >= common[leftIndex + 1][rightIndex])) {
          // A 0 in left_line or right_line marks that the line has no counterpart on that side.
          changes.add(change("add", right.get(rightIndex), 0, rightIndex + 1));
          rightIndex++;
        } else {
          changes.add(change("remove", left.get(leftIndex), leftIndex + 1, 0));
          leftIndex++;
        }
      }
      return changes;
    }

    /**
     * Every change map has the same four keys; the operation and line are stored as plain strings,
     * and the two line numbers as ZPENumber values.
     */
    private static ZPEMap change(String operation, String line, int leftLine, int rightLine) {
      ZPEMap change = new ZPEMap();
      change.put("operation", operation);
      change.put("line", line);
      change.put("left_line", new ZPENumber(leftLine));
      change.put("right_line", new ZPENumber(rightLine));
      return change;
    }

    public String manualHeader() {
      return "diff ({string} left, {string} right[, {boolean} files])";
    }

    public String manualEntry() {
      return "Compares strings line by line. Set __files__ to true to compare two UTF-8 files instead. Returns ordered maps containing operation, line, left_line, and right_line.";
    }

    public int permissionLevel() {
      return 0;
    }

    public byte[] returnTypes() {
      return new byte[]{122};
    }

    public int minimumParameters() {
      return 2;
    }

    public String category() {
      return "Utilities";
    }

    public String version() {
      return "1.0";
    }
  }
}
