/*
 * Prepares the install folder and loads its configuration into static fields on ZPEInstance.
 * loadSettings is the entry point and first calls makeConfigurationDirectories. That method
 * creates missing folders, moves legacy .jar plugins into the plugin folder, and writes default
 * properties, settings, constants and aliases files when their names are absent from the install
 * folder. loadSettings then calls loadProperties, which reads the lockdown flag once, reads the
 * main properties and compiler constants, and caches the properties in
 * ZPEInstance.MAIN_PROPERTIES. Each setting is copied into a ZPEInstance field with a per-key
 * default, and an optional prepend source file is compiled.
 */
package solnotra.zpe.core;

import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.exceptions.ZPERuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * All members are static, so the two flags below are shared by every caller in the process rather
 * than per object.
 */
class ZPEStartup {
    /**
     * Set only on the last line of loadSettings, so it stays false when loadSettings returns early
     * because no main properties could be read.
     */
    static boolean loadedSettings = false;
    /**
     * Makes the lockdown file read happen on the first loadProperties call only; later calls keep
     * the LOCKDOWN value set then, even if the file has since changed.
     */
    private static boolean lockdown_checked = false;

    /**
     * Returns the cached ZPEInstance.MAIN_PROPERTIES when set, otherwise reads CONFIGURATION_PATH
     * and the constants file. The result can be null when the read fails, and a later call will
     * then try both reads again.
     */
    static Properties loadProperties() {

        // LOCKDOWN becomes true only when the platform lockdown file exists, can be read, and has
        // a lockdown value of exactly "true". A missing file, a missing key, an IOException or
        // text such as "True" all give false.
        if (!lockdown_checked) {
            File lockdown_file = ZPEHelperFunctions.getPlatformSpecificLockdownFile();
            if (lockdown_file.exists()) {
                try {
                    Properties props = HelperFunctions.readProperties(lockdown_file.getAbsolutePath());
                    if (props.containsKey("lockdown")) {
                        ZPEInstance.LOCKDOWN = props.getProperty("lockdown").equals("true");
                    } else {
                        ZPEInstance.LOCKDOWN = false;
                    }
                } catch (IOException e) {
                    ZPEInstance.LOCKDOWN = false;
                }
            } else {
                ZPEInstance.LOCKDOWN = false;
            }
            lockdown_checked = true;
        }

        // The lockdown check above runs before this early return, so it still happens on the first
        // call even when properties were set by other code.
        if (ZPEInstance.MAIN_PROPERTIES != null) {
            return ZPEInstance.MAIN_PROPERTIES;
        }

        String filename = ZPEInstance.CONFIGURATION_PATH;

        try {
            ZPEInstance.MAIN_PROPERTIES = HelperFunctions.readProperties(filename);
        } catch (Exception e) {
            //Suppressed so that this is initialised to null as opposed to throwing an error
        }
        // Constants are read only on a call that also reads the properties file, so they are
        // cached alongside it. readConstants handles its own IOException, and this catch leaves
        // CONSTANTS at its earlier value when a ZPERuntimeException escapes.
        try {
            ZPEInstance.CONSTANTS = readConstants();
        } catch (ZPERuntimeException e) {
            //Suppressed so that this is initialised to null as opposed to throwing an error
        }

        return ZPEInstance.MAIN_PROPERTIES;
    }

    /**
     * Builds the compiler constant table from the file at CONSTANTS_PATH. Each key ending in
     * ".value" names a constant whose id is the key without that suffix, and the matching ".type"
     * key gives its type code. For example, "PI.value" and "PI.type"="6" become an entry PI
     * holding the value text with type 6.
     */
    static Map<String, YASSCompiler.CompilerConstant> readConstants() throws ZPERuntimeException {
        Map<String, YASSCompiler.CompilerConstant> constants = new HashMap<>();

        try {
            File constants_file = new File(ZPEInstance.CONSTANTS_PATH);
            if (constants_file.exists()) {
                Properties properties = HelperFunctions.readProperties(constants_file.getAbsolutePath());

                for (String key : properties.stringPropertyNames()) {
                    // ".type" keys are only read through their matching ".value" key, so a ".type"
                    // entry with no ".value" partner adds nothing.
                    if (key.endsWith(".value")) {
                        String id = key.substring(0, key.length() - ".value".length());
                        String value = properties.getProperty(key);
                        // Without a ".type" key, the fallback is the text of the code 118, which
                        // stringToInteger turns back into that number. The byte cast keeps only
                        // the low eight bits, so a stored type of 262 becomes 6.
                        byte type = (byte) HelperFunctions.stringToInteger(
                                properties.getProperty(id + ".type", Byte.toString((byte) 118)));
                        constants.put(id, new YASSCompiler.CompilerConstant(value, type));
                    }
                }
            }
        } catch (IOException e) {
            // Read errors are logged rather than thrown, so startup continues with only the
            // version entries added below.
            ZPE.log(e.getMessage());
        }

        // Add special constants
        constants.put(
                "ZPE_VERSION_MAJOR",
                new YASSCompiler.CompilerConstant(ZPE.VERSION_NUMBER_MAJOR, (byte) 8)
        );
        // These version entries are put after the file entries, so a constant with one of these
        // ids in the constants file is overwritten by the built-in value.
        constants.put(
                "ZPE_VERSION_MINOR",
                new YASSCompiler.CompilerConstant(ZPE.VERSION_NUMBER_MINOR, (byte) 8)
        );
        constants.put(
                "ZPE_VERSION_BUILD",
                new YASSCompiler.CompilerConstant(""+ZPE.getBuildVersion(), (byte) 8)
        );
        constants.put(
                "ZPE_CLI_VERSION",
                new YASSCompiler.CompilerConstant(ZPE.CLI_VERSION_NUMBER, (byte) 8)
        );

        return constants;
    }

    /**
     * Creates a settings object with two separately generated 256-length random words as serial
     * and unique ids, and writes it to BASE_SETTINGS_PATH with Java object serialization. Reading
     * it back needs a compatible ZPESettingsFile class.
     */
    static void createDefaultSettingsFile() {
        ZPESettingsFile f = new ZPESettingsFile();
        f.serialID = ZPEHelperFunctions.generateRandomWord(256);
        f.uniqueID = ZPEHelperFunctions.generateRandomWord(256);

        try {
            // Any IOException while opening or writing is only logged, so callers get no signal
            // and the settings file may be absent or incomplete.
            FileOutputStream fileOutput = new FileOutputStream(ZPEInstance.BASE_SETTINGS_PATH);
            ObjectOutputStream oos = new ObjectOutputStream(fileOutput);
            oos.writeObject(f);
            oos.close();
        } catch (IOException e) {
            ZPE.log(e.getMessage());
        }
    }

    /**
     * Stores one constant in the two-key layout readConstants expects: id.value holds the text and
     * id.type holds the type code as a decimal string, so PI gives "PI.value" and "PI.type"="6".
     */
    private static void addConstant(Properties constants, String id, String value, byte type) {
        constants.setProperty(id + ".value", value);
        constants.setProperty(id + ".type", Byte.toString(type));
    }

    /**
     * Writes the default constants file. Doubles are stored as Double.toString text, so 299792458
     * is written as "2.99792458E8", and INFINITY is stored as the integer text 2147483647 with a
     * different type code.
     */
    static void writeDefaultConstants() {
        Properties constants = new Properties();
        addConstant(constants, "EPSILON", Double.toString(2.220446049250313e-16), (byte) 6);
        addConstant(constants, "PI", Double.toString(Math.PI), (byte) 6);
        addConstant(constants, "PLANCK", Double.toString(6.62606957E-34), (byte) 6);
        addConstant(constants, "LIGHT_SPEED", Double.toString(299792458), (byte) 6);
        addConstant(constants, "COULOMB_CONSTANT", Double.toString(8.987551787E09), (byte) 6);
        addConstant(constants, "EULER_NUMBER", Double.toString(2.7182818285), (byte) 6);
        addConstant(constants, "GRAVITATIONAL_CONSTANT", Double.toString(6.67408e-11), (byte) 6);
        addConstant(constants, "ATOMIC_MASS", Double.toString(1.6605390666e-27), (byte) 6);
        addConstant(constants, "GOLDEN_RATIO", Double.toString(1.618033988749895), (byte) 6);
        addConstant(constants, "INFINITY", Integer.toString(Integer.MAX_VALUE), (byte) 5);

        // On failure only a message on standard error is printed; readConstants then finds no file
        // and returns just the version entries.
        try {
            HelperFunctions.saveProperties(constants, ZPEInstance.CONSTANTS_PATH, "ZPE compiler constants.");
        } catch (Exception e) {
            System.err.println("Could not write default constants.");
        }
    }

    /**
     * Writes a table mapping short alias names to full internal function names into
     * aliases.properties under INSTALL_PATH. Many aliases share one target; for example, "sqrt"
     * maps to "square_root" and "flr", "pessimistic" and "round_down" all map to "floor". Because
     * keys go into a Properties map, a key put twice would keep only its later target.
     */
    static void writeDefaultAliases() {
        Properties aliases = new Properties();
        aliases.put("bye_bye", "exit");
        aliases.put("new_line", "std_new_line");
        aliases.put("print_error", "std_err");
        aliases.put("echo", "std_out");
        aliases.put("get_input", "std_in");
        aliases.put("input", "std_in");
        aliases.put("get_type", "type");
        aliases.put("deserialize", "deserialise");

        //basic mathematical functions
        aliases.put("sin", "sine");
        aliases.put("cos", "cosine");
        aliases.put("tan", "tangent");
        aliases.put("abs", "absolute_value");
        aliases.put("sqrt", "square_root");
        aliases.put("cbrt", "cube_root");
        aliases.put("flr", "floor");
        aliases.put("pessimistic", "floor");
        aliases.put("ceil", "ceiling");
        aliases.put("optimistic", "ceiling");
        aliases.put("int", "value");

        //basic string functions
        aliases.put("int_to_char", "integer_to_character");
        aliases.put("char_to_int", "character_to_integer");
        aliases.put("get_char_at", "string_get_character_at");
        aliases.put("char_at", "string_get_character_at");
        aliases.put("str_len", "string_get_length");
        aliases.put("str_count_occurrences", "string_count_occurrences");
        aliases.put("str_contains", "string_contains");
        aliases.put("str_split", "string_split");
        aliases.put("str_splice", "string_splice");
        aliases.put("str_divide", "string_divide");
        aliases.put("str_find", "string_find_occurrences");
        aliases.put("str_substring", "string_substring");
        aliases.put("str_lcase", "string_to_lowercase");
        aliases.put("str_ucase", "string_to_uppercase");
        aliases.put("str_replace", "string_replace");
        aliases.put("str_starts_with", "string_starts_with");
        aliases.put("str_ends_with", "string_ends_with");
        aliases.put("str_cut", "string_cut");
        aliases.put("str_trim", "string_trim");
        aliases.put("str_trim_start", "string_trim_start");
        aliases.put("str_trim_end", "string_trim_end");
        aliases.put("str_matches", "string_matches");
        aliases.put("str_to_date", "string_to_date");
        aliases.put("str_is_numeric", "string_is_numeric");
        aliases.put("is_numeric", "string_is_numeric");
        aliases.put("str_concatenate", "string_concatenate");
        aliases.put("str_is_lcase", "string_is_lowercase");
        aliases.put("str_is_ucase", "string_is_uppercase");
        aliases.put("str_text_compare", "string_text_compare");

        // basic speech/sound functions
        aliases.put("say", "speak");

        // basic directory functions
        aliases.put("dir_exists", "directory_exists");
        aliases.put("dir_list", "directory_list_files");
        aliases.put("mkdir", "directory_create");

        // basic file functions
        aliases.put("fexists", "file_exists");
        aliases.put("fsize", "file_size");
        aliases.put("fname", "file_get_name");
        aliases.put("fopen", "file_open");
        aliases.put("fcopy", "file_copy");
        aliases.put("fdelete", "file_delete");
        aliases.put("is_dir", "is_directory");
        aliases.put("zip", "file_zip");
        aliases.put("unzip", "file_unzip");

        // basic list functions
        aliases.put("list_add", "list_add_element");
        aliases.put("list_remove", "list_remove_element");
        aliases.put("list_get_at", "list_get_at_index");
        aliases.put("list_index_of", "list_get_index_of");
        aliases.put("list_insert_at", "list_insert_at_index");
        aliases.put("list_set_at", "list_set_at_index");
        aliases.put("array_get_data_type", "list_get_data_type");
        aliases.put("pop", "list_pop");

        // other functions
        aliases.put("clamp", "limit_real");
        aliases.put("to_json", "json_encode");

        aliases.put("parse_csv", "csv_decode");
        aliases.put("parse_json", "json_decode");
        aliases.put("parse_xml", "xml_decode");

        aliases.put("sleep", "wait");
        aliases.put("timestamp", "time");
        aliases.put("get_time", "time");

        aliases.put("hostname", "get_hostname");
        aliases.put("ip_address", "get_ip_address");

        aliases.put("println", "std_out");
        aliases.put("print_warn", "print_warning");
        aliases.put("print_log", "write_log");
        aliases.put("ls", "directory_list_files");
        aliases.put("dir_create", "directory_create");
        aliases.put("dir_files", "directory_list_files");

        aliases.put("touch", "file_touch");
        aliases.put("fpath", "file_get_path");
        aliases.put("fparent", "file_get_parent_path");
        aliases.put("fbytes", "file_get_bytes");
        aliases.put("read_file", "file_get_contents");
        aliases.put("write_file", "file_put_contents");
        aliases.put("create_temp", "create_temporary_file");

        aliases.put("ln", "log");
        aliases.put("round_down", "floor");
        aliases.put("round_up", "ceiling");
        aliases.put("rand", "random_number");
        aliases.put("rnd", "random_number");
        // deg_sin, deg_cos and deg_tan resolve to the same names as sin, cos and tan; the alias
        // table holds only names, so it carries no argument conversion.
        aliases.put("deg_sin", "sine");
        aliases.put("deg_cos", "cosine");
        aliases.put("deg_tan", "tangent");
        aliases.put("signum", "sign");
        aliases.put("absval", "absolute_value");
        aliases.put("limit", "limit_real");

        aliases.put("len", "string_get_length");
        aliases.put("substr", "string_get_substring");
        aliases.put("lower", "string_to_lowercase");
        aliases.put("upper", "string_to_uppercase");
        aliases.put("trim", "string_trim");
        aliases.put("starts_with", "string_starts_with");
        aliases.put("ends_with", "string_ends_with");
        aliases.put("contains", "string_contains");
        aliases.put("split", "string_split");
        aliases.put("concat", "string_concatenate");
        aliases.put("replace", "string_replace");
        aliases.put("compare", "string_compare");
        aliases.put("trim_start", "string_trim_start");
        aliases.put("trim_end", "string_trim_end");
        aliases.put("text_compare", "string_text_compare");

        aliases.put("alphabet", "generate_alphabet");
        aliases.put("randstr", "generate_random_string");

        // list function aliases
        aliases.put("push", "list_add_element");
        aliases.put("enqueue", "list_add_element");
        aliases.put("dequeue", "list_dequeue");
        aliases.put("pop_front", "list_dequeue");
        aliases.put("clear", "list_remove_all");
        aliases.put("count", "list_get_length");
        aliases.put("shuffle", "list_shuffle");
        aliases.put("reverse", "list_reverse");
        aliases.put("sort", "list_sort");
        aliases.put("join", "list_join");
        aliases.put("slice", "list_slice");
        aliases.put("combine", "list_combine");
        aliases.put("compose", "list_compose");
        aliases.put("list_append", "list_add_element");
        aliases.put("append", "list_add_element");

        // map function aliases
        aliases.put("map_keys",  "map_get_keys");
        aliases.put("map_set", "map_put");
        aliases.put("map_remove_key", "map_remove");
        aliases.put("dict", "list_to_map");
        aliases.put("keys", "map_get_keys");

        // data format function aliases
        aliases.put("decode_json", "json_decode");
        aliases.put("encode_json", "json_encode");
        aliases.put("decode_xml", "xml_decode");
        aliases.put("encode_csv", "csv_encode");
        aliases.put("decode_csv", "csv_decode");
        aliases.put("toml_read", "toml_decode");
        aliases.put("ini_read", "ini_decode");
        aliases.put("xml_read", "xml_decode");
        aliases.put("ics_write", "ics_encode");
        aliases.put("csv_read", "csv_decode");
        aliases.put("csv_write", "csv_encode");

        // now some cryptographic and encryption functions
        aliases.put("encrypt", "aes_encrypt");
        aliases.put("decrypt", "aes_decrypt");
        aliases.put("sha", "sha256");
        aliases.put("hash", "sha256");
        aliases.put("base64enc", "base64_encode");
        aliases.put("base64dec", "base64_decode");

        // some plugin functions
        aliases.put("func_help", "get_function_information");
        aliases.put("plugins", "list_plugins");
        aliases.put("libs", "list_libraries");

        aliases.put("cache_list", "list_cache_values");
        aliases.put("cache_read", "read_cache_value");
        aliases.put("cache_write", "write_cache_value");

        // some meta functions
        aliases.put("functions", "list_zpe_functions");
        aliases.put("aliases", "list_zpe_aliases");

        // The file name here must match the "aliases.properties" entry that
        // makeConfigurationDirectories looks for when deciding whether to call this method.
        try {
            HelperFunctions.saveProperties(aliases, ZPEInstance.INSTALL_PATH + "/aliases.properties",
                    "This is a list of internal function aliases.");
        } catch (Exception e) {
            ZPE.printError("Aliases could not be saved correctly.");
        }
    }

    /**
     * Creates INSTALL_PATH if needed and writes the full default property set to
     * CONFIGURATION_PATH. makeConfigurationDirectories calls it only when no zpe.properties entry
     * exists in the install folder, so an existing file is not replaced through that path.
     */
    static void writeDefaultProperties() {
        Properties prop = new Properties();

        File f = new File(ZPEInstance.INSTALL_PATH);

        System.out.println("Creating directory " + ZPEInstance.INSTALL_PATH + ".");
        // A failed mkdirs is only logged; the save below may then fail and is reported by its own
        // catch.
        if (!f.exists() && !f.mkdirs()) {
            ZPE.log("Properties folders `" + f.getAbsoluteFile() + "` could not be created in ZPEStartup");
        }

        System.out.println("No properties file found. Setting to defaults.");

        prop.setProperty("ALLOW_COMPILER_INCLUDES", "true");
        prop.setProperty("SHOW_COMPLETE_MESSAGES", "false");
        prop.setProperty("ERROR_LEVEL", "2");
        prop.setProperty("DEFAULT_PERMISSION_LEVEL", "3");
        // "-" is the value loadSettings treats as no fixed permission level; any other value sets
        // and locks the level.
        prop.setProperty("PERMISSION_LEVEL", "-");
        prop.setProperty("CASE_INSENSITIVE_COMPILE", "false");
        prop.setProperty("SHORT_CIRCUIT_EVALUATION", "true");
        prop.setProperty("FORCE_CLI_COLOUR", "false");
        // These lists are separated by semicolons with a trailing one. loadSettings splits on ";"
        // and String.split drops trailing empty strings, so this value yields exactly three
        // function names.
        prop.setProperty("DISABLED_FUNCTIONS", "shutdown;get_unique_id;update_zpe;");
        prop.setProperty("DISABLED_MODULES", "Input;");

        prop.setProperty("SERVER_AUTO_UPDATE", "false");
        prop.setProperty("SERVER_MESSAGE", "Welcome to ZPE Remote.");
        prop.setProperty("ALLOW_SERVER_COMMANDS", "true");

        prop.setProperty("USE_JIT", "false");
        prop.setProperty("USE_CAMEL_CASE", "false");
        prop.setProperty("INDEX_SAFETY", "false");
        prop.setProperty("ALLOW_SHORT_IFS", "true");
        prop.setProperty("OPTION_BASE_1", "false");
        prop.setProperty("ALLOW_UNBOUND_VARIABLES", "true");

        // On a Mac the document root is the Sites folder in the user's home; elsewhere it is
        // public_html, which is also the fallback loadSettings uses when the key is missing.
        if (HelperFunctions.isMac()) {
            prop.setProperty("DOCUMENT_ROOT", System.getProperty("user.home") + "/Sites/");
        } else {
            prop.setProperty("DOCUMENT_ROOT", System.getProperty("user.home") + "/public_html/");
        }
        prop.setProperty("ONLINE_PATH", "https://online.zpe.example");
        prop.setProperty("ZULE_PATH", "https://zpe.example/zule");
        prop.setProperty("UPDATE_PATH", "https://www.zpe-project.example/projects/zpe/version.php?verbose=true");
        prop.setProperty("FEEDBACK_PATH", "https://www.site.example/assets/actions/send_email.php/?sending_by_get=true");

        prop.setProperty("USE_SANDBOX", "true");
        // "-" here means no auto prepend file, which is the same check loadSettings makes before
        // compiling one.
        prop.setProperty("AUTO_PREPEND_PATH", "-");
        prop.setProperty("REQUIRE_EXPLICIT_VARIABLE_DECLARATION", "false");
        prop.setProperty("ALWAYS_BEAUTIFY_OUTPUT", "false");
        prop.setProperty("USE_ZPEC", "true");
        prop.setProperty("USE_FILE_CACHE", "true");
        prop.setProperty("ALWAYS_BEAUTIFY_OUTPUT", "false");

        prop.setProperty("CHATGPT_URL", "https://api.openai.com/v1/chat/completions");
        prop.setProperty("CHATGPT_KEY", "");
        prop.setProperty("CHATGPT_MODEL", "gpt-4o-mini");

        prop.setProperty("QUICK_COMMAND_COLOR", "#ff6600");

        try {
            // A save failure is logged and reported but not rethrown, so loadProperties may later
            // find no file and return null.
            HelperFunctions.saveProperties(prop, ZPEInstance.CONFIGURATION_PATH,
                    "This is a list of ZPE properties and can be modified to change ZPE settings.");
        } catch (Exception e) {
            ZPE.log(e.getMessage());
            ZPE.printError("Startup properties could not be saved correctly.");
        }
    }


    /**
     * Loads ZPE's properties into memory.
     */
    static void loadSettings() {
        // Folder and default file creation must come first so that a fresh install has a
        // zpe.properties file before loadProperties tries to read it.
        makeConfigurationDirectories();

        Properties main_properties = loadProperties();

        if (main_properties == null) {
            //if this happens, there is an issue
            return;
        }

        // Boolean settings here match the exact lowercase text "true", so "TRUE" or "yes" give
        // false. Each getProperty default applies only when the key is absent, not when its value
        // is invalid.
        ZPEInstance.ALLOW_COMPILER_INCLUDES = main_properties.getProperty("ALLOW_COMPILER_INCLUDES", "true")
                .equals("true");
        ZPEInstance.SHOW_COMPLETE_MESSAGES = main_properties.getProperty("SHOW_COMPLETE_MESSAGES", "false")
                .equals("true");

        // The value is parsed by stringToInteger, so how non-numeric text is handled depends on
        // that helper.
        ZPEInstance.ERROR_LEVEL = HelperFunctions.stringToInteger(main_properties.getProperty("ERROR_LEVEL", "2"));
        ZPEInstance.CASE_INSENSITIVE = main_properties.getProperty("CASE_INSENSITIVE_COMPILE", "").equals("true");

        ZPEInstance.USE_COLOR = main_properties.getProperty("FORCE_CLI_COLOUR", "false").equals("true");
        // Arrays.asList returns a fixed-size list backed by the split array, so code that tries to
        // add to or remove from these disabled lists will get UnsupportedOperationException.
        ZPEInstance.DISABLED_FUNCTIONS = Arrays.asList(main_properties.getProperty("DISABLED_FUNCTIONS", "").split(";"));
        ZPEInstance.DISABLED_MODULES = Arrays.asList(main_properties.getProperty("DISABLED_MODULES", "").split(";"));
        ZPEInstance.DISABLED_OBJECTS = Arrays.asList(main_properties.getProperty("DISABLED_OBJECTS", "").split(";"));
        ZPEInstance.INDEX_SAFETY = main_properties.getProperty("INDEX_SAFETY", "false").equals("true");
        ZPEInstance.ALLOW_SHORT_IFS = main_properties.getProperty("ALLOW_SHORT_IFS", "true").equals("true");
        ZPEInstance.DOCUMENT_ROOT = main_properties.getProperty("DOCUMENT_ROOT",
                System.getProperty("user.home") + "/public_html/");

        // DEFAULT_PERMISSION_LEVEL fills this field first; the PERMISSION_LEVEL check further down
        // may replace it and lock it.
        ZPEInstance.USER_DEFINED_PERMISSION_LEVEL = HelperFunctions
                .stringToInteger(main_properties.getProperty("DEFAULT_PERMISSION_LEVEL", "3"));

        ZPEInstance.SERVER_AUTO_UPDATE = main_properties.getProperty("SERVER_AUTO_UPDATE", "false").equals("true");
        ZPEInstance.SERVER_MESSAGE = main_properties.getProperty("SERVER_MESSAGE", "Welcome to ZPE Remote.");
        ZPEInstance.ALLOW_SERVER_COMMANDS = main_properties.getProperty("ALLOW_SERVER_COMMANDS", "true").equals("true");
        ZPEInstance.USE_CAMEL_CASE = main_properties.getProperty("USE_CAMEL_CASE", "false").equals("true");
        ZPEInstance.OPTION_BASE_1 = main_properties.getProperty("OPTION_BASE_1", "false").equals("true");
        ZPEInstance.ALLOW_UNBOUND_VARIABLES = main_properties.getProperty("ALLOW_UNBOUND_VARIABLES", "true")
                .equals("true");

        // writeDefaultProperties does not write GUI_START, so it stays 0 unless the key is added
        // to the file by hand.
        ZPEInstance.GUI_START = HelperFunctions.stringToInteger(main_properties.getProperty("GUI_START", "0"));

        ZPEInstance.ONLINE_PATH = main_properties.getProperty("ONLINE_PATH", "https://online.zpe.example");
        ZPEInstance.ZULE_PATH = main_properties.getProperty("ZULE_PATH", "https://zpe.example/zule");
        ZPEInstance.UPDATE_PATH = main_properties.getProperty("UPDATE_PATH",
                "https://www.zpe-project.example/projects/zpe/version.php?verbose=true");
        ZPEInstance.FEEDBACK_PATH = main_properties.getProperty("FEEDBACK_PATH",
                "https://www.site.example/assets/actions/send_email.php/?sending_by_get=true");
        ZPEInstance.USE_SANDBOX = main_properties.getProperty("USE_SANDBOX", "true").equals("true");
        ZPEInstance.USE_ZPEC = main_properties.getProperty("USE_ZPEC", "true").equals("true");

        // The performance cache is created here, once per loadSettings call, and only when
        // USE_ZPEC is true; the setting's default is true when the key is missing.
        if (ZPEInstance.USE_ZPEC) {
            ZPEPerformanceEnhancedCache.createPECache();
        }

        // The "true" default applies only to a missing key; a file produced by
        // writeDefaultProperties contains "false", so JIT stays off for it.
        ZPEInstance.USE_JIT = main_properties.getProperty("USE_JIT", "true").equals("true");
        ZPEInstance.USE_FILE_CACHE = main_properties.getProperty("USE_FILE_CACHE", "true").equals("true");

        ZPEInstance.REQUIRE_EXPLICIT_VARIABLE_DECLARATION = main_properties
                .getProperty("REQUIRE_EXPLICIT_VARIABLE_DECLARATION", "false").equals("true");
        ZPEInstance.ALWAYS_BEAUTIFY_OUTPUT = main_properties.getProperty("ALWAYS_BEAUTIFY_OUTPUT", "false").equals("true");

        // These three settings default to null, so they are null when their keys are missing, and
        // any code using them must allow for that.
        ZPEInstance.CHATGPT_URL = main_properties.getProperty("CHATGPT_URL", null);
        ZPEInstance.CHATGPT_KEY = main_properties.getProperty("CHATGPT_KEY", null);
        ZPEInstance.CHATGPT_MODEL = main_properties.getProperty("CHATGPT_MODEL", null);

        // For example, PERMISSION_LEVEL=5 sets USER_DEFINED_PERMISSION_LEVEL to 5 and
        // PERMISSION_LEVEL_LOCKED to true. A value of "-" or a missing key leaves the default
        // level and does not reset the lock to false.
        if (!main_properties.getProperty("PERMISSION_LEVEL", "-").equals("-")) {
            // this means a specific permission level has been set in the startup file
            ZPEInstance.USER_DEFINED_PERMISSION_LEVEL = HelperFunctions
                    .stringToInteger(main_properties.getProperty("PERMISSION_LEVEL", "3"));
            ZPEInstance.PERMISSION_LEVEL_LOCKED = true;
        }

        ZPEInstance.QUICK_COMAMND_COLOR = main_properties.getProperty("QUICK_COMMAND_COLOR", "#ff6600");

        // A message starting with "file//" names a file under INSTALL_PATH: the six-character
        // prefix is removed and the rest is appended directly. For example, "file///motd.txt"
        // reads INSTALL_PATH + "/motd.txt". If that file does not exist, the raw "file//..." text
        // stays as the message; a read error falls back to the default welcome text.
        if (ZPEInstance.SERVER_MESSAGE.startsWith("file//")) {
            // this means the server message is in a file
            String f = ZPEInstance.INSTALL_PATH + ZPEInstance.SERVER_MESSAGE.substring(6);
            File fi = new File(new File(f).getAbsolutePath());

            if (fi.exists()) {
                try {
                    ZPEInstance.SERVER_MESSAGE = FileHelperFunctions.readFileAsString(f);
                } catch (Exception e) {
                    ZPEInstance.SERVER_MESSAGE = "Welcome to ZPE Remote.";
                }
            }
        }

        // Any value other than "-" is taken as the path of a source file that is compiled once
        // here and kept in ZPEInstance.AUTO_PREPEND.
        if (!main_properties.getProperty("AUTO_PREPEND_PATH", "-").equals("-")) {
            // this means the auto prepend can be used
            File prepend = new File(main_properties.getProperty("AUTO_PREPEND_PATH", "-"));

            if (prepend.exists()) {
                try {
                    // AUTO_PREPEND is set to an empty node before compiling, so if compilation
                    // throws, it is left as that empty node rather than its earlier value.
                    ZPEInstance.AUTO_PREPEND = new IAST();
                    YASSCompiler c = new YASSCompiler();
                    IAST temp = c.compile(FileHelperFunctions.readFileAsString(prepend.getAbsolutePath()));
                    IAST current;
                    current = temp;
                    // Walks the compiled node chain by looking one node ahead, and unlinks the
                    // first main or start procedure by pointing current.next past it. The head
                    // node itself is never tested, and the break stops after one removal, so any
                    // later matching procedures stay in the chain.
                    for (; current.next != null; current = current.next) {
                        // type 12 is a procedure definition
                        if (current.next.type == 12
                                && (current.next.id.equals("main") || current.next.id.equals("start"))) {
                            // this means its a start point
                            current.next = current.next.next;

                            break;
                        }
                    }

                    ZPEInstance.AUTO_PREPEND = temp;
                } catch (Exception e) {
                    System.err.println("File " + ZPEInstance.INSTALL_PATH + "/prepend.yass could not be successfully prepended.");
                }
            }
        }

        // Reached only after the main properties were present, whatever happened to the prepend
        // step.
        loadedSettings = true;
    }

    /**
     * Existence is judged by entry names in the INSTALL_PATH listing, taken once before anything
     * is created, while folders are created at the ZPEInstance path fields. An entry that exists
     * stops both the mkdirs call and the default file write for that name.
     */
    static void makeConfigurationDirectories() {
        File installPath = new File(ZPEInstance.INSTALL_PATH);
        if (!installPath.exists() && !installPath.mkdirs()) {
            ZPE.log("Could not make the install path directory");
        }

        // File.list returns null when the path is not a readable directory; the empty set then
        // makes every entry count as missing, so all folders and default files are attempted.
        String[] installationEntries = installPath.list();
        Set<String> existingEntries = installationEntries == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(installationEntries));

        File tmpPath = new File(ZPEInstance.INSTALL_PATH + "/tmp");
        // The name check short-circuits before mkdirs, which avoids mkdirs returning false, and so
        // logging, for a folder that already exists.
        if (!existingEntries.contains("tmp") && !tmpPath.mkdirs()) {
            ZPE.log("Could not make the tmp directory");
        }

        File libs = new File(ZPEInstance.LIBRARY_IMPORT_DIRECTORY);
        if (!existingEntries.contains("libraries") && !libs.mkdirs()) {
            ZPE.log("Could not make the libs directory");
        }

        File transpilers = new File(ZPEInstance.TRANSPILERS_DIRECTORY);
        if (!existingEntries.contains("transpilers") && !transpilers.mkdirs()) {
            ZPE.log("Could not make the converts import directory");
        }

        File sandbox = new File(ZPEInstance.SANDBOX_DIR);
        if (!existingEntries.contains("sandbox") && !sandbox.mkdirs()) {
            ZPE.log("Could not make the sandbox directory");
        }

        File plugins = new File(ZPEInstance.PLUGIN_DIRECTORY);
        if (!existingEntries.contains("plugins") && !plugins.mkdirs()) {
            ZPE.log("Could not make the plugins directory");
        }
        File nativePlugins = new File(ZPEInstance.NATIVE_PLUGIN_DIRECTORY);
        if (!existingEntries.contains("native-plugins") && !nativePlugins.mkdirs()) {
            ZPE.log("Could not make the native plugins directory");
        }
        // Legacy plugins are files in the native plugin folder whose names end in ".jar" in any
        // letter case, lowercased with Locale.ROOT so the test does not depend on the system
        // locale. listFiles returns null when that folder is missing or unreadable, hence the null
        // check.
        File[] legacyJavaPlugins = nativePlugins.listFiles(file -> file.isFile()
                && file.getName().toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (legacyJavaPlugins != null) {
            for (File legacyPlugin : legacyJavaPlugins) {
                File destination = new File(plugins, legacyPlugin.getName());
                // A jar whose name already exists in the plugins folder is left where it is. A
                // failed move is logged and the loop goes on to the next file.
                if (!destination.exists()) {
                    try {
                        Files.move(legacyPlugin.toPath(), destination.toPath());
                    } catch (IOException exception) {
                        ZPE.log("Could not migrate plugin " + legacyPlugin.getName() + " to the plugins directory");
                    }
                }
            }
        }

        new File(ZPEInstance.CONFIGURATION_PATH);
        // Each default file is written only when its name is missing from the install listing, so
        // existing user-edited files are left as they are.
        if (!existingEntries.contains("zpe.properties")) {
            writeDefaultProperties();
        }

        new File(ZPEInstance.BASE_SETTINGS_PATH);
        if (!existingEntries.contains("zpe.settings")) {
            createDefaultSettingsFile();
        }

        // writeDefaultConstants saves to CONSTANTS_PATH, while the check uses the name
        // constants.properties in the install folder.
        if (!existingEntries.contains("constants.properties")) {
            writeDefaultConstants();
        }

        new File(ZPEInstance.INSTALL_PATH + "/aliases.properties");
        if (!existingEntries.contains("aliases.properties")) {
            writeDefaultAliases();
        }

        // The result of mkdirs is not checked here, so a failure to create the cache folder goes
        // unreported.
        File cache = new File(ZPEInstance.getCacheDirectory());
        if (!existingEntries.contains(".cache")) {
            cache.mkdirs();
        }
    }
}
