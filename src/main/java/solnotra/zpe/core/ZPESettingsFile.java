package solnotra.zpe.core;

public class ZPESettingsFile implements java.io.Serializable {
    public ZPESettingsFile() { }
    public String serialID;
    public String uniqueID;
}
