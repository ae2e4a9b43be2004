/*
 * Builds and reads a binary payload that holds an entry point's name, the whole serialized program
 * tree and JVM bytecode generated for that entry alone. compile finds the entry node, lowers it
 * through HYPR, generates bytecode, and writes magic, version, name, tree, bytecode length and
 * bytes in that order. load reads the same fields back in the same order, rejects a wrong magic,
 * version or length, loads the bytecode with a fresh HYPRJVMCompiler and wraps the resulting call
 * target in a HYPRProgram. Writer and reader must change together field by field, or older
 * payloads stop loading.
 */
package solnotra.zpe.core;

import solnotra.zpe.hypr.HYPR;
import solnotra.zpe.hypr.HYPRJVMCompiler;
import solnotra.zpe.hypr.HYPRProgram;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Self-contained application payload.
 *
 * <p>The format carries the entry point name, the AST and the compiled JVM bytecode together.</p>
 */
final class HYPRCompiledApplication {
    private static final int MAGIC = 0x48595052; // HYPR
    private static final short VERSION = 1;

    private HYPRCompiledApplication() {
    }

    /**
     * A node named "main" wins; "start" is searched only when no "main" node exists anywhere in
     * the tree. Only the entry node is lowered and compiled, but the whole tree is serialized so
     * load can rebuild a HYPRProgram around it.
     */
    static byte[] compile(IAST program) throws IOException, HYPR.HYPRUnsupportedNodeException {
        IAST entry = findEntry(program, "main");
        if (entry == null) {
            entry = findEntry(program, "start");
        }
        if (entry == null) {
            throw new HYPR.HYPRUnsupportedNodeException("HYPR could not find a compiled application entry point.");
        }

        HYPRJVMCompiler compiler = new HYPRJVMCompiler();
        byte[] bytecode = compiler.generate(HYPR.lower(entry));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeShort(VERSION);
            // findEntry matches with equals, so this id is exactly the name that was searched for.
            writeString(out, entry.id);
            IAST.writeTo(out, program);
            out.writeInt(bytecode.length);
            out.write(bytecode);
        }
        return bytes.toByteArray();
    }

    /**
     * A stream cut short makes the DataInputStream reads throw EOFException, which surfaces as the
     * declared IOException.
     */
    static HYPR.HYPRCallTarget load(byte[] payload) throws IOException, ReflectiveOperationException, HYPR.HYPRUnsupportedNodeException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("Invalid HYPR application payload.");
            }
            short version = in.readShort();
            if (version != VERSION) {
                throw new IOException("Unsupported HYPR application payload: " + version);
            }
            String entryName = readString(in);
            IAST program = IAST.readFrom(in);
            int length = in.readInt();
            // The cap is 512 * 1024 * 1024 = 536,870,912 bytes; checking before allocating keeps a
            // corrupt length from triggering a negative or huge array allocation.
            if (length < 0 || length > 512 * 1024 * 1024) {
                throw new IOException("Invalid HYPR JVM bytecode length.");
            }
            byte[] bytecode = new byte[length];
            in.readFully(bytecode);
            HYPRJVMCompiler compiler = new HYPRJVMCompiler();
            HYPR.HYPRCallTarget entryTarget = compiler.load(bytecode);
            // The map passed to HYPRProgram holds only the entry target, registered under the
            // stored name, so entry(entryName) resolves that single target.
            return new HYPRProgram(program, compiler, Collections.singletonMap(entryName, entryTarget)).entry(entryName);
        }
    }

    // Depth-first search for a node of type 12 carrying the given name
    private static IAST findEntry(IAST nodes, String name) {
        // Siblings are walked iteratively through next, while left, middle and an IAST value are
        // searched recursively; each node is tested first, then its left, middle and value
        // subtrees, and only then the next sibling. A null argument returns null.
        for (IAST node = nodes; node != null; node = node.next) {
            if (node.type == 12 && name.equals(node.id)) {
                return node;
            }
            IAST nested = findEntry(node.left, name);
            if (nested == null) {
                nested = findEntry(node.middle, name);
            }
            if (nested == null && node.value instanceof IAST) {
                nested = findEntry((IAST) node.value, name);
            }
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    /**
     * The length prefix is a 4-byte int count of UTF-8 bytes, not writeUTF's 2-byte prefix, so the
     * bytes must be read back with readString.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Names are capped at 1024 * 1024 = 1,048,576 bytes, and negative lengths are rejected
        // before allocation.
        if (length < 0 || length > 1024 * 1024) {
            throw new IOException("Invalid HYPR entry point name.");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
