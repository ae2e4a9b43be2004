package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * This class can be created by a program to provide convenience wrappers for properties and
 * methods.
 */
public class ZPEStructure extends ZPEObject {
  
  private static final long serialVersionUID = -3219119018967043310L;
  
  
  public ZPEStructure(String name) {
    super(name);
  }
  
  
  public ZPEStructure(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent, String name) {
    super(z, parent, name);
  }
  
  /**
   * Used when settings are pushed into properties only if they exist
   */
  @Override
  void pushProperty(String name, ZPEVariable variable) throws ZPERuntimeException {
    // Only names that already exist are replaced. Unknown names produce a warning and are dropped,
    // so a structure cannot gain properties this way.
    if (hasVariable(name)) {
      putPropertyVariable(name, variable);
    } else {
      ZPE.printWarning("Attempted to access undefined property of object " + name);
    }
  }
  
  /**
   * Adds a property to this object
   *
   * @param n The name of the property
   * @param v The value of the property
   * @param scope The scope of the property
   */
  public void addProperty(String n, ZPEType v, int scope) throws ZPERuntimeException {
    // Unlike pushProperty, this does not check whether the name already exists.
    putPropertyVariable(n, createGeneralVariable(n, v, scope, this, (byte) 118));
  }
  
  /**
   * Adds a native method to this object
   */
  public void addNativeMethod(String name, ZPEObjectNativeMethod fun) throws ZPERuntimeException {
    // Native methods go into the same property table as values, always with scope 2 regardless of
    // the caller.
    putPropertyVariable(name, new ZPEVariable(name, fun, 2, this, (byte) 118));
  }
  
}
