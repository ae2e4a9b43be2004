/*
 * Exposes runtime-introspection functions to scripts as one module. Each nested command class
 * implements ZPEModuleMethod, pairing a call method with manual text, a permission level,
 * return-type codes and a version string. The constructor registers each command under a
 * script-visible name, and that name, not the class name, is what scripts use. Commands keep no
 * state of their own; they read shared state through ZPEKit, ZPEInstance, ZPE and the runtime
 * environment passed to call. Failures mostly come back as false or UNDEFINED results, except the
 * alias listing, which rethrows I/O errors unchecked.
 */
package solnotra.zpe.core.modules;

import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.utilities.Feedback;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEUpdater;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEOrderedMap;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * This module, called ZPE, contains all of the intrinsic functions that get information about the state of ZPE. The functions within this module would be referenced with
 * ZPE::function_name.
 */
public class ZPEInfoModule extends ZPEModule {

    /**
     * Constructs the module for accessing the ZPE core and populates with functions.
     */
    public ZPEInfoModule() {
        super("ZPE");
        addMethod(this, "list_zpe_modules", new list_zpe_modules_Command());
        addMethod(this, "list_zpe_structures", new list_zpe_structures_Command());
        addMethod(this, "list_zpe_functions", new list_zpe_functions_Command());
        addMethod(this, "get_function_information", new get_function_information_Command());
        addMethod(this, "list_plugins", new list_plugins_Command());
        addMethod(this, "list_libraries", new list_libraries_Command());
        addMethod(this, "get_version", new get_version_Command());
        addMethod(this, "feedback", new feedback_Command());
        addMethod(this, "list_zpe_aliases", new list_zpe_aliases_Command());
        // The script-visible name comes from this string, so the function is get_property even
        // though its class is named get_propery_Command; renaming the class does not change what
        // scripts call.
        addMethod(this, "get_property", new get_propery_Command());
        // update_zpe is registered only outside a native image, so in a native build this module
        // has no such method at all; scripts can check is_native first.
        if (!HelperFunctions.isNativeImage()) {
            addMethod(this, "update_zpe", new update_zpe_Command());
        }
        addMethod(this, "is_native", new is_native_Command());
        addMethod(this, "get_zpe_time", new get_zpe_time_Command());
    }

    /**
     * Builds a map from module name to that module's own description map, merged from three module
     * sources.
     */
    static class list_zpe_modules_Command implements ZPEModuleMethod{

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // A null argument array yields null, but an empty array still produces the full
            // listing.
            if (parameters == null) {
                return null;
            }

            ZPEMap zm = new ZPEMap();

            // The sources are merged in order: runtime, builtin, then imported. putAll overwrites
            // on a duplicate name, so if both a runtime and an imported module are called "X", the
            // imported one's description is the one returned. Iteration then follows HashMap
            // order, not insertion order.
            var modules = new HashMap<String, ZPEModule>();

            modules.putAll(ZPEKit.getRuntimeModules(env));
            modules.putAll(ZPEKit.getBuiltinModules());
            modules.putAll(ZPEKit.getImportedModules());

            for(var e : modules.entrySet()){
                zm.put(new ZPEString(e.getKey()), e.getValue().toMap());
            }

            return zm;
        }

        @Override
        public String manualHeader() {
            return "list_zpe_modules ()";
        }

        @Override
        public String manualEntry() {
            return "Returns a list containing all ZPE modules and their descriptions (functions, structures and constants).";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{123};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class list_zpe_structures_Command implements ZPEModuleMethod{

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // Arguments are ignored; the list follows the order ZPEKit returns the built-in
            // structure names in.
            ZPEList zm = new ZPEList();

            for (String s : ZPEKit.getBuiltInStructuresNames()) {
                zm.add(ZPEString.newStr(s));
            }

            return zm;
        }

        @Override
        public String manualHeader() {
            return "list_zpe_structures ()";
        }

        @Override
        public String manualEntry() {
            return "Returns a list containing all ZPE structures.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{123};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    /**
     * Groups every known function name into one list per category, with each entry being either
     * the bare name or a name/version map.
     */
    static class list_zpe_functions_Command implements ZPEModuleMethod{

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            boolean map = false;

            // Only a real ZPEBoolean first argument switches on map mode. A string "true" or any
            // other type is ignored and plain names are returned, unlike get_function_information,
            // which compares text.
            if (parameters.length > 0 && parameters[0] instanceof ZPEBoolean) {
                map = ((ZPEBoolean) parameters[0]).toBoolean();
            }

            ZPEOrderedMap zl = new ZPEOrderedMap();
            for (String s : ZPEKit.getAllFunctions()) {
                var f = ZPEKit.getFunction(s);
                // Names for which getFunction returns null are skipped, so they appear under no
                // category.
                if (f != null) {
                    // A category's list is created the first time a function of that category is
                    // seen. Later functions of the same category append to that same list.
                    if (!zl.containsKey(ZPEString.newStr(f.category()))) {
                        zl.put(
                            ZPEString.newStr(f.category()),
                            new ZPEList()
                        );
                    }

                    ZPEType outputType;

                    if (map) {
                        var o = new ZPEMap();
                        o.put(ZPEString.newStr("name"), ZPEString.newStr(s));
                        // The version is turned into text by string concatenation, whatever type
                        // getFunctionVersion returns. A function s in category c therefore adds
                        // {name: s, version: "..."} to the list under c.
                        o.put(ZPEString.newStr("version"), ZPEString.newStr("" + ZPEKit.getFunctionVersion(s)));
                        outputType = o;
                    } else {
                        outputType = ZPEString.newStr(s);
                    }

                    (
                        (ZPEList) zl.get(ZPEString.newStr(f.category()))
                    ).add(outputType);
                }
            }

            return zl;
        }

        @Override
        public String manualHeader() {
            return "list_zpe_functions ()";
        }

        @Override
        public String manualEntry() {
            return "Returns a map containing all ZPE functions.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{123};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    /**
     * Looks up a function's manual header and entry and returns them as a JSON string rather than
     * as a script map.
     */
    static class get_function_information_Command implements ZPEModuleMethod{

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            boolean asHtml = false;

            // HTML output is enabled when the second argument's text form is exactly "true",
            // whatever its type. Values such as "TRUE" or "yes" leave it off.
            if (parameters.length > 1 && parameters[1].toString().equals("true")) {
                asHtml = true;
            }

            // The function name is required; calling with no arguments fails here with
            // ArrayIndexOutOfBoundsException before any lookup.
            String id = parameters[0].toString();

            // An unknown name returns UNDEFINED before any manual text is fetched.
            if (ZPEKit.getFunction(id) == null) {
                return ZPE.UNDEFINED;
            }

            String header = ZPEKit.getFunctionManualHeader(id);
            String entry = ZPEKit.getFunctionManualEntry(id);

            // Only the entry is replaced by the styled HTML form; the header stays plain text in
            // both modes.
            if (asHtml) {
                entry = ZPEKit.getFunctionManualEntryAsStyledHtml(id, false);
            }

            var result = new ZPEMap();

            result.put("header", header);
            result.put("entry", entry);

            // Callers receive encoded JSON text with keys header and entry and must decode it
            // themselves. If encoding fails, the result is UNDEFINED instead of an error.
            try {
                return new ZPEString(ZenithJSONParser.json_encode(result));
            } catch (MalformedJSONException e) {
                return ZPE.UNDEFINED;
            }
        }

        @Override
        public String manualHeader() {
            return "get_function_information ({string} func[, {boolean} as_html])";
        }

        @Override
        public String manualEntry() {
            return "Returns the internal documentation on a function within ZPE. " +
                "The __as_html__ parameter can be used to convert the function entry information to HTML before " +
                "returning it.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{123};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class list_plugins_Command implements ZPEModuleMethod{

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // Arguments are ignored; the plugin names are copied into a fresh list on every call.
            ZPEList zl = new ZPEList();
            zl.addAll(ZPEKit.getAllPluginNames());
            return zl;
        }

        @Override
        public String manualHeader() {
            return "list_plugins ()";
        }

        @Override
        public String manualEntry() {
            return "Returns a list containing all plugins currently running. It will also force ZPE to load all library plugins at this point, even if they haven't loaded.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{122};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class list_libraries_Command implements ZPEModuleMethod{

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // Arguments are ignored; the imported libraries are wrapped in a new list on each
            // call.
            return new ZPEList(ZPEKit.getImportedLibraries());
        }

        @Override
        public String manualHeader() {
            return "list_libraries ()";
        }

        @Override
        public String manualEntry() {
            return "Returns a list containing all libraries currently available.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{122};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class get_version_Command implements ZPEModuleMethod{

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // The result depends only on the argument count and the first argument's text. With
            // major "2", minor "1" and build "7": exactly one argument whose text is "true" gives
            // "1.7"; one argument "false" gives "2"; zero or two or more arguments give "2.1".
            if (parameters.length == 1) {
                if (parameters[0].toString().equals("true")) {
                    return ZPEString.newStr(ZPE.VERSION_NUMBER_MINOR + "." + ZPE.getBuildVersion());
                } else {
                    return ZPEString.newStr(ZPE.VERSION_NUMBER_MAJOR);
                }
            }
            return ZPEString.newStr(ZPE.VERSION_NUMBER_MAJOR + "." + ZPE.VERSION_NUMBER_MINOR);
        }

        @Override
        public String manualHeader() {
            return "get_version ([{boolean} minor])";
        }

        @Override
        public String manualEntry() {
            return "Gets the current version of ZPE as a string. If minor is specified and given a true value, it will return the minor version instead of the major.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class update_zpe_Command implements ZPEModuleMethod{

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            try {
                // The updater's boolean result is passed straight back.
                return new ZPEBoolean(ZPEUpdater.getInstance().runUpdate(false));
            } catch (Exception e) {
                ZPE.printWarning("Update command failed.");
                return ZPEBoolean.FALSE();
            }
        }

        @Override
        public String manualHeader() {
            return "update_zpe ()";
        }

        @Override
        public String manualEntry() {
            return "Attempts to update ZPE using the built-in updater.";
        }

        @Override
        public int permissionLevel() {
            // This is the only command in the module with a non-zero permission level; every other
            // command returns 0.
            return 5;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class feedback_Command implements ZPEModuleMethod{

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // The sender is optional; without a second argument, null is passed to
            // Feedback.sendFeedback.
            String from = null;
            if (parameters.length >= 2) {
                from = parameters[1].toString();
            }

            // Reading parameters[0] happens inside the try, so calling with no arguments, like any
            // failure while sending, returns false rather than raising an error.
            try {
                return new ZPEBoolean(Feedback.sendFeedback(parameters[0].toString(), from));
            } catch (Exception e) {
                return ZPEBoolean.FALSE();
            }
        }

        @Override
        public String manualHeader() {
            return "feedback ({string} message, [{string} email])";
        }

        @Override
        public String manualEntry() {
            return "Sends feedback directly to Alex Morgan using his website.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class list_zpe_aliases_Command implements ZPEModuleMethod{

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            ZPEMap zl = new ZPEMap();
            try {
                // Aliases are read fresh from aliases.properties under the install path on every
                // call. Each key and value becomes a ZPEString entry in the result map.
                var p = HelperFunctions.readProperties(ZPEInstance.getInstallPath() + "/aliases.properties");
                for(Object o : p.keySet()){
                    String key = o.toString();
                    String value = p.getProperty(key);

                    zl.put(ZPEString.newStr(key), ZPEString.newStr(value));
                }
                return zl;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String manualHeader() {
            return "list_zpe_aliases ()";
        }

        @Override
        public String manualEntry() {
            return "Returns a map containing all defined ZPE aliases.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{123};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class get_propery_Command implements ZPEModuleMethod{

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // The properties are fetched once per call and used both for single-key lookup and for
            // the full dump.
            Properties main_properties = ZPEKit.getZPEProperties();

            if (parameters.length != 0) {
                String key = parameters[0].toString();

                // SANDBOX is answered from the install path plus "/sandbox/", never from the
                // properties, even if the properties hold a SANDBOX key.
                if (key.equals("SANDBOX")) {
                    return ZPEString.newStr(ZPEInstance.getInstallPath() + "/sandbox/");
                } else {
                    // The result type varies with the key: a string when the key exists, otherwise
                    // a warning is printed and boolean false is returned.
                    if (main_properties.containsKey(key)) {
                        return ZPEString.newStr(main_properties.get(key).toString());
                    } else {
                        ZPE.printWarning("No key with the name " + key + " was found in the ZPE properties list.");
                        return ZPEBoolean.FALSE();
                    }
                }
            } else {
                // With no arguments, every property is copied into a new map. The computed SANDBOX
                // path is not added unless the properties themselves contain that key.
                ZPEMap props = new ZPEMap();
                props.putAll(main_properties);
                return props;
            }
        }

        @Override
        public String manualHeader() {
            return "get_property ({string} key)";
        }

        @Override
        public String manualEntry() {
            return "Returns the value of a ZPE property used by the ZPE core. If the key does not exist, it returns false and displays an error message explaining that the key was not found. If no key is specified, it returns a map containing all ZPE properties.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{123, 119};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class is_native_Command implements ZPEModuleMethod{

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // This uses the same native-image check the constructor uses to decide whether
            // update_zpe is registered.
            return new ZPEBoolean(HelperFunctions.isNativeImage());
        }

        @Override
        public String manualHeader() {
            return "is_native ()";
        }

        @Override
        public String manualEntry() {
            return "Returns a boolean indicating whether the current ZPE instance is a native image or not.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class get_zpe_time_Command implements ZPEModuleMethod{

        @Override
        public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
            // Any argument at all, even false, switches to a whole-number result. The cast
            // truncates toward zero, so a run time of 1234.9 ms becomes 1234.
            if (parameters.length > 0) {
                return new ZPENumber(Long.valueOf((long) env.getCurrentRunTime()));
            }
            // With no arguments, the run time is returned unrounded as a double.
            return new ZPENumber(Double.valueOf(env.getCurrentRunTime()));
        }

        @Override
        public String manualHeader() {
            return "get_zpe_time ([{boolean} round])";
        }

        @Override
        public String manualEntry() {
            return "Returns how long ZPE has been running for in milliseconds.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }
}
