package solnotra.zpe.core.interfaces;

public interface ZPEPluginSuperClass {
    public default String getName() { throw new UnsupportedOperationException(); }
    public default String getVersionInfo() { throw new UnsupportedOperationException(); }
}
