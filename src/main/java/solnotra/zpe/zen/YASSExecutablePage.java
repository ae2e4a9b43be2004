/*
 * Wraps a compiled IAST together with a web routing flag and a route table, and stores them in a
 * binary file or reads them back. save writes a fixed header (magic int, version short), then a
 * length-prefixed block of AST bytes, the routing flag and the route table; load reads the same
 * layout, checking the header and the length before it allocates anything. load also accepts older
 * files: a version 1 file has neither the flag nor the table, and a version 2 file has a table
 * whose own setting supplies the flag.
 */
package solnotra.zpe.zen;

import solnotra.zpe.core.IAST;
import solnotra.zpe.zen.routing.ZPEWebRouteCompiler;
import solnotra.zpe.zen.routing.ZPEWebRouteTable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * YASS Executable Page container.
 */
public class YASSExecutablePage {

    private static final int MAGIC = 0x59455000; // "YEP" followed by a zero byte
    /**
     * This is the version that save writes; load accepts any version from FIRST_SUPPORTED_VERSION
     * up to and including this value.
     */
    private static final short VERSION = 3;
    private static final short FIRST_SUPPORTED_VERSION = 1;
    /**
     * Upper bound of 512 MiB (536,870,912 bytes) on the AST length read from a file, checked
     * before the array is allocated, so a corrupt length field fails with an IOException instead
     * of a huge allocation.
     */
    private static final int MAX_AST_SIZE = 512 * 1024 * 1024;

    private final IAST structure;
    private final boolean routerEnabled;
    private final ZPEWebRouteTable routeTable;

    public YASSExecutablePage(IAST structure) {
        this(structure, false, ZPEWebRouteCompiler.disabled());
    }

    public YASSExecutablePage(IAST structure, ZPEWebRouteTable routeTable) {
        // Routing counts as enabled only when the table is non-null and reports routing as
        // enabled; the main constructor then swaps a null table for the disabled table.
        this(structure, routeTable != null && routeTable.isRoutingEnabled(), routeTable);
    }

    public YASSExecutablePage(IAST structure, boolean routerEnabled, ZPEWebRouteTable routeTable) {
        if(structure == null) {
            throw new IllegalArgumentException("A YASS executable page requires a compiled structure.");
        }
        this.structure = structure;
        this.routerEnabled = routerEnabled;
        // A null table becomes the disabled table, so save and getRouteTable never see null.
        this.routeTable = routeTable == null ? ZPEWebRouteCompiler.disabled() : routeTable;
    }

    /**
     * The field order here must match load exactly; try-with-resources closes the stream, which
     * flushes the buffer, even when a write throws.
     */
    public static void save(YASSExecutablePage page, String file) throws IOException {
        byte[] ast = page.structure.toBytes();
        try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(MAGIC);
            out.writeShort(VERSION);
            out.writeInt(ast.length);
            out.write(ast);
            out.writeBoolean(page.routerEnabled);
            page.routeTable.writeTo(out);
        }
    }

    public static YASSExecutablePage load(String file) throws IOException {
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if(in.readInt() != MAGIC) {
                throw new IOException("Not a YASS Executable Page");
            }
            short version = in.readShort();
            if(version < FIRST_SUPPORTED_VERSION || version > VERSION) {
                throw new IOException("Unsupported YEP version: " + version);
            }
            int astLength = in.readInt();
            if(astLength < 0 || astLength > MAX_AST_SIZE) {
                throw new IOException("Invalid YEP AST length: " + astLength);
            }
            byte[] ast = new byte[astLength];
            in.readFully(ast);
            // Version 1 and 2 files have no flag byte, so the && short-circuits and nothing is
            // read; for example, a version 2 file leaves the flag false at this point.
            boolean routerEnabled = version >= 3 && in.readBoolean();
            ZPEWebRouteTable routeTable =
                    version >= 2 ? ZPEWebRouteTable.readFrom(in)
                                 : ZPEWebRouteCompiler.disabled();
            // A version 2 file has a table but no flag, so the flag comes from the table itself.
            if(version == 2) {
                routerEnabled = routeTable.isRoutingEnabled();
            }
            return new YASSExecutablePage(IAST.fromBytes(ast), routerEnabled, routeTable);
        }
    }

    public IAST getStructure() {
        return structure;
    }

    public ZPEWebRouteTable getRouteTable() {
        return routeTable;
    }

    public boolean isRoutingEnabled() {
        return routerEnabled;
    }
}
