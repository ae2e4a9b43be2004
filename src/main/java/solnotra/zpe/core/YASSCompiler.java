package solnotra.zpe.core;

import solnotra.generic.JBPair;
import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.executables.ZPEBundledAppLoader;
import solnotra.zpe.parser.v6.ZenithParsingEngine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The YASS compiler: it tokenises YASS source with the Zenith Parsing Engine and the
 * {@link YASSByteCodes} table, parses it and builds the IAST tree with
 * {@link ZPECompilerBytecodeBuilder}. The root it returns has the id "Program", its statements
 * hang from {@code next}, and it carries a filled {@link CompiledProgramIndex} and
 * {@link YASSProgramInfo}. It also writes compiled {@code .zex} files ({@link ZYEXFormat}).
 *
 * <p>Decisions that the interpreter and the other readers of the tree follow:</p>
 * <ul>
 * <li>Source parentheses only group: the tree is canonical. Arithmetic is a flat right-leaning
 * chain per precedence level ({@code ^} over {@code * / % div} over {@code + -}); every operand
 * that is itself an operation is a 18 BRACKET node whose value is its chain. A concatenation
 * operand that is not a leaf is a -9 wrapper. Comparison operands are leaves or bare chains,
 * {@code and}/{@code or} are one right-associative level below the comparisons, with a right
 * operand that is the next join node itself.</li>
 * <li>Every expression position (condition, value, argument, item, return value) holds a -9
 * wrapper, or a -8 wrapper when the root is a comparison or a join; the ternary and
 * {@code ??} suffixes go in the wrapper's left.</li>
 * <li>{@code new S(a, b)}: the arguments are the value chain of a -6 node (the builder's form).</li>
 * <li>{@code Owner::f(a)} is a 3 call with id {@code Owner~f}; {@code Owner::$p} and
 * {@code A::B::C.d} are 4 variables with a {@code ~} path. 113 is not emitted.</li>
 * <li>A name without {@code $} that is not called is a variable with that bare name, unless it is
 * a compiler constant (inlined as a literal leaf).</li>
 * <li>Single-quoted strings are strings like double-quoted ones; {@code #breakpoint#} is a token
 * (there are no {@code #} comments); floor division is {@code div}; the do loop ends with
 * {@code loop while(c)} or {@code end do while c}; a label is {@code name:} or {@code label name}.</li>
 * <li>Labels: when a program has labels, the root's left is the builder's label node whose value
 * maps each label name to its -19 node (execution resumes after it).</li>
 * <li>A string literal containing {@code {{ expr }}} compiles to a -16 template through
 * {@link YASSTemplateCompiler}.</li>
 * <li>Documentation ({@code @doc}, {@code @author}, {@code @date} "text") before a declaration is
 * one 72 node in its middle chain whose value is a {@code JBPair[]} of (key without @, text).</li>
 * <li>A type alias ({@code type Score = number}) emits no node: the compiler replaces the alias
 * by its declared type wherever it is used.</li>
 * <li>Enum members without a value get their position (from 0) as value.</li>
 * <li>A reusable matcher's parameter is named {@code $matched}.</li>
 * </ul>
 */
public class YASSCompiler {

    /** The engine that tokenised the last source; the analyser reads its position on an error. */
    public ZenithParsingEngine parser;
    /** The compile-time scope of the top level, kept between compilations of one compiler. */
    public YASSCompiler.CompilerFunction global;
    /** The compile-time scopes of the last compilation: the global one first, then each function's. */
    public List<YASSCompiler.CompilerFunction> functionList = new ArrayList<>();
    /** How many calls to aliased function names the last compilation replaced. */
    public String replacedAliasesCount = "0";

    private static final byte EOF = -2;
    private final ZPECompilerBytecodeBuilder b = new ZPECompilerBytecodeBuilder();
    private final Set<String> globalVariables = new LinkedHashSet<>();
    private final Set<String> includedFiles = new LinkedHashSet<>();
    /** The files bundled with the program (-f): an include not found as given is looked up among them by name. */
    private String[] bundledIncludes = {};
    private final Map<String, ZPECompilerBytecodeBuilder.TypeAlias> typeAliases = new HashMap<>();
    private final YASSByteCodes byteCodes = new YASSByteCodes();
    private Properties aliases;
    private int aliasCount;
    private String source;
    private List<Token> tokens;
    private int pos;
    private CompilerFunction scope;
    private Map<String, IAST> labels;
    private IAST pendingDocumentation;
    private boolean caseInsensitive;

    /**
     * Creates a compiler with an empty global scope.
     */
    public YASSCompiler() {
        global = new CompilerFunction(this);
    }

    // ------------------------------------------------------------------ public API

    /**
     * Compiles YASS source (the indentation form included) to a program root.
     *
     * @param code the source
     * @return the root: id "Program", statements from next, with its index and program information
     * @throws CompileException on a syntax error, in the form the analyser reads
     */
    public IAST compile(String code) throws CompileException {
        includedFiles.clear();
        bundledIncludes = new String[0];
        return compile(code, ZPEInstance.CASE_INSENSITIVE);
    }

    private IAST compile(String code, boolean ignoreCase) throws CompileException {
        caseInsensitive = ignoreCase;
        String text = code == null ? "" : code;
        source = YASSIndentationPreprocessor.transform(text);
        tokenise(source);
        aliasCount = 0;
        labels = null;
        pendingDocumentation = null;
        functionList = new ArrayList<>();
        functionList.add(global);
        scope = global;
        IAST root = b.compilerProgramRoot();
        List<IAST> statements = new ArrayList<>();
        while (cur().symbol != EOF) {
            IAST statement = statement();
            if (statement != null) {
                statements.add(statement);
            }
        }
        root.next = b.statements(statements.toArray(new IAST[0]));
        if (labels != null) {
            root.left = b.programLabels(labels);
        }
        replacedAliasesCount = String.valueOf(aliasCount);
        root.compiledProgramIndex.indexTopLevel(root.next);
        for (IAST node = root.next; node != null; node = node.next) {
            root.programInfo.observeTopLevel(node);
        }
        root.programInfo.observe(root.next);
        return root;
    }

    /**
     * Compiles source and writes it as a .zex file.
     *
     * @return a pair whose name is the status (Integer 0 written, 2 no functions) and whose value
     * is the file written
     * @throws CompileException on a syntax error
     */
    public JBPair compile(String code, String file, YASSCompiler.CompileDetails details, String passcode,
                          String[] filesToBundle, Map<String, byte[]> resources) throws CompileException, IOException {
        return compile(code, file, details, ZPEInstance.CASE_INSENSITIVE, passcode, filesToBundle, resources);
    }

    /**
     * Compiles source, optionally without regard to keyword case, and writes it as a .zex file.
     *
     * @see #compile(String, String, CompileDetails, String, String[], Map)
     */
    public JBPair compile(String code, String file, YASSCompiler.CompileDetails details, boolean caseInsensitive,
                          String passcode, String[] filesToBundle, Map<String, byte[]> resources)
            throws CompileException, IOException {
        includedFiles.clear();
        bundledIncludes = filesToBundle == null ? new String[0] : filesToBundle;
        return compile(compile(code, caseInsensitive), file, details, passcode, filesToBundle, resources);
    }

    /**
     * Writes an already compiled program as a .zex file: its tree, the body of the program, the
     * bundled include files (by file name) and the project resources, encrypted when a passcode
     * is given.
     *
     * @return a pair whose name is the status (Integer 0 written, 2 the program has no function)
     * and whose value is the file
     */
    public JBPair compile(IAST code, String file, CompileDetails details, String passcode, String[] filesToBundle,
                          Map<String, byte[]> embeddedResources) throws IOException {
        CompiledProgramIndex index = code.getCompiledProgramIndex();
        if (index == null) {
            index = new CompiledProgramIndex();
            index.indexTopLevel(code.next);
        }
        if (index.functions().isEmpty()) {
            return new JBPair(2, file);
        }
        YASSCompiledExecutable executable = new YASSCompiledExecutable();
        executable.name = details == null || details.name == null ? "" : details.name;
        executable.author = details == null || details.author == null ? "" : details.author;
        executable.compilerVersion = ZPE.VERSION_NUMBER_MAJOR + "." + ZPE.VERSION_NUMBER_MINOR;
        executable.compiler_build = String.valueOf(ZPE.getBuildVersion());
        executable.compiler_build_date = ZPE.getBuildDate();
        executable.compiledTime = System.currentTimeMillis();
        executable.yass_version = ZPE.YASS_VERSION_NAME;
        executable.yass_year = ZPE.YASS_VERSION_YEAR;
        executable.programInfo = code.getProgramInfo() == null ? YASSProgramInfo.inspect(code) : code.getProgramInfo();
        executable.decompiler_ast = code;
        executable.program = programBody(index);
        if (filesToBundle != null) {
            for (String path : filesToBundle) {
                File bundled = new File(path);
                executable.bundledFiles.put(bundled.getName(), Files.readAllBytes(bundled.toPath()));
            }
        }
        if (embeddedResources != null) {
            executable.resources.putAll(embeddedResources);
        }
        ZYEXFormat.write(new File(file), executable, passcode);
        return new JBPair(0, file);
    }

    /**
     * Builds a native executable; that is the native bundle issue's job.
     */
    public static boolean compileNativeBinary(String code, String name, String output, boolean wait) {
        return ZPEBundledAppLoader.compileNativeBinary(code, name, output, wait, null);
    }

    /**
     * Builds a native executable with bundled resources; that is the native bundle issue's job.
     */
    @SuppressWarnings("unchecked")
    public static boolean compileNativeBinary(Object code, String name, String output, boolean wait, Object resources) {
        return ZPEBundledAppLoader.compileNativeBinary(code, name, output, wait, (Map<String, byte[]>) resources);
    }

    /**
     * Makes a name resolve as a variable (for example RESPONSE), with or without its $.
     */
    public void addGlobalVariable(String name) {
        globalVariables.add(name);
        global.setVariable(name, (byte) 118);
    }

    /**
     * Compiles source and reports a syntax error as one diagnostic; no error gives an empty list.
     */
    public List<YASSDiagnostic> analyse(String source, String fileName) {
        List<YASSDiagnostic> diagnostics = new ArrayList<>();
        try {
            compile(source);
        } catch (CompileException e) {
            diagnostics.add(YASSAnalyser.diagnosticFrom(e, this, source == null ? "" : source, fileName));
        }
        return diagnostics;
    }

    /**
     * True when the code compiles.
     *
     * @throws CompileException when it does not, with the compiler's message
     */
    public boolean validateCode(String code) throws CompileException {
        compile(code);
        return true;
    }

    /**
     * The declarations of the code, one line each ("function main", "structure Person"), members
     * indented by two spaces under their declaration.
     */
    public ArrayList<String> generateCodeOutline(String code) throws CompileException {
        ArrayList<String> outline = new ArrayList<>();
        outline(compile(code).next, "", outline);
        return outline;
    }

    /**
     * The names of the top-level modules of the code.
     */
    public ArrayList<String> getModuleNames(String code) throws CompileException {
        return new ArrayList<>(compile(code).getCompiledProgramIndex().modules().keySet());
    }

    /**
     * The names of the functions of the code: the top-level ones, then those of each module as
     * Module::name.
     */
    public ArrayList<String> getFunctionNames(String code) throws CompileException {
        IAST root = compile(code);
        ArrayList<String> names = new ArrayList<>(root.getCompiledProgramIndex().functions().keySet());
        for (IAST module : root.getCompiledProgramIndex().modules().values()) {
            for (IAST member = (IAST) module.value; member != null; member = member.next) {
                if (member.type == 12 || member.type == 112) {
                    names.add(module.id + "::" + member.id);
                }
            }
        }
        return names;
    }

    private void outline(IAST first, String indent, ArrayList<String> outline) {
        for (IAST node = first; node != null; node = node.next) {
            String kind = switch (node.type) {
                case 12 -> "function";
                case 112 -> "static function";
                case -22 -> "test";
                case 64 -> "structure";
                case -29 -> "interface";
                case 110 -> "record";
                case -32 -> "enum";
                case -33 -> "enumerator";
                case -17 -> "module";
                default -> null;
            };
            if (kind != null) {
                outline.add(indent + kind + " " + node.id);
                if (node.type == 64 || node.type == -29 || node.type == -17) {
                    outline(node.value instanceof IAST ? (IAST) node.value : null, indent + "  ", outline);
                }
            }
        }
    }

    private YASSCompiledProgram programBody(CompiledProgramIndex index) {
        YASSCompiledProgram program = new YASSCompiledProgram();
        program.functions = pairs(index.functions());
        program.modules = pairs(index.modules());
        program.variables = new JBPair[0];
        program.entryPoint = index.entryPoint() == null ? null : new JBPair(index.entryPoint().id, index.entryPoint());
        List<JBPair> structures = new ArrayList<>();
        for (IAST node : index.structures().values()) {
            String parent = node.middle != null && node.middle.type == 94 ? node.middle.id : null;
            AbstractStructure structure = new AbstractStructure(null, node.id, node, node.scope, parent);
            structure.name = node.id;
            structure.code = node;
            structure.access = node.scope;
            structure.inherits = parent;
            structures.add(new JBPair(node.id, structure));
        }
        program.structures = structures.toArray(new JBPair[0]);
        List<JBPair> records = new ArrayList<>();
        for (IAST node : index.records().values()) {
            AbstractRecord record = new AbstractRecord(node.id, node, node.scope);
            record.name = node.id;
            record.code = node;
            record.access = node.scope;
            records.add(new JBPair(node.id, record));
        }
        program.record_structures = records.toArray(new JBPair[0]);
        return program;
    }

    private static JBPair[] pairs(Map<String, IAST> map) {
        List<JBPair> pairs = new ArrayList<>();
        for (Map.Entry<String, IAST> entry : map.entrySet()) {
            pairs.add(new JBPair(entry.getKey(), entry.getValue()));
        }
        return pairs.toArray(new JBPair[0]);
    }

    // ------------------------------------------------------------------ tokens

    private static final class Token {
        final byte symbol;
        final String word;
        final int start;
        final int end;
        final int line;

        Token(byte symbol, String word, int start, int end, int line) {
            this.symbol = symbol;
            this.word = word;
            this.start = start;
            this.end = end;
            this.line = line;
        }
    }

    private void tokenise(String code) {
        parser = new ZenithParsingEngine(code, caseInsensitive, byteCodes);
        tokens = new ArrayList<>();
        pos = 0;
        parser.getNextSymbol();
        while (parser.getCurrentSymbol() != EOF) {
            String raw = parser.getCurrentWord(false);
            String word = raw.startsWith("\"") || raw.startsWith("'") ? raw : parser.getCurrentWord();
            int end = Math.min(parser.getProgramCounter(), code.length());
            add(word, Math.max(0, end - raw.length()), end);
            parser.getNextSymbol();
        }
        tokens.add(new Token(EOF, "end of input", code.length(), code.length(), lineOf(code.length())));
    }

    /**
     * Adds one engine word, joining a decimal number that the table's "." delimiter splits.
     */
    private void add(String word, int start, int end) {
        int count = tokens.size();
        if (count >= 2 && isDigits(word) && tokens.get(count - 1).word.equals(".")
                && tokens.get(count - 1).start == start - 1 && isDigits(tokens.get(count - 2).word)
                && tokens.get(count - 2).end == start - 1 && !tokens.get(count - 2).word.contains(".")) {
            Token whole = tokens.remove(count - 2);
            tokens.remove(count - 2);
            String joined = whole.word + "." + word;
            tokens.add(new Token(YASSByteCodes.DECIMAL, joined, whole.start, end, whole.line));
            return;
        }
        byte symbol = byteCodes.stringToByteCode(word);
        tokens.add(new Token(symbol, word, start, end, lineOf(start)));
    }

    private static boolean isDigits(String word) {
        return !word.isEmpty() && word.chars().allMatch(Character::isDigit);
    }

    private int lineOf(int offset) {
        int line = 1;
        for (int i = 0; i < offset && i < source.length(); i++) {
            if (source.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    private Token cur() {
        return tokens.get(pos);
    }

    private Token peek(int n) {
        return tokens.get(Math.min(pos + n, tokens.size() - 1));
    }

    private Token advance() {
        Token token = tokens.get(pos);
        if (pos < tokens.size() - 1) {
            pos++;
        }
        return token;
    }

    private boolean at(byte symbol) {
        return cur().symbol == symbol;
    }

    private boolean accept(byte symbol) {
        if (at(symbol)) {
            advance();
            return true;
        }
        return false;
    }

    private boolean sameLine() {
        return pos > 0 && cur().symbol != EOF && cur().line == tokens.get(pos - 1).line;
    }

    private Token expect(String context, byte... symbols) throws CompileException {
        for (byte symbol : symbols) {
            if (at(symbol)) {
                return advance();
            }
        }
        throw error(context, symbols);
    }

    private CompileException error(String context, byte... expected) {
        StringBuilder names = new StringBuilder();
        for (byte symbol : expected) {
            if (names.length() > 0) {
                names.append(" | ");
            }
            names.append(byteCodes.symbolToString(symbol));
        }
        return error(context, names.toString());
    }

    /**
     * A syntax error at the current token, in the form "Syntax error found in compilation at
     * `CONTEXT` on line N when it expected X but found `Y`."; the engine is moved to the token so
     * the analyser can place it.
     */
    private CompileException error(String context, String expected) {
        Token token = cur();
        parser.setProgramCounter(token.end);
        parser.setCurrentWord(token.symbol == EOF ? "" : token.word);
        return new CompileException(source, "Syntax error found in compilation at `" + context + "` on line "
                + token.line + " when it expected " + expected + " but found `" + token.word + "`.");
    }

    // ------------------------------------------------------------------ statements

    private IAST statement() throws CompileException {
        IAST node = statementBody();
        if (node != null) {
            // documentation belongs to the declaration that follows it, or to nothing
            pendingDocumentation = null;
        }
        while (accept(YASSByteCodes.SEMI_COLON)) {
            // empty statements and separators
        }
        return node;
    }

    private IAST statementBody() throws CompileException {
        Token token = cur();
        switch (token.symbol) {
            case YASSByteCodes.SEMI_COLON:
                advance();
                return null;
            case YASSByteCodes.DOCUMENTATION:
                documentation();
                return null;
            case YASSByteCodes.DIRECTIVE:
                advance();
                if (at(YASSByteCodes.STRING) && sameLine()) {
                    advance();
                }
                return null;
            case YASSByteCodes.PUBLIC:
            case YASSByteCodes.PRIVATE:
            case YASSByteCodes.PROTECTED:
            case YASSByteCodes.STATIC:
                return modified(false);
            case YASSByteCodes.FUNCTION:
                if (peek(1).symbol == YASSByteCodes.LBRA) {
                    return expressionStatement();
                }
                return function((byte) 12, (byte) 0);
            case YASSByteCodes.TEST:
                return function((byte) -22, (byte) 0);
            case YASSByteCodes.STRUCTURE:
                return structure((byte) 0);
            case YASSByteCodes.INTERFACE:
                return interfaceDefinition();
            case YASSByteCodes.RECORD:
                return record((byte) 0);
            case YASSByteCodes.ENUM:
            case YASSByteCodes.ENUMERATOR:
                return enumeration(false);
            case YASSByteCodes.MODULE:
                return module();
            case YASSByteCodes.TYPE:
                if (peek(1).symbol == YASSByteCodes.FUNCTION_CALL && peek(2).symbol == YASSByteCodes.ASSIGN) {
                    typeAlias();
                    return null;
                }
                return expressionStatement();
            case YASSByteCodes.IMPORT: {
                advance();
                String name = qualifiedName("IMPORT");
                String alias = null;
                if (accept(YASSByteCodes.AS)) {
                    alias = expect("IMPORT", YASSByteCodes.FUNCTION_CALL, YASSByteCodes.VARIABLE).word;
                }
                return b.importLibrary(name, alias);
            }
            case YASSByteCodes.INCLUDE: {
                advance();
                Token file = expect("INCLUDE", YASSByteCodes.STRING, YASSByteCodes.FUNCTION_CALL);
                IAST include = b.valueNode(YASSByteCodes.INCLUDE, null);
                include.id = file.symbol == YASSByteCodes.STRING ? unquote(file.word) : file.word;
                include.next = included(include.id);
                return include;
            }
            case YASSByteCodes.GLOBAL: {
                advance();
                String name = variableName(expect("GLOBAL", YASSByteCodes.VARIABLE, YASSByteCodes.FUNCTION_CALL).word);
                global.setVariable(name, (byte) 118);
                if (at(YASSByteCodes.ASSIGN)) {
                    IAST declaration = b.global(name);
                    advance();
                    declaration.next = b.assign(name, fullExpression());
                    return declaration;
                }
                return b.global(name);
            }
            case YASSByteCodes.LET:
                advance();
                return declarationOrExpression((byte) 0, true);
            case YASSByteCodes.DECLARE:
                advance();
                return declarationOrExpression((byte) 0, false);
            case YASSByteCodes.IF:
                return ifStatement();
            case YASSByteCodes.WHILE:
                return whileLoop();
            case YASSByteCodes.DO:
                return doLoop();
            case YASSByteCodes.LOOP:
                return loopUntil();
            case YASSByteCodes.FOR:
                return forLoop();
            case YASSByteCodes.REPEAT:
                return repeatLoop();
            case YASSByteCodes.WHEN:
                return whenStatement();
            case YASSByteCodes.TRY:
                return tryStatement();
            case YASSByteCodes.BLOCK: {
                advance();
                IAST body = body("BLOCK", YASSByteCodes.BLOCK);
                return b.blockWithContainer(body);
            }
            case YASSByteCodes.RETURN:
                return returnStatement();
            case YASSByteCodes.BREAK:
                advance();
                return b.breakStatement();
            case YASSByteCodes.GOTO:
                advance();
                return b.gotoStatement(expect("GOTO", YASSByteCodes.FUNCTION_CALL).word);
            case YASSByteCodes.LABEL:
                advance();
                return label(expect("LABEL", YASSByteCodes.FUNCTION_CALL).word);
            case YASSByteCodes.BREAKPOINT:
                advance();
                return b.breakpoint();
            case YASSByteCodes.ASSERT: {
                advance();
                int from = cur().start;
                int line = cur().line;
                IAST condition = fullExpression();
                String text = source.substring(from, tokens.get(pos - 1).end).trim();
                if (text.startsWith("(") && text.endsWith(")")) {
                    text = text.substring(1, text.length() - 1).trim();
                }
                return b.assertion(condition, text, line);
            }
            case YASSByteCodes.PRINT: {
                advance();
                expect("PRINT", YASSByteCodes.LBRA);
                IAST print = b.printArguments(argumentChain("PRINT"));
                return print;
            }
            case YASSByteCodes.FUNCTION_CALL:
                if (token.word.equals("breakpoint") && (peek(1).line != token.line
                        || peek(1).symbol == YASSByteCodes.SEMI_COLON)) {
                    advance();
                    return b.breakpoint();
                }
                if (peek(1).symbol == YASSByteCodes.COLON && peek(1).line == token.line
                        && peek(2).line != token.line) {
                    advance();
                    advance();
                    return label(token.word);
                }
                return declarationOrExpression((byte) 0, false);
            case YASSByteCodes.LBRA:
                if (isDestructuring()) {
                    return destructuring();
                }
                return expressionStatement();
            default:
                if (isTypeWord(token.symbol)) {
                    return declarationOrExpression((byte) 0, false);
                }
                if (token.symbol == EOF || token.symbol == YASSByteCodes.END) {
                    throw error("STATEMENT", "a statement");
                }
                return expressionStatement();
        }
    }

    /**
     * Statements after scope or static modifiers: a function, a structure, a record, an enum or a
     * declaration.
     */
    private IAST modified(boolean member) throws CompileException {
        // A member without a scope modifier is public.
        byte scopeByte = member ? YASSByteCodes.PUBLIC : 0;
        boolean isStatic = false;
        while (true) {
            if (at(YASSByteCodes.PUBLIC) || at(YASSByteCodes.PRIVATE) || at(YASSByteCodes.PROTECTED)) {
                scopeByte = advance().symbol;
            } else if (at(YASSByteCodes.STATIC)) {
                advance();
                isStatic = true;
            } else {
                break;
            }
        }
        switch (cur().symbol) {
            case YASSByteCodes.FUNCTION:
                return function(isStatic ? (byte) 112 : (byte) 12, scopeByte);
            case YASSByteCodes.STRUCTURE:
                return structure(scopeByte);
            case YASSByteCodes.RECORD:
                return record(scopeByte);
            case YASSByteCodes.ENUM:
            case YASSByteCodes.ENUMERATOR:
                return enumeration(isStatic);
            default: {
                IAST declaration = declarationOrExpression(scopeByte, false);
                if (isStatic) {
                    return b.staticProperty(declaration, scopeByte);
                }
                return declaration;
            }
        }
    }

    private void documentation() throws CompileException {
        List<JBPair> entries = new ArrayList<>();
        if (pendingDocumentation != null) {
            for (JBPair pair : (JBPair[]) pendingDocumentation.value) {
                entries.add(pair);
            }
        }
        String key = advance().word.substring(1);
        Token text = expect("DOCUMENTATION", YASSByteCodes.STRING);
        entries.add(new JBPair(key, unquote(text.word)));
        pendingDocumentation = b.documentation(entries.toArray(new JBPair[0]));
    }

    private IAST takeDocumentation() {
        IAST documentation = pendingDocumentation;
        pendingDocumentation = null;
        return documentation;
    }

    /**
     * The statements of an included file, compiled in place when compiler includes are allowed
     * and the file exists, as given or among the bundled files (a file already included in this
     * compilation is not included again);
     * otherwise null and the 81 node only names the file.
     */
    private IAST included(String path) throws CompileException {
        File file = includedFile(path);
        for (String bundled : bundledIncludes) {
            if (!file.isFile() && new File(bundled).getName().equals(path)) {
                file = new File(bundled);
            }
        }
        if (!ZPEInstance.ALLOW_COMPILER_INCLUDES || !file.isFile() || !includedFiles.add(file.getAbsolutePath())) {
            return null;
        }
        YASSCompiler compiler = new YASSCompiler();
        compiler.includedFiles.addAll(includedFiles);
        compiler.bundledIncludes = bundledIncludes;
        compiler.globalVariables.addAll(globalVariables);
        try {
            return compiler.compile(Files.readString(file.toPath()), caseInsensitive).next;
        } catch (IOException e) {
            throw new CompileException(source, "The included file " + path + " could not be read.");
        }
    }

    /**
     * The file an include names: a relative path is taken from the script directory when one is
     * set, otherwise from the working directory.
     */
    static File includedFile(String path) {
        File file = new File(path);
        return file.isAbsolute() || ZPEInstance.SCRIPT_DIRECTORY == null ? file : new File(ZPEInstance.SCRIPT_DIRECTORY, path);
    }

    private IAST label(String name) {
        IAST node = b.rename(b.valueNode(YASSByteCodes.LABEL, null), name);
        if (labels == null) {
            labels = new LinkedHashMap<>();
        }
        labels.put(name, node);
        return node;
    }

    private void typeAlias() throws CompileException {
        advance();
        String name = advance().word;
        advance();
        IAST declared = declaredType("TYPE_ALIAS");
        typeAliases.put(name, b.typeAlias(name, declared));
    }

    private String qualifiedName(String context) throws CompileException {
        StringBuilder name = new StringBuilder(expect(context, YASSByteCodes.FUNCTION_CALL, YASSByteCodes.STRING).word);
        while ((at(YASSByteCodes.DOT) || at(YASSByteCodes.SCOPE_RESOLUTION)) && sameLine()) {
            name.append(advance().word).append(expect(context, YASSByteCodes.FUNCTION_CALL).word);
        }
        return unquote(name.toString());
    }

    // ------------------------------------------------------------------ blocks

    /**
     * Parses the statements of a block up to its end: either a brace block, or an optional colon
     * and the statements up to "end [kind]".
     */
    private IAST body(String context, byte kind) throws CompileException {
        if (accept(YASSByteCodes.LBRACE)) {
            IAST statements = statements();
            expect(context, YASSByteCodes.RBRACE);
            return statements;
        }
        if (at(YASSByteCodes.COLON) && sameLine()) {
            advance();
        }
        IAST statements = statements();
        end(context, kind);
        return statements;
    }

    private IAST statements() throws CompileException {
        List<IAST> list = new ArrayList<>();
        while (!endsBlock()) {
            IAST statement = statement();
            if (statement != null) {
                list.add(statement);
            }
        }
        return b.statements(list.toArray(new IAST[0]));
    }

    private boolean endsBlock() {
        switch (cur().symbol) {
            case EOF:
            case YASSByteCodes.END:
            case YASSByteCodes.RBRACE:
            case YASSByteCodes.ELSE:
            case YASSByteCodes.ELSEIF:
            case YASSByteCodes.CATCH:
            case YASSByteCodes.FINALLY:
            case YASSByteCodes.IS:
            case YASSByteCodes.OTHERWISE:
                return true;
            case YASSByteCodes.LOOP:
                return peek(1).symbol == YASSByteCodes.WHILE;
            default:
                return false;
        }
    }

    /**
     * Consumes "end" and, on the same line, the kind of block it closes (a bare end closes any).
     */
    private void end(String context, byte... kinds) throws CompileException {
        expect(context, YASSByteCodes.END);
        if (!sameLine()) {
            return;
        }
        for (byte kind : kinds) {
            if (at(kind)) {
                advance();
                return;
            }
        }
        if (isBlockKeyword(cur().symbol)) {
            throw error(context, kinds);
        }
    }

    private static boolean isBlockKeyword(byte symbol) {
        switch (symbol) {
            case YASSByteCodes.IF, YASSByteCodes.WHILE, YASSByteCodes.FOR, YASSByteCodes.FUNCTION,
                    YASSByteCodes.STRUCTURE, YASSByteCodes.MODULE, YASSByteCodes.INTERFACE, YASSByteCodes.RECORD,
                    YASSByteCodes.ENUM, YASSByteCodes.ENUMERATOR, YASSByteCodes.TRY, YASSByteCodes.WHEN,
                    YASSByteCodes.BLOCK, YASSByteCodes.TEST, YASSByteCodes.LOOP, YASSByteCodes.DO,
                    YASSByteCodes.REPEAT:
                return true;
            default:
                return false;
        }
    }

    private IAST ifStatement() throws CompileException {
        advance();
        IAST condition = fullExpression();
        if (at(YASSByteCodes.THEN)) {
            advance();
            if (sameLine()) {
                IAST then = statement();
                IAST otherwise = null;
                if (at(YASSByteCodes.ELSE) && sameLine()) {
                    advance();
                    otherwise = statement();
                }
                return b.ifStatement(condition, then, otherwise);
            }
        }
        boolean braces = accept(YASSByteCodes.LBRACE);
        acceptHeaderColon(braces);
        IAST then = statements();
        if (braces) {
            expect("IF", YASSByteCodes.RBRACE);
        }
        List<IAST> alternatives = new ArrayList<>();
        boolean last = true;
        while (last && (at(YASSByteCodes.ELSEIF) || at(YASSByteCodes.ELSE))) {
            IAST branchCondition = null;
            if (advance().symbol == YASSByteCodes.ELSEIF || accept(YASSByteCodes.IF)) {
                branchCondition = fullExpression();
            } else {
                last = false;
            }
            braces = accept(YASSByteCodes.LBRACE);
            acceptHeaderColon(braces);
            IAST body = statements();
            alternatives.add(branchCondition == null ? b.elseBranch(body) : b.elseIfBranch(branchCondition, body));
            if (braces) {
                expect("IF", YASSByteCodes.RBRACE);
            }
        }
        if (!braces) {
            end("IF", YASSByteCodes.IF);
        }
        IAST chain = alternatives.isEmpty() ? null : b.statements(alternatives.toArray(new IAST[0]));
        return b.ifStatementWithBranches(condition, then, chain);
    }

    private void acceptHeaderColon(boolean braces) {
        if (!braces && at(YASSByteCodes.COLON) && sameLine()) {
            advance();
        }
    }

    private IAST whileLoop() throws CompileException {
        advance();
        IAST condition = fullExpression();
        return b.whileLoop(condition, body("WHILE", YASSByteCodes.WHILE));
    }

    private IAST doLoop() throws CompileException {
        advance();
        boolean braces = accept(YASSByteCodes.LBRACE);
        acceptHeaderColon(braces);
        IAST body = statements();
        if (braces) {
            expect("DO_WHILE", YASSByteCodes.RBRACE);
            accept(YASSByteCodes.LOOP);
            expect("DO_WHILE", YASSByteCodes.WHILE);
        } else if (accept(YASSByteCodes.LOOP)) {
            expect("DO_WHILE", YASSByteCodes.WHILE);
        } else {
            expect("DO_WHILE", YASSByteCodes.END, YASSByteCodes.LOOP);
            accept(YASSByteCodes.DO);
            expect("DO_WHILE", YASSByteCodes.WHILE);
        }
        return b.doWhileLoop(body, fullExpression());
    }

    private IAST loopUntil() throws CompileException {
        advance();
        expect("LOOP_UNTIL", YASSByteCodes.UNTIL);
        IAST condition = fullExpression();
        return b.untilLoop(condition, body("LOOP_UNTIL", YASSByteCodes.LOOP));
    }

    private IAST repeatLoop() throws CompileException {
        advance();
        IAST count = fullExpression();
        return b.repeatLoop(count, body("REPEAT", YASSByteCodes.REPEAT));
    }

    private IAST forLoop() throws CompileException {
        advance();
        if (accept(YASSByteCodes.FOR_EACH)) {
            return forEach();
        }
        expect("FOR", YASSByteCodes.LBRA);
        IAST initialiser = statementBody();
        if (accept(YASSByteCodes.TO)) {
            IAST limit = fullExpression();
            expect("FOR", YASSByteCodes.RBRA);
            return b.forToLoop(initialiser, limit, head(body("FOR", YASSByteCodes.FOR)));
        }
        expect("FOR", YASSByteCodes.SEMI_COLON);
        IAST condition = fullExpression();
        expect("FOR", YASSByteCodes.SEMI_COLON);
        IAST step = statementBody();
        expect("FOR", YASSByteCodes.RBRA);
        return b.forLoop(initialiser, condition, step, head(body("FOR", YASSByteCodes.FOR)));
    }

    private IAST head(IAST body) {
        IAST head = new IAST();
        head.next = body;
        return head;
    }

    private IAST forEach() throws CompileException {
        boolean brackets = accept(YASSByteCodes.LBRA);
        IAST collection;
        IAST binding;
        if (at(YASSByteCodes.VARIABLE) && (peek(1).symbol == YASSByteCodes.IN
                || peek(1).symbol == YASSByteCodes.ARROW && peek(3).symbol == YASSByteCodes.IN)) {
            binding = eachBinding();
            expect("FOR_EACH", YASSByteCodes.IN);
            collection = fullExpression();
        } else {
            collection = fullExpression();
            expect("FOR_EACH", YASSByteCodes.AS, YASSByteCodes.IN);
            binding = eachBinding();
        }
        if (brackets) {
            expect("FOR_EACH", YASSByteCodes.RBRA);
        }
        return b.eachLoop(collection, binding, body("FOR_EACH", YASSByteCodes.FOR), null, null);
    }

    private IAST eachBinding() throws CompileException {
        String first = variableName(expect("FOR_EACH", YASSByteCodes.VARIABLE, YASSByteCodes.FUNCTION_CALL).word);
        scope.setVariable(first, (byte) 118);
        if (accept(YASSByteCodes.ARROW)) {
            String second = variableName(expect("FOR_EACH", YASSByteCodes.VARIABLE, YASSByteCodes.FUNCTION_CALL).word);
            scope.setVariable(second, (byte) 118);
            return b.iterationPair(first, second);
        }
        return b.iterationVariable(first);
    }

    private IAST whenStatement() throws CompileException {
        advance();
        boolean brackets = accept(YASSByteCodes.LBRA);
        String name = variableName(expect("WHEN", YASSByteCodes.VARIABLE, YASSByteCodes.FUNCTION_CALL).word);
        if (brackets) {
            expect("WHEN", YASSByteCodes.RBRA);
        }
        boolean braces = accept(YASSByteCodes.LBRACE);
        acceptHeaderColon(braces);
        List<IAST> branches = new ArrayList<>();
        IAST otherwise = null;
        while (at(YASSByteCodes.IS) || at(YASSByteCodes.OTHERWISE)) {
            boolean fallback = advance().symbol == YASSByteCodes.OTHERWISE;
            Object value = fallback ? null : rawLiteral();
            if (!accept(YASSByteCodes.DO)) {
                accept(YASSByteCodes.COLON);
            }
            IAST branchBody = statements();
            if (fallback) {
                otherwise = branchBody;
            } else {
                branches.add(b.whenBranchNode(value, branchBody));
            }
        }
        if (braces) {
            expect("WHEN", YASSByteCodes.RBRACE);
        } else {
            end("WHEN", YASSByteCodes.WHEN);
        }
        return b.whenStatementWithBranches(name,
                branches.isEmpty() ? null : b.statements(branches.toArray(new IAST[0])), otherwise);
    }

    private Object rawLiteral() throws CompileException {
        boolean negative = accept(YASSByteCodes.MINUS);
        Token token = expect("WHEN", YASSByteCodes.INTEGER, YASSByteCodes.DECIMAL, YASSByteCodes.STRING,
                YASSByteCodes.BOOLEAN, YASSByteCodes.NULL);
        switch (token.symbol) {
            case YASSByteCodes.INTEGER:
                return negative ? -parseInteger(token.word) : parseInteger(token.word);
            case YASSByteCodes.DECIMAL:
                return negative ? -Double.parseDouble(token.word) : Double.parseDouble(token.word);
            case YASSByteCodes.BOOLEAN:
                return Boolean.parseBoolean(token.word);
            case YASSByteCodes.NULL:
                return "null";
            default:
                return unquote(token.word);
        }
    }

    private IAST tryStatement() throws CompileException {
        advance();
        boolean braces = accept(YASSByteCodes.LBRACE);
        acceptHeaderColon(braces);
        IAST tryBody = statements();
        if (braces) {
            expect("TRY", YASSByteCodes.RBRACE);
        }
        String variable = null;
        IAST catchBody = null;
        if (accept(YASSByteCodes.CATCH)) {
            boolean brackets = accept(YASSByteCodes.LBRA);
            if (at(YASSByteCodes.VARIABLE)) {
                variable = advance().word;
                scope.setVariable(variable, (byte) 118);
            }
            if (brackets) {
                expect("CATCH", YASSByteCodes.RBRA);
            }
            braces = accept(YASSByteCodes.LBRACE);
            acceptHeaderColon(braces);
            catchBody = statements();
            if (braces) {
                expect("CATCH", YASSByteCodes.RBRACE);
            }
        }
        if (!braces) {
            end("TRY", YASSByteCodes.TRY);
        }
        return b.tryStatement(tryBody, variable, catchBody);
    }

    private IAST returnStatement() throws CompileException {
        advance();
        if (!sameLine() || endsBlock() || at(YASSByteCodes.SEMI_COLON)) {
            return b.returnValue(null);
        }
        List<IAST> values = new ArrayList<>();
        values.add(fullExpression());
        while (accept(YASSByteCodes.COMMA)) {
            values.add(fullExpression());
        }
        return values.size() == 1 ? b.returnValue(values.get(0)) : b.returnValues(values.toArray(new IAST[0]));
    }

    // ------------------------------------------------------------------ declarations

    private IAST function(byte type, byte scopeByte) throws CompileException {
        IAST documentation = takeDocumentation();
        advance();
        String name = expect("FUNCTION", YASSByteCodes.FUNCTION_CALL).word;
        List<IAST> nominal = new ArrayList<>();
        IAST function = functionAfterName(type, name, scopeByte, documentation, nominal);
        for (IAST metadata : nominal) {
            b.appendMetadata(function, metadata);
        }
        return function;
    }

    private IAST anonymousFunction() throws CompileException {
        advance();
        return functionAfterName((byte) 12, "", (byte) 0, null, new ArrayList<>());
    }

    /**
     * The parameters, return types and body of a function, read in a scope of its own; the nominal
     * return types go into the list.
     */
    private IAST functionAfterName(byte type, String name, byte scopeByte, IAST documentation, List<IAST> nominal)
            throws CompileException {
        CompilerFunction outer = scope;
        scope = new CompilerFunction(this);
        functionList.add(scope);
        try {
            expect("GET_PARAMETERS", YASSByteCodes.LBRA);
            IAST parameters = parameters();
            byte[] returnTypes = returnTypes(nominal);
            IAST body = body("FUNCTION", type == -22 ? YASSByteCodes.TEST : YASSByteCodes.FUNCTION);
            return b.functionDefinition(type, name, parameters, returnTypes, body, scopeByte, documentation);
        } finally {
            scope = outer;
        }
    }

    /**
     * The parameter list after "(": untyped, typed, defaulted and variadic parameters.
     */
    private IAST parameters() throws CompileException {
        List<IAST> list = new ArrayList<>();
        if (!accept(YASSByteCodes.RBRA)) {
            do {
                list.add(parameter());
            } while (accept(YASSByteCodes.COMMA));
            expect("GET_PARAMETERS", YASSByteCodes.RBRA, YASSByteCodes.COMMA);
        }
        return b.statements(list.toArray(new IAST[0]));
    }

    private IAST parameter() throws CompileException {
        if (accept(YASSByteCodes.VARIADIC)) {
            String name = variableName(expect("GET_PARAMETERS", YASSByteCodes.VARIABLE, YASSByteCodes.FUNCTION_CALL).word);
            scope.setVariable(name, (byte) 122);
            return b.variadicParameter(b.variable(name));
        }
        IAST declared = null;
        if (isTypeWord(cur().symbol) || at(YASSByteCodes.FUNCTION_CALL)) {
            declared = declaredType("GET_PARAMETERS");
        } else if (!at(YASSByteCodes.VARIABLE)) {
            throw error("GET_PARAMETERS", YASSByteCodes.VARIABLE, YASSByteCodes.RBRA);
        }
        String name = variableName(expect("GET_PARAMETERS", YASSByteCodes.VARIABLE, YASSByteCodes.FUNCTION_CALL).word);
        scope.setVariable(name, declared == null ? (byte) 118 : (Byte) declared.value);
        if (accept(YASSByteCodes.ASSIGN)) {
            IAST value = fullExpression();
            return b.assignment(b.variable(name), declared == null ? b.declaredType((byte) 118, null) : declared,
                    value, (byte) 0, false);
        }
        if (declared == null) {
            return b.variable(name);
        }
        return b.typedParameter(b.variable(name), (Byte) declared.value, declared.id, declared.left);
    }

    /**
     * An optional ": type | type" after a parameter list; nominal types add 126 metadata nodes.
     */
    private byte[] returnTypes(List<IAST> nominal) throws CompileException {
        if (!at(YASSByteCodes.COLON) || !sameLine() || peek(1).line != cur().line) {
            return null;
        }
        advance();
        List<Byte> types = new ArrayList<>();
        do {
            IAST declared = singleType("FUNCTION");
            types.add((Byte) declared.value);
            if (declared.id != null) {
                nominal.add(b.nominalReturnType(declared.id));
            }
        } while (acceptBar());
        byte[] result = new byte[types.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = types.get(i);
        }
        return result;
    }

    private boolean acceptBar() {
        if (cur().word.equals("|")) {
            advance();
            return true;
        }
        return false;
    }

    private static boolean isTypeWord(byte symbol) {
        return symbol >= YASSByteCodes.MIXED_TYPE && symbol <= YASSByteCodes.OBJECT_TYPE
                || symbol == YASSByteCodes.FUNCTION || symbol == YASSByteCodes.NULL;
    }

    /**
     * A declared type: a type word or a structure name, with list/map element types in angle
     * brackets, a fixed length in square brackets and union alternatives after "|". Returns a 62
     * node.
     */
    private IAST declaredType(String context) throws CompileException {
        IAST primary = singleType(context);
        List<Byte> types = new ArrayList<>();
        List<String> objects = new ArrayList<>();
        types.add((Byte) primary.value);
        objects.add(primary.id);
        while (acceptBar()) {
            IAST alternative = singleType(context);
            types.add((Byte) alternative.value);
            objects.add(alternative.id);
        }
        return b.unionTypes(primary, types, objects);
    }

    private IAST singleType(String context) throws CompileException {
        Token token = cur();
        if (token.symbol == YASSByteCodes.FUNCTION_CALL && typeAliases.containsKey(token.word)) {
            advance();
            return typeAliases.get(token.word).getDeclaredType();
        }
        byte type;
        String object = null;
        if (isTypeWord(token.symbol)) {
            type = token.symbol == YASSByteCodes.FUNCTION ? YASSByteCodes.FUNCTION_TYPE : token.symbol;
        } else if (token.symbol == YASSByteCodes.FUNCTION_CALL) {
            type = YASSByteCodes.OBJECT_TYPE;
            object = token.word;
        } else {
            throw error(context, "a type");
        }
        advance();
        IAST collection = null;
        if (at(YASSByteCodes.LESS_THAN) && (type == YASSByteCodes.LIST_TYPE || type == YASSByteCodes.MAP_TYPE)) {
            advance();
            collection = typeNode(type);
            collection.left = descriptor(singleType(context));
            if (type == YASSByteCodes.MAP_TYPE) {
                expect(context, YASSByteCodes.COMMA);
                collection.middle = descriptor(singleType(context));
            }
            expect(context, YASSByteCodes.GREATER_THAN);
        }
        if (at(YASSByteCodes.LSQBR) && peek(1).symbol == YASSByteCodes.INTEGER && peek(2).symbol == YASSByteCodes.RSQBR) {
            advance();
            int length = (int) parseInteger(advance().word);
            advance();
            return b.declaredType(YASSByteCodes.LIST_TYPE, null, null, type, length);
        }
        return b.declaredType(type, object, collection, (byte) -1, -1);
    }

    /**
     * The collection descriptor of a declared type: its own descriptor tree, or a node of its type.
     */
    private IAST descriptor(IAST declared) {
        if (declared.left != null && (declared.left.type == YASSByteCodes.LIST_TYPE
                || declared.left.type == YASSByteCodes.MAP_TYPE)) {
            return declared.left;
        }
        IAST node = typeNode((Byte) declared.value);
        node.id = declared.id;
        return node;
    }

    private IAST typeNode(byte type) {
        IAST node = new IAST();
        node.type = type;
        return node;
    }

    private IAST structure(byte scopeByte) throws CompileException {
        IAST documentation = takeDocumentation();
        advance();
        String name = expect("STRUCTURE", YASSByteCodes.FUNCTION_CALL).word;
        List<IAST> relationships = new ArrayList<>();
        if (accept(YASSByteCodes.INHERITS)) {
            relationships.add(b.inheritance(expect("STRUCTURE", YASSByteCodes.FUNCTION_CALL).word));
        }
        if (accept(YASSByteCodes.IMPLEMENTS)) {
            do {
                relationships.add(b.implementation(expect("STRUCTURE", YASSByteCodes.FUNCTION_CALL).word));
            } while (accept(YASSByteCodes.COMMA) || accept(YASSByteCodes.IMPLEMENTS));
        }
        boolean braces = accept(YASSByteCodes.LBRACE);
        acceptHeaderColon(braces);
        List<IAST> members = new ArrayList<>();
        CompilerFunction outer = scope;
        scope = new CompilerFunction(this);
        functionList.add(scope);
        try {
            while (!at(YASSByteCodes.END) && !at(YASSByteCodes.RBRACE) && !at(EOF)) {
                if (accept(YASSByteCodes.NAMESPACE)) {
                    name = qualifiedName("STRUCTURE").replace('.', '/') + "/" + name;
                    continue;
                }
                IAST member = structureMember();
                if (member != null) {
                    members.add(member);
                }
            }
        } finally {
            scope = outer;
        }
        if (braces) {
            expect("STRUCTURE", YASSByteCodes.RBRACE);
        } else {
            end("STRUCTURE", YASSByteCodes.STRUCTURE);
        }
        IAST node = b.structure(name, b.statements(members.toArray(new IAST[0])), scopeByte,
                b.statements(relationships.toArray(new IAST[0])));
        if (documentation != null) {
            b.appendMetadata(node.left, documentation);
        }
        return node;
    }

    /**
     * A member of a structure: a field, a static property, a method or a nested declaration.
     */
    private IAST structureMember() throws CompileException {
        IAST node;
        if (at(YASSByteCodes.PUBLIC) || at(YASSByteCodes.PRIVATE) || at(YASSByteCodes.PROTECTED)
                || at(YASSByteCodes.STATIC)) {
            node = modified(true);
        } else {
            node = statement();
            if (node != null) {
                node.scope = YASSByteCodes.PUBLIC;
            }
        }
        while (accept(YASSByteCodes.SEMI_COLON)) {
            // separators between members
        }
        return node;
    }

    private IAST interfaceDefinition() throws CompileException {
        advance();
        String name = expect("INTERFACE", YASSByteCodes.FUNCTION_CALL).word;
        boolean braces = accept(YASSByteCodes.LBRACE);
        acceptHeaderColon(braces);
        List<IAST> methods = new ArrayList<>();
        while (!at(YASSByteCodes.END) && !at(YASSByteCodes.RBRACE) && !at(EOF)) {
            while (at(YASSByteCodes.PUBLIC) || at(YASSByteCodes.PRIVATE) || at(YASSByteCodes.PROTECTED)) {
                advance();
            }
            if (at(YASSByteCodes.DOCUMENTATION)) {
                documentation();
                continue;
            }
            takeDocumentation();
            expect("INTERFACE", YASSByteCodes.FUNCTION);
            String method = expect("INTERFACE", YASSByteCodes.FUNCTION_CALL).word;
            CompilerFunction outer = scope;
            scope = new CompilerFunction(this);
            try {
                expect("GET_PARAMETERS", YASSByteCodes.LBRA);
                IAST parameters = parameters();
                byte[] returnTypes = returnTypes(new ArrayList<>());
                if (at(YASSByteCodes.FUNCTION) || at(YASSByteCodes.PUBLIC) || at(YASSByteCodes.PRIVATE)
                        || at(YASSByteCodes.PROTECTED) || at(YASSByteCodes.RBRACE) || at(EOF)
                        || at(YASSByteCodes.DOCUMENTATION)
                        || at(YASSByteCodes.END) && peek(1).symbol != YASSByteCodes.FUNCTION) {
                    methods.add(b.interfaceMethod(method, parameters, returnTypes));
                } else {
                    IAST body = body("FUNCTION", YASSByteCodes.FUNCTION);
                    methods.add(body == null ? b.interfaceMethod(method, parameters, returnTypes)
                            : b.defaultInterfaceMethod(method, parameters, returnTypes, body));
                }
            } finally {
                scope = outer;
            }
        }
        if (braces) {
            expect("INTERFACE", YASSByteCodes.RBRACE);
        } else {
            end("INTERFACE", YASSByteCodes.INTERFACE);
        }
        return b.interfaceDefinition(name, b.statements(methods.toArray(new IAST[0])));
    }

    private IAST record(byte scopeByte) throws CompileException {
        advance();
        String name = expect("RECORD", YASSByteCodes.FUNCTION_CALL).word;
        boolean braces = accept(YASSByteCodes.LBRACE);
        acceptHeaderColon(braces);
        List<ZPECompilerBytecodeBuilder.RecordField> fields = new ArrayList<>();
        while (!at(YASSByteCodes.END) && !at(YASSByteCodes.RBRACE) && !at(EOF)) {
            byte type = YASSByteCodes.MIXED_TYPE;
            if (!at(YASSByteCodes.VARIABLE) && !(at(YASSByteCodes.FUNCTION_CALL)
                    && (peek(1).symbol == YASSByteCodes.ASSIGN || peek(1).line != cur().line))) {
                type = (Byte) declaredType("RECORD").value;
            }
            String field = expect("RECORD", YASSByteCodes.VARIABLE, YASSByteCodes.FUNCTION_CALL).word;
            IAST value = accept(YASSByteCodes.ASSIGN) ? fullExpression() : null;
            fields.add(b.recordField(field, type, value));
            while (accept(YASSByteCodes.COMMA) || accept(YASSByteCodes.SEMI_COLON)) {
                // separators between fields
            }
        }
        if (braces) {
            expect("RECORD", YASSByteCodes.RBRACE);
        } else {
            end("RECORD", YASSByteCodes.RECORD);
        }
        return b.record(name, fields, scopeByte);
    }

    private IAST enumeration(boolean isStatic) throws CompileException {
        byte keyword = advance().symbol;
        String name = expect("ENUM", YASSByteCodes.FUNCTION_CALL).word;
        boolean braces = accept(YASSByteCodes.LBRACE);
        acceptHeaderColon(braces);
        List<IAST> members = new ArrayList<>();
        long position = 0;
        while (!at(YASSByteCodes.END) && !at(YASSByteCodes.RBRACE) && !at(EOF)) {
            String member = expect("ENUM", YASSByteCodes.FUNCTION_CALL, YASSByteCodes.VARIABLE).word;
            IAST value = accept(YASSByteCodes.ASSIGN) ? fullExpression() : b.expression(b.integer(position));
            members.add(b.enumMember(member, value));
            position++;
            while (accept(YASSByteCodes.COMMA) || accept(YASSByteCodes.SEMI_COLON)) {
                // separators between members
            }
        }
        if (braces) {
            expect("ENUM", YASSByteCodes.RBRACE);
        } else {
            end("ENUM", keyword);
        }
        IAST chain = b.statements(members.toArray(new IAST[0]));
        return isStatic ? b.staticEnumDefinition(keyword, name, chain) : b.enumDefinition(keyword, name, chain);
    }

    private IAST module() throws CompileException {
        advance();
        String name = expect("MODULE", YASSByteCodes.FUNCTION_CALL).word;
        return b.module(name, body("MODULE", YASSByteCodes.MODULE));
    }

    // ------------------------------------------------------------------ assignments

    private boolean isDestructuring() {
        int i = 1;
        while (peek(i).symbol == YASSByteCodes.VARIABLE && peek(i + 1).symbol == YASSByteCodes.COMMA) {
            i += 2;
        }
        return i > 1 && peek(i).symbol == YASSByteCodes.VARIABLE && peek(i + 1).symbol == YASSByteCodes.RBRA
                && peek(i + 2).symbol == YASSByteCodes.ASSIGN;
    }

    private IAST destructuring() throws CompileException {
        advance();
        List<String> names = new ArrayList<>();
        do {
            String name = advance().word;
            scope.setVariable(name, (byte) 118);
            names.add(name);
        } while (accept(YASSByteCodes.COMMA));
        advance();
        advance();
        return b.destructuringAssignment(names, fullExpression());
    }

    /**
     * A typed declaration ("number $x = 1", "Person p = new Person()", "list<number> l", "string
     * | number $v") or an expression statement (assignments included).
     */
    private IAST declarationOrExpression(byte scopeByte, boolean let) throws CompileException {
        if (startsDeclaration()) {
            IAST declared = declaredType("DECLARATION");
            String name = variableName(expect("DECLARATION", YASSByteCodes.VARIABLE, YASSByteCodes.FUNCTION_CALL).word);
            scope.setVariable(name, (Byte) declared.value);
            IAST target = b.variable(name);
            if (accept(YASSByteCodes.ASSIGN)) {
                return b.assignment(target, declared, fullExpression(), scopeByte, let);
            }
            IAST declaration = b.uninitialisedDeclaration(target, declared, scopeByte);
            if (let) {
                declaration.type = YASSByteCodes.LET;
            }
            return declaration;
        }
        if ((at(YASSByteCodes.VARIABLE) || at(YASSByteCodes.FUNCTION_CALL)) && scopeByte != 0
                && peek(1).symbol != YASSByteCodes.ASSIGN && peek(1).line != cur().line) {
            String name = variableName(advance().word);
            scope.setVariable(name, (byte) 118);
            IAST property = b.structureProperty(name);
            property.scope = scopeByte;
            return property;
        }
        IAST statement = expressionStatement();
        if (statement.type == YASSByteCodes.ASSIGN) {
            statement.scope = scopeByte;
            if (let) {
                statement.type = YASSByteCodes.LET;
            }
        }
        return statement;
    }

    private boolean startsDeclaration() {
        Token token = cur();
        if (token.word.equals("tuple")) {
            return false;
        }
        int after;
        if (isTypeWord(token.symbol) && token.symbol != YASSByteCodes.NULL) {
            if (token.symbol == YASSByteCodes.FUNCTION) {
                return false;
            }
            after = skipType(pos);
        } else if (token.symbol == YASSByteCodes.FUNCTION_CALL) {
            after = skipType(pos);
        } else {
            return false;
        }
        Token name = tokens.get(after);
        return (name.symbol == YASSByteCodes.VARIABLE || name.symbol == YASSByteCodes.FUNCTION_CALL)
                && name.line == token.line;
    }

    private int skipType(int index) {
        int i = index + 1;
        if (tokens.get(i).symbol == YASSByteCodes.LESS_THAN) {
            int depth = 0;
            for (; i < tokens.size() - 1; i++) {
                if (tokens.get(i).symbol == YASSByteCodes.LESS_THAN) {
                    depth++;
                } else if (tokens.get(i).symbol == YASSByteCodes.GREATER_THAN && --depth == 0) {
                    i++;
                    break;
                }
            }
        }
        if (tokens.get(i).symbol == YASSByteCodes.LSQBR && tokens.get(i + 1).symbol == YASSByteCodes.INTEGER
                && tokens.get(i + 2).symbol == YASSByteCodes.RSQBR) {
            i += 3;
        }
        if (tokens.get(i).word.equals("|")) {
            return skipType(i + 1);
        }
        return Math.min(i, tokens.size() - 1);
    }

    private IAST expressionStatement() throws CompileException {
        Token first = cur();
        IAST target = operand(expression());
        byte symbol = cur().symbol;
        if (symbol == YASSByteCodes.ASSIGN) {
            advance();
            IAST value = fullExpression();
            return assignTo(target, value, first);
        }
        if (symbol == YASSByteCodes.PLUS_ASSIGN || symbol == YASSByteCodes.MINUS_ASSIGN
                || symbol == YASSByteCodes.MULTIPLY_ASSIGN || symbol == YASSByteCodes.DIVIDE_ASSIGN
                || symbol == YASSByteCodes.POWER_ASSIGN) {
            advance();
            checkTarget(target, first);
            return b.compoundAssignment(symbol, target, fullExpression());
        }
        return target;
    }

    private IAST assignTo(IAST target, IAST value, Token first) throws CompileException {
        checkTarget(target, first);
        if (target.type == YASSByteCodes.VARIABLE) {
            if (scope.get(target.id) == null) {
                scope.setVariable(target.id, (byte) 118);
            }
            return b.assignment(target, null, value, (byte) 0, false);
        }
        if (target.type == YASSByteCodes.DOT && target.value instanceof IAST member
                && member.type == YASSByteCodes.VARIABLE) {
            target.value = b.reverseAssignment(value, member);
            return target;
        }
        if (target.type == YASSByteCodes.INDEX) {
            IAST base = target;
            while (base.type == YASSByteCodes.INDEX) {
                base = base.left;
            }
            target.id = base.id;
        }
        return b.assignment(target, null, value, (byte) 0, false);
    }

    private void checkTarget(IAST target, Token first) throws CompileException {
        switch (target.type) {
            case YASSByteCodes.VARIABLE, YASSByteCodes.INDEX, YASSByteCodes.POINTER, YASSByteCodes.DOT,
                    YASSByteCodes.RECORD_FIELD:
                return;
            default:
                pos = tokens.indexOf(first);
                throw error("ASSIGNMENT", "a variable, an index or a property");
        }
    }

    // ------------------------------------------------------------------ expressions

    /** An operation of the expression tree before it is lowered to IAST nodes. */
    private static final class Op {
        final byte type;
        final Object left;
        final Object right;

        Op(byte type, Object left, Object right) {
            this.type = type;
            this.left = left;
            this.right = right;
        }
    }

    /**
     * A whole expression in a wrapper (-9, or -8 for a comparison or a join), with a ternary,
     * "if ... else" or "??" suffix.
     */
    private IAST fullExpression() throws CompileException {
        Object expression = expression();
        return suffixed(expression);
    }

    private IAST suffixed(Object expression) throws CompileException {
        if (at(YASSByteCodes.TERNARY)) {
            advance();
            IAST whenTrue = fullExpression();
            expect("TERNARY", YASSByteCodes.COLON);
            IAST whenFalse = fullExpression();
            return b.ternary(freshWrap(expression), whenTrue, whenFalse);
        }
        if (at(YASSByteCodes.ALTERNATIVE)) {
            advance();
            return b.alternativeValue(freshWrap(expression), fullExpression());
        }
        if (at(YASSByteCodes.IF) && sameLine()) {
            advance();
            Object condition = expression();
            expect("TERNARY", YASSByteCodes.ELSE);
            IAST whenFalse = fullExpression();
            return b.ternary(freshWrap(condition), wrap(expression), whenFalse);
        }
        return wrap(expression);
    }

    private IAST freshWrap(Object expression) {
        IAST wrapped = wrap(expression);
        if (wrapped.left != null) {
            IAST outer = new IAST();
            outer.type = YASSByteCodes.EXPRESSION;
            outer.value = wrapped;
            return outer;
        }
        return wrapped;
    }

    private Object expression() throws CompileException {
        return logical();
    }

    private Object logical() throws CompileException {
        Object left = comparison();
        if (at(YASSByteCodes.AND) || at(YASSByteCodes.OR)) {
            byte op = advance().symbol;
            return new Op(op, left, logical());
        }
        return left;
    }

    private Object comparison() throws CompileException {
        Object left = concatenation();
        while (true) {
            byte symbol = cur().symbol;
            if (symbol >= YASSByteCodes.EQUAL && symbol <= YASSByteCodes.EXACTLY_NOT_EQUAL) {
                advance();
                left = new Op(symbol, left, concatenation());
            } else if (symbol == YASSByteCodes.INHERITS || symbol == YASSByteCodes.IMPLEMENTS) {
                advance();
                String name = expect("EXPRESSION", YASSByteCodes.FUNCTION_CALL).word;
                left = b.typeRelationship(symbol, operand(left), name);
            } else if (symbol == YASSByteCodes.IS && sameLine()) {
                advance();
                String name = advance().word;
                left = b.isTypeOf(operand(left), name);
            } else {
                return left;
            }
        }
    }

    private Object concatenation() throws CompileException {
        Object left = additive();
        while (at(YASSByteCodes.CONCATENATE)) {
            advance();
            left = new Op(YASSByteCodes.CONCATENATE, left, additive());
        }
        return left;
    }

    private Object additive() throws CompileException {
        Object left = multiplicative();
        while (at(YASSByteCodes.PLUS) || at(YASSByteCodes.MINUS)) {
            byte op = advance().symbol;
            left = new Op(op, left, multiplicative());
        }
        return left;
    }

    private Object multiplicative() throws CompileException {
        Object left = power();
        while (at(YASSByteCodes.MULTIPLY) || at(YASSByteCodes.DIVIDE) || at(YASSByteCodes.MODULO)
                || at(YASSByteCodes.FLOOR_DIVIDE)) {
            byte op = advance().symbol;
            left = new Op(op, left, power());
        }
        return left;
    }

    private Object power() throws CompileException {
        Object left = unary();
        if (at(YASSByteCodes.POWER)) {
            advance();
            return new Op(YASSByteCodes.POWER, left, power());
        }
        return left;
    }

    private Object unary() throws CompileException {
        Token token = cur();
        switch (token.symbol) {
            case YASSByteCodes.MINUS: {
                advance();
                Object operand = unary();
                if (operand instanceof IAST leaf && leaf.next == null
                        && (leaf.type == YASSByteCodes.INTEGER || leaf.type == YASSByteCodes.DECIMAL)) {
                    return leaf.type == YASSByteCodes.INTEGER ? b.integer(-((Long) leaf.value))
                            : b.decimal(-((Double) leaf.value));
                }
                return b.negative(operand(operand));
            }
            case YASSByteCodes.NOT:
                advance();
                return b.negation(token.word, operand(unary()));
            case YASSByteCodes.POST_INCREMENT:
                advance();
                return b.preIncrement(target(unary()));
            case YASSByteCodes.POST_DECREMENT:
                advance();
                return b.preDecrement(target(unary()));
            default:
                return postfix(primary());
        }
    }

    private IAST target(Object operand) throws CompileException {
        if (operand instanceof IAST node && (node.type == YASSByteCodes.VARIABLE || node.type == YASSByteCodes.INDEX
                || node.type == YASSByteCodes.POINTER || node.type == YASSByteCodes.DOT)) {
            return node;
        }
        throw error("EXPRESSION", YASSByteCodes.VARIABLE);
    }

    private Object postfix(Object primary) throws CompileException {
        if (!(primary instanceof IAST)) {
            return primary;
        }
        IAST node = (IAST) primary;
        while (true) {
            Token token = cur();
            if (token.symbol == YASSByteCodes.LBRA && sameLine()) {
                advance();
                node = b.callWithArguments(node, argumentChain("FUNCTION_CALL"));
            } else if (token.symbol == YASSByteCodes.LSQBR && sameLine()) {
                advance();
                IAST index = fullExpression();
                if (accept(YASSByteCodes.COLON)) {
                    IAST end = fullExpression();
                    node = b.sliceAccess(node, index, end);
                } else {
                    node = b.indexAccess(node, index);
                }
                expect("INDEX", YASSByteCodes.RSQBR);
            } else if (token.symbol == YASSByteCodes.DOT) {
                advance();
                node = b.memberAccess(node, member("DOT"));
            } else if (token.symbol == YASSByteCodes.POINTER) {
                List<IAST> members = new ArrayList<>();
                while (accept(YASSByteCodes.POINTER)) {
                    IAST member = member("ARROW_EXPRESSION");
                    while (at(YASSByteCodes.LSQBR) && sameLine()) {
                        advance();
                        member = b.indexAccess(member, fullExpression());
                        expect("ARROW_EXPRESSION", YASSByteCodes.RSQBR);
                    }
                    members.add(member);
                }
                node = b.objectAccess(node, b.statements(members.toArray(new IAST[0])));
            } else if (token.symbol == YASSByteCodes.POST_INCREMENT && sameLine()) {
                advance();
                node = b.postIncrement(target(node));
            } else if (token.symbol == YASSByteCodes.POST_DECREMENT && sameLine()) {
                advance();
                node = b.postDecrement(target(node));
            } else {
                return node;
            }
        }
    }

    /**
     * A member after "." or "->": a property (4) or a method call (3).
     */
    private IAST member(String context) throws CompileException {
        String name = name(context);
        if (at(YASSByteCodes.LBRA) && sameLine()) {
            advance();
            return b.identifierCall(name, argumentChain(context));
        }
        return b.variable(name.startsWith("$") ? name.substring(1) : name);
    }

    /**
     * A name after ".", "->" or "::": any word of letters, keywords included.
     */
    private String name(String context) throws CompileException {
        String word = cur().word;
        if (!word.isEmpty() && (Character.isLetter(word.charAt(0)) || word.charAt(0) == '_' || word.charAt(0) == '$')) {
            return advance().word;
        }
        throw error(context, YASSByteCodes.FUNCTION_CALL);
    }

    /**
     * The arguments after "(" up to ")", each a wrapped expression; null when there are none.
     */
    private IAST argumentChain(String context) throws CompileException {
        List<IAST> arguments = new ArrayList<>();
        if (!accept(YASSByteCodes.RBRA)) {
            do {
                arguments.add(fullExpression());
            } while (accept(YASSByteCodes.COMMA));
            expect(context, YASSByteCodes.RBRA, YASSByteCodes.COMMA);
        }
        return b.statements(arguments.toArray(new IAST[0]));
    }

    private Object primary() throws CompileException {
        Token token = cur();
        switch (token.symbol) {
            case YASSByteCodes.INTEGER:
                advance();
                return b.integer(parseInteger(token.word));
            case YASSByteCodes.DECIMAL:
                advance();
                return b.decimal(Double.parseDouble(token.word));
            case YASSByteCodes.STRING:
                if (token.word.length() < 2) {
                    // The engine gives an unclosed string as its lone opening quote.
                    throw error("STRING", "a closing quote");
                }
                advance();
                return stringLiteral(unquote(token.word));
            case YASSByteCodes.BOOLEAN:
                advance();
                return b.bool(Boolean.parseBoolean(token.word.toLowerCase(Locale.ROOT)));
            case YASSByteCodes.NULL:
                advance();
                return b.nullValue();
            case YASSByteCodes.UNDEFINED:
                advance();
                return b.undefined();
            case YASSByteCodes.VARIABLE:
                advance();
                if (at(YASSByteCodes.SCOPE_RESOLUTION)) {
                    return staticPath(token.word);
                }
                return b.variable(token.word);
            case YASSByteCodes.FUNCTION_CALL:
                return identifier();
            case YASSByteCodes.THIS: {
                advance();
                IAST node = b.thisReference();
                node.id = token.word;
                return node;
            }
            case YASSByteCodes.LBRA:
                return bracketed();
            case YASSByteCodes.LSQBR:
                return list();
            case YASSByteCodes.LBRACE:
                return braced();
            case YASSByteCodes.NEW: {
                advance();
                String name = expect("NEW", YASSByteCodes.FUNCTION_CALL).word;
                while (at(YASSByteCodes.SCOPE_RESOLUTION)) {
                    advance();
                    name += "/" + expect("NEW", YASSByteCodes.FUNCTION_CALL).word;
                }
                IAST arguments = null;
                if (accept(YASSByteCodes.LBRA)) {
                    arguments = argumentChain("NEW");
                }
                IAST envelope = new IAST();
                envelope.type = YASSByteCodes.ARGUMENTS;
                envelope.value = arguments;
                return b.newInstanceWithArguments(name, envelope);
            }
            case YASSByteCodes.FUNCTION:
                return anonymousFunction();
            case YASSByteCodes.MATCH:
                return match();
            case YASSByteCodes.QUERY:
                return query();
            case YASSByteCodes.CAST: {
                advance();
                expect("CAST", YASSByteCodes.LBRA);
                IAST value = fullExpression();
                expect("CAST", YASSByteCodes.COMMA);
                IAST type = declaredType("CAST");
                expect("CAST", YASSByteCodes.RBRA);
                return cast(value, (Byte) type.value);
            }
            case YASSByteCodes.TYPE: {
                advance();
                if (accept(YASSByteCodes.LBRA)) {
                    IAST value = fullExpression();
                    expect("TYPE", YASSByteCodes.RBRA);
                    return b.typeOf(value);
                }
                return b.typeOf(wrap(unary()));
            }
            case YASSByteCodes.COUNT:
            case YASSByteCodes.EMPTY:
            case YASSByteCodes.IS_SET:
            case YASSByteCodes.UNSET: {
                advance();
                expect(token.word.toUpperCase(Locale.ROOT), YASSByteCodes.LBRA);
                Object operand = expression();
                expect(token.word.toUpperCase(Locale.ROOT), YASSByteCodes.RBRA);
                IAST node = new IAST();
                node.type = token.symbol;
                node.left = operand(operand);
                return node;
            }
            case YASSByteCodes.CONCATENATE: {
                advance();
                Token name = expect("REFERENCE", YASSByteCodes.VARIABLE, YASSByteCodes.FUNCTION_CALL);
                if (name.symbol == YASSByteCodes.VARIABLE) {
                    IAST reference = b.variable(name.word);
                    reference.type = YASSByteCodes.REFERENCE;
                    return reference;
                }
                return b.functionReference(name.word);
            }
            default:
                if (isTypeWord(token.symbol) && peek(1).symbol == YASSByteCodes.LBRA) {
                    advance();
                    advance();
                    IAST value = fullExpression();
                    expect("CAST", YASSByteCodes.RBRA);
                    return cast(value, token.symbol == YASSByteCodes.FUNCTION ? YASSByteCodes.FUNCTION_TYPE : token.symbol);
                }
                throw error("EXPRESSION", "an expression");
        }
    }

    private IAST cast(IAST value, byte type) {
        IAST node = new IAST();
        node.type = YASSByteCodes.CAST;
        node.left = value;
        node.middle = typeNode(type);
        return node;
    }

    private Object identifier() throws CompileException {
        Token token = advance();
        String name = token.word;
        if (at(YASSByteCodes.SCOPE_RESOLUTION)) {
            return staticPath(name);
        }
        if (name.equals("tuple") && sameLine() && (at(YASSByteCodes.VARIABLE)
                || at(YASSByteCodes.LBRA) && (isTypeWord(peek(1).symbol) || peek(1).symbol == YASSByteCodes.FUNCTION_CALL
                && peek(2).symbol != YASSByteCodes.LBRA))) {
            return tuple();
        }
        if (at(YASSByteCodes.LBRA) && sameLine()) {
            advance();
            return b.identifierCall(alias(name), argumentChain("FUNCTION_CALL"));
        }
        if (name.equals("ordered") && (at(YASSByteCodes.LSQBR) || at(YASSByteCodes.LBRACE)) && sameLine()) {
            IAST map = (IAST) (at(YASSByteCodes.LSQBR) ? list() : braced());
            if (map.type != YASSByteCodes.MAP) {
                throw error("ASSOCIATIVE_ARRAY", YASSByteCodes.ARROW);
            }
            return b.orderedMapFromItems((IAST) map.value);
        }
        Map<String, CompilerConstant> constants = ZPEInstance.CONSTANTS;
        if (constants != null && constants.containsKey(name) && scope.get(variableName(name)) == null) {
            return constant(constants.get(name));
        }
        return b.variable(variableName(name));
    }

    /**
     * The id of a variable: names keep or get their leading $, except the names registered with
     * {@link #addGlobalVariable(String)}, which stay as registered.
     */
    private String variableName(String word) {
        return word.startsWith("$") || globalVariables.contains(word) ? word : "$" + word;
    }

    private String alias(String name) {
        if (aliases == null) {
            aliases = new Properties();
            if (ZPEInstance.INSTALL_PATH != null) {
                File file = new File(ZPEInstance.INSTALL_PATH, "aliases.properties");
                if (file.isFile()) {
                    try {
                        aliases = HelperFunctions.readProperties(file.getAbsolutePath());
                    } catch (IOException e) {
                        ZPE.log(e.getMessage());
                    }
                }
            }
        }
        String target = aliases.getProperty(name);
        if (target == null) {
            return name;
        }
        aliasCount++;
        return target;
    }

    /**
     * "tuple(number, string)" defines an empty typed tuple; "tuple $t(1, "a")" fills the tuple
     * held by $t with values.
     */
    private IAST tuple() throws CompileException {
        if (accept(YASSByteCodes.LBRA)) {
            List<Byte> types = new ArrayList<>();
            do {
                types.add((Byte) singleType("TUPLE").value);
            } while (accept(YASSByteCodes.COMMA));
            expect("TUPLE", YASSByteCodes.RBRA, YASSByteCodes.COMMA);
            byte[] codes = new byte[types.size()];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = types.get(i);
            }
            return b.tupleDefinition("tuple", codes);
        }
        String name = advance().word;
        expect("TUPLE", YASSByteCodes.LBRA);
        return b.tupleValue(name, argumentChain("TUPLE"));
    }

    private IAST constant(CompilerConstant constant) {
        String value = constant.value;
        switch (constant.type) {
            case YASSByteCodes.INTEGER:
                return b.integer(parseInteger(value));
            case YASSByteCodes.DECIMAL:
                return b.decimal(Double.parseDouble(value));
            case YASSByteCodes.STRING:
                return b.string(value);
            default:
                if (value.matches("-?[0-9]+")) {
                    return b.integer(Long.parseLong(value));
                }
                if (value.matches("-?[0-9]*\\.[0-9]+")) {
                    return b.decimal(Double.parseDouble(value));
                }
                return b.string(value);
        }
    }

    /**
     * Owner::member paths: a call gives a 3 node with id Owner~member, anything else a 4 variable
     * with the ~ path (a trailing .name joins the path).
     */
    private IAST staticPath(String owner) throws CompileException {
        StringBuilder path = new StringBuilder(owner.startsWith("$") ? owner.substring(1) : owner);
        while (accept(YASSByteCodes.SCOPE_RESOLUTION)) {
            path.append('~').append(name("SCOPE_RESOLUTION"));
            if (at(YASSByteCodes.LBRA) && sameLine()) {
                advance();
                return b.identifierCall(path.toString(), argumentChain("FUNCTION_CALL"));
            }
        }
        while (at(YASSByteCodes.DOT) && peek(1).symbol == YASSByteCodes.FUNCTION_CALL
                && peek(2).symbol != YASSByteCodes.LBRA) {
            advance();
            path.append('~').append(advance().word);
        }
        return b.variable(path.toString());
    }

    private Object bracketed() throws CompileException {
        if (peek(1).symbol == YASSByteCodes.VARIABLE && (peek(2).symbol == YASSByteCodes.ARROW
                || peek(2).symbol == YASSByteCodes.COMMA && peek(3).symbol == YASSByteCodes.VARIABLE
                && peek(4).symbol == YASSByteCodes.ARROW)) {
            advance();
            String first = advance().word;
            String second = accept(YASSByteCodes.COMMA) ? advance().word : null;
            advance();
            IAST arrow = b.arrowExpression(first, second, fullExpression());
            expect("EXPRESSION", YASSByteCodes.RBRA);
            return arrow;
        }
        if (isArrow()) {
            advance();
            String first = advance().word;
            String second = null;
            if (accept(YASSByteCodes.COMMA)) {
                second = advance().word;
            }
            advance();
            advance();
            return b.arrowExpression(first, second, fullExpression());
        }
        advance();
        Object inner = expression();
        if (at(YASSByteCodes.TERNARY) || at(YASSByteCodes.ALTERNATIVE) || at(YASSByteCodes.IF)) {
            inner = suffixed(inner);
        }
        expect("EXPRESSION", YASSByteCodes.RBRA);
        return inner;
    }

    private boolean isArrow() {
        if (peek(1).symbol != YASSByteCodes.VARIABLE) {
            return false;
        }
        if (peek(2).symbol == YASSByteCodes.RBRA) {
            return peek(3).symbol == YASSByteCodes.ARROW;
        }
        return peek(2).symbol == YASSByteCodes.COMMA && peek(3).symbol == YASSByteCodes.VARIABLE
                && peek(4).symbol == YASSByteCodes.RBRA && peek(5).symbol == YASSByteCodes.ARROW;
    }

    /**
     * "[...]": a list, a map with "=>", a repeated list "[x] * n" or a multidimensional array
     * "[2][3]".
     */
    private Object list() throws CompileException {
        advance();
        if (accept(YASSByteCodes.RSQBR)) {
            return b.listFromItems(null, null);
        }
        List<IAST> items = new ArrayList<>();
        boolean map = false;
        do {
            if (at(YASSByteCodes.RSQBR)) {
                break;
            }
            items.add(fullExpression());
            if (items.size() == 1 && at(YASSByteCodes.TO)) {
                advance();
                IAST upper = fullExpression();
                expect("RANGE", YASSByteCodes.RSQBR);
                return b.inlineRange(items.get(0), upper, null);
            }
            if (items.size() == 1 && at(YASSByteCodes.ARROW)) {
                map = true;
            }
            if (map) {
                expect("ASSOCIATIVE_ARRAY", YASSByteCodes.ARROW);
                items.add(fullExpression());
            }
        } while (accept(YASSByteCodes.COMMA));
        expect(map ? "ASSOCIATIVE_ARRAY" : "LIST", YASSByteCodes.RSQBR, YASSByteCodes.COMMA);
        IAST chain = b.statements(items.toArray(new IAST[0]));
        if (map) {
            return b.mapFromItems(chain);
        }
        if (items.size() == 1 && at(YASSByteCodes.LSQBR) && sameLine() && isLiteralInteger(items.get(0))) {
            List<IAST> dimensions = new ArrayList<>();
            dimensions.add((IAST) items.get(0).value);
            while (at(YASSByteCodes.LSQBR) && sameLine()) {
                advance();
                dimensions.add(b.integer(parseInteger(expect("LIST", YASSByteCodes.INTEGER).word)));
                expect("LIST", YASSByteCodes.RSQBR);
            }
            return b.multidimensionalArray(dimensions);
        }
        if (items.size() == 1 && at(YASSByteCodes.MULTIPLY) && sameLine()) {
            advance();
            return b.repeatedList(items.get(0), wrap(power()));
        }
        return b.listFromItems(chain, null);
    }

    private static boolean isLiteralInteger(IAST wrapped) {
        return wrapped.value instanceof IAST inner && inner.type == YASSByteCodes.INTEGER && wrapped.left == null;
    }

    /**
     * "{...}": a map with "=>" or an object literal with "name: value" properties.
     */
    private Object braced() throws CompileException {
        advance();
        if (accept(YASSByteCodes.RBRACE)) {
            return b.mapFromItems(null);
        }
        if ((at(YASSByteCodes.FUNCTION_CALL) || at(YASSByteCodes.VARIABLE)) && peek(1).symbol == YASSByteCodes.COLON) {
            List<ZPECompilerBytecodeBuilder.ObjectProperty> properties = new ArrayList<>();
            do {
                if (at(YASSByteCodes.RBRACE)) {
                    break;
                }
                String name = expect("OBJECT", YASSByteCodes.FUNCTION_CALL, YASSByteCodes.VARIABLE).word;
                expect("OBJECT", YASSByteCodes.COLON);
                properties.add(b.objectProperty(name, fullExpression()));
            } while (accept(YASSByteCodes.COMMA));
            expect("OBJECT", YASSByteCodes.RBRACE, YASSByteCodes.COMMA);
            return b.object(properties);
        }
        List<IAST> items = new ArrayList<>();
        do {
            if (at(YASSByteCodes.RBRACE)) {
                break;
            }
            items.add(fullExpression());
            expect("ASSOCIATIVE_ARRAY", YASSByteCodes.ARROW);
            items.add(fullExpression());
        } while (accept(YASSByteCodes.COMMA));
        expect("ASSOCIATIVE_ARRAY", YASSByteCodes.RBRACE, YASSByteCodes.COMMA);
        return b.mapFromItems(b.statements(items.toArray(new IAST[0])));
    }

    /**
     * "match(x) { key => value; else => value; }" and the reusable "matcher(key => value; ...)".
     */
    private IAST match() throws CompileException {
        boolean reusable = advance().word.equals("matcher");
        expect("MATCH", YASSByteCodes.LBRA);
        IAST comparator = null;
        if (!reusable) {
            comparator = fullExpression();
            expect("MATCH", YASSByteCodes.RBRA);
            expect("MATCH", YASSByteCodes.LBRACE);
        }
        byte close = reusable ? YASSByteCodes.RBRA : YASSByteCodes.RBRACE;
        List<ZPECompilerBytecodeBuilder.MatchBranch> branches = new ArrayList<>();
        IAST otherwise = null;
        while (!at(close) && !at(EOF)) {
            if (accept(YASSByteCodes.ELSE) || accept(YASSByteCodes.OTHERWISE)) {
                expect("MATCH", YASSByteCodes.ARROW);
                otherwise = fullExpression();
            } else {
                IAST key = fullExpression();
                expect("MATCH", YASSByteCodes.ARROW);
                branches.add(b.matchBranch(key, fullExpression()));
            }
            if (!accept(YASSByteCodes.SEMI_COLON)) {
                accept(YASSByteCodes.COMMA);
            }
        }
        expect("MATCH", close);
        if (reusable) {
            String parameter = "$matched";
            return b.matcherFunction(parameter, b.matcherExpression(b.variable(parameter), branches, otherwise));
        }
        return b.matchExpression(comparator, branches, otherwise);
    }

    /**
     * "from $x in source [where condition] [select projection]".
     */
    private IAST query() throws CompileException {
        advance();
        String variable = expect("QUERY", YASSByteCodes.VARIABLE).word;
        scope.setVariable(variable, (byte) 118);
        expect("QUERY", YASSByteCodes.IN);
        IAST source = wrap(expression());
        IAST predicate = null;
        if (accept(YASSByteCodes.WHERE)) {
            predicate = b.arrowExpression(variable, null, wrap(expression()));
        }
        IAST projection;
        if (accept(YASSByteCodes.SELECT)) {
            projection = b.arrowExpression(variable, null, fullExpression());
        } else {
            projection = b.arrowExpression(variable, null, b.expression(b.variable(variable)));
        }
        return b.query(source, predicate, projection);
    }

    private IAST stringLiteral(String text) throws CompileException {
        if (text.contains("{{") && text.contains("}}")) {
            YASSTemplateCompiler templates = new YASSTemplateCompiler(text);
            templates.addGlobals(this);
            return b.template(templates.toIAST());
        }
        return b.string(text);
    }

    // ------------------------------------------------------------------ lowering

    private static boolean isArithmetic(byte type) {
        return type == YASSByteCodes.PLUS || type == YASSByteCodes.MINUS || type == YASSByteCodes.MULTIPLY
                || type == YASSByteCodes.DIVIDE || type == YASSByteCodes.MODULO || type == YASSByteCodes.FLOOR_DIVIDE
                || type == YASSByteCodes.POWER;
    }

    private static int precedence(byte type) {
        return switch (type) {
            case YASSByteCodes.POWER -> 3;
            case YASSByteCodes.MULTIPLY, YASSByteCodes.DIVIDE, YASSByteCodes.MODULO, YASSByteCodes.FLOOR_DIVIDE -> 2;
            default -> 1;
        };
    }

    private static boolean isLogicalRoot(IAST node) {
        return node.type >= YASSByteCodes.EQUAL && node.type <= YASSByteCodes.OR;
    }

    /**
     * Wraps an expression in its -9 or -8 wrapper; with OPTIMISE_COMPILES a numeric expression
     * also gets its compiled postfix form as the wrapper's middle sidecar.
     */
    private IAST wrap(Object expression) {
        IAST root = lower(expression);
        if (root.type == YASSByteCodes.EXPRESSION || root.type == YASSByteCodes.LOGICAL_EXPRESSION) {
            return root;
        }
        IAST wrapper = b.expressionTree(root, isLogicalRoot(root));
        if (ZPEInstance.OPTIMISE_COMPILES && expression instanceof Op) {
            List<ExpressionToken> postfix = new ArrayList<>();
            if (numeric(expression, postfix)) {
                CompiledExpression compiled = new CompiledExpression();
                compiled.numericOnly = true;
                compiled.tokens = postfix;
                wrapper.middle = b.valueNode((byte) -1, compiled);
            }
        }
        return wrapper;
    }

    private static boolean numeric(Object expression, List<ExpressionToken> postfix) {
        ExpressionToken token = new ExpressionToken();
        if (expression instanceof Op op) {
            if (!isArithmetic(op.type) || !numeric(op.left, postfix) || !numeric(op.right, postfix)) {
                return false;
            }
            token.kind = 3;
            token.type = op.type;
        } else {
            IAST leaf = (IAST) expression;
            if (leaf.type == YASSByteCodes.INTEGER || leaf.type == YASSByteCodes.DECIMAL) {
                token.kind = 1;
                token.value = leaf.value;
            } else if (leaf.type == YASSByteCodes.VARIABLE && !leaf.id.contains("~")) {
                token.kind = 2;
                token.id = leaf.id;
            } else {
                return false;
            }
        }
        postfix.add(token);
        return true;
    }

    /**
     * An operand of a unary operator or a built-in: a leaf as it is, an operation in a wrapper.
     */
    private IAST operand(Object expression) {
        return expression instanceof IAST node ? node : wrap(expression);
    }

    private IAST lower(Object expression) {
        if (expression instanceof IAST node) {
            return node;
        }
        Op op = (Op) expression;
        if (isArithmetic(op.type)) {
            return chain(op);
        }
        if (op.type == YASSByteCodes.CONCATENATE) {
            return b.concatenate(concatenationOperand(op.left), concatenationOperand(op.right));
        }
        if (op.type == YASSByteCodes.AND || op.type == YASSByteCodes.OR) {
            IAST right = op.right instanceof Op join && (join.type == YASSByteCodes.AND || join.type == YASSByteCodes.OR)
                    ? lower(join) : logicalOperand(op.right);
            return b.operator(op.type, logicalOperand(op.left), right);
        }
        return b.operator(op.type, comparisonOperand(op.left), comparisonOperand(op.right));
    }

    /**
     * A flat right-leaning chain of the operations of one precedence level, left to right.
     */
    private IAST chain(Op op) {
        int level = precedence(op.type);
        List<Object> operands = new ArrayList<>();
        List<Byte> operators = new ArrayList<>();
        Object left = op;
        while (left instanceof Op inner && isArithmetic(inner.type) && precedence(inner.type) == level
                && inner.type != YASSByteCodes.POWER) {
            operators.add(0, inner.type);
            operands.add(0, inner.right);
            left = inner.left;
        }
        if (operators.isEmpty()) {
            operators.add(op.type);
            operands.add(op.right);
            left = op.left;
        }
        operands.add(0, left);
        IAST last = arithmeticOperand(operands.get(operands.size() - 1));
        for (int i = operators.size() - 1; i >= 0; i--) {
            // The builder's operator() does not take -27 (div), so the chain links are made here.
            IAST link = typeNode(operators.get(i));
            link.left = arithmeticOperand(operands.get(i));
            link.next = last;
            last = link;
        }
        return last;
    }

    private IAST arithmeticOperand(Object expression) {
        if (expression instanceof IAST node) {
            return node;
        }
        IAST bracket = new IAST();
        bracket.type = YASSByteCodes.LBRA;
        bracket.value = lower(expression);
        return bracket;
    }

    private IAST concatenationOperand(Object expression) {
        return expression instanceof IAST node ? node : wrap(expression);
    }

    private IAST comparisonOperand(Object expression) {
        if (expression instanceof Op op && isArithmetic(op.type)) {
            return lower(op);
        }
        return operand(expression);
    }

    private IAST logicalOperand(Object expression) {
        if (expression instanceof Op op && op.type >= YASSByteCodes.EQUAL && op.type <= YASSByteCodes.OR) {
            return lower(op);
        }
        return operand(expression);
    }

    // ------------------------------------------------------------------ literals

    private static long parseInteger(String word) {
        if (word.startsWith("0x") || word.startsWith("0X")) {
            return Long.parseLong(word.substring(2), 16);
        }
        return Long.parseLong(word);
    }

    /**
     * The text of a quoted word without its quotes, with backslash escapes applied.
     */
    private static String unquote(String word) {
        if (word.length() < 2 || (word.charAt(0) != '"' && word.charAt(0) != '\'')) {
            return word;
        }
        String inner = word.substring(1, word.length() - 1);
        StringBuilder text = new StringBuilder(inner.length());
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (c == '\\' && i + 1 < inner.length()) {
                char escaped = inner.charAt(++i);
                switch (escaped) {
                    case 'n' -> text.append('\n');
                    case 'r' -> text.append('\r');
                    case 't' -> text.append('\t');
                    default -> text.append(escaped);
                }
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }

    // ------------------------------------------------------------------ nested types

    /**
     * The name and author stored in a compiled file.
     */
    public static class CompileDetails {
        public String name;
        public String author;

        /**
         * Details without a name or author.
         */
        public CompileDetails() {
        }

        /**
         * Details with a program name and an author.
         */
        public CompileDetails(String name, String author) {
            this.name = name;
            this.author = author;
        }
    }

    /**
     * The postfix form of a numeric expression, kept in the middle sidecar of its -9 wrapper so
     * the interpreter can evaluate it on a stack.
     */
    public static class CompiledExpression {
        public boolean numericOnly;
        public boolean booleanOnly;
        public List<YASSCompiler.ExpressionToken> tokens = new ArrayList<>();

        /**
         * Writes the flags and the tokens (kind, operator code, id, literal value or slot).
         */
        public void writeTo(DataOutputStream out) throws IOException {
            out.writeBoolean(numericOnly);
            out.writeBoolean(booleanOnly);
            out.writeInt(tokens.size());
            for (ExpressionToken token : tokens) {
                out.writeByte(token.kind);
                out.writeByte(token.type);
                out.writeUTF(token.id == null ? "" : token.id);
                IAST.writeValue(out, token.value);
            }
        }

        /**
         * Reads what {@link #writeTo(DataOutputStream)} wrote.
         */
        public static Object readFrom(DataInputStream in) throws IOException {
            CompiledExpression expression = new CompiledExpression();
            expression.numericOnly = in.readBoolean();
            expression.booleanOnly = in.readBoolean();
            int count = in.readInt();
            if (count < 0) {
                throw new IOException("Invalid compiled expression length");
            }
            for (int i = 0; i < count; i++) {
                ExpressionToken token = new ExpressionToken();
                token.kind = in.readByte();
                token.type = in.readByte();
                String id = in.readUTF();
                token.id = id.isEmpty() ? null : id;
                token.value = IAST.readValue(in);
                expression.tokens.add(token);
            }
            return expression;
        }
    }

    /**
     * A constant from constants.properties: its text and its type code (5 integer, 6 decimal,
     * 8 string, 118 inferred from the text).
     */
    public static class CompilerConstant {
        public String value;
        final byte type;

        /**
         * Creates a constant.
         */
        public CompilerConstant(String value, byte type) {
            this.value = value;
            this.type = type;
        }
    }

    /**
     * A compile-time scope: the variables a function (or the top level) declares, each with its
     * declared type code.
     */
    public static class CompilerFunction {
        private final Map<String, Object> variables = new LinkedHashMap<>();

        /**
         * Creates an empty scope of a compiler.
         */
        public CompilerFunction(YASSCompiler compiler) {
        }

        /**
         * The names declared in the scope.
         */
        public Set<String> keySet() {
            return variables.keySet();
        }

        /**
         * What the scope knows about a name (its declared type code), or null.
         */
        public Object get(String name) {
            return variables.get(name);
        }

        /**
         * Declares a name in the scope.
         */
        public void setVariable(String name, Object value) {
            variables.put(name, value);
        }
    }

    /**
     * One token of a {@link CompiledExpression}: kind 1 a literal (value), 2 a variable (id; a
     * Long value is a slot), 3 an operator (type).
     */
    public static class ExpressionToken {
        public int kind;
        public Object value;
        public String id;
        public byte type;
    }

    /**
     * A compiled application as stored in a .zex file: its metadata, its program information, its
     * tree (also used to decompile it), the body of the program, the bundled include files and
     * the project resources.
     */
    public static class YASSCompiledExecutable {
        public String name;
        public String compiler_build;
        public String compiler_build_date;
        public String yass_version;
        public String yass_year;
        public YASSProgramInfo programInfo;
        /** The whole program tree (root included). */
        public IAST decompiler_ast;
        /** The body of the program: functions, structures, records, modules and entry point. */
        public YASSCompiledProgram program;
        /** Bundled include files by file name. */
        public final Map<String, byte[]> bundledFiles = new LinkedHashMap<>();
        /** Project resources by relative path. */
        public final Map<String, byte[]> resources = new LinkedHashMap<>();
        String author;
        String compilerVersion;
        long compiledTime;

        public String getAuthor() {
            return author;
        }

        public String getCompilerVersion() {
            return compilerVersion;
        }

        /**
         * When it was compiled, in epoch milliseconds.
         */
        public long getCompiledTime() {
            return compiledTime;
        }
    }
}
