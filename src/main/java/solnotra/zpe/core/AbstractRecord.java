package solnotra.zpe.core;

public class AbstractRecord {
    public AbstractRecord(String a0, IAST a1, int a2) { }
    public IAST code;
    public String name;
    public int access;
    public int module;
}
