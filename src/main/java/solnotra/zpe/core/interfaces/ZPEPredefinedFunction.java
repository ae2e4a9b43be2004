package solnotra.zpe.core.interfaces;

public interface ZPEPredefinedFunction {
    public default String category() { throw new UnsupportedOperationException(); }
    public default int permissionLevel() { throw new UnsupportedOperationException(); }
    public default String manualHeader() { throw new UnsupportedOperationException(); }
    public default String manualEntry() { throw new UnsupportedOperationException(); }
    public default byte returnType() { throw new UnsupportedOperationException(); }
    public default String version() { throw new UnsupportedOperationException(); }
    public default int mode() { throw new UnsupportedOperationException(); }
    public default void call(Object a0, Object a1) { throw new UnsupportedOperationException(); }
}
