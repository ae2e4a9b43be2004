package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named group of native methods (and nested sub-modules) that YASS code calls as
 * {@code Module::method(args)}.
 */
public class ZPEModule {

    private final String name;
    private final Map<String, ZPEModuleMethod> methods = new LinkedHashMap<>();
    private final Map<String, ZPEModule> submodules = new LinkedHashMap<>();

    /** Fallback for subclasses; the first String argument, if any, names the module. */
    public ZPEModule(Object... a) {
        this.name = a.length > 0 && a[0] instanceof String ? (String) a[0] : null;
    }

    public ZPEModule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The native methods of this module by name. */
    public Map<String, ZPEModuleMethod> getNativeMethods() {
        return methods;
    }

    /** The sub-modules of this module by name. */
    public Map<String, ZPEModule> getSubmodules() {
        return submodules;
    }

    /**
     * Finds a method of a module; a dotted or {@code ~}-separated name walks the sub-modules.
     *
     * @return the method, or null when the module or the method does not exist
     */
    public static ZPEModuleMethod getMethod(ZPEModule module, String name) {
        if (module == null || name == null) {
            return null;
        }
        int split = Math.max(name.indexOf('~'), name.indexOf('.'));
        if (split > 0) {
            return getMethod(module.submodules.get(name.substring(0, split)), name.substring(split + 1));
        }
        return module.methods.get(name);
    }

    public void addMethod(ZPEModule module, String name, ZPEModuleMethod method) {
        module.methods.put(name, method);
    }

    public void addSubmodule(String name, ZPEModule module) {
        submodules.put(name, module);
    }

    /** Describes the module as a map: its name, its method names and its sub-modules. */
    public ZPEType toMap() {
        ZPEMap map = new ZPEMap();
        map.put("name", new ZPEString(name));
        ZPEList names = new ZPEList();
        names.addAll(methods.keySet());
        map.put("methods", names);
        ZPEMap subs = new ZPEMap();
        for (Map.Entry<String, ZPEModule> entry : submodules.entrySet()) {
            subs.put(entry.getKey(), entry.getValue().toMap());
        }
        map.put("submodules", subs);
        return map;
    }

    public String getModuleDescription() {
        return "The " + name + " module.";
    }

    /**
     * A method of a module.
     */
    public interface ZPEModuleMethod {
        ZPEType call(ZPEType[] arguments, ZPERuntimeEnvironment env) throws ZPERuntimeException;

        String manualEntry();

        String manualHeader();

        default int permissionLevel() {
            return 0;
        }

        byte[] returnTypes();

        default String version() {
            return "1.0";
        }
    }
}
