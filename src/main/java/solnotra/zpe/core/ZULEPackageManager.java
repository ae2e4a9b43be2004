package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The client of the ZULE repository (ZULE_PATH). A GET of ZULE_PATH/list answers a JSON list of
 * packages, each {"name", "type", "path", "default"} where type is plugin, library or binary;
 * a GET of ZULE_PATH/files/PATH sends the package's file. Plugins go to the plugin directory,
 * libraries to the library directory (YASS source is compiled to NAME.zex there), binaries to the
 * install path. Installed plugins still pass ZPEPluginManager's trust check when they load.
 */
public class ZULEPackageManager {

    /**
     * Installs the repository's default plugins.
     *
     * @param replace True to replace plugins that are already installed, false to keep them
     */
    public static void installDefaultPlugins(boolean replace) throws IOException, MalformedJSONException, CompileException {
        installDefaults("plugin", replace);
    }

    /**
     * Installs the plugin of that name from the repository.
     *
     * @param name The plugin's name
     */
    public static void installPlugin(String name) throws IOException, MalformedJSONException, CompileException {
        installPackage(find(name, "plugin"), null);
    }

    /**
     * Installs the package of that name from the repository, whatever its type.
     *
     * @param name The package's name
     */
    public static void install(String name) throws IOException, MalformedJSONException, CompileException {
        installPackage(find(name, null), null);
    }

    /**
     * Prints the packages in the repository.
     *
     * @throws ZPERuntimeException when the repository cannot be reached
     */
    public static void list() throws MalformedJSONException {
        ZPEList packages;
        try {
            packages = packages();
        } catch (ZPERuntimeException e) {
            System.err.println(e.getMessage());
            throw e;
        }
        System.out.println("Packages in the ZULE repository at " + ZPEInstance.ZULE_PATH + ":");
        for (ZPEType item : packages) {
            ZPEMap entry = (ZPEMap) item;
            System.out.println("  " + field(entry, "name") + " (" + field(entry, "type") + ")"
                    + (field(entry, "default").equals("true") ? ", default" : ""));
        }
    }

    /**
     * Installs every default package of a type.
     */
    static void installDefaults(String type, boolean replace) throws IOException, MalformedJSONException, CompileException {
        int count = 0;
        for (ZPEType item : packages()) {
            ZPEMap entry = (ZPEMap) item;
            if (field(entry, "type").equals(type) && field(entry, "default").equals("true")
                    && (replace || !Files.exists(place(entry)))) {
                installPackage(entry, null);
                count++;
            }
        }
        System.out.println(count + " default " + type + " package(s) installed from the ZULE repository.");
    }

    /**
     * Finds a package in the repository.
     *
     * @param type The type it must have, or null for any
     */
    static ZPEMap find(String name, String type) throws MalformedJSONException {
        for (ZPEType item : packages()) {
            ZPEMap entry = (ZPEMap) item;
            if (field(entry, "name").equals(name) && (type == null || field(entry, "type").equals(type))) {
                return entry;
            }
        }
        throw new IllegalArgumentException("The ZULE repository has no " + (type == null ? "package" : type) + " named " + name + ".");
    }

    /**
     * Downloads a package to its place (see place), or to the target when one is given, and
     * says so. A YASS library is compiled on the way.
     */
    static void installPackage(ZPEMap entry, Path target) throws IOException, CompileException {
        String url = ZPEInstance.ZULE_PATH + "/files/" + field(entry, "path");
        if (target == null) {
            target = place(entry);
        }
        if (target.toString().endsWith(".zex") && field(entry, "path").endsWith(".yas")) {
            ZPEKit.compile(HelperFunctions.readString(url), target.toString(), field(entry, "name"), "ZULE");
        } else {
            ZPEInstaller.download(url, target);
        }
        System.out.println("Installed " + field(entry, "name") + " to " + target + ".");
    }

    /**
     * Gets where a package belongs: plugins in the plugin directory, libraries in the library
     * directory (YASS source as NAME.zex), binaries in the install path.
     */
    private static Path place(ZPEMap entry) {
        String file = new File(field(entry, "path")).getName();
        return switch (field(entry, "type")) {
            case "plugin" -> Path.of(ZPEInstance.PLUGIN_DIRECTORY, file);
            case "library" -> Path.of(ZPEInstance.LIBRARY_IMPORT_DIRECTORY,
                    file.endsWith(".yas") ? field(entry, "name") + ".zex" : file);
            default -> Path.of(ZPEInstance.INSTALL_PATH, file);
        };
    }

    private static ZPEList packages() throws MalformedJSONException {
        String reply;
        try {
            reply = HelperFunctions.readString(ZPEInstance.ZULE_PATH + "/list");
        } catch (UncheckedIOException e) {
            throw new ZPERuntimeException("The ZULE repository could not be reached. " + e.getMessage());
        }
        if (!(ZenithJSONParser.json_decode(reply) instanceof ZPEList list)) {
            throw new MalformedJSONException("The ZULE repository did not send a list.");
        }
        return list;
    }

    private static String field(ZPEMap entry, String key) {
        ZPEType value = entry.get(new ZPEString(key));
        return value == null ? "" : value.toString();
    }
}
