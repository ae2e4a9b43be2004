/*
 * Holds a list variable that can carry an element type descriptor, taken from the initial list by
 * both constructors or replaced through setElementTypeDescriptor. When a descriptor is present,
 * setValue wraps it in a tag-122 descriptor and binds the new value to it before storing the value
 * in the superclass and in listValue. Null turns the check off.
 */
package solnotra.zpe.core.variables;

import solnotra.zpe.core.ZPETypeDescriptor;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;

public class ZPEListVariable extends ZPEVariable
{
	private static final long serialVersionUID = -585874420407833921L;
	private ZPEList listValue;
	private ZPETypeDescriptor elementTypeDescriptor;

	public void setElementTypeDescriptor(ZPETypeDescriptor descriptor)
	{
		this.elementTypeDescriptor = descriptor;
	}

	public ZPETypeDescriptor getElementTypeDescriptor()
	{
		return elementTypeDescriptor;
	}

	public ZPEListVariable(String id, ZPEList value, ZPEPropertyWrapper parent) throws ZPERuntimeException
	{
		super(id, value, parent);
		listValue = value;
		elementTypeDescriptor = value == null ? null : value.getElementTypeDescriptor();
	}

	public ZPEListVariable(String id, ZPEList value, int SCOPE, ZPEPropertyWrapper parent, byte INSTANCE_TYPE) throws ZPERuntimeException
	{
		super(id, value, SCOPE, parent, INSTANCE_TYPE);
		listValue = value;
		elementTypeDescriptor = value == null ? null : value.getElementTypeDescriptor();
	}

	@Override
	public ZPEType getValue()
	{
		return listValue;
	}

	@Override
	public void setValue(ZPEType v)
	{
		if (elementTypeDescriptor != null)
		{
			// bind runs before super.setValue, so if it throws, neither the superclass value nor
			// listValue changes.
			new ZPETypeDescriptor((byte) 122, elementTypeDescriptor, null).bind(v);
		}
		super.setValue(v);
		listValue = (ZPEList)v;
	}

	@Override
	public byte getAssignedType()
	{
		return 122;
	}
}
