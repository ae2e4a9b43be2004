package solnotra.zpe.core.variables;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A variable holding an object instance reference.
 */
public class ZPEObjectVariable extends ZPEVariable
{
	private static final long serialVersionUID = -585874420407833921L;
	private ZPEObject objectValue = null;
	private String objectTypeName;

	/**
	 * Creates a variable for an object.
	 * @param id	 	variable name
	 * @param value		object reference to bind
	 * @param parent	super-container for nested resolution
	 * @throws ZPERuntimeException	if assignment fails type checks (see superclass)
	 */
	public ZPEObjectVariable(String id, ZPEObject value, ZPEPropertyWrapper parent) throws ZPERuntimeException
	{
		super(id, value, parent);
		this.objectValue = value;
		// With no class name, setValue accepts any object, so the value is stored directly without
		// a check.
		this.objectTypeName = null;
	}

	/**
	 * Creates an object binding with an optional nominal class name that assigned objects are checked against.
	 * @param id	 	variable name
	 * @param value		object reference to bind
	 * @param scopeDepth	scope depth
	 * @param parent	super-container for nested resolution
	 * @param type		static type tag
	 * @param objectTypeName nominal class name of the object, may be null or empty
	 * @throws ZPERuntimeException	if assignment fails type checks (see superclass)
	 */
	public ZPEObjectVariable(String id, ZPEObject value, int scopeDepth, ZPEPropertyWrapper parent, byte type, String objectTypeName) throws ZPERuntimeException
	{
		super(id, value, scopeDepth, parent, type);
		// The name is set before setValue so that the initial value is checked against it as well.
		// A mismatch makes the constructor throw.
		this.objectTypeName = objectTypeName;
		setValue(value);
	}

	/**
	 * Returns the object instance.
	 *
	 * @return object instance
	 */
	@Override
	public ZPEType getValue()
	{
		return objectValue;
	}

	/**
	 * Assigns object reference or null.
	 * @param v	object or null to clear the variable
	 */
	@Override
	public void setValue(ZPEType v)
	{
		if (v == null)
		{
			super.setValue(null);
			this.objectValue = null;
			return;
		}
		if (v instanceof ZPEObject)
		{
			// A null or empty name turns the class check off.
			if (objectTypeName != null && !objectTypeName.isEmpty())
			{
				ZPEObject o = (ZPEObject) v;
				if (!o.isInstanceOf(objectTypeName))
				{
					// The check runs before super.setValue, so a rejected object leaves the
					// previous value in place.
					throw new IncorrectDataTypeException(objectTypeName, o.getId(), true);
				}
			}
			super.setValue(v);
			this.objectValue = (ZPEObject) v;
			return;
		}
		// Anything other than null or a ZPEObject is rejected, and the stored value does not
		// change.
		throw new ClassCastException("Cannot convert to ZPEObject.");
	}

	/**
	 * Returns the assigned type identifier for this variable.
	 *
	 * @return the assigned type identifier for this variable
	 */
	@Override
	public byte getAssignedType()
	{
		return 125;
	}

	/**
	 * Returns the nominal class name for the object, may be {@code null}.
	 * @return class name
	 */
	public String getObjectTypeName()
	{
		return objectTypeName;
	}

	/**
	 * Sets or clears the object class name used for type checks.
	 * @param objectTypeName class name, or {@code null}
	 */
	public void setObjectTypeName(String objectTypeName)
	{
		// Changing the name does not recheck the current value; it only affects later assignments.
		this.objectTypeName = objectTypeName;
	}
}
