/*
 * Parses an HTML string into a tree of lists and maps held in the document field, then answers
 * script-level queries over that tree. Each native command casts its receiver back to DOMObject
 * and calls a private helper. findById, findByTag and findByClass all pass a predicate to the
 * recursive collect walk. textContent uses a separate walk that gathers strings. toString
 * re-encodes the current tree, so every HTML-output command reflects the latest parse.
 */
package solnotra.zpe.core.objects;

import solnotra.parsers.html.MalformedHTMLException;
import solnotra.parsers.html.ZenithHTMLParser;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEObjectNativeStaticMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;
import java.util.Map;

/**
 * HTML document object with element lookup by id, tag name and class name.
 */
public final class DOMObject extends ZPEStructure {

  private static final long serialVersionUID = 1L;

  /**
   * Starts as an empty list, so queries before any parse return nothing (findById returns
   * UNDEFINED) rather than failing. Only parse replaces it.
   */
  private ZPEList document = new ZPEList();

  public DOMObject(ZPERuntimeEnvironment ownerRuntime, ZPEPropertyWrapper parent) {
    super(ownerRuntime, parent, "DOM");
  }

  /**
   * Built once and shared by every instance; each entry is keyed by the command's getName, so
   * _output and _beautify register separately from to_html.
   */
  private static final Map<String, ZPEVariable> METHODS = createNativeMethods(
    new construct_Command(),
    new parse_Command(),
    new document_Command(),
    new to_html_Command(),
    new text_Command(),
    new get_element_by_id_Command(),
    new get_elements_by_tag_name_Command(),
    new get_elements_by_class_name_Command(),
    new output_Command(),
    new beautify_Command()
  );

  @Override
  protected Map<String, ZPEVariable> getStaticNativeMethods() {
    return METHODS;
  }

  @Override
  public String toString() {
    return ZenithHTMLParser.encode(document);
  }

  private void parse(String html) {
    try {
      // The field is assigned only after decode returns, so malformed input leaves the previous
      // tree in place.
      document = ZenithHTMLParser.decode(html);
    } catch (MalformedHTMLException exception) {
      // Rethrown as a runtime exception with the parser's message so scripts see a ZPE error
      // instead of the checked parser exception.
      throw new ZPERuntimeException(exception.getMessage());
    }
  }

  private ZPEType findById(String id) {
    ZPEList matches = new ZPEList();
    // Stops at the first match, so with duplicate ids the earliest element in pre-order wins: a
    // parent before its descendants, siblings in list order.
    collect(document, node -> id.equals(attribute(node, "id")), matches, true);
    return matches.isEmpty() ? ZPE.UNDEFINED : matches.get(0);
  }

  private ZPEList findByTag(String tag) {
    ZPEList matches = new ZPEList();
    // Compared ignoring case, so "DIV" matches a node whose name is "div".
    collect(document, node -> tag.equalsIgnoreCase(value(node, "name")), matches, false);
    return matches;
  }

  private ZPEList findByClass(String className) {
    ZPEList matches = new ZPEList();
    collect(document, node -> containsClass(attribute(node, "class"), className), matches, false);
    return matches;
  }

  private String textContent() {
    StringBuilder text = new StringBuilder();
    appendText(document, text);
    return text.toString();
  }

  /**
   * Depth-first pre-order walk that appends each matching map to output. Lists are walked element
   * by element, and a map is tested before its "children" value is walked. Any other value,
   * including a null children entry, yields false. It returns true only when stopAfterFirst is set
   * and a match was found, which is what lets the list loop stop early. Without stopAfterFirst,
   * nested matches are all kept: a div inside a div gives the outer one first, then the inner.
   */
  private static boolean collect(ZPEType value, ElementPredicate predicate, ZPEList output, boolean stopAfterFirst) {
    if (value instanceof ZPEList) {
      for (ZPEType child : (ZPEList) value) {
        // The && stopAfterFirst keeps the loop going for collect-all searches even though a nested
        // call matched.
        if (collect(child, predicate, output, stopAfterFirst) && stopAfterFirst) {
          return true;
        }
      }
      return false;
    }
    if (!(value instanceof ZPEMap)) {
      return false;
    }

    ZPEMap node = (ZPEMap) value;
    // The node's own test comes before its children, which gives the parent-first order of
    // results.
    if (predicate.test(node)) {
      output.add(node);
      if (stopAfterFirst) {
        return true;
      }
    }
    ZPEType children = node.get("children");
    return collect(children, predicate, output, stopAfterFirst);
  }

  /**
   * Concatenates every string reachable through lists and "children" entries in tree order, with
   * no separators added. Maps add only their children, so tag names and attributes never reach the
   * text.
   */
  private static void appendText(ZPEType value, StringBuilder output) {
    if (value instanceof ZPEString) {
      output.append(value);
    } else if (value instanceof ZPEList) {
      for (ZPEType child : (ZPEList) value) {
        appendText(child, output);
      }
    } else if (value instanceof ZPEMap) {
      ZPEType children = ((ZPEMap) value).get("children");
      if (children != null) {
        appendText(children, output);
      }
    }
  }

  private static String value(ZPEMap node, String key) {
    ZPEType value = node.get(key);
    // A missing key becomes "", so predicates compare against an empty string instead of
    // dereferencing null.
    return value == null ? "" : value.toString();
  }

  private static String attribute(ZPEMap node, String name) {
    ZPEType attributes = node.get("attributes");
    // When a node has no attribute map, every attribute reads as "".
    if (!(attributes instanceof ZPEMap)) {
      return "";
    }
    ZPEType value = ((ZPEMap) attributes).get(name);
    return value == null ? "" : value.toString();
  }

  private static boolean containsClass(String classes, String wanted) {
    // An empty class name never matches, even for elements whose class attribute is empty.
    if (wanted.isEmpty()) {
      return false;
    }
    // Trimming first keeps split from yielding an empty leading token. For example, " a  b "
    // becomes "a  b", then splits into ["a", "b"], so "b" matches but "a b" does not.
    for (String className : classes.trim().split("\\s+")) {
      if (wanted.equals(className)) {
        return true;
      }
    }
    return false;
  }

  private interface ElementPredicate {
    boolean test(ZPEMap node);
  }

  /**
   * Shared base that gives every command permission level 0.
   */
  private static abstract class Method implements ZPEObjectNativeMethod {
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
  }

  /**
   * Adds only the static-method marker interface; parse is its one subclass here.
   */
  private static abstract class StaticMethod extends Method implements ZPEObjectNativeStaticMethod {
  }

  private static final class document_Command extends Method {
    @Override
    public String getName() {
      return "document";
    }

    @Override
    public String[] getParameterNames() {
      return new String[0];
    }

    @Override
    public String[] getParameterTypes() {
      return new String[0];
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{ 122 };
    }

    @Override
    public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // Returns the document field itself rather than building a new list.
      return ((DOMObject) parent).document;
    }
  }

  private final static class construct_Command extends Method {
    @Override
    public String getName() {
      return "_construct";
    }

    @Override
    public String[] getParameterNames() {
      return new String[]{ "html" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{ "string" };
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{ 125 };
    }

    @Override
    public String getReturnObjectType() {
      return "DOM";
    }

    @Override
    public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
      DOMObject dom = (DOMObject) parent;
      // Parses into the receiving object and returns that same object, replacing whatever tree it
      // held.
      dom.parse(parameters.get("html").toString());
      return dom;
    }
  }

  private final static class parse_Command extends StaticMethod {
    @Override
    public String getName() {
      return "parse";
    }

    @Override
    public String[] getParameterNames() {
      return new String[]{ "html" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{ "string" };
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{ 125 };
    }

    @Override
    public String getReturnObjectType() {
      return "DOM";
    }

    @Override
    public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // The receiver only supplies the runtime and parent for a fresh DOMObject, so the receiver's
      // own tree is left untouched.
      DOMObject dom = (DOMObject) parent;
      DOMObject result = new DOMObject(dom.ownerRuntime, dom.getParent());
      result.parse(parameters.get("html").toString());
      return result;
    }
  }

  private static class to_html_Command extends Method {
    @Override
    public String getName() {
      return "to_html";
    }

    @Override
    public String[] getParameterNames() {
      return new String[0];
    }

    @Override
    public String[] getParameterTypes() {
      return new String[0];
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{ 119 };
    }

    @Override
    public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // Delegates to toString, which for DOMObject encodes the current document tree back to HTML.
      return new ZPEString(parent.toString());
    }
  }

  private static final class text_Command extends Method {
    @Override
    public String getName() {
      return "text";
    }

    @Override
    public String[] getParameterNames() {
      return new String[0];
    }

    @Override
    public String[] getParameterTypes() {
      return new String[0];
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{ 119 };
    }

    @Override
    public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
      return new ZPEString(((DOMObject) parent).textContent());
    }
  }

  private static final class get_element_by_id_Command extends Method {
    @Override
    public String getName() {
      return "get_element_by_id";
    }

    @Override
    public String[] getParameterNames() {
      return new String[]{ "id" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{ "string" };
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{ 118 };
    }

    @Override
    public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // Yields the matching map, or ZPE.UNDEFINED when no element has this id.
      return ((DOMObject) parent).findById(parameters.get("id").toString());
    }
  }

  private static final class get_elements_by_tag_name_Command extends Method {
    @Override
    public String getName() {
      return "get_elements_by_tag_name";
    }

    @Override
    public String[] getParameterNames() {
      return new String[]{ "tag" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{ "string" };
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{ 122 };
    }

    @Override
    public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // Always returns a list, which is empty when nothing matches.
      return ((DOMObject) parent).findByTag(parameters.get("tag").toString());
    }
  }

  private static final class get_elements_by_class_name_Command extends Method {
    @Override
    public String getName() {
      return "get_elements_by_class_name";
    }

    @Override
    public String[] getParameterNames() {
      return new String[]{ "class_name" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{ "string" };
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{ 122 };
    }

    @Override
    public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
      return ((DOMObject) parent).findByClass(parameters.get("class_name").toString());
    }
  }

  /**
   * Inherits the parameters, return type and run of to_html and changes only the registered name.
   */
  private static final class output_Command extends to_html_Command {
    @Override
    public String getName() {
      return "_output";
    }
  }

  /**
   * Like _output, this shares to_html's run, so it yields the same encoded HTML under another
   * name.
   */
  private static final class beautify_Command extends to_html_Command {
    @Override
    public String getName() {
      return "_beautify";
    }
  }
}
