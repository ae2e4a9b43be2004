/*
 * Gives scripts a two-field key/value object. The constructor declares the key and value
 * properties, and _construct fills both from its arguments. toString, myOut and _output all render
 * the pair in the same bracketed form.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple key-value object. 
 * 
 */
public class PairObject extends ZPEStructure {

	/**
	 * Only two commands exist, shared by every PairObject through getStaticNativeMethods.
	 */
	private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
			new _construct_Command(),
			new _output_Command()
	);

	public PairObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) {
		super(z, parent, "Pair");
		// Both properties exist from construction with null values, so they can be read before
		// _construct sets them.
		addProperty("key", null, 2);
		addProperty("value", null, 2);
	}

	@Override
	protected Map<String, ZPEVariable> getStaticNativeMethods() {
		return STATIC_NATIVE_METHODS;
	}

	@Override
	public String toString() {
		// Joins the two stored property values as "[" key " : " value "]"; for example, key a and
		// value 1 give "[a : 1]".
		return "[" + properties.get("key") + " : " + properties.get("value") + "]";
	}

	/**
	 * Gives the _output command access to the same text as toString.
	 */
	public String myOut() {
		return toString();
	}

	private static final class _construct_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{"key", "value"};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{"string", "string"};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
			PairObject pair = ((PairObject) parent);
			// Writes through setProperty into the properties registered in the constructor,
			// replacing any earlier key and value.
			pair.setProperty("key", parameters.get("key"));
			pair.setProperty("value", parameters.get("value"));

			// Always reports true and does not return the pair itself.
			return new ZPEBoolean(true);
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "_construct";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{121};
		}
	}

	private static final class _output_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
			// Returns the bracketed text as a script string.
			return new ZPEString(((PairObject) parent).myOut());
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "_output";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{119};
		}
	}
}
