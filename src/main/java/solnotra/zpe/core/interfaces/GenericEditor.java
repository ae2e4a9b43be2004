package solnotra.zpe.core.interfaces;

import java.util.Properties;

public interface GenericEditor {
    public default void setProperty(String a0, String a1) { throw new UnsupportedOperationException(); }
    public default Properties getProperties() { throw new UnsupportedOperationException(); }
    public default void destroyConsole() { throw new UnsupportedOperationException(); }
    public default void saveGUISettings(Properties a0) { throw new UnsupportedOperationException(); }
}
