/*
 * Holds a numeric variable whose own field keeps a separate ZPENumber built at each assignment,
 * while the superclass receives the value exactly as given. Both constructors pass the value to
 * the superclass and then call setValue, so this field is filled the same way as on a later
 * assignment.
 */
package solnotra.zpe.core.variables;

import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;

public class ZPENumberVariable extends ZPEVariable
{
	private static final long serialVersionUID = -585874420407833921L;
	private ZPENumber value;

	public ZPENumberVariable(String id, ZPENumber value, ZPEPropertyWrapper parent) throws ZPERuntimeException
	{
		super(id, value, parent);setValue(value);
	}

	public ZPENumberVariable(String id, ZPENumber value, int SCOPE, ZPEPropertyWrapper parent, byte INSTANCE_TYPE) throws ZPERuntimeException
	{
		super(id, value, SCOPE, parent, INSTANCE_TYPE);setValue(value);
	}

	@Override
	public ZPEType getValue()
	{
		return value;
	}

	@Override
	public void setValue(ZPEType v)
	{
		super.setValue(v);
		if (v == null)
		{
			this.value = null;
		}

		else if(v instanceof ZPENumber)
		{
			// A new ZPENumber is built from currentValue, so this field never refers to the
			// argument instance itself.
			this.value = new ZPENumber(((ZPENumber)v).currentValue());
		}

		else
		{
			this.value = new ZPENumber((Number)v);
		}
	}

	@Override
	public byte getAssignedType()
	{
		return 120;
	}
}
