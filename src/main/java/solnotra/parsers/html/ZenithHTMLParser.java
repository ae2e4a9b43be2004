/*
 * Converts HTML text into a tree of Zenith values and writes such a tree back out as HTML.
 * Decoding creates a ZenithParsingEngine over the input and walks its symbols recursively:
 * htmlDecode collects the top-level nodes, parseElement reads a start tag and its attributes, then
 * either reads raw text or descends through parseChildren, and consumeClosingTag checks the
 * matching end tag. The engine sits in the parser field only while a decode runs, and the reading
 * helpers all read and advance that one shared position. Encoding walks the tree with encodeNode,
 * escaping text and attribute values. The static encode and decode methods reuse one lazily
 * created instance.
 */
package solnotra.parsers.html;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEOrderedMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.v6.ZenithParsingEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This is a very simple HTML decode and encode tool built around Zenith primitives.
 * Element nodes are represented as ZPEMap values with name, attributes and children keys,
 * text nodes are ZPEString values and document fragments are ZPEList values.
 */
public class ZenithHTMLParser {

  /**
   * Elements that never have content: decoding returns them right after '>' and encoding writes
   * only the start tag. Lookups use the lower-cased name, so "BR" matches.
   */
  private static final Set<String> VOID_ELEMENTS = new HashSet<>(Arrays.asList(
      "area", "base", "br", "col", "embed", "hr", "img", "input",
      "link", "meta", "param", "source", "track", "wbr"
  ));

  /**
   * Elements whose content is read as raw text up to the matching end tag, with no nested tags
   * parsed, no entities decoded and no escaping when encoded.
   */
  private static final Set<String> RAW_TEXT_ELEMENTS = new HashSet<>(Arrays.asList(
      "script", "style"
  ));

  /**
   * Engine for the decode in progress; it is set at the start of htmlDecode and cleared when that
   * returns or throws, so error() and the reading helpers only work inside a decode.
   */
  private ZenithParsingEngine parser;

  public ZPEList htmlDecode(String html) throws MalformedHTMLException {
    parser = new ZenithParsingEngine(html, false, new ZenithHTMLParserByteCodes());
    parser.disableEscapeCharacters(true);

    try {
      ZPEList roots = new ZPEList();
      // Loads the first symbol; every reading method expects the current symbol to be the first
      // one it has not consumed yet.
      parser.getNextSymbol();
      //Symbol -2 marks the end of the input, symbol 1 an opening '<'
      while (parser.getCurrentSymbol() != -2) {
        if (parser.getCurrentSymbol() == 1) {
          ZPEMap element = parseElement();
          // parseElement returns null for a declaration or comment, which adds no node.
          if (element != null) {
            roots.add(element);
          }
        } else {
          String text = readText();
          // Top-level text that is only whitespace, such as newlines between root elements, is
          // dropped; other text keeps its surrounding spaces.
          if (!text.trim().isEmpty()) {
            roots.add(new ZPEString(decodeEntities(text)));
          }
        }
      }
      return roots;
    } finally {
      // Runs on success and on exception, so no engine outlives the decode.
      parser = null;
    }
  }

  public String htmlEncode(ZPEType value){
    StringBuilder output = new StringBuilder();
    encodeNode(value, output);
    return output.toString();
  }

  /**
   * Called with '<' current; on return the symbol after the element's closing '>' (or after the
   * skipped declaration) is current. Nested elements are read by recursing through parseChildren.
   */
  private ZPEMap parseElement() throws MalformedHTMLException {
    parser.getNextSymbol();

    //Declarations and comments are skipped
    if(parser.getCurrentSymbol() == 5){
      skipDeclaration();
      return null;
    }

    //Symbol 4 is '/'
    if(parser.getCurrentSymbol() == 4){
      throw error("Unexpected closing tag");
    }

    if(parser.getCurrentSymbol() == -2){
      throw error("Expected an element name");
    }

    String name = parser.getCurrentWord().trim();
    if(name.isEmpty()){
      throw error("Expected an element name");
    }

    // Ordered maps keep name, attributes and children in that order and keep attributes in source
    // order for re-encoding.
    ZPEOrderedMap element = new ZPEOrderedMap();
    ZPEOrderedMap attributes = new ZPEOrderedMap();
    ZPEList children = new ZPEList();

    element.put(new ZPEString("name"), new ZPEString(name));
    element.put(new ZPEString("attributes"), attributes);
    element.put(new ZPEString("children"), children);

    boolean selfClosing = false;
    parser.getNextSymbol();

    //Symbol 2 is the closing '>'
    while(parser.getCurrentSymbol() != -2 && parser.getCurrentSymbol() != 2){
      // A '/' anywhere before '>' marks the element self-closing, so "<div/>" gets no children and
      // no closing tag is read.
      if(parser.getCurrentSymbol() == 4){
        selfClosing = true;
        parser.getNextSymbol();
        continue;
      }

      String attributeName = parser.getCurrentWord().trim();
      // Symbols with no word text are passed over without ending the tag.
      if(attributeName.isEmpty()){
        parser.getNextSymbol();
        continue;
      }

      parser.getNextSymbol();

      // An attribute with no '=', such as "disabled", is stored with an empty value.
      ZPEString attributeValue = new ZPEString("");
      //Symbol 3 is '='
      if(parser.getCurrentSymbol() == 3){
        parser.getNextSymbol();
        // An '=' followed directly by '>' or the end of input gives an empty value, and the loop
        // then stops on that symbol.
        if(parser.getCurrentSymbol() == -2 || parser.getCurrentSymbol() == 2){
          attributeValue = new ZPEString("");
        } else{
          attributeValue = new ZPEString(decodeEntities(readAttributeValue()));
        }
      }

      attributes.put(new ZPEString(attributeName), attributeValue);
    }

    if(parser.getCurrentSymbol() != 2){
      throw error("Expected '>' after <" + name + ">");
    }

    parser.getNextSymbol();

    String lowerName = name.toLowerCase(Locale.ROOT);
    // Self-closing and void elements end here with an empty children list.
    if(selfClosing || VOID_ELEMENTS.contains(lowerName)){
      return element;
    }

    // Script and style bodies are kept as one string, so "a < b" inside a script does not start a
    // tag.
    if(RAW_TEXT_ELEMENTS.contains(lowerName)){
      String rawText = readRawText(lowerName);
      if(!rawText.isEmpty()){
        children.add(new ZPEString(rawText));
      }
    } else{
      parseChildren(name, children);
    }

    // Both branches stop with "</" current, so the end tag is checked here; parseChildren throws
    // instead if the input ends first.
    consumeClosingTag(name);

    return element;
  }

  /**
   * Called with the first symbol after '=' current. A raw word of at least two characters starting
   * with a quote is one quoted token and is returned through getCurrentWord() rather than its raw
   * form.
   */
  private String readAttributeValue(){
    String raw = parser.getCurrentWord(false);
    if(raw.length() >= 2 && (raw.charAt(0) == '"' || raw.charAt(0) == '\'')){
      String quoted = parser.getCurrentWord();
      parser.getNextSymbol();
      return quoted;
    }

    //Unquoted values run until whitespace or the end of the tag
    StringBuilder value = new StringBuilder();
    // Words are joined until a later word is preceded by whitespace, or '>' or the end of input is
    // reached; whitespace before the first word is allowed, so in "a= b c" the value is "b" and
    // "c" becomes the next attribute name.
    while(parser.getCurrentSymbol() != -2 && parser.getCurrentSymbol() != 2){
      if(value.length() > 0 && !parser.getWhitespace().isEmpty()){
        break;
      }
      value.append(parser.getCurrentWord(false));
      parser.getNextSymbol();
    }
    return value.toString();
  }

  /**
   * Reads nodes until "</" is current and leaves it there for consumeClosingTag, which checks the
   * name. Unlike top-level text, whitespace-only text between children is kept.
   */
  private void parseChildren(String parentName, ZPEList children) throws MalformedHTMLException {
    while(parser.getCurrentSymbol() != -2){
      if(isClosingTag()){
        return;
      }

      if(parser.getCurrentSymbol() == 1){
        ZPEMap child = parseElement();
        if(child != null){
          children.add(child);
        }
      } else{
        String text = readText();
        if(!text.isEmpty()){
          children.add(new ZPEString(decodeEntities(text)));
        }
      }
    }

    // Reached only when the input ends inside an element.
    throw error("Expected closing tag </" + parentName + ">");
  }

  /**
   * Collects each symbol's preceding whitespace and word until '<' or the end of input, so the
   * text keeps its spacing as written.
   */
  private String readText(){
    StringBuilder text = new StringBuilder();
    while(parser.getCurrentSymbol() != -2 && parser.getCurrentSymbol() != 1){
      appendCurrent(text);
      parser.getNextSymbol();
    }
    // The whitespace before the next tag ends the text, so "Hello <b>" keeps its space.
    text.append(parser.getWhitespace());
    return text.toString();
  }

  /**
   * Stops only at '<' followed by '/' and a name equal, ignoring case, to elementName; any other
   * '<', including "</div>" inside a script, is kept as text.
   */
  private String readRawText(String elementName){
    StringBuilder text = new StringBuilder();
    while(parser.getCurrentSymbol() != -2){
      if(parser.getCurrentSymbol() == 1
          && parser.peekAhead() == 4
          && parser.peekAheadWord(2).equalsIgnoreCase(elementName)){
        break;
      }
      appendCurrent(text);
      parser.getNextSymbol();
    }
    return text.toString();
  }

  /**
   * Looks only at '<' followed by '/' and consumes nothing.
   */
  private boolean isClosingTag(){
    return parser.getCurrentSymbol() == 1
        && parser.peekAhead() == 4;
  }

  private void consumeClosingTag(String expectedName) throws MalformedHTMLException {
    if(!isClosingTag()){
      throw error("Expected closing tag </" + expectedName + ">");
    }

    // Skips the '<' and '/' that isClosingTag saw, making the tag name current; the comparison
    // ignores case, so "<P>...</p>" is accepted.
    parser.getNextSymbol();
    parser.getNextSymbol();
    String actualName = parser.getCurrentWord();
    if(!actualName.equalsIgnoreCase(expectedName)){
      throw error("Expected </" + expectedName + "> but found </" + actualName + ">");
    }

    parser.getNextSymbol();
    if(parser.getCurrentSymbol() != 2){
      throw error("Expected '>' after closing tag </" + actualName + ">");
    }
    parser.getNextSymbol();
  }

  /**
   * Called with the symbol after '<' current; consumes through the first '>' or to the end of
   * input and never throws.
   */
  private void skipDeclaration(){
    while(parser.getCurrentSymbol() != -2 && parser.getCurrentSymbol() != 2){
      parser.getNextSymbol();
    }
    if(parser.getCurrentSymbol() == 2){
      parser.getNextSymbol();
    }
  }

  /**
   * Each word is preceded by the whitespace the engine reports before it, so spacing inside text
   * survives.
   */
  private void appendCurrent(StringBuilder output){
    output.append(parser.getWhitespace()).append(parser.getCurrentWord(false));
  }

  /**
   * Null nodes write nothing, lists write each item in order, strings and other non-map values are
   * written as escaped text, and maps are written as elements.
   */
  private void encodeNode(ZPEType node, StringBuilder output){
    if(node == null){
      return;
    }

    if(node instanceof ZPEList){
      for(ZPEType child : (ZPEList) node){
        encodeNode(child, output);
      }
      return;
    }

    if(node instanceof ZPEString){
      output.append(escapeText(node.toString()));
      return;
    }

    if(!(node instanceof ZPEMap)){
      output.append(escapeText(node.toString()));
      return;
    }

    ZPEMap element = (ZPEMap) node;
    ZPEType nameValue = element.get("name");
    // A map without a "name" entry is dropped entirely, children included.
    if(nameValue == null){
      return;
    }

    String name = nameValue.toString();
    output.append('<').append(name);

    ZPEType attributesValue = element.get("attributes");
    if(attributesValue instanceof ZPEMap){
      ZPEMap attributes = (ZPEMap) attributesValue;
      for(ZPEType attribute : orderedKeys(attributes)){
        output.append(' ').append(attribute);
        ZPEType value = attributes.get(attribute);
        // Null or empty values are written as a bare attribute name, so decoding disabled="" and
        // encoding again gives disabled.
        if(value != null && !value.toString().isEmpty()){
          output.append("=\"").append(escapeAttribute(value.toString())).append('"');
        }
      }
    }

    String lowerName = name.toLowerCase(Locale.ROOT);
    // Start tags always end with a plain '>', so self-closing input such as "<div/>" is written
    // back as "<div></div>".
    output.append('>');

    // Void elements write no children and no end tag even when the map holds children.
    if(VOID_ELEMENTS.contains(lowerName)){
      return;
    }

    ZPEType children = element.get("children");
    // Raw-text children are appended unescaped, matching how readRawText stored them; a children
    // value that is not a list falls through to encodeNode.
    if(RAW_TEXT_ELEMENTS.contains(lowerName) && children instanceof ZPEList){
      for(ZPEType child : (ZPEList) children){
        if(child != null){
          output.append(child);
        }
      }
    } else{
      // A missing children entry is null and writes nothing, so the end tag follows at once.
      encodeNode(children, output);
    }

    output.append("</").append(name).append('>');
  }

  /**
   * Ordered maps give their keys in insertion order via keys(); other maps fall back to keySet()
   * and its iteration order.
   */
  private List<ZPEType> orderedKeys(ZPEMap map){
    List<ZPEType> keys = new ArrayList<>();
    if(map instanceof ZPEOrderedMap){
      for(Object key : ((ZPEOrderedMap) map).keys()){
        keys.add((ZPEType) key);
      }
    } else{
      keys.addAll(map.keySet());
    }
    return keys;
  }

  private String decodeEntities(String value){
    StringBuilder output = new StringBuilder();
    // Entities run from each '&' to the next ';'. Example: "&lt;b&gt;" decodes "lt" to '<', index
    // jumps to that ';', then "gt" gives '>', producing "<b>".
    for(int index = 0; index < value.length(); index++){
      if(value.charAt(index) != '&'){
        output.append(value.charAt(index));
        continue;
      }

      // An '&' with no later ';' stays literal. An unknown reference keeps its '&' and the text after
      // it is read again, so "a & b &amp; c" still decodes the "&amp;".
      int end = value.indexOf(';', index + 1);
      if(end < 0){
        output.append('&');
        continue;
      }

      String entity = value.substring(index + 1, end);
      String decoded = decodeEntity(entity);
      if(decoded == null){
        output.append('&');
        continue;
      } else{
        output.append(decoded);
      }
      // Moving index onto the ';' makes the loop's increment resume just after the entity.
      index = end;
    }
    return output.toString();
  }

  private String decodeEntity(String entity){
    // Named references match case-sensitively, so "&AMP;" gives null and stays literal.
    switch (entity){
      case "amp":
        return "&";
      case "lt":
        return "<";
      case "gt":
        return ">";
      case "quot":
        return "\"";
      case "apos":
        return "'";
      case "nbsp":
        return "\u00A0";
      default:
        try{
          // Hex and decimal references become the code point's characters, e.g. "#x41" and "#65"
          // both give "A"; toChars returns a surrogate pair for code points above 0xFFFF.
          if(entity.startsWith("#x") || entity.startsWith("#X")){
            return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
          }
          if(entity.startsWith("#")){
            return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
          }
        } catch(IllegalArgumentException ignored){
          // Leave malformed character references untouched.
        }
        // parseInt throws NumberFormatException, a subclass of IllegalArgumentException, for text
        // like "#xZZ" or a bare "#", and toChars throws one for out-of-range code points; both end
        // here as null so the '&' stays literal.
        return null;
    }
  }

  /**
   * '&' is replaced first, since doing it later would turn each new "&lt;" into "&amp;lt;". Quotes
   * are left as they are in text.
   */
  private String escapeText(String value){
    return value.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;");
  }

  private String escapeAttribute(String value){
    // Only double quotes need escaping, because encodeNode wraps every attribute value in double
    // quotes.
    return escapeText(value).replace("\"", "&quot;");
  }

  private MalformedHTMLException error(String message){
    // Reads the engine's current line, so it must be called while a decode holds the engine.
    return new MalformedHTMLException("ZenithHTMLParser: " + message + " at line " + parser.getCurrentLine() + ".");
  }

  /**
   * Shared by encode and decode and created on the first call to either.
   */
  static ZenithHTMLParser internalParser = null;

  public static String encode(ZPEType value){
    if(internalParser == null){
      internalParser = new ZenithHTMLParser();
    }
    return internalParser.htmlEncode(value);
  }

  public static ZPEList decode(String html) throws MalformedHTMLException {
    if(internalParser == null){
      internalParser = new ZenithHTMLParser();
    }
    return internalParser.htmlDecode(html);
  }

}
