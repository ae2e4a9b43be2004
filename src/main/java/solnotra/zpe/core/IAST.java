/*
 * Tree node for the interpreter's program representation: each node carries a type byte, an id, a
 * label, a value and three links, with next chaining nodes into sibling lists. Besides deep copy
 * and list joining, it defines a binary wire format: writeNode emits a presence flag, the scalar
 * fields, a tagged value and then left, middle and next recursively, and readNode reads back in
 * exactly that order. Transient fields hold per-node caches and program metadata; copy and the
 * binary format leave them out, so rebuilt nodes start with them unset. writeTo and readFrom let
 * another payload embed a tree inside a larger stream.
 */
package solnotra.zpe.core;

import solnotra.generic.JBPair;
import solnotra.zpe.core.types.Undefined;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IAST implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Node types read by ZPEObject (the YASS byte codes of YASS_SPEC.md A.5).
     */
    public static final byte FUNCTION_CALL = 3, IDENTIFIER = 4, POINTER = 66, ARRAY_VALUE = 88, STATIC_FUNCTION_CALL = 113;
    /**
     * left and middle hold children; next links a node to its sibling, which is the chain getLast,
     * join and getReturnObjectTypes walk.
     */
    public IAST left, middle, next;
    public Object value;
    public String id, label;
    public byte type;
    public int programStart = 0;
    public int programEnd = 0;
    byte scope;
    /**
     * null means no return types were recorded; the wire format keeps that distinct from an empty
     * array.
     */
    byte[] returnTypes = null;

    /**
     * Not carried by copy or by the binary format, and skipped by Java serialization, so every
     * rebuilt node starts with no cached entry.
     */
    transient PropertyAccessCache propertyAccessCache;

    /**
     * Property-access cache holding an observed receiver shape and the slot found for it.
     */
    static final class PropertyAccessCache {
        final ZPEObject.PropertyShape shape;
        final int slot;

        PropertyAccessCache(ZPEObject.PropertyShape shape, int slot) {
            this.shape = shape;
            this.slot = slot;
        }
    }

    transient boolean propertyAccessCacheDisabled;

    /**
     * The initializer runs for new IAST(), so copy and readNode nodes get Integer.MIN_VALUE;
     * Java's ObjectInputStream does not run field initializers, so a node restored that way holds
     * 0.
     */
    transient int nonOverwritableFunctionId = Integer.MIN_VALUE;

    /**
     * volatile makes a map assigned by one thread visible to others reading the field; all three
     * start null.
     */
    transient volatile Map<String, IAST> whenBranchCache;
    transient volatile Map<String, IAST> matcherBranchCache;
    transient volatile Set<String> matcherMissCache;

    transient CompiledProgramIndex compiledProgramIndex;
    transient YASSProgramInfo programInfo;

    public CompiledProgramIndex getCompiledProgramIndex() {
        return compiledProgramIndex;
    }

    public YASSProgramInfo getProgramInfo() {
        return programInfo;
    }

    /**
     * id starts as the empty string rather than null, and type -1 marks a node whose type has not
     * been set.
     */
    public IAST() {
        left = null;
        middle = null;
        next = null;
        scope = 0;
        value = null;
        id = "";
        label = null;
        type = -1;
        returnTypes = null;
    }

    /**
     * The array is cloned so callers cannot alter the node's own copy; a null field stays null.
     */
    public byte[] getReturnTypes() {
        return returnTypes == null ? null : returnTypes.clone();
    }

    public String getReturnObjectType() {
        String[] types = getReturnObjectTypes();
        return types.length == 0 ? null : types[0];
    }

    /**
     * Only type-126 nodes on middle's sibling chain with a non-empty id count, returned in chain
     * order; with none the array is empty and getReturnObjectType returns null.
     */
    public String[] getReturnObjectTypes() {
        List<String> types = new ArrayList<>();
        for (IAST metadata = middle; metadata != null; metadata = metadata.next) {
            if (metadata.type == 126 && metadata.id != null && !metadata.id.isEmpty()) {
                types.add(metadata.id);
            }
        }
        return types.toArray(new String[0]);
    }

    public byte getScope() {
        return scope;
    }

    @Override
    public String toString() {
        // A new YASSByteCodes is created on each call to turn the type byte into its symbol,
        // padded with a space on each side.
        return " " + (new YASSByteCodes().symbolToString(type)) + " ";
    }

    /**
     * t must be non-null; a node with no next is returned as is.
     */
    public static IAST getLast(final IAST t) {
        IAST l = t;
        while (l.next != null) {
            l = l.next;
        }
        return l;
    }

    /**
     * Deep copy: a value is copied recursively only when it is an IAST, while other values such as
     * maps and arrays are shared by reference. Recursion also follows next, so a chain of n
     * siblings nests n calls; m must be non-null.
     */
    public static IAST copy(IAST m) {
        IAST s = new IAST();

        if (m.value != null) {
            if (m.value instanceof IAST) {
                s.value = IAST.copy((IAST) m.value);
            } else {
                s.value = m.value;
            }
        }

        s.type = m.type;
        s.id = m.id;
        s.label = m.label;
        s.scope = m.scope;
        s.programStart = m.programStart;
        s.programEnd = m.programEnd;
        if (m.returnTypes != null) {
            s.returnTypes = m.returnTypes.clone();
        }

        if (m.left != null) {
            s.left = IAST.copy(m.left);
        }

        if (m.middle != null) {
            s.middle = IAST.copy(m.middle);
        }

        if (m.next != null) {
            s.next = IAST.copy(m.next);
        }

        return s;

    }

    /**
     * ast1's last node is changed in place and ast2 is linked, not copied, so later edits to ast2
     * show through ast1 as well; ast1 must be non-null.
     */
    static IAST join(IAST ast1, IAST ast2) {
        IAST current = ast1;
        while (current.next != null) {
            current = current.next;
        }
        current.next = ast2;
        return ast1;
    }

    /**
     * Serialize this IAST to a byte array using a binary format.
     * <p>
     * The format stores:
     * <ul>
     *   <li>A presence flag for the node</li>
     *   <li>The node's scalar fields ({@code id}, {@code type}, positions, scope, return types)</li>
     *   <li>The node's value, tagged with a value type identifier</li>
     *   <li>The recursively serialized children ({@code left}, {@code middle}, {@code next})</li>
     * </ul>
     * </p>
     *
     * @return the serialized byte representation of this IAST
     * @throws IOException if serialization fails
     */
    public byte[] toBytes() throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(baos)) {
            writeNode(out, this);
            out.flush();
            return baos.toByteArray();
        }
    }

    /**
     * Serialize a node into a stream using the IAST wire format understood by {@link #fromBytes(byte[])}.
     */
    static void writeTo(DataOutputStream out, IAST node) throws IOException {
        // No length or end marker is written, so the caller's own fields can follow straight after
        // the tree in the same stream.
        writeNode(out, node);
    }

    /**
     * Read a node from a stream using the IAST wire format understood by {@link #fromBytes(byte[])}.
     */
    static IAST readFrom(DataInputStream in) throws IOException {
        return readNode(in);
    }

    /**
     * Deserialize an IAST from a byte array produced by {@link #toBytes()}.
     *
     * @param data the serialized IAST
     * @return the reconstructed IAST
     * @throws IOException if deserialization fails
     */
    public static IAST fromBytes(byte[] data) throws IOException {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
             DataInputStream in = new DataInputStream(bais)) {
            return readNode(in);
        }
    }

    // ---- Serialization helpers ----

    private static void writeNode(DataOutputStream out, IAST node) throws IOException {
        // A missing node is a single false byte, which readNode turns back into null; every leaf
        // child and chain end is encoded this way.
        if (node == null) {
            out.writeBoolean(false);
            return;
        }
        out.writeBoolean(true);

        // Scalar fields
        out.writeUTF(node.id != null ? node.id : "");
        out.writeByte(node.type);
        out.writeInt(node.programStart);
        out.writeInt(node.programEnd);
        out.writeByte(node.scope);
        // -1 stands for null; readNode allocates only when the length is at least 0, so an empty
        // array comes back empty rather than null.
        if (node.returnTypes != null) {
            out.writeInt(node.returnTypes.length);
            out.write(node.returnTypes);
        } else {
            out.writeInt(-1);
        }

        // value may be null
        writeValue(out, node.value);

        // Children
        writeNode(out, node.left);
        writeNode(out, node.middle);
        writeNode(out, node.next);
    }

    private static IAST readNode(DataInputStream in) throws IOException {
        boolean exists = in.readBoolean();
        if (!exists) {
            return null;
        }

        // label is not part of the stream, so a read node keeps the constructor's null label, and
        // its transient fields start fresh.
        IAST node = new IAST();
        node.id = in.readUTF();
        node.type = in.readByte();
        node.programStart = in.readInt();
        node.programEnd = in.readInt();
        node.scope = in.readByte();
        int returnTypesLength = in.readInt();
        if (returnTypesLength >= 0) {
            node.returnTypes = new byte[returnTypesLength];
            in.readFully(node.returnTypes);
        }

        node.value = readValue(in);

        // children
        node.left = readNode(in);
        node.middle = readNode(in);
        node.next = readNode(in);
        return node;
    }

    /**
     * Each value begins with a one-byte tag from 0 to 14, and readValue's switch must use the same
     * numbers for the same types.
     */
    static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(0);
            return;
        }
        if (value instanceof Integer) {
            out.writeByte(1);
            out.writeInt((Integer) value);
            return;
        }
        if (value instanceof Double) {
            out.writeByte(2);
            out.writeDouble((Double) value);
            return;
        }
        if (value instanceof String) {
            out.writeByte(3);
            out.writeUTF((String) value);
            return;
        }
        if (value instanceof Boolean) {
            out.writeByte(4);
            out.writeBoolean((Boolean) value);
            return;
        }
        if (value instanceof Long) {
            out.writeByte(5);
            out.writeLong((Long) value);
            return;
        }
        if (value instanceof Float) {
            out.writeByte(6);
            out.writeFloat((Float) value);
            return;
        }
        if (value instanceof Short) {
            out.writeByte(7);
            out.writeShort((Short) value);
            return;
        }
        if (value instanceof Byte) {
            out.writeByte(8);
            out.writeByte((Byte) value);
            return;
        }
        if (value instanceof Character) {
            out.writeByte(9);
            out.writeChar((Character) value);
            return;
        }
        if (value instanceof IAST) {
            out.writeByte(10);
            writeNode(out, (IAST) value);
            return;
        }
        if (value instanceof YASSCompiler.CompiledExpression) {
            out.writeByte(11);
            ((YASSCompiler.CompiledExpression) value).writeTo(out);
            return;
        }
        // Only String keys with IAST values are accepted; any other entry aborts with IOException,
        // possibly after part of the map has already been written.
        if (value instanceof Map) {
            out.writeByte(12);
            Map<?, ?> map = (Map<?, ?>) value;
            out.writeInt(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!(entry.getKey() instanceof String) || !(entry.getValue() instanceof IAST)) {
                    throw new IOException("Unsupported IAST map entry types");
                }
                out.writeUTF((String) entry.getKey());
                writeNode(out, (IAST) entry.getValue());
            }
            return;
        }
        // Names and values are stored through toString, so they always come back as Strings
        // whatever their original types.
        if (value instanceof JBPair[]) {
            out.writeByte(13);
            JBPair[] pairs = (JBPair[]) value;
            out.writeInt(pairs.length);
            for (JBPair pair : pairs) {
                out.writeUTF(pair.getName().toString());
                out.writeUTF(pair.getValue().toString());
            }
            return;
        }
        // Only the tag is written; reading it yields the shared ZPE.UNDEFINED.
        if (value instanceof Undefined) {
            out.writeByte(14);
            return;
        }
        throw new IOException("Unsupported IAST value type: " + value.getClass().getName());
    }

    /**
     * An unknown tag throws IOException, which stops reading of the enclosing node as well.
     */
    static Object readValue(DataInputStream in) throws IOException {
        byte type = in.readByte();
        switch (type) {
            case 0: return null;
            case 1: return in.readInt();
            case 2: return in.readDouble();
            case 3: return in.readUTF();
            case 4: return in.readBoolean();
            case 5: return in.readLong();
            case 6: return in.readFloat();
            case 7: return in.readShort();
            case 8: return in.readByte();
            case 9: return in.readChar();
            case 10: return readNode(in);
            case 11: return YASSCompiler.CompiledExpression.readFrom(in);
            case 12: {
                int count = in.readInt();
                // Initial capacity is max(4, count * 2): a count of 3 gives 6, while 0 or a
                // negative count gives 4, and the loop then adds nothing.
                HashMap<String, IAST> map = new HashMap<>(Math.max(4, count * 2));
                for (int i = 0; i < count; i++) {
                    map.put(in.readUTF(), readNode(in));
                }
                return map;
            }
            case 13: {
                int count = in.readInt();
                // A negative count makes the array allocation throw NegativeArraySizeException,
                // not IOException.
                JBPair[] pairs = new JBPair[count];
                for (int i = 0; i < count; i++) {
                    pairs[i] = new JBPair(in.readUTF(), in.readUTF());
                }
                return pairs;
            }
            case 14: return ZPE.UNDEFINED;
            default: throw new IOException("Unknown IAST value type id: " + type);
        }
    }
}
