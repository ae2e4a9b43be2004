/*
 * A variable that accepts a value only if it matches some entry of a union of type codes, checked
 * on every assignment. acceptedTypes and acceptedObjectTypes are read in parallel by index, and
 * where the code is 125 the matching string narrows which objects pass. A failed assignment throws
 * with the whole union spelled out.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

final class ZPEUnionVariable extends ZPEVariable {
  
  private final byte[] acceptedTypes;
  
  private final String[] acceptedObjectTypes;
  
  ZPEUnionVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper container,
    byte[] acceptedTypes, String[] acceptedObjectTypes) throws ZPERuntimeException {
    // The parent starts with null. The real value goes through setValue only after both arrays are
    // cloned, since the check reads them.
    super(id, null, scope, container, (byte) 118);
    this.acceptedTypes = acceptedTypes.clone();
    this.acceptedObjectTypes = acceptedObjectTypes.clone();
    setValue(value);
  }
  
  @Override
  public void setValue(ZPEType value) throws ZPERuntimeException {
    if (value == null) {
      super.setValue(null);
      return;
    }
    // The first matching entry wins. Example: types {c, 125} with names {null, "Point"}: a
    // ZPEObject for which isInstanceOf("Point") holds passes at index 1 unless checkType already
    // accepts it at index 0.
    for (int i = 0; i < acceptedTypes.length; i++) {
      // A 125 entry with a null or empty name accepts any ZPEObject, and a non-object value never
      // matches a 125 entry, not even through checkType.
      if (acceptedTypes[i] == 125
        && value instanceof ZPEObject
        && (acceptedObjectTypes[i] == null || acceptedObjectTypes[i].isEmpty()
        || ((ZPEObject) value).isInstanceOf(acceptedObjectTypes[i]))) {
        super.setValue(value);
        return;
      }
      if (acceptedTypes[i] != 125 && ZPEHelperFunctions.checkType(value, acceptedTypes[i])) {
        super.setValue(value);
        return;
      }
    }
    throw new IncorrectDataTypeException(describeTypes(), id, true);
  }
  
  private String describeTypes() {
    StringBuilder types = new StringBuilder();
    YASSByteCodes byteCodes = new YASSByteCodes();
    for (int i = 0; i < acceptedTypes.length; i++) {
      if (i > 0) {
        types.append(" | ");
      }
      // Example: {c, 125} with names {null, "Point"} gives the symbol text for c, then " | Point";
      // a 125 entry without a name prints its symbol instead.
      types.append(acceptedTypes[i] == 125
        && acceptedObjectTypes[i] != null
        && !acceptedObjectTypes[i].isEmpty()
        ? acceptedObjectTypes[i]
        : byteCodes.symbolToString(acceptedTypes[i]));
    }
    return types.toString();
  }
  
  /**
   * Returns copies, so callers cannot change the union.
   */
  byte[] getAcceptedTypes() {
    return acceptedTypes.clone();
  }
  
  String[] getAcceptedObjectTypes() {
    return acceptedObjectTypes.clone();
  }
}
