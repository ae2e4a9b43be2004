/*
 * Writes a ZPE value graph to a binary file and reads it back. save writes a four-byte magic
 * number, a two-byte version and then one root value; open checks both numbers and rebuilds the
 * root with a Reader. Each value starts with a one-byte tag. Lists, arrays, maps and objects also
 * carry a sequence number, so a container met again, including through a cycle, is written as a
 * back reference. Writer and Reader must assign those numbers in the same first-seen order.
 * Java-backed objects are rebuilt through factories in a static registry that every save and open
 * call shares.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEStorageAdapter;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEArray;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEOrderedMap;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point for the versioned ZPE storage format.
 */
public final class ZPEStorage {
  private static final int MAGIC = 0x5a504553;
  
  private static final short VERSION = 1;
  
  /**
   * Reader cap on one string's encoded length, 64 * 1024 * 1024 = 67,108,864 bytes; a larger or
   * negative length read from a file fails before any buffer is allocated.
   */
  private static final int MAX_STRING_SIZE = 64 * 1024 * 1024;
  
  /**
   * Reader cap on a container's element or entry count, 16,777,216; it is checked before the
   * container reads any items.
   */
  private static final int MAX_COLLECTION_SIZE = 16 * 1024 * 1024;
  
  /**
   * Nesting limit shared by Writer and Reader. The root is depth 0 and checkDepth throws only
   * above 2048, so 2049 levels pass.
   */
  private static final int MAX_DEPTH = 2048;
  
  /**
   * One-byte tags that start every stored value. The numbers are part of the file format, so
   * changing one breaks existing files that carry this VERSION.
   */
  private static final byte NULL = 0;
  
  private static final byte UNDEFINED = 1;
  
  private static final byte STRING = 2;
  
  private static final byte INTEGER = 3;
  
  private static final byte REAL = 4;
  
  private static final byte BOOLEAN = 5;
  
  private static final byte LIST = 6;
  
  private static final byte ARRAY = 7;
  
  private static final byte MAP = 8;
  
  private static final byte ORDERED_MAP = 9;
  
  private static final byte OBJECT = 10;
  
  /**
   * Written in place of a container already stored earlier in the same file, followed by that
   * container's sequence number.
   */
  private static final byte REFERENCE = 11;
  
  private static final byte CUSTOM_OBJECT = 12;
  
  /**
   * Maps a storage type name to the factory that rebuilds it. It is static and concurrent, so all
   * threads and all save and open calls in the JVM share it.
   */
  private static final Map<String, ZPEStorageObjectFactory> OBJECT_FACTORIES = new ConcurrentHashMap<String, ZPEStorageObjectFactory>();
  
  private ZPEStorage() {
  }
  
  /**
   * Creates a stored object instance.
   */
  @FunctionalInterface
  public interface ZPEStorageObjectFactory {
    /**
     * Must return an object that also implements ZPEStorageAdapter; readCustomObject rejects
     * anything else and then loads the stored state into it.
     */
    ZPEObject create(ZPERuntimeEnvironment runtime) throws ZPERuntimeException;
  }
  
  /**
   * Registers a factory for recoverable Java-backed storage objects.
   */
  public static void registerObjectType(String storageType, ZPEStorageObjectFactory factory) {
    // A null or empty name or a null factory is rejected.
    if (storageType == null || storageType.isEmpty() || factory == null) {
      throw new IllegalArgumentException("Storage type and factory are required");
    }
    // putIfAbsent checks and inserts in one atomic step. Registering the same factory instance
    // again changes nothing, while a different factory for a taken name throws and leaves the
    // first one in place.
    ZPEStorageObjectFactory existing = OBJECT_FACTORIES.putIfAbsent(storageType, factory);
    if (existing != null && existing != factory) {
      throw new IllegalStateException("Storage type is already registered: " + storageType);
    }
  }
  
  public static void save(String file, ZPEType value) throws IOException {
    save(new File(file), value);
  }
  
  public static void save(File file, ZPEType value) throws IOException {
    // FileOutputStream creates or truncates the file, and try-with-resources flushes and closes
    // the stream even when writeValue throws.
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
      out.writeInt(MAGIC);
      out.writeShort(VERSION);
      // A fresh Writer per call, so sequence numbers start at 0 in every file.
      new Writer(out).writeValue(value, 0);
    }
  }
  
  public static ZPEType open(String file, ZPERuntimeEnvironment runtime) throws IOException {
    return open(new File(file), runtime);
  }
  
  public static ZPEType open(File file, ZPERuntimeEnvironment runtime) throws IOException {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
      // readInt throws EOFException on a file shorter than four bytes; a wrong magic number stops
      // before any value is decoded.
      if (in.readInt() != MAGIC) {
        throw new IOException("Not a ZPE storage file");
      }
      short version = in.readShort();
      if (version != VERSION) {
        throw new IOException("Unsupported ZPE storage version: " + version);
      }
      // The root is read at depth 0, and the Reader's reference table, like the Writer's, lives
      // only for this call.
      return new Reader(in, runtime).readValue(0);
    }
  }
  
  private static final class Writer {
    private final DataOutputStream out;
    /**
     * Sequence numbers by object identity, not equals. Two equal but distinct lists are stored
     * twice, while one list reached twice is stored once plus a reference. Scalars never enter
     * this map and are written out every time.
     */
    private final IdentityHashMap<ZPEType, Integer> references = new IdentityHashMap<ZPEType, Integer>();
    
    private Writer(DataOutputStream out) {
      this.out = out;
    }
    
    /**
     * Tests run most specific first: ZPEArray before ZPEList and ZPEOrderedMap before ZPEMap,
     * since each is assignable to the later type and would otherwise be stored as the plainer one.
     * Storage adapters are tested before the exact ZPEObject class check.
     */
    private void writeValue(ZPEType value, int depth) throws IOException {
      checkDepth(depth);
      if (value == null) {
        out.writeByte(NULL);
      } else if (value instanceof Undefined) {
        out.writeByte(UNDEFINED);
      } else if (value instanceof ZPEString) {
        out.writeByte(STRING);
        writeString(out, value.toString());
      } else if (value instanceof ZPENumber) {
        // Byte, Short, Integer and Long become INTEGER as an eight-byte long; any other Number
        // becomes REAL as a double. Example: Integer 5 writes tag 3 then long 5 and reads back as
        // Long 5, and Float 1.5 reads back as Double 1.5.
        Number number = ((ZPENumber) value).currentValue();
        boolean integral = number instanceof Byte || number instanceof Short
          || number instanceof Integer || number instanceof Long;
        out.writeByte(integral ? INTEGER : REAL);
        if (integral) {
          out.writeLong(number.longValue());
        } else {
          out.writeDouble(number.doubleValue());
        }
      } else if (value instanceof ZPEBoolean) {
        out.writeByte(BOOLEAN);
        out.writeBoolean(((ZPEBoolean) value).getValue());
      } else if (value instanceof ZPEArray) {
        if (beginReference(value, ARRAY)) {
          ZPEArray array = (ZPEArray) value;
          // The element data type byte comes after the tag and sequence number and before the
          // count, the order in which readArray reads it.
          out.writeByte(array.getDataType());
          writeList(array, depth);
        }
      } else if (value instanceof ZPEList) {
        if (beginReference(value, LIST)) {
          writeList((ZPEList) value, depth);
        }
      } else if (value instanceof ZPEOrderedMap) {
        if (beginReference(value, ORDERED_MAP)) {
          writeOrderedMap((ZPEOrderedMap) value, depth);
        }
      } else if (value instanceof ZPEMap) {
        if (beginReference(value, MAP)) {
          writeMap((ZPEMap) value, depth);
        }
      } else if (value instanceof ZPEStorageAdapter) {
        // Only objects can be rebuilt, because readCustomObject receives a ZPEObject from a
        // factory.
        if (!(value instanceof ZPEObject)) {
          throw unsupported(value, "storage adapters must also be ZPE objects");
        }
        if (beginReference(value, CUSTOM_OBJECT)) {
          ZPEStorageAdapter adapter = (ZPEStorageAdapter) value;
          String storageType = adapter.getStorageType();
          // Checked against this JVM's registry, so a type with no factory fails on save rather
          // than on open. The tag and sequence number have already been written at this point.
          if (!OBJECT_FACTORIES.containsKey(storageType)) {
            throw unsupported(value, "no factory is registered for " + storageType);
          }
          writeString(out, storageType);
          out.writeInt(adapter.getStorageVersion());
          // The adapter's state is an ordinary value one level deeper, so it may hold containers
          // and back references.
          writeValue(adapter.saveStorageState(), depth + 1);
        }
      } else if (value.getClass() == ZPEObject.class) {
        if (beginReference(value, OBJECT)) {
          writeObject((ZPEObject) value, depth);
        }
      } else if (value instanceof ZPEObject) {
        throw unsupported(value, "Java-backed objects must implement ZPEStorageAdapter");
      } else {
        throw unsupported(value, "value type has no storage codec");
      }
    }
    
    /**
     * Writes a REFERENCE and returns false when value was seen before. Otherwise it numbers the
     * value references.size() and writes the tag and number, so ids run 0, 1, 2 in first-seen
     * order. The entry is added before the children are written, so a container that holds itself
     * writes a reference to its own number instead of recursing without end.
     */
    private boolean beginReference(ZPEType value, byte definitionType) throws IOException {
      Integer existing = references.get(value);
      if (existing != null) {
        out.writeByte(REFERENCE);
        out.writeInt(existing.intValue());
        return false;
      }
      int reference = references.size();
      references.put(value, Integer.valueOf(reference));
      out.writeByte(definitionType);
      out.writeInt(reference);
      return true;
    }
    
    /**
     * The count comes first, then each item one level deeper, which is the order readList reads
     * them in.
     */
    private void writeList(ZPEList list, int depth) throws IOException {
      out.writeInt(list.size());
      for (ZPEType item : list) {
        writeValue(item, depth + 1);
      }
    }
    
    private void writeMap(ZPEMap map, int depth) throws IOException {
      out.writeInt(map.size());
      for (Map.Entry<ZPEType, ZPEType> entry : map.entrySet()) {
        writeValue(entry.getKey(), depth + 1);
        writeValue(entry.getValue(), depth + 1);
      }
    }
    
    private void writeOrderedMap(ZPEOrderedMap map, int depth) throws IOException {
      // Iterates the keys array rather than entrySet, so entries are written in the order keys()
      // returns.
      Object[] keys = map.keys();
      out.writeInt(keys.length);
      for (Object rawKey : keys) {
        ZPEType key = (ZPEType) rawKey;
        writeValue(key, depth + 1);
        writeValue(map.get(key), depth + 1);
      }
    }
    
    /**
     * Layout per object: id string and property count, then each property's name, scope byte, type
     * byte and value.
     */
    private void writeObject(ZPEObject object, int depth) throws IOException {
      writeString(out, object.getId());
      out.writeInt(object.properties.size());
      for (Map.Entry<String, ZPEVariable> entry : object.properties.entrySet()) {
        ZPEVariable value = entry.getValue();
        writeString(out, entry.getKey());
        out.writeByte(value.scope);
        out.writeByte(value.type);
        writeValue(value.getValue(), depth + 1);
      }
    }
    
    private IOException unsupported(ZPEType value, String reason) {
      return new IOException("Cannot store " + value.getClass().getName() + ": " + reason);
    }
  }
  
  /**
   * Rebuilds values from the stream. references holds containers in the order they were defined,
   * so a REFERENCE number indexes it directly.
   */
  private static final class Reader {
    private final DataInputStream in;
    
    private final ZPERuntimeEnvironment runtime;
    
    private final ArrayList<ZPEType> references = new ArrayList<ZPEType>();
    
    private Reader(DataInputStream in, ZPERuntimeEnvironment runtime) {
      this.in = in;
      this.runtime = runtime;
    }
    
    private ZPEType readValue(int depth) throws IOException {
      checkDepth(depth);
      // The tag byte chooses the decoder; container decoders read their own sequence number next.
      switch (in.readByte()) {
        case NULL:
          return null;
        case UNDEFINED:
          return ZPE.UNDEFINED;
        case STRING:
          return new ZPEString(readString(in));
        case INTEGER:
          // INTEGER always comes back as a Long and REAL as a Double, whatever Number type was
          // saved.
          return new ZPENumber(Long.valueOf(in.readLong()));
        case REAL:
          return new ZPENumber(Double.valueOf(in.readDouble()));
        case BOOLEAN:
          return in.readBoolean() ? ZPEBoolean.TRUE() : ZPEBoolean.FALSE();
        case LIST:
          return readList(depth);
        case ARRAY:
          return readArray(depth);
        case MAP:
          return readMap(false, depth);
        case ORDERED_MAP:
          return readMap(true, depth);
        case OBJECT:
          return readObject(depth);
        case REFERENCE:
          return readReference();
        case CUSTOM_OBJECT:
          return readCustomObject(depth);
        default:
          throw new IOException("Unknown ZPE storage value type");
      }
    }
    
    private ZPEList readList(int depth) throws IOException {
      int reference = in.readInt();
      int count = readCount(in);
      // The list is registered before its items are read, so an item that refers back to it
      // resolves to this same instance.
      ZPEList list = new ZPEList();
      registerReference(reference, list);
      for (int i = 0; i < count; i++) {
        list.add(readValue(depth + 1));
      }
      return list;
    }
    
    private ZPEArray readArray(int depth) throws IOException {
      int reference = in.readInt();
      byte dataType = in.readByte();
      int count = readCount(in);
      // createForStorage receives the stored data type byte, and registration again comes before
      // the items.
      ZPEArray array = ZPEArray.createForStorage(dataType);
      registerReference(reference, array);
      for (int i = 0; i < count; i++) {
        array.add(readValue(depth + 1));
      }
      return array;
    }
    
    private ZPEMap readMap(boolean ordered, int depth) throws IOException {
      int reference = in.readInt();
      int count = readCount(in);
      ZPEMap map = ordered ? new ZPEOrderedMap() : new ZPEMap();
      registerReference(reference, map);
      for (int i = 0; i < count; i++) {
        // Java evaluates arguments left to right, so the key is read before the value, matching
        // the Writer's key-then-value order.
        map.put(readValue(depth + 1), readValue(depth + 1));
      }
      return map;
    }
    
    private ZPEObject readObject(int depth) throws IOException {
      int reference = in.readInt();
      String id = readString(in);
      int count = readCount(in);
      // A new object whose parent is the runtime's globalFunction, with an empty name; its stored
      // id is set only after all properties are restored.
      ZPEObject object = new ZPEObject(runtime, runtime.globalFunction, "");
      registerReference(reference, object);
      try {
        for (int i = 0; i < count; i++) {
          String name = readString(in);
          byte scope = in.readByte();
          byte type = in.readByte();
          // setProperty receives the stored scope and type bytes. A ZPERuntimeException from it is
          // wrapped in an IOException that names the object id.
          object.setProperty(name, readValue(depth + 1), scope, type);
        }
      } catch (ZPERuntimeException e) {
        throw new IOException("Could not restore ZPE object " + id, e);
      }
      object.setId(id);
      return object;
    }
    private ZPEObject readCustomObject(int depth) throws IOException {
      int reference = in.readInt();
      String storageType = readString(in);
      int storageVersion = in.readInt();
      // The factory is looked up by the stored name in this JVM's registry, so it must be
      // registered before open is called.
      ZPEStorageObjectFactory factory = OBJECT_FACTORIES.get(storageType);
      if (factory == null) {
        throw new IOException("No storage factory is registered for " + storageType);
      }
      try {
        ZPEObject object = factory.create(runtime);
        if (!(object instanceof ZPEStorageAdapter)) {
          throw new IOException("Storage factory did not create a ZPEStorageAdapter: "
            + storageType);
        }
        // Registered only after the type check and before the state is read, so state that points
        // back at this object resolves to it.
        registerReference(reference, object);
        ZPEType state = readValue(depth + 1);
        ((ZPEStorageAdapter) object).loadStorageState(state, storageVersion, runtime);
        return object;
      } catch (ZPERuntimeException e) {
        throw new IOException("Could not restore " + storageType, e);
      }
    }
    
    private ZPEType readReference() throws IOException {
      int reference = in.readInt();
      // A reference may only name a container defined earlier in the stream. With 3 registered, 0
      // to 2 are valid and 3 fails.
      if (reference < 0 || reference >= references.size()) {
        throw new IOException("Invalid ZPE storage reference: " + reference);
      }
      return references.get(reference);
    }
    
    private void registerReference(int reference, ZPEType value) throws IOException {
      // Containers must be numbered in exact definition order, since readReference uses the number
      // as a list index; a gap or repeat is rejected.
      if (reference != references.size()) {
        throw new IOException("Invalid ZPE storage reference order: " + reference);
      }
      references.add(value);
    }
  }
  
  private static void writeString(DataOutputStream out, String value) throws IOException {
    // Length-prefixed UTF-8. A null string is written as empty and so reads back as an empty
    // string, not null.
    byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
    out.writeInt(bytes.length);
    out.write(bytes);
  }
  
  private static String readString(DataInputStream in) throws IOException {
    int length = in.readInt();
    if (length < 0 || length > MAX_STRING_SIZE) {
      throw new IOException("Invalid ZPE storage string length: " + length);
    }
    byte[] bytes = new byte[length];
    // readFully throws EOFException if the file ends before length bytes.
    in.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }
  
  private static int readCount(DataInputStream in) throws IOException {
    int count = in.readInt();
    if (count < 0 || count > MAX_COLLECTION_SIZE) {
      throw new IOException("Invalid ZPE storage collection size: " + count);
    }
    return count;
  }
  
  private static void checkDepth(int depth) throws IOException {
    if (depth > MAX_DEPTH) {
      throw new IOException("Maximum ZPE storage depth exceeded");
    }
  }
}
