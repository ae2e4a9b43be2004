/*
 * Turns a JSON language definition into an ordered list of pattern rules, each tied to one builder
 * action, and compiles source in that language by matching rules at a moving offset and emitting
 * statements through a ZPECompilerBytecodeBuilder. Loading resolves a path, then checks an
 * in-memory cache keyed by that path and validated against file time and size, then an on-disk
 * cache under the home directory, and only then parses the JSON and fills both caches. Trained
 * syntax files use the same binary rule layout behind their own marker and are read directly.
 */
package solnotra.zpe.core.zenlang;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPECompilerBytecodeBuilder;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads Zenlang language definitions from JSON descriptors or trained syntax
 * files and compiles source written in them with the compiler bytecode builder.
 *
 * @see ZPELanguagePattern
 * @see ZPELanguageResult
 */
public final class ZPELanguage {

    /**
     * Declared name, unescaped and checked against validateLanguageName when parsed from JSON;
     * syntax errors quote it.
     */
    private final String name;
    /**
     * Rules in definition order. firstMatch tries them in this order, so an earlier rule wins over
     * a later one that matches the same text. The constructor stores an unmodifiable copy.
     */
    private final List<Rule> rules;
    /**
     * Marker written first in trained syntax files and compared by readTrained before any rule
     * data is read.
     */
    private static final String TRAINED_MAGIC = "ZENLANG1";

    /**
     * Process-wide cache keyed by absolute normalized path. Each entry records the file time and
     * size it was built from, so load can tell whether the file changed.
     */
    private static final ConcurrentHashMap<Path, CachedLanguage> CACHE = new ConcurrentHashMap<>();

    private ZPELanguage(String name, List<Rule> rules) {
        this.name = name;
        this.rules = List.copyOf(rules);
    }

    /**
     * Returns the declared language name.
     */
    public String name() {
        return name;
    }

    /**
     * Resolves the name or path with no source directory and loads the first file found; if
     * nothing is found, resolve throws IOException.
     */
    public static ZPELanguage load(final String language) throws IOException, ZPELanguageException {
        return load(resolve(language, null));
    }

    /**
     * Like the single-argument form, but sourceDirectory is also searched, after the
     * working-directory candidates.
     */
    public static ZPELanguage load(final String language, final Path sourceDirectory)
        throws IOException, ZPELanguageException {
        return load(resolve(language, sourceDirectory));
    }

    /**
     * The file name suffix alone decides the format. A .zsyntax file is read from disk on every
     * call. Any other file is served from memory when both its modification time in milliseconds
     * and its byte size equal the cached values.
     */
    public static ZPELanguage load(final Path definition) throws IOException, ZPELanguageException {
        Path canonical = definition.toAbsolutePath().normalize();
        if (canonical.getFileName().toString().endsWith(".zsyntax")) {
            return readTrained(canonical);
        }

        long modified = Files.getLastModifiedTime(canonical).toMillis();
        long size = Files.size(canonical);
        CachedLanguage cached = CACHE.get(canonical);
        if (cached != null && cached.modified == modified && cached.size == size) {
            return cached.language;
        }

        // On a memory miss the disk cache is tried; a hit is put into memory so later calls skip
        // the file read.
        ZPELanguage stored = readCompiledCache(canonical, modified, size);
        if (stored != null) {
            CACHE.put(canonical, new CachedLanguage(modified, size, stored));
            return stored;
        }
        // Both caches are filled only after a successful parse; a ZPELanguageException from parse
        // leaves them as they were.
        ZPELanguage language = parse(canonical);
        CACHE.put(canonical, new CachedLanguage(modified, size, language));
        writeCompiledCache(canonical, modified, size, language);
        return language;
    }

    /**
     * Trains a language definition into the installation's syntax directory.
     */
    public static Path train(Path definition) throws IOException, ZPELanguageException {
        // Parses the JSON afresh, bypassing both caches. The name becomes a file name, so calc is
        // written to <install>/syntaxes/calc.zsyntax.
        ZPELanguage language = parse(definition.toAbsolutePath().normalize());
        validateLanguageName(language.name);
        Path destination = syntaxDirectory().resolve(language.name + ".zsyntax");
        writeTrained(destination, language);
        // Stores the trained result in memory under its destination path with zero time and size.
        CACHE.put(destination.toAbsolutePath().normalize(), new CachedLanguage(0L, 0L, language));
        return destination;
    }

    /**
     * Empties only the in-memory map; disk cache files remain and are reused while their stored
     * time and size match.
     */
    public static void clearCache() {
        CACHE.clear();
    }

    private static ZPELanguage parse(Path definition) throws IOException, ZPELanguageException {
        // Reads the file as UTF-8. Decoder errors are rewrapped so that every bad definition
        // surfaces as a ZPELanguageException.
        String json = java.nio.file.Files.readString(definition, StandardCharsets.UTF_8);
        ZPEType decoded;
        try {
            decoded = new ZenithJSONParser().jsonDecode(json, false);
        } catch (MalformedJSONException | ZPERuntimeException exception) {
            throw new ZPELanguageException("Invalid language definition JSON: " + exception.getMessage(), exception);
        }
        // The top level must be an object with a non-blank name and a non-empty rules list; any
        // other shape is rejected before any rule is read.
        if (!(decoded instanceof ZPEMap root)) {
            throw new ZPELanguageException("A language definition must be a JSON object.");
        }

        ZPEType nameValue = root.get("name");
        if (nameValue == null || nameValue.toString().isBlank()) {
            throw new ZPELanguageException("A language definition requires a name.");
        }

        // The name is unescaped first, so validation sees its decoded form.
        String name = decodeDefinitionString(nameValue.toString());
        validateLanguageName(name);

        ZPEType rulesValue = root.get("rules");
        if (!(rulesValue instanceof ZPEList ruleList) || ruleList.isEmpty()) {
            throw new ZPELanguageException("Language \"" + name + "\" must define at least one rule.");
        }

        List<Rule> rules = new ArrayList<>();
        // Used only for 1-based numbering in messages; a bad second entry reports Rule 2.
        int index = 0;
        for (ZPEType value : ruleList) {
            if (!(value instanceof ZPEMap ruleMap)) {
                throw new ZPELanguageException("Rule " + (index + 1) + " must be a JSON object.");
            }
            rules.add(readRule(ruleMap, index + 1));
            index++;
        }
        return new ZPELanguage(name, rules);
    }

    /**
     * Compiles Zenlang source to a ZPE executable program.
     */
    public IAST compile(final String source) throws ZPELanguageException {
        // A null source counts as empty text and yields a program with no statements. Each call
        // uses a new SourceCompiler, so compiles never share an offset or a builder.
        return new SourceCompiler(source == null ? "" : source).compile();
    }

    /**
     * Runs in a new runtime with no command-line values.
     */
    public ZPELanguageResult execute(final String source) throws Exception {
        return execute(new ZPERuntimeEnvironment(), source, new String[0]);
    }

    /**
     * Compiles and executes Zenlang source in an existing runtime.
     */
    public ZPELanguageResult execute(final ZPERuntimeEnvironment runtime, final String source) throws Exception {
        return execute(runtime, source, new String[0]);
    }

    /**
     * Compiles and executes Zenlang source using supplied command-line values.
     */
    public ZPELanguageResult execute(
        final ZPERuntimeEnvironment runtime,
        final String source,
        final String[] arguments
    ) throws Exception {
        // Compiling comes first, so a syntax error throws before the runtime is used. Null
        // arguments become an empty list. Each value is wrapped as a ZPEString and the list
        // reaches the program as $args; for example {"a","b"} gives a two-item list.
        IAST program = compile(source);
        String[] supplied = arguments == null ? new String[0] : arguments;
        ZPEList argumentList = new ZPEList();
        for (String argument : supplied) {
            argumentList.add(new ZPEString(argument));
        }
        HashMap<String, ZPEType> parameters = new HashMap<>();
        parameters.put("$args", argumentList);
        ZPEType value = ZPEKit.runCode(runtime, program, parameters);
        return new ZPELanguageResult(program, value);
    }

    /**
     * Tries each rule at offset in order and returns the first match, whose end becomes the new
     * offset. A match that consumes nothing is an error, since the statement loop would otherwise
     * match the same rule at the same offset forever. Returns null when no rule matches.
     */
    private RuleMatch firstMatch(final String source, final int offset) throws ZPELanguageException {
        for (Rule rule : rules) {
            ZPELanguagePattern.Match match = rule.pattern.match(source, offset);
            if (match == null) {
                continue;
            }
            if (match.end() == offset) {
                throw new ZPELanguageException("Rule \"" + rule.name + "\" matched no input.");
            }
            return new RuleMatch(rule, match, match.end());
        }
        return null;
    }

    private static Rule readRule(final ZPEMap map, final int number) throws ZPELanguageException {
        // A missing name defaults to rule-N, with N the 1-based position. Pattern and action are
        // required and unescaped. JSON-style escapes such as \n become real characters, while
        // regex escapes such as \d pass through unchanged.
        String name = string(map, "name", "rule-" + number);
        String patternText = decodeDefinitionString(requiredString(map, "pattern", name));
        String action = decodeDefinitionString(requiredString(map, "action", name));
        if (!supportedAction(action)) {
            throw new ZPELanguageException("Rule \"" + name + "\" names unsupported builder action \""
                + action + "\".");
        }

        // Flags are decoded and lower-cased, but any non-empty value is refused.
        String flagText = string(map, "flags", "").toLowerCase(Locale.ROOT);
        if (!flagText.isEmpty()) {
            throw new ZPELanguageException("Rule \"" + name
                + "\" uses flags, which are not supported by compiled language matchers yet.");
        }

        ZPELanguagePattern pattern = ZPELanguagePattern.compile(patternText);
        // Parameter entries are capture-group names, kept in order for argument and not unescaped.
        // A missing or non-list value gives no parameters.
        List<String> parameters = new ArrayList<>();
        ZPEType parameterValue = map.get("parameters");
        if (parameterValue instanceof ZPEList list) {
            for (ZPEType value : list) {
                parameters.add(value.toString());
            }
        }
        return new Rule(name, pattern, action, List.copyOf(parameters));
    }

    /**
     * Actions accepted from JSON and from both binary readers; every other name is rejected there.
     */
    private static boolean supportedAction(final String action) {
        return switch (action) {
            case "ignore", "function", "ifStatement", "elseIf", "else", "whileLoop",
                "forLoop", "eachLoop", "blockEnd", "assignment", "print",
                "returnValue", "returnValues", "breakStatement", "repeatLoop",
                "repeatForever", "untilLoop", "assertion", "importLibrary",
                "unset", "breakpoint", "expression" -> true;
            default -> false;
        };
    }

    /**
     * Unlike string, this returns the raw text without unescaping and treats a blank value like a
     * missing one.
     */
    private static String requiredString(final ZPEMap map, final String key, final String rule)
        throws ZPELanguageException {
        ZPEType value = map.get(key);
        if (value == null || value.toString().isBlank()) {
            throw new ZPELanguageException("Rule \"" + rule + "\" requires \"" + key + "\".");
        }
        return value.toString();
    }

    /**
     * The fallback is used only when the key is absent; a present blank value is decoded and
     * returned.
     */
    private static String string(final ZPEMap map, final String key, final String fallback) {
        ZPEType value = map.get(key);
        return value == null ? fallback : decodeDefinitionString(value.toString());
    }

    private static void validateLanguageName(String name) throws ZPELanguageException {
        // Whole-string match: a letter, then letters, digits, '_' or '-'. For example calc-2
        // passes, while 2calc and my.lang fail, so no dot or path separator reaches the .zsyntax
        // file name built by train.
        if (!name.matches("[A-Za-z][A-Za-z0-9_-]*")) {
            throw new ZPELanguageException("Language name \"" + name
                + "\" must begin with a letter and contain only letters, numbers, '-' or '_'.");
        }
    }

    /**
     * Unescapes JSON-style sequences. A backslash followed by a quote, a backslash or a slash
     * gives that character. b, f, n, r and t give control characters, and u with four hex digits
     * gives one UTF-16 unit. Any other escape keeps both characters, and a lone trailing backslash
     * is kept.
     */
    private static String decodeDefinitionString(final String value) {
        StringBuilder decoded = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (current != '\\' || i + 1 >= value.length()) {
                decoded.append(current);
                continue;
            }
            char escaped = value.charAt(++i);
            switch (escaped) {
                case '"', '\\', '/' -> decoded.append(escaped);
                case 'b' -> decoded.append('\b');
                case 'f' -> decoded.append('\f');
                case 'n' -> decoded.append('\n');
                case 'r' -> decoded.append('\r');
                case 't' -> decoded.append('\t');
                case 'u' -> {
                    if (i + 4 < value.length()) {
                        try {
                            decoded.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                            i += 4;
                        } catch (NumberFormatException ignored) {
                            decoded.append("\\u");
                        }
                    } else {
                        decoded.append("\\u");
                    }
                }
                default -> decoded.append('\\').append(escaped);
            }
        }
        return decoded.toString();
    }

    /**
     * Collects candidates in order and returns the first one that is a regular file, made absolute
     * and normalized. For calc with no source directory the order is calc, syntaxes/calc.zsyntax,
     * calc.zlang, syntaxes/calc, syntaxes/calc.zsyntax, ~/.zpe/languages/calc and calc.zlang, then
     * the executable's languages/calc and calc.zlang. Relative candidates resolve against the
     * working directory.
     */
    private static Path resolve(final String language, final Path sourceDirectory) throws IOException {
        if (language == null || language.isBlank()) {
            throw new IOException("No language was specified.");
        }

        List<Path> candidates = new ArrayList<>();
        Path supplied = Path.of(language);
        candidates.add(supplied);

        Path syntaxes = syntaxDirectory();
        // A name that already ends in .zlang or .zsyntax skips this early trained-syntax
        // candidate.
        if (!language.endsWith(".zlang") && !language.endsWith(".zsyntax")) {
            candidates.add(syntaxes.resolve(language + ".zsyntax"));
        }

        if (!language.endsWith(".zlang")) {
            candidates.add(Path.of(language + ".zlang"));
        }
        if (sourceDirectory != null) {
            candidates.add(sourceDirectory.resolve(language));
            if (!language.endsWith(".zlang")) {
                candidates.add(sourceDirectory.resolve(language + ".zlang"));
            }
        }
        candidates.add(syntaxes.resolve(language));
        if (!language.endsWith(".zsyntax")) {
            candidates.add(syntaxes.resolve(language + ".zsyntax"));
        }
        Path userLanguages = Path.of(System.getProperty("user.home"), ".zpe", "languages");
        candidates.add(userLanguages.resolve(language));
        if (!language.endsWith(".zlang")) {
            candidates.add(userLanguages.resolve(language + ".zlang"));
        }

        // The languages folder beside the executable is searched only when the instance reports a
        // non-blank executable path.
        String executablePath = ZPEInstance.getExecutablePath();
        if (executablePath != null && !executablePath.isBlank()) {
            Path installed = Path.of(executablePath, "languages");
            candidates.add(installed.resolve(language));
            if (!language.endsWith(".zlang")) {
                candidates.add(installed.resolve(language + ".zlang"));
            }
        }

        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                return candidate.toAbsolutePath().normalize();
            }
        }
        throw new IOException("Language definition not found: " + language);
    }

    /**
     * train writes to this folder and resolve searches it.
     */
    private static Path syntaxDirectory() {
        return Path.of(ZPEInstance.getInstallPath(), "syntaxes");
    }

    /**
     * Returns null for every kind of miss: no cache path, no file, a wrong marker, a stored time
     * or size that differs from the source, out-of-range counts, an unknown action, or any read
     * failure. Null makes load parse the JSON again, so a damaged cache only costs a reparse.
     */
    private static ZPELanguage readCompiledCache(final Path definition, final long modified, final long size) {
        Path cache = cachePath(definition);
        if (cache == null || !Files.isRegularFile(cache)) {
            return null;
        }
        try (DataInputStream input = new DataInputStream(Files.newInputStream(cache))) {
            if (!"ZLANG3".equals(input.readUTF()) || input.readLong() != modified || input.readLong() != size) {
                return null;
            }
            String name = readString(input);
            int ruleCount = input.readInt();
            // The bounds stop a corrupt count from sizing huge lists; parse never produces a
            // language without rules.
            if (ruleCount < 1 || ruleCount > 100_000) {
                return null;
            }
            List<Rule> rules = new ArrayList<>(ruleCount);
            for (int i = 0; i < ruleCount; i++) {
                String ruleName = readString(input);
                ZPELanguagePattern pattern = ZPELanguagePattern.read(input);
                String action = readString(input);
                if (!supportedAction(action)) {
                    return null;
                }
                int parameterCount = input.readInt();
                if (parameterCount < 0 || parameterCount > 10_000) {
                    return null;
                }
                List<String> parameters = new ArrayList<>(parameterCount);
                for (int p = 0; p < parameterCount; p++) {
                    parameters.add(readString(input));
                }
                rules.add(new Rule(ruleName, pattern, action, List.copyOf(parameters)));
            }
            return new ZPELanguage(name, rules);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Trained files store no time or size, only the marker and the layout from writeLanguage.
     * Failures become a ZPELanguageException that names the file, and an exception already of that
     * type is rethrown rather than wrapped a second time.
     */
    private static ZPELanguage readTrained(final Path syntax) throws IOException, ZPELanguageException {
        try (DataInputStream input = new DataInputStream(Files.newInputStream(syntax))) {
            if (!TRAINED_MAGIC.equals(input.readUTF())) {
                throw new ZPELanguageException("Unsupported trained syntax format: " + syntax);
            }
            return readLanguage(input);
        } catch (ZPELanguageException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new ZPELanguageException("Invalid trained syntax "
                + syntax + ": " + exception.getMessage(), exception);
        }
    }

    private static void writeTrained(final Path destination, final ZPELanguage language)
        throws IOException {
        // Writes a temp file in the destination folder and then moves it over the destination. An
        // atomic replace is tried first, so readers see either the old file or the complete new
        // one; where the file system refuses an atomic move, a plain replace is used.
        Files.createDirectories(destination.getParent());
        Path temporary = Files.createTempFile(destination.getParent(), "syntax-", ".tmp");
        try (DataOutputStream output = new DataOutputStream(Files.newOutputStream(temporary))) {
            output.writeUTF(TRAINED_MAGIC);
            writeLanguage(output, language);
        }
        try {
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads the layout that writeLanguage produces: the name, the rule count, then for each rule
     * its name, pattern, action, parameter count and parameters. Bad data raises IOException here,
     * which readTrained wraps.
     */
    private static ZPELanguage readLanguage(final DataInputStream input) throws IOException {
        String name = readString(input);
        int ruleCount = input.readInt();
        if (ruleCount < 1 || ruleCount > 100_000) {
            throw new IOException("Invalid rule count.");
        }
        List<Rule> rules = new ArrayList<>(ruleCount);
        for (int i = 0; i < ruleCount; i++) {
            String ruleName = readString(input);
            ZPELanguagePattern pattern = ZPELanguagePattern.read(input);
            String action = readString(input);
            if (!supportedAction(action)) {
                throw new IOException("Unsupported cached builder action.");
            }
            int parameterCount = input.readInt();
            if (parameterCount < 0 || parameterCount > 10_000) {
                throw new IOException("Invalid parameter count.");
            }
            List<String> parameters = new ArrayList<>(parameterCount);
            for (int p = 0; p < parameterCount; p++) {
                parameters.add(readString(input));
            }
            rules.add(new Rule(ruleName, pattern, action, List.copyOf(parameters)));
        }
        return new ZPELanguage(name, rules);
    }

    /**
     * Field order must match readLanguage and readCompiledCache, so a change here needs the same
     * change in both readers. Pattern bytes come from ZPELanguagePattern.write and are read back
     * by ZPELanguagePattern.read.
     */
    private static void writeLanguage(final DataOutputStream output, final ZPELanguage language)
        throws IOException {
        writeString(output, language.name);
        output.writeInt(language.rules.size());
        for (Rule rule : language.rules) {
            writeString(output, rule.name);
            rule.pattern.write(output);
            writeString(output, rule.action);
            output.writeInt(rule.parameters.size());
            for (String parameter : rule.parameters) {
                writeString(output, parameter);
            }
        }
    }

    /**
     * Cache layout: the marker, the source time and size, then the rule layout of writeLanguage.
     * It uses the same temp-file-and-move steps as writeTrained.
     */
    private static void writeCompiledCache(
        final Path definition, final long modified, final long size, final ZPELanguage language) {
        Path cache = cachePath(definition);
        if (cache == null) {
            return;
        }
        try {
            Files.createDirectories(cache.getParent());
            Path temporary = Files.createTempFile(cache.getParent(), "language-", ".tmp");
            try (DataOutputStream output = new DataOutputStream(Files.newOutputStream(temporary))) {
                output.writeUTF("ZLANG3");
                output.writeLong(modified);
                output.writeLong(size);
                writeString(output, language.name);
                output.writeInt(language.rules.size());
                for (Rule rule : language.rules) {
                    writeString(output, rule.name);
                    rule.pattern.write(output);
                    writeString(output, rule.action);
                    output.writeInt(rule.parameters.size());
                    for (String parameter : rule.parameters) {
                        writeString(output, parameter);
                    }
                }
            }
            try {
                Files.move(temporary, cache, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary, cache, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            // Cache write failures are ignored; the definition is parsed again next time.
        }
    }

    private static Path cachePath(final Path definition) {
        try {
            // The file is named by the SHA-256 of the absolute path string in lowercase hex, so 32
            // digest bytes give 64 characters plus .zlc. The key is the path, not the content;
            // changes are caught by the stored time and size. Any failure returns null, which
            // turns off disk caching for this definition.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(definition.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                // The mask maps a signed byte to 0..255 so each byte prints as exactly two digits;
                // -1 becomes ff.
                id.append(String.format("%02x", value & 0xFF));
            }
            return Path.of(System.getProperty("user.home"), ".zpe", "cache", "languages",
                id + ".zlc");
        } catch (NoSuchAlgorithmException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Reads a 4-byte length and then that many UTF-8 bytes. A negative length or one above 64 MiB
     * (67,108,864 bytes) is rejected, and a short read means the file ended early.
     */
    private static String readString(final DataInputStream input) throws IOException {
        int length = input.readInt();
        if (length < 0 || length > 64 * 1024 * 1024) {
            throw new IOException("Invalid cached string length.");
        }
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new IOException("Truncated compiled language cache.");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * An int length prefix followed by the raw UTF-8 bytes, as readString expects; this avoids the
     * 65,535-byte limit that writeUTF places on encoded length.
     */
    private static void writeString(
        final DataOutputStream output, final String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    /**
     * One rule: display name, compiled pattern, builder action, and the ordered capture-group
     * names that argument reads by index.
     */
    private static final class Rule {
        private final String name;
        private final ZPELanguagePattern pattern;
        private final String action;
        private final List<String> parameters;

        private Rule(
            final String name,
            final ZPELanguagePattern pattern,
            final String action,
            final List<String> parameters
        ) {
            this.name = name;
            this.pattern = pattern;
            this.action = action;
            this.parameters = parameters;
        }
    }

    /**
     * The winning rule and its match; end is the offset just past the matched text.
     */
    private static final class RuleMatch {
        private final Rule rule;
        private final ZPELanguagePattern.Match match;
        private final int end;

        private RuleMatch(
            final Rule rule,
            final ZPELanguagePattern.Match match,
            final int end
        ) {
            this.rule = rule;
            this.match = match;
            this.end = end;
        }
    }

    /**
     * Single-use compiler for one source string. offset is the cursor shared by every parsing
     * method: each advances it past the text it consumes, and nested block parsing returns with
     * offset just past the block end.
     */
    private final class SourceCompiler {
        private final String source;
        private final ZPECompilerBytecodeBuilder builder = new ZPECompilerBytecodeBuilder();
        private final ZPELanguageExpressionCompiler expressions =
            new ZPELanguageExpressionCompiler(builder);
        private int offset;

        private SourceCompiler(final String source) {
            this.source = source;
        }

        private IAST compile() throws ZPELanguageException {
            List<IAST> statements = parseStatements(false);
            return builder.program(statements.toArray(new IAST[0]));
        }

        /**
         * Reads statements until input ends (top level) or a blockEnd rule matches (inside a
         * block), and consumes that terminator. The top level rejects blockEnd and a block rejects
         * end of input. A stray elseIf or else is rejected because only compileIf consumes them.
         */
        private List<IAST> parseStatements(final boolean block) throws ZPELanguageException {
            List<IAST> statements = new ArrayList<>();
            while (true) {
                skipWhitespace();
                if (offset >= source.length()) {
                    if (block) {
                        throw syntaxError("Expected the end of a block");
                    }
                    return statements;
                }

                RuleMatch match = requireMatch();
                if ("blockEnd".equals(match.rule.action)) {
                    if (!block) {
                        throw syntaxError("Unexpected block ending");
                    }
                    offset = match.end;
                    return statements;
                }
                if ("elseIf".equals(match.rule.action)
                    || "else".equals(match.rule.action)) {
                    throw syntaxError("Unexpected conditional branch");
                }

                // The recorded span runs from this start to the offset after compileStatement,
                // which for a block statement lies past its closing blockEnd. An ignore match adds
                // nothing but still advances offset.
                int statementStart = offset;
                offset = match.end;
                IAST statement = compileStatement(match);
                if (statement != null) {
                    statements.add(builder.at(statement, statementStart, offset));
                }
            }
        }

        /**
         * Dispatches on the action. Block actions call parseStatements(true) for the body, which
         * leaves offset past the closing blockEnd, and argument throws when a capture is missing.
         */
        private IAST compileStatement(final RuleMatch match) throws ZPELanguageException {
            String action = match.rule.action;
            if ("ignore".equals(action)) {
                return null;
            }
            if ("assignment".equals(action)) {
                return expressions.compileAssignment(argument(match, 0));
            }
            if ("print".equals(action)) {
                List<IAST> values = expressions.compileList(argument(match, 0));
                return builder.print(values.toArray(new IAST[0]));
            }
            if ("returnValue".equals(action)) {
                return builder.returnValue(expressions.compile(argument(match, 0)));
            }
            if ("returnValues".equals(action)) {
                List<IAST> values = expressions.compileList(argument(match, 0));
                return builder.returnValues(values.toArray(new IAST[0]));
            }
            if ("breakStatement".equals(action)) {
                return builder.breakStatement();
            }
            if ("assertion".equals(action)) {
                String condition = argument(match, 0);
                return builder.assertion(expressions.compile(condition), condition, 0);
            }
            if ("importLibrary".equals(action)) {
                // Strips one pair of matching double or single quotes from the library name.
                return builder.importLibrary(unquote(argument(match, 0)));
            }
            if ("unset".equals(action)) {
                return builder.unset(expressions.compile(argument(match, 0)));
            }
            if ("breakpoint".equals(action)) {
                return builder.breakpoint();
            }
            if ("expression".equals(action)) {
                return expressions.compile(argument(match, 0));
            }
            if ("whileLoop".equals(action)) {
                IAST condition = expressions.compile(argument(match, 0));
                return builder.whileLoop(condition, link(parseStatements(true)));
            }
            if ("untilLoop".equals(action)) {
                IAST condition = expressions.compile(argument(match, 0));
                return builder.untilLoop(condition, link(parseStatements(true)));
            }
            if ("repeatLoop".equals(action)) {
                IAST count = expressions.compile(argument(match, 0));
                return builder.repeatLoop(count, link(parseStatements(true)));
            }
            if ("repeatForever".equals(action)) {
                return builder.repeatForever(link(parseStatements(true)));
            }
            if ("eachLoop".equals(action)) {
                IAST iterable = expressions.compile(argument(match, 0));
                // Parameter 0 is the iterable expression and parameter 1 the loop variable,
                // trimmed; the rule's parameter list sets this order.
                String variable = argument(match, 1).trim();
                return builder.forEveryLoop(variable, iterable, link(parseStatements(true)));
            }
            if ("forLoop".equals(action)) {
                // Three parameters: the assignment initialiser, the condition and the increment.
                // The body is hung from the next field of a chain sentinel, and that sentinel is
                // passed as the loop container.
                IAST initialiser = expressions.compileAssignment(argument(match, 0));
                IAST condition = expressions.compile(argument(match, 1));
                IAST increment = compileIncrement(argument(match, 2));
                IAST container = builder.chainSentinel();
                container.next = link(parseStatements(true));
                return builder.forLoop(initialiser, condition, increment, container);
            }
            if ("function".equals(action)) {
                String functionName = argument(match, 0).trim();
                List<ZPECompilerBytecodeBuilder.Parameter> parameters = parameters(argument(match, 1));
                return builder.function(functionName, parameters, null,
                    link(parseStatements(true)));
            }
            if ("ifStatement".equals(action)) {
                return compileIf(match);
            }
            throw syntaxError("Builder action \"" + action + "\" cannot start a statement");
        }

        /**
         * After the condition and then-body, peeks at the next rule in a loop. An elseIf consumes
         * its header and body and loops again, an else consumes its body and ends the chain, and
         * anything else stops with offset still at the start of that statement. For example, if,
         * elseIf, elseIf, else gives two alternatives and an else body.
         */
        private IAST compileIf(final RuleMatch first) throws ZPELanguageException {
            IAST condition = expressions.compile(argument(first, 0));
            IAST thenBody = link(parseStatements(true));
            List<ZPECompilerBytecodeBuilder.ElseIfBranch> alternatives = new ArrayList<>();
            IAST elseBody = null;

            while (true) {
                skipWhitespace();
                if (offset >= source.length()) {
                    break;
                }
                // requireMatch only peeks, so offset moves only when a branch is taken; text that
                // no rule matches throws here.
                RuleMatch branch = requireMatch();
                if ("elseIf".equals(branch.rule.action)) {
                    offset = branch.end;
                    alternatives.add(builder.elseIf(expressions.compile(argument(branch, 0)),
                        link(parseStatements(true))));
                } else if ("else".equals(branch.rule.action)) {
                    offset = branch.end;
                    elseBody = link(parseStatements(true));
                    break;
                } else {
                    break;
                }
            }

            return builder.ifStatement(condition, thenBody, alternatives, elseBody);
        }

        /**
         * Text containing = that does not end in ++ or -- is compiled as an assignment, so i = i +
         * 2 and i += 1 take that path while i++ does not. Either way the result is wrapped with
         * builder.expression.
         */
        private IAST compileIncrement(final String source) throws ZPELanguageException {
            String value = source.trim();
            if (value.contains("=") && !value.endsWith("++") && !value.endsWith("--")) {
                return builder.expression(expressions.compileAssignment(value));
            }
            return builder.expression(expressions.compile(value));
        }

        /**
         * Mismatched quotes such as "x' are only trimmed; 'math' becomes math.
         */
        private String unquote(final String value) {
            String trimmed = value.trim();
            if (trimmed.length() >= 2 && ((trimmed.startsWith("\"") && trimmed.endsWith("\""))
                || (trimmed.startsWith("'") && trimmed.endsWith("'")))) {
                return trimmed.substring(1, trimmed.length() - 1);
            }
            return trimmed;
        }

        /**
         * Splits on commas, trims and drops empties, so "a, b,,c " gives a, b and c and an empty
         * string gives none.
         */
        private List<ZPECompilerBytecodeBuilder.Parameter> parameters(final String source) {
            List<ZPECompilerBytecodeBuilder.Parameter> result = new ArrayList<>();
            for (String parameter : source.split(",")) {
                String name = parameter.trim();
                if (!name.isEmpty()) {
                    result.add(builder.parameter(name));
                }
            }
            return result;
        }

        private IAST link(final List<IAST> statements) {
            return builder.statements(statements.toArray(new IAST[0]));
        }

        /**
         * Maps the index into the rule's parameter names and reads that named group from the
         * match. Too few parameters or an unset group raise a syntax error at the current offset.
         */
        private String argument(final RuleMatch match, final int index) throws ZPELanguageException {
            if (index >= match.rule.parameters.size()) {
                throw syntaxError("Rule \"" + match.rule.name + "\" has too few action parameters");
            }
            String parameter = match.rule.parameters.get(index);
            String value = match.match.group(parameter);
            if (value == null) {
                throw syntaxError("Rule \"" + match.rule.name + "\" did not capture \""
                    + parameter + "\"");
            }
            return value;
        }

        private RuleMatch requireMatch() throws ZPELanguageException {
            RuleMatch match = firstMatch(source, offset);
            if (match == null) {
                throw syntaxError("No syntax rule matched");
            }
            return match;
        }

        /**
         * Only Java whitespace is skipped between statements; any other text there must be matched
         * by some rule, for example one with the ignore action.
         */
        private void skipWhitespace() {
            while (offset < source.length() && Character.isWhitespace(source.charAt(offset))) {
                offset++;
            }
        }

        private ZPELanguageException syntaxError(final String message) {
            int line = 1;
            int column = 1;
            for (int i = 0; i < offset; i++) {
                if (source.charAt(i) == '\n') {
                    line++;
                    column = 1;
                } else {
                    column++;
                }
            }
            String nearby = source.substring(offset, Math.min(source.length(), offset + 40))
                .replace("\n", "\\n");
            return new ZPELanguageException(
                message + " in " + name + " at line " + line + ", column " + column
                    + " near \"" + nearby + "\".");
        }
    }

    /**
     * Memory cache entry: the source file time and size seen at load, plus the result, which load
     * reuses only while both still match.
     */
    private static final class CachedLanguage {
        private final long modified;
        private final long size;
        private final ZPELanguage language;

        private CachedLanguage(
            final long modified,
            final long size,
            final ZPELanguage language
        ) {
            this.modified = modified;
            this.size = size;
            this.language = language;
        }
    }

}
