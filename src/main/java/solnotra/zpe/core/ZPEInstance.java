package solnotra.zpe.core;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The settings and paths of this ZPE process. Every field is static: ZPEStartup fills the
 * settings from zpe.properties, and the ZACs and the runtime read them. The install path is the
 * folder .zpe below the user's home (the system property user.home), and every other path lies
 * below it. The fields start with the defaults that ZPEStartup writes to a new zpe.properties.
 */
public class ZPEInstance {

    /**
     * The ZPE install path, without a trailing separator.
     */
    public static String INSTALL_PATH;

    /**
     * The path of zpe.properties, the main settings file.
     */
    public static String CONFIGURATION_PATH;

    /**
     * The path of zpe.settings, the serialised ZPESettingsFile that holds the installation IDs.
     */
    public static String BASE_SETTINGS_PATH;

    /**
     * The path of constants.properties, the compiler constants.
     */
    public static String CONSTANTS_PATH;

    /**
     * The directory of YASS libraries that programs can import.
     */
    public static String LIBRARY_IMPORT_DIRECTORY;

    /**
     * The directory of transpiler plugin jars.
     */
    public static String TRANSPILERS_DIRECTORY;

    /**
     * The directory that file functions are kept inside when the sandbox is on.
     */
    public static String SANDBOX_DIR;

    /**
     * The directory of Java plugin jars.
     */
    public static String PLUGIN_DIRECTORY;

    /**
     * The directory of native plugin libraries.
     */
    public static String NATIVE_PLUGIN_DIRECTORY;

    /**
     * Where ZPE is run from: the jar file or class folder at first, then (from ZPE.main on) the
     * folder that holds it.
     */
    public static String EXECUTABLE_PATH = codeSourcePath();

    /**
     * The file of the script being run, if any.
     */
    public static File SCRIPT_PATH;

    /**
     * The folder of the script being run, if any.
     */
    public static String SCRIPT_DIRECTORY;

    /**
     * The loaded zpe.properties, or null before they are loaded.
     */
    public static Properties MAIN_PROPERTIES;

    /**
     * The compiler constants read from constants.properties plus the built-in ones.
     */
    public static Map<String, YASSCompiler.CompilerConstant> CONSTANTS = new HashMap<>();

    /**
     * True when the administrator lockdown file says lockdown=true.
     */
    public static boolean LOCKDOWN;

    /**
     * True when zpe.properties fixes the permission level, so -level is refused.
     */
    public static boolean PERMISSION_LEVEL_LOCKED;

    /**
     * The permission level of new runtimes.
     */
    public static int USER_DEFINED_PERMISSION_LEVEL = 3;

    /**
     * The error level: 1 shows warnings, 2 also throws exceptions, 3 also shows Java errors.
     */
    public static int ERROR_LEVEL = 2;

    /**
     * Which GUI starts when ZPE is opened without arguments outside a terminal: 0 the editor, 1
     * the command window.
     */
    public static int GUI_START = 0;

    /**
     * True when colour is forced on (FORCE_CLI_COLOUR or --color).
     */
    public static boolean USE_COLOR;

    /**
     * True when --colorless turns colour off for this run.
     */
    public static boolean FORCE_DISABLE_COLOUR;

    // The settings below mirror the zpe.properties keys of the same names (see
    // ZPEStartup.loadSettings), or the ZAC options that set them for one run.
    public static boolean SILENT;
    public static boolean EXPERIMENTAL;
    public static boolean SHOW_COMPLETE_MESSAGES;
    public static boolean INTERACTIVE;
    public static boolean INTERACTIVE_LINE_COMPLETION = true;
    public static boolean USE_ZPE_EVENTS;
    public static boolean IS_ZPE_PM;
    public static boolean DISABLE_FILE_CACHE;
    public static boolean OPTIMISE_COMPILES = true;
    public static boolean ALLOW_COMPILER_INCLUDES = true;
    public static boolean CASE_INSENSITIVE;
    public static boolean INDEX_SAFETY;
    public static boolean ALLOW_SHORT_IFS = true;
    public static boolean USE_CAMEL_CASE;
    public static boolean OPTION_BASE_1;
    public static boolean ALLOW_UNBOUND_VARIABLES = true;
    public static boolean REQUIRE_EXPLICIT_VARIABLE_DECLARATION;
    public static boolean ALWAYS_BEAUTIFY_OUTPUT;
    public static boolean USE_SANDBOX = true;
    public static boolean USE_ZPEC = true;
    public static boolean USE_JIT;
    public static boolean USE_FILE_CACHE = true;
    public static boolean SERVER_AUTO_UPDATE;
    public static boolean ALLOW_SERVER_COMMANDS = true;

    /**
     * The built-in functions that programs may not call.
     */
    public static List<String> DISABLED_FUNCTIONS = List.of("shutdown", "get_unique_id", "update_zpe");

    /**
     * The built-in modules that programs may not use.
     */
    public static List<String> DISABLED_MODULES = List.of("Input");

    /**
     * The built-in objects that programs may not create.
     */
    public static List<String> DISABLED_OBJECTS = List.of();

    /**
     * The YASS libraries imported so far.
     */
    public static List<String> IMPORTED_YASS_LIBRARIES = new ArrayList<>();

    /**
     * The compiled AUTO_PREPEND_PATH file, or null when there is none.
     */
    public static IAST AUTO_PREPEND;

    public static String DOCUMENT_ROOT = System.getProperty("user.home") + "/public_html/";
    public static String SERVER_MESSAGE = "Welcome to ZPE Remote.";
    public static String ONLINE_PATH = "https://online.zpe.example";
    public static String ZULE_PATH = "https://zpe.example/zule";
    public static String UPDATE_PATH = "https://www.zpe-project.example/projects/zpe/version.php?verbose=true";
    /**
     * The feedback e-mail endpoint that ZPE::feedback posts to.
     */
    public static String FEEDBACK_PATH = "https://www.site.example/assets/actions/send_email.php/?sending_by_get=true";
    public static String CHATGPT_URL;
    public static String CHATGPT_KEY;
    public static String CHATGPT_MODEL;
    public static String QUICK_COMAMND_COLOR = "#ff6600";

    static {
        locateInstallPath();
    }

    /**
     * Sets the install path and every path below it from the system property user.home, and
     * forgets properties loaded from an earlier install path.
     */
    static void locateInstallPath() {
        INSTALL_PATH = System.getProperty("user.home") + File.separator + ".zpe";
        CONFIGURATION_PATH = INSTALL_PATH + File.separator + "zpe.properties";
        BASE_SETTINGS_PATH = INSTALL_PATH + File.separator + "zpe.settings";
        CONSTANTS_PATH = INSTALL_PATH + File.separator + "constants.properties";
        LIBRARY_IMPORT_DIRECTORY = INSTALL_PATH + File.separator + "libraries";
        TRANSPILERS_DIRECTORY = INSTALL_PATH + File.separator + "transpilers";
        SANDBOX_DIR = INSTALL_PATH + File.separator + "sandbox";
        PLUGIN_DIRECTORY = INSTALL_PATH + File.separator + "plugins";
        NATIVE_PLUGIN_DIRECTORY = INSTALL_PATH + File.separator + "native-plugins";
        MAIN_PROPERTIES = null;
    }

    /**
     * The jar file or class folder this class was loaded from, or "" when it is not a file.
     */
    private static String codeSourcePath() {
        try {
            return Paths.get(ZPEInstance.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (URISyntaxException | RuntimeException e) {
            return "";
        }
    }

    /**
     * Gets the install path with a trailing separator, so a file name can be appended directly.
     *
     * @return The install path ending in a separator
     */
    public static String getInstallPath() {
        return INSTALL_PATH + File.separator;
    }

    /**
     * Gets the path of the running ZPE jar.
     *
     * @return The jar path, or "" when ZPE does not run from a jar
     */
    public static String getJarExecPath() {
        String path = codeSourcePath();
        return path.endsWith(".jar") ? path : "";
    }

    public static String getExecutablePath() {
        return EXECUTABLE_PATH;
    }

    /**
     * Gets the cache directory, used by the ZPEC and HYPR caches.
     *
     * @return The .cache directory below the install path
     */
    public static String getCacheDirectory() {
        return INSTALL_PATH + File.separator + ".cache";
    }

    /**
     * Gets the directory that rotated log files are moved to, creating it when it is missing. Like
     * the log itself, a directory that cannot be made is not reported.
     *
     * @return The logs directory below the install path
     */
    public static String getLogPath() {
        File logs = new File(INSTALL_PATH, "logs");
        logs.mkdirs();
        return logs.getPath();
    }

    public static String getNativePluginDirectory() {
        return NATIVE_PLUGIN_DIRECTORY;
    }

    /**
     * Tells whether colour codes are written to the console: not when --colorless is given,
     * otherwise when colour is forced on or the output is an interactive terminal.
     *
     * @return True when console effects are coloured
     */
    public static boolean getUseColorProperty() {
        return !FORCE_DISABLE_COLOUR && (USE_COLOR || ZPEHelperFunctions.isTerminal());
    }

    public static boolean getUseJitProperty() {
        return USE_JIT;
    }

    public static int getErrorLevelProperty() {
        return ERROR_LEVEL;
    }

    /**
     * Tells whether errors are only printed rather than thrown: true below the exception error
     * level.
     *
     * @return True when ERROR_LEVEL is below ZPE.ERROR_EXCEPTION_LEVEL
     */
    public static boolean getSuppressErrorsProperty() {
        return ERROR_LEVEL < ZPE.ERROR_EXCEPTION_LEVEL;
    }

    public static boolean useSandbox() {
        return USE_SANDBOX;
    }

    public static boolean isLockedDown() {
        return LOCKDOWN;
    }

    /**
     * Gets the chat model for the AI assistant.
     *
     * @return CHATGPT_MODEL, or the default model when it is not set
     */
    public static String getChatGPTModel() {
        return CHATGPT_MODEL == null || CHATGPT_MODEL.isEmpty() ? "gpt-4o-mini" : CHATGPT_MODEL;
    }

    public static boolean getOptionBase1Property() {
        return OPTION_BASE_1;
    }

    public static boolean getIndexSafetyProperty() {
        return INDEX_SAFETY;
    }

    public static void setToInteractive(boolean interactive) {
        INTERACTIVE = interactive;
    }

    public static String getServerMessageProperty() {
        return SERVER_MESSAGE;
    }

    public static boolean getAllowServerCommandsProperty() {
        return ALLOW_SERVER_COMMANDS;
    }

    public static int getUserDefinedPermissionLevelProperty() {
        return USER_DEFINED_PERMISSION_LEVEL;
    }

    /**
     * Sets the script being run and its folder.
     *
     * @param script The script file
     */
    public static void setScriptPath(File script) {
        SCRIPT_PATH = script;
        SCRIPT_DIRECTORY = script.getParent();
    }

    public static ZPEPredefinedFunctionDispatcher getBuiltInCommands() { return YASSPredefinedFunctions.getDispatcher(); }
    /** The YASS names of the built-in objects, less those in DISABLED_OBJECTS. */
    public static String[] getBuiltInStructuresNames() {
        return ZPERuntimeEnvironment.registeredObjectNames();
    }

    /** True when a built-in object of that name exists and is not disabled. */
    public static boolean hasBuiltInStructure(String name) {
        return Arrays.asList(getBuiltInStructuresNames()).contains(name);
    }
}
