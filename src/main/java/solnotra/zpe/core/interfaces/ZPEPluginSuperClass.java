package solnotra.zpe.core.interfaces;

/**
 * What every plugin tells about itself.
 */
public interface ZPEPluginSuperClass {

    /**
     * The plugin's name, under which it is listed and looked up.
     */
    String getName();

    /**
     * The plugin's version, as shown to the user.
     */
    String getVersionInfo();
}
