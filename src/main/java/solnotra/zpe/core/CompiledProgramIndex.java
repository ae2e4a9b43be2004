package solnotra.zpe.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of a compiled program that the compiler hangs on the program root: its top-level
 * functions, structures (enums and enumerators count as structures), records and modules by
 * name, its entry point (main, else start) and its top-level statements. HYPR and the
 * source-information report read it instead of walking the tree.
 */
public class CompiledProgramIndex {
    private final Map<String, IAST> functions = new LinkedHashMap<>();
    private final Map<String, IAST> structures = new LinkedHashMap<>();
    private final Map<String, IAST> records = new LinkedHashMap<>();
    private final Map<String, IAST> modules = new LinkedHashMap<>();
    private IAST entryPoint;
    private IAST executableStatements;

    /**
     * Creates an empty index.
     */
    public CompiledProgramIndex() {
    }

    /**
     * Indexes every node of the top-level chain that starts at first; the chain itself is kept as
     * the executable statements (readers filter the declarations out of it).
     */
    void indexTopLevel(IAST first) {
        executableStatements = first;
        for (IAST node = first; node != null; node = node.next) {
            switch (node.type) {
                case 12 -> {
                    functions.put(node.id, node);
                    if ("main".equals(node.id) || ("start".equals(node.id) && entryPoint == null)) {
                        entryPoint = node;
                    }
                }
                case 64, -32, -33 -> structures.put(node.id, node);
                case 110 -> records.put(node.id, node);
                case -17 -> modules.put(node.id, node);
                default -> {
                }
            }
        }
    }

    /**
     * The function that starts the program: main, else start, else null.
     */
    public IAST entryPoint() {
        return entryPoint;
    }

    /**
     * The first node of the top-level statement chain (declarations included).
     */
    public IAST executableStatements() {
        return executableStatements;
    }

    public Map<String, IAST> functions() {
        return Collections.unmodifiableMap(functions);
    }

    public Map<String, IAST> modules() {
        return Collections.unmodifiableMap(modules);
    }

    public Map<String, IAST> structures() {
        return Collections.unmodifiableMap(structures);
    }

    public Map<String, IAST> records() {
        return Collections.unmodifiableMap(records);
    }
}
