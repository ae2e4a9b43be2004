package solnotra.zpe.core.exceptions;

public class PluginSecurityException extends SecurityException {
    public PluginSecurityException(String a0, String a1) { }
    public String plugin;
    public String className;
}
