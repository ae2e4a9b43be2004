package solnotra.zpe.core;

public class ZPEOutput {
    public static void flushDefault() { throw new UnsupportedOperationException(); }
}
