/*
 * Holds a fixed-size array variable whose value must be a ZPEArray with one declared length and
 * one element type byte. The constructor and every later assignment apply the same checks through
 * setValue. A rejected value throws ZPERuntimeException and leaves the stored array unchanged,
 * while null clears it.
 */
package solnotra.zpe.core.variables;

import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEArray;

public class ZPEArrayVariable extends ZPEVariable
{
	private static final long serialVersionUID = 1;

	private final byte elementType;
	private final int length;

	private ZPEArray arrayValue;

	public ZPEArrayVariable(
		String identifier,
		ZPEType value,
		int scopeDepth,
		ZPEPropertyWrapper parent,
		byte elementType,
		int length
	) throws ZPERuntimeException
	{
		// Null goes to the superclass so the value is validated only by setValue below, which
		// reads elementType and length and so must run after they are assigned.
		super(identifier, null, scopeDepth, parent, (byte) 122);
		this.elementType = elementType;
		this.length = length;
		setValue(value);
	}

	@Override
	public ZPEType getValue()
	{
		return arrayValue;
	}

	@Override
	public void setValue(ZPEType value) throws ZPERuntimeException
	{
		if (value == null)
		{
			super.setValue(null);
			arrayValue = null;
			return;
		}

		if (!(value instanceof ZPEArray))
		{
			throw new ZPERuntimeException("Variable `" + id + "` requires a fixed array value.");
		}

		ZPEArray array = (ZPEArray)value;
		// Length is checked before element type: with length 3, a two-element array fails with
		// "requires an array of length 3 but received length 2."
		if (array.size() != length)
		{
			throw new ZPERuntimeException(
					"Variable `" + id + "` requires an array of length " + length
						+ " but received length " + array.size() + ".");
		}

		if (array.getDataType() != elementType)
		{
			throw new ZPERuntimeException(
					"Variable `" + id + "` requires array elements of type `"
						+ ZPEHelperFunctions.typeByteToString(elementType) + "` but received `"
						+ ZPEHelperFunctions.typeByteToString(array.getDataType()) + "`.");
		}

		super.setValue(value);
		arrayValue = array;
	}

	@Override
	public byte getAssignedType()
	{
		return 122;
	}
}
