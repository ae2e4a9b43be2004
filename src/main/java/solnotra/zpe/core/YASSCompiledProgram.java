/*
 * Writes a compiled program to a binary stream and reads it back. writeTo emits functions,
 * structures, records, global variables, modules and the entry point in a fixed order, and
 * readFrom consumes them in that same order, so the two must change together. Each array is
 * prefixed by an int count, and a count of -1 marks a null array. Strings are written as
 * length-prefixed UTF-8, and AST bodies are handled by IAST.writeTo and IAST.readFrom. Global
 * values carry a one-byte type tag and may nest lists and maps to any depth.
 */
package solnotra.zpe.core;

import solnotra.generic.JBPair;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEArray;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEOrderedMap;
import solnotra.zpe.core.types.ZPEString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serialised form of a fully compiled YASS program.
 */
public class YASSCompiledProgram {

/**
 * Name/value pairs. The casts in the writers require functions and modules to hold IAST values,
 * structures AbstractStructure, record_structures AbstractRecord and variables ZPEType values.
 */
JBPair[] functions;
JBPair[] variables;
JBPair[] structures;
JBPair[] record_structures;
JBPair[] modules;
/**
 * May be null; it is written behind a presence flag instead of a count.
 */
JBPair entryPoint;

/**
 * The section order here differs from the field declaration order, and readFrom depends on this
 * exact sequence; any reordering breaks existing files.
 */
void writeTo(DataOutputStream output) throws IOException {
writeAstPairs(output, functions);
writeStructures(output, structures);
writeRecords(output, record_structures);
writeValuePairs(output, variables);
writeAstPairs(output, modules);
writeAstPair(output, entryPoint);
}

/**
 * Only the structure reader needs the runtime, because the AbstractStructure constructor takes it.
 */
static YASSCompiledProgram readFrom(DataInputStream input, ZPERuntimeEnvironment runtime) throws IOException {
YASSCompiledProgram program = new YASSCompiledProgram();
program.functions = readAstPairs(input);
program.structures = readStructures(input, runtime);
program.record_structures = readRecords(input);
program.variables = readValuePairs(input);
program.modules = readAstPairs(input);
program.entryPoint = readAstPair(input);
return program;
}

private static void writeCount(DataOutputStream output, Object[] values) throws IOException {
// Writing -1 lets the reader tell a null array apart from an empty one; each reader returns null
// for any negative count.
output.writeInt(values == null ? -1 : values.length);
}

private static void writeString(DataOutputStream target, String value) throws IOException {
// A null string is written with length zero, so it reads back as an empty string rather than null.
byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
target.writeInt(bytes.length);
target.write(bytes);
}

private static String readString(DataInputStream source) throws IOException {
int length = source.readInt();
// The length is checked before the buffer is allocated, so a corrupt length cannot request more
// than 64 MiB (67,108,864 bytes).
if (length < 0 || length > 64 * 1024 * 1024) throw new IOException("Invalid ZYEX string length: " + length);
byte[] bytes = new byte[length];
source.readFully(bytes);
return new String(bytes, StandardCharsets.UTF_8);
}

private static void writeAstPair(DataOutputStream output, JBPair pair) throws IOException {
// The presence flag comes first, and readAstPair checks it before reading a name or AST.
output.writeBoolean(pair != null);
if (pair == null) return;
writeString(output, pair.getName().toString());
IAST.writeTo(output, (IAST) pair.getValue());
}

private static JBPair readAstPair(DataInputStream input) throws IOException {
if (!input.readBoolean()) return null;
return new JBPair(readString(input), IAST.readFrom(input));
}

private static void writeAstPairs(DataOutputStream output, JBPair[] pairs) throws IOException {
writeCount(output, pairs);
if (pairs == null) return;
for (JBPair pair : pairs) {
// Unlike writeAstPair, array elements carry no presence flag, so each element is written as a name
// followed by its AST.
writeString(output, pair.getName().toString());
IAST.writeTo(output, (IAST) pair.getValue());
}
}

private static JBPair[] readAstPairs(DataInputStream input) throws IOException {
int count = input.readInt();
if (count < 0) return null;
List<JBPair> pairs = new ArrayList<>();
for (int index = 0; index < count; index++) pairs.add(new JBPair(readString(input), IAST.readFrom(input)));
return pairs.toArray(new JBPair[0]);
}

private static void writeStructures(DataOutputStream output, JBPair[] pairs) throws IOException {
writeCount(output, pairs);
if (pairs == null) return;
for (JBPair pair : pairs) {
// The field order is key, name, access, module, inherits, code, and readStructures reads the
// fields in exactly this order.
AbstractStructure structure = (AbstractStructure) pair.getValue();
writeString(output, pair.getName().toString());
writeString(output, structure.name);
output.writeInt(structure.access);
output.writeInt(structure.module);
writeString(output, structure.inherits);
IAST.writeTo(output, structure.code);
}
}

private static JBPair[] readStructures(DataInputStream input, ZPERuntimeEnvironment runtime) throws IOException {
int count = input.readInt();
if (count < 0) return null;
List<JBPair> pairs = new ArrayList<>();
for (int index = 0; index < count; index++) {
String key = readString(input);
String name = readString(input);
int access = input.readInt();
int module = input.readInt();
String inherits = readString(input);
// The module is set after construction because the constructor does not take it.
AbstractStructure structure = new AbstractStructure(runtime, name, IAST.readFrom(input), access, inherits);
structure.module = module;
pairs.add(new JBPair(key, structure));
}
return pairs.toArray(new JBPair[0]);
}

private static void writeRecords(DataOutputStream output, JBPair[] pairs) throws IOException {
writeCount(output, pairs);
if (pairs == null) return;
for (JBPair pair : pairs) {
AbstractRecord record = (AbstractRecord) pair.getValue();
writeString(output, pair.getName().toString());
writeString(output, record.name);
output.writeInt(record.access);
output.writeInt(record.module);
IAST.writeTo(output, record.code);
}
}

private static JBPair[] readRecords(DataInputStream input) throws IOException {
int count = input.readInt();
if (count < 0) return null;
List<JBPair> pairs = new ArrayList<>();
for (int index = 0; index < count; index++) {
String key = readString(input);
String name = readString(input);
int access = input.readInt();
int module = input.readInt();
// Records differ from structures only in having no inherits string in the stream.
AbstractRecord record = new AbstractRecord(name, IAST.readFrom(input), access);
record.module = module;
pairs.add(new JBPair(key, record));
}
return pairs.toArray(new JBPair[0]);
}

private static void writeValuePairs(DataOutputStream output, JBPair[] pairs) throws IOException {
writeCount(output, pairs);
if (pairs == null) return;
for (JBPair pair : pairs) {
writeString(output, pair.getName().toString());
writeZpeValue(output, (ZPEType) pair.getValue());
}
}

private static JBPair[] readValuePairs(DataInputStream input) throws IOException {
int count = input.readInt();
if (count < 0) return null;
List<JBPair> pairs = new ArrayList<>();
for (int index = 0; index < count; index++)
pairs.add(new JBPair(readString(input), readZpeValue(input)));
return pairs.toArray(new JBPair[0]);
}

/**
 * Tags: 0 null, 1 undefined, 2 string, 3 integral number as a long, 4 any other number as a
 * double, 5 boolean, 6 array, 7 list, 8 ordered map, 9 map. Each tag is followed by its payload,
 * if it has one.
 */
private static void writeZpeValue(DataOutputStream output, ZPEType value) throws IOException {
if (value == null) {
output.writeByte(0);
} else if (value instanceof Undefined) {
output.writeByte(1);
} else if (value instanceof ZPEString) {
output.writeByte(2);
writeString(output, value.toString());
} else if (value instanceof ZPENumber) {
Number number = ((ZPENumber) value).currentValue();
boolean integral = number instanceof Byte || number instanceof Short ||
      number instanceof Integer || number instanceof Long;
output.writeByte(integral ? 3 : 4);
if (integral) output.writeLong(number.longValue());
else output.writeDouble(number.doubleValue());
} else if (value instanceof ZPEBoolean) {
output.writeByte(5);
output.writeBoolean(((ZPEBoolean) value).getValue());
} else if (value instanceof ZPEArray) {
output.writeByte(6);
writeList(output, (ZPEList) value);
} else if (value instanceof ZPEList) {
output.writeByte(7);
writeList(output, (ZPEList) value);
} else if (value instanceof ZPEOrderedMap) {
output.writeByte(8);
writeMap(output, (ZPEMap) value);
} else if (value instanceof ZPEMap) {
output.writeByte(9);
writeMap(output, (ZPEMap) value);
} else {
throw new IOException("Unsupported compiled global value type: " +
      value.getClass().getName());
}
}

private static ZPEType readZpeValue(DataInputStream input) throws IOException {
byte tag = input.readByte();
switch (tag) {
case 0:
return null;
case 1:
// Undefined is restored as the shared ZPE.UNDEFINED instance rather than as a new object.
return ZPE.UNDEFINED;
case 2:
return new ZPEString(readString(input));
case 3:
return new ZPENumber(input.readLong());
case 4:
return new ZPENumber(input.readDouble());
case 5:
return input.readBoolean() ? ZPEBoolean.TRUE() : ZPEBoolean.FALSE();
case 6:
return readArray(input);
case 7:
return readList(input);
case 8:
return readMap(input, true);
case 9:
return readMap(input, false);
default:
throw new IOException("Unknown compiled global value type");
}
}

private static void writeList(DataOutputStream output, ZPEList list) throws IOException {
// The size is written first, then each element through writeZpeValue, so nested containers
// recurse.
output.writeInt(list.size());
for (ZPEType value : list) writeZpeValue(output, value);
}

private static ZPEList readList(DataInputStream input) throws IOException {
// A negative count yields an empty list, since the loop does not run.
int count = input.readInt();
ZPEList list = new ZPEList();
for (int index = 0; index < count; index++) list.add(readZpeValue(input));
return list;
}

private static ZPEArray readArray(DataInputStream input) throws IOException {
ZPEList values = readList(input);
// An empty list goes to a separate ZPEArray constructor call instead of ZPEArray(values).
if (values.isEmpty()) return new ZPEArray(new ZPENumber(0), 0L);
return new ZPEArray(values);
}

private static void writeMap(DataOutputStream output, ZPEMap map) throws IOException {
output.writeInt(map.size());
// Entries are written in the map's iteration order, and readMap re-inserts them in that order.
for (Map.Entry<ZPEType, ZPEType> entry : map.entrySet()) {
writeZpeValue(output, entry.getKey());
writeZpeValue(output, entry.getValue());
}
}

private static ZPEMap readMap(DataInputStream input, boolean ordered) throws IOException {
int count = input.readInt();
ZPEMap map = ordered ? new ZPEOrderedMap() : new ZPEMap();
for (int index = 0; index < count; index++)
map.put(readZpeValue(input), readZpeValue(input));
return map;
}
}
