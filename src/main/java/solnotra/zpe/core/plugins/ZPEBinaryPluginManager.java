/*
 * Keeps a static registry of plugin libraries and turns each plugin descriptor into ZPE imports.
 * Objects become imported structures, and functions become ForwardedFunction wrappers that call
 * the runtime bridge. Library paths reach DISCOVERED_LIBRARIES from scanDirectory or importPlugin,
 * and loadAndRegister then asks the runtime for a descriptor, registers it and records it in
 * PLUGINS under the absolute normalized path. Nothing loads while no runtime exists;
 * installRuntime then loads every path seen so far.
 */
package solnotra.zpe.core.plugins;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEPluginManager;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECustomFunction;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Registry that bridges descriptor-declared plugins into ZPE imports. */
public final class ZPEBinaryPluginManager {

    /**
     * A path present here is never loaded again.
     */
    private static final Map<Path, ZPEBinaryPluginDescriptor> PLUGINS = new ConcurrentHashMap<>();
    /**
     * Holds every path seen, whether or not it loaded, so installRuntime tries failed or early
     * paths again.
     */
    private static final Set<Path> DISCOVERED_LIBRARIES = ConcurrentHashMap.newKeySet();
    /**
     * Volatile, so the unsynchronized null checks in scanDirectory and importPlugin see a runtime
     * set by another thread.
     */
    private static volatile ZPEBinaryPluginRuntime runtime;

    private ZPEBinaryPluginManager() {
    }

    public static synchronized void installRuntime(ZPEBinaryPluginRuntime bridge) {
        runtime = Objects.requireNonNull(bridge, "bridge");
        // Works from a snapshot copy; paths that are already loaded are skipped inside
        // loadAndRegister.
        for (Path library : new ArrayList<>(DISCOVERED_LIBRARIES)) {
            loadAndRegister(library);
        }
    }

    /** Records binary plugins found in a directory and loads them when a runtime is installed. */
    public static void scanDirectory(String directory) {
        if (!HelperFunctions.isNativeImage()) {
            return;
        }
        File dir = new File(directory);
        File[] files = dir.listFiles(File::isFile);
        // listFiles returns null when the path is not a listable directory, so the scan quietly
        // does nothing.
        if (files == null) {
            return;
        }
        // Sorting by name makes load order repeatable, which decides which of two plugins with a
        // clashing object name registers first.
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            if (!isBinaryPlugin(file.getName())) {
                continue;
            }
            Path library = file.toPath().toAbsolutePath().normalize();
            DISCOVERED_LIBRARIES.add(library);
            if (runtime != null && !PLUGINS.containsKey(library)) {
                loadAndRegister(library);
            }
        }
    }

    /** Loads one requested plugin into the active standalone runtime. */
    public static boolean importPlugin(String requestedName) {
        // Returns false, without trying to load anything, outside a native image, under lockdown,
        // for a blank name, or when the plugin directory cannot be listed.
        if (!HelperFunctions.isNativeImage()) {
            return false;
        }
        if (ZPEInstance.isLockedDown()) {
            return false;
        }
        if (requestedName == null || requestedName.trim().isEmpty()) {
            return false;
        }
        File directory = new File(ZPEInstance.getNativePluginDirectory());
        File[] files = directory.listFiles(File::isFile);
        if (files == null) {
            return false;
        }
        String requested = requestedName.trim();
        // Creates the JNI runtime on first import if none was installed. Any Throwable, including
        // linkage errors, is logged and reported as false.
        if (runtime == null) {
            try {
                runtime = new ZPEJNIBinaryPluginRuntime();
            } catch (Throwable e) {
                ZPE.log("Binary plugins are unavailable: " + e.getMessage());
                return false;
            }
        }
        // Only the first matching file in name order is tried; with both "foo.so" and "libfoo.so"
        // present, a request for "foo" loads "foo.so".
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            if (!matchesImport(file.getName(), requested)) {
                continue;
            }
            Path library = file.toPath().toAbsolutePath().normalize();
            DISCOVERED_LIBRARIES.add(library);
            loadAndRegister(library);
            // True only if the descriptor loaded and registered; a failure was already logged and
            // leaves the path out of PLUGINS.
            return PLUGINS.containsKey(library);
        }
        return false;
    }

    /**
     * Compares case-insensitively, first with the name as given and then with "zpe.lib."
     * prepended, unless it already starts that way; a request for "Math" matches
     * "zpe.lib.math.dll" on the second try.
     */
    static boolean matchesImport(String fileName, String requestedName) {
        String file = fileName.toLowerCase(Locale.ROOT);
        String requested = requestedName.toLowerCase(Locale.ROOT);
        if (matchesImportBase(file, requested)) {
            return true;
        }
        // Also try the file name with the zpe.lib. prefix added.
        if (!requested.startsWith("zpe.lib.")) {
            return matchesImportBase(file, "zpe.lib." + requested);
        }
        return false;
    }

    /**
     * The first check accepts a request that already names the full file, such as "foo.dll".
     * Otherwise the request is a base name matched against platform suffixes, with or without a
     * "lib" prefix, including versioned names like "libfoo.so.2".
     */
    private static boolean matchesImportBase(String file, String requested) {
        if (file.equals(requested) && isBinaryPlugin(file)) {
            return true;
        }
        return file.equals(requested + ".dll")
                || file.equals(requested + ".so")
                || file.equals("lib" + requested + ".so")
                || file.startsWith(requested + ".so.")
                || file.startsWith("lib" + requested + ".so.")
                || file.equals(requested + ".dylib")
                || file.equals("lib" + requested + ".dylib")
                || file.equals(requested + ".jnilib")
                || file.equals("lib" + requested + ".jnilib");
    }

    private static boolean isBinaryPlugin(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // Versioned shared objects such as name.so.1 are accepted too.
        return lower.endsWith(".dll")
                || lower.endsWith(".so")
                || lower.contains(".so.")
                || lower.endsWith(".dylib")
                || lower.endsWith(".jnilib");
    }

    private static synchronized void loadAndRegister(Path library) {
        // Already loaded paths, and calls made before any runtime exists, do nothing here.
        if (PLUGINS.containsKey(library) || runtime == null) {
            return;
        }
        try {
            ZPEBinaryPluginDescriptor descriptor = runtime.loadDescriptor(library);
            register(library, descriptor, runtime);
        } catch (Exception e) {
            ZPE.log("Binary plugin " + library.getFileName() + " could not be loaded: " + e.getMessage());
        }
    }

    public static synchronized void register(Path library, ZPEBinaryPluginDescriptor descriptor, ZPEBinaryPluginRuntime bridge) {
        Objects.requireNonNull(library, "library");
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(bridge, "bridge");
        // Normalizing gives relative and absolute spellings of one file the same key.
        Path path = library.toAbsolutePath().normalize();
        // Every object name is checked before any is registered, so a clash leaves none of this
        // plugin's objects registered.
        for (ZPEBinaryObjectDescriptor object : descriptor.getObjects().values()) {
            if (ZPEInstance.hasBuiltInStructure(object.getName()) || ZPEPluginManager.hasImportedStructure(object.getName())) {
                throw new IllegalArgumentException("Object '" + object.getName() + "' is already registered.");
            }
        }
        for (ZPEBinaryObjectDescriptor object : descriptor.getObjects().values()) {
            // Each factory captures the path, descriptor and bridge, and builds a new
            // ZPEBinaryPluginObject with the environment and parent it is given.
            ZPEPluginManager.registerImportedStructure(object.getName(),
                    (env, parent) -> new ZPEBinaryPluginObject(env, parent, path, descriptor, object, bridge));
        }
        for (ZPEBinaryFunctionDescriptor function : descriptor.getFunctions().values()) {
            ZPEPluginManager.registerImportedFunction(function.getName(),
                    new ForwardedFunction(path, descriptor, function, bridge));
        }
        PLUGINS.put(path, descriptor);
        DISCOVERED_LIBRARIES.add(path);
    }

    public static Map<Path, ZPEBinaryPluginDescriptor> getPlugins() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(PLUGINS));
    }

    public static Set<Path> getDiscoveredLibraries() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(DISCOVERED_LIBRARIES));
    }

    /**
     * Adapts one plugin function to ZPE's custom-function interface. It describes its parameters
     * from the descriptor and forwards calls through the bridge, turning object handles in the
     * result into ZPEBinaryPluginObject instances.
     */
    private static final class ForwardedFunction implements ZPECustomFunction {
        private final Path library;
        private final ZPEBinaryPluginDescriptor plugin;
        private final ZPEBinaryFunctionDescriptor function;
        private final ZPEBinaryPluginRuntime bridge;

        ForwardedFunction(Path library, ZPEBinaryPluginDescriptor plugin,
                          ZPEBinaryFunctionDescriptor function,
                          ZPEBinaryPluginRuntime bridge) {
            this.library = library;
            this.plugin = plugin;
            this.function = function;
            this.bridge = bridge;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getManualHeader() {
            return function.getName() + "()";
        }

        @Override
        public String getManualEntry() {
            return "Function provided by native plugin " + plugin.getName() + ".";
        }

        @Override
        public String[] getParameterNames() {
            return function.getParameters().stream()
                    .map(ZPEBinaryParameterDescriptor::getName)
                    .toArray(String[]::new);
        }

        @Override
        public int getMinimumParameters() {
            // Optional parameters come last, so this equals the index of the first optional one;
            // (a, b, c?) gives 2.
            return (int) function.getParameters().stream().filter(p -> !p.isOptional()).count();
        }

        @Override
        public byte[] getReturnTypes() {
            return new byte[]{function.getReturnType().getType().getYassTypeCode()};
        }

        @Override
        public ZPEType MainMethod(HashMap<String, Object> values, ZPERuntimeEnvironment environment, ZPEFunction currentFunction) {
            // Builds positional arguments in descriptor order and stops at the first absent
            // optional parameter; for (a, b?, c?) with only a and c given, just a is passed.
            ArrayList<ZPEType> arguments = new ArrayList<>();
            for (ZPEBinaryParameterDescriptor parameter : function.getParameters()) {
                Object value = values.get(parameter.getName());
                if (value == null && parameter.isOptional()) {
                    break;
                }
                // A missing required parameter, or any value that is not a ZPEType, raises a
                // runtime error.
                if (!(value instanceof ZPEType)) {
                    throw new ZPERuntimeException("Missing parameter '" + parameter.getName() + "'.");
                }
                arguments.add((ZPEType) value);
            }
            ZPEBinaryCallResult result = bridge.invokeFunction(library, function.getName(), arguments);
            // An object result is first wrapped in a ZPEBinaryObjectReference, which rechecks the
            // name and handle, so materialise treats nested and top-level handles alike.
            return materialise(result.isObject() ? new ZPEBinaryObjectReference(result.getObjectType(), result.getObjectHandle()) : result.getValue(), environment, currentFunction);
        }

        /**
         * Rebuilds the value recursively. References become ZPEBinaryPluginObject instances bound
         * to this plugin's library and bridge. Lists and maps are copied with each element, key
         * and value converted, and anything else is returned unchanged.
         */
        private ZPEType materialise(ZPEType value, ZPERuntimeEnvironment environment, ZPEPropertyWrapper parent) {
            if (value instanceof ZPEBinaryObjectReference) {
                ZPEBinaryObjectReference reference = (ZPEBinaryObjectReference) value;
                ZPEBinaryObjectDescriptor object = plugin.getObjects().get(reference.objectType);
                // The type must be declared by this same plugin; a name known only to another
                // plugin fails here.
                if (object == null) {
                    throw new ZPERuntimeException("Plugin returned unknown object type '" + reference.objectType + "'.");
                }
                return new ZPEBinaryPluginObject(environment, parent, library, plugin, object, bridge, reference.handle);
            }
            if (value instanceof ZPEList) {
                ZPEList output = new ZPEList();
                for (ZPEType item : (ZPEList) value) {
                    output.add(materialise(item, environment, parent));
                }
                return output;
            }
            if (value instanceof ZPEMap) {
                ZPEMap output = new ZPEMap();
                for (Object raw : ((ZPEMap) value).entrySet()) {
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) raw;
                    output.put(materialise((ZPEType) entry.getKey(), environment, parent),
                            materialise((ZPEType) entry.getValue(), environment, parent));
                }
                return output;
            }
            return value;
        }
    }
}
