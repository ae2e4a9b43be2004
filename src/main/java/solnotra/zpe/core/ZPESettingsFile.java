package solnotra.zpe.core;

import java.io.Serializable;

/**
 * The identity of an installation, kept in zpe.settings through Java serialisation. ZPEStartup
 * creates it once with two random 256-character words and never replaces it.
 */
public class ZPESettingsFile implements Serializable {

    private static final long serialVersionUID = 1L;

    public ZPESettingsFile() { }

    /**
     * The serial ID of this installation.
     */
    public String serialID;

    /**
     * The unique ID of this installation.
     */
    public String uniqueID;
}
