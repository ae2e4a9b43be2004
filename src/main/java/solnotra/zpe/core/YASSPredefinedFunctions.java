package solnotra.zpe.core;

import solnotra.parsers.csv.ZenithCSVParser;
import solnotra.parsers.ini.ZenithINIParser;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.modules.CryptographyModule;
import solnotra.zpe.core.modules.MathModule;
import solnotra.zpe.core.modules.UtilitiesModule;
import solnotra.zpe.core.modules.ZPEInfoModule;
import solnotra.zpe.core.objects.DateObject;
import solnotra.zpe.core.objects.TextFileReaderObject;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEExpressionQuery;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEOrderedMap;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The YASS built-in functions: the table of every predefined function with its manual text,
 * category, return type, version and permission level, and the dispatcher that runs them for the
 * runtime. Names are resolved directly or through the aliases in aliases.properties; a function
 * listed in DISABLED_FUNCTIONS refuses to run while {@link #DISABLE_COMMANDS} is set, and a
 * function whose permission level is above the runtime's refuses too.
 */
public class YASSPredefinedFunctions implements ZPEPredefinedFunctionDispatcher {

    /**
     * While true, the functions named in ZPEInstance.DISABLED_FUNCTIONS cannot be called.
     * {@code --enable_all_commands} sets it to false.
     */
    public static boolean DISABLE_COMMANDS = true;

    private static final byte MIXED = 118;
    private static final byte STRING = 119;
    private static final byte NUMBER = 120;
    private static final byte BOOLEAN = 121;
    private static final byte LIST = 122;
    private static final byte MAP = 123;
    private static final byte OBJECT = 125;
    private static final byte NULL = -4;

    /**
     * Every built-in by name, in category order.
     */
    private static final Map<String, Builtin> FUNCTIONS = new LinkedHashMap<>();

    private static final YASSPredefinedFunctions DISPATCHER = new YASSPredefinedFunctions();
    private static final Map<String, ZPEModule> MODULES = new HashMap<>();
    private static Properties aliases;
    private static String aliasesPath;
    private static BufferedReader input;
    private static InputStream inputSource;

    static {
        registerConsole();
        registerSystem();
        registerInformation();
        registerTime();
        registerMath();
        registerStrings();
        registerLists();
        registerMaps();
        registerDataFormats();
        registerCryptography();
        registerCache();
        registerDirectories();
        registerFiles();
        registerNetwork();
    }

    /**
     * The names of all built-in functions, grouped by category.
     */
    public static ArrayList<String> getFunctions() {
        return new ArrayList<>(FUNCTIONS.keySet());
    }

    /**
     * The function called {@code name} or reached through an alias of that name, or null.
     */
    public static ZPEPredefinedFunction getInternalFunctionInstance(String name) {
        String resolved = resolveName(name);
        return resolved == null ? null : FUNCTIONS.get(resolved);
    }

    /**
     * The dispatcher that ZPEInstance.getBuiltInCommands() hands out.
     */
    static ZPEPredefinedFunctionDispatcher getDispatcher() {
        return DISPATCHER;
    }

    /**
     * The built-in name that {@code name} stands for: itself when it is a built-in, else the target
     * of its alias in aliases.properties when that target is a built-in, else null.
     */
    public static String resolveName(String name) {
        if (name == null) {
            return null;
        }
        if (FUNCTIONS.containsKey(name)) {
            return name;
        }
        String target = getAliases().getProperty(name);
        return target != null && FUNCTIONS.containsKey(target) ? target : null;
    }

    /**
     * Whether a call to {@code name} (or to the built-in it is an alias of) is refused because the
     * name is in DISABLED_FUNCTIONS and disabling is on.
     */
    static boolean isDisabled(String name) {
        List<String> disabled = ZPEInstance.DISABLED_FUNCTIONS;
        if (!DISABLE_COMMANDS || disabled == null || name == null) {
            return false;
        }
        return disabled.contains(name) || disabled.contains(resolveName(name));
    }

    private static Builtin checkedFunction(String name, ZPERuntimeEnvironment runtime) {
        String resolved = resolveName(name);
        if (resolved == null) {
            throw new ZPERuntimeException("There is no built-in function called `" + name + "`.");
        }
        if (isDisabled(name)) {
            throw new ZPERuntimeException("The function `" + name + "` has been disabled. It can be enabled with --enable_all_commands or the DISABLED_FUNCTIONS setting.");
        }
        Builtin function = FUNCTIONS.get(resolved);
        if (function.permissionLevel() > runtime.getPermissionLevel()) {
            throw new ZPERuntimeException("Permission denied: `" + name + "` needs permission level " + function.permissionLevel()
                    + " but the program runs at level " + runtime.getPermissionLevel() + ".");
        }
        return function;
    }

    /**
     * Checks the name, then evaluates the argument chain in the runtime and runs the function.
     */
    @Override
    public ZPEType runFunction(String name, IAST param, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt {
        Builtin function = checkedFunction(name, runtime);
        return function.call(runtime.generateArguments(param), runtime);
    }

    @Override
    public int getCommandCount() {
        return FUNCTIONS.size();
    }

    @Override
    public boolean hasInternalMethod(String name) {
        return resolveName(name) != null;
    }

    /**
     * A manual entry as HTML: the text escaped, __name__ as code, "quoted text" as a string span,
     * a name followed by "(" as a function span and line breaks as br elements.
     */
    static String manualEntryToHtml(String entry) {
        String html = entry.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        html = html.replaceAll("__(.+?)__", "<code>$1</code>");
        html = html.replaceAll("\"([^\"]*)\"", "<span class='string'>\"$1\"</span>");
        html = html.replaceAll("\\b([A-Za-z_][A-Za-z0-9_]*)(?=\\()", "<span class='function'>$1</span>");
        return html.replace("\n", "<br>");
    }

    /**
     * The aliases of aliases.properties in the install directory, read again when that path changes.
     */
    private static synchronized Properties getAliases() {
        String path = ZPEInstance.getInstallPath() + "aliases.properties";
        if (aliases == null || !path.equals(aliasesPath)) {
            aliases = new Properties();
            aliasesPath = path;
            File file = new File(path);
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    aliases.load(in);
                } catch (IOException e) {
                    ZPE.log("The aliases could not be read: " + e.getMessage());
                }
            }
        }
        return aliases;
    }

    // ------------------------------------------------------------------ the function table

    /**
     * The body of a built-in. Exceptions other than ExitHalt and ZPERuntimeException become a
     * ZPERuntimeException naming the function.
     */
    @FunctionalInterface
    private interface Body {
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment env) throws Exception;
    }

    /**
     * One built-in. The parameter list of its manual header also drives the argument count and
     * type checks: {@code {type} name} per parameter, optional ones after a '[', and a trailing
     * "..." for any number of values.
     */
    private static final class Builtin implements ZPEPredefinedFunction {
        private static final Pattern PARAMETER = Pattern.compile("\\{(\\w+)}\\s*(\\w+)(\\.\\.\\.)?");

        private final String name;
        private final String category;
        private final String header;
        private final String entry;
        private final byte returnType;
        private final int permission;
        private final Body body;
        private final List<String> types = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private int minimum;
        private boolean variadic;

        Builtin(String category, String header, String entry, byte returnType, int permission, Body body) {
            this.name = header.substring(0, header.indexOf(' '));
            this.category = category;
            this.header = header;
            this.entry = entry;
            this.returnType = returnType;
            this.permission = permission;
            this.body = body;
            int optionalFrom = header.indexOf('[');
            Matcher m = PARAMETER.matcher(header);
            while (m.find()) {
                types.add(m.group(1));
                names.add(m.group(2));
                variadic = m.group(3) != null;
                if (optionalFrom < 0 || m.start() < optionalFrom) {
                    minimum++;
                }
            }
        }

        @Override
        public String category() {
            return category;
        }

        @Override
        public int permissionLevel() {
            return permission;
        }

        @Override
        public String manualHeader() {
            return header;
        }

        @Override
        public String manualEntry() {
            return entry;
        }

        @Override
        public byte returnType() {
            return returnType;
        }

        @Override
        public String version() {
            return "1.0";
        }

        @Override
        public int mode() {
            return isDisabled(name) ? 1 : 0;
        }

        @Override
        public ZPEType call(ZPEType[] arguments, ZPERuntimeEnvironment env) throws ExitHalt {
            if (arguments == null) {
                return null;
            }
            checkArguments(arguments);
            try {
                return body.run(arguments, env);
            } catch (ExitHalt | ZPERuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new ZPERuntimeException(name + ": " + e.getMessage());
            }
        }

        private void checkArguments(ZPEType[] arguments) {
            int maximum = variadic ? Integer.MAX_VALUE : types.size();
            if (arguments.length < minimum || arguments.length > maximum) {
                String expected = minimum == maximum ? "" + minimum
                        : variadic ? "at least " + minimum : minimum + " to " + maximum;
                throw new ZPERuntimeException("The function `" + header + "` expects " + expected
                        + " argument(s) but was given " + arguments.length + ".");
            }
            for (int i = 0; i < arguments.length; i++) {
                int p = Math.min(i, types.size() - 1);
                if (!accepts(types.get(p), arguments[i])) {
                    throw new ZPERuntimeException("The function `" + header + "` expects a " + types.get(p) + " for `"
                            + names.get(p) + "` but was given a " + typeName(arguments[i]) + ".");
                }
            }
        }

        private static boolean accepts(String type, ZPEType value) {
            return switch (type) {
                case "number" -> value instanceof ZPENumber;
                case "boolean" -> value instanceof ZPEBoolean;
                case "list" -> value instanceof ZPEList;
                case "map" -> value instanceof ZPEMap;
                case "string" -> value != null && !(value instanceof ZPEList) && !(value instanceof ZPEMap);
                default -> true;
            };
        }
    }

    private static void add(String category, String header, String entry, byte returnType, int permission, Body body) {
        Builtin function = new Builtin(category, header, entry, returnType, permission, body);
        FUNCTIONS.put(function.name, function);
    }

    /**
     * Adds a built-in that runs the method of the same name of a built-in module.
     */
    private static void addModuleFunction(String category, String module, String header, String entry, byte returnType, int permission) {
        String method = header.substring(0, header.indexOf(' '));
        add(category, header, entry, returnType, permission, (a, env) -> {
            ZPEModule.ZPEModuleMethod m = module(module).getNativeMethods().get(method);
            if (m == null) {
                throw new ZPERuntimeException(module + "::" + method + " is not available in this build.");
            }
            return m.call(a, env);
        });
    }

    private static synchronized ZPEModule module(String name) {
        return MODULES.computeIfAbsent(name, n -> switch (n) {
            case "Utilities" -> new UtilitiesModule();
            case "Cryptography" -> new CryptographyModule();
            default -> new ZPEInfoModule();
        });
    }

    // ------------------------------------------------------------------ value helpers

    private static String str(ZPEType[] a, int i) {
        return a[i].toString();
    }

    private static double num(ZPEType[] a, int i) {
        return ((ZPENumber) a[i]).doubleValue();
    }

    private static int whole(ZPEType[] a, int i) {
        return ((ZPENumber) a[i]).intValue();
    }

    private static ZPEList list(ZPEType[] a, int i) {
        return (ZPEList) a[i];
    }

    private static ZPEMap map(ZPEType[] a, int i) {
        return (ZPEMap) a[i];
    }

    private static ZPEString text(Object value) {
        return ZPEString.newStr(value);
    }

    private static ZPENumber number(Number value) {
        return new ZPENumber(value);
    }

    private static ZPEBoolean bool(boolean value) {
        return new ZPEBoolean(value);
    }

    private static File file(ZPEType[] a, int i) {
        return new File(str(a, i));
    }

    /**
     * The bytes bundled with the running application (a .zex or a native bundle) under the
     * relative path a[0], or null when it has none there.
     */
    private static byte[] bundled(ZPEType[] a, ZPERuntimeEnvironment env) {
        File f = file(a, 0);
        return env == null || f.isAbsolute() ? null
                : env.getBundledResources().get(f.toPath().normalize().toString().replace(File.separatorChar, '/'));
    }

    /**
     * The YASS type name of a value as used in the error messages: string, number, boolean, list,
     * map, object, null or the class name.
     */
    private static String typeName(ZPEType value) {
        if (value == null) {
            return "null";
        } else if (value instanceof ZPEString) {
            return "string";
        } else if (value instanceof ZPENumber) {
            return "number";
        } else if (value instanceof ZPEBoolean) {
            return "boolean";
        } else if (value instanceof ZPEList) {
            return "list";
        } else if (value instanceof ZPEMap) {
            return "map";
        } else if (value instanceof ZPEObject) {
            return "object";
        }
        return value.getClass().getSimpleName();
    }

    /**
     * Value equality used by the list searches: numbers by value, strings and booleans by text.
     */
    private static boolean same(ZPEType a, ZPEType b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof ZPENumber x && b instanceof ZPENumber y) {
            return x.compareTo(y) == 0;
        }
        if ((a instanceof ZPEString && b instanceof ZPEString) || (a instanceof ZPEBoolean && b instanceof ZPEBoolean)) {
            return a.toString().equals(b.toString());
        }
        return a.equals(b);
    }

    /**
     * Sort order of list_sort: numbers by value before text, text by character code.
     */
    private static int order(ZPEType a, ZPEType b) {
        if (a instanceof ZPENumber x && b instanceof ZPENumber y) {
            return x.compareTo(y);
        }
        if (a instanceof ZPENumber || b instanceof ZPENumber) {
            return a instanceof ZPENumber ? -1 : 1;
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /**
     * A list position: negative positions count from the end.
     */
    private static int position(ZPEList list, int index) {
        return index < 0 ? index + list.size() : index;
    }

    private static PrintStream out(ZPERuntimeEnvironment env) {
        PrintStream out = env == null ? null : env.getOut();
        return out == null ? System.out : out;
    }

    // ------------------------------------------------------------------ console

    private static void registerConsole() {
        String c = "Console";
        add(c, "std_out ([{mixed} values...])", "Prints the __values__ to the standard output, separated by spaces, followed by a new line.", NULL, 0, (a, env) -> {
            StringBuilder line = new StringBuilder();
            for (ZPEType v : a) {
                line.append(line.length() == 0 ? "" : " ").append(v);
            }
            out(env).println(line);
            out(env).flush();
            return null;
        });
        add(c, "std_err ({mixed} value)", "Writes the __value__ followed by a new line to the standard error stream.", NULL, 0, (a, env) -> {
            System.err.println(a[0]);
            return null;
        });
        add(c, "std_in ([{string} prompt])", "Reads one line from the standard input and returns it without the line break. The optional __prompt__ is printed first. At the end of the input it returns null.", STRING, 0, (a, env) -> {
            if (a.length > 0) {
                out(env).print(str(a, 0));
            }
            out(env).flush();
            String line = readInputLine();
            return line == null ? null : text(line);
        });
        add(c, "std_new_line ()", "Prints a line break to the standard output.", NULL, 0, (a, env) -> {
            out(env).println();
            return null;
        });
        add(c, "print_warning ({string} message)", "Prints the __message__ as a ZPE warning. With the error level set to exceptions it raises an error instead.", NULL, 0, (a, env) -> {
            ZPE.printWarning(str(a, 0));
            return null;
        });
        add(c, "write_log ({string} message)", "Appends the __message__ to the ZPE log file.", BOOLEAN, 1, (a, env) -> {
            ZPE.log(str(a, 0));
            return bool(true);
        });
    }

    /**
     * One line of the standard input. One reader is kept for as long as System.in stays the same,
     * so piped lines after the first are not lost (the prompts of ZPE.readLine read through it too).
     */
    static synchronized String readInputLine() throws IOException {
        if (input == null || inputSource != System.in) {
            inputSource = System.in;
            input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        }
        return input.readLine();
    }

    // ------------------------------------------------------------------ system

    private static void registerSystem() {
        String c = "System";
        add(c, "exit ([{number} status])", "Ends the program with the exit __status__ (0 when omitted).", NULL, 0, (a, env) -> {
            throw new ExitHalt(a.length > 0 ? whole(a, 0) : 0);
        });
        add(c, "shutdown ()", "Shuts down the computer ZPE runs on. Disabled by default.", BOOLEAN, 5, (a, env) -> {
            boolean windows = System.getProperty("os.name").toLowerCase().contains("win");
            String[] command = windows ? new String[]{"shutdown", "-s", "-t", "0"} : new String[]{"shutdown", "-h", "now"};
            return bool(new ProcessBuilder(command).inheritIO().start().waitFor() == 0);
        });
        add(c, "get_unique_id ()", "Returns the unique identifier of this ZPE installation. Disabled by default.", STRING, 4, (a, env) -> {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(ZPEInstance.BASE_SETTINGS_PATH))) {
                return text(((ZPESettingsFile) in.readObject()).uniqueID);
            }
        });
        add(c, "throw_error ({mixed} value)", "Raises the __value__ as an error, which a try block can catch. Uncaught, it stops the program.", NULL, 0, (a, env) -> {
            throw new ZPERuntimeException(String.valueOf(a[0]));
        });
        addModuleFunction(c, "ZPE", "update_zpe ()", "Attempts to update ZPE using the built-in updater. Disabled by default.", BOOLEAN, 5);
    }

    // ------------------------------------------------------------------ ZPE information

    private static void registerInformation() {
        String c = "ZPE";
        add(c, "type ({mixed} value)", "Returns the name of the type of __value__ in capitals, for example NUMBER or LIST.", STRING, 0,
                (a, env) -> text(ZPEHelperFunctions.getTypeString(a[0]).toUpperCase()));
        addModuleFunction(c, "ZPE", "get_function_information ({string} func[, {boolean} as_html])", "Returns the manual header and entry of the built-in function __func__ as a JSON string, or undefined for an unknown name. With __as_html__ the entry is converted to HTML.", STRING, 0);
        addModuleFunction(c, "ZPE", "list_plugins ()", "Returns a list of the plugins currently loaded.", LIST, 0);
        addModuleFunction(c, "ZPE", "list_libraries ()", "Returns a list of the libraries currently available.", LIST, 0);
        addModuleFunction(c, "ZPE", "list_zpe_functions ([{boolean} as_map])", "Returns a map from each category to the list of its built-in functions. With __as_map__ each function is a map of its name and version.", MAP, 0);
        addModuleFunction(c, "ZPE", "list_zpe_aliases ()", "Returns a map from each alias to the function it stands for.", MAP, 0);
    }

    // ------------------------------------------------------------------ time

    private static void registerTime() {
        String c = "Time";
        add(c, "time ()", "Returns a monotonic clock reading in milliseconds, for measuring durations.", NUMBER, 0, (a, env) -> {
            long milliseconds = Math.round(System.nanoTime() / 1000000.0);
            return number(Math.floor(milliseconds * 100L) / 100.0);
        });
        add(c, "wait ({number} milliseconds)", "Pauses the program for __milliseconds__ milliseconds.", NULL, 0, (a, env) -> {
            Thread.sleep(Math.max(0, (long) num(a, 0)));
            return null;
        });
    }

    // ------------------------------------------------------------------ math

    private interface Unary {
        double apply(double n);
    }

    private static void unary(String header, String entry, Unary f) {
        add("Math", header, entry, NUMBER, 0, (a, env) -> number(f.apply(num(a, 0))));
    }

    private static void registerMath() {
        unary("sine ({number} angle)", "Returns the sine of __angle__ in radians.", Math::sin);
        unary("cosine ({number} angle)", "Returns the cosine of __angle__ in radians.", Math::cos);
        unary("tangent ({number} angle)", "Returns the tangent of __angle__ in radians.", Math::tan);
        unary("absolute_value ({number} n)", "Returns the absolute value of __n__.", Math::abs);
        unary("square_root ({number} n)", "Returns the square root of __n__.", Math::sqrt);
        unary("cube_root ({number} n)", "Returns the cube root of __n__.", Math::cbrt);
        unary("floor ({number} n)", "Rounds __n__ down to a whole number.", Math::floor);
        unary("ceiling ({number} n)", "Rounds __n__ up to a whole number.", Math::ceil);
        unary("log ({number} n)", "Returns the natural logarithm of __n__.", Math::log);
        unary("sign ({number} n)", "Returns -1, 0 or 1 for a negative, zero or positive __n__.", Math::signum);
        unary("factorial ({number} n)", "Returns __n__! (1 when __n__ is below 2). __n__ is truncated to a whole number.", n -> {
            double result = 1;
            for (long i = 2; i <= (long) n; i++) {
                result *= i;
            }
            return result;
        });
        add("Math", "round ({number} n[, {number} places])", "Rounds __n__ to the nearest whole number. With __places__, __n__ is cut down to that many decimal places.", NUMBER, 0, (a, env) -> {
            if (a.length == 1) {
                return number(Math.round(num(a, 0)));
            }
            double divisor = Math.pow(10.0, whole(a, 1));
            return number(Math.floor(num(a, 0) * divisor) / divisor);
        });
        add("Math", "random_number ({number} max, {number} min)", "Returns a random whole number from __min__ to __max__, both included (__min__ when __max__ is not above it). Same as Math::random_number.", NUMBER, 0,
                (a, env) -> new MathModule.random_number_Command().call(a, env));
        add("Math", "limit_real ({number} value, {number} min, {number} max)", "Limits __value__ to the range __min__ to __max__; when __min__ is above __max__ the value is returned unchanged. Same as Math::limit_number.", NUMBER, 0,
                (a, env) -> new MathModule.limit_number_Command().call(a, env));
        add("Math", "max_integer ()", "Returns the largest whole number, 9223372036854775807.", NUMBER, 0, (a, env) -> number(Long.MAX_VALUE));
        add("Math", "value ({mixed} value)", "Converts a string that is entirely a number into that number. Any other value is returned unchanged.", MIXED, 0, (a, env) -> {
            if (!(a[0] instanceof ZPEString)) {
                return a[0];
            }
            String s = str(a, 0);
            if (s.matches("\\s*[+-]?\\d+")) {
                try {
                    return number(Long.parseLong(s.trim()));
                } catch (NumberFormatException e) {
                    return number(Double.parseDouble(s));
                }
            }
            if (s.matches("\\s*[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
                return number(Double.parseDouble(s));
            }
            return a[0];
        });
    }

    // ------------------------------------------------------------------ strings

    private static void registerStrings() {
        String c = "String";
        add(c, "character_to_integer ({string} s)", "Returns the character code of the first character of __s__, or 0 when __s__ is empty.", NUMBER, 0,
                (a, env) -> number(str(a, 0).isEmpty() ? 0 : (int) str(a, 0).charAt(0)));
        add(c, "integer_to_character ({number} code)", "Returns a one-character string with the character code __code__ (taken modulo 256).", STRING, 0,
                (a, env) -> text(String.valueOf((char) (((ZPENumber) a[0]).longValue() & 255))));
        add(c, "string_get_character_at ({string} s, {number} index)", "Returns the character of __s__ at __index__ (negative indices count from the end), or null when out of range.", STRING, 0, (a, env) -> {
            String s = str(a, 0);
            int i = whole(a, 1) < 0 ? whole(a, 1) + s.length() : whole(a, 1);
            return i < 0 || i >= s.length() ? null : text(String.valueOf(s.charAt(i)));
        });
        add(c, "string_get_length ({mixed} s)", "Returns the number of characters in __s__. A list or map gives its number of elements.", NUMBER, 0, (a, env) -> {
            if (a[0] instanceof ZPEList l) {
                return number(l.size());
            }
            return number(a[0] instanceof ZPEMap m ? m.size() : String.valueOf(a[0]).length());
        });
        add(c, "string_count_occurrences ({string} s, {string} search)", "Returns how many times __search__ occurs in __s__, without overlaps.", NUMBER, 0,
                (a, env) -> number(occurrences(str(a, 0), str(a, 1)).size()));
        add(c, "string_contains ({string} s, {string} search...)", "Returns true if every __search__ value occurs in __s__.", BOOLEAN, 0, (a, env) -> {
            for (int i = 1; i < a.length; i++) {
                if (!str(a, 0).contains(str(a, i))) {
                    return bool(false);
                }
            }
            return bool(true);
        });
        add(c, "string_split ({string} s, {string} delimiter)", "Splits __s__ at each __delimiter__ (plain text) into a list of strings. An empty delimiter gives the single characters.", LIST, 0, (a, env) -> {
            ZPEList out = new ZPEList();
            String s = str(a, 0);
            String d = str(a, 1);
            if (d.isEmpty()) {
                for (char ch : s.toCharArray()) {
                    out.add(text(String.valueOf(ch)));
                }
                return out;
            }
            for (String part : s.split(Pattern.quote(d), -1)) {
                out.add(text(part));
            }
            return out;
        });
        add(c, "string_splice ({string} s, {number} start, {number} count[, {string} insert])", "Removes __count__ characters of __s__ from __start__ (negative counts from the end) and puts __insert__ in their place.", STRING, 0, (a, env) -> {
            String s = str(a, 0);
            int start = clamp(whole(a, 1) < 0 ? whole(a, 1) + s.length() : whole(a, 1), s.length());
            int end = clamp(start + Math.max(0, whole(a, 2)), s.length());
            return text(s.substring(0, start) + (a.length > 3 ? str(a, 3) : "") + s.substring(end));
        });
        add(c, "string_divide ({string} s, {number} size)", "Divides __s__ into a list of pieces of __size__ characters; the last piece may be shorter.", LIST, 0, (a, env) -> {
            if (whole(a, 1) < 1) {
                throw new ZPERuntimeException("string_divide needs a size of at least 1.");
            }
            ZPEList out = new ZPEList();
            String s = str(a, 0);
            for (int i = 0; i < s.length(); i += whole(a, 1)) {
                out.add(text(s.substring(i, Math.min(s.length(), i + whole(a, 1)))));
            }
            return out;
        });
        add(c, "string_find_occurrences ({string} s, {string} search)", "Returns the list of positions at which __search__ starts in __s__, without overlaps.", LIST, 0, (a, env) -> {
            ZPEList out = new ZPEList();
            for (int i : occurrences(str(a, 0), str(a, 1))) {
                out.add(number(i));
            }
            return out;
        });
        add(c, "string_substring ({string} s, {number} start[, {number} length])", "Returns __length__ characters of __s__ from __start__ (negative counts from the end), or the rest of __s__ without a length.", STRING, 0, (a, env) -> {
            String s = str(a, 0);
            int start = clamp(whole(a, 1) < 0 ? whole(a, 1) + s.length() : whole(a, 1), s.length());
            int end = a.length > 2 ? clamp(start + Math.max(0, whole(a, 2)), s.length()) : s.length();
            return text(s.substring(start, end));
        });
        add(c, "string_get_substring ({string} s, {number} start, {number} end)", "Returns the characters of __s__ from __start__ up to but not including __end__. Negative positions count from the end; an __end__ before __start__ gives an empty string.", STRING, 0, (a, env) -> {
            String s = str(a, 0);
            int start = clamp(whole(a, 1) < 0 ? whole(a, 1) + s.length() : whole(a, 1), s.length());
            int end = clamp(whole(a, 2) < 0 ? whole(a, 2) + s.length() : whole(a, 2), s.length());
            return text(end < start ? "" : s.substring(start, end));
        });
        add(c, "string_to_lowercase ({string} s)", "Returns __s__ in lower case.", STRING, 0, (a, env) -> text(str(a, 0).toLowerCase()));
        add(c, "string_to_uppercase ({string} s)", "Returns __s__ in upper case.", STRING, 0, (a, env) -> text(str(a, 0).toUpperCase()));
        add(c, "string_replace ({string} s, {string} search, {string} replacement)", "Replaces every occurrence of the plain text __search__ in __s__ with __replacement__.", STRING, 0,
                (a, env) -> text(str(a, 0).replace(str(a, 1), str(a, 2))));
        add(c, "string_starts_with ({string} s, {string} prefix)", "Returns true if __s__ starts with __prefix__.", BOOLEAN, 0, (a, env) -> bool(str(a, 0).startsWith(str(a, 1))));
        add(c, "string_ends_with ({string} s, {string} suffix)", "Returns true if __s__ ends with __suffix__.", BOOLEAN, 0, (a, env) -> bool(str(a, 0).endsWith(str(a, 1))));
        add(c, "string_cut ({string} s, {number} length)", "Cuts __s__ down to at most __length__ characters.", STRING, 0,
                (a, env) -> text(str(a, 0).substring(0, clamp(whole(a, 1), str(a, 0).length()))));
        add(c, "string_trim ({string} s[, {string} characters])", "Removes white space, or any of the __characters__, from both ends of __s__.", STRING, 0,
                (a, env) -> text(trim(str(a, 0), a.length > 1 ? str(a, 1) : null, true, true)));
        add(c, "string_trim_start ({string} s[, {string} characters])", "Removes white space, or any of the __characters__, from the start of __s__.", STRING, 0,
                (a, env) -> text(trim(str(a, 0), a.length > 1 ? str(a, 1) : null, true, false)));
        add(c, "string_trim_end ({string} s[, {string} characters])", "Removes white space, or any of the __characters__, from the end of __s__.", STRING, 0,
                (a, env) -> text(trim(str(a, 0), a.length > 1 ? str(a, 1) : null, false, true)));
        add(c, "string_matches ({string} s, {string} pattern)", "Returns true if the whole of __s__ matches the regular expression __pattern__.", BOOLEAN, 0,
                (a, env) -> bool(str(a, 0).matches(str(a, 1))));
        add(c, "string_to_date ({string} s[, {string} format])", "Parses __s__ with the date __format__ (default yyyy-MM-dd) into a DateObject.", OBJECT, 0, (a, env) -> {
            DateObject date = new DateObject(env, null);
            date.setDate(new SimpleDateFormat(a.length > 1 ? str(a, 1) : "yyyy-MM-dd").parse(str(a, 0)));
            return date;
        });
        add(c, "string_is_numeric ({string} s)", "Returns true if __s__ is a number.", BOOLEAN, 0,
                (a, env) -> bool(str(a, 0).trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")));
        add(c, "string_concatenate ({string} values...)", "Joins all the __values__ into one string.", STRING, 0, (a, env) -> {
            StringBuilder out = new StringBuilder();
            for (ZPEType v : a) {
                out.append(v);
            }
            return text(out.toString());
        });
        add(c, "string_is_lowercase ({string} s)", "Returns true if __s__ has no upper-case letters.", BOOLEAN, 0, (a, env) -> bool(str(a, 0).equals(str(a, 0).toLowerCase())));
        add(c, "string_is_uppercase ({string} s)", "Returns true if __s__ has no lower-case letters.", BOOLEAN, 0, (a, env) -> bool(str(a, 0).equals(str(a, 0).toUpperCase())));
        add(c, "string_text_compare ({string} a, {string} b)", "Compares __a__ and __b__ as text, ignoring case: -1 if __a__ comes first, 1 if __b__ does, 0 if equal.", NUMBER, 0,
                (a, env) -> number(Integer.signum(str(a, 0).compareToIgnoreCase(str(a, 1)))));
        add(c, "string_compare ({string} a, {string} b[, {boolean} case_insensitive])", "Compares __a__ and __b__ character by character: -1, 0 or 1. With __case_insensitive__ case is ignored.", NUMBER, 0, (a, env) -> {
            boolean fold = a.length > 2 && ((ZPEBoolean) a[2]).getValue();
            return number(Integer.signum(fold ? str(a, 0).compareToIgnoreCase(str(a, 1)) : str(a, 0).compareTo(str(a, 1))));
        });
        addModuleFunction(c, "Utilities", "generate_alphabet ([{string} start][, {string} end])", "Generates a list of two lists, the upper-case and the lower-case letters from __start__ to __end__. Same as Utilities::generate_alphabet.", LIST, 0);
        addModuleFunction(c, "Utilities", "generate_random_string ({number} length)", "Generates a random string of __length__ characters. Same as Utilities::generate_random_string.", STRING, 0);
        addModuleFunction("Speech", "Utilities", "speak ({string} contents[, {number} rate[, {string} voice]])", "Speaks the __contents__ aloud with the system voice where the platform has one, and returns whether it could. Same as Utilities::speak.", BOOLEAN, 0);
    }

    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(length, index));
    }

    private static List<Integer> occurrences(String s, String search) {
        List<Integer> found = new ArrayList<>();
        for (int i = search.isEmpty() ? -1 : s.indexOf(search); i >= 0; i = s.indexOf(search, i + search.length())) {
            found.add(i);
        }
        return found;
    }

    private static String trim(String s, String characters, boolean start, boolean end) {
        int from = 0;
        int to = s.length();
        while (start && from < to && (characters == null ? Character.isWhitespace(s.charAt(from)) : characters.indexOf(s.charAt(from)) >= 0)) {
            from++;
        }
        while (end && to > from && (characters == null ? Character.isWhitespace(s.charAt(to - 1)) : characters.indexOf(s.charAt(to - 1)) >= 0)) {
            to--;
        }
        return s.substring(from, to);
    }

    // ------------------------------------------------------------------ lists

    private static void registerLists() {
        String c = "List";
        add(c, "list_add_element ({list} list, {mixed} value)", "Appends __value__ to the end of __list__ and returns the list.", LIST, 0, (a, env) -> {
            list(a, 0).add(a[1]);
            return a[0];
        });
        add(c, "list_remove_element ({list} list, {number} index)", "Removes the element at __index__ (negative counts from the end) and returns the list. An index out of range changes nothing.", LIST, 0, (a, env) -> {
            int i = position(list(a, 0), whole(a, 1));
            if (i >= 0 && i < list(a, 0).size()) {
                list(a, 0).remove(i);
            }
            return a[0];
        });
        add(c, "list_get_at_index ({list} list, {number} index)", "Returns the element at __index__ (negative counts from the end), or null when out of range.", MIXED, 0, (a, env) -> {
            int i = position(list(a, 0), whole(a, 1));
            return i < 0 || i >= list(a, 0).size() ? null : list(a, 0).get(i);
        });
        add(c, "list_get_index_of ({list} list, {mixed} value)", "Returns the index of the first element equal to __value__, or -1.", NUMBER, 0, (a, env) -> {
            for (int i = 0; i < list(a, 0).size(); i++) {
                if (same(list(a, 0).get(i), a[1])) {
                    return number(i);
                }
            }
            return number(-1);
        });
        add(c, "list_insert_at_index ({list} list, {number} index, {mixed} value)", "Inserts __value__ at __index__ (negative counts from the end, kept within the list) and returns the list.", LIST, 0, (a, env) -> {
            list(a, 0).add(clamp(position(list(a, 0), whole(a, 1)), list(a, 0).size()), a[2]);
            return a[0];
        });
        add(c, "list_set_at_index ({mixed} list, {mixed} index, {mixed} value)", "Sets the element at __index__ (negative counts from the end) to __value__, padding the list with null past its end, and returns the list. On a map it sets the key.", MIXED, 0, (a, env) -> {
            if (a[0] instanceof ZPEMap m) {
                m.put(a[1], a[2]);
                return m;
            }
            if (!(a[0] instanceof ZPEList l) || !(a[1] instanceof ZPENumber)) {
                throw new ZPERuntimeException("list_set_at_index expects a list and a number index, or a map.");
            }
            int i = position(l, whole(a, 1));
            if (i < 0) {
                return null;
            }
            while (l.size() <= i) {
                l.add((ZPEType) null);
            }
            l.set(i, a[2]);
            return l;
        });
        add(c, "list_get_data_type ({list} list)", "Returns the element type of __list__: its declared type, else the type all its elements share, else mixed.", STRING, 0, (a, env) -> {
            if (list(a, 0).getElementTypeDescriptor() != null) {
                return text(list(a, 0).getElementTypeDescriptor().toString());
            }
            String type = null;
            for (ZPEType v : list(a, 0)) {
                type = type == null || type.equals(typeName(v)) ? typeName(v) : "mixed";
            }
            return text(type == null ? "mixed" : type);
        });
        add(c, "list_pop ({list} list)", "Removes the last element of __list__ and returns it (null for an empty list).", MIXED, 0,
                (a, env) -> list(a, 0).isEmpty() ? null : list(a, 0).remove(list(a, 0).size() - 1));
        add(c, "list_dequeue ({list} list)", "Removes the first element of __list__ and returns it (null for an empty list).", MIXED, 0,
                (a, env) -> list(a, 0).isEmpty() ? null : list(a, 0).remove(0));
        add(c, "list_remove_all ({list} list)", "Removes every element of __list__ and returns the empty list.", LIST, 0, (a, env) -> {
            list(a, 0).clear();
            return a[0];
        });
        add(c, "list_get_length ({mixed} value)", "Returns the number of elements of a list, map or query, or the length of a string.", NUMBER, 0, (a, env) -> {
            if (a[0] instanceof ZPEList l) {
                return number(l.size());
            } else if (a[0] instanceof ZPEMap m) {
                return number(m.size());
            } else if (a[0] instanceof ZPEString) {
                return number(str(a, 0).length());
            } else if (a[0] instanceof ZPEExpressionQuery q) {
                return number(q.size());
            }
            throw new ZPERuntimeException("list_get_length expects a list, map, string or query but was given a " + typeName(a[0]) + ".");
        });
        add(c, "list_shuffle ({list} list)", "Puts the elements of __list__ in a random order and returns the list.", LIST, 0, (a, env) -> {
            Collections.shuffle(list(a, 0));
            return a[0];
        });
        add(c, "list_reverse ({list} list)", "Reverses __list__ in place and returns it.", LIST, 0, (a, env) -> {
            Collections.reverse(list(a, 0));
            return a[0];
        });
        add(c, "list_sort ({list} list)", "Sorts __list__ in place, numbers by value before text, and returns it.", LIST, 0, (a, env) -> {
            list(a, 0).sort(YASSPredefinedFunctions::order);
            return a[0];
        });
        add(c, "list_join ({list} list[, {string} delimiter])", "Joins the elements of __list__ into a string, with __delimiter__ between them.", STRING, 0, (a, env) -> {
            StringBuilder out = new StringBuilder();
            boolean first = true;
            for (ZPEType v : list(a, 0)) {
                out.append(first || a.length < 2 ? "" : str(a, 1)).append(v);
                first = false;
            }
            return text(out.toString());
        });
        add(c, "list_slice ({list} list, {number} start[, {number} end])", "Returns a new list of the elements from __start__ up to but not including __end__ (the end of the list when omitted). Negative positions count from the end.", LIST, 0, (a, env) -> {
            ZPEList l = list(a, 0);
            int start = Math.max(0, position(l, whole(a, 1)));
            int end = Math.min(l.size(), a.length > 2 ? position(l, whole(a, 2)) : l.size());
            ZPEList out = new ZPEList();
            for (int i = start; i < end; i++) {
                out.add(l.get(i));
            }
            return out;
        });
        add(c, "list_combine ({list} lists...)", "Returns a new list with the elements of all the __lists__ in order.", LIST, 0, (a, env) -> {
            ZPEList out = new ZPEList();
            for (ZPEType l : a) {
                out.addAll((ZPEList) l);
            }
            return out;
        });
        add(c, "list_compose ({mixed} values...)", "Returns a new list made of the __values__.", LIST, 0, (a, env) -> {
            ZPEList out = new ZPEList();
            Collections.addAll(out, a);
            return out;
        });
        add(c, "list_swap_elements ({list} list, {number} first, {number} second)", "Swaps the elements at __first__ and __second__ and returns the list, or null when either index is out of range.", LIST, 0, (a, env) -> {
            ZPEList l = list(a, 0);
            int i = whole(a, 1);
            int j = whole(a, 2);
            if (i < 0 || j < 0 || i >= l.size() || j >= l.size()) {
                return null;
            }
            Collections.swap(l, i, j);
            return l;
        });
        add(c, "list_contains ({list} list, {mixed} value)", "Returns true if __list__ has an element equal to __value__.", BOOLEAN, 0,
                (a, env) -> bool(list(a, 0).stream().anyMatch(v -> same(v, a[1]))));
        add(c, "list_count_occurrences ({list} list, {mixed} value)", "Returns how many elements of __list__ equal __value__.", NUMBER, 0,
                (a, env) -> number(list(a, 0).stream().filter(v -> same(v, a[1])).count()));
    }

    // ------------------------------------------------------------------ maps

    private static void registerMaps() {
        String c = "Map";
        add(c, "list_to_map ({list} keys[, {list} values])", "Makes a map from __keys__ to the __values__ at the same positions. With one list, the keys are the positions and the values its elements.", MAP, 0, (a, env) -> {
            ZPEMap out = new ZPEOrderedMap();
            for (int i = 0; i < list(a, 0).size(); i++) {
                if (a.length > 1) {
                    out.put(list(a, 0).get(i), i < list(a, 1).size() ? list(a, 1).get(i) : null);
                } else {
                    out.put(number(i), list(a, 0).get(i));
                }
            }
            return out;
        });
        add(c, "map_get_keys ({map} map)", "Returns a list of the keys of __map__, in insertion order for an ordered map.", LIST, 0, (a, env) -> keys(map(a, 0)));
        add(c, "map_put ({map} map, {mixed} key, {mixed} value)", "Sets __key__ to __value__ in __map__ and returns the map.", MAP, 0, (a, env) -> {
            map(a, 0).put(a[1], a[2]);
            return a[0];
        });
        add(c, "map_remove ({map} map, {mixed} key)", "Removes __key__ from __map__ and returns the map.", MAP, 0, (a, env) -> {
            map(a, 0).remove(a[1]);
            return a[0];
        });
        add(c, "map_get ({map} map, {mixed} key)", "Returns the value of __key__ in __map__, or null.", MIXED, 0, (a, env) -> map(a, 0).get(a[1]));
        add(c, "map_contains ({map} map, {mixed} key)", "Returns true if __map__ has the __key__.", BOOLEAN, 0, (a, env) -> bool(map(a, 0).containsKey(a[1])));
        add(c, "map_create_ordered ([{map} source])", "Creates a map that keeps its keys in insertion order, filled from __source__ when given.", MAP, 0, (a, env) -> {
            ZPEOrderedMap out = new ZPEOrderedMap();
            if (a.length > 0) {
                out.putAll(map(a, 0));
            }
            return out;
        });
    }

    /**
     * The keys of a map as a list, in insertion order when the map keeps one.
     */
    private static ZPEList keys(ZPEMap map) {
        ZPEList out = new ZPEList();
        if (map instanceof ZPEOrderedMap ordered) {
            for (Object key : ordered.keys()) {
                out.add((ZPEType) key);
            }
        } else {
            out.addAll(map.keySet());
        }
        return out;
    }

    // ------------------------------------------------------------------ data formats

    private static void registerDataFormats() {
        String c = "Data format";
        add(c, "json_encode ({mixed} value)", "Encodes __value__ as a JSON string.", STRING, 0, (a, env) -> text(ZenithJSONParser.json_encode(a[0])));
        add(c, "json_decode ({string} json)", "Decodes the __json__ text into lists, maps and values.", MIXED, 0, (a, env) -> ZenithJSONParser.json_decode(str(a, 0)));
        add(c, "csv_encode ({list} rows)", "Encodes a list of rows (lists of values) as CSV text.", STRING, 0, (a, env) -> text(new ZenithCSVParser().ZPEList_To_CSV(list(a, 0))));
        add(c, "csv_decode ({string} csv)", "Decodes __csv__ text into a list of rows, each a list of strings.", LIST, 0, (a, env) -> new ZenithCSVParser().CSV_String_To_ZPEList(str(a, 0)));
        add(c, "xml_decode ({string} xml)", "Decodes __xml__ into a map for the root element with the keys name, attributes (a map), children (a list of element maps) and text.", MAP, 0, (a, env) -> {
            ByteArrayInputStream in = new ByteArrayInputStream(str(a, 0).getBytes(StandardCharsets.UTF_8));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A DOCTYPE is refused, so no entity reads a file or URL whatever the permission level.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return xmlElement(factory.newDocumentBuilder().parse(in).getDocumentElement());
        });
        add(c, "toml_decode ({string} toml)", "Decodes __toml__ text (tables, keys, strings, numbers, booleans, arrays and inline tables) into a map.", MAP, 0, (a, env) -> new TomlReader(str(a, 0)).read());
        add(c, "ini_decode ({string} ini)", "Decodes __ini__ text into a map of sections.", MAP, 0, (a, env) -> new ZenithINIParser().parseINIToMap(str(a, 0)));
        add(c, "ics_encode ({mixed} events)", "Encodes an event map, or a list of them, as iCalendar text. An event has the keys summary, start, end and optionally description, location and uid; a time is iCalendar text or milliseconds since 1970.", STRING, 0,
                (a, env) -> text(icsEncode(a[0])));
        add(c, "deserialise ({string} file)", "Opens a value that was saved with serialise or Storage::save. Returns null if the file cannot be read.", MIXED, 4, (a, env) -> {
            try {
                return ZPEStorage.open(str(a, 0), env);
            } catch (IOException e) {
                return null;
            }
        });
    }

    private static ZPEMap xmlElement(Element element) {
        ZPEMap out = new ZPEOrderedMap();
        ZPEMap attributes = new ZPEOrderedMap();
        ZPEList children = new ZPEList();
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node attribute = element.getAttributes().item(i);
            attributes.put(text(attribute.getNodeName()), text(attribute.getNodeValue()));
        }
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element child) {
                children.add(xmlElement(child));
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                content.append(node.getNodeValue());
            }
        }
        out.put(text("name"), text(element.getTagName()));
        out.put(text("attributes"), attributes);
        out.put(text("children"), children);
        out.put(text("text"), text(content.toString().trim()));
        return out;
    }

    private static String icsEncode(ZPEType events) {
        StringBuilder out = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//ZPE//YASS//EN\r\n");
        List<ZPEType> list = events instanceof ZPEList l ? l : List.of(events);
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (ZPEType e : list) {
            if (!(e instanceof ZPEMap event)) {
                throw new ZPERuntimeException("ics_encode expects maps of event details.");
            }
            out.append("BEGIN:VEVENT\r\n");
            ZPEType uid = event.get(text("uid"));
            out.append("UID:").append(uid == null ? System.nanoTime() + "@zpe" : uid).append("\r\n");
            out.append("DTSTAMP:").append(utc.format(new Date())).append("\r\n");
            for (String key : new String[]{"start", "end"}) {
                ZPEType time = event.get(text(key));
                if (time != null) {
                    String value = time instanceof ZPENumber n ? utc.format(new Date(n.longValue())) : time.toString();
                    out.append(key.equals("start") ? "DTSTART:" : "DTEND:").append(value).append("\r\n");
                }
            }
            for (String key : new String[]{"summary", "description", "location"}) {
                ZPEType value = event.get(text(key));
                if (value != null) {
                    String escaped = value.toString().replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
                    out.append(key.toUpperCase()).append(':').append(escaped).append("\r\n");
                }
            }
            out.append("END:VEVENT\r\n");
        }
        return out.append("END:VCALENDAR\r\n").toString();
    }

    /**
     * A reader for TOML documents: [table] and [[array of tables]] headers, dotted and quoted keys,
     * basic and literal strings, integers, floats, booleans, arrays and inline tables.
     */
    private static final class TomlReader {
        private final String text;
        private int at;

        TomlReader(String text) {
            this.text = text.replace("\r\n", "\n");
        }

        ZPEMap read() {
            ZPEMap root = new ZPEOrderedMap();
            ZPEMap table = root;
            while (skipBlank()) {
                if (text.startsWith("[[", at)) {
                    at += 2;
                    List<String> path = keyPath();
                    expect(']');
                    expect(']');
                    ZPEMap parent = tableAt(root, path.subList(0, path.size() - 1));
                    ZPEType existing = parent.get(text(path.get(path.size() - 1)));
                    ZPEList array = existing instanceof ZPEList l ? l : new ZPEList();
                    parent.put(text(path.get(path.size() - 1)), array);
                    table = new ZPEOrderedMap();
                    array.add(table);
                } else if (text.charAt(at) == '[') {
                    at++;
                    List<String> path = keyPath();
                    expect(']');
                    table = tableAt(root, path);
                } else {
                    keyValue(table);
                }
                skipSpaces();
                if (at < text.length() && text.charAt(at) == '#') {
                    while (at < text.length() && text.charAt(at) != '\n') {
                        at++;
                    }
                }
                if (at < text.length() && text.charAt(at) != '\n') {
                    throw error("end of line");
                }
            }
            return root;
        }

        private void keyValue(ZPEMap table) {
            List<String> path = keyPath();
            expect('=');
            tableAt(table, path.subList(0, path.size() - 1)).put(text(path.get(path.size() - 1)), value());
        }

        private ZPEMap tableAt(ZPEMap start, List<String> path) {
            ZPEMap table = start;
            for (String key : path) {
                ZPEType next = table.get(text(key));
                if (next instanceof ZPEList l && !l.isEmpty()) {
                    next = l.get(l.size() - 1);
                }
                if (!(next instanceof ZPEMap)) {
                    next = new ZPEOrderedMap();
                    table.put(text(key), next);
                }
                table = (ZPEMap) next;
            }
            return table;
        }

        private List<String> keyPath() {
            List<String> path = new ArrayList<>();
            do {
                skipSpaces();
                char ch = peek();
                if (ch == '"' || ch == '\'') {
                    path.add(quoted());
                } else {
                    int start = at;
                    while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || text.charAt(at) == '_' || text.charAt(at) == '-')) {
                        at++;
                    }
                    if (start == at) {
                        throw error("a key");
                    }
                    path.add(text.substring(start, at));
                }
                skipSpaces();
            } while (at < text.length() && text.charAt(at) == '.' && ++at > 0);
            return path;
        }

        private ZPEType value() {
            skipSpaces();
            char ch = peek();
            if (ch == '"' || ch == '\'') {
                return text(quoted());
            } else if (ch == '[') {
                at++;
                ZPEList list = new ZPEList();
                while (true) {
                    skipBlankAndComments();
                    if (peek() == ']') {
                        at++;
                        return list;
                    }
                    list.add(value());
                    skipBlankAndComments();
                    if (peek() == ',') {
                        at++;
                    } else if (peek() != ']') {
                        throw error("',' or ']'");
                    }
                }
            } else if (ch == '{') {
                at++;
                ZPEMap table = new ZPEOrderedMap();
                skipSpaces();
                while (peek() != '}') {
                    keyValue(table);
                    skipSpaces();
                    if (peek() == ',') {
                        at++;
                    }
                    skipSpaces();
                }
                at++;
                return table;
            }
            int start = at;
            while (at < text.length() && ",]}#\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at).trim().replace("_", "");
            if (word.equals("true") || word.equals("false")) {
                return bool(word.equals("true"));
            } else if (word.matches("[+-]?\\d+")) {
                return number(Long.parseLong(word));
            } else if (word.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
                return number(Double.parseDouble(word));
            } else if (!word.isEmpty()) {
                return text(word);
            }
            throw error("a value");
        }

        private String quoted() {
            char quote = text.charAt(at++);
            StringBuilder out = new StringBuilder();
            while (at < text.length() && text.charAt(at) != quote) {
                char ch = text.charAt(at++);
                if (ch == '\\' && quote == '"' && at < text.length()) {
                    char escape = text.charAt(at++);
                    switch (escape) {
                        case 'n' -> out.append('\n');
                        case 't' -> out.append('\t');
                        case 'r' -> out.append('\r');
                        case 'u' -> {
                            out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                            at += 4;
                        }
                        default -> out.append(escape);
                    }
                } else {
                    out.append(ch);
                }
            }
            expect(quote);
            return out.toString();
        }

        private boolean skipBlank() {
            skipBlankAndComments();
            return at < text.length();
        }

        private void skipBlankAndComments() {
            while (at < text.length()) {
                char ch = text.charAt(at);
                if (ch == '#') {
                    while (at < text.length() && text.charAt(at) != '\n') {
                        at++;
                    }
                } else if (Character.isWhitespace(ch)) {
                    at++;
                } else {
                    return;
                }
            }
        }

        private void skipSpaces() {
            while (at < text.length() && (text.charAt(at) == ' ' || text.charAt(at) == '\t')) {
                at++;
            }
        }

        private char peek() {
            if (at >= text.length()) {
                throw error("more input");
            }
            return text.charAt(at);
        }

        private void expect(char ch) {
            skipSpaces();
            if (peek() != ch) {
                throw error("'" + ch + "'");
            }
            at++;
        }

        private ZPERuntimeException error(String expected) {
            int line = 1;
            for (int i = 0; i < Math.min(at, text.length()); i++) {
                line += text.charAt(i) == '\n' ? 1 : 0;
            }
            return new ZPERuntimeException("Malformed TOML on line " + line + ": expected " + expected + ".");
        }
    }

    // ------------------------------------------------------------------ cryptography

    private static void registerCryptography() {
        String c = "Cryptography";
        addModuleFunction(c, "Cryptography", "aes_encrypt ({string} message, {string} key[, {number} rounds])", "Encrypts __message__ with AES using __key__, optionally repeated __rounds__ times, and returns the encrypted text (empty on error). Same as Cryptography::aes_encrypt.", STRING, 0);
        addModuleFunction(c, "Cryptography", "aes_decrypt ({string} message, {string} key[, {number} rounds])", "Decrypts a __message__ made by aes_encrypt with the same __key__ and __rounds__ (empty on error). Same as Cryptography::aes_decrypt.", STRING, 0);
        add(c, "sha256 ({string} s)", "Returns the SHA-256 hash of the UTF-8 bytes of __s__ as 64 lower-case hexadecimal digits.", STRING, 0, (a, env) -> {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(str(a, 0).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return text(hex.toString());
        });
        add(c, "base64_encode ({string} s)", "Encodes the UTF-8 bytes of __s__ as Base64.", STRING, 0,
                (a, env) -> text(Base64.getEncoder().encodeToString(str(a, 0).getBytes(StandardCharsets.UTF_8))));
        add(c, "base64_decode ({string} s)", "Decodes the Base64 text __s__ into a UTF-8 string.", STRING, 0,
                (a, env) -> text(new String(Base64.getDecoder().decode(str(a, 0).trim()), StandardCharsets.UTF_8)));
    }

    // ------------------------------------------------------------------ cache

    /**
     * The file of the value cache: a ZPESerialisedPropertyFile in the ZPE cache directory.
     */
    private static String cacheFile() {
        File directory = new File(ZPEInstance.getCacheDirectory());
        directory.mkdirs();
        return new File(directory, "values.zps").getPath();
    }

    private static void registerCache() {
        String c = "Cache";
        add(c, "list_cache_values ()", "Returns a list of the keys stored in the value cache.", LIST, 2,
                (a, env) -> ZPESerialisedPropertyFile.getKeys(cacheFile()));
        add(c, "read_cache_value ({string} key)", "Returns the value stored under __key__ in the value cache, or null.", MIXED, 2,
                (a, env) -> fromStored(ZPESerialisedPropertyFile.openMap(cacheFile()).get(str(a, 0))));
        add(c, "write_cache_value ({string} key, {mixed} value)", "Stores __value__ (a string, number, boolean, list or map) under __key__ in the value cache, which keeps it between runs.", BOOLEAN, 2, (a, env) -> {
            synchronized (YASSPredefinedFunctions.class) {
                ZPESerialisedPropertyFile cache = ZPESerialisedPropertyFile.openMap(cacheFile());
                cache.put(str(a, 0), toStored(a[1]));
                ZPESerialisedPropertyFile.saveMap(cacheFile(), cache);
            }
            return bool(true);
        });
    }

    /**
     * A value as plain serialisable Java data for the cache file.
     */
    private static Object toStored(ZPEType value) {
        if (value == null || value instanceof ZPEString) {
            return value == null ? null : value.toString();
        } else if (value instanceof ZPENumber n) {
            return n.currentValue();
        } else if (value instanceof ZPEBoolean b) {
            return b.getValue();
        } else if (value instanceof ZPEList l) {
            ArrayList<Object> out = new ArrayList<>();
            l.forEach(v -> out.add(toStored(v)));
            return out;
        } else if (value instanceof ZPEMap m) {
            LinkedHashMap<Object, Object> out = new LinkedHashMap<>();
            keys(m).forEach(k -> out.put(toStored(k), toStored(m.get(k))));
            return out;
        }
        return value.toString();
    }

    private static ZPEType fromStored(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Number n) {
            return number(n);
        } else if (value instanceof Boolean b) {
            return bool(b);
        } else if (value instanceof List<?> l) {
            ZPEList out = new ZPEList();
            l.forEach(v -> out.add(fromStored(v)));
            return out;
        } else if (value instanceof Map<?, ?> m) {
            ZPEMap out = new ZPEOrderedMap();
            m.forEach((k, v) -> out.put(fromStored(k), fromStored(v)));
            return out;
        }
        return text(value.toString());
    }

    // ------------------------------------------------------------------ directories and files

    private static void registerDirectories() {
        String c = "Directory";
        add(c, "directory_exists ({string} path)", "Returns true if __path__ is an existing directory.", BOOLEAN, 3, (a, env) -> bool(file(a, 0).isDirectory()));
        add(c, "directory_list_files ({string} path)", "Returns the sorted names of the files and directories in the directory __path__ (empty if it is not a directory).", LIST, 3, (a, env) -> {
            ZPEList out = new ZPEList();
            String[] names = file(a, 0).list();
            if (names != null) {
                Arrays.sort(names);
                for (String name : names) {
                    out.add(text(name));
                }
            }
            return out;
        });
        add(c, "directory_create ({string} path)", "Creates the directory __path__ with any missing parents. Returns true if it exists afterwards.", BOOLEAN, 3,
                (a, env) -> bool(file(a, 0).mkdirs() || file(a, 0).isDirectory()));
    }

    private static void registerFiles() {
        String c = "File";
        add(c, "file_exists ({string} path)", "Returns true if a file or directory exists at __path__.", BOOLEAN, 3, (a, env) -> bool(file(a, 0).exists() || bundled(a, env) != null));
        add(c, "file_size ({string} path)", "Returns the size of the file __path__ in bytes, or -1 if it does not exist.", NUMBER, 3,
                (a, env) -> number(file(a, 0).exists() ? file(a, 0).length() : -1));
        add(c, "file_get_name ({string} path)", "Returns the name of the file at __path__ without its directory.", STRING, 3, (a, env) -> text(file(a, 0).getName()));
        add(c, "file_open ({string} path)", "Opens the text file __path__ for reading line by line and returns a TextFileReader object, or false if it cannot be opened.", OBJECT, 3, (a, env) -> {
            TextFileReaderObject reader = new TextFileReaderObject(env, null);
            return reader.open(str(a, 0)) ? reader : bool(false);
        });
        add(c, "file_copy ({string} source, {string} destination)", "Copies the file __source__ to __destination__, replacing it. Returns true on success.", BOOLEAN, 3, (a, env) -> {
            try {
                Files.copy(file(a, 0).toPath(), file(a, 1).toPath(), StandardCopyOption.REPLACE_EXISTING);
                return bool(true);
            } catch (IOException e) {
                return bool(false);
            }
        });
        add(c, "file_delete ({string} path)", "Deletes the file or empty directory __path__. Returns true on success.", BOOLEAN, 3, (a, env) -> bool(file(a, 0).delete()));
        add(c, "is_directory ({string} path)", "Returns true if __path__ is a directory.", BOOLEAN, 3, (a, env) -> bool(file(a, 0).isDirectory()));
        add(c, "file_zip ({string} source, {string} zip_file)", "Compresses the file or directory __source__ into the ZIP file __zip_file__. Returns true on success.", BOOLEAN, 3, (a, env) -> {
            try {
                zip(file(a, 0).toPath().toAbsolutePath(), file(a, 1).toPath());
                return bool(true);
            } catch (IOException e) {
                return bool(false);
            }
        });
        add(c, "file_unzip ({string} zip_file, {string} destination)", "Extracts the ZIP file __zip_file__ into the directory __destination__. Returns true on success.", BOOLEAN, 3, (a, env) -> {
            try {
                unzip(file(a, 0).toPath(), file(a, 1).toPath());
                return bool(true);
            } catch (IOException e) {
                return bool(false);
            }
        });
        add(c, "file_touch ({string} path)", "Creates the empty file __path__, or updates its modification time if it exists. Returns true on success.", BOOLEAN, 3, (a, env) -> {
            File f = file(a, 0);
            return bool(f.createNewFile() || f.setLastModified(System.currentTimeMillis()));
        });
        add(c, "file_get_path ({string} path)", "Returns the absolute path of __path__.", STRING, 3, (a, env) -> text(file(a, 0).getAbsolutePath()));
        add(c, "file_get_parent_path ({string} path)", "Returns the absolute path of the directory that holds __path__.", STRING, 3,
                (a, env) -> text(file(a, 0).getAbsoluteFile().getParent()));
        add(c, "file_get_bytes ({string} path)", "Returns the bytes of the file __path__ as a list of numbers from 0 to 255.", LIST, 3, (a, env) -> {
            ZPEList out = new ZPEList();
            byte[] bundled = bundled(a, env);
            for (byte b : bundled != null ? bundled : Files.readAllBytes(file(a, 0).toPath())) {
                out.add(number(b & 255));
            }
            return out;
        });
        add(c, "file_get_contents ({string} path)", "Returns the contents of the text file __path__ (UTF-8).", STRING, 3, (a, env) -> {
            byte[] bundled = bundled(a, env);
            return text(bundled != null ? new String(bundled, StandardCharsets.UTF_8) : Files.readString(file(a, 0).toPath(), StandardCharsets.UTF_8));
        });
        add(c, "file_put_contents ({string} path, {string} contents[, {boolean} append])", "Writes __contents__ to the file __path__ (UTF-8), replacing it or, with __append__, adding to its end. Returns true on success.", BOOLEAN, 3, (a, env) -> {
            boolean append = a.length > 2 && ((ZPEBoolean) a[2]).getValue();
            try {
                Files.writeString(file(a, 0).toPath(), str(a, 1), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
                return bool(true);
            } catch (IOException e) {
                return bool(false);
            }
        });
        add(c, "create_temporary_file ([{string} prefix][, {string} suffix])", "Creates a new empty file in the ZPE temporary directory and returns its path.", STRING, 3, (a, env) -> {
            File directory = new File(ZPEInstance.getInstallPath(), "tmp");
            directory.mkdirs();
            String prefix = a.length > 0 ? str(a, 0) : "zpe";
            return text(File.createTempFile(prefix.length() < 3 ? prefix + "tmp" : prefix, a.length > 1 ? str(a, 1) : null, directory).getAbsolutePath());
        });
    }

    private static void zip(Path source, Path target) throws IOException {
        Path base = source.getParent() == null ? source : source.getParent();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target)); Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                String name = base.relativize(path).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(path)) {
                    out.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    out.putNextEntry(new ZipEntry(name));
                    Files.copy(path, out);
                }
                out.closeEntry();
            }
        }
    }

    private static void unzip(Path zipFile, Path destination) throws IOException {
        Path root = destination.toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zipFile))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("The entry " + entry.getName() + " is outside the destination.");
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // ------------------------------------------------------------------ network

    private static void registerNetwork() {
        String c = "Network";
        add(c, "get_hostname ()", "Returns the host name of this computer.", STRING, 1, (a, env) -> text(InetAddress.getLocalHost().getHostName()));
        add(c, "get_ip_address ()", "Returns the IP address of this computer's host name.", STRING, 1, (a, env) -> text(InetAddress.getLocalHost().getHostAddress()));
    }
}
