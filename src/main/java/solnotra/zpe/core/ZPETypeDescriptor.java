/*
 * Describes a declared type as a small tree: a type code plus up to two child descriptors, built
 * from an IAST node's left and middle children. bind checks a value against the tree, recurses
 * into list elements and map entries, and then attaches the child descriptors to the list or map.
 * toString renders the same tree in angle-bracket form.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import java.io.Serializable;
import java.util.Map;

public final class ZPETypeDescriptor implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  private final byte type;
  
  /**
   * Element type for code 122 and key type for code 123; getElementType and getKeyType both return
   * it.
   */
  private final ZPETypeDescriptor first;
  
  private final ZPETypeDescriptor second;
  
  public ZPETypeDescriptor(byte type) {
    this(type, null, null);
  }
  
  public ZPETypeDescriptor(byte type, ZPETypeDescriptor first, ZPETypeDescriptor second) {
    this.type = type;
    this.first = first;
    this.second = second;
  }
  
  public byte getType() {
    return type;
  }
  
  public ZPETypeDescriptor getElementType() {
    return first;
  }
  
  public ZPETypeDescriptor getKeyType() {
    return first;
  }
  
  public ZPETypeDescriptor getValueType() {
    return second;
  }
  
  /**
   * Recursive: a null node yields null, so a node with no left child gives a descriptor with no
   * element or key type.
   */
  public static ZPETypeDescriptor fromIAST(IAST node) {
    if (node == null) {
      return null;
    }
    return new ZPETypeDescriptor(node.type, fromIAST(node.left), fromIAST(node.middle));
  }
  
  public void bind(ZPEType value) throws ZPERuntimeException {
    // For code 123, values whose code is 123 or -28 both pass.
    boolean compatibleMap =
      type == 123 && value != null
        && (value.getTypeCode() == 123 || value.getTypeCode() == -28);
    // A null value always fails, while code 118 accepts any non-null value without comparing
    // codes.
    if (value == null || (type != 118 && value.getTypeCode() != type && !compatibleMap)) {
      throw new ZPERuntimeException("Value of type `" + ZPEHelperFunctions.getTypeString(value) + "` is not compatible with `" + this + "`.");
    }
    if (type == 122 && first != null) {
      ZPEList list = (ZPEList) value;
      for (ZPEType element : list) {
        first.bind(element);
      }
      // Every element is checked first, so a failing element throws before the descriptor is
      // attached.
      list.setElementTypeDescriptor(first);
    } else if (type == 123 && first != null && second != null) {
      ZPEMap map = (ZPEMap) value;
      for (Map.Entry<ZPEType, ZPEType> entry : map.entrySet()) {
        first.bind(entry.getKey());
        second.bind(entry.getValue());
      }
      map.setTypeDescriptors(first, second);
    }
  }
  
  @Override
  public String toString() {
    String base = ZPEHelperFunctions.typeByteToString(type);
    // Nested descriptors recurse through toString: code 122 over a full 123 descriptor renders as
    // L<M<K, V>>, each letter being the typeByteToString text.
    if (type == 122 && first != null) {
      return base + "<" + first + ">";
    }
    if (type == 123 && first != null && second != null) {
      return base + "<" + first + ", " + second + ">";
    }
    return base;
  }
}
