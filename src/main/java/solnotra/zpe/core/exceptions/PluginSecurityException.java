package solnotra.zpe.core.exceptions;

/**
 * An untrusted plugin tried to load a class that the sandbox blocks.
 */
public class PluginSecurityException extends SecurityException {

    private static final long serialVersionUID = 1L;

    /**
     * The plugin that made the attempt.
     */
    public final String plugin;

    /**
     * The blocked class it tried to load.
     */
    public final String className;

    public PluginSecurityException(String plugin, String className) {
        super(plugin + " attempted to use the blocked class " + className + ".");
        this.plugin = plugin;
        this.className = className;
    }
}
