/*
 * Holds a map variable that may carry key and value type descriptors, taken from the initial map
 * by both constructors or set together through setTypeDescriptors. setValue checks a new value
 * only when both descriptors are non-null, so leaving either one null turns the check off. The
 * check wraps the two descriptors in a tag-123 descriptor and binds the value to it before the
 * superclass and assocValue are updated.
 */
package solnotra.zpe.core.variables;

import solnotra.zpe.core.ZPETypeDescriptor;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

public class ZPEMapVariable extends ZPEVariable
{
	private static final long serialVersionUID = 5255880642710501246L;
	private ZPEMap assocValue;
	private ZPETypeDescriptor keyTypeDescriptor;
	private ZPETypeDescriptor valueTypeDescriptor;

	public void setTypeDescriptors(ZPETypeDescriptor keyTypeDescriptor, ZPETypeDescriptor valueTypeDescriptor)
	{
		this.keyTypeDescriptor = keyTypeDescriptor;
		this.valueTypeDescriptor = valueTypeDescriptor;
	}

	public ZPETypeDescriptor getKeyTypeDescriptor()
	{
		return keyTypeDescriptor;
	}

	public ZPETypeDescriptor getValueTypeDescriptor()
	{
		return valueTypeDescriptor;
	}

	public ZPEMapVariable(String id, ZPEMap value, ZPEPropertyWrapper parent) throws ZPERuntimeException
	{
		super(id, value, parent);
		assocValue = value;
		keyTypeDescriptor = value == null ? null : value.getKeyTypeDescriptor();
		valueTypeDescriptor = value == null ? null : value.getValueTypeDescriptor();
	}

	public ZPEMapVariable(String id, ZPEMap value, int SCOPE, ZPEPropertyWrapper parent, byte INSTANCE_TYPE) throws ZPERuntimeException
	{
		super(id, value, SCOPE, parent, INSTANCE_TYPE);
		assocValue = value;
		keyTypeDescriptor = value == null ? null : value.getKeyTypeDescriptor();
		valueTypeDescriptor = value == null ? null : value.getValueTypeDescriptor();
	}

	@Override
	public ZPEType getValue()
	{
		return assocValue;
	}

	@Override
	public void setValue(ZPEType v)
	{
		if (keyTypeDescriptor != null && valueTypeDescriptor != null)
		{
			// If bind throws, the method exits before super.setValue, so the previous map stays in
			// both the superclass and assocValue.
			new ZPETypeDescriptor((byte) 123, keyTypeDescriptor, valueTypeDescriptor).bind(v);
		}
		super.setValue(v);
		assocValue = (ZPEMap)v;
	}

	@Override
	public byte getAssignedType()
	{
		return 123;
	}
}
