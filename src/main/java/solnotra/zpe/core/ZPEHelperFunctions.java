package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEArray;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEExpressionQuery;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEOrderedMap;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.core.variables.ZPEArrayVariable;
import solnotra.zpe.core.variables.ZPEListVariable;
import solnotra.zpe.core.variables.ZPEMapVariable;
import solnotra.zpe.core.variables.ZPENumberVariable;
import solnotra.zpe.core.variables.ZPEObjectVariable;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Map;

import org.jline.reader.LineReader;

/**
 * Helpers shared by the ZPE start-up, the command line and the runtime: console colour effects,
 * terminal checks, REPL history, install-path files and runtime type helpers.
 */
public class ZPEHelperFunctions {

    private static final String ANSI_RESET = "\u001B[0m";
    private static final String WORD_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Wraps text in an ANSI effect when colour is in use (ZPEInstance.getUseColorProperty).
     */
    private static String setConsoleEffect(String text, String code) {
        if (!ZPEInstance.getUseColorProperty()) {
            return text;
        }
        return "\u001B[" + code + "m" + text + ANSI_RESET;
    }

    public static String setConsoleEffectToRed(String text) {
        return setConsoleEffect(text, "31");
    }

    public static String setConsoleEffectToGreen(String text) {
        return setConsoleEffect(text, "32");
    }

    public static String setConsoleEffectToYellow(String text) {
        return setConsoleEffect(text, "33");
    }

    public static String setConsoleEffectToMagenta(String text) {
        return setConsoleEffect(text, "35");
    }

    public static String setConsoleEffectToCyan(String text) {
        return setConsoleEffect(text, "36");
    }

    public static String setConsoleEffectToItalic(String text) {
        return setConsoleEffect(text, "3");
    }

    /**
     * Clears the console screen and moves the cursor to the top left.
     */
    public static void clearScreen() {
        System.out.print("\u001B[H\u001B[2J");
        System.out.flush();
    }

    /**
     * Tells whether standard input and output are an interactive terminal.
     *
     * @return True when the process has a console that is a terminal
     */
    static boolean isTerminal() {
        Console console = System.console();
        if (console == null) {
            return false;
        }
        // From Java 22 on, System.console() may also be given when the streams are redirected;
        // Console.isTerminal tells the two apart there.
        try {
            return (Boolean) Console.class.getMethod("isTerminal").invoke(console);
        } catch (ReflectiveOperationException e) {
            return true;
        }
    }

    /**
     * Tells whether ZPE was started from a command line rather than from a desktop (for example by
     * opening the jar): true when there is a console or the TERM variable is set.
     *
     * @return True when started from a command line
     */
    public static boolean isTrulyCommandLine() {
        return isTerminal() || System.getenv("TERM") != null;
    }

    /**
     * Gets the path of ZPEX, the native build of ZPE, in the install path.
     *
     * @return The path of the zpex binary
     */
    public static String getBinaryPath() {
        return ZPEInstance.INSTALL_PATH + File.separator + "zpex";
    }

    /**
     * Gets the administrator lockdown file of this platform. It is outside the user's home so
     * that only an administrator can write it: %ProgramData%\ZPE\lockdown.properties on
     * Windows, /Library/Application Support/ZPE/lockdown.properties on macOS and
     * /etc/zpe/lockdown.properties elsewhere.
     *
     * @return The lockdown file, which need not exist
     */
    public static File getPlatformSpecificLockdownFile() {
        if (HelperFunctions.isWindows()) {
            String programData = System.getenv("ProgramData");
            return Paths.get(programData == null ? "C:\\ProgramData" : programData, "ZPE", "lockdown.properties").toFile();
        }
        if (HelperFunctions.isMac()) {
            return new File("/Library/Application Support/ZPE/lockdown.properties");
        }
        return new File("/etc/zpe/lockdown.properties");
    }

    /**
     * Generates a random word of letters and digits from a secure random source.
     *
     * @param length The number of characters
     * @return The word
     */
    public static String generateRandomWord(int length) {
        StringBuilder word = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            word.append(WORD_CHARACTERS.charAt(RANDOM.nextInt(WORD_CHARACTERS.length())));
        }
        return word.toString();
    }

    /**
     * Loads a history file from the install path into a line reader.
     *
     * @param reader The line reader
     * @param name The file name in the install path, such as history.txt
     */
    public static void readHistory(LineReader reader, String name) {
        reader.setVariable(LineReader.HISTORY_FILE, Paths.get(ZPEInstance.INSTALL_PATH, name));
        try {
            // A history is only bound to its reader's file once attached; attach loads it the
            // first time, and load reads it again when it was already attached.
            reader.getHistory().attach(reader);
            reader.getHistory().load();
        } catch (IOException e) {
            ZPE.log("Could not read the history file " + name + ": " + e.getMessage());
        }
    }

    /**
     * Saves the history of a line reader to a file in the install path. The history must have
     * been read with readHistory (or the reader used) first.
     *
     * @param reader The line reader
     * @param name The file name in the install path, such as history.txt
     */
    public static void saveHistory(LineReader reader, String name) {
        reader.setVariable(LineReader.HISTORY_FILE, Paths.get(ZPEInstance.INSTALL_PATH, name));
        try {
            reader.getHistory().save();
        } catch (IOException e) {
            ZPE.log("Could not save the history file " + name + ": " + e.getMessage());
        }
    }

    public static String processDescriptionToHtml(String entry) { return YASSPredefinedFunctions.manualEntryToHtml(entry); }
    /**
     * Cleans up the white space of code: line ends become \n, trailing white space goes, runs of
     * blank lines become one, and the code ends with one line end.
     *
     * @param code The code
     * @return The cleaned code
     */
    public static String beautifyCode(String code) {
        StringBuilder out = new StringBuilder();
        boolean blank = false;
        for (String line : code.split("\\R")) {
            String trimmed = line.stripTrailing();
            if (trimmed.isEmpty()) {
                blank = out.length() > 0;
                continue;
            }
            if (blank) {
                out.append('\n');
                blank = false;
            }
            out.append(trimmed).append('\n');
        }
        return out.toString();
    }

    /**
     * The rules of YASS that the editor's AI assistant sends with every request, so the reply is
     * code that compiles.
     */
    public static String getAIRules() {
        return """
                Rules:
                - Reply with YASS code only: no explanations and no Markdown code fences.
                - The program starts in `function main()` ... `end function`; functions return with `return`.
                - Variables start with `$`, for example `$total = 0`; strings use double quotes and join with `&`.
                - Blocks end with their keyword: `if (...)` / `else` / `end if`, `while (...)` / `end while`,
                  `for ($i = 0 to 10)` (10 excluded) / `end for`, `for each ($list as $item)` / `end for`.
                - Lists are written `[1, 2, 3]` and maps `["key" => "value"]`; `print(...)` writes a line.
                - Comments start with `//`; use only built-in functions of YASS.
                """;
    }

    /**
     * Decodes a query string or form body ({@code a=1&b=x+y}) into a map of strings: names and
     * values are URL-decoded, a name without {@code =} gets an empty value, a repeated name keeps
     * its last value. Null gives an empty map.
     */
    public static ZPEMap queryToMap(Object query) {
        ZPEMap map = new ZPEMap();
        for (String pair : query == null ? new String[0] : query.toString().split("&")) {
            int equals = pair.indexOf('=');
            String name = java.net.URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), java.nio.charset.StandardCharsets.UTF_8).trim();
            if (!name.isEmpty()) {
                map.put(name, java.net.URLDecoder.decode(equals < 0 ? "" : pair.substring(equals + 1), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    // ------------------------------------------------------------------------------------------
    // Runtime members: type checks and casts, typed variables, truthiness, variable listing.
    // ------------------------------------------------------------------------------------------

    /** A variable and the function that holds it, as listed by {@link #listAllVariables}. */
    public static class VariableInformation {
        public ZPEFunction func;
        public Object value;
    }

    /**
     * Creates a variable that only accepts values of a declared type.
     *
     * @throws ClassCastException when the value does not fit the type
     */
    public static ZPEVariable createTypedVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper parent, byte type) {
        return createTypedVariable(id, value, scope, parent, type, null);
    }

    /**
     * Creates a variable that only accepts values of a declared type; an object type name further
     * restricts objects to that structure and its subtypes.
     *
     * @throws ClassCastException when the value does not fit the type
     */
    public static ZPEVariable createTypedVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper parent, byte type, String objectTypeName) {
        switch (type) {
            case 120:
                return new ZPENumberVariable(id, (ZPENumber) value, scope, parent, type);
            case 122:
                return new ZPEListVariable(id, (ZPEList) value, scope, parent, type);
            case 123:
                return new ZPEMapVariable(id, (ZPEMap) value, scope, parent, type);
            case 125:
                return new ZPEObjectVariable(id, (ZPEObject) value, scope, parent, type, objectTypeName);
            default:
                if (value != null && type != 118 && type != -1 && !checkType(value, type)) {
                    throw new ClassCastException("Incorrect type " + typeByteToString((byte) getDataType(value)) + " for " + typeByteToString(type) + " variable " + id);
                }
                return new ZPEVariable(id, value, scope, parent, type);
        }
    }

    /** Creates a variable that accepts any of several types. */
    public static ZPEVariable createUnionVariable(String id, ZPEType value, int scope, ZPEFunction parent, byte[] types, String[] objectTypes) {
        String[] names = objectTypes == null ? new String[types.length] : java.util.Arrays.copyOf(objectTypes, types.length);
        return new ZPEUnionVariable(id, value, scope, parent, types, names);
    }

    /** Creates a fixed-length array variable. */
    public static ZPEVariable createArrayVariable(String id, ZPEType value, int scope, ZPEFunction parent, byte elementType, int length) {
        ZPEType array = value;
        if (value instanceof ZPEList && !(value instanceof ZPEArray)) {
            array = new ZPEArray((ZPEList) value);
        }
        return new ZPEArrayVariable(id, array, scope, parent, elementType, length);
    }

    /** The lower-case name of a type byte, as used in messages. */
    public static String typeByteToString(byte type) {
        switch (type) {
            case 119:
                return "string";
            case 120:
                return "number";
            case 121:
                return "boolean";
            case 122:
                return "list";
            case 123:
            case -28:
                return "map";
            case 12:
            case 124:
                return "function";
            case 125:
                return "object";
            case 110:
                return "record";
            case -4:
                return "null";
            case -3:
                return "undefined";
            default:
                return "mixed";
        }
    }

    /** Whether a value has a type (118 accepts anything, -4 only null). */
    public static boolean checkType(ZPEType value, byte type) {
        switch (type) {
            case 118:
                return true;
            case -4:
                return value == null;
            case -3:
                return value instanceof Undefined;
            case 119:
                return value instanceof ZPEString;
            case 120:
                return value instanceof ZPENumber;
            case 121:
                return value instanceof ZPEBoolean;
            case 122:
                return value instanceof ZPEList;
            case 123:
                return value instanceof ZPEMap;
            case -28:
                return value instanceof ZPEOrderedMap;
            case 12:
            case 124:
                return value instanceof ZPECallable;
            case 125:
                return value instanceof ZPEObject;
            default:
                return value != null && value.getTypeCode() == type;
        }
    }

    /** The type byte of a value (-4 for null). */
    public static int getDataType(ZPEType value) {
        return value == null ? -4 : value.getTypeCode();
    }

    /** The lower-case type name of a value. */
    public static String getTypeString(ZPEType value) {
        return typeByteToString((byte) getDataType(value));
    }

    /**
     * Converts a value to a type (string, number, boolean or list); other types leave it as is.
     */
    public static ZPEType typeCast(ZPEType value, byte type) {
        switch (type) {
            case 119:
                return new ZPEString(value == null ? "null" : value.toString());
            case 120:
                return new ZPENumber(toDouble(value));
            case 121:
                return new ZPEBoolean(ToBoolean(value));
            case 122: {
                if (value instanceof ZPEList) {
                    return value;
                }
                ZPEList list = new ZPEList();
                if (value instanceof ZPEMap) {
                    for (Object item : ((ZPEMap) value).values()) {
                        list.add((ZPEType) item);
                    }
                } else if (value != null) {
                    list.add(value);
                }
                return list;
            }
            default:
                return value;
        }
    }

    /** The primary declared type of a declared-type (62) node followed by its union alternatives. */
    public static byte[] declaredTypes(IAST declared) {
        java.util.List<Byte> types = new java.util.ArrayList<>();
        types.add(declared.value instanceof Byte ? (Byte) declared.value : declared.type);
        for (IAST alternative = declared.middle; alternative != null; alternative = alternative.middle != null ? alternative.middle : alternative.next) {
            if (alternative.type == 126 && alternative.value instanceof Byte) {
                types.add((Byte) alternative.value);
            }
        }
        byte[] result = new byte[types.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = types.get(i);
        }
        return result;
    }

    /** The object type names parallel to {@link #declaredTypes(IAST)}. */
    public static String[] declaredObjectTypes(IAST declared) {
        java.util.List<String> names = new java.util.ArrayList<>();
        names.add(emptyToNull(declared.id));
        for (IAST alternative = declared.middle; alternative != null; alternative = alternative.middle != null ? alternative.middle : alternative.next) {
            if (alternative.type == 126 && alternative.value instanceof Byte) {
                names.add(emptyToNull(alternative.id));
            }
        }
        return names.toArray(new String[0]);
    }

    private static String emptyToNull(String text) {
        return text == null || text.isEmpty() ? null : text;
    }

    /**
     * The collection descriptor ({@code list<T>}, {@code map<K, V>}) of a declared type or typed
     * parameter node, or null when none is given.
     */
    public static ZPETypeDescriptor declaredCollectionType(IAST declared) {
        if (declared == null) {
            return null;
        }
        IAST descriptor = declared.left;
        if (descriptor != null && (descriptor.type == 122 || descriptor.type == 123) && !(descriptor.value instanceof Number)) {
            return ZPETypeDescriptor.fromIAST(descriptor);
        }
        if (declared.type != 62 && (declared.type == 122 || declared.type == 123) && (declared.left != null || declared.middle != null)) {
            return ZPETypeDescriptor.fromIAST(declared);
        }
        return null;
    }

    /** The fixed length of a declared array type, or -1 when the type is not a fixed array. */
    public static int declaredArrayLength(IAST declared) {
        return declared.left != null && declared.left.value instanceof Number ? ((Number) declared.left.value).intValue() : -1;
    }

    /** The element type of a declared fixed array. */
    public static byte declaredArrayElementType(IAST declared) {
        return declared.left == null ? 118 : declared.left.type;
    }

    /** Whether a byte is a type code a declaration or a cast may name. */
    public static boolean isTypeByte(byte type) {
        return (type >= 118 && type <= 125) || type == -4 || type == -3 || type == 12 || type == -28;
    }

    /** Whether a byte is an arithmetic operator node type. */
    public static boolean isMathsOperatorByte(byte type) {
        return type == 55 || type == 57 || type == 56 || type == 58 || type == -27 || type == 59 || type == 60;
    }

    /**
     * The truth of a value: false for null, undefined, false, zero, an empty string or the
     * strings "false" and "0"; true otherwise.
     */
    public static boolean ToBoolean(Object value) {
        if (value == null || value instanceof Undefined) {
            return false;
        }
        if (value instanceof ZPEBoolean) {
            return ((ZPEBoolean) value).getValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof ZPENumber) {
            return ((ZPENumber) value).doubleValue() != 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof ZPEString || value instanceof String) {
            String text = value.toString().trim();
            return !text.isEmpty() && !text.equalsIgnoreCase("false") && !text.equals("0");
        }
        return true;
    }

    /** A value as a number: null is 0, booleans 1 or 0, other values parse their text. */
    static double toDouble(ZPEType value) {
        if (value == null || value instanceof Undefined) {
            return 0;
        }
        if (value instanceof ZPENumber) {
            return ((ZPENumber) value).doubleValue();
        }
        if (value instanceof ZPEBoolean) {
            return ToBoolean(value) ? 1 : 0;
        }
        return HelperFunctions.stringToDouble(value.toString());
    }

    /** A list position from an index value; negative indexes count from the end. */
    static int toIndex(ZPEType index, int size) {
        int position = (int) toDouble(index);
        if (ZPEInstance.OPTION_BASE_1 && position > 0) {
            position--;
        }
        return position < 0 ? size + position : position;
    }

    /** The number of elements of a list, map, string or query (0 for anything else). */
    static int countOf(ZPEType value) {
        if (value instanceof ZPEExpressionQuery) {
            return ((ZPEExpressionQuery) value).size();
        }
        if (value instanceof java.util.Collection) {
            return ((java.util.Collection<?>) value).size();
        }
        if (value instanceof ZPEMap) {
            return ((ZPEMap) value).size();
        }
        if (value instanceof ZPERecord) {
            return ((ZPERecord) value).getFieldNames().size();
        }
        if (value instanceof ZPEString) {
            return value.toString().length();
        }
        return 0;
    }

    /** Whether a value is empty: null, undefined, an empty string, list or map. */
    static boolean isEmptyValue(ZPEType value) {
        if (value == null || value instanceof Undefined) {
            return true;
        }
        if (value instanceof ZPEString || value instanceof java.util.Collection || value instanceof ZPEMap) {
            return countOf(value) == 0;
        }
        return false;
    }

    /**
     * Every variable of the running program: the globals, then those of each function on the
     * call stack, by name.
     */
    public static Map<String, VariableInformation> listAllVariables(ZPERuntimeEnvironment runtime) {
        Map<String, VariableInformation> variables = new java.util.LinkedHashMap<>();
        java.util.List<ZPEFunction> scopes = new java.util.ArrayList<>();
        scopes.add(runtime.globalFunction);
        scopes.addAll(runtime.getCallStack());
        for (ZPEFunction function : scopes) {
            for (Map.Entry<String, ZPEVariable> entry : function.variableMap.entrySet()) {
                VariableInformation information = new VariableInformation();
                information.func = function;
                information.value = entry.getValue().getValue();
                variables.put(entry.getKey(), information);
            }
        }
        for (Map.Entry<String, ZPEType> global : runtime.globalVariables.entrySet()) {
            if (!variables.containsKey(global.getKey())) {
                VariableInformation information = new VariableInformation();
                information.func = runtime.globalFunction;
                information.value = global.getValue();
                variables.put(global.getKey(), information);
            }
        }
        return variables;
    }

    /** Prints the variables in scope at a breakpoint. */
    public static void throwBreakPointException(ZPERuntimeEnvironment runtime) {
        System.out.println("YASS Program Breakpoint: ");
        for (Map.Entry<String, VariableInformation> entry : listAllVariables(runtime).entrySet()) {
            String function = entry.getValue().func.name;
            System.out.println(entry.getKey() + " [" + (function == null || function.isEmpty() ? "global" : function) + "] -> " + entry.getValue().value);
        }
    }

    /**
     * A readable multi-line form of a value: lists and maps one entry per line, indented by depth.
     */
    public static String beautify(ZPEType value, int depth) throws ExitHalt, BreakPointHalt {
        String indent = "  ".repeat(Math.max(0, depth));
        if (value instanceof ZPEList) {
            StringBuilder text = new StringBuilder("[\n");
            java.util.Iterator<ZPEType> items = ((ZPEList) value).iterator();
            while (items.hasNext()) {
                text.append(indent).append("  ").append(beautify(items.next(), depth + 1)).append(items.hasNext() ? ",\n" : "\n");
            }
            return text.append(indent).append("]").toString();
        }
        if (value instanceof ZPEMap) {
            StringBuilder text = new StringBuilder("[\n");
            java.util.Iterator<ZPEType> keys = ((ZPEMap) value).keySet().iterator();
            while (keys.hasNext()) {
                ZPEType key = keys.next();
                text.append(indent).append("  ").append(key).append(" => ").append(beautify(((ZPEMap) value).get(key), depth + 1)).append(keys.hasNext() ? ",\n" : "\n");
            }
            return text.append(indent).append("]").toString();
        }
        return String.valueOf(value);
    }
}
