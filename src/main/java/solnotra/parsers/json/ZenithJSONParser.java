/*
 * Converts between JSON text and ZPE values. Encoding recurses through jsonEncode and its map,
 * list and object helpers, each calling jsonEncode for nested values, with quote escaping strings.
 * Decoding tokenises with ZenithParsingEngine and ZenithJSONParserByteCodes, then descends from
 * jsonValueToValueObject, where every routine starts on the current token and leaves the engine on
 * the last token of its value. In documents of at least PARALLEL_DOCUMENT_THRESHOLD characters,
 * large arrays are split at top-level commas, decoded in batches on a thread pool by fresh
 * instances, and joined in order before the shared engine is moved past the array.
 */
package solnotra.parsers.json;

import solnotra.helpers.FileHelperFunctions;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEOrderedMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.v6.ZenithParsingEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A class to encode and decode JSON data using the Zenith Parsing Engine
 */
public class ZenithJSONParser {

  /**
   * Both thresholds are compared with String.length, so they count characters: 4,194,304 for the
   * whole document and 2,097,152 for the text inside one array.
   */
  private static final int PARALLEL_DOCUMENT_THRESHOLD = 4 * 1024 * 1024; //4MB
  private static final int PARALLEL_ARRAY_THRESHOLD = 2 * 1024 * 1024; //2MB
  private static final int PARALLEL_ARRAY_MINIMUM_ELEMENTS = 1000;
  private static final int PARALLEL_ARRAY_MAXIMUM_WORKERS = 8;
  /**
   * Holds the engine for the decode in progress; jsonDecode sets it and clears it in a finally
   * block, so an instance decodes one document at a time.
   */
  ZenithParsingEngine parser;
  /**
   * Set per decode: true only when parallel arrays are allowed and the document reaches the
   * document threshold.
   */
  private boolean parallelArrayParsing;

  /**
   * Decodes one file into maps and prints the value and its re-encoding; read failures and runtime
   * errors share one message.
   */
  public static void main(String[] args) {
    try {
      String s = FileHelperFunctions.readFileAsString("/Users/sampleuser/test.json", "utf-8");

      ZenithJSONParser jbjson = new ZenithJSONParser();

      ZPEType json = jbjson.jsonDecode(s, false);

      System.out.println(json);

      System.out.println(jbjson.jsonEncode(json));

      System.out.println("Done");
    } catch (IOException | ZPERuntimeException e) {
      ZPE.printError("File not found!");
    } catch (MalformedJSONException e) {
      ZPE.printError(e.getMessage());
    }
  }

  /**
   * Creates the string representation of the object in JSON
   *
   * @param value the value to encode
   * @return a string representation of the object in JSON
   */
  public String jsonEncode(Object value) {

    // Maps, lists and ZPEObjects go to helpers that call back here for each element, so nesting of
    // any depth is encoded.
    if (value instanceof Map) {
      return mapToJSON(value);
    }

    if (value instanceof List) {
      return listToJSON(value);
    }

    if (value instanceof ZPEObject) {
      return zpeObjectToJSON(value);
    }

    // Numbers and booleans are written bare; other values are written as escaped strings.
    if (value instanceof Number || value instanceof ZPENumber || value instanceof Boolean
        || value instanceof ZPEBoolean) {
      return value.toString();
    }

    if (value == null) {
      return "null";
    }

    return quote(value.toString());
  }

  /**
   * Decodes the JSON string. If useObjects is true, then objects will be automatically used.
   *
   * @param json the JSON string to parse
   * @param useObjects whether to use the ZPEObjects structure
   * @return a ZPE generated data structure representing the JSON
   * @throws ZPERuntimeException if there is an error with the data structure
   * @throws MalformedJSONException if the JSON is malformed
   */
  public ZPEType jsonDecode(String json, boolean useObjects)
      throws ZPERuntimeException, MalformedJSONException {
    return jsonDecode(json, useObjects, true);
  }

  /**
   * allowParallelArrays is false for the batches decoded by jsonToListParallel, so a batch never
   * starts a thread pool of its own.
   */
  private ZPEType jsonDecode(String json, boolean useObjects, boolean allowParallelArrays)
      throws ZPERuntimeException, MalformedJSONException {

    ZenithJSONParserByteCodes bytecodes = new ZenithJSONParserByteCodes();

    parser = new ZenithParsingEngine(json, false, bytecodes);
    parallelArrayParsing = allowParallelArrays
        && json.length() >= PARALLEL_DOCUMENT_THRESHOLD;

    parser.disableEscapeCharacters(false);

    try {
      // Empty input or an unknown word decodes to null, like a literal null.
      if (parser.getNextSymbol() < 0) {
        return null;
      }

      return jsonValueToValueObject(useObjects);
    } finally {
      parser = null;
    }
  }

  /**
   * The text as a JSON string: quotes, backslashes and control characters escaped.
   */
  private static String quote(String text) {
    StringBuilder out = new StringBuilder("\"");

    for (char character : text.toCharArray()) {
      int control = "\b\f\n\r\t".indexOf(character);

      if (character == '"' || character == '\\') {
        out.append('\\').append(character);
      } else if (control >= 0) {
        out.append('\\').append("bfnrt".charAt(control));
      } else if (character < 0x20) {
        out.append(String.format("\\u%04x", (int) character));
      } else {
        out.append(character);
      }
    }

    return out.append('"').toString();
  }

  /**
   * Writes each property as name:value with no spaces, reading the value by the property's string
   * form; the counter i keeps a comma from following the last property.
   */
  private String zpeObjectToJSON(Object obj) {
    ZPEObject o = (ZPEObject) obj;
    StringBuilder out = new StringBuilder("{");

    int size = o.getProperties().length;

    int i = 0;

    for (final Object to : o.getProperties()) {
      Object v = o.getProperty(to.toString());

      out.append(jsonEncode(to)).append(":").append(jsonEncode(v));

      if (i + 1 != size) {
        out.append(",");
      }

      i++;
    }

    out.append("}");

    return out.toString();
  }

  private String listToJSON(Object object) {
    List x = (List) object;
    StringBuilder out = new StringBuilder("[");

    for (int i = 0; i < x.size(); i++) {
      out.append(jsonEncode(x.get(i)));

      if (i + 1 != x.size()) {
        out.append(",");
      }
    }

    out.append("]");

    return out.toString();
  }

  private String mapToJSON(Object object) {
    Map x = (Map) object;
    StringBuilder out = new StringBuilder("{");

    Object[] keys;

    // A ZPEOrderedMap supplies its keys through keys(), so the output follows that map's own key
    // order; any other Map follows its keySet order.
    if (x instanceof ZPEOrderedMap) {
      keys = ((ZPEOrderedMap) x).keys();
    } else {
      keys = x.keySet().toArray();
    }

    for (int i = 0; i < keys.length; i++) {
      // JSON keys are always strings, whatever the type of the map's key.
      out.append(quote(String.valueOf(keys[i]))).append(" : ").append(jsonEncode(x.get(keys[i])));

      if (i + 1 != x.size()) {
        out.append(",");
      }
    }

    out.append("}");

    return out.toString();
  }

  /**
   * Leaves the engine on the value's last token (a scalar's own token, or the closing bracket or
   * brace), so callers call getNextSymbol to see what follows. A JSON null becomes Java null, so
   * lists and maps can hold null entries.
   */
  private ZPEType jsonValueToValueObject(boolean useObjects)
      throws ZPERuntimeException, MalformedJSONException {
    int symbol = parser.getCurrentSymbol();
    if (symbol == ZenithJSONParserByteCodes.INT) {
      try {
        return new ZPENumber(Long.parseLong(parser.getCurrentWord()));
      } catch (NumberFormatException e) {
        // An integer beyond the range of a long is read as a double, like any other ZPE number.
        return new ZPENumber(Double.parseDouble(parser.getCurrentWord()));
      }
    } else if (symbol == ZenithJSONParserByteCodes.DOUBLE) {
      return new ZPENumber(Double.parseDouble(parser.getCurrentWord()));
    } else if (symbol == ZenithJSONParserByteCodes.BOOL) {
      return new ZPEBoolean(parser.getCurrentWord().equals(ZenithJSONParserByteCodes.VAR_TRUE));
    } else if (symbol == ZenithJSONParserByteCodes.STRING) {
      return new ZPEString(parser.getCurrentWord());
    } else if (symbol == ZenithJSONParserByteCodes.NULL) {
      return null;
    } else if (symbol == ZenithJSONParserByteCodes.LSQBR) {
      return jsonToList(useObjects);
    } else if (symbol == ZenithJSONParserByteCodes.LBRACE) {
      if (useObjects) {
        return jsonToZPEObject();
      } else {
        return jsonToMap();
      }
    }
    // Any other symbol, including the -1 the byte codes give an unrecognised word, is rejected
    // with that word.
    throw new MalformedJSONException("ZenithJSONParser: Unexpected value " + parser.getCurrentWord());
  }

  private ZPEList jsonToList(boolean useObjects) throws ZPERuntimeException, MalformedJSONException {
    // The parallel path returns null without moving the engine when the array is not worth
    // splitting, so the sequential loop below starts from the same bracket.
    if (parallelArrayParsing) {
      ZPEList parallelResult = jsonToListParallel(useObjects);

      if (parallelResult != null) {
        return parallelResult;
      }
    }

    ZPEList out = new ZPEList();

    if (parser.getCurrentSymbol() != ZenithJSONParserByteCodes.LSQBR) {
      throw new MalformedJSONException("No LSQBR found.");
    }

    parser.getNextSymbol();

    if (parser.getCurrentSymbol() == ZenithJSONParserByteCodes.RSQBR) {
      return out;
    }

    // After each value the next symbol must be a comma, leading to another value, or the closing
    // bracket; a trailing comma makes the next call meet "]" as a value and throw.
    while (true) {
      out.add(jsonValueToValueObject(useObjects));
      if (parser.getNextSymbol() == ZenithJSONParserByteCodes.COMMA) {
        parser.getNextSymbol();
      } else {
        break;
      }
    }

    if (parser.getCurrentSymbol() != ZenithJSONParserByteCodes.RSQBR) {
      throw new MalformedJSONException("No RSQBR found.");
    }
    return out;
  }

  /**
   * Scans the raw text from the engine's program counter, character by character, for the matching
   * "]" and the commas at depth zero that split the elements; strings with backslash escapes and
   * // comments are tracked so brackets and commas inside them are not counted.
   */
  private ZPEList jsonToListParallel(boolean useObjects)
      throws ZPERuntimeException, MalformedJSONException {
    if (parser.getCurrentSymbol() != ZenithJSONParserByteCodes.LSQBR) {
      return null;
    }

    String source = parser.getProgram();
    int contentStart = parser.getProgramCounter();
    int arrayDepth = 0;
    int objectDepth = 0;
    int closingBracket = -1;
    boolean insideString = false;
    boolean escaped = false;
    boolean insideLineComment = false;
    ArrayList<Integer> separators = new ArrayList<>();

    for (int index = contentStart; index < source.length(); index++) {
      char character = source.charAt(index);

      if (insideLineComment) {
        if (character == '\n' || character == '\r') {
          insideLineComment = false;
        }
      } else if (insideString) {
        if (escaped) {
          escaped = false;
        } else if (character == '\\') {
          escaped = true;
        } else if (character == '"') {
          insideString = false;
        }
      } else if (character == '"') {
        insideString = true;
      } else if (character == '/' && index + 1 < source.length() && source.charAt(index + 1) == '/') {
        insideLineComment = true;
        index++;
      } else if (character == '[') {
        arrayDepth++;
      } else if (character == ']') {
        if (arrayDepth == 0 && objectDepth == 0) {
          closingBracket = index;
          break;
        }
        arrayDepth--;
      } else if (character == '{') {
        objectDepth++;
      } else if (character == '}') {
        objectDepth--;
      } else if (character == ',' && arrayDepth == 0 && objectDepth == 0) {
        separators.add(index);
      }
    }

    // Splitting is used only if the closing bracket was found, the content spans at least
    // PARALLEL_ARRAY_THRESHOLD characters and is not blank, there are at least 1000 elements and
    // at least two workers; otherwise null sends the caller to the sequential path.
    if (closingBracket < 0
        || closingBracket - contentStart < PARALLEL_ARRAY_THRESHOLD
        || !containsNonWhitespace(source, contentStart, closingBracket)) {
      return null;
    }

    int elementCount = separators.size() + 1;

    if (elementCount < PARALLEL_ARRAY_MINIMUM_ELEMENTS) {
      return null;
    }

    int workerCount = Math.min(
        Math.min(Runtime.getRuntime().availableProcessors(), PARALLEL_ARRAY_MAXIMUM_WORKERS),
        elementCount);

    if (workerCount < 2) {
      return null;
    }

    ExecutorService executor = Executors.newFixedThreadPool(workerCount);
    ArrayList<Future<ZPEList>> futures = new ArrayList<>(workerCount);

    try {
      for (int worker = 0; worker < workerCount; worker++) {
        // Elements are shared out by integer division: with 1000 elements and 8 workers, worker 0
        // takes elements 0 to 124 and ends at the comma after element 124, worker 1 starts just
        // past that comma with element 125, and the last worker ends at the closing bracket.
        int firstElement = worker * elementCount / workerCount;
        int finalElement = (worker + 1) * elementCount / workerCount;
        int batchStart = firstElement == 0 ? contentStart : separators.get(firstElement - 1) + 1;
        int batchEnd = finalElement == elementCount
            ? closingBracket
            : separators.get(finalElement - 1);

        futures.add(executor.submit(() -> {
          // Each batch is wrapped in brackets and decoded by a new instance, so the workers share
          // no engine state.
          String batch = "[" + source.substring(batchStart, batchEnd) + "]";
          return (ZPEList) new ZenithJSONParser().jsonDecode(batch, useObjects, false);
        }));
      }

      ZPEList output = new ZPEList();

      // Results are joined in submission order, which keeps the elements in their original order;
      // the first failing batch's exception propagates.
      for (Future<ZPEList> future : futures) {
        output.addAll(getParallelResult(future));
      }

      // Leaves the engine as the sequential path would, on "]" with the program counter past it,
      // so the caller's next getNextSymbol reads what follows the array.
      parser.setProgramCounter(closingBracket + 1);
      parser.setCurrentWord("]");
      parser.setCurrentSymbol(ZenithJSONParserByteCodes.RSQBR);

      return output;
    } finally {
      // shutdownNow also cancels batches still running when an earlier batch has thrown.
      executor.shutdownNow();
    }
  }

  private boolean containsNonWhitespace(String source, int start, int end) {
    for (int index = start; index < end; index++) {
      if (!Character.isWhitespace(source.charAt(index))) {
        return true;
      }
    }

    return false;
  }

  /**
   * Unwraps a worker's failure so a bad batch surfaces as the same MalformedJSONException or
   * ZPERuntimeException sequential parsing would throw; other causes are wrapped with their
   * message, and an interrupt restores the thread's interrupted flag.
   */
  private ZPEList getParallelResult(Future<ZPEList> future)
      throws ZPERuntimeException, MalformedJSONException {
    try {
      return future.get();
    } catch (InterruptedException exception) {
      Thread.currentThread().interrupt();
      throw new ZPERuntimeException("JSON array parsing was interrupted.");
    } catch (ExecutionException exception) {
      Throwable cause = exception.getCause();

      if (cause instanceof MalformedJSONException) {
        throw (MalformedJSONException) cause;
      }

      if (cause instanceof ZPERuntimeException) {
        throw (ZPERuntimeException) cause;
      }

      throw new ZPERuntimeException("Parallel JSON array parsing failed: " + cause.getMessage());
    }
  }

  /**
   * Keys must be STRING tokens and values are decoded with useObjects false, so objects nested in
   * a map also become maps; a trailing comma fails the "No STRING found." check.
   */
  private ZPEMap jsonToMap() throws ZPERuntimeException, MalformedJSONException {
    ZPEMap out = new ZPEMap();

    if (parser.getCurrentSymbol() != ZenithJSONParserByteCodes.LBRACE) {
      throw new MalformedJSONException("No LBRACE found.");
    }

    parser.getNextSymbol();

    if (parser.getCurrentSymbol() == ZenithJSONParserByteCodes.RBRACE) {
      // empty map
      return out;
    }

    while (true) {
      if (parser.getCurrentSymbol() != ZenithJSONParserByteCodes.STRING) {
        throw new MalformedJSONException("No STRING found.");
      }
      String key = parser.getCurrentWord();

      if (parser.getNextSymbol() != ZenithJSONParserByteCodes.COLON) {
        throw new MalformedJSONException("No COLON found.");
      }
      parser.getNextSymbol();

      ZPEType value = jsonValueToValueObject(false);

      out.put(new ZPEString(key), value);

      if (parser.getNextSymbol() != ZenithJSONParserByteCodes.COMMA) {
        break;
      }

      parser.getNextSymbol();
    }

    if (parser.getCurrentSymbol() != ZenithJSONParserByteCodes.RBRACE) {
      throw new MalformedJSONException("No RBRACE found.");
    }
    return out;
  }

  /**
   * Builds a new anonymous ZPEObject, with its own runtime environment, for each JSON object;
   * nested values are decoded with useObjects true, so inner objects become objects too.
   */
  private ZPEObject jsonToZPEObject() throws ZPERuntimeException, MalformedJSONException {
    ZPEObject out = null;

    out = ZPEKit.generateAnonymousObject(new ZPERuntimeEnvironment(), "Anonymous object");

    if (parser.getCurrentSymbol() != ZenithJSONParserByteCodes.LBRACE) {
      throw new MalformedJSONException("No LBRACE found.");
    }

    parser.getNextSymbol();

    if (parser.getCurrentSymbol() == ZenithJSONParserByteCodes.RBRACE) {
      // empty object
      return out;
    }

    while (true) {
      if (parser.getCurrentSymbol() != ZenithJSONParserByteCodes.STRING) {
        throw new MalformedJSONException("No STRING found.");
      }
      String key = parser.getCurrentWord();

      if (parser.getNextSymbol() != ZenithJSONParserByteCodes.COLON) {
        throw new MalformedJSONException("No COLON found.");
      }

      parser.getNextSymbol();

      ZPEType value = jsonValueToValueObject(true);

      out.setProperty(key, value, ZPEVariable.ACCESSIBLE, (byte) 118);
      if (parser.getNextSymbol() != ZenithJSONParserByteCodes.COMMA) {
        break;
      }

      parser.getNextSymbol();
    }

    if (parser.getCurrentSymbol() != ZenithJSONParserByteCodes.RBRACE) {
      throw new MalformedJSONException("No RBRACE found.");
    }
    return out;
  }

  /**
   * Decodes JSON into a ZPE data structure, using maps rather than objects. If the JSON is
   * invalid, then a MalformedJSONException is thrown.
   *
   * @param json the string containing the JSON
   * @return a ZPEType interpretation of the JSON
   * @throws MalformedJSONException if the JSON is malformed
   * @throws ZPERuntimeException if there is an error with the data structure
   */
  public static ZPEType json_decode(String json) throws MalformedJSONException, ZPERuntimeException {
    // Each decode uses its own instance, because the parser field holds per-call state.
    return new ZenithJSONParser().jsonDecode(json, false);
  }

  /**
   * Returns an JSON string representation of the supplied object
   *
   * @param zpe the object to encode
   * @return a JSON string representation of the object
   * @throws MalformedJSONException if the JSON is malformed
   */
  public static String json_encode(Object zpe) throws MalformedJSONException {
    // One shared instance is created on first use; encoding never reads the parser fields, so it
    // carries no state between calls.
    if (generalParser == null) {
      generalParser = new ZenithJSONParser();
    }

    return generalParser.jsonEncode(zpe);
  }

  private static ZenithJSONParser generalParser = null;
}
