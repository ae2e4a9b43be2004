package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.types.ZPEList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * This class is a map designed to be a serialised data structure.
 *
 */
class ZPESerialisedPropertyFile implements Serializable{

	private static final long serialVersionUID = -9167608254655483283L;
	Map<String, Object> values = new HashMap<>();

	/**
	 * Add a key and a value to the map.
	 *
	 * @param name The name of the key
	 * @param value The value of the key
	 */
	public void put(String name, Object value) {
		// Before storing, the object's runtime and the parent of each function property are
		// cleared, so serialising the map does not also write them. This changes the object passed
		// in.
		if(value instanceof ZPEObject){
			ZPEObject o = (ZPEObject)value;
			o.setRuntime(null);
			Object[] m = o.getProperties();
			for(Object prop : m){
				if(o.getProperty(prop.toString()) instanceof ZPEFunction){
					ZPEFunction f = (ZPEFunction)o.getProperty(prop.toString());
					f.setParent(null);
				}
			}
		}

		this.values.put(name, value);
	}

	/**
	 * Gets the value from the key.
	 *
	 * @param name The name of the key
	 * @return The value
	 */
	public Object get(String name) {
		return this.values.get(name);
	}

	/**
	 * Open a ZPE serialised data file
	 * @param file The file name to open
	 * @return Returns an instance of ZPE Map
	 */
	public static ZPESerialisedPropertyFile openMap(String file) {
		//Opens the file as a map object. 

		ObjectInputStream reader = null;
		try {
			FileInputStream door = new FileInputStream(file);
			reader = new ObjectInputStream(door);
			// Only classes from solnotra.zpe and its subpackages, plus java.lang, java.util and
			// java.math, may be deserialised. Everything else is rejected.
			reader.setObjectInputFilter(ObjectInputFilter.Config.createFilter("solnotra.zpe.**;java.lang.*;java.util.*;java.math.*;!*"));

			ZPESerialisedPropertyFile map = null;
			Object p = reader.readObject();
			// A file holding any other top-level type throws ClassCastException, which the catch
			// below handles.
			map = (ZPESerialisedPropertyFile) p;						
			reader.close();
			return map;
		} catch (Exception e) {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e1) {
				ZPE.log("Map file could not be opened. " + e.getMessage());
			}

		}

		// A missing, unreadable or rejected file yields an empty map rather than an error.
		return new ZPESerialisedPropertyFile();
	}

	/**
	 * Saves a serialised map to a file
	 * @param file The file to save to
	 * @param m The map
	 */
	public static void saveMap(String file, ZPESerialisedPropertyFile m) throws ZPERuntimeException {
		try {
			// The file is overwritten. Failures are printed as a warning and are not rethrown.
			FileOutputStream fileOut = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fileOut);
			oos.writeObject(m);
			oos.close();
		} catch (Exception e) {
			ZPE.printWarning(e.getMessage());
		}
	}

	/**
	 * Returns the keys
	 * @param file The file to read the keys from
	 * @return list of keys
	 */
	public static ZPEList getKeys(String file) {
		ZPEList l = new ZPEList();
		// Each call reads and deserialises the whole file again.
		l.addAll(openMap(file).values.keySet());
		return l;
	}

}
