package solnotra.zpe.transpilers;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.YASSByteCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The IAST walker shared by the transpilers to dynamic languages (JavaScript, TypeScript, Python
 * and PHP). It covers the constructs and built-in functions that {@link CTranspiler} covers and
 * reports the others the same way, with an IllegalArgumentException that names the node.
 *
 * <p>Control flow is written in the target's own syntax through the hooks a subclass supplies,
 * whose defaults are the C-family syntax that JavaScript and PHP share;
 * everything whose meaning is YASS's own (arithmetic, comparison, printing, indexing, objects and
 * the built-in functions) becomes a call to a zpe_ helper of the runtime that the subclass puts
 * at the top of every program. Each runtime gives its helpers the same names and meanings, so the
 * walker never needs to know which language it writes.</p>
 */
public abstract class ScriptTranspiler {

    /**
     * Built-in functions that become a runtime helper of the same name with a zpe_ prefix: the
     * name, then the least and the most number of arguments.
     */
    private static final Map<String, int[]> BUILT_INS = new HashMap<>();
    /**
     * Built-in functions that share a helper with another name or a core operation.
     */
    private static final Map<String, String> BUILT_IN_ALIASES = Map.of(
            "list_get_length", "zpe_len", "string_get_length", "zpe_len",
            "list_get_at_index", "zpe_index", "map_get", "zpe_index",
            "throw_error", "zpe_throw", "ZPE_get_zpe_time", "zpe_time");

    static {
        for (String name : new String[]{"floor", "ceiling", "square_root", "absolute_value",
                "list_reverse", "map_get_keys", "string_to_lowercase", "string_to_uppercase",
                "character_to_integer", "integer_to_character", "factorial", "value", "print_error",
                "list_get_length", "string_get_length", "throw_error"}) {
            BUILT_INS.put(name, new int[]{1, 1});
        }
        for (String name : new String[]{"Math_random_number", "list_add_element", "list_contains",
                "list_get_index_of", "list_count_occurrences", "list_join", "map_remove", "map_contains",
                "list_remove_element", "string_contains", "string_split", "string_starts_with",
                "string_ends_with", "list_get_at_index", "map_get"}) {
            BUILT_INS.put(name, new int[]{2, 2});
        }
        for (String name : new String[]{"list_set_at_index", "list_swap_elements",
                "list_insert_at_index", "string_get_substring", "Math_limit_number"}) {
            BUILT_INS.put(name, new int[]{3, 3});
        }
        BUILT_INS.put("string_compare", new int[]{2, 3});
        BUILT_INS.put("list_slice", new int[]{2, 3});
        BUILT_INS.put("time", new int[]{0, 0});
        BUILT_INS.put("ZPE_get_zpe_time", new int[]{0, 0});
        BUILT_INS.put("max_integer", new int[]{0, 0});
    }

    private final Map<String, IAST> functions = new LinkedHashMap<>();
    private final Map<IAST, String> functionSymbols = new IdentityHashMap<>();
    private final Map<String, IAST> structures = new LinkedHashMap<>();
    private final Map<String, IAST> staticMethods = new LinkedHashMap<>();
    private final Set<String> globalVariables = new LinkedHashSet<>();
    private final Set<String> publishedGlobals = new LinkedHashSet<>();
    private StringBuilder output;
    /**
     * Lengths of the output where each open block's body starts, to find empty bodies.
     */
    private final List<Integer> blockStarts = new ArrayList<>();
    private int indentation;
    private int temporaryCounter;
    /**
     * The structure whose method is being written, or null outside methods.
     */
    private String methodOwner;
    /**
     * The fields that a bare name reads in the method being written, by the name the target gives
     * the variable: those of its structure and its parents that no parameter or local hides.
     */
    private final Map<String, String> objectFields = new LinkedHashMap<>();

    /**
     * The name of this transpiler, used in the banner and in every error message.
     */
    protected abstract String transpilerLabel();

    /**
     * The runtime helpers that every generated program starts with.
     */
    protected abstract String runtimeSource();

    /**
     * A line comment holding the text.
     */
    protected String comment(final String text) {
        return "// " + text;
    }

    /**
     * Words of the target that a YASS name must not become.
     */
    protected abstract Set<String> reservedWords();

    /**
     * A variable as the target writes it.
     */
    protected String variable(final String name) {
        return name;
    }

    protected String nullLiteral() {
        return "null";
    }

    protected String booleanLiteral(final boolean value) {
        return Boolean.toString(value);
    }

    /**
     * A string literal of the target.
     */
    protected abstract String stringLiteral(String value);

    /**
     * The target's own array of the values, as the helpers take their argument lists.
     */
    protected String array(final List<String> values) {
        return "[" + String.join(", ", values) + "]";
    }

    /**
     * A YASS list holding the values.
     */
    protected String listLiteral(final List<String> values) {
        return array(values);
    }

    protected String and(final String left, final String right) {
        return left + " && " + right;
    }

    protected String or(final String left, final String right) {
        return left + " || " + right;
    }

    protected String not(final String value) {
        return "!" + value;
    }

    protected String conditional(final String condition, final String whenTrue, final String whenFalse) {
        return "(" + condition + " ? " + whenTrue + " : " + whenFalse + ")";
    }

    /**
     * An expression that stores the value in the variable and yields it.
     */
    protected String assignment(final String variable, final String value) {
        return "(" + variable + " = " + value + ")";
    }

    /**
     * An anonymous function whose body is one expression.
     */
    protected abstract String lambda(List<String> parameters, String body);

    /**
     * A value that can be called and stands for the user function with this symbol.
     */
    protected String functionReference(final String symbol) {
        return "fn_" + symbol;
    }

    /**
     * The object a method runs on.
     */
    protected abstract String self();

    /**
     * A call of the parent class's method on the same object.
     */
    protected abstract String superCall(String method, List<String> arguments);

    protected String staticCall(final String owner, final String method, final List<String> arguments) {
        return owner + "." + method + "(" + String.join(", ", arguments) + ")";
    }

    /**
     * How a class is passed to the zpe_new and zpe_is_type helpers.
     */
    protected String classReference(final String name) {
        return name;
    }

    /**
     * The end of a simple statement.
     */
    protected String terminator() {
        return ";";
    }

    /**
     * Appended to a block header such as "if (c)"; a closing line of null means the block ends by
     * indentation alone.
     */
    protected String blockOpener() {
        return " {";
    }

    protected String blockCloser() {
        return "}";
    }

    protected String ifHeader(final String condition) {
        return "if (" + condition + ")";
    }

    protected String elseIfHeader(final String condition) {
        return "else if (" + condition + ")";
    }

    protected String elseHeader() {
        return "else";
    }

    protected String whileHeader(final String condition) {
        return "while (" + condition + ")";
    }

    /**
     * A loop over the items of a runtime array.
     */
    protected abstract String forEachHeader(String item, String items);

    protected String tryHeader() {
        return "try";
    }

    protected abstract String catchHeader(String exception);

    /**
     * A statement that does nothing, written where the target needs one in an empty block.
     */
    protected String emptyStatement() {
        return null;
    }

    /**
     * A goto, or null when the target has none.
     */
    protected String gotoStatement(final String label) {
        return null;
    }

    /**
     * A label a goto can reach, or null when the target has none.
     */
    protected String labelStatement(final String label) {
        return null;
    }

    /**
     * Declares variables that start as null; one line per variable unless overridden.
     */
    protected void declareVariables(final Set<String> names) {
        for (String name : names) {
            line(variable(name) + " = " + nullLiteral() + terminator());
        }
    }

    /**
     * A statement that creates a new variable for the walker's own use and sets it.
     */
    protected String temporary(final String name, final String value) {
        return variable(name) + " = " + value + terminator();
    }

    /**
     * Declares, at the top of a function body, which names are the program's globals.
     *
     * @param assigned the globals the function assigns
     * @param read the globals the function only reads
     */
    protected void declareGlobals(final Set<String> assigned, final Set<String> read) {
    }

    /**
     * The header of a function, or of a method when owner is not null.
     *
     * @param variadic the name of the parameter that collects the surplus arguments, or null
     */
    protected abstract String functionHeader(String symbol, List<String> parameters, String variadic,
                                             String owner, boolean isStatic);

    /**
     * Turns the target's surplus arguments into a YASS list at the start of the body.
     */
    protected String variadicList(final String name) {
        return null;
    }

    /**
     * The header of a class; parent is null for a class with no parent.
     */
    protected abstract String classHeader(String name, String parent);

    /**
     * Declares, inside a class, its zpe_shape: whether it is a record, and its members as
     * {@link #shownMembers} lists them, which the runtime prints an object without _output by.
     */
    protected abstract String shapeDeclaration(String record, String members);

    /**
     * The header of the method that sets the fields of a new object, run parents first.
     */
    protected abstract String fieldInitializerHeader();

    /**
     * The first statement of the field initializer: running the parent's (or the base class's).
     */
    protected abstract String parentInitializer();

    /**
     * A statement that throws the caught exception again.
     */
    protected String rethrow(final String exception) {
        return "throw " + exception + ";";
    }

    /**
     * What must stand before anything else in the output, even the banner.
     */
    protected String fileStart() {
        return "";
    }

    /**
     * The start of the output after the banner; it must include {@link #runtimeSource()}.
     */
    protected String prologue() {
        return runtimeSource();
    }

    /**
     * Renders the program as one source file of the target language.
     *
     * @param code the first top-level statement of a compiled YASS program
     * @param applicationName the name shown in the banner
     * @return the program
     * @throws IllegalArgumentException for a construct this transpiler cannot translate
     */
    public String translate(final IAST code, final String applicationName) {
        collectTopLevelGlobals(code);
        collectFunctions(code, "");
        collectStructures(code, "");
        output = new StringBuilder(fileStart());
        line(comment("Generated by " + transpilerLabel() + " from "
                + (applicationName == null ? "YASS" : applicationName) + "."));
        output.append(prologue()).append('\n');
        declareVariables(globalVariables);
        for (String structure : parentsFirst()) {
            emitClass(structure, structures.get(structure));
        }
        for (IAST function : new LinkedHashSet<>(functions.values())) {
            emitFunction(function);
        }
        emitTopLevel(code);
        final IAST main = functions.get("main");
        if (main != null) {
            line(callUser(main, new ArrayList<>()) + terminator());
        }
        return output.toString();
    }

    private void collectTopLevelGlobals(final IAST node) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == 12 || current.type == 64 || current.type == 110 || current.type == -29) {
                continue;
            }
            if (current.type == -17 || current.type == -20) {
                collectTopLevelGlobals(child(current.value));
            } else if (current.type == 114 && current.id != null) {
                globalVariables.add(name(current.id));
                publishedGlobals.add(name(current.id));
            } else {
                collectAssignmentTargets(current, globalVariables);
                referencedIn(current, globalVariables);
            }
        }
    }

    /**
     * Registers each function under its module-qualified symbol and under its bare name, the
     * first function keeping a bare name shared by two; nested functions become top-level ones.
     */
    private void collectFunctions(final IAST node, final String modulePrefix) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == 12) {
                final String symbol = name(modulePrefix + current.id);
                functions.put(symbol, current);
                functions.putIfAbsent(name(current.id), current);
                functionSymbols.put(current, symbol);
                collectFunctions(current.left, modulePrefix);
            } else if (current.type == -17) {
                collectFunctions(child(current.value), modulePrefix + current.id + "~");
            } else if (current.type == -20) {
                collectFunctions(child(current.value), modulePrefix);
            }
        }
    }

    private void collectStructures(final IAST node, final String modulePrefix) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == -17) {
                collectStructures(child(current.value), modulePrefix + current.id + "::");
            } else if (current.type == 64 || current.type == 110) {
                structures.put(modulePrefix + current.id, current);
                if (current.type == 64) {
                    for (IAST member = child(current.value); member != null; member = member.next) {
                        if (member.type == 112) {
                            staticMethods.put(current.id + "~" + member.id, current);
                        }
                    }
                }
            }
        }
    }

    /**
     * Orders the structures so that a parent is written before its children, as Python and PHP
     * need.
     */
    private List<String> parentsFirst() {
        final List<String> ordered = new ArrayList<>();
        for (String structure : structures.keySet()) {
            addParentFirst(structure, ordered, new LinkedHashSet<>());
        }
        return ordered;
    }

    private void addParentFirst(final String structure, final List<String> ordered, final Set<String> seen) {
        if (structure == null || ordered.contains(structure) || !structures.containsKey(structure)
                || !seen.add(structure)) {
            return;
        }
        addParentFirst(parentOf(structure), ordered, seen);
        ordered.add(structure);
    }

    /**
     * The parent named in the structure's middle link, or by a 94 member, which wins.
     */
    private String parentOf(final String structure) {
        final IAST node = structures.get(structure);
        if (node == null) {
            return null;
        }
        String parent = node.middle != null && node.middle.type == 94 ? node.middle.id : null;
        for (IAST member = child(node.value); member != null; member = member.next) {
            if (member.type == 94) {
                parent = member.id;
            }
        }
        return parent;
    }

    /**
     * Collects the names a body assigns: assignment and deconstruction targets, catch variables
     * and each-loop variables, without entering nested functions or structures.
     */
    private void collectAssignmentTargets(final IAST node, final Set<String> names) {
        if (node == null || node.type == 12 || node.type == 64 || node.type == 110) {
            return;
        }
        if ((node.type == 16 || node.type == 105) && node.middle != null && isVariable(node.middle)) {
            names.add(variableName(node.middle));
        }
        if ((node.type >= 44 && node.type <= 49 || node.type >= 102 && node.type <= 104)
                && node.left != null && isVariable(node.left)) {
            names.add(variableName(node.left));
        }
        if (node.type == 89) {
            for (IAST target = node.left; target != null; target = target.next) {
                if (isVariable(target)) {
                    names.add(variableName(target));
                }
            }
        }
        if (node.type == 75 && node.value instanceof String catchVariable && !catchVariable.isEmpty()) {
            names.add(name(catchVariable));
        }
        if (node.type == 61 && node.left != null && node.left.middle != null) {
            final IAST target = node.left.middle;
            if (target.type == 11) {
                names.add(eachVariable(target.left));
                names.add(eachVariable(target.middle));
            } else {
                names.add(eachVariable(target));
            }
        }
        if (node.type == 33 && node.middle != null && node.middle.left != null) {
            collectAssignmentTargets(node.middle.left, names);
        }
        if (node.type == 32 && node.middle != null) {
            collectAssignmentTargets(node.middle.left, names);
        }
        for (IAST body : new IAST[]{node.left, node.middle, child(node.value)}) {
            for (IAST statement = body; statement != null; statement = statement.next) {
                collectAssignmentTargets(statement, names);
            }
        }
    }

    private Set<String> assignedIn(final IAST body) {
        final Set<String> names = new LinkedHashSet<>();
        for (IAST statement = body; statement != null; statement = statement.next) {
            collectAssignmentTargets(statement, names);
        }
        return names;
    }

    private void collectDeclaredGlobals(final IAST node, final Set<String> names) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == 12) {
                continue;
            }
            if (current.type == 114 && current.id != null) {
                names.add(name(current.id));
            }
            collectDeclaredGlobals(current.left, names);
            collectDeclaredGlobals(current.middle, names);
            collectDeclaredGlobals(child(current.value), names);
        }
    }

    private void collectReferencedVariables(final IAST node, final Set<String> names) {
        for (IAST current = node; current != null; current = current.next) {
            referencedIn(current, names);
        }
    }

    /**
     * The variables one node reads, without its following siblings. Member names of -&gt; and .
     * are not variables: only the receiver and the arguments of called or indexed members count;
     * an arrow's own parameters are not either.
     */
    private void referencedIn(final IAST node, final Set<String> names) {
        if (node.type == 12 || node.type == 64 || node.type == 110) {
            return;
        }
        if (node.type == 24 && node.id != null) {
            names.add(name(node.id));
        }
        if (isVariable(node)) {
            names.add(variableName(node));
        }
        if (node.type == 83) {
            final Set<String> body = new LinkedHashSet<>();
            collectReferencedVariables(child(node.value), body);
            body.remove(name(node.id));
            body.remove(node.left == null ? null : name(node.left.id));
            names.addAll(body);
            return;
        }
        if (node.type == 66 || node.type == 67) {
            IAST member = child(node.value);
            IAST receiver = node.type == 67 ? node.left : node.middle;
            if (member == null) {
                member = node.middle;
                receiver = node.left;
            }
            if (receiver != null) {
                referencedIn(receiver, names);
            }
            for (IAST current = member; current != null; current = current.next) {
                if (current.type == 3 || current.type == 88) {
                    collectReferencedVariables(child(current.value), names);
                }
            }
            return;
        }
        collectReferencedVariables(node.left, names);
        collectReferencedVariables(node.middle, names);
        collectReferencedVariables(child(node.value), names);
    }

    private void emitTopLevel(final IAST node) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == -17 || current.type == -20) {
                emitTopLevel(child(current.value));
            } else {
                statement(current);
            }
        }
    }

    /**
     * Writes the body of a function or method: globals first, then its locals declared as null,
     * the parameter type checks, the variadic list and the statements.
     */
    private void emitBody(final IAST function, final List<String> parameters, final String variadic) {
        final Set<String> globals = new LinkedHashSet<>(publishedGlobals);
        collectDeclaredGlobals(function.left, globals);
        final Set<String> locals = assignedIn(function.left);
        locals.removeAll(parameters);
        locals.remove(variadic);
        locals.removeAll(globals);
        final Set<String> referenced = new LinkedHashSet<>();
        collectReferencedVariables(function.left, referenced);
        final Set<String> assignedGlobals = assignedIn(function.left);
        assignedGlobals.retainAll(globals);
        final Set<String> readGlobals = new LinkedHashSet<>(referenced);
        readGlobals.retainAll(globalVariables);
        readGlobals.removeAll(locals);
        readGlobals.removeAll(parameters);
        readGlobals.removeAll(assignedGlobals);
        // A variable read before any assignment, such as the operand of is_set, starts as null.
        referenced.removeAll(parameters);
        referenced.remove(variadic);
        referenced.removeAll(globals);
        referenced.removeAll(globalVariables);
        final Set<String> seen = new LinkedHashSet<>();
        for (String owner = function.type == 12 ? methodOwner : null; owner != null && seen.add(owner)
                && structures.containsKey(owner); owner = parentOf(owner)) {
            for (IAST member = child(structures.get(owner).value); member != null; member = member.next) {
                if ((member.type == 16 || member.type == 105) && member.middle != null && isVariable(member.middle)) {
                    objectFields.putIfAbsent(variableName(member.middle), fieldName(member.middle.id));
                }
            }
        }
        objectFields.keySet().removeAll(parameters);
        objectFields.remove(variadic);
        final Map<String, String> hiddenFields = new LinkedHashMap<>(objectFields);
        hiddenFields.keySet().retainAll(locals);
        objectFields.keySet().removeAll(locals);
        referenced.removeAll(objectFields.keySet());
        locals.addAll(referenced);
        declareGlobals(assignedGlobals, readGlobals);
        declareVariables(locals);
        // A local named as a field reads the field until it is first assigned.
        hiddenFields.forEach((local, field) -> line(variable(local) + " = " + fieldRead(field) + terminator()));
        emitParameterChecks(function);
        if (variadic != null && variadicList(variadic) != null) {
            line(variadicList(variadic));
        }
        sequence(function.left);
        objectFields.clear();
    }

    private String fieldRead(final String field) {
        return "zpe_get_field(" + self() + ", " + stringLiteral(field) + ")";
    }

    private void emitFunction(final IAST function) {
        final String variadic = variadicParameter(function);
        final List<String> parameters = fixedParameterNames(function);
        open(functionHeader(functionSymbols.get(function), parameters, variadic, null, false));
        emitBody(function, parameters, variadic);
        close();
    }

    private void emitClass(final String owner, final IAST structure) {
        final String parent = parentOf(owner);
        open(classHeader(name(owner), parent == null ? null : name(parent)));
        methodOwner = owner;
        line(shapeDeclaration(booleanLiteral(structure.type == 110), array(shownMembers(structure))));
        open(fieldInitializerHeader());
        line(parentInitializer());
        for (IAST member = child(structure.value); member != null; member = member.next) {
            if (structure.type == 110) {
                line("zpe_set_field(" + self() + ", " + stringLiteral(fieldName(member.id)) + ", "
                        + (member.value instanceof IAST ? expression((IAST) member.value) : nullLiteral())
                        + ")" + terminator());
            } else if ((member.type == 16 || member.type == 105) && member.middle != null
                    && isVariable(member.middle)) {
                line("zpe_set_field(" + self() + ", " + stringLiteral(fieldName(member.middle.id)) + ", "
                        + expression(child(member.value)) + ")" + terminator());
            }
        }
        close();
        for (IAST member = child(structure.value); member != null; member = member.next) {
            if (member.type == 12 || member.type == 112) {
                final List<String> parameters = fixedParameterNames(member);
                final String variadic = variadicParameter(member);
                open(functionHeader(name(member.id), parameters, variadic, name(owner), member.type == 112));
                emitBody(member, parameters, variadic);
                close();
            }
        }
        methodOwner = null;
        close();
    }

    /**
     * The fields and instance methods of a structure in declaration order, each as a pair of its
     * name and whether printing the object lists it: public fields and methods that are not
     * private, as the interpreter lists them.
     */
    private List<String> shownMembers(final IAST structure) {
        final List<String> members = new ArrayList<>();
        for (IAST member = child(structure.value); member != null; member = member.next) {
            if ((member.type == 16 || member.type == 105) && member.middle != null && isVariable(member.middle)) {
                members.add(array(List.of(stringLiteral(fieldName(member.middle.id)),
                        booleanLiteral(member.getScope() == 2 || member.getScope() == 114))));
            } else if (member.type == 12) {
                members.add(array(List.of(stringLiteral(member.id), booleanLiteral(member.getScope() != 1))));
            }
        }
        return members;
    }

    private void emitParameterChecks(final IAST function) {
        for (IAST parameter = child(function.value); parameter != null; parameter = parameter.next) {
            if (parameter.type != -13 || parameter.left == null || parameter.middle == null) {
                continue;
            }
            final byte type = parameter.middle.type;
            if (type < 119 || type > 125) {
                continue;
            }
            final String nominal = type == 125 && parameter.middle.id != null
                    && structures.containsKey(parameter.middle.id) ? classReference(name(parameter.middle.id))
                    : nullLiteral();
            line("zpe_check(" + variable(name(parameter.left.id)) + ", " + type + ", " + nominal + ", "
                    + stringLiteral(parameter.left.id) + ", " + stringLiteral(function.id) + ")"
                    + terminator());
        }
    }

    private void sequence(final IAST node) {
        for (IAST current = node; current != null; current = current.next) {
            statement(current);
        }
    }

    private void statement(final IAST node) {
        if (node.label != null && !node.label.isEmpty()) {
            label(node.label);
        }
        switch (node.type) {
            case -33, -32, -29, -5, -1, 12, 19, 64, 69, 74, 110, 114, 126:
                break;
            case -20, -17:
                sequence(child(node.value));
                break;
            case -19:
                label(node.id);
                break;
            case -18: {
                final String jump = gotoStatement(name(node.id));
                if (jump == null) {
                    throw unsupported(node, "statement");
                }
                line(jump);
                break;
            }
            case 3, 66, 67, 71:
                line(expression(node) + terminator());
                break;
            case 15:
                if (node.left != null && isVariable(node.left)) {
                    line(expression(node.left) + " = " + nullLiteral() + terminator());
                } else if (node.left != null && node.left.type == 88) {
                    line("zpe_unset_index(" + expression(node.left.left) + ", "
                            + expression(child(node.left.value)) + ")" + terminator());
                } else {
                    throw unsupported(node, "unset target");
                }
                break;
            case 16, 105:
                store(node, node.middle, expression(child(node.value)));
                break;
            case 21:
                ifStatement(node);
                break;
            case 24:
                whenStatement(node);
                break;
            case 30, 31: {
                final String condition = truthy(child(node.value));
                open(whileHeader(node.type == 30 ? condition : not(condition)));
                sequence(node.left);
                close();
                break;
            }
            case 32:
                forStatement(node);
                break;
            case 33:
                forToStatement(node);
                break;
            case 44, 45, 46, 47, 48, 49, 102, 103, 104:
                compoundAssignment(node);
                break;
            case 52:
                open(whileHeader(booleanLiteral(true)));
                sequence(node.left);
                open(ifHeader(not(truthy(child(node.value)))));
                line("break" + terminator());
                close();
                close();
                break;
            case 61:
                eachStatement(node);
                break;
            case 75:
                tryStatement(node);
                break;
            case 84:
                line("return " + (node.left == null ? nullLiteral() : expression(node.left)) + terminator());
                break;
            case 85:
                line("break" + terminator());
                break;
            case 89:
                destructure(node);
                break;
            case 93:
                line("zpe_assert(" + expression(child(node.value)) + ", "
                        + stringLiteral(String.valueOf(node.left == null ? "assertion" : node.left.value)) + ", "
                        + (node.middle == null ? "0" : String.valueOf(node.middle.value)) + ")" + terminator());
                break;
            case 127:
                line("zpe_print(" + String.join(", ", arguments(node.left)) + ")" + terminator());
                break;
            default:
                throw unsupported(node, "statement");
        }
    }

    private void label(final String label) {
        final String text = labelStatement(name(label));
        if (text != null) {
            output.append(text).append('\n');
        }
    }

    private void store(final IAST node, final IAST target, final String value) {
        if (target != null && target.type == 88) {
            line("zpe_set_index(" + expression(target.left) + ", " + expression(child(target.value)) + ", "
                    + value + ")" + terminator());
        } else if (target != null && target.type == 66) {
            final IAST member = child(target.value) != null ? child(target.value) : target.middle;
            if (member == null || member.id == null) {
                throw unsupported(target, "field assignment");
            }
            line("zpe_set_field(" + expression(target.left != null ? target.left : target.middle) + ", "
                    + stringLiteral(fieldName(member.id)) + ", " + value + ")" + terminator());
        } else if (target != null && isVariable(target)) {
            line(expression(target) + " = " + value + terminator());
        } else {
            throw unsupported(node, "assignment");
        }
    }

    /**
     * ++, --, += and the other compound assignments to a variable, an element or a field.
     */
    private void compoundAssignment(final IAST node) {
        store(node, node.left, step(node, expression(node.left)));
    }

    private String step(final IAST node, final String target) {
        return switch (node.type) {
            case 44, 45 -> "zpe_add(" + target + ", 1)";
            case 46, 47 -> "zpe_sub(" + target + ", 1)";
            case 48 -> "zpe_add(" + target + ", " + expression(child(node.value)) + ")";
            case 49 -> "zpe_sub(" + target + ", " + expression(child(node.value)) + ")";
            case 102 -> "zpe_mul(" + target + ", " + expression(child(node.value)) + ")";
            case 103 -> "zpe_div(" + target + ", " + expression(child(node.value)) + ")";
            default -> "zpe_pow(" + target + ", " + expression(child(node.value)) + ")";
        };
    }

    private void ifStatement(final IAST node) {
        open(ifHeader(truthy(child(node.value))));
        sequence(node.left);
        for (IAST branch = node.middle; branch != null; branch = branch.next) {
            if (branch.type == 23) {
                reopen(elseIfHeader(truthy(child(branch.value))));
            } else if (branch.type == 22) {
                reopen(elseHeader());
            } else {
                continue;
            }
            sequence(branch.left);
        }
        close();
    }

    /**
     * A when chooses the branch whose literal has the same text as the variable, else the
     * otherwise body; a 22 or 28 node inside a branch starts the older form's fallback.
     */
    private void whenStatement(final IAST node) {
        final String subject = variable(name(node.id));
        IAST fallback = node.middle;
        boolean first = true;
        for (IAST branch = child(node.value); branch != null; branch = branch.next) {
            final String condition = "zpe_when(" + subject + ", " + stringLiteral(literalText(branch.value)) + ")";
            if (first) {
                open(ifHeader(condition));
            } else {
                reopen(elseIfHeader(condition));
            }
            first = false;
            for (IAST statement = branch.left; statement != null; statement = statement.next) {
                if (statement.type == 22 || statement.type == 28) {
                    fallback = statement.next;
                    break;
                }
                statement(statement);
            }
        }
        if (fallback != null) {
            if (first) {
                open(ifHeader(booleanLiteral(true)));
            } else {
                reopen(elseHeader());
            }
            first = false;
            sequence(fallback);
        }
        if (!first) {
            close();
        }
    }

    /**
     * The text a when branch literal is matched by, the way the interpreter prints the number.
     */
    private String literalText(final Object value) {
        if (value instanceof Double number && number == Math.rint(number) && !number.isInfinite()) {
            return Long.toString(number.longValue());
        }
        return value instanceof IAST node ? String.valueOf(node.value) : String.valueOf(value);
    }

    /**
     * A C-style for loop becomes its initialiser followed by a while loop whose body ends with
     * the step, which no target needs a for header for.
     */
    private void forStatement(final IAST node) {
        final IAST control = node.middle;
        if (control != null && control.left != null) {
            statement(control.left);
        }
        open(whileHeader(node.value == null ? booleanLiteral(true) : truthy(child(node.value))));
        sequence(node.left == null ? null : node.left.next);
        IAST step = control == null ? null : child(control.value);
        while (step != null && (step.type == -9 || step.type == -8)) {
            step = child(step.value);
        }
        if (step != null) {
            if (step.type >= 44 && step.type <= 49 || step.type >= 102 && step.type <= 104) {
                compoundAssignment(step);
            } else {
                statement(step);
            }
        }
        close();
    }

    /**
     * Runs from the start towards the limit, read once, by one at a time: upwards when the start
     * is below the limit, downwards otherwise, never reaching the limit itself.
     */
    private void forToStatement(final IAST node) {
        final IAST initialiser = node.middle == null ? null : node.middle.left;
        if (initialiser == null || initialiser.middle == null || !isVariable(initialiser.middle)) {
            throw unsupported(node, "range loop");
        }
        statement(initialiser);
        final String loopVariable = expression(initialiser.middle);
        final IAST to = child(node.value);
        final String limit = "zpe_limit_" + temporaryCounter;
        final String ascending = "zpe_up_" + temporaryCounter++;
        line(temporary(limit, "zpe_num(" + expression(to != null && to.type == 97 ? child(to.value) : to) + ")"));
        line(temporary(ascending, "zpe_num(" + loopVariable + ") < " + variable(limit)));
        open(whileHeader("zpe_to_continues(" + loopVariable + ", " + variable(limit) + ", "
                + variable(ascending) + ")"));
        sequence(node.left == null ? null : node.left.next);
        line(loopVariable + " = zpe_to_next(" + loopVariable + ", " + variable(ascending) + ")" + terminator());
        close();
    }

    /**
     * Each loops walk a snapshot of zpe_items triples: the index and item of a list or string, or
     * the key and value of a map, then what a single loop variable receives (the item, or a map's
     * key).
     */
    private void eachStatement(final IAST node) {
        if (node.left == null || node.left.left == null || node.left.middle == null) {
            throw unsupported(node, "each loop");
        }
        final IAST target = node.left.middle;
        final String item = variable("zpe_item_" + temporaryCounter++);
        open(forEachHeader(item, "zpe_items(" + expression(node.left.left) + ")"));
        if (target.type == 11) {
            line(variable(eachVariable(target.left)) + " = " + item + "[0]" + terminator());
            line(variable(eachVariable(target.middle)) + " = " + item + "[1]" + terminator());
        } else {
            line(variable(eachVariable(target)) + " = " + item + "[2]" + terminator());
        }
        sequence(node.middle);
        close();
    }

    private void tryStatement(final IAST node) {
        if (node.middle == null && !(node.value instanceof String)) {
            sequence(node.left);
            return;
        }
        final String exception = variable("zpe_error_" + temporaryCounter++);
        open(tryHeader());
        sequence(node.left);
        reopen(catchHeader(exception));
        if (node.value instanceof String catchVariable && !catchVariable.isEmpty()) {
            line(variable(name(catchVariable)) + " = zpe_caught(" + exception + ")" + terminator());
        }
        if (node.middle == null) {
            line(rethrow(exception));
        }
        sequence(node.middle);
        close();
    }

    /**
     * Fewer items than targets is an error; extra items are ignored; a map gives each target a
     * one-entry map.
     */
    private void destructure(final IAST node) {
        int count = 0;
        for (IAST target = node.left; target != null; target = target.next) {
            if (!isVariable(target)) {
                throw unsupported(target, "deconstructuring assignment target");
            }
            count++;
        }
        final String values = "zpe_values_" + temporaryCounter++;
        line(temporary(values, "zpe_destructure(" + expression(child(node.value)) + ", " + count + ")"));
        int index = 0;
        for (IAST target = node.left; target != null; target = target.next) {
            line(expression(target) + " = " + variable(values) + "[" + index++ + "]" + terminator());
        }
    }

    private String truthy(final IAST node) {
        return "zpe_truthy(" + expression(node) + ")";
    }

    private String expression(final IAST node) {
        if (node == null) {
            return nullLiteral();
        }
        switch (node.type) {
            case -27, 55, 56, 57, 58, 59, 60:
                return arithmetic(node);
            case -26:
                return "zpe_is_type(" + expression(node.left) + ", " + structureReference(node.id) + ")";
            case -15:
                return "zpe_type(" + expression(operand(node)) + ")";
            case -11:
                if (node.middle == null) {
                    throw unsupported(node, "cast");
                }
                return "zpe_cast(" + expression(node.left) + ", " + node.middle.type + ")";
            case -9, -8:
                return wrapper(node);
            case -6, 18:
                return expression(operand(node));
            case -4, -3, 19:
                return nullLiteral();
            case 3:
                return call(node);
            case 4, 87, 106, 111:
                if (objectFields.containsKey(variableName(node))) {
                    return fieldRead(objectFields.get(variableName(node)));
                }
                return variable(variableName(node));
            case 5, 6, 78, 79, 80:
                return String.valueOf(node.value);
            case 7:
                return booleanLiteral(Boolean.parseBoolean(String.valueOf(node.value)));
            case 8:
                return stringLiteral(node.value == null ? "" : String.valueOf(node.value));
            case 10:
                if (node.left != null) {
                    throw unsupported(node, "expression");
                }
                return listLiteral(arguments(child(node.value)));
            case 11:
                return mapLiteral(node);
            case 12:
                return anonymousFunction(node);
            case 13:
                return "zpe_empty(" + expression(operand(node)) + ")";
            case 14:
                return "zpe_is_set(" + expression(operand(node)) + ")";
            case 34, 40:
                return "zpe_eq(" + expression(node.left) + ", " + expression(node.middle) + ")";
            case 35, 41:
                return "zpe_not(zpe_eq(" + expression(node.left) + ", " + expression(node.middle) + "))";
            case 36:
                return "zpe_gt(" + expression(node.left) + ", " + expression(node.middle) + ")";
            case 37:
                return "zpe_lt(" + expression(node.left) + ", " + expression(node.middle) + ")";
            case 38:
                return "zpe_ge(" + expression(node.left) + ", " + expression(node.middle) + ")";
            case 39:
                return "zpe_le(" + expression(node.left) + ", " + expression(node.middle) + ")";
            case 42:
                return "(" + and(truthy(node.left), truthy(node.next)) + ")";
            case 43:
                return "(" + or(truthy(node.left), truthy(node.next)) + ")";
            case 44, 45, 46, 47: {
                // ++ and -- store the stepped variable; the postfix forms yield the value before it.
                if (!isVariable(node.left)) {
                    throw unsupported(node, "expression");
                }
                final String variable = expression(node.left);
                final String stored = assignment(variable, step(node, variable));
                return node.type == 44 || node.type == 46 ? array(List.of(variable, stored)) + "[0]" : stored;
            }
            case 65:
                return construct(node);
            case 66:
                return objectAccess(node);
            case 67:
                return method(node);
            case 70:
                return self();
            case 71:
                return "zpe_call(" + expression(node.left) + ", " + array(arguments(child(node.value))) + ")";
            case 73:
                return conditional(truthy(child(node.value)), expression(node.left), expression(node.middle));
            case 77:
                return concatenate(node);
            case 83: {
                final List<String> parameters = new ArrayList<>();
                parameters.add(name(node.id));
                if (node.left != null && node.left.id != null && !node.left.id.isEmpty()) {
                    parameters.add(name(node.left.id));
                }
                return lambdaOf(parameters, child(node.value));
            }
            case 86:
                return "zpe_not(" + expression(operand(node)) + ")";
            case 88:
                return "zpe_index(" + expression(node.left) + ", " + expression(child(node.value)) + ")";
            case 91:
                return "zpe_neg(" + expression(operand(node)) + ")";
            case 95:
                return "zpe_len(" + expression(operand(node)) + ")";
            case 101:
                return match(node);
            case 124:
                if (!functions.containsKey(name(node.id))) {
                    throw new IllegalArgumentException(transpilerLabel() + " does not yet provide the YASS function '"
                            + node.id + "'.");
                }
                return functionReference(functionSymbols.get(functions.get(name(node.id))));
            default:
                throw unsupported(node, "expression");
        }
    }

    /**
     * The operand of a unary node: in value (through a -6 envelope), else left, else middle.
     */
    private IAST operand(final IAST node) {
        IAST operand = child(node.value);
        if (operand != null && operand.type == -6) {
            operand = child(operand.value) != null ? child(operand.value) : operand.next;
        }
        if (operand == null) {
            operand = node.left != null ? node.left : node.middle;
        }
        return operand == null ? node.next : operand;
    }

    /**
     * An expression wrapper, with its ternary (73) or null-fallback (96) suffix.
     */
    private String wrapper(final IAST node) {
        final IAST root = operand(node);
        if (node.left != null && node.left.type == 73) {
            return conditional(truthy(root), expression(node.left.left), expression(node.left.middle));
        }
        if (node.left != null && node.left.type == 96) {
            return "zpe_coalesce(" + expression(root) + ", " + expression(node.left.left) + ")";
        }
        return expression(root);
    }

    private String structureReference(final String structure) {
        if (!structures.containsKey(structure)) {
            throw new IllegalArgumentException(transpilerLabel() + " cannot construct unknown structure '"
                    + structure + "'.");
        }
        return classReference(name(structure));
    }

    private String construct(final IAST node) {
        final String reference = structureReference(node.id);
        final List<String> values = arguments(child(node.value));
        return (structures.get(node.id).type == 110 ? "zpe_new_record(" : "zpe_new(") + reference + ", "
                + array(values) + ")";
    }

    /**
     * An anonymous function is accepted when its body is a single return of an expression, such
     * as the function a matcher compiles to.
     */
    private String anonymousFunction(final IAST node) {
        final IAST body = node.left;
        if (body == null || body.type != 84 || body.next != null || variadicParameter(node) != null) {
            throw new IllegalArgumentException(transpilerLabel()
                    + " anonymous functions currently support a single returned expression only.");
        }
        return lambdaOf(fixedParameterNames(node), body.left);
    }

    /**
     * An anonymous function of the named parameters, which hide the fields of the same names.
     */
    private String lambdaOf(final List<String> names, final IAST body) {
        final Map<String, String> fields = new HashMap<>(objectFields);
        objectFields.keySet().removeAll(names);
        final String text = expression(body);
        objectFields.putAll(fields);
        final List<String> parameters = new ArrayList<>();
        for (String parameter : names) {
            parameters.add(variable(parameter));
        }
        return lambda(parameters, text);
    }

    /**
     * The first key equal to the comparator gives its result, else the fallback, else null.
     */
    private String match(final IAST node) {
        final String comparator = expression(child(node.value));
        String result = node.middle != null && node.middle.left != null ? expression(node.middle.left) : nullLiteral();
        final List<IAST> branches = new ArrayList<>();
        for (IAST branch = node.left; branch != null; branch = branch.next) {
            branches.add(branch);
        }
        for (int i = branches.size() - 1; i >= 0; i--) {
            result = "(" + conditional("zpe_truthy(zpe_eq(" + comparator + ", "
                    + expression(branches.get(i).left) + "))", expression(branches.get(i).middle), result) + ")";
        }
        return result;
    }

    private String mapLiteral(final IAST node) {
        final List<String> entries = arguments(child(node.value));
        if (entries.size() % 2 != 0) {
            throw new IllegalArgumentException(transpilerLabel() + " received an incomplete map entry.");
        }
        final List<String> keys = new ArrayList<>();
        final List<String> values = new ArrayList<>();
        for (int i = 0; i < entries.size(); i += 2) {
            keys.add(entries.get(i));
            values.add(entries.get(i + 1));
        }
        return "zpe_map(" + array(keys) + ", " + array(values) + (node.middle != null ? ", " + booleanLiteral(true) : "") + ")";
    }

    /**
     * Resolution order is that of CTranspiler: Math statistics and is_native, static methods,
     * built-in functions, then user functions.
     */
    private String call(final IAST node) {
        final String id = name(node.id);
        final List<String> values = arguments(child(node.value));
        switch (id) {
            case "Math_range", "Math_mean", "Math_minimum", "Math_maximum", "Math_standard_deviation":
                return "zpe_math_stat(" + stringLiteral(id.substring(5)) + ", " + array(values) + ")";
            case "System_is_native", "ZPE_is_native":
                return booleanLiteral(false);
            default:
                break;
        }
        final IAST owner = staticMethods.get(node.id);
        if (owner != null) {
            return staticCall(name(owner.id), name(node.id.substring(node.id.lastIndexOf('~') + 1)), values);
        }
        final int[] arity = BUILT_INS.get(id);
        if (arity != null) {
            if (values.size() < arity[0] || values.size() > arity[1]) {
                throw new IllegalArgumentException(node.id + " expects "
                        + (arity[0] == arity[1] ? Integer.toString(arity[0]) : arity[0] + " to " + arity[1])
                        + " arguments.");
            }
            while (values.size() < arity[1]) {
                values.add(nullLiteral());
            }
            return BUILT_IN_ALIASES.getOrDefault(id, "zpe_" + id) + "(" + String.join(", ", values) + ")";
        }
        final IAST target = functions.get(id);
        if (target != null) {
            return callUser(target, values);
        }
        throw new IllegalArgumentException(transpilerLabel() + " does not yet provide the YASS function '"
                + node.id + "'.");
    }

    /**
     * Fixed parameters are filled by position and padded with null; surplus arguments go to the
     * variadic parameter, or are dropped when there is none.
     */
    private String callUser(final IAST function, final List<String> values) {
        final List<String> passed = new ArrayList<>();
        final int fixed = fixedParameterNames(function).size();
        for (int i = 0; i < fixed; i++) {
            passed.add(i < values.size() ? values.get(i) : nullLiteral());
        }
        if (variadicParameter(function) != null && values.size() > fixed) {
            passed.addAll(values.subList(fixed, values.size()));
        }
        return "fn_" + functionSymbols.get(function) + "(" + String.join(", ", passed) + ")";
    }

    /**
     * A method call goes to the object's method; on a list, map or string, size, length, clear,
     * put, append and get are the runtime's container methods.
     */
    private String method(final IAST node) {
        final IAST member = child(node.value);
        if (member == null || member.type != 3) {
            if (member != null && (member.type == 4 || member.type == 111)) {
                return "zpe_get_field(" + expression(node.left) + ", " + stringLiteral(fieldName(member.id)) + ")";
            }
            throw unsupported(node, "method call");
        }
        return methodCall(expression(node.left), member.id, arguments(child(member.value)));
    }

    private String methodCall(final String receiver, final String methodName, final List<String> values) {
        return "zpe_call_method(" + receiver + ", " + stringLiteral(name(methodName)) + ", " + array(values) + ")";
    }

    /**
     * The two shapes of CTranspiler: the member in value with the receiver in middle, or the
     * member in middle with the receiver in left or value. Members are fields, method calls and
     * indexed fields; super-&gt;m() calls the parent's method.
     */
    private String objectAccess(final IAST node) {
        IAST member = child(node.value);
        IAST receiverNode = node.middle;
        if (member == null) {
            member = node.middle;
            receiverNode = node.left;
        }
        if (member == null) {
            throw unsupported(node, "object access");
        }
        final String receiver = expression(receiverNode);
        if (member.type == 4 || member.type == 111) {
            final String field = "zpe_get_field(" + receiver + ", " + stringLiteral(fieldName(member.id)) + ")";
            if (member.next != null && member.next.type == 3) {
                return methodCall(field, member.next.id, arguments(child(member.next.value)));
            }
            return field;
        }
        if (member.type == 3) {
            final List<String> values = arguments(child(member.value));
            if (receiverNode != null && receiverNode.type == 70 && "super".equals(receiverNode.id)) {
                if (methodOwner == null || parentOf(methodOwner) == null) {
                    throw new IllegalArgumentException(transpilerLabel() + " could not resolve super method '"
                            + member.id + "'.");
                }
                return superCall(name(member.id), values);
            }
            return methodCall(receiver, member.id, values);
        }
        if (member.type == 88) {
            final String indexed = member.left != null && isVariable(member.left)
                    ? "zpe_get_field(" + receiver + ", " + stringLiteral(fieldName(member.left.id)) + ")" : receiver;
            return "zpe_index(" + indexed + ", " + expression(child(member.value)) + ")";
        }
        throw unsupported(member, "object member");
    }

    /**
     * Arithmetic chains are folded by precedence, power first, then multiplication, division,
     * floor division and modulo, then addition and subtraction, left to right within a level.
     */
    private String arithmetic(final IAST node) {
        final List<String> values = new ArrayList<>();
        final List<Byte> operators = new ArrayList<>();
        IAST current = node;
        values.add(expression(current.left));
        while (isArithmeticOperator(current)) {
            operators.add(current.type);
            final IAST following = current.next;
            if (following == null) {
                values.add(nullLiteral());
            } else if (isArithmeticOperator(following)) {
                values.add(expression(following.left));
            } else {
                values.add(expression(following));
            }
            current = following;
        }
        for (int precedence = 3; precedence >= 1; precedence--) {
            for (int i = 0; i < operators.size();) {
                if (precedence(operators.get(i)) == precedence) {
                    values.set(i, arithmeticHelper(operators.remove(i)) + "(" + values.get(i) + ", "
                            + values.remove(i + 1) + ")");
                } else {
                    i++;
                }
            }
        }
        return values.get(0);
    }

    private boolean isArithmeticOperator(final IAST node) {
        return node != null && (node.type == 55 || node.type == 56 || node.type == 57 || node.type == 58
                || node.type == 59 || node.type == 60 || node.type == -27);
    }

    private int precedence(final byte type) {
        return type == 60 ? 3 : type == 55 || type == 57 ? 1 : 2;
    }

    private String arithmeticHelper(final byte type) {
        return switch (type) {
            case 55 -> "zpe_add";
            case 57 -> "zpe_sub";
            case 56 -> "zpe_mul";
            case 58 -> "zpe_div";
            case -27 -> "zpe_fdiv";
            case 59 -> "zpe_mod";
            default -> "zpe_pow";
        };
    }

    /**
     * A right-nested chain of concatenations becomes one zpe_concat call.
     */
    private String concatenate(final IAST node) {
        final List<String> values = new ArrayList<>();
        IAST current = node;
        values.add(expression(current.left));
        while (current != null && current.type == 77) {
            final IAST following = current.next;
            if (following == null) {
                values.add(nullLiteral());
                break;
            }
            if (following.type != 77) {
                values.add(expression(following));
                break;
            }
            values.add(expression(following.left));
            current = following;
        }
        return "zpe_concat(" + array(values) + ")";
    }

    /**
     * Argument chains skip the -6, -5, 19 and -1 header nodes.
     */
    private List<String> arguments(final IAST node) {
        final List<String> values = new ArrayList<>();
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == -6 && child(current.value) != null) {
                values.addAll(arguments(child(current.value)));
            } else if (current.type != -6 && current.type != -5 && current.type != 19 && current.type != -1) {
                values.add(expression(current));
            }
        }
        return values;
    }

    private List<String> fixedParameterNames(final IAST function) {
        final List<String> names = new ArrayList<>();
        for (IAST current = child(function.value); current != null; current = current.next) {
            if (current.type == -7 || current.type == -5) {
                continue;
            }
            final IAST parameter = current.type == -13 ? current.left
                    : (current.type == 16 || current.type == 105) ? current.middle : current;
            if (parameter != null && parameter.id != null && !parameter.id.isEmpty()) {
                names.add(name(parameter.id));
            }
        }
        return names;
    }

    private String variadicParameter(final IAST function) {
        for (IAST current = child(function.value); current != null; current = current.next) {
            if (current.type == -7) {
                return name(current.id);
            }
        }
        return null;
    }

    private boolean isVariable(final IAST node) {
        return node.type == 4 || node.type == 87 || node.type == 106 || node.type == 111;
    }

    private String variableName(final IAST node) {
        if (node.id != null && !node.id.isEmpty()) {
            return name(node.id);
        }
        if (node.value instanceof String secondaryName && !secondaryName.isEmpty()) {
            return name(secondaryName);
        }
        return "anonymous";
    }

    private String eachVariable(final IAST node) {
        if (node == null) {
            return "anonymous";
        }
        return name(node.id != null && !node.id.isEmpty() ? node.id : String.valueOf(node.value));
    }

    /**
     * Maps a YASS identifier to one of the target: $total becomes total, Math::PI becomes PI,
     * Math~f becomes Math_f, and a reserved word gets the zpe_var_ prefix.
     */
    protected String name(final String id) {
        if (id == null || id.isEmpty()) {
            return "anonymous";
        }
        String result = id.startsWith("$") ? id.substring(1) : id;
        final int module = result.lastIndexOf("::");
        if (module >= 0) {
            result = result.substring(module + 2);
        }
        result = result.replaceAll("[^A-Za-z0-9_]", "_");
        if (Character.isDigit(result.charAt(0))) {
            result = "_" + result;
        }
        return reservedWords().contains(result) ? "zpe_var_" + result : result;
    }

    /**
     * Field names are kept without a leading $, so $this->$x and $this->x name the same field.
     */
    private String fieldName(final String id) {
        return id != null && id.startsWith("$") ? id.substring(1) : String.valueOf(id);
    }

    /**
     * A double-quoted literal with backslash escapes, as JavaScript and Python read it; other
     * control characters become \\uXXXX.
     */
    protected static String doubleQuoted(final String value) {
        final StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.append('"').toString();
    }

    private IAST child(final Object value) {
        return value instanceof IAST ? (IAST) value : null;
    }

    private IllegalArgumentException unsupported(final IAST node, final String context) {
        return new IllegalArgumentException(transpilerLabel() + " does not yet support "
                + new YASSByteCodes().symbolToString(node.type) + " as a " + context + ".");
    }

    /**
     * Writes one line at the current indentation.
     */
    protected void line(final String text) {
        output.append(indentText()).append(text).append('\n');
    }

    /**
     * The indentation of the line being written, four spaces a level.
     */
    protected String indentText() {
        return "    ".repeat(Math.max(0, indentation));
    }

    private void open(final String header) {
        line(header + blockOpener());
        indentation++;
        blockStarts.add(output.length());
    }

    /**
     * Ends the body of a block and starts the next part of the same statement (else, catch).
     */
    private void reopen(final String header) {
        fillEmptyBody();
        indentation--;
        final String closer = blockCloser();
        line((closer == null ? "" : closer + " ") + header + blockOpener());
        indentation++;
        blockStarts.add(output.length());
    }

    private void close() {
        fillEmptyBody();
        indentation--;
        if (blockCloser() != null) {
            line(blockCloser());
        }
    }

    private void fillEmptyBody() {
        final int start = blockStarts.remove(blockStarts.size() - 1);
        if (output.length() == start && emptyStatement() != null) {
            line(emptyStatement());
        }
    }
}
