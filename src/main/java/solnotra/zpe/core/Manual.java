/*
 * Produces manual information for functions known to a runtime. getManualEntry resolves a name
 * through the runtime's internal function lookup and then the environment's global functions,
 * returning a map with header, entry, permission_level and, depending on the kind, return_type,
 * version and mode. printCommands starts a runtime and prints predefined functions grouped by
 * category, followed by the names of imported plugin commands. translateReturnTypeToString turns
 * return type bytes into readable names for both.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECustomFunction;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;

import java.util.HashMap;

class Manual {

    /**
     * Any byte not listed maps to "mixed"; for example, 0 gives "mixed".
     */
    private static String translateReturnTypeToString(byte b) {
        switch (b) {
            case 119 -> {
                return "string";
            }
            case -4 -> {
                return "null";
            }
            case 121 -> {
                return "boolean";
            }
            case 124 -> {
                return "function";
            }
            case 120 -> {
                return "number";
            }
            case 123 -> {
                return "map";
            }
            case 122 -> {
                return "list";
            }
            default -> {
                return "mixed";
            }
        }
    }

    /**
     * The map is discarded; a fresh environment is built on each call.
     */
    public static void getManualEntry(String entry) {
        getManualEntry(new ZPERuntimeEnvironment(5), entry);
    }

    /**
     * Lookup order: internal functions (a "module::method" entry goes to the module the runtime
     * would call), then the environment's global functions. Returns null when none match.
     */
    public static HashMap<String, String> getManualEntry(ZPERuntimeEnvironment z, String entry) {
        HashMap<String, String> output = new HashMap<>();

        // A "module::method" entry finds its module as the runtime does, plugins' modules included.
        ZPEPluginManager.ensurePluginsLoadedOnce();
        Object f = z.getInternalFunction(entry);

        if (f != null) {
            if (f instanceof ZPEPredefinedFunction) {
                // The instance is fetched again by name rather than taken from f, and a null
                // result ends the lookup with null.
                ZPEPredefinedFunction fn = YASSPredefinedFunctions.getInternalFunctionInstance(entry);
                if (fn == null) {
                    return null;
                }
                output.put("header", fn.manualHeader());
                output.put("entry", fn.manualEntry());
                output.put("permission_level", "" + fn.permissionLevel());
                String ot = Manual.translateReturnTypeToString(fn.returnType());
                output.put("return_type", ot);
                output.put("version", fn.version());

                // A mode of 1 is shown as "No"; any other value is shown as "Yes".
                output.put("mode", fn.mode() == 1 ? "No" : "Yes");


                return output;
            } else if (f instanceof ZPECustomFunction fn) {
                StringBuilder outputTypes = new StringBuilder();
                // Several types are joined with " | ", so bytes 119 and 120 give "string |
                // number"; an empty array gives "", leaving the header ending in " -> ".
                for (byte type : fn.getReturnTypes()) {
                    if (outputTypes.length() > 0) {
                        outputTypes.append(" | ");
                    }
                    outputTypes.append(translateReturnTypeToString(type));
                }

                output.put("header", fn.getManualHeader() + " -> " + outputTypes);
                output.put("entry", fn.getManualEntry());
                output.put("permission_level", "" + fn.getRequiredPermissionLevel());
                output.put("return_type", outputTypes.toString());

                return output;
            } else if (f instanceof ZPEModule.ZPEModuleMethod funcM) {
                output.put("header", funcM.manualHeader());
                output.put("entry", funcM.manualEntry());
                output.put("permission_level", "" + funcM.permissionLevel());
                StringBuilder outputTypes = new StringBuilder();
                for (byte type : funcM.returnTypes()) {
                    if (outputTypes.length() > 0) {
                        outputTypes.append(" | ");
                    }
                    outputTypes.append(translateReturnTypeToString(type));
                }

                output.put("return_type", outputTypes.toString());

                return output;
            }

            // An internal function of any other kind yields null without trying the global
            // functions.
            return null;
        }

        // Global functions are consulted only when no internal function matched the name.
        if (!z.globalFunction.functionMap.containsKey(entry)) {
            return null;
        }

        f = z.globalFunction.functionMap.get(entry);
        ZPEFunction fn = (ZPEFunction) f;

        StringBuilder params = new StringBuilder();
        // Names are separated by ", " with no trailing separator, so ["a", "b"] gives "a, b" and
        // no parameters give "".
        for (int i = 0; i < fn.parameterNames.size(); i++) {
            String param = fn.parameterNames.get(i);
            if (i == fn.parameterNames.size() - 1) {
                params.append(param);
            } else {
                params.append(param).append(", ");
            }
        }

        // A global function without documentation yields null even though the name exists.
        if (fn.documentation != null) {
            HashMap<String, String> documentation = (HashMap<String, String>) fn.documentation;

            // Only the first documentation entry is used
            for (String s : documentation.keySet()) {
                String doc = documentation.get(s);

                System.out.println("@" + doc);
                // One pair of surrounding double quotes is removed; the length check keeps a lone
                // quote from counting as both ends, so the text "Adds" wrapped in quotes becomes
                // Adds.
                if (doc.length() >= 2 && doc.startsWith("\"") && doc.endsWith("\"")) {
                    doc = doc.substring(1, doc.length() - 1);
                }

                output.put("header", ZPEHelperFunctions.setConsoleEffectToGreen(entry + " (" + params + ")"));
                output.put("entry", ZPEHelperFunctions.setConsoleEffectToGreen(doc));
                // User-defined functions always report permission level 0.
                output.put("permission_level", "0");
                return output;
            }
        }

        return null;
    }

    /**
     * Prints commands.
     */
    public static void printCommands() {

        // A startup failure is rethrown unchecked, wrapping the original exception.
        ZPERuntimeEnvironment z = new ZPERuntimeEnvironment();
        try {
            z.runStartup();
        } catch (ZPERuntimeException e) {
            throw new RuntimeException(e);
        }

        System.out.println();
        System.out.println("ZPE aliases");
        System.out.println();

        System.out.println();

        System.out.println();
        System.out.println("ZPE functions (" + ZPEInstance.getBuiltInCommands().getCommandCount() + " available):");
        System.out.println();

        // A heading is printed whenever the category differs from the previous function's, so
        // grouping follows the order of getFunctions and a category that reappears later gets a
        // second heading.
        String lastCategory = "";

        for (String s : YASSPredefinedFunctions.getFunctions()) {
            ZPEPredefinedFunction func = YASSPredefinedFunctions.getInternalFunctionInstance(s);
            String permission_level = "" + func.permissionLevel();

            if (!lastCategory.equals(func.category())) {
                lastCategory = func.category();
                System.out.println();
                System.out.println("  " + lastCategory + " functions");
                System.out.println();
            }
            String h = func.manualHeader();
            // The name and its trailing space are removed from the header so the name is not
            // printed twice: header "foo (x)" for "foo" becomes "(x)" and prints as "foo(x)".
            // replace removes every occurrence, not just the first.
            h = h.replace(s + " ", "");

            System.out.println("    " + s + h);
        }

        System.out.println();

        System.out.println();
        System.out.println("Imported native functions");
        System.out.println();

        ZPEPluginManager.ensurePluginsLoadedOnce();

        // Only the command names are printed, not their manual text.
        for (String s : ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.keySet()) {
            System.out.println("  " + s);
        }

        System.out.println();
        System.out.println();

    }


}
