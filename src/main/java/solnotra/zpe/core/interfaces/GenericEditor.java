package solnotra.zpe.core.interfaces;

import java.util.Properties;

/**
 * An editor window that owns a ZPE console and keeps the GUI settings the console reads and
 * changes.
 */
public interface GenericEditor {

    /**
     * Sets one GUI setting.
     */
    void setProperty(String key, String value);

    /**
     * The GUI settings, live: the console reads them and changes them through
     * {@link #setProperty(String, String)}.
     */
    Properties getProperties();

    /**
     * Closes the console that this editor owns.
     */
    void destroyConsole();

    /**
     * Saves the given GUI settings so that the next start finds them.
     */
    void saveGUISettings(Properties settings);
}
