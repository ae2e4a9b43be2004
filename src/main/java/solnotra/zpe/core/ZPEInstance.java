package solnotra.zpe.core;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ZPEInstance {
    public static ZPEPredefinedFunctionDispatcher getBuiltInCommands() { throw new UnsupportedOperationException(); }
    public static boolean getUseColorProperty() { throw new UnsupportedOperationException(); }
    public static boolean getUseJitProperty() { throw new UnsupportedOperationException(); }
    public static String getInstallPath() { throw new UnsupportedOperationException(); }
    public static String getJarExecPath() { throw new UnsupportedOperationException(); }
    public static int getErrorLevelProperty() { throw new UnsupportedOperationException(); }
    public static boolean getSuppressErrorsProperty() { throw new UnsupportedOperationException(); }
    public static String getLogPath() { throw new UnsupportedOperationException(); }
    public static String[] getBuiltInStructuresNames() { throw new UnsupportedOperationException(); }
    public static boolean useSandbox() { throw new UnsupportedOperationException(); }
    public static boolean isLockedDown() { throw new UnsupportedOperationException(); }
    public static String getExecutablePath() { throw new UnsupportedOperationException(); }
    public static String getCacheDirectory() { throw new UnsupportedOperationException(); }
    public static String getNativePluginDirectory() { throw new UnsupportedOperationException(); }
    public static boolean hasBuiltInStructure(String a0) { throw new UnsupportedOperationException(); }
    public static String getChatGPTModel() { throw new UnsupportedOperationException(); }
    public static boolean getOptionBase1Property() { throw new UnsupportedOperationException(); }
    public static boolean getIndexSafetyProperty() { throw new UnsupportedOperationException(); }
    public static void setToInteractive(boolean a0) { throw new UnsupportedOperationException(); }
    public static String getServerMessageProperty() { throw new UnsupportedOperationException(); }
    public static boolean getAllowServerCommandsProperty() { throw new UnsupportedOperationException(); }
    public static int getUserDefinedPermissionLevelProperty() { throw new UnsupportedOperationException(); }
    public static void setScriptPath(java.io.File a0) { throw new UnsupportedOperationException(); }
    public static int ERROR_LEVEL;
    public static boolean USE_ZPE_EVENTS;
    public static boolean INTERACTIVE_LINE_COMPLETION;
    public static IAST AUTO_PREPEND;
    public static boolean INTERACTIVE;
    public static String EXECUTABLE_PATH;
    public static boolean EXPERIMENTAL;
    public static String INSTALL_PATH;
    public static boolean SILENT;
    public static boolean SHOW_COMPLETE_MESSAGES;
    public static int GUI_START;
    public static boolean USE_COLOR;
    public static boolean FORCE_DISABLE_COLOUR;
    public static boolean PERMISSION_LEVEL_LOCKED;
    public static int USER_DEFINED_PERMISSION_LEVEL;
    public static boolean DISABLE_FILE_CACHE;
    public static boolean OPTIMISE_COMPILES;
    public static List<String> DISABLED_FUNCTIONS;
    public static Map<String, YASSCompiler.CompilerConstant> CONSTANTS;
    public static String CONFIGURATION_PATH;
    public static String LIBRARY_IMPORT_DIRECTORY;
    public static String PLUGIN_DIRECTORY;
    public static boolean USE_SANDBOX;
    public static boolean SERVER_AUTO_UPDATE;
    public static java.io.File SCRIPT_PATH;
    public static String SCRIPT_DIRECTORY;
    public static boolean USE_JIT;
    public static boolean USE_ZPEC;
    public static String NATIVE_PLUGIN_DIRECTORY;
    public static boolean CASE_INSENSITIVE;
    public static List<String> IMPORTED_YASS_LIBRARIES;
    public static String BASE_SETTINGS_PATH;
    public static String TRANSPILERS_DIRECTORY;
    public static boolean LOCKDOWN;
    public static Properties MAIN_PROPERTIES;
    public static String CONSTANTS_PATH;
    public static boolean ALLOW_COMPILER_INCLUDES;
    public static List<String> DISABLED_MODULES;
    public static List<String> DISABLED_OBJECTS;
    public static boolean INDEX_SAFETY;
    public static boolean ALLOW_SHORT_IFS;
    public static String DOCUMENT_ROOT;
    public static String SERVER_MESSAGE;
    public static boolean ALLOW_SERVER_COMMANDS;
    public static boolean USE_CAMEL_CASE;
    public static boolean OPTION_BASE_1;
    public static boolean ALLOW_UNBOUND_VARIABLES;
    public static String ONLINE_PATH;
    public static String ZULE_PATH;
    public static String UPDATE_PATH;
    public static boolean USE_FILE_CACHE;
    public static boolean REQUIRE_EXPLICIT_VARIABLE_DECLARATION;
    public static boolean ALWAYS_BEAUTIFY_OUTPUT;
    public static String CHATGPT_URL;
    public static String CHATGPT_KEY;
    public static String CHATGPT_MODEL;
    public static String QUICK_COMAMND_COLOR;
    public static String SANDBOX_DIR;
    public static boolean IS_ZPE_PM;
}
