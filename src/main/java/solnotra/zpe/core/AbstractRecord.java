package solnotra.zpe.core;

/**
 * A record definition: the chain of its field nodes (each typed with the field's type byte,
 * {@code id} the field name and {@code value} the default expression).
 */
public class AbstractRecord {
    public AbstractRecord(String name, IAST code, int access) {
        this.name = name;
        this.code = code;
        this.access = access;
    }

    /** The first field node. */
    public IAST code;
    public String name;
    public int access;
    /** The module the record was declared in (0 for none). */
    public int module;
}
