package solnotra.generic;

public class JBPair {
    public JBPair(String a0, Object a1) { }
    public Object getName() { throw new UnsupportedOperationException(); }
    public Object getValue() { throw new UnsupportedOperationException(); }
}
