/*
 * Collects facts about a compiled YASS node tree. visit walks the nodes reachable through left,
 * middle, next and IAST-valued value links, each once by identity, recording every predefined
 * function called with its category, the highest permission level among them, and flags for
 * indirect calls, includes, interfaces and enums. observeTopLevel records declared functions,
 * modules, structures and records by node type and chooses an entry point. writeTo and readFrom
 * store the data in one fixed order that both must keep; the interfaces and enums flags are not in
 * that order, so an instance read back reports them false.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Capability metadata extracted from a compiled YASS program before runtime:
 * the predefined functions it calls with their categories and permission level,
 * and the names of its top-level declarations.
 */
public final class YASSProgramInfo {
    /**
     * Keyed by function name in sorted order, so writeTo emits functions alphabetically and a
     * repeated call keeps one entry.
     */
    private final TreeMap<String, FunctionUse> functions = new TreeMap<>();
    private final TreeSet<String> categories = new TreeSet<>();
    private final TreeSet<String> declaredFunctions = new TreeSet<>();
    private final TreeSet<String> modules = new TreeSet<>();
    private final TreeSet<String> structures = new TreeSet<>();
    private final TreeSet<String> records = new TreeSet<>();
    /**
     * Identity-based, so a node reached by two links, or through a cycle, is walked only once.
     */
    private final Set<IAST> visited = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Starts at 0 and only rises, as the maximum over every predefined function found.
     */
    private int permissionLevel;
    private boolean indirectCalls;
    private boolean includes;
    private boolean interfaces;
    private boolean enums;
    /**
     * Stays empty when no entry point has been chosen.
     */
    private String entryPoint = "";

    static YASSProgramInfo inspect(IAST program) {
        YASSPredefinedFunctions.getFunctions();
        YASSProgramInfo info = new YASSProgramInfo();
        info.visit(program);
        return info;
    }

    /**
     * Shares the visited set with earlier calls, so nodes already seen are skipped and results
     * accumulate.
     */
    void observe(IAST compiledNodes) {
        YASSPredefinedFunctions.getFunctions();
        visit(compiledNodes);
    }

    void observeTopLevel(IAST node) {
        if (node == null) {
            return;
        }
        switch (node.type) {
            case -17 -> modules.add(node.id);
            // Types -32 and -33 are counted here as structures and in visit also set the enums
            // flag.
            case -33, -32, 64 -> structures.add(node.id);
            case 110 -> records.add(node.id);
            case 12 -> {
                declaredFunctions.add(node.id);
                // "main" always replaces the entry point, while "start" is taken only when none is
                // set, so main wins in either order.
                if ("main".equals(node.id) || ("start".equals(node.id) && entryPoint.isEmpty())) {
                    entryPoint = node.id;
                }
            }
            default -> {
            }
        }
    }

    /**
     * Replaces any entry point chosen by observeTopLevel; a null node or id gives an empty string.
     */
    void setEntryPoint(IAST node) {
        entryPoint = node == null || node.id == null ? "" : node.id;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public Set<String> getCategories() {
        return Collections.unmodifiableSet(categories);
    }

    public Set<String> getFunctionNames() {
        return Collections.unmodifiableSet(functions.keySet());
    }

    /**
     * Builds a new set on each call from functions whose category equals "file" ignoring case.
     */
    public Set<String> getFileFunctionNames() {
        TreeSet<String> names = new TreeSet<>();
        for (FunctionUse use : functions.values()) {
            if ("file".equalsIgnoreCase(use.category)) {
                names.add(use.name);
            }
        }
        return names;
    }

    public boolean hasIndirectCalls() {
        return indirectCalls;
    }

    public boolean hasIncludes() {
        return includes;
    }

    public boolean usesInterfaces() {
        return interfaces;
    }

    public boolean usesEnums() {
        return enums;
    }

    public Set<String> getDeclaredFunctions() {
        return Collections.unmodifiableSet(declaredFunctions);
    }

    public Set<String> getModules() {
        return Collections.unmodifiableSet(modules);
    }

    public Set<String> getStructures() {
        return Collections.unmodifiableSet(structures);
    }

    public Set<String> getRecords() {
        return Collections.unmodifiableSet(records);
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    /**
     * The field order here is the exact order readFrom expects.
     */
    void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(permissionLevel);
        out.writeInt(functions.size());
        for (FunctionUse use : functions.values()) {
            out.writeUTF(use.name);
            out.writeUTF(use.category);
        }
        out.writeBoolean(indirectCalls);
        out.writeBoolean(includes);
        writeStrings(out, declaredFunctions);
        writeStrings(out, modules);
        writeStrings(out, structures);
        writeStrings(out, records);
        out.writeUTF(entryPoint);
    }

    static YASSProgramInfo readFrom(DataInputStream in) throws IOException {
        YASSProgramInfo info = new YASSProgramInfo();
        info.permissionLevel = in.readInt();
        int functionCount = in.readInt();
        // Counts outside 0 to 1,000,000 are rejected before any entry is read.
        if (functionCount < 0 || functionCount > 1_000_000) {
            throw new IOException("Invalid compiled capability count");
        }
        for (int i = 0; i < functionCount; i++) {
            String name = in.readUTF();
            String category = in.readUTF();
            info.functions.put(name, new FunctionUse(name, category));
            // Categories are not stored separately; they are rebuilt from the function entries.
            info.categories.add(category);
        }
        info.indirectCalls = in.readBoolean();
        info.includes = in.readBoolean();
        readStrings(in, info.declaredFunctions);
        readStrings(in, info.modules);
        readStrings(in, info.structures);
        readStrings(in, info.records);
        info.entryPoint = in.readUTF();
        return info;
    }

    private static void writeStrings(DataOutputStream out, Set<String> values) throws IOException {
        out.writeInt(values.size());
        for (String value : values) {
            out.writeUTF(value);
        }
    }

    private static void readStrings(DataInputStream in, Set<String> values) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > 1_000_000) {
            throw new IOException("Invalid compiled declaration count");
        }
        for (int i = 0; i < count; i++) {
            values.add(in.readUTF());
        }
    }

    private void visit(IAST node) {
        if (node == null || !visited.add(node)) {
            return;
        }

        // Only type 3 nodes naming a known predefined function are recorded; unknown names are
        // ignored.
        if (node.type == 3 && node.id != null && !node.id.isEmpty()) {
            ZPEPredefinedFunction function = YASSPredefinedFunctions.getInternalFunctionInstance(node.id);
            if (function != null) {
                String category = function.category();
                // A missing or blank category is stored as "Uncategorised".
                if (category == null || category.isBlank()) {
                    category = "Uncategorised";
                }
                functions.put(node.id, new FunctionUse(node.id, category));
                categories.add(category);
                permissionLevel = Math.max(permissionLevel, function.permissionLevel());
            }
        } else if (node.type == 71) {
            indirectCalls = true;
        } else if (node.type == 81 || node.type == 82) {
            includes = true;
        } else if (node.type == -29 || node.type == -30) {
            interfaces = true;
        } else if (node.type == -32 || node.type == -33) {
            enums = true;
        }

        // Children are walked depth first through left, then middle, then next.
        visit(node.left);
        visit(node.middle);
        visit(node.next);
        // A node's value is walked too when it is itself a tree node.
        if (node.value instanceof IAST valueNode) {
            visit(valueNode);
        }
    }

    private static final class FunctionUse {
        final String name;
        final String category;

        FunctionUse(String name, String category) {
            this.name = name;
            this.category = category;
        }
    }
}
