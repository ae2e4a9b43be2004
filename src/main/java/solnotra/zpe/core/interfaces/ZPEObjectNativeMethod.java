/*
 * Describes a Java-implemented method attached to a ZPEObject. It exposes parameter names and
 * types, a permission level and return types, and runs with its arguments keyed by parameter name
 * plus the owning object.
 */
package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;

import java.util.HashMap;

public interface ZPEObjectNativeMethod extends ZPEType{

  byte TYPE = (byte) 0x7C;

  /**
   * Every implementation reports this fixed type code unless it overrides the method.
   */
  @Override
  default byte getTypeCode() {
    return TYPE;
  }

  public String[] getParameterNames();

  public String[] getParameterTypes();

  public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) throws ZPERuntimeException, ExitHalt;

  public int getRequiredPermissionLevel();

  public String getName();

  public byte[] returnTypes();

  /**
   * Defaults to null; implementations override it to name the object type they return.
   */
  public default String getReturnObjectType(){
    return null;
  }

}
