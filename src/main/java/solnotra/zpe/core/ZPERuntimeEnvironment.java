package solnotra.zpe.core;

import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.NoEntryPointException;
import solnotra.zpe.core.exceptions.NonExecutableFileException;
import solnotra.zpe.core.exceptions.PasswordException;
import solnotra.zpe.core.exceptions.UnacceptableTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPECustomFunction;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.plugins.ZPEBinaryPluginManager;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEExpressionQuery;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEOrderedMap;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.hypr.HYPR;
import solnotra.zpe.parser.v6.ZenithParsingEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

/**
 * The YASS interpreter: it registers the definitions of a compiled program (an IAST tree), runs
 * its statements through {@link ZPEFunction#traverse} and {@link #constructTraverse}, evaluates
 * expressions (with {@link LAMEX3} for operator chains) and calls user functions, built-in
 * functions, modules and objects.
 */
public class ZPERuntimeEnvironment {

    /** The anonymous function that holds the program's global scope and top-level code. */
    public ZPEFunction globalFunction;
    /** Set while a debugger value dump runs, so printing nested values cannot recurse forever. */
    public boolean DEPTH_GUARD_ON;
    /** The function whose watched variable is reported on change (debugging). */
    public String monitorFunction;
    /** The watched variable name without its $ (debugging). */
    public String monitorVar;
    /** The expression evaluator. */
    public LAMEX3 LAME;
    /** The attached debugger, if any. */
    public ZPEDebugger debugger;
    /** True while a debugger is attached. */
    public boolean isDebugging;
    /** Label name to the node where a goto resumes. */
    public Map<String, IAST> labels = new LabelMap();
    /** Run after every statement, if set. */
    public Runnable traverseAction;
    /** True when breakpoints are reported as debugger events rather than on the console. */
    public boolean useZPEEvents;
    /** When true, a new program keeps the globals and definitions of the one before. */
    public boolean retainVariableState;
    /** Global variables set by the host (for example $args), by name. */
    public Map<String, ZPEType> globalVariables = new HashMap<>();
    /** Modules imported by the running program, by name or alias. */
    public Map<String, ZPEModule> modules = new HashMap<>();
    /** The debugger state. */
    public ExecutionState state = ExecutionState.RUNNING;

    /** The debugger state machine. */
    public enum ExecutionState {
        RUNNING, STOPPED, STEP, PAUSED;
    }

    static final String[][] REGISTERED_OBJECTS = {
        {"DateObject", "solnotra.zpe.core.objects.DateObject"},
        {"Converter", "solnotra.zpe.core.objects.ConverterObject"},
        {"DOM", "solnotra.zpe.core.objects.DOMObject"},
        {"Database", "solnotra.zpe.core.objects.DatabaseObject"},
        {"ImageObject", "solnotra.zpe.core.objects.ImageObject"},
        {"Stream", "solnotra.zpe.core.objects.StreamObject"},
        {"TextFileReader", "solnotra.zpe.core.objects.TextFileReaderObject"},
        {"Socket", "solnotra.zpe.core.objects.SocketObject"},
        {"ProcessObject", "solnotra.zpe.core.objects.ProcessObject"},
        {"ScheduledCommand", "solnotra.zpe.core.objects.ScheduledCommandObject"},
        {"Pair", "solnotra.zpe.core.objects.PairObject"},
        {"Point", "solnotra.zpe.core.objects.PointObject"},
        {"ParserObject", "solnotra.zpe.core.objects.ParserObject"},
        {"UI", "solnotra.zpe.core.objects.UIObject"},
    };

    private static final String[] STATIC_MODULE_CLASSES = {
        "solnotra.zpe.core.modules.MathModule", "solnotra.zpe.core.modules.ZPEInfoModule",
        "solnotra.zpe.core.modules.UtilitiesModule", "solnotra.zpe.core.modules.CryptographyModule",
        "solnotra.zpe.core.modules.CLIModule", "solnotra.zpe.core.modules.StorageModule",
        "solnotra.zpe.core.modules.GraphicsModule",
    };

    private static Map<String, ZPEModule> staticModules;

    /** The YASS names of the built-in objects that are not disabled. */
    static String[] registeredObjectNames() {
        List<String> names = new ArrayList<>();
        for (String[] entry : REGISTERED_OBJECTS) {
            if (ZPEInstance.DISABLED_OBJECTS == null || !ZPEInstance.DISABLED_OBJECTS.contains(entry[0])) {
                names.add(entry[0]);
            }
        }
        return names.toArray(new String[0]);
    }

    private int permissionLevel;
    private PrintStream out = System.out;
    private final ArrayList<ZPEFunction> callStack = new ArrayList<>();
    private final Map<String, String> nominalParents = new HashMap<>();
    private final Map<String, List<String>> nominalInterfaces = new HashMap<>();
    /** The static scopes of structures, enums and modules by name. */
    private final Map<String, ZPEFunction> namespaces = new HashMap<>();
    /** The parameter chain of each function definition, for default values. */
    private final Map<ZPEFunction, IAST> parameterChains = Collections.synchronizedMap(new WeakHashMap<>());
    private Map<String, byte[]> bundledResources = new HashMap<>();
    private BiFunction<String, Map<String, ZPEType>, String> webRenderHandler;
    private long startTime = System.nanoTime();
    private boolean fullyInitialised;
    private boolean hostedApplicationStarted;

    public ZPERuntimeEnvironment() {
        this(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);
    }

    public ZPERuntimeEnvironment(int permissionLevel) {
        this.permissionLevel = permissionLevel;
        this.LAME = new LAMEX3(this);
        resetGlobalScope();
        ensureFullRuntimeInitialisation();
    }

    private ZPERuntimeEnvironment(int permissionLevel, boolean deferred) {
        this.permissionLevel = permissionLevel;
        this.LAME = new LAMEX3(this);
        resetGlobalScope();
    }

    /** A runtime for HYPR whose global variables are installed only when first needed. */
    public static ZPERuntimeEnvironment createHYPRRuntime(int permissionLevel) {
        return new ZPERuntimeEnvironment(permissionLevel, true);
    }

    /** Installs the predefined globals if that has not happened yet. */
    public void ensureFullRuntimeInitialisation() {
        if (!fullyInitialised) {
            fullyInitialised = true;
            addStaticVariables();
        }
    }

    private void resetGlobalScope() {
        globalFunction = new ZPEFunction(this);
        globalFunction.name = "";
        labels = new LabelMap();
        namespaces.clear();
        nominalParents.clear();
        nominalInterfaces.clear();
        callStack.clear();
    }

    // ------------------------------------------------------------------------------------------
    // Programs
    // ------------------------------------------------------------------------------------------

    public ZPEType interpret(String code) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        return interpret(code, new ZPEType[0]);
    }

    public ZPEType interpret(String code, ZPEType[] parameters) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        return interpret(code, parameters, ZPEInstance.CASE_INSENSITIVE);
    }

    /**
     * Compiles and runs a program, then its entry point ({@code main}, else {@code start}) with the
     * parameters.
     *
     * @return the entry point's return value, or the top-level return value without one
     */
    public ZPEType interpret(String code, ZPEType[] parameters, boolean caseInsensitive) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        IAST root = compile(code, caseInsensitive);
        return runWithArguments(root, parameters);
    }

    private static IAST compile(String code, boolean caseInsensitive) throws CompileException {
        boolean previous = ZPEInstance.CASE_INSENSITIVE;
        ZPEInstance.CASE_INSENSITIVE = caseInsensitive;
        try {
            return new YASSCompiler().compile(code);
        } finally {
            ZPEInstance.CASE_INSENSITIVE = previous;
        }
    }

    /** Runs a program root with the parameters, which also become the global $args. */
    private ZPEType runWithArguments(IAST root, ZPEType[] parameters) throws ExitHalt, BreakPointHalt {
        HashMap<String, ZPEType> globals = new HashMap<>();
        globals.put("$args", argumentList(parameters));
        return runProgram(root, globals, parameters);
    }

    private static ZPEList argumentList(ZPEType[] parameters) {
        ZPEList list = new ZPEList();
        if (parameters != null) {
            Collections.addAll(list, parameters);
        }
        return list;
    }

    /**
     * Runs a compiled program root: registers its definitions, runs the top-level statements and
     * then the entry point. Each global entry (for example {@code $args}) becomes a global.
     */
    public ZPEType runCode(IAST root, HashMap<String, ZPEType> globals) throws ExitHalt, BreakPointHalt {
        ZPEType[] parameters = new ZPEType[0];
        if (globals != null && globals.get("$args") instanceof ZPEList) {
            parameters = ((ZPEList) globals.get("$args")).toArray(new ZPEType[0]);
        }
        return runProgram(root, globals, parameters);
    }

    private ZPEType runProgram(IAST root, Map<String, ZPEType> globals, ZPEType[] parameters) throws ExitHalt, BreakPointHalt {
        if (!retainVariableState) {
            resetGlobalScope();
            addStaticVariables();
        }
        if (globals != null) {
            for (Map.Entry<String, ZPEType> global : globals.entrySet()) {
                globalVariables.put(global.getKey(), global.getValue());
            }
        }
        startTime = System.nanoTime();
        IAST first = root != null && root.type == -1 && "Program".equals(root.id) ? root.next : root;
        registerDefinitions(first, globalFunction);
        collectLabels(root);
        globalFunction.code = root;
        ZPEType result = runTopLevel();
        ZPEFunction entry = globalFunction.functionMap.get("main");
        if (entry == null) {
            entry = globalFunction.functionMap.get("start");
        }
        if (entry != null) {
            return runFunction(entry, parameters);
        }
        return result;
    }

    private ZPEType runTopLevel() throws ExitHalt, BreakPointHalt {
        int depth = callStack.size();
        try {
            return globalFunction.run();
        } finally {
            truncateCallStack(depth);
        }
    }

    /**
     * Runs a source file, through the compiled-file cache when it is switched on.
     */
    public ZPEType runOrCacheFile(String path, ZPEString[] args) throws CompileException, BreakPointHalt, ExitHalt, IOException {
        String code = FileHelperFunctions.readFileAsString(path, "utf-8");
        ZPEInstance.SCRIPT_PATH = new File(path);
        ZPEPerformanceEnhancedCache cache = ZPEPerformanceEnhancedCache.getCache();
        IAST root = cache.get(path);
        if (root == null) {
            root = compile(code, ZPEInstance.CASE_INSENSITIVE);
            cache.add(path, root);
        }
        ZPEType[] parameters = args == null ? new ZPEType[0] : args;
        return runWithArguments(root, parameters);
    }

    /**
     * Runs a compiled application file (.zex).
     *
     * @throws PasswordException          when the file needs a passcode and the one given is wrong
     * @throws NonExecutableFileException when the file is not a valid compiled application
     * @throws NoEntryPointException      when the application has no main or start function
     */
    public ZPEType runApplication(String file, ZPEString[] args, String passcode) throws IOException, PasswordException, NonExecutableFileException, NoEntryPointException, BreakPointHalt, ExitHalt {
        return runApplication(file, args, passcode, false);
    }

    public ZPEType runApplication(String file, ZPEString[] args, String passcode, boolean useJit) throws IOException, PasswordException, NonExecutableFileException, NoEntryPointException, BreakPointHalt, ExitHalt {
        File executable = new File(file);
        if (!executable.isFile()) {
            throw new IOException("File does not exist: " + file);
        }
        if (!ZYEXFormat.hasMagic(executable)) {
            throw new NonExecutableFileException("The file " + file + " is not a compiled ZPE application.");
        }
        IAST root;
        try {
            root = readExecutable(executable, passcode);
        } catch (IOException unreadable) {
            throw new NonExecutableFileException("The file " + file + " could not be read: " + unreadable.getMessage());
        }
        if (root == null) {
            throw new NonExecutableFileException("The file " + file + " holds no program.");
        }
        if (!hasEntryPoint(root)) {
            throw new NoEntryPointException("The application " + file + " has no main or start function.");
        }
        ZPEType[] parameters = args == null ? new ZPEType[0] : args;
        HYPR.HYPRCallTarget target = useJit ? compileHYPRApplication(root) : null;
        if (target != null) {
            ensureFullRuntimeInitialisation();
            // As for a bundled application: the program parameters reach HYPR as $args and as
            // the entry point's arguments.
            return HYPR.invokeWithCaptures(target, this, parameters, Map.of("$args", argumentList(parameters)));
        }
        return runWithArguments(root, parameters);
    }

    /**
     * The HYPR JIT target of a compiled application, or null when HYPR cannot lower it (or in a
     * native image): a program of functions only becomes a HYPRCompiledApplication payload (the
     * entry point as JVM bytecode), one with top-level statements the HYPR entry-point runner.
     */
    private static HYPR.HYPRCallTarget compileHYPRApplication(IAST root) {
        if (HelperFunctions.isNativeImage()) {
            return null;
        }
        boolean functionsOnly = true;
        for (IAST node = root.type == -1 ? root.next : root; node != null; node = node.next) {
            functionsOnly &= node.type == 12;
        }
        try {
            return functionsOnly ? HYPRCompiledApplication.load(HYPRCompiledApplication.compile(root)) : HYPR.jitEntryPoint(root);
        } catch (HYPR.HYPRUnsupportedNodeException | IOException | ReflectiveOperationException unsupported) {
            ZPE.log("HYPR: " + unsupported.getMessage() + " The application runs on the standard runtime.");
            return null;
        }
    }

    /**
     * The program tree of a compiled application.
     *
     * @throws PasswordException when the file is protected and the passcode is missing or wrong
     */
    private IAST readExecutable(File file, String passcode) throws IOException, PasswordException {
        YASSCompiler.YASSCompiledExecutable executable = ZYEXFormat.read(file, this, passcode);
        if (executable != null && executable.decompiler_ast == null && passcode == null) {
            throw new PasswordException("The compiled application " + file.getName() + " needs its passcode.");
        }
        if (executable != null) {
            setBundledResources(executable.resources);
        }
        return executable == null ? null : executable.decompiler_ast;
    }

    private static boolean hasEntryPoint(IAST root) {
        for (IAST node = root; node != null; node = node.next) {
            if (node.type == 12 && ("main".equals(node.id) || "start".equals(node.id))) {
                return true;
            }
        }
        return false;
    }

    /** Reads the header of a compiled application, or null when the file is not a ZEX of this format version. */
    public YASSCompiler.YASSCompiledExecutable readCompiledApplication(String path) {
        try {
            return ZYEXFormat.read(new File(path), this);
        } catch (IOException unreadable) {
            return null;
        }
    }

    /**
     * Loads the functions of a compiled application or of a source file into the global scope
     * without running it.
     */
    public void openCompiledFile(String file, Object passcode) {
        try {
            File source = new File(file);
            IAST root;
            if (ZYEXFormat.hasMagic(source)) {
                root = readExecutable(source, passcode == null ? null : passcode.toString());
            } else {
                root = compile(FileHelperFunctions.readFileAsString(file, "utf-8"), ZPEInstance.CASE_INSENSITIVE);
            }
            registerDefinitions(root != null && root.type == -1 ? root.next : root, globalFunction);
        } catch (Exception unreadable) {
            throw new ZPERuntimeException("The file " + file + " could not be opened: " + unreadable.getMessage());
        }
    }

    /**
     * Runs a program (source text or a compiled root) with a debugger attached on a local port.
     */
    public ZPEType debug(Object program, ZPEString[] params, int port) throws ExitHalt, BreakPointHalt, CompileException {
        try {
            debugger = new ZPEDebugger(this, "127.0.0.1", port);
            ZPEInstance.USE_ZPE_EVENTS = true;
        } catch (IOException unreachable) {
            throw new ZPERuntimeException("Could not connect to the debugger on port " + port + ": " + unreachable.getMessage());
        }
        IAST root = program instanceof IAST ? (IAST) program : compile(String.valueOf(program), ZPEInstance.CASE_INSENSITIVE);
        ZPEType[] parameters = params == null ? new ZPEType[0] : params;
        try {
            return runWithArguments(root, parameters);
        } catch (RuntimeException failure) {
            debugger.sendFailure(failure);
            throw failure;
        } finally {
            isDebugging = false;
            debugger.close();
        }
    }

    /** The token byte codes of the source text, up to the end of input. */
    public byte[] parseToBytes(String code) {
        ZenithParsingEngine parser = new ZenithParsingEngine(code, ZPEInstance.CASE_INSENSITIVE, new YASSByteCodes());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        parser.getNextSymbol();
        while (parser.getCurrentSymbol() != -2) {
            bytes.write(parser.getCurrentSymbol());
            parser.getNextSymbol();
        }
        return bytes.toByteArray();
    }

    /** Compiles the code and hands the program to a transpiler. */
    public String convertCode(String code, String className, ZPESyntaxTranspiler transpiler) throws ZPEException, InternalException {
        IAST root = compile(code, ZPEInstance.CASE_INSENSITIVE);
        return ZPEKit.transpileCode(root.type == -1 ? root.next : root, className, transpiler);
    }

    /** Loads the built-in functions and modules so they can be listed. */
    public void runStartup() {
        ZPEInstance.getBuiltInCommands();
        getAllStaticModules();
    }

    public boolean hasHostedApplicationStarted() {
        return hostedApplicationStarted;
    }

    /** Records that the program started a GUI or server that keeps the process alive. */
    public void runOrDeferNativeUI() {
        hostedApplicationStarted = true;
    }

    public void setBundledResources(Map<String, byte[]> resources) {
        bundledResources = resources == null ? new HashMap<>() : resources;
    }

    /** The resources bundled with the running application by name. */
    public Map<String, byte[]> getBundledResources() {
        return bundledResources;
    }

    public void setWebRenderHandler(BiFunction<String, Map<String, ZPEType>, String> handler) {
        webRenderHandler = handler;
    }

    /** The handler of the render built-in, or null outside a web page. */
    public BiFunction<String, Map<String, ZPEType>, String> getWebRenderHandler() {
        return webRenderHandler;
    }

    /** Milliseconds since the program started. */
    public double getCurrentRunTime() {
        return (System.nanoTime() - startTime) / 1_000_000.0;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    public PrintStream getOut() {
        return out;
    }

    public void setOut(PrintStream stream) {
        out = stream;
    }

    public void setTraverseAction(Runnable action) {
        traverseAction = action;
    }

    // ------------------------------------------------------------------------------------------
    // Definitions
    // ------------------------------------------------------------------------------------------

    private void collectLabels(IAST node) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == -19 && current.id != null && !current.id.isEmpty()) {
                labels.put(current.id, current);
            } else if (current.label != null && !current.label.isEmpty()) {
                labels.put(current.label, current);
            }
            if (current.type == -1 && current.value instanceof Map) {
                for (Map.Entry<?, ?> label : ((Map<?, ?>) current.value).entrySet()) {
                    labels.put(String.valueOf(label.getKey()), (IAST) label.getValue());
                }
            }
            collectLabels(current.left);
            collectLabels(current.middle);
            if (current.value instanceof IAST && current.type != 16 && current.type != 105) {
                collectLabels((IAST) current.value);
            }
        }
    }

    /**
     * The label table: a name it does not know yet is looked for in the global code, so code run
     * line by line (the interactive interpreter) can jump too.
     */
    private final class LabelMap extends HashMap<String, IAST> {
        private static final long serialVersionUID = 1L;

        @Override
        public IAST get(Object name) {
            IAST label = super.get(name);
            if (label == null && globalFunction != null && globalFunction.code != null) {
                collectLabels(globalFunction.code);
                label = super.get(name);
            }
            return label;
        }
    }

    /** Registers every declaration of a statement chain in a scope. */
    void registerDefinitions(IAST chain, ZPEFunction scope) throws ExitHalt, BreakPointHalt {
        for (IAST node = chain; node != null; node = node.next) {
            try {
                registerDefinition(node, scope);
            } catch (ZPEException failure) {
                throw new ZPERuntimeException(failure.getMessage());
            }
        }
    }

    private boolean registerDefinition(IAST node, ZPEFunction scope) throws ZPEException, ExitHalt, BreakPointHalt {
        switch (node.type) {
            case 12:
            case 112:
            case -22:
                if (node.id != null && !node.id.isEmpty()) {
                    ZPEFunction function = astToFunction(node);
                    function.parent = scope;
                    scope.putFunction(node.id, function);
                    return true;
                }
                return false;
            case 64:
                scope.abstractStructureMap.put(node.id, new AbstractStructure(this, node.id, detached(node), node.scope, null));
                registerNamespace(node, scope);
                return true;
            case 110:
                scope.abstractRecordMap.put(node.id, new AbstractRecord(node.id, node.value instanceof IAST ? (IAST) node.value : null, node.scope));
                return true;
            case -29:
                scope.abstractInterfaceMap.put(node.id, new AbstractInterface(node));
                return true;
            case -32:
            case -33:
            case -17:
                registerNamespace(node, scope);
                return true;
            default:
                return false;
        }
    }

    private static IAST detached(IAST node) {
        IAST copy = new IAST();
        copy.type = node.type;
        copy.id = node.id;
        copy.scope = node.scope;
        copy.left = node.left;
        copy.middle = node.middle;
        copy.value = node.value;
        copy.returnTypes = node.returnTypes;
        return copy;
    }

    /**
     * Creates the static scope of a structure, enum or module: static properties, enum members,
     * static functions and (for modules) every member function and declaration.
     */
    private void registerNamespace(IAST node, ZPEFunction scope) throws ZPEException, ExitHalt, BreakPointHalt {
        String name = scope == globalFunction || scope.name == null || scope.name.isEmpty() ? node.id : scope.name + "~" + node.id;
        ZPEFunction namespace = new ZPEFunction(this, node.id, new IAST(), true);
        namespace.name = name;
        namespace.parent = scope;
        namespaces.put(name, namespace);
        if (!name.equals(node.id)) {
            namespaces.putIfAbsent(node.id, namespace);
        }
        for (IAST member = node.value instanceof IAST ? (IAST) node.value : null; member != null; member = member.next) {
            if (member.type == -31) {
                String id = member.middle != null ? member.middle.id : member.id;
                ZPEType value = member.value instanceof IAST ? evaluateExpression((IAST) member.value, namespace) : null;
                namespace.pushProperty(id, new ZPEVariable(id, value, ZPEVariable.ACCESSIBLE, namespace, (byte) 118));
            } else if (member.type == 112 || (node.type == -17 && member.type == 12)) {
                ZPEFunction function = astToFunction(member);
                function.parent = namespace;
                namespace.putFunction(member.id, function);
            } else if (node.type == -17 && (member.type == 16 || member.type == 105)) {
                namespace.assignVariable(member, false);
            } else if (node.type == -17) {
                registerDefinition(member, namespace);
            }
        }
    }

    /**
     * Fills a definition scope from a structure body (or any declaration chain): fields with
     * their initial values and scopes, nested structures, records and interfaces.
     */
    public void traverseDefinitions(IAST code, ZPEFunction scope, HashMap<Object, Object> visited, boolean staticOnly) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST chain = code != null && (code.type == 64 || code.type == -17) ? (IAST) code.value : code;
        pushToCallStack(scope);
        int depth = callStack.size() - 1;
        try {
            for (IAST member = chain; member != null; member = member.next) {
                if (member.type == 16 || member.type == 105) {
                    if (staticOnly) {
                        continue;
                    }
                    declareField(member, scope);
                } else if (member.type != 12 && member.type != 112 && member.type != -31) {
                    registerDefinition(member, scope);
                }
            }
        } finally {
            truncateCallStack(depth);
        }
    }

    private void declareField(IAST member, ZPEFunction scope) throws ZPEException, ExitHalt, BreakPointHalt {
        String name = member.middle.id;
        String field = name.startsWith("$") ? name.substring(1) : name;
        ZPEType value = member.value instanceof IAST ? evaluateExpression((IAST) member.value, scope) : null;
        if (value instanceof ZPECoreType) {
            value = ((ZPECoreType) value).copyOfMe();
        }
        byte type = 118;
        String objectType = null;
        if (member.left != null && member.left.type == 62 && member.left.value instanceof Byte) {
            type = (Byte) member.left.value;
            objectType = member.left.id;
        }
        byte fieldScope = member.scope == 114 ? ZPEVariable.ACCESSIBLE : member.scope;
        ZPEVariable variable = value == null
                ? new ZPEVariable(field, null, fieldScope, scope, type)
                : ZPEHelperFunctions.createTypedVariable(field, value, fieldScope, scope, type, objectType);
        variable.type = type;
        scope.pushProperty(field, variable);
    }

    /**
     * Builds a function from a declaration node (12, 112 or -22).
     */
    public ZPEFunction astToFunction(IAST node) {
        boolean anonymous = node.id == null || node.id.isEmpty();
        ZPEFunction function = anonymous ? new ZPEFunction(this, "", node.left, true) : new ZPEFunction(this, node.id, node, false);
        function.name = anonymous ? "" : node.id;
        function.scope = node.scope == ZPEVariable.PROTECTED ? ZPEVariable.ACCESSIBLE : node.scope;
        function.isTestFunction = node.type == -22;
        for (IAST parameter = node.value instanceof IAST ? (IAST) node.value : null; parameter != null; parameter = parameter.next) {
            addParameter(function, parameter);
        }
        parameterChains.put(function, node.value instanceof IAST ? (IAST) node.value : null);
        if (node.returnTypes != null && node.returnTypes.length > 0) {
            function.returnTypes = node.returnTypes.clone();
        }
        function.returnObjectTypes = node.getReturnObjectTypes();
        HashMap<String, String> documentation = documentationOf(node);
        if (!documentation.isEmpty()) {
            function.documentation = documentation;
        }
        return function;
    }

    private static void addParameter(ZPEFunction function, IAST parameter) {
        switch (parameter.type) {
            case -13: {
                ZPETypeDescriptor descriptor = ZPEHelperFunctions.declaredCollectionType(parameter.middle);
                if (descriptor != null) {
                    function.addParameter(parameter.left.id, descriptor);
                } else {
                    function.addParameter(parameter.left.id, parameter.middle.type, emptyToNull(parameter.middle.id));
                }
                break;
            }
            case 16: {
                IAST declared = parameter.left;
                if (declared != null && declared.value instanceof Byte && (Byte) declared.value != 118) {
                    function.addParameter(parameter.middle.id, (Byte) declared.value, emptyToNull(declared.id));
                } else {
                    function.addParameter(parameter.middle.id);
                }
                break;
            }
            case -7:
                function.acceptInfiniteParams = true;
                function.addParameter(parameter.id);
                break;
            case 4:
                function.addParameter(parameter.id);
                break;
            default:
                break;
        }
    }

    private static String emptyToNull(String text) {
        return text == null || text.isEmpty() ? null : text;
    }

    private static HashMap<String, String> documentationOf(IAST node) {
        HashMap<String, String> documentation = new HashMap<>();
        for (IAST metadata = node.middle; metadata != null; metadata = metadata.next) {
            if (metadata.type != 72) {
                continue;
            }
            Object entry = metadata.value;
            if (entry instanceof solnotra.generic.JBPair) {
                entry = new solnotra.generic.JBPair[]{(solnotra.generic.JBPair) entry};
            }
            if (entry instanceof solnotra.generic.JBPair[]) {
                for (solnotra.generic.JBPair pair : (solnotra.generic.JBPair[]) entry) {
                    documentation.put(String.valueOf(pair.getName()), String.valueOf(pair.getValue()));
                }
            } else if (entry != null) {
                String key = metadata.id == null || metadata.id.isEmpty() ? "doc" : metadata.id.replace("@", "");
                documentation.put(key, String.valueOf(entry));
            }
        }
        return documentation;
    }

    // ------------------------------------------------------------------------------------------
    // Calls
    // ------------------------------------------------------------------------------------------

    /**
     * Calls a user function with evaluated arguments: core values are copied, missing trailing
     * parameters take their defaults and surplus arguments go to a variadic parameter.
     */
    public ZPEType runFunction(ZPEFunction function, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        return runFunction(function, arguments, null);
    }

    private ZPEType runFunction(ZPEFunction function, ZPEType[] arguments, ZPEPropertyWrapper parent) throws ExitHalt, BreakPointHalt {
        ZPEFunction definition = (ZPEFunction) function.copyOfMe();
        ZPEFunction invocation = definition.createInvocation();
        if (parent != null) {
            invocation.parent = parent;
        }
        ZPEType[] args = arguments == null ? new ZPEType[0] : arguments;
        List<String> names = invocation.parameterNames;
        int count = names.size();
        IAST parameterNode = parameterChains.get(definition);
        for (int i = 0; i < count; i++) {
            if (definition.acceptInfiniteParams && i == count - 1) {
                ZPEList rest = new ZPEList();
                for (int j = i; j < args.length; j++) {
                    rest.add(copy(args[j]));
                }
                invocation.setParameter(i, rest);
            } else if (i < args.length) {
                invocation.setParameter(i, copy(args[i]));
            } else {
                IAST declaration = parameterAt(parameterNode, i);
                if (declaration != null && declaration.type == 16 && declaration.value instanceof IAST) {
                    try {
                        invocation.setParameter(i, evaluateExpression((IAST) declaration.value, invocation));
                    } catch (ZPEException failure) {
                        throw new ZPERuntimeException(failure.getMessage());
                    }
                }
            }
        }
        int depth = callStack.size();
        try {
            return invocation.run();
        } finally {
            truncateCallStack(depth);
        }
    }

    private static IAST parameterAt(IAST chain, int index) {
        int position = 0;
        for (IAST node = chain; node != null; node = node.next) {
            if (node.type == -5) {
                continue;
            }
            if (position++ == index) {
                return node;
            }
        }
        return null;
    }

    private static ZPEType copy(ZPEType value) {
        return value instanceof ZPECoreType ? ((ZPECoreType) value).copyOfMe() : value;
    }

    private void truncateCallStack(int depth) {
        while (callStack.size() > depth) {
            callStack.remove(callStack.size() - 1);
        }
    }

    /**
     * Finds a user function by name: the scope itself, its enclosing scopes (an object's methods
     * when the scope is a method), then the global scope.
     */
    public static ZPEFunction resolveFunctionUncached(ZPEFunction from, String name) {
        ZPEPropertyWrapper current = from;
        while (current != null) {
            if (current instanceof ZPEFunction) {
                ZPEFunction function = ((ZPEFunction) current).functionMap.get(name);
                if (function != null) {
                    return function;
                }
                current = ((ZPEFunction) current).parent;
            } else if (current instanceof ZPEObject) {
                return ((ZPEObject) current).getFunction(name);
            } else {
                current = current.getParent();
            }
        }
        ZPERuntimeEnvironment runtime = from.ownerRuntime;
        return runtime == null ? null : runtime.globalFunction.functionMap.get(name);
    }

    /** The predefined function object for a name, or null. */
    public Object getInternalFunction(String name) {
        Object function = YASSPredefinedFunctions.getInternalFunctionInstance(name);
        if (function == null && ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.containsKey(name)) {
            function = ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.get(name);
        }
        if (function == null && name.contains("::")) {
            String[] parts = name.split("::", 2);
            function = ZPEModule.getMethod(findModule(parts[0]), parts[1]);
        }
        return function;
    }

    /** Runs a predefined function with an unevaluated argument chain. */
    public ZPEType runInternalFunction(String name, IAST params) throws ZPEException, ExitHalt, BreakPointHalt, InternalException, IOException {
        return ZPEInstance.getBuiltInCommands().runFunction(name, params, this);
    }

    /** Runs a predefined function with evaluated arguments. */
    public ZPEType invokePredefinedFunction(String name, ZPEType[] args) throws ExitHalt, BreakPointHalt {
        try {
            return runInternalFunction(name, argumentChain(args));
        } catch (ZPEException | IOException failure) {
            throw new ZPERuntimeException(failure.getMessage());
        }
    }

    /** Wraps evaluated values as an argument chain whose nodes evaluate to those values. */
    static IAST argumentChain(ZPEType[] args) {
        IAST first = null;
        IAST last = null;
        for (ZPEType arg : args == null ? new ZPEType[0] : args) {
            IAST leaf = new IAST();
            leaf.type = 69;
            leaf.value = arg;
            IAST wrapper = new IAST();
            wrapper.type = -9;
            wrapper.value = leaf;
            if (first == null) {
                first = wrapper;
            } else {
                last.next = wrapper;
            }
            last = wrapper;
        }
        return first;
    }

    /** Calls {@code Owner::member(args)} on an imported or built-in module. */
    public ZPEType invokeModuleFunction(String owner, String member, ZPEType[] args) throws ExitHalt, BreakPointHalt {
        ZPEModule module = findModule(owner);
        ZPEModule.ZPEModuleMethod method = ZPEModule.getMethod(module, member);
        if (method == null) {
            throw new ZPERuntimeException("The module function " + owner + "::" + member + " does not exist.");
        }
        if (permissionLevel < method.permissionLevel()) {
            throw new ZPERuntimeException("The module function " + owner + "::" + member + " requires permission level " + method.permissionLevel() + ".");
        }
        return method.call(args, this);
    }

    private ZPEModule findModule(String name) {
        int nested = name.lastIndexOf('~');
        if (nested > 0) {
            ZPEModule outer = findModule(name.substring(0, nested));
            return outer == null ? null : outer.getSubmodules().get(name.substring(nested + 1));
        }
        ZPEModule module = modules.get(name);
        if (module == null) {
            ZPEPluginManager.ensurePluginsLoadedOnce();
            module = ZPEPluginManager.IMPORTED_MODULES.get(name);
        }
        if (module == null) {
            module = getStaticModule(name);
        }
        return module;
    }

    /** A built-in module by name, or null. */
    public static ZPEModule getStaticModule(String name) {
        return ZPEInstance.DISABLED_MODULES != null && ZPEInstance.DISABLED_MODULES.contains(name) ? null : getAllStaticModules().get(name);
    }

    /** Every built-in module by name. */
    public static synchronized Map<String, ZPEModule> getAllStaticModules() {
        if (staticModules == null) {
            Map<String, ZPEModule> loaded = new LinkedHashMap<>();
            for (String className : STATIC_MODULE_CLASSES) {
                try {
                    ZPEModule module = (ZPEModule) Class.forName(className).getDeclaredConstructor().newInstance();
                    if (module.getName() != null) {
                        loaded.put(module.getName(), module);
                    }
                } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
                    ZPE.log("Module " + className + " is not available: " + unavailable);
                }
            }
            staticModules = loaded;
        }
        Map<String, ZPEModule> enabled = new LinkedHashMap<>(staticModules);
        if (ZPEInstance.DISABLED_MODULES != null) {
            enabled.keySet().removeAll(ZPEInstance.DISABLED_MODULES);
        }
        return enabled;
    }

    /**
     * Creates a built-in or plugin object by its YASS name, or returns null when there is none.
     */
    public ZPEObject createRegisteredObject(String name) {
        if (ZPEInstance.DISABLED_OBJECTS != null && ZPEInstance.DISABLED_OBJECTS.contains(name)) {
            return null;
        }
        ZPEPluginManager.ensurePluginsLoadedOnce();
        BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject> plugin = ZPEPluginManager.IMPORTED_STRUCTURES.get(name);
        if (plugin != null) {
            return plugin.apply(this, globalFunction);
        }
        for (String[] entry : REGISTERED_OBJECTS) {
            if (entry[0].equals(name)) {
                try {
                    // An object whose constructor also takes what a host supplies (a CronJob) gets null for it.
                    Constructor<?> constructor = Class.forName(entry[1]).getConstructors()[0];
                    Object[] arguments = new Object[constructor.getParameterCount()];
                    arguments[0] = this;
                    arguments[1] = getCurrentFunction();
                    return (ZPEObject) constructor.newInstance(arguments);
                } catch (ReflectiveOperationException | LinkageError unavailable) {
                    return null;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Globals and statics
    // ------------------------------------------------------------------------------------------

    /** (Re)installs the predefined global variables. */
    public void addStaticVariables() {
        if (!globalVariables.containsKey("$args")) {
            globalVariables.put("$args", new ZPEList());
        }
        ZPEMap system = new ZPEMap();
        system.put("os", new ZPEString(System.getProperty("os.name")));
        system.put("java_version", new ZPEString(System.getProperty("java.version")));
        system.put("line_separator", new ZPEString(System.lineSeparator()));
        system.put("permission_level", new ZPENumber(permissionLevel));
        globalVariables.put("SYSTEM", system);
        if (ZPEInstance.CONSTANTS != null) {
            for (Map.Entry<String, YASSCompiler.CompilerConstant> constant : ZPEInstance.CONSTANTS.entrySet()) {
                globalVariables.putIfAbsent(constant.getKey(), new ZPEString(constant.getValue().value));
            }
        }
    }

    public boolean globalVariableExists(String id) {
        return globalVariables.containsKey(id) || (globalFunction != null && globalFunction.variableMap.containsKey(id));
    }

    public ZPEType getGlobalVariable(String id) {
        if (globalFunction != null) {
            ZPEVariable variable = globalFunction.variableMap.get(id);
            if (variable != null) {
                return variable.getValue();
            }
        }
        ZPEType value = globalVariables.get(id);
        return value == null && !globalVariables.containsKey(id) ? ZPE.UNDEFINED : value;
    }

    public void addGlobalVariable(String id, ZPEType value, int scope, byte assignedType, String objectTypeName) {
        ZPEVariable variable = globalFunction.variableMap.get(id);
        if (variable != null) {
            variable.setValue(value);
        } else if (globalVariables.containsKey(id) && assignedType == 118) {
            globalVariables.put(id, value);
        } else {
            globalVariables.remove(id);
            globalFunction.pushProperty(id, ZPEHelperFunctions.createTypedVariable(id, value, scope, globalFunction, assignedType, objectTypeName));
        }
    }

    public void removeGlobalVariable(String id) {
        globalVariables.remove(id);
        if (globalFunction != null) {
            globalFunction.removeLocalProperty(id);
        }
    }

    /** Assigns a static property {@code Owner~$name}. */
    public void setStaticProperty(String qualifiedId, ZPEType value, ZPEFunction context) {
        int split = qualifiedId.lastIndexOf('~');
        ZPEFunction namespace = namespaces.get(qualifiedId.substring(0, split));
        if (namespace == null) {
            throw new ZPERuntimeException("The structure or module " + qualifiedId.substring(0, split) + " does not exist.");
        }
        String member = qualifiedId.substring(split + 1);
        ZPEVariable variable = staticVariable(namespace, member);
        if (variable == null) {
            namespace.pushProperty(member, new ZPEVariable(member, value, ZPEVariable.ACCESSIBLE, namespace, (byte) 118));
        } else {
            variable.setValue(value);
        }
    }

    private static ZPEVariable staticVariable(ZPEFunction namespace, String member) {
        ZPEVariable variable = namespace.variableMap.get(member);
        if (variable == null) {
            variable = namespace.variableMap.get(member.startsWith("$") ? member.substring(1) : "$" + member);
        }
        return variable;
    }

    /** The scope through which a structure's methods see its static properties, or null. */
    ZPEBlockScope staticScopeOf(String structure) {
        ZPEFunction namespace = namespaces.get(structure);
        return namespace == null ? null : new ZPEBlockScope(namespace);
    }

    private ZPEType readStaticPath(String path) {
        int split = path.lastIndexOf('~');
        ZPEFunction namespace = namespaces.get(path.substring(0, split));
        if (namespace != null) {
            ZPEVariable variable = staticVariable(namespace, path.substring(split + 1));
            if (variable != null) {
                return variable.getValue();
            }
            ZPEFunction function = namespace.functionMap.get(path.substring(split + 1));
            if (function != null) {
                return function;
            }
        }
        int first = path.indexOf('~');
        ZPEObject owner = createRegisteredObject(path.substring(0, first));
        if (owner != null) {
            ZPEType value = owner.getNativeStaticProperty(path.substring(first + 1));
            if (value != null) {
                return value;
            }
        }
        throw new ZPERuntimeException("The static member " + path.replace("~", "::") + " does not exist.");
    }

    // ------------------------------------------------------------------------------------------
    // Types
    // ------------------------------------------------------------------------------------------

    public void registerNominalType(String id, String parentId) {
        if (id != null && parentId != null && !parentId.isEmpty() && !id.equals(parentId)) {
            nominalParents.put(id, parentId);
        }
    }

    /** Records that a structure implements an interface. */
    void registerInterface(String id, String interfaceName) {
        nominalInterfaces.computeIfAbsent(id, key -> new ArrayList<>()).add(interfaceName);
    }

    public String getNominalParent(String typeName) {
        return typeName == null ? null : nominalParents.get(typeName);
    }

    /** Whether a type is the requested type, inherits from it or implements it. */
    public boolean isNominalSubtype(String actualType, String requestedType) {
        int guard = 0;
        for (String type = actualType; type != null && guard++ < 256; type = nominalParents.get(type)) {
            if (type.equals(requestedType)) {
                return true;
            }
            List<String> interfaces = nominalInterfaces.get(type);
            if (interfaces != null && interfaces.contains(requestedType)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Call stack
    // ------------------------------------------------------------------------------------------

    public void pushToCallStack(ZPEFunction function) {
        callStack.add(function);
    }

    public void removeFromCallStack() {
        if (!callStack.isEmpty()) {
            callStack.remove(callStack.size() - 1);
        }
    }

    public ArrayList<ZPEFunction> getCallStack() {
        return callStack;
    }

    public ZPEFunction getCurrentFunction() {
        return callStack.isEmpty() ? globalFunction : callStack.get(callStack.size() - 1);
    }

    // ------------------------------------------------------------------------------------------
    // Output, assertions and breakpoints
    // ------------------------------------------------------------------------------------------

    /** Prints values separated by single spaces, then a new line. */
    public void printValues(ZPEType[] values) throws ZPEException {
        printValues(values, "null", null);
    }

    private void printValues(ZPEType[] values, String nullName, String undefinedName) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                line.append(' ');
            }
            ZPEType value = values[i];
            if (value == null) {
                line.append(nullName);
            } else if (value instanceof Undefined && undefinedName != null) {
                line.append(undefinedName);
            } else {
                line.append(value);
            }
        }
        out.println(line);
    }

    /** Reports a failed assertion and stops the program with exit code 1. */
    public void handleHYPRAssertion(boolean passed, String sourceText, int line) throws ExitHalt {
        if (!passed) {
            System.err.println("Assertion failed on line " + line + ": " + sourceText);
            throw new ExitHalt(1);
        }
    }

    /** A breakpoint: pauses under a debugger, otherwise stops with a breakpoint halt. */
    public void handleHYPRBreakpoint() throws ExitHalt {
        if (isDebugging) {
            state = ExecutionState.PAUSED;
            return;
        }
        // The JIT's hook can only raise an ExitHalt: code 0 ends a run as quietly as the
        // interpreter's BreakPointHalt does under -r.
        throw new ExitHalt(0);
    }

    /** Runs a statement block through the interpreter in the current function. */
    public void executeHYPRBlock(IAST block) throws ExitHalt, BreakPointHalt, InternalException {
        ZPEFunction function = getCurrentFunction();
        try {
            if (block != null && block.type == -20) {
                runBlock(block, function);
            } else {
                function.traverse(block);
            }
        } catch (ZPEException failure) {
            throw new ZPERuntimeException(failure.getMessage());
        }
    }

    // ------------------------------------------------------------------------------------------
    // Statements
    // ------------------------------------------------------------------------------------------

    /**
     * Executes one statement node (not its {@code next}) in an activation and returns its value.
     * Nothing runs once the activation is returning or breaking.
     */
    public static ZPEType constructTraverse(IAST node, ZPEFunction function, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (function.mustReturn || function.breakBubbles > 0) {
            return null;
        }
        return runtime.execute(node, function);
    }

    private ZPEType execute(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        switch (node.type) {
            case -1:
            case 19:
            case 20:
            case 28:
            case 62:
            case 69:
            case 72:
            case 74:
            case 126:
            case -19:
            case -5:
            case -12:
            case -2:
            case 81:
            case 90:
                return null;
            case 12:
            case 112:
            case -22:
                if (node.id == null || node.id.isEmpty()) {
                    return evaluate(node, fn);
                }
                ZPEFunction function = astToFunction(node);
                function.parent = fn;
                fn.putFunction(node.id, function);
                return null;
            case 64:
            case 110:
            case -29:
            case -32:
            case -33:
            case -17:
                registerDefinition(node, fn);
                return null;
            case 82:
                importLibrary(node);
                return null;
            case 114:
                declareGlobal(node.id, fn);
                return null;
            case -31: {
                String id = node.middle != null ? node.middle.id : node.id;
                if (fn.getRawVariable(id) == null) {
                    fn.setProperty(id, node.value instanceof IAST ? evaluate((IAST) node.value, fn) : null);
                }
                return null;
            }
            case 16:
            case 105:
                if (node.left == null && node.middle != null && node.middle.type == 88 && node.middle.left != null && node.middle.left.type == 88) {
                    // A nested index target ($grid[1][2] = v) changes the inner list in place.
                    assignTo(node.middle, copy(evaluate((IAST) node.value, fn)), fn);
                } else {
                    fn.assignVariable(node, node.type == 105);
                }
                return null;
            case 48:
            case 49:
            case 102:
            case 103:
            case 104:
                compoundAssign(node.left, operatorOf(node.type), (IAST) node.value, fn);
                return null;
            case 89:
                destructure(node, fn);
                return null;
            case 127:
                print(node, fn);
                return null;
            case 84:
                returnValues(node, fn);
                return fn.currentReturnValue;
            case 85:
                fn.breakBubbles = 1;
                return null;
            case 93: {
                boolean passed = ZPEHelperFunctions.ToBoolean(evaluate((IAST) node.value, fn));
                String source = node.left != null ? String.valueOf(node.left.value) : "assert";
                int line = node.middle != null && node.middle.value instanceof Number ? ((Number) node.middle.value).intValue() : 0;
                handleHYPRAssertion(passed, source, line);
                return null;
            }
            case -14:
                if (!isDebugging) {
                    throw new BreakPointHalt("Breakpoint reached.");
                }
                return null;
            case -18:
                return null;
            case -20:
                runBlock(node, fn);
                return null;
            case 21:
                runIf(node, fn);
                return null;
            case 24:
                runWhen(node, fn);
                return null;
            case 30:
            case 31:
                while (ZPEHelperFunctions.ToBoolean(evaluate((IAST) node.value, fn)) == (node.type == 30)) {
                    fn.traverse(node.left);
                    if (loopEnds(fn)) {
                        break;
                    }
                }
                return null;
            case 52:
                do {
                    fn.traverse(node.left);
                    if (loopEnds(fn)) {
                        break;
                    }
                } while (ZPEHelperFunctions.ToBoolean(evaluate((IAST) node.value, fn)));
                return null;
            case 32:
                runFor(node, fn);
                return null;
            case 33:
                runForTo(node, fn);
                return null;
            case 61:
                runForEach(node, fn);
                return null;
            case -34: {
                int times = node.value instanceof Number ? ((Number) node.value).intValue() : -1;
                for (int i = 0; times < 0 || i < times; i++) {
                    fn.traverse(node.left);
                    if (loopEnds(fn)) {
                        break;
                    }
                }
                return null;
            }
            case 75:
                runTry(node, fn);
                return null;
            case 15:
                unset(node.left != null ? node.left : (IAST) node.value, fn);
                return null;
            default:
                return evaluate(node, fn);
        }
    }

    private static boolean loopEnds(ZPEFunction fn) {
        return fn.mustReturn || fn.mustBreak();
    }

    private void returnValues(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        if (node.left == null) {
            fn.currentReturnValue = null;
        } else if (node.left.next == null) {
            fn.currentReturnValue = evaluate(node.left, fn);
        } else {
            ZPEMultipleReturnArray values = new ZPEMultipleReturnArray();
            for (IAST value = node.left; value != null; value = value.next) {
                values.elements.add(evaluate(value, fn));
            }
            fn.currentReturnValue = values;
        }
        fn.mustReturn = true;
    }

    private void importLibrary(IAST node) {
        String alias = node.value instanceof String && !((String) node.value).isEmpty() ? (String) node.value : node.id;
        ZPEPluginManager.ensurePluginsLoadedOnce();
        if (ZPEPluginManager.IMPORTED_PLUGINS.containsKey(node.id)) {
            return;
        }
        ZPEModule module = ZPEPluginManager.IMPORTED_MODULES.get(node.id);
        if (module == null) {
            module = getStaticModule(node.id);
        }
        if (module == null && ZPEBinaryPluginManager.importPlugin(node.id)) {
            return;
        }
        File library = new File(ZPEInstance.LIBRARY_IMPORT_DIRECTORY, node.id + ".zex");
        if (module == null && library.isFile()) {
            // The program keeps its own bundled files; the library's are not its.
            Map<String, byte[]> resources = getBundledResources();
            openCompiledFile(library.getPath(), null);
            setBundledResources(resources);
            if (!ZPEInstance.IMPORTED_YASS_LIBRARIES.contains(node.id)) {
                ZPEInstance.IMPORTED_YASS_LIBRARIES.add(node.id);
            }
            return;
        }
        if (module == null) {
            throw new ZPERuntimeException("The library " + node.id + " could not be imported.");
        }
        modules.put(alias, module);
    }

    private void declareGlobal(String id, ZPEFunction fn) {
        if (fn == globalFunction || globalVariableExists(id)) {
            return;
        }
        ZPEVariable local = fn.variableMap.get(id);
        ZPEType value = local != null ? local.getValue() : ZPE.UNDEFINED;
        fn.removeLocalProperty(id);
        globalVariables.put(id, value);
    }

    private void print(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        ArrayList<ZPEType> values = new ArrayList<>();
        if (node.left != null && (node.left.value != null || node.left.type != -1)) {
            for (IAST argument = node.left; argument != null; argument = argument.next) {
                values.add(evaluate(argument, fn));
            }
        }
        String nullName = "null";
        String undefinedName = null;
        if (node.id != null && node.id.indexOf('\0') >= 0) {
            nullName = node.id.substring(0, node.id.indexOf('\0'));
            undefinedName = node.id.substring(node.id.indexOf('\0') + 1);
        }
        printValues(values.toArray(new ZPEType[0]), nullName, undefinedName);
    }

    private void runBlock(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEBlockScope previous = fn.scopeOwner;
        fn.scopeOwner = new ZPEBlockScope(fn, previous);
        try {
            fn.traverse(node.value instanceof IAST ? (IAST) node.value : node.left);
        } finally {
            fn.scopeOwner = previous;
        }
    }

    private void runIf(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (ZPEHelperFunctions.ToBoolean(evaluate((IAST) node.value, fn))) {
            fn.traverse(node.left);
            return;
        }
        for (IAST branch = node.middle; branch != null; branch = branch.next) {
            if (branch.type == 22) {
                fn.traverse(branch.left);
                return;
            }
            if (branch.type == 23 && ZPEHelperFunctions.ToBoolean(evaluate((IAST) branch.value, fn))) {
                fn.traverse(branch.left);
                return;
            }
        }
    }

    private void runWhen(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEType subject = fn.getVariable(node.id);
        String key = String.valueOf(subject);
        Map<String, IAST> cache = node.whenBranchCache;
        if (cache == null) {
            cache = new HashMap<>();
            for (IAST branch = node.value instanceof IAST ? (IAST) node.value : null; branch != null; branch = branch.next) {
                Object literal = branch.value instanceof Number ? new ZPENumber((Number) branch.value) : branch.value;
                cache.putIfAbsent(String.valueOf(literal), branch);
            }
            node.whenBranchCache = cache;
        }
        IAST branch = cache.get(key);
        if (branch != null) {
            fn.traverse(branch.left);
        } else if (node.middle != null) {
            fn.traverse(node.middle);
        }
    }

    private void runFor(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST control = node.middle;
        if (control != null && control.left != null) {
            execute(control.left, fn);
        }
        IAST body = node.left == null ? null : node.left.next;
        while (node.value == null || ZPEHelperFunctions.ToBoolean(evaluate((IAST) node.value, fn))) {
            fn.traverse(body);
            if (loopEnds(fn)) {
                break;
            }
            if (control != null && control.value instanceof IAST) {
                evaluate((IAST) control.value, fn);
            }
        }
    }

    private void runForTo(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST initialiser = node.middle.left;
        fn.assignVariable(initialiser, false);
        String variable = initialiser.middle.id;
        IAST limitNode = node.value instanceof IAST && ((IAST) node.value).type == 97 ? (IAST) ((IAST) node.value).value : (IAST) node.value;
        double limit = ZPEHelperFunctions.toDouble(evaluate(limitNode, fn));
        double start = ZPEHelperFunctions.toDouble(fn.getVariable(variable));
        boolean ascending = start < limit;
        IAST body = node.left == null ? null : node.left.next;
        double current = start;
        while (ascending ? current < limit : current > limit) {
            fn.traverse(body);
            if (loopEnds(fn)) {
                break;
            }
            current = ZPEHelperFunctions.toDouble(fn.getVariable(variable)) + (ascending ? 1 : -1);
            fn.setProperty(variable, new ZPENumber(current));
        }
    }

    private void runForEach(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST control = node.left;
        ZPEType source = evaluate(control.left, fn);
        IAST binding = control.middle;
        String keyName = null;
        String valueName;
        if (binding != null && binding.type == 11) {
            keyName = bindingName(binding.left);
            valueName = bindingName(binding.middle);
        } else {
            valueName = bindingName(binding);
        }
        List<ZPEType[]> items = new ArrayList<>();
        if (source instanceof ZPEMap) {
            for (ZPEType key : new ArrayList<>(((ZPEMap) source).keySet())) {
                items.add(new ZPEType[]{key, ((ZPEMap) source).get(key)});
            }
        } else if (source instanceof ZPEString || source instanceof ZPEExpressionQuery || source instanceof Iterable) {
            int index = 0;
            for (ZPEType item : iterate(source)) {
                items.add(new ZPEType[]{new ZPENumber(index++), item});
            }
        } else if (source != null && !(source instanceof Undefined)) {
            throw new IncorrectDataTypeException("list, map or string", "for each");
        }
        for (ZPEType[] item : items) {
            if (keyName != null) {
                fn.setProperty(keyName, item[0]);
                if (valueName != null) {
                    fn.setProperty(valueName, item[1]);
                }
            } else if (valueName != null) {
                fn.setProperty(valueName, source instanceof ZPEMap ? item[0] : item[1]);
            }
            fn.traverse(node.middle);
            if (loopEnds(fn)) {
                break;
            }
        }
    }

    private static String bindingName(IAST binding) {
        if (binding == null) {
            return null;
        }
        if (binding.value instanceof String && !((String) binding.value).isEmpty()) {
            return (String) binding.value;
        }
        return binding.id == null || binding.id.isEmpty() ? null : binding.id;
    }

    private static List<ZPEType> iterate(ZPEType source) {
        List<ZPEType> items = new ArrayList<>();
        if (source instanceof ZPEString) {
            for (char character : source.toString().toCharArray()) {
                items.add(new ZPEString(String.valueOf(character)));
            }
        } else if (source instanceof Iterable) {
            for (Object item : (Iterable<?>) source) {
                items.add((ZPEType) item);
            }
        }
        return items;
    }

    private void runTry(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        int depth = callStack.size();
        try {
            fn.traverse(node.left);
        } catch (ZPERuntimeException | ZPEException | InternalException failure) {
            truncateCallStack(depth);
            String variable = node.value instanceof String ? (String) node.value : null;
            if (variable != null && !variable.isEmpty()) {
                String message = failure.getMessage();
                fn.setProperty(variable, new ExceptionObject(this, fn, message == null || message.isEmpty() ? failure.getClass().getSimpleName() : message));
            }
            fn.traverse(node.middle);
        }
    }

    private void unset(IAST target, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        if (target == null) {
            return;
        }
        IAST node = target.type == -9 && target.value instanceof IAST ? (IAST) target.value : target;
        if (node.type == 4 || node.type == 87) {
            fn.removeProperty(node.id);
        } else if (node.type == 88) {
            ZPEType container = evaluateExpressionByReference(node.left, fn);
            ZPEType index = evaluate((IAST) node.value, fn);
            if (container instanceof ZPEMap) {
                ((ZPEMap) container).remove(index);
            } else if (container instanceof ZPEList) {
                int position = ZPEHelperFunctions.toIndex(index, ((ZPEList) container).size());
                if (position >= 0 && position < ((ZPEList) container).size()) {
                    ((ZPEList) container).remove(position);
                }
            }
        } else if (node.type == 66) {
            ZPEType owner = evaluate(node.middle, fn);
            if (owner instanceof ZPEObject && node.value instanceof IAST) {
                ((ZPEObject) owner).removeProperty(stripDollar(((IAST) node.value).id));
            }
        }
    }

    private void destructure(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        ZPEType source = evaluate((IAST) node.value, fn);
        List<ZPEType> items = new ArrayList<>();
        if (source instanceof ZPEMultipleReturnArray) {
            items.addAll(((ZPEMultipleReturnArray) source).elements);
        } else if (source instanceof ZPEMap) {
            for (ZPEType key : ((ZPEMap) source).keySet()) {
                ZPEMap entry = new ZPEMap();
                entry.put(key, ((ZPEMap) source).get(key));
                items.add(entry);
            }
        } else {
            items.addAll(iterate(source));
        }
        int index = 0;
        for (IAST target = node.left; target != null; target = target.next) {
            if (index >= items.size()) {
                throw new ZPERuntimeException("Cannot unpack " + items.size() + " values into more variables.");
            }
            fn.setProperty(target.id, copy(items.get(index++)));
        }
    }

    private static byte operatorOf(byte compoundType) {
        switch (compoundType) {
            case 48:
                return 55;
            case 49:
                return 57;
            case 102:
                return 56;
            case 103:
                return 58;
            default:
                return 60;
        }
    }

    /** {@code target op= value} on a variable, a static, an index or an object property. */
    private void compoundAssign(IAST target, byte operator, IAST valueNode, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        ZPEType right = evaluate(valueNode, fn);
        ZPEType left = evaluate(target, fn);
        ZPEType result = applyOperator(operator, left, right);
        assignTo(target, result, fn);
    }

    private static ZPEType applyOperator(byte operator, ZPEType left, ZPEType right) {
        if (operator == 55 && !(left instanceof ZPENumber && right instanceof ZPENumber)
                && (left instanceof ZPEString || right instanceof ZPEString)) {
            return new ZPEString(String.valueOf(left) + right);
        }
        double a = ZPEHelperFunctions.toDouble(left);
        double b = ZPEHelperFunctions.toDouble(right);
        switch (operator) {
            case 55:
                return new ZPENumber(a + b);
            case 57:
                return new ZPENumber(a - b);
            case 56:
                return new ZPENumber(a * b);
            case 58:
                return new ZPENumber(a / b);
            case 59:
                return new ZPENumber(a % b);
            case -27:
                if (b == 0) {
                    throw new ZPERuntimeException("Cannot perform floor division by zero.");
                }
                return new ZPENumber(Math.floor(a / b));
            default:
                return new ZPENumber(Math.pow(a, b));
        }
    }

    /** Stores a value into an assignable node: a variable, a static, an index or a property. */
    private void assignTo(IAST target, ZPEType value, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        IAST node = target.type == -9 && target.value instanceof IAST ? (IAST) target.value : target;
        switch (node.type) {
            case 4:
            case 87:
                if (node.id.contains("~")) {
                    setStaticProperty(node.id, value, fn);
                } else {
                    fn.setProperty(node.id, value);
                }
                return;
            case 88: {
                ZPEType container = evaluateExpressionByReference(node.left, fn);
                ZPEType index = evaluate((IAST) node.value, fn);
                ZPEType updated = setIndex(container, index, value);
                IAST base = node.left;
                if (base.type == 4 && !base.id.contains("~")) {
                    fn.setProperty(base.id, updated);
                } else if (base.type != 88) {
                    assignTo(base, updated, fn);
                }
                return;
            }
            case 66: {
                IAST ownerNode = node.middle != null ? node.middle : node.left;
                ZPEType owner = ownerNode.type == 70 ? (ZPEType) fn.getParentObject() : evaluate(ownerNode, fn);
                if (!(owner instanceof ZPEObject)) {
                    throw new IncorrectDataTypeException("object or structure", "accessor evaluate");
                }
                ((ZPEObject) owner).setInnerValue((IAST) node.value, value, fn);
                return;
            }
            case 67: {
                ZPEType owner = evaluate(node.left, fn);
                IAST member = (IAST) node.value;
                if (owner instanceof ZPEObject) {
                    ((ZPEObject) owner).setInnerValue(member, value, fn);
                } else if (owner instanceof ZPERecord) {
                    ((ZPERecord) owner).setField(stripDollar(member.id), value);
                } else if (owner instanceof ZPEMap) {
                    ((ZPEMap) owner).put(stripDollar(member.id), value);
                } else {
                    throw new IncorrectDataTypeException("object or structure", "property assignment");
                }
                return;
            }
            case 111: {
                ZPEType record = fn.getVariable(node.id);
                if (record instanceof ZPERecord) {
                    ((ZPERecord) record).setField(node.left.id, value);
                }
                return;
            }
            default:
                throw new ZPERuntimeException("The left side of the assignment cannot be assigned.");
        }
    }

    private static String stripDollar(String name) {
        return name != null && name.startsWith("$") ? name.substring(1) : name;
    }

    /**
     * Runs a statement that is spread over sibling nodes (property or nested-index compound
     * assignment, nested-index assignment, or a return followed by indexes).
     *
     * @return the last node consumed, or null when the node starts no such chain
     */
    public IAST applyCompoundPropertyChain(IAST current, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (current.next == null || fn.mustReturn || fn.breakBubbles > 0) {
            return null;
        }
        byte type = current.type;
        if (type == 84 && current.left != null && isPostfixIndex(current.next)) {
            ZPEType value = evaluate(current.left, fn);
            IAST last = current;
            for (IAST index = current.next; index != null && isPostfixIndex(index); index = index.next) {
                value = getIndexOrNull(value, evaluate((IAST) index.value, fn));
                last = index;
            }
            fn.currentReturnValue = value;
            fn.mustReturn = true;
            return last;
        }
        if (type != 66 && type != 67 && type != 88) {
            return null;
        }
        List<IAST> indexes = new ArrayList<>();
        IAST node = current.next;
        while (node != null && isPostfixIndex(node)) {
            indexes.add(node);
            node = node.next;
        }
        byte operator = 0;
        if (node != null && ZPEHelperFunctions.isMathsOperatorByte(node.type) || node != null && node.type == 77) {
            operator = node.type;
            node = node.next;
        }
        if (node == null || node.type != 16 || node.next == null || (indexes.isEmpty() && type == 88)) {
            return null;
        }
        if (indexes.isEmpty() && operator == 0) {
            return null;
        }
        IAST rhs = node.next;
        ZPEType value = evaluate(rhs, fn);
        if (indexes.isEmpty()) {
            ZPEType old = evaluate(current, fn);
            assignTo(current, operator == 77 ? new ZPEString(String.valueOf(old) + value) : applyOperator(operator, old, value), fn);
            return rhs;
        }
        ZPEType container = evaluateExpressionByReference(current, fn);
        for (int i = 0; i < indexes.size() - 1; i++) {
            container = getIndexOrNull(container, evaluate((IAST) indexes.get(i).value, fn));
        }
        ZPEType lastIndex = evaluate((IAST) indexes.get(indexes.size() - 1).value, fn);
        if (operator != 0) {
            ZPEType old = getIndexOrNull(container, lastIndex);
            value = operator == 77 ? new ZPEString(String.valueOf(old) + value) : applyOperator(operator, old, value);
        }
        setIndex(container, lastIndex, value);
        return rhs;
    }

    private static boolean isPostfixIndex(IAST node) {
        return node.type == 88 || (node.type == 10 && node.programStart > 0);
    }


    private static ZPEType getIndexOrNull(ZPEType container, ZPEType index) {
        try {
            return getIndex(container, index);
        } catch (UnacceptableTypeException unacceptable) {
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Expressions
    // ------------------------------------------------------------------------------------------

    /** Whether a node type is evaluated as an expression wrapper. */
    public boolean isExpression(byte type) {
        return type == -9 || type == -8 || type == 18;
    }

    private ZPEType evaluate(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        return evaluateExpression(node, fn);
    }

    /** Evaluates a node in the current function. */
    public ZPEType evaluateNode(IAST node) throws ZPEException, ExitHalt, BreakPointHalt {
        return evaluateExpression(node, getCurrentFunction());
    }

    /** Evaluates a call node in the current function. */
    public ZPEType evaluateFunction(IAST node) throws ZPEException, ExitHalt, BreakPointHalt {
        return evaluateExpression(node, getCurrentFunction());
    }

    /** Evaluates the operand of {@code count(x)} and returns its number of elements. */
    public int countAction(IAST node) throws ZPEException, ExitHalt, BreakPointHalt {
        IAST operand = node.left != null ? node.left : (IAST) node.value;
        return ZPEHelperFunctions.countOf(evaluateNode(operand));
    }

    /**
     * Evaluates an expression container without copying it, so that index assignments change the
     * stored list or map.
     */
    public ZPEType evaluateExpressionByReference(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        IAST target = node.type == -9 && node.value instanceof IAST && node.left == null ? (IAST) node.value : node;
        if (target.type == 4) {
            return target.id.contains("~") ? readStaticPath(target.id) : fn.getVariable(target.id);
        }
        if (target.type == 88) {
            return getIndexOrNull(evaluateExpressionByReference(target.left, fn), evaluate((IAST) target.value, fn));
        }
        return evaluate(target, fn);
    }

    /**
     * Evaluates an argument chain in the current function, left to right.
     *
     * @throws ZPERuntimeException when an argument fails to evaluate
     */
    public ZPEType[] generateArguments(IAST args) throws ExitHalt {
        if (args == null) {
            return new ZPEType[0];
        }
        IAST chain = args;
        if (chain.type == -6) {
            chain = chain.value instanceof IAST ? (IAST) chain.value : chain.next;
        }
        ArrayList<ZPEType> values = new ArrayList<>();
        ZPEFunction current = getCurrentFunction();
        try {
            for (IAST argument = chain; argument != null; argument = argument.next) {
                if (argument.type == -5 || argument.type == -6 || argument.type == 19 || (argument.type == -1 && argument.value == null && argument.left == null)) {
                    continue;
                }
                values.add(evaluateExpression(argument, current));
            }
        } catch (ZPEException | BreakPointHalt failure) {
            throw new ZPERuntimeException(failure.getMessage());
        }
        return values.toArray(new ZPEType[0]);
    }

    /**
     * Evaluates an expression node in a context (a function, or an object for its own index
     * expressions).
     */
    public ZPEType evaluateExpression(IAST node, ZPEPropertyWrapper context) throws ZPEException, ExitHalt, BreakPointHalt {
        if (node == null) {
            return null;
        }
        ZPEFunction fn = context instanceof ZPEFunction ? (ZPEFunction) context : getCurrentFunction();
        if (fn == getCurrentFunction()) {
            return eval(node, fn, context);
        }
        int depth = callStack.size();
        callStack.add(fn);
        try {
            return eval(node, fn, context);
        } finally {
            truncateCallStack(depth);
        }
    }

    private ZPEType eval(IAST node, ZPEFunction fn, ZPEPropertyWrapper context) throws ZPEException, ExitHalt, BreakPointHalt {
        switch (node.type) {
            case -9:
            case -8:
            case 18:
                return LAME.evaluateExpressions(node);
            case 5:
            case 6:
            case 78:
            case 79:
            case 80:
                if (node.value instanceof ZPEType) {
                    return (ZPEType) node.value;
                }
                return node.value instanceof Number ? new ZPENumber((Number) node.value) : new ZPENumber(ZPEHelperFunctions.toDouble(new ZPEString(node.value)));
            case 7:
                return new ZPEBoolean(Boolean.parseBoolean(String.valueOf(node.value)));
            case 8:
                return node.value instanceof ZPEType ? (ZPEType) node.value : new ZPEString(node.value == null ? "" : node.value);
            case -4:
                return null;
            case -3:
                return ZPE.UNDEFINED;
            case 69:
                return node.value instanceof ZPEType ? (ZPEType) node.value : null;
            case 4:
            case 87:
            case 106:
            case 114:
                return readVariable(node, fn, context);
            case 70:
                return "super".equals(node.id) || "this".equals(node.id) || node.id.isEmpty() ? (ZPEType) fn.getParentObject() : fn.getVariable(node.id);
            case 3:
                return call(node, fn);
            case 71:
                return callValue(evaluate(node.left, fn), generateArguments((IAST) node.value), node);
            case 12:
                return closure(node, fn);
            case 83:
                return arrow(node, fn);
            case 124:
                return functionReference(node, fn);
            case 101:
                return match(node, fn);
            case 65:
                return instantiate(node, fn);
            case 66:
                return pointer(node, fn);
            case 67:
                return dot(node, fn);
            case 113:
                return scopeResolution(node, fn);
            case 88: {
                ZPEType container = evaluate(node.left, fn);
                IAST indexNode = (IAST) node.value;
                if (indexNode != null && indexNode.type == 74) {
                    return slice(container, evaluate(indexNode.left, fn), evaluate(indexNode.middle, fn));
                }
                return getIndexOrWarn(container, evaluate(indexNode, fn));
            }
            case 10:
                return listLiteral(node, fn);
            case 11:
                return mapLiteral(node, fn);
            case 9:
                return objectLiteral(node, fn);
            case 91: {
                ZPEType operand = evaluate(node.value instanceof IAST ? (IAST) node.value : node.left, fn);
                return new ZPENumber(-ZPEHelperFunctions.toDouble(operand));
            }
            case 86: {
                IAST operand = node.value instanceof IAST ? (IAST) node.value : node.left;
                if (operand != null && operand.type == -6) {
                    operand = operand.value instanceof IAST ? (IAST) operand.value : operand.next;
                }
                return new ZPEBoolean(!ZPEHelperFunctions.ToBoolean(evaluate(operand, fn)));
            }
            case 13:
                return new ZPEBoolean(ZPEHelperFunctions.isEmptyValue(evaluate(operandOf(node), fn)));
            case 14:
                return new ZPEBoolean(isSet(operandOf(node), fn));
            case 15:
                unset(operandOf(node), fn);
                return null;
            case 95:
                return new ZPENumber(countAction(node));
            case -11:
                return ZPEHelperFunctions.typeCast(evaluate(node.left, fn), node.middle.type);
            case -15:
                return new ZPEString(ZPEHelperFunctions.getTypeString(evaluate(operandOf(node), fn)).toUpperCase());
            case -26:
            case 94:
            case -30:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case -27:
            case 77: {
                IAST wrapper = new IAST();
                wrapper.type = -9;
                wrapper.value = node;
                return LAME.evaluateExpressions(wrapper);
            }
            case 44:
            case 45:
            case 46:
            case 47:
                return increment(node, fn);
            case 48:
            case 49:
            case 102:
            case 103:
            case 104:
                compoundAssign(node.left, operatorOf(node.type), (IAST) node.value, fn);
                return evaluate(node.left, fn);
            case 16:
            case 105:
                fn.assignVariable(node, node.type == 105);
                return null;
            case -25:
                return query(node, fn);
            case -16:
                return ZPEFunction.evaluateTemplate(fn, node);
            case 99:
                return new ZPEString(node.value instanceof IAST ? String.valueOf(((IAST) node.value).value) : String.valueOf(node.value));
            case 111: {
                ZPEType record = fn.getVariable(node.id);
                return record instanceof ZPERecord ? ((ZPERecord) record).getField(node.left.id) : ZPE.UNDEFINED;
            }
            case 115:
                return range(node, fn);
            case 90: {
                ZPEList values = new ZPEList();
                for (IAST value = node.middle; value != null; value = value.next) {
                    values.add(evaluate(value, fn));
                }
                return values;
            }
            case -1:
            case 19:
                return node.value instanceof ZPEType ? (ZPEType) node.value : null;
            default:
                if (STATEMENT_TYPES.indexOf((char) (node.type & 0xFF)) >= 0) {
                    return execute(node, fn);
                }
                throw new ZPERuntimeException("The " + new YASSByteCodes().symbolToString(node.type) + " node cannot be evaluated.");
        }
    }

    /** The statement node types that {@link #execute} handles, as characters of their bytes. */
    private static final String STATEMENT_TYPES = statementTypes(-1, 19, 20, 28, 62, 69, 72, 74, 126, -19, -5, -12, -2, 81,
            112, -22, 64, 110, -29, -32, -33, -17, 82, -31, 127, 84, 85, 93, -14, -18, -20, 21, 24, 30, 31, 52, 32, 33, 61, -34, 75, 89);

    private static String statementTypes(int... types) {
        StringBuilder characters = new StringBuilder();
        for (int type : types) {
            characters.append((char) (type & 0xFF));
        }
        return characters.toString();
    }

    private static IAST operandOf(IAST node) {
        return node.left != null ? node.left : (IAST) node.value;
    }

    private ZPEType readVariable(IAST node, ZPEFunction fn, ZPEPropertyWrapper context) {
        String id = node.id;
        if (id == null || id.isEmpty()) {
            id = node.value instanceof String ? (String) node.value : "";
        }
        if (id.contains("~")) {
            return readStaticPath(id);
        }
        ZPEType value = fn.getVariable(id);
        if (value instanceof Undefined && context != null && context != fn) {
            value = context.getVariable(id);
        }
        if (value instanceof Undefined && id.startsWith("$") && id.length() > 1) {
            // Host globals (SYSTEM, REQUEST, RESPONSE) are named without the $ the compiler adds.
            return fn.getVariable(id.substring(1));
        }
        if (value instanceof Undefined && !id.startsWith("$")) {
            ZPEType dollar = fn.getVariable("$" + id);
            if (!(dollar instanceof Undefined)) {
                return dollar;
            }
            ZPEFunction function = fn.getFunction(id);
            if (function != null) {
                return function;
            }
        }
        return value;
    }

    private boolean isSet(IAST operand, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        IAST node = operand != null && operand.type == -9 && operand.value instanceof IAST ? (IAST) operand.value : operand;
        if (node == null) {
            return false;
        }
        if (node.type == 4 || node.type == 87) {
            ZPEType value = node.id.contains("~") ? null : fn.getVariable(node.id);
            return value != null && !(value instanceof Undefined);
        }
        try {
            ZPEType value = evaluate(node, fn);
            return value != null && !(value instanceof Undefined);
        } catch (ZPERuntimeException missing) {
            return false;
        }
    }

    private ZPEType increment(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        IAST target = node.left != null ? node.left : node;
        ZPEType old = target == node ? fn.getVariable(node.id) : evaluate(target, fn);
        if (!(old instanceof ZPENumber)) {
            throw new ZPERuntimeException("Cannot modify non-number variable '" + (target.id == null ? "" : target.id) + "'.");
        }
        double change = node.type == 44 || node.type == 45 ? 1 : -1;
        ZPENumber updated = new ZPENumber(((ZPENumber) old).doubleValue() + change);
        if (target == node) {
            fn.setProperty(node.id, updated);
        } else {
            assignTo(target, updated, fn);
        }
        return node.type == 44 || node.type == 46 ? old : updated;
    }

    private ZPEType getIndexOrWarn(ZPEType container, ZPEType index) {
        try {
            return getIndex(container, index);
        } catch (UnacceptableTypeException unacceptable) {
            ZPE.printWarning(unacceptable.getMessage());
            return null;
        }
    }

    private static ZPEType slice(ZPEType container, ZPEType from, ZPEType to) {
        int size = ZPEHelperFunctions.countOf(container);
        int start = from == null ? 0 : Math.max(0, ZPEHelperFunctions.toIndex(from, size));
        int end = to == null ? size : Math.min(size, ZPEHelperFunctions.toIndex(to, size));
        if (container instanceof ZPEString) {
            String text = container.toString();
            return new ZPEString(start >= end ? "" : text.substring(start, end));
        }
        ZPEList result = new ZPEList();
        if (container instanceof ZPEList) {
            for (int i = start; i < end; i++) {
                result.add(((ZPEList) container).get(i));
            }
        }
        return result;
    }

    private ZPEType listLiteral(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        ZPEList items = new ZPEList();
        for (IAST item = node.value instanceof IAST ? (IAST) node.value : null; item != null; item = item.next) {
            if (item.type == 19 || item.type == 20) {
                continue;
            }
            items.add(evaluate(item, fn));
        }
        if (node.left == null) {
            return items;
        }
        int times = (int) ZPEHelperFunctions.toDouble(evaluate(node.left, fn));
        ZPEList repeated = new ZPEList();
        for (int i = 0; i < times; i++) {
            if (node.value == null) {
                repeated.add(ZPE.UNDEFINED);
            } else if (items.size() == 1 && node.value instanceof IAST && ((IAST) node.value).type == 10) {
                repeated.add(listLiteral((IAST) node.value, fn));
            } else {
                for (ZPEType item : items) {
                    repeated.add(copy(item));
                }
            }
        }
        return repeated;
    }

    private ZPEType mapLiteral(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        ZPEMap map = node.middle != null ? new ZPEOrderedMap() : new ZPEMap();
        if (node.left != null && node.middle != null && !(node.value instanceof IAST)) {
            map.put(evaluate(node.left, fn), evaluate(node.middle, fn));
            return map;
        }
        for (IAST key = node.value instanceof IAST ? (IAST) node.value : null; key != null; key = key.next == null ? null : key.next.next) {
            map.put(evaluate(key, fn), key.next == null ? null : evaluate(key.next, fn));
        }
        return map;
    }

    private ZPEType objectLiteral(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        ZPEObject object = new ZPEObject(this, fn, "object");
        object.anonymous = true;
        for (IAST property = node.value instanceof IAST ? (IAST) node.value : null; property != null; property = property.next) {
            ZPEType value = property.value instanceof IAST ? evaluate((IAST) property.value, fn) : null;
            object.setProperty(stripDollar(property.id), value, ZPEVariable.ACCESSIBLE, (byte) 118);
        }
        return object;
    }

    private ZPEType range(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        IAST bounds = node.left;
        int from = (int) ZPEHelperFunctions.toDouble(evaluate(bounds.left, fn));
        int to = (int) ZPEHelperFunctions.toDouble(evaluate(bounds.middle, fn));
        ZPEList values = new ZPEList();
        for (int i = from; from <= to ? i <= to : i >= to; i += from <= to ? 1 : -1) {
            values.add(new ZPENumber(i));
        }
        return values;
    }

    /** An anonymous function value: a closure over the activation that evaluated it. */
    private ZPEType closure(IAST node, ZPEFunction fn) {
        ZPEFunction function = astToFunction(node);
        function.parent = fn;
        return function;
    }

    private ZPEType arrow(IAST node, ZPEFunction fn) {
        IAST body = new IAST();
        body.type = 84;
        IAST expression = (IAST) node.value;
        if (expression != null && !isExpression(expression.type)) {
            IAST wrapper = new IAST();
            wrapper.type = -9;
            wrapper.value = expression;
            expression = wrapper;
        }
        body.left = expression;
        ZPEFunction function = new ZPEFunction(this, "", body, true);
        function.parent = fn;
        function.addParameter(node.id);
        if (node.left != null) {
            function.addParameter(node.left.id == null || node.left.id.isEmpty() ? String.valueOf(node.left.value) : node.left.id);
        }
        return new ZPEArrowExpression(this, function);
    }

    private ZPEType functionReference(IAST node, ZPEFunction fn) {
        ZPEFunction function = fn.getFunction(node.id);
        if (function == null) {
            throw new ZPERuntimeException("The function " + node.id + " does not exist.");
        }
        return function;
    }

    private ZPEType match(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        ZPEType subject = evaluate((IAST) node.value, fn);
        for (IAST branch = node.left; branch != null; branch = branch.next) {
            if (LAME.evaluateEquality(subject, evaluate(branch.left, fn))) {
                return evaluate(branch.middle, fn);
            }
        }
        if (node.middle != null && node.middle.left != null) {
            return evaluate(node.middle.left, fn);
        }
        return null;
    }

    private ZPEType query(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        ZPEType source = evaluate(node.left, fn);
        Iterable<ZPEType> items = iterate(source);
        IAST predicate = node.middle;
        IAST projection = (IAST) node.value;
        return new ZPEExpressionQuery(items,
                predicate == null ? null : () -> item -> queryStep(predicate, item, fn),
                projection == null ? null : () -> item -> queryStep(projection, item, fn));
    }

    private ZPEType queryStep(IAST arrow, ZPEType item, ZPEFunction fn) throws ExitHalt, BreakPointHalt {
        ZPEFunction scope = new ZPEFunction(this);
        scope.parent = fn;
        scope.setProperty(arrow.id, item);
        try {
            return evaluateExpression((IAST) arrow.value, scope);
        } catch (ZPEException failure) {
            throw new ZPERuntimeException(failure.getMessage());
        }
    }

    private ZPEType instantiate(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        try {
            if (fn.getAbstractRecord(node.id) != null) {
                return fn.generateRecord(node, fn);
            }
            if (fn.getAbstractStructure(node.id) != null) {
                ZPEObject object = fn.getStructure(node.id, fn);
                if (object == null) {
                    throw new ZPERuntimeException("Structure '" + node.id + "' not found.");
                }
                object.construct((IAST) node.value);
                return object;
            }
        } catch (InternalException failure) {
            throw new ZPERuntimeException(failure.getMessage());
        }
        ZPEObject object = createRegisteredObject(node.id);
        if (object == null) {
            throw new ZPERuntimeException("Structure '" + node.id + "' not found.");
        }
        if (object.hasVariable("_construct")) {
            try {
                object.construct((IAST) node.value);
            } catch (InternalException failure) {
                throw new ZPERuntimeException(failure.getMessage());
            }
        }
        return object;
    }

    private ZPEType pointer(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        IAST ownerNode = node.middle != null ? node.middle : node.left;
        IAST member = (IAST) node.value;
        try {
            if (ownerNode.type == 70 && "super".equals(ownerNode.id)) {
                ZPEPropertyWrapper self = fn.getParentObject();
                if (!(self instanceof ZPEObject)) {
                    throw new ZPERuntimeException("super can only be used inside a structure method.");
                }
                return ((ZPEObject) self).resolveSuperInnerValue(member, fn);
            }
            ZPEType owner = ownerNode.type == 70 ? (ZPEType) fn.getParentObject() : evaluate(ownerNode, fn);
            if (owner instanceof ZPEObject) {
                return ((ZPEObject) owner).getInnerValue(member, fn).getReturnValue();
            }
            return member(owner, member, fn);
        } catch (InternalException failure) {
            throw new ZPERuntimeException(failure.getMessage());
        }
    }

    private ZPEType dot(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        IAST member = (IAST) node.value;
        if (node.left != null && node.left.type == 4 && node.left.id.contains("~") && member != null && member.type == 4 && member.next == null) {
            return readStaticPath(node.left.id + "~" + member.id);
        }
        ZPEType owner = evaluate(node.left, fn);
        try {
            if (owner instanceof ZPEObject) {
                if (member.type == 16) {
                    ((ZPEObject) owner).setInnerValue(member.middle, evaluate((IAST) member.value, fn), fn);
                    return null;
                }
                return ((ZPEObject) owner).getInnerValue(member, fn).getReturnValue();
            }
        } catch (InternalException failure) {
            throw new ZPERuntimeException(failure.getMessage());
        }
        ZPEType result = owner;
        for (IAST step = member; step != null; step = step.next) {
            if (step.type == 16) {
                assignTo(dotTarget(node.left, step.middle), evaluate((IAST) step.value, fn), fn);
                return null;
            }
            result = member(result, step, fn);
        }
        return result;
    }

    private static IAST dotTarget(IAST owner, IAST property) {
        IAST target = new IAST();
        target.type = 67;
        target.left = owner;
        target.value = property;
        return target;
    }

    /** Reads a property of, or calls a method on, a value that is not a user object. */
    private ZPEType member(ZPEType owner, IAST member, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        String name = stripDollar(member.id);
        if (member.type == 3) {
            ZPEType[] args = generateArguments((IAST) member.value);
            if (owner instanceof ZPEExpressionQuery && ("to_list".equals(name) || "list".equals(name))) {
                return ((ZPEExpressionQuery) owner).asList();
            }
            if (owner instanceof ZPEExpressionQuery) {
                owner = ((ZPEExpressionQuery) owner).asList();
            }
            if (owner instanceof ZPEMemberType) {
                return ((ZPEMemberType) owner).invokeMember(name, args);
            }
            if (owner instanceof ZPECallable && "call".equals(name)) {
                return ((ZPECallable) owner).invoke(this, args);
            }
            ZPEType[] withOwner = new ZPEType[args.length + 1];
            withOwner[0] = owner;
            System.arraycopy(args, 0, withOwner, 1, args.length);
            return invokePredefinedFunction(name, withOwner);
        }
        if (owner instanceof ZPERecord) {
            return ((ZPERecord) owner).getField(name);
        }
        if (owner instanceof ZPEMap) {
            return ((ZPEMap) owner).get(new ZPEString(name));
        }
        if (member.type == 88 && owner instanceof ZPEObject) {
            return ((ZPEObject) owner).getInnerValue(member, fn).getReturnValue();
        }
        throw new IncorrectDataTypeException("object or structure", "accessor evaluate");
    }

    private ZPEType scopeResolution(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        IAST member = node.left;
        if (member == null) {
            return readStaticPath(node.id);
        }
        if (member.type == 3) {
            IAST call = new IAST();
            call.type = 3;
            call.id = node.id + "~" + member.id;
            call.value = member.value != null ? member.value : node.value;
            return call(call, fn);
        }
        return readStaticPath(node.id + "~" + member.id);
    }

    /** Calls a function by name: user functions, statics and modules, built-ins, then variables. */
    private ZPEType call(IAST node, ZPEFunction fn) throws ZPEException, ExitHalt, BreakPointHalt {
        String id = node.id;
        if (id.contains("~")) {
            int split = id.lastIndexOf('~');
            String owner = id.substring(0, split);
            String member = id.substring(split + 1);
            ZPEFunction namespace = namespaces.get(owner);
            if (namespace != null && namespace.functionMap.containsKey(member)) {
                return runFunction(namespace.functionMap.get(member), generateArguments((IAST) node.value));
            }
            if (findModule(owner) != null) {
                return invokeModuleFunction(owner, member, generateArguments((IAST) node.value));
            }
            ZPEObject nativeOwner = createRegisteredObject(owner);
            if (nativeOwner != null && nativeOwner.getNativeStaticMethod(member) != null) {
                try {
                    return nativeOwner.invokeNativeStaticMethod(nativeOwner.getNativeStaticMethod(member), (IAST) node.value);
                } catch (InternalException failure) {
                    throw new ZPERuntimeException(failure.getMessage());
                }
            }
            throw new ZPERuntimeException("The function " + id.replace("~", "::") + " does not exist.");
        }
        ZPEFunction function = fn.getFunction(id);
        if (function == null) {
            function = hoistFunction(id);
        }
        if (function != null) {
            ZPEPropertyWrapper object = owningObject(fn, id, function);
            return runFunction(function, generateArguments((IAST) node.value), object);
        }
        if (id.equals("render") && webRenderHandler != null) {
            // A web page's render(path): the other page, run with this page's globals, is printed here.
            ZPEType[] args = generateArguments((IAST) node.value);
            Map<String, ZPEType> variables = new HashMap<>();
            globalFunction.variableMap.forEach((name, variable) -> variables.put(name, variable.getValue()));
            out.print(webRenderHandler.apply(args.length == 0 ? null : args[0].toString(), variables));
            return ZPE.UNDEFINED;
        }
        ZPEPredefinedFunctionDispatcher builtIns = builtIns();
        if (builtIns != null && builtIns.hasInternalMethod(id)) {
            try {
                return builtIns.runFunction(id, (IAST) node.value, this);
            } catch (IOException | InternalException failure) {
                throw new ZPERuntimeException(failure.getMessage());
            }
        }
        ZPEPluginManager.ensurePluginsLoadedOnce();
        ZPECustomFunction plugin = ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.get(id);
        if (plugin != null) {
            return callPluginFunction(id, plugin, generateArguments((IAST) node.value), fn);
        }
        ZPEType value = readVariable(node, fn, fn);
        if (value instanceof ZPECallable || value instanceof ZPEArrowExpression) {
            return callValue(value, generateArguments((IAST) node.value), node);
        }
        throw new ZPERuntimeException("The function " + id + " does not exist.");
    }

    /**
     * Registers a top-level function of the running code that is called before the statement
     * declaring it has run (code run without {@link #runCode}, such as web pages).
     */
    private ZPEFunction hoistFunction(String id) {
        for (IAST node = globalFunction.code; node != null; node = node.next) {
            if ((node.type == 12 || node.type == 112 || node.type == -22) && id.equals(node.id)) {
                ZPEFunction function = astToFunction(node);
                function.parent = globalFunction;
                globalFunction.putFunction(id, function);
                return function;
            }
        }
        return null;
    }

    /** Calls a plugin function, its arguments keyed by its parameter names. */
    private ZPEType callPluginFunction(String id, ZPECustomFunction function, ZPEType[] arguments, ZPEFunction fn) {
        if (permissionLevel < function.getRequiredPermissionLevel()) {
            throw new ZPERuntimeException("The function " + id + " requires permission level " + function.getRequiredPermissionLevel() + ".");
        }
        if (arguments.length < function.getMinimumParameters()) {
            throw new ZPERuntimeException("The function " + id + " needs at least " + function.getMinimumParameters() + " arguments.");
        }
        HashMap<String, Object> values = new HashMap<>();
        String[] names = function.getParameterNames();
        for (int i = 0; i < arguments.length && i < names.length; i++) {
            values.put(names[i], arguments[i]);
        }
        ZPEType result = function.MainMethod(values, this, fn);
        return result == null ? ZPE.UNDEFINED : result;
    }

    private static ZPEPredefinedFunctionDispatcher builtIns() {
        try {
            return ZPEInstance.getBuiltInCommands();
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    /** The object whose method a bare call inside a method resolves to, if any. */
    private static ZPEPropertyWrapper owningObject(ZPEFunction fn, String id, ZPEFunction function) {
        for (ZPEPropertyWrapper scope = fn; scope != null; scope = scope.getParent()) {
            if (scope instanceof ZPEFunction && ((ZPEFunction) scope).functionMap.get(id) == function) {
                return null;
            }
            if (scope instanceof ZPEObject) {
                return ((ZPEObject) scope).getFunction(id) == function ? scope : null;
            }
        }
        return null;
    }

    private ZPEType callValue(ZPEType callee, ZPEType[] args, IAST node) throws ExitHalt, BreakPointHalt {
        if (callee instanceof ZPEFunction) {
            return runFunction((ZPEFunction) callee, args);
        }
        if (callee instanceof ZPECallable) {
            return ((ZPECallable) callee).invoke(this, args);
        }
        throw new ZPERuntimeException("The value " + (node.id == null || node.id.isEmpty() ? String.valueOf(callee) : node.id) + " is not a function.");
    }

    // ------------------------------------------------------------------------------------------
    // Indexing
    // ------------------------------------------------------------------------------------------

    /**
     * Reads an element of a list (by number; negative counts from the end), a map (by key), a
     * string (a character) or a query. An index out of range gives null.
     *
     * @throws UnacceptableTypeException when the value cannot be indexed
     */
    public static ZPEType getIndex(ZPEType container, ZPEType index) throws UnacceptableTypeException {
        if (container instanceof ZPEExpressionQuery) {
            container = ((ZPEExpressionQuery) container).asList();
        }
        if (container instanceof ZPEList) {
            ZPEList list = (ZPEList) container;
            int position = ZPEHelperFunctions.toIndex(index, list.size());
            return position >= 0 && position < list.size() ? list.get(position) : null;
        }
        if (container instanceof ZPEMap) {
            return ((ZPEMap) container).get(index);
        }
        if (container instanceof ZPEString) {
            String text = container.toString();
            int position = ZPEHelperFunctions.toIndex(index, text.length());
            return position >= 0 && position < text.length() ? new ZPEString(String.valueOf(text.charAt(position))) : null;
        }
        if (container instanceof ZPEMultipleReturnArray) {
            List<ZPEType> values = ((ZPEMultipleReturnArray) container).elements;
            int position = ZPEHelperFunctions.toIndex(index, values.size());
            return position >= 0 && position < values.size() ? values.get(position) : null;
        }
        if (container instanceof solnotra.zpe.core.interfaces.ZPEIndexableElement) {
            Object value = ((solnotra.zpe.core.interfaces.ZPEIndexableElement) container).getIndex(index);
            return value instanceof ZPEType ? (ZPEType) value : null;
        }
        throw new UnacceptableTypeException("The value " + container + " cannot be indexed.");
    }

    /**
     * Writes an element of a list (padded with nulls up to the index) or a map, and returns the
     * container.
     */
    public static ZPEType setIndex(ZPEType container, ZPEType index, ZPEType value) {
        if (container instanceof ZPEList) {
            ZPEList list = (ZPEList) container;
            int position = ZPEHelperFunctions.toIndex(index, list.size());
            if (position < 0) {
                throw new ZPERuntimeException("Index " + index + " is out of range.");
            }
            while (list.size() <= position) {
                list.add((ZPEType) null);
            }
            list.set(position, value);
            return list;
        }
        if (container instanceof ZPEMap) {
            ((ZPEMap) container).put(index, value);
            return container;
        }
        if (container == null || container instanceof Undefined) {
            ZPEMap map = new ZPEMap();
            map.put(index, value);
            return map;
        }
        throw new IncorrectDataTypeException("list or map", "index assignment");
    }
}
