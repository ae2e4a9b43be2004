/*
 * Turns a compiled tree of IAST nodes, linked through left, middle, value and next, into one C
 * source text that carries its own runtime. transpile clears all per-run state, then runs
 * collection passes that fill the maps of functions, structures, globals, captures, numeric-only
 * functions, matchers and native plugins. It then emits the runtime, global storage, prototypes,
 * bodies, class tables and main in an order that declares every C name before it is used.
 * appendStatement and expression produce body text and share context fields such as indentation,
 * currentGlobalVariables, objectFields and openFrames. Any unhandled node raises
 * IllegalArgumentException. Because this state lives on the instance, one instance must not
 * transpile two programs at once.
 */
package solnotra.zpe.transpilers;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.YASSByteCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Emits a freestanding C program from compiled YASS.
 *
 * <p>The generated runtime contains the complete language support layer
 * rather than depending on any external ZenC library. Memory blocks are
 * retained until process exit: this avoids releasing values that are reachable
 * through lists, maps or object fields. The compiler reports an explicit
 * diagnostic for AST nodes outside this executable subset.</p>
 */
public final class CTranspiler {

    /**
     * Function nodes keyed by C symbol. collectFunctions stores each node under its
     * module-qualified symbol and, if that key is still free, under its bare name too, so one node
     * can appear twice. Every emission loop therefore wraps values() in a LinkedHashSet, which
     * writes each function once and in discovery order.
     */
    private final Map<String, IAST> functions = new LinkedHashMap<>();
    /**
     * Identity map from a function node to the qualified symbol that follows zpe_fn_ or zpe_num_.
     * A lookup for a node that is missing here falls back to name(function.id).
     */
    private final Map<IAST, String> functionSymbols = new IdentityHashMap<>();
    /**
     * Structure nodes, records included, keyed by their module path joined with ::, for example
     * Geo::Point. Key order fixes the order of the field initializers and of the class tables in
     * the output.
     */
    private final Map<String, IAST> structures = new LinkedHashMap<>();
    /**
     * The structures of type 110. expression builds these with zpe_record_construct, which fills
     * fields by position, instead of zpe_object_construct.
     */
    private final Map<String, IAST> records = new LinkedHashMap<>();
    /**
     * Every type 12 or 112 member of a structure, mapped to its owner's qualified name. Each entry
     * yields one zpe_method_Owner__name prototype and one body.
     */
    private final Map<IAST, String> methodOwners = new IdentityHashMap<>();
    /**
     * Type 112 members keyed as owner~id. call() looks up a call's raw id here before it tries any
     * built-in, and a hit is called directly with zpe_null() in place of self.
     */
    private final Map<String, IAST> staticMethods = new LinkedHashMap<>();
    /**
     * For each function, the names it reads but neither takes as parameters, assigns, nor treats
     * as globals. These become extra trailing C parameters, and every call site passes the
     * caller's variables of the same names.
     */
    private final Map<IAST, List<String>> functionCaptures = new IdentityHashMap<>();
    /**
     * Every name that gets static storage named zpe_global_ plus the name: top-level assignment
     * targets, published globals, and globals declared inside functions or methods.
     */
    private final Set<String> globalVariables = new LinkedHashSet<>();
    /**
     * Names declared by top-level type 114 nodes. Every function and method body resolves these to
     * static storage, not only main.
     */
    private final Set<String> publishedGlobalVariables = new LinkedHashSet<>();
    /**
     * For each function, the names its body resolves to zpe_global_ storage: the published ones
     * plus any that type 114 nodes inside it declare.
     */
    private final Map<IAST, Set<String>> functionGlobals = new IdentityHashMap<>();
    /**
     * Functions that are also written as zpe_num_ C functions over plain doubles. Their zpe_fn_
     * body only converts the arguments and forwards the call.
     */
    private final Set<IAST> numericFunctions = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Reusable matcher nodes mapped to the number N of their zpe_matcher_N C function, assigned in
     * discovery order from 0.
     */
    private final Map<IAST, Integer> matchers = new IdentityHashMap<>();
    /**
     * Plugin ids taken from type 82 nodes, in first-seen order. When this is empty, no plugin
     * bridge is emitted.
     */
    private final Set<String> nativePlugins = new LinkedHashSet<>();
    /**
     * Maps a variable name to a native type id, for variables assigned a construct that a plugin
     * serves; method calls on such a variable go to zpe_native_invoke. The key is the bare name
     * across the whole program, not per scope.
     */
    private final Map<String, String> nativeVariableTypes = new HashMap<>();
    /**
     * Current nesting depth; indent() writes two spaces per level.
     */
    private int indentation;
    /**
     * Locals of the body being emitted. It is reassigned for each body, and emitMethod reads it to
     * seed the locals that share a field's name.
     */
    private Set<String> declaredVariables;
    /**
     * The names variable() rewrites to zpe_global_ storage. Each body sets it and restores it
     * afterwards, so it is empty outside main, functions and methods.
     */
    private Set<String> currentGlobalVariables = Collections.emptySet();
    /**
     * Suffix counter for generated C temporaries and frame names. It is reset only at the start of
     * transpile, so every suffix is unique in the output and nested blocks never reuse one
     * another's temporary names.
     */
    private int temporaryCounter;
    /**
     * Qualified owner of the method being emitted, used to resolve super calls; null outside
     * methods.
     */
    private String currentMethodOwner;
    /**
     * The fields that a bare name reads in the method being emitted, by C name: those of its class
     * and its parents that no parameter or local hides.
     */
    private final Map<String, String> objectFields = new LinkedHashMap<>();
    /**
     * Frames of the try bodies enclosing the statement being emitted, outermost first.
     */
    private final List<String> openFrames = new ArrayList<>();
    /**
     * How many of openFrames were already open when the innermost loop began.
     */
    private int loopFrames;

    /**
     * Renders source as one complete C11 translation unit.
     *
     * @param code compiled YASS linked list
     * @param applicationName name shown in the generated banner
     * @return the C source
     * @throws IllegalArgumentException for unsupported bytecode
     */
    public String transpile(final IAST code, final String applicationName) {
        // Every collection is emptied and every counter zeroed first, so the same instance can
        // transpile another program and no symbol from an earlier run leaks into this output.
        functions.clear();
        functionSymbols.clear();
        structures.clear();
        records.clear();
        methodOwners.clear();
        staticMethods.clear();
        functionCaptures.clear();
        globalVariables.clear();
        publishedGlobalVariables.clear();
        functionGlobals.clear();
        numericFunctions.clear();
        matchers.clear();
        nativePlugins.clear();
        nativeVariableTypes.clear();
        indentation = 0;
        temporaryCounter = 0;
        openFrames.clear();
        loopFrames = 0;
        // The order of the passes matters. collectFunctions copies publishedGlobalVariables into
        // each function's global set, so the top-level globals must be known first.
        collectTopLevelGlobals(code);
        // This pass also fills functionCaptures, which isNumericFunction reads, so it must come
        // before discoverNumericFunctions.
        collectFunctions(code, "");
        // Must run before collectNativeVariableTypes, which treats a construct of any known
        // structure as not native.
        collectStructures(code, "");
        discoverNumericFunctions();
        // Each walk gets its own identity-based visited set. A node reachable along two links is
        // then handled once, and a cycle of links cannot make the walk loop.
        collectMatchers(code, Collections.newSetFromMap(new IdentityHashMap<>()));
        collectNativePlugins(code, Collections.newSetFromMap(new IdentityHashMap<>()));
        // Needs both structures and nativePlugins filled: a construct counts as native only when
        // no structure has that id and nativePluginForType finds a plugin for it.
        collectNativeVariableTypes(code, Collections.newSetFromMap(new IdentityHashMap<>()));

        final StringBuilder output = new StringBuilder();
        output.append("/* Generated by ZenC from ")
                .append(escapeComment(applicationName == null ? "YASS" : applicationName))
                .append(". */\n")
                .append("/* This file is self-contained C11 generated from compiled YASS. */\n")
                .append(runtimeSource())
                .append('\n')
                .append(nativePluginSource())
                .append('\n');

        output.append("/* Global storage -------------------------------------------------------- */\n");
        // C zero-initializes static storage, and ZPE_NULL is the first enumerator of zpe_kind, so
        // every global starts as null without an explicit initializer.
        for (String global : globalVariables) {
            output.append("static zpe_value zpe_global_").append(global).append(";\n");
        }
        if (!globalVariables.isEmpty()) {
            output.append('\n');
        }

        output.append("/* Forward declarations -------------------------------------------------- */\n");
        // functions holds some nodes under two keys, so the LinkedHashSet writes each prototype
        // once, in discovery order.
        for (IAST function : new LinkedHashSet<>(functions.values())) {
            output.append(functionPrototype(function)).append(";\n");
        }
        // Declared up front because each numeric function's zpe_fn_ wrapper calls its zpe_num_
        // counterpart.
        for (IAST function : numericFunctions) {
            output.append(numericPrototype(function)).append(";\n");
        }
        for (Map.Entry<IAST, String> method : methodOwners.entrySet()) {
            output.append(methodPrototype(method.getKey(), method.getValue())).append(";\n");
        }
        // These are tentative definitions. Method bodies, type checks and construct calls take
        // &zpe_class_X before emitClassMetadata writes the initialized definition, and C accepts a
        // later static definition of the same object.
        for (String structure : structures.keySet()) {
            output.append("static zpe_class zpe_class_").append(name(structure)).append(";\n");
        }
        if (!functions.isEmpty()) {
            output.append('\n');
        }

        output.append("/* Generated functions -------------------------------------------------- */\n");
        // Matchers get no prototype, so they are written before every body that may wrap one with
        // zpe_function.
        for (IAST matcher : matchers.keySet()) {
            output.append(emitMatcher(matcher)).append("\n\n");
        }
        for (IAST function : numericFunctions) {
            output.append(emitNumericFunction(function)).append("\n\n");
        }
        for (IAST function : new LinkedHashSet<>(functions.values())) {
            output.append(emitFunction(function)).append("\n\n");
        }
        if (!structures.isEmpty()) {
            output.append("/* Generated type initializers ------------------------------------------ */\n");
        }
        // Initializers come before the class tables because each table names zpe_init_X and no
        // prototype is emitted for it.
        for (Map.Entry<String, IAST> structure : structures.entrySet()) {
            output.append(emitFieldInitializer(structure.getKey(), structure.getValue())).append("\n\n");
        }
        if (!methodOwners.isEmpty()) {
            output.append("/* Generated methods ---------------------------------------------------- */\n");
        }
        for (Map.Entry<IAST, String> method : methodOwners.entrySet()) {
            output.append(emitMethod(method.getKey(), method.getValue())).append("\n\n");
        }
        if (!structures.isEmpty()) {
            output.append("/* Generated class metadata --------------------------------------------- */\n");
        }
        emitClassMetadata(output);

        output.append("/* Application entry point ------------------------------------------------ */\n")
                .append("int main(int argc, char **argv) {\n");
        // Top-level statements run inside main, with every global visible as static storage.
        indentation = 1;
        currentGlobalVariables = globalVariables;
        // Assignment targets anywhere in the top-level chain, including inside nested blocks and
        // loops, become locals of main, minus the names already made global. The walk skips the
        // bodies of type 12 nodes.
        declaredVariables = collectAssignedVariables(code);
        declaredVariables.removeAll(globalVariables);
        appendDeclarations(output, declaredVariables);
        emitTopLevel(code, output);
        // A user function called main runs after all top-level statements, with null for each
        // fixed parameter, an empty variadic tail and its captures. Its C name carries the zpe_fn_
        // prefix, so it does not clash with the C entry point.
        final IAST main = functions.get("main");
        if (main != null) {
            output.append(indent())
                    .append("zpe_value zpe_result = ")
                    .append(userFunctionCall(main, "main", List.of()))
                    .append(";\n")
                    .append(indent())
                    .append("(void)zpe_result;\n");
        }
        // The casts stop compilers from warning about unused parameters. main returns 0 here;
        // runtime failures end the process earlier through exit.
        output.append(indent()).append("(void)argc; (void)argv;\n")
                .append(indent()).append("return 0;\n")
                .append("}\n");
        // Reset so that code emitted after this call does not resolve names against main's
        // globals.
        currentGlobalVariables = Collections.emptySet();
        return output.toString();
    }

    /**
     * Walks the top-level chain and the bodies of -17 and -20 nodes. It skips type 12, 64, 110 and
     * -29 nodes, so assignments inside them stay local. An assignment to a variable makes that
     * name global, and so does a type 114 node, which also publishes the name to every function.
     * Example: a top-level x = 1 gives static zpe_global_x.
     */
    private void collectTopLevelGlobals(final IAST node) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == 12
                    || current.type == 64
                    || current.type == 110
                    || current.type == -29) {
                continue;
            }
            if (current.type == -17
                    || current.type == -20) {
                collectTopLevelGlobals(child(current.value));
            } else if (current.type == 114 && current.id != null) {
                final String global = name(current.id);
                globalVariables.add(global);
                publishedGlobalVariables.add(global);
            } else if ((current.type == 16
                    || current.type == 105)
                    && current.middle != null
                    && isVariable(current.middle)) {
                globalVariables.add(variableName(current.middle));
            }
        }
    }

    /**
     * Module bodies (-17) extend the prefix with the module id and ::, so Point inside module Geo
     * is keyed Geo::Point. name() later keeps only the text after the last ::, so the C symbols
     * built from such keys, such as zpe_class_Point, carry no module part.
     */
    private void collectStructures(final IAST node, final String modulePrefix) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == -17) {
                collectStructures(child(current.value), modulePrefix + current.id + "::");
            } else if (current.type == 64
                    || current.type == 110) {
                final String qualifiedName = modulePrefix + current.id;
                structures.put(qualifiedName, current);
                if (current.type == 110) {
                    records.put(qualifiedName, current);
                }
                // Only type 12 and 112 members are methods. Their declared globals join
                // globalVariables so that the static storage they read exists. Type 112 members
                // are also indexed as owner~id.
                for (IAST member = child(current.value); member != null; member = member.next) {
                    if (member.type == 12
                            || member.type == 112) {
                        methodOwners.put(member, qualifiedName);
                        globalVariables.addAll(declaredGlobals(member.left));
                        if (member.type == 112) {
                            staticMethods.put(qualifiedName + "~" + member.id, member);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers every type 12 node in the chain, including those nested in function bodies and
     * module bodies. A module body (-17) adds the module id and ~ to the prefix, so f in module M
     * gets the symbol name("M~f") = M_f, plus the bare key f if no f was seen before. A -20 body
     * adds nothing to the prefix.
     */
    private void collectFunctions(final IAST node, final String modulePrefix) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == 12) {
                final String symbol = name(modulePrefix + current.id);
                functions.put(symbol, current);
                // Calls resolve through name(node.id), which drops any :: qualifier, so they reach
                // the first function registered under that bare name.
                functions.putIfAbsent(name(current.id), current);
                functionSymbols.put(current, symbol);
                // Inside a function, only the published top-level globals and the globals it
                // declares itself are globals; other top-level variables are not.
                final Set<String> globals = new LinkedHashSet<>(publishedGlobalVariables);
                globals.addAll(declaredGlobals(current.left));
                functionGlobals.put(current, globals);
                globalVariables.addAll(globals);
                // Captures are computed after functionGlobals holds this entry, because
                // capturedVariables subtracts it.
                functionCaptures.put(current, capturedVariables(current));
                // Nested functions are registered with the same module prefix.
                collectFunctions(current.left, modulePrefix);
            } else if (current.type == -17) {
                collectFunctions(child(current.value), modulePrefix + current.id + "~");
            } else if (current.type == -20) {
                collectFunctions(child(current.value), modulePrefix);
            }
        }
    }

    /**
     * Finds the free names of a body: every referenced variable minus the parameters, this
     * function's globals and anything the body assigns. Example: a body that reads a and b and
     * assigns c, with parameter a, captures [b]. Both walks skip the bodies of nested type 12
     * nodes. The list keeps first-reference order, which fixes the order of the extra C
     * parameters.
     */
    private List<String> capturedVariables(final IAST function) {
        final LinkedHashSet<String> referenced = new LinkedHashSet<>();
        collectReferencedVariables(function.left, referenced);
        referenced.removeAll(parameterNames(function));
        referenced.removeAll(functionGlobals.getOrDefault(function, Collections.emptySet()));

        final LinkedHashSet<String> locals = new LinkedHashSet<>();
        collectAssignmentTargets(function.left, locals, Collections.newSetFromMap(new IdentityHashMap<>()));
        referenced.removeAll(locals);
        return new ArrayList<>(referenced);
    }

    private Set<String> declaredGlobals(final IAST node) {
        final LinkedHashSet<String> globals = new LinkedHashSet<>();
        collectDeclaredGlobals(node, globals, Collections.newSetFromMap(new IdentityHashMap<>()));
        return globals;
    }

    /**
     * Depth-first walk over left, middle, value and next that collects the ids of type 114 nodes.
     * At a type 12 node it returns at once, so neither that node's body nor the nodes chained
     * after it are scanned.
     */
    private void collectDeclaredGlobals(final IAST node, final Set<String> output, final Set<IAST> visited) {
        if (node == null || !visited.add(node)) {
            return;
        }
        if (node.type == 12) {
            return;
        }
        if (node.type == 114 && node.id != null) {
            output.add(name(node.id));
        }
        collectDeclaredGlobals(node.left, output, visited);
        collectDeclaredGlobals(node.middle, output, visited);
        collectDeclaredGlobals(child(node.value), output, visited);
        collectDeclaredGlobals(node.next, output, visited);
    }

    /**
     * Collects every name the code stores into: plain assignment targets (16, 105), deconstruction
     * targets (89), the catch variable a type 75 node keeps as its string value, and the loop
     * variables of each loops (61), both key and value when the target is a type 11 pair. A type
     * 12 node is skipped, but its next link is followed, so statements after a nested function
     * still count.
     */
    private void collectAssignmentTargets(final IAST node, final Set<String> output, final Set<IAST> visited) {
        if (node == null || !visited.add(node)) {
            return;
        }
        if (node.type == 12) {
            collectAssignmentTargets(node.next, output, visited);
            return;
        }
        if ((node.type == 16 || node.type == 105)
                && node.middle != null && isVariable(node.middle)) {
            output.add(variableName(node.middle));
        }
        if (node.type == 89) {
            for (IAST target = node.left; target != null; target = target.next) {
                if (isVariable(target)) {
                    output.add(variableName(target));
                }
            }
        }
        if (node.type == 75
                && node.value instanceof final String catchVariable
                && !catchVariable.isEmpty()) {
            output.add(name(catchVariable));
        }
        if (node.type == 61 && node.left != null) {
            final IAST target = node.left.middle;
            if (target != null && target.type == 11) {
                output.add(eachVariable(target.left));
                output.add(eachVariable(target.middle));
            } else if (target != null) {
                output.add(eachVariable(target));
            }
        }
        collectAssignmentTargets(node.left, output, visited);
        collectAssignmentTargets(node.middle, output, visited);
        collectAssignmentTargets(child(node.value), output, visited);
        collectAssignmentTargets(node.next, output, visited);
    }

    /**
     * Gathers every variable name read anywhere below node. Nested type 12 nodes are skipped, and
     * the walk continues past them.
     */
    private void collectReferencedVariables(final IAST node, final Set<String> output) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == 12) {
                continue;
            }
            if (current.type == 66) {
                collectReferencedVariables(current.left, output);
                // In a member access only the receiver and the arguments of a called member are scanned.
                final IAST member = current.middle != null ? current.middle : child(current.value);
                if (member != null && member.type == 3) {
                    collectReferencedVariables(child(member.value), output);
                }
                continue;
            }
            if (isVariable(current)) {
                output.add(variableName(current));
            }
            collectReferencedVariables(current.left, output);
            collectReferencedVariables(current.middle, output);
            if (current.value instanceof IAST) {
                collectReferencedVariables((IAST) current.value, output);
            }
        }
    }

    /**
     * Skips the type 82 plugin nodes, functions, structures and -29, -32 and -33 nodes, which are
     * emitted elsewhere or not at all. It flattens -17 and -20 bodies so that their statements run
     * in main in source order.
     */
    private void emitTopLevel(final IAST node, final StringBuilder output) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == 82
                    || current.type == 12
                    || current.type == 64
                    || current.type == 110
                    || current.type == -29
                    || current.type == -32
                    || current.type == -33) {
                continue;
            }
            if (current.type == -17
                    || current.type == -20) {
                emitTopLevel(child(current.value), output);
            } else {
                appendStatement(output, current);
            }
        }
    }

    /**
     * Parameter order is the fixed parameters, then the variadic pair size_t zpe_argc and
     * zpe_value *zpe_argv, then the captures; userFunctionCall builds its arguments in the same
     * order. Example: f(a, ...rest) capturing t gives static zpe_value zpe_fn_f(zpe_value a,
     * size_t zpe_argc, zpe_value *zpe_argv, zpe_value t). With no parameters at all the list is
     * (void).
     */
    private String functionPrototype(final IAST function) {
        final List<String> parameters = fixedParameterNames(function);
        final StringBuilder output = new StringBuilder("static zpe_value zpe_fn_")
                .append(functionSymbols.getOrDefault(function, name(function.id)))
                .append('(');
        final List<String> allParameters = new ArrayList<>(parameters);
        if (variadicParameter(function) != null) {
            allParameters.add("size_t zpe_argc");
            allParameters.add("zpe_value *zpe_argv");
        }
        allParameters.addAll(functionCaptures.getOrDefault(function, List.of()));
        if (allParameters.isEmpty()) {
            return output.append("void)").toString();
        }
        for (int i = 0; i < allParameters.size(); i++) {
            if (i > 0) {
                output.append(", ");
            }
            final String parameter = allParameters.get(i);
            // Entries that already carry a C type are kept as they are; plain names get zpe_value.
            // A sanitized name cannot contain a space, so no parameter name can match these
            // prefixes.
            output.append(parameter.startsWith("size_t ") || parameter.startsWith("zpe_value *")
                    ? parameter : "zpe_value " + parameter);
        }
        return output.append(')').toString();
    }

    private void discoverNumericFunctions() {
        for (final IAST function : new LinkedHashSet<>(functions.values())) {
            if (isNumericFunction(function)) {
                numericFunctions.add(function);
            }
        }
    }

    /**
     * A function qualifies only with all of the following: exactly one declared return type, equal
     * to 120 (the code parameterTypePredicate maps to ZPE_NUMBER); no variadic parameter; no
     * captures; every parameter a -13 node typed 120; and a body of supported returns and ifs.
     * Example: a function of two such parameters whose body returns their sum qualifies, and one
     * extra print statement disqualifies it.
     */
    private boolean isNumericFunction(final IAST function) {
        final byte[] returns = function.getReturnTypes();
        if (returns == null || returns.length != 1
                || returns[0] != 120
                || variadicParameter(function) != null
                || !functionCaptures.getOrDefault(function, List.of()).isEmpty()) {
            return false;
        }
        // An untyped parameter or a default-value parameter ends the check with false. An empty
        // parameter list passes.
        for (IAST parameter = child(function.value); parameter != null; parameter = parameter.next) {
            if (parameter.type != -13
                    || parameter.middle == null
                    || parameter.middle.type != 120) {
                return false;
            }
        }
        return numericStatementsSupported(function.left, function);
    }

    /**
     * Accepts only statements that numericExpression can render: 84 nodes whose left expression is
     * supported, and 21 nodes with a supported condition, a supported body, and branches of type
     * 23, each with a condition, or type 22. Any other statement rejects the whole function, and a
     * null chain passes.
     */
    private boolean numericStatementsSupported(final IAST node, final IAST function) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == 84) {
                if (!numericExpressionSupported(current.left, function)) {
                    return false;
                }
            } else if (current.type == 21) {
                if (!numericExpressionSupported(child(current.value), function)
                        || !numericStatementsSupported(current.left, function)) {
                    return false;
                }
                for (IAST branch = current.middle; branch != null; branch = branch.next) {
                    if ((branch.type != 23 && branch.type != 22)
                            || (branch.type == 23
                            && !numericExpressionSupported(child(branch.value), function))
                            || !numericStatementsSupported(branch.left, function)) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
        return true;
    }

    private boolean numericExpressionSupported(final IAST node, final IAST function) {
        // A missing operand rejects the function.
        if (node == null) {
            return false;
        }
        switch (node.type) {
            // Wrapper nodes are unwrapped in the same order numericExpression and expression use:
            // value, then left or middle, then next.
            case -9, -8, -6, 18:
                {
                    IAST wrapped = child(node.value);
                    if (wrapped == null) {
                        wrapped = node.left != null ? node.left : node.middle;
                    }
                    if (wrapped == null) {
                        wrapped = node.next;
                    }
                    return numericExpressionSupported(wrapped, function);
                }
            case 3:
                // A call qualifies only as a self-call, so numericExpression can always name this
                // function's own zpe_num_. -6 arguments are skipped, as numericExpression drops
                // them too.
                if (functions.get(name(node.id)) != function) {
                    return false;
                }
                for (IAST argument = child(node.value); argument != null; argument = argument.next) {
                    if (argument.type != -6
                            && !numericExpressionSupported(argument, function)) {
                        return false;
                    }
                }
                return true;
            // Variables of types 4, 87 and 106 and the number literal types pass. Type 111
            // variables are not in the list, so they reject the function.
            case 4, 5, 6, 78, 79, 80, 87, 106:
                return true;
            case 34, 35, 36, 37, 38, 39, 55, 56, 57, 58:
                // The comparisons and the four operators numericOperator knows. The right operand
                // is next when present, else middle.
                return numericExpressionSupported(node.left, function)
                        && numericExpressionSupported(node.next != null ? node.next : node.middle, function);
            case 86, 91:
                // The -x (91) and !x (86) forms take their operand from value, else from left.
                return numericExpressionSupported(child(node.value) != null ? child(node.value) : node.left,
                        function);
            default:
                return false;
        }
    }

    /**
     * Same naming scheme as functionPrototype, but with zpe_num_ and double parameters, for
     * example static double zpe_num_f(double a, double b).
     */
    private String numericPrototype(final IAST function) {
        final List<String> parameters = fixedParameterNames(function);
        final StringBuilder output = new StringBuilder("static double zpe_num_")
                .append(functionSymbols.getOrDefault(function, name(function.id)))
                .append('(');
        if (parameters.isEmpty()) {
            return output.append("void)").toString();
        }
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                output.append(", ");
            }
            output.append("double ").append(parameters.get(i));
        }
        return output.append(')').toString();
    }

    private String emitNumericFunction(final IAST function) {
        final StringBuilder output = new StringBuilder(numericPrototype(function)).append(" {\n");
        indentation = 1;
        emitNumericStatements(function.left, function, output);
        // A path that ends without a return yields 0.0.
        output.append(indent()).append("return 0.0;\n")
                .append('}');
        return output.toString();
    }

    /**
     * Mirrors emitIf, but with raw double conditions. C treats any nonzero double, NaN included,
     * as true, which matches what zpe_truthy does with a number.
     */
    private void emitNumericStatements(final IAST node, final IAST function, final StringBuilder output) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == 84) {
                output.append(indent())
                        .append("return ")
                        .append(numericExpression(current.left, function))
                        .append(";\n");
            } else if (current.type == 21) {
                output.append(indent())
                        .append("if (")
                        .append(numericExpression(child(current.value), function))
                        .append(") {\n");
                indentation++;
                emitNumericStatements(current.left, function, output);
                indentation--;
                output.append(indent()).append('}');
                for (IAST branch = current.middle; branch != null; branch = branch.next) {
                    if (branch.type == 23) {
                        output.append(" else if (")
                                .append(numericExpression(child(branch.value), function))
                                .append(") {\n");
                    } else {
                        output.append(" else {\n");
                    }
                    indentation++;
                    emitNumericStatements(branch.left, function, output);
                    indentation--;
                    output.append(indent()).append('}');
                }
                output.append('\n');
            }
        }
    }

    /**
     * Renders an expression that numericExpressionSupported has accepted as plain C double
     * arithmetic. Comparisons and ! yield the int 0 or 1, which C converts to 0.0 or 1.0 when the
     * value is used as a double, so (a < b) + 1 gives 2.0 when a is below b.
     */
    private String numericExpression(final IAST node, final IAST function) {
        if (node == null) {
            return "0.0";
        }
        if (node.type == -9
                || node.type == -8
                || node.type == 18
                || node.type == -6) {
            IAST wrapped = child(node.value);
            if (wrapped == null) {
                wrapped = node.left != null ? node.left : node.middle;
            }
            if (wrapped == null) {
                wrapped = node.next;
            }
            return numericExpression(wrapped, function);
        }
        if (isVariable(node)) {
            // Numeric functions have no captures, and currentGlobalVariables and objectFields are
            // both empty while these bodies are written, so variable() returns the bare parameter
            // name.
            return variable(node);
        }
        if (node.type == 5
                || node.type == 6
                || node.type == 78
                || node.type == 79
                || node.type == 80) {
            // The literal's value text is copied as is; it is the same text that expression places
            // inside zpe_number.
            return String.valueOf(node.value);
        }
        if (node.type == 91) {
            return "(-" + numericExpression(child(node.value) != null ? child(node.value) : node.left, function)
                    + ")";
        }
        if (node.type == 86) {
            return "(!" + numericExpression(child(node.value) != null ? child(node.value) : node.left, function)
                    + ")";
        }
        if (node.type == 3) {
            final List<String> arguments = new ArrayList<>();
            for (IAST argument = child(node.value); argument != null; argument = argument.next) {
                if (argument.type != -6) {
                    arguments.add(numericExpression(argument, function));
                }
            }
            // Only self-calls reach this point, so the target is always this function's own
            // zpe_num_.
            return "zpe_num_" + functionSymbols.get(function) + "(" + String.join(", ", arguments) + ")";
        }
        // Only the comparison and arithmetic codes remain here. Each is written fully
        // parenthesised, so C precedence never regroups the operands.
        final String operator = numericOperator(node.type);
        final IAST right = node.next != null ? node.next : node.middle;
        return "(" + numericExpression(node.left, function) + " " + operator + " "
                + numericExpression(right, function) + ")";
    }

    /**
     * Maps the ten accepted binary codes. An unmatched code falls through to <=, which is what 39
     * needs; numericExpressionSupported lets no other code reach here.
     */
    private String numericOperator(final byte type) {
        if (type == 55) {
            return "+";
        }
        if (type == 57) {
            return "-";
        }
        if (type == 56) {
            return "*";
        }
        if (type == 58) {
            return "/";
        }
        if (type == 34) {
            return "==";
        }
        if (type == 35) {
            return "!=";
        }
        if (type == 36) {
            return ">";
        }
        if (type == 38) {
            return ">=";
        }
        if (type == 37) {
            return "<";
        }
        return "<=";
    }

    private String emitFunction(final IAST function) {
        final StringBuilder output = new StringBuilder(functionPrototype(function)).append(" {\n");
        indentation = 1;
        // The global set is swapped for this function's own and restored on both exits, so nothing
        // leaks into whatever is emitted next.
        final Set<String> previousGlobals = currentGlobalVariables;
        currentGlobalVariables = functionGlobals.getOrDefault(function, Collections.emptySet());
        // A numeric function's generic entry only converts, calls and boxes: f(a, b) becomes
        // return zpe_number(zpe_num_f(zpe_as_number(a), zpe_as_number(b))). zpe_as_number turns a
        // boolean into 1 or 0 and every other non-number into 0, and no zpe_require_type check is
        // written on this path.
        if (numericFunctions.contains(function)) {
            final List<String> parameters = fixedParameterNames(function);
            final ArrayList<String> arguments = new ArrayList<>();
            for (final String parameter : parameters) {
                arguments.add("zpe_as_number(" + parameter + ")");
            }
            output.append(indent())
                    .append("return zpe_number(zpe_num_")
                    .append(functionSymbols.get(function))
                    .append("(")
                    .append(String.join(", ", arguments))
                    .append("));\n")
                    .append('}');
            currentGlobalVariables = previousGlobals;
            return output.toString();
        }
        // Locals are everything the body assigns, except parameters and captures, which already
        // exist as C parameters.
        declaredVariables = collectAssignedVariables(function.left);
        declaredVariables.removeAll(parameterNames(function));
        declaredVariables.removeAll(functionCaptures.getOrDefault(function, List.of()));
        // Declarations, then parameter checks, then the variadic list, all ahead of the body, so
        // every name is in scope wherever the body uses it.
        appendDeclarations(output, declaredVariables);
        emitParameterChecks(function, output);
        final String variadic = variadicParameter(function);
        // The variadic tail becomes a fresh list copied from zpe_argv. An empty tail, with argc 0
        // and argv NULL, gives an empty list.
        if (variadic != null) {
            output.append(indent())
                    .append("zpe_value ")
                    .append(variadic)
                    .append(" = zpe_list_of(zpe_argc, zpe_argv);\n");
        }
        emitSequence(function.left, output);
        // Falling off the end of the body returns null.
        output.append(indent()).append("return zpe_null();\n")
                .append("}\n");
        currentGlobalVariables = previousGlobals;
        // trim drops the trailing newline because transpile appends its own blank line after each
        // body.
        return output.toString().trim();
    }

    /**
     * Every method, static or not, has the zpe_method shape (self, argc, argv), so it can sit in a
     * class table and be called either through zpe_call_method or directly.
     */
    private String methodPrototype(final IAST method, final String owner) {
        return "static zpe_value zpe_method_" + name(owner) + "__" + name(method.id)
                + "(zpe_value self, size_t argc, zpe_value *argv)";
    }

    private String emitMethod(final IAST method, final String owner) {
        final StringBuilder output = new StringBuilder(methodPrototype(method, owner)).append(" {\n");
        indentation = 1;
        final String previousOwner = currentMethodOwner;
        final Set<String> previousGlobals = currentGlobalVariables;
        currentMethodOwner = owner;
        // Methods see the published globals and the ones they declare, not top-level variables in
        // general.
        currentGlobalVariables = new LinkedHashSet<>(publishedGlobalVariables);
        currentGlobalVariables.addAll(declaredGlobals(method.left));
        final List<String> parameters = parameterNames(method);
        output.append(indent()).append("(void)self;\n");
        // Parameters are read from argv by position and are null when the caller passed fewer;
        // extra arguments are ignored. Example: a method m(a, b) called with one argument gets b =
        // zpe_null().
        for (int i = 0; i < parameters.size(); i++) {
            output.append(indent())
                    .append("zpe_value ")
                    .append(parameters.get(i))
                    .append(" = argc > ")
                    .append(i)
                    .append(" ? argv[")
                    .append(i)
                    .append("] : zpe_null();\n");
        }
        // The checks come after the parameters are defined because the predicates read them.
        emitParameterChecks(method, output);
        declaredVariables = collectAssignedVariables(method.left);
        declaredVariables.removeAll(parameters);
        appendDeclarations(output, declaredVariables);
        final Set<String> seen = new LinkedHashSet<>();
        // Only instance methods (type 12) map bare names to fields, since a static method has no
        // object. The walk climbs from the owner to its parent and upward; seen stops at a
        // repeated class, and the loop ends at a class missing from structures. putIfAbsent lets
        // the nearest class claim a name first.
        for (String type = method.type == 12 ? owner : null; type != null && seen.add(type) && structures.containsKey(type);
             type = parentOf(type)) {
            for (IAST member = child(structures.get(type).value); member != null; member = member.next) {
                if ((member.type == 16 || member.type == 105) && member.middle != null && isVariable(member.middle)) {
                    // Field names are stored without a leading $, the same form
                    // emitFieldInitializer passes to zpe_set_field.
                    objectFields.putIfAbsent(variableName(member.middle), member.middle.id.replaceFirst("^\\$", ""));
                }
            }
        }
        // A parameter hides a field of the same name.
        objectFields.keySet().removeAll(parameters);
        // A local named as a field reads the field until it is first assigned.
        for (String local : declaredVariables) {
            if (objectFields.containsKey(local)) {
                // Every name the body assigns with = is in declaredVariables, so after this loop
                // such a name reads and writes the local. Example: for a field count and the body
                // count = count + 1, the code first sets count = zpe_get_field(self, "count") and
                // then updates only the local copy.
                output.append(indent()).append(local).append(" = ").append(fieldRead(objectFields.remove(local))).append(";\n");
            }
        }
        emitSequence(method.left, output);
        // objectFields is shared state; clearing it keeps these fields out of the next body.
        objectFields.clear();
        output.append(indent()).append("return zpe_null();\n")
                .append("}\n");
        currentMethodOwner = previousOwner;
        currentGlobalVariables = previousGlobals;
        return output.toString().trim();
    }

    /**
     * Writes, for each structure, a method table of its type 12 members and a zpe_class holding
     * the name, a parent pointer, the method count, the table and the initializer. Static members
     * (112) are left out of the table, so zpe_call_method cannot find them by name. Example: class
     * Point with method area gives {"area", zpe_method_Point__area} and zpe_class_Point =
     * {"Point", NULL, 1, zpe_methods_Point, zpe_init_Point}.
     */
    private void emitClassMetadata(final StringBuilder output) {
        for (final Map.Entry<String, IAST> entry : structures.entrySet()) {
            final String owner = entry.getKey();
            final List<IAST> methods = new ArrayList<>();
            // The parent comes from a type 94 middle node. Any type 94 member replaces it, and the
            // last such member wins.
            String parent = entry.getValue().middle != null
                    && entry.getValue().middle.type == 94
                    ? entry.getValue().middle.id : null;
            for (IAST member = child(entry.getValue().value); member != null; member = member.next) {
                if (member.type == 12) {
                    methods.add(member);
                } else if (member.type == 94) {
                    parent = member.id;
                }
            }
            output.append("static zpe_method_entry zpe_methods_").append(name(owner)).append("[] = {\n");
            for (final IAST method : methods) {
                output.append("  {\"").append(escapeCString(method.id)).append("\", zpe_method_")
                        .append(name(owner)).append("__").append(name(method.id)).append("},\n");
            }
            output.append("};\n")
                    .append("static zpe_class zpe_class_").append(name(owner))
                    .append(" = {\"").append(escapeCString(owner)).append("\", ")
                    .append(parent == null ? "NULL" : "&zpe_class_" + name(parent))
                    .append(", ").append(methods.size()).append(", zpe_methods_")
                    .append(name(owner)).append(", zpe_init_").append(name(owner)).append("};\n\n");
        }
    }

    /**
     * For a record, every node in the value chain is a field, with its own value as the default,
     * or null. zpe_record_construct then overwrites field values by position, after parent
     * initializers have added their fields first, so this order is the order of the constructor
     * arguments.
     */
    private String emitFieldInitializer(final String owner, final IAST structure) {
        final StringBuilder output = new StringBuilder("static void zpe_init_")
                .append(name(owner)).append("(zpe_value self) {\n");
        if (structure.type == 110) {
            for (IAST field = child(structure.value); field != null; field = field.next) {
                output.append("  zpe_set_field(self, \"").append(escapeCString(field.id)).append("\", ")
                        .append(field.value instanceof IAST
                                ? expression((IAST) field.value) : "zpe_null()")
                        .append(");\n");
            }
            return output.append("}").toString();
        }
        // For a class, only assignment members with a variable target become fields. Their initial
        // expressions are evaluated again for each object, because the initializer runs at every
        // construction.
        for (IAST member = child(structure.value); member != null; member = member.next) {
            if ((member.type == 16
                    || member.type == 105)
                    && member.middle != null && isVariable(member.middle)) {
                output.append("  zpe_set_field(self, \"").append(escapeCString(member.middle.id.replaceFirst("^\\$", "")))
                        .append("\", ").append(expression(child(member.value))).append(");\n");
            }
        }
        return output.append("}").toString();
    }

    /**
     * Every local is declared once at the top of the body and set to null, so a name first
     * assigned inside a nested block stays visible after it. Locals are volatile so that a value
     * stored inside a try body is still valid after a caught error.
     */
    private void appendDeclarations(final StringBuilder output, final Set<String> variables) {
        for (final String variable : variables) {
            output.append(indent()).append("volatile zpe_value ").append(variable)
                    .append(" = zpe_null();\n");
        }
    }

    /**
     * The LinkedHashSet keeps first-assignment order, which becomes the order of the emitted
     * declarations.
     */
    private Set<String> collectAssignedVariables(final IAST node) {
        final LinkedHashSet<String> variables = new LinkedHashSet<>();
        collectAssignmentTargets(node, variables, Collections.newSetFromMap(new IdentityHashMap<>()));
        return variables;
    }

    /**
     * Walks much like collectAssignmentTargets, but follows next only along left and value chains,
     * not along middle. It passes over type 12 and 64 nodes in a chain and has no catch-variable
     * or visited-set handling.
     */
    private void collectAssignedVariables(final IAST node, final Set<String> variables,
                                          final boolean followNext) {
        for (IAST current = node; current != null; current = followNext ? current.next : null) {
            if (current.type == 12
                    || current.type == 64) {
                continue;
            }
            if ((current.type == 16
                    || current.type == 105)
                    && current.middle != null && isVariable(current.middle)) {
                variables.add(variableName(current.middle));
            }
            if (current.type == 89) {
                for (IAST target = current.left; target != null; target = target.next) {
                    if (isVariable(target)) {
                        variables.add(variableName(target));
                    }
                }
            }
            if (current.type == 61 && current.left != null) {
                final IAST target = current.left.middle;
                if (target != null && target.type == 11) {
                    variables.add(eachVariable(target.left));
                    variables.add(eachVariable(target.middle));
                } else if (target != null) {
                    variables.add(eachVariable(target));
                }
            }
            collectAssignedVariables(current.left, variables, true);
            collectAssignedVariables(current.middle, variables, false);
            if (current.value instanceof IAST) {
                collectAssignedVariables((IAST) current.value, variables, true);
            }
        }
    }

    /**
     * A -13 node keeps its variable in left; any other parameter node is the variable itself. The
     * variadic parameter is included, so the list covers every parameter name the body can read.
     */
    private List<String> parameterNames(final IAST function) {
        final ArrayList<String> names = new ArrayList<>();
        for (IAST current = child(function.value); current != null; current = current.next) {
            final IAST parameter = current.type == -13
                    ? current.left : current;
            if (parameter != null && parameter.id != null && !parameter.id.isEmpty()) {
                names.add(name(parameter.id));
            }
        }
        return names;
    }

    /**
     * Same as parameterNames but without the variadic (-7) parameter; these are the positional C
     * parameters.
     */
    private List<String> fixedParameterNames(final IAST function) {
        final ArrayList<String> names = new ArrayList<>();
        for (IAST current = child(function.value); current != null; current = current.next) {
            if (current.type == -7) {
                continue;
            }
            final IAST parameter = current.type == -13
                    ? current.left : current;
            if (parameter != null && parameter.id != null && !parameter.id.isEmpty()) {
                names.add(name(parameter.id));
            }
        }
        return names;
    }

    /**
     * Returns the name of the first -7 parameter, or null when the function takes a fixed number
     * of arguments.
     */
    private String variadicParameter(final IAST function) {
        for (IAST current = child(function.value); current != null; current = current.next) {
            if (current.type == -7) {
                return name(current.id);
            }
        }
        return null;
    }

    /**
     * Writes one zpe_require_type per typed parameter; at runtime a mismatch prints the parameter
     * and function ids and exits with status 2. Untyped parameters (-1), code 118 and the variadic
     * parameter are skipped. Example: a parameter s typed 119 in a function greet gives
     * zpe_require_type(s.kind == ZPE_STRING, "s", "greet").
     */
    private void emitParameterChecks(final IAST function, final StringBuilder output) {
        for (IAST parameter = child(function.value); parameter != null; parameter = parameter.next) {
            if (parameter.type == -7) {
                continue;
            }
            final IAST variable = parameterVariable(parameter);
            final byte type = parameterType(parameter);
            if (variable == null || type == -1
                    || type == 118) {
                continue;
            }
            final String value = name(variable.id);
            output.append(indent())
                    .append("zpe_require_type(")
                    .append(parameterTypePredicate(type, parameterNominalType(parameter), value))
                    .append(", \"").append(escapeCString(variable.id)).append("\", \"")
                    .append(escapeCString(function.id)).append("\");\n");
        }
    }

    private IAST parameterVariable(final IAST parameter) {
        if (parameter.type == -13) {
            return parameter.left;
        }
        // A default-value parameter (16 or 105) keeps its variable in middle.
        if ((parameter.type == 16
                || parameter.type == 105) && parameter.middle != null) {
            return parameter.middle;
        }
        return parameter;
    }

    /**
     * The type code comes from a -13 node's middle, or from a type 62 node in a default-value
     * parameter's left that holds the code as a Byte. -1 means untyped.
     */
    private byte parameterType(final IAST parameter) {
        if (parameter.type == -13 && parameter.middle != null) {
            return parameter.middle.type;
        }
        if ((parameter.type == 16
                || parameter.type == 105)
                && parameter.left != null && parameter.left.type == 62
                && parameter.left.value instanceof final Byte nested) {
            return nested;
        }
        return -1;
    }

    /**
     * The class name of an object-typed parameter, read from the same places as parameterType.
     */
    private String parameterNominalType(final IAST parameter) {
        if (parameter.type == -13 && parameter.middle != null) {
            return parameter.middle.id;
        }
        if ((parameter.type == 16
                || parameter.type == 105)
                && parameter.left != null
                && parameter.left.type == 62) {
            return parameter.left.id;
        }
        return null;
    }

    /**
     * Code 125 with a known class checks the class or any of its ancestors through zpe_is_type;
     * with an unknown name it only checks that the value is an object. An unlisted code gives
     * true, which always passes.
     */
    private String parameterTypePredicate(final byte type, final String nominalType, final String value) {
        return switch (type) {
            case 119 -> value + ".kind == ZPE_STRING";
            case 120 -> value + ".kind == ZPE_NUMBER";
            case 121 -> value + ".kind == ZPE_BOOLEAN";
            case 122 -> value + ".kind == ZPE_LIST";
            case 123 -> value + ".kind == ZPE_MAP";
            case 124 -> value + ".kind == ZPE_FUNCTION";
            case 125 -> (nominalType != null && structures.containsKey(nominalType))
                    ? "zpe_truthy(zpe_is_type(" + value + ", &zpe_class_"
                    + name(nominalType) + "))"
                    : value + ".kind == ZPE_OBJECT";
            default -> "true";
        };
    }

    private void emitSequence(final IAST node, final StringBuilder output) {
        for (IAST current = node; current != null; current = current.next) {
            appendStatement(output, current);
        }
    }

    private void appendStatement(final StringBuilder output, final IAST node) {
        // The label is written before the statement, so a goto zpe_label_ jump from a -18 node can
        // reach it.
        if (node.label != null && !node.label.isEmpty()) {
            output.append("zpe_label_").append(name(node.label)).append(":\n");
        }
        // A loop statement records how many try frames were already open when it began. The count
        // is restored after the statement, so a break pops only the frames opened inside the
        // innermost loop.
        final int previousLoopFrames = loopFrames;
        if (node.type == 30 || node.type == 31 || node.type == 32 || node.type == 33
                || node.type == 52 || node.type == 61) {
            loopFrames = openFrames.size();
        }
        switch (node.type) {
            // Declarations handled elsewhere emit nothing here.
            case -33, -32, -29, 12, 64, 110:
                break;
            case -20, -17:
                emitSequence(child(node.value), output);
                break;
            case -19:
                output.append("zpe_label_").append(name(node.id)).append(":\n");
                break;
            case -18:
                output.append(indent()).append("goto zpe_label_").append(name(node.id)).append(";\n");
                break;
            // These types produce no code as statements.
            case -5, -1, 19, 69, 74, 114, 126:
                break;
            // Calls and member or method expressions are evaluated for their effects, and the
            // value is discarded.
            case 3, 66, 67, 71:
                output.append(indent()).append(expression(node)).append(";\n");
                break;
            case 15:
                // Unsetting a variable stores null, and unsetting list[i] or map[k] removes the
                // item or entry. Any other target is rejected at transpile time.
                if (node.left == null) {
                    throw unsupported(node, "unset target");
                }
                if (isVariable(node.left)) {
                    output.append(indent()).append(expression(node.left))
                            .append(" = zpe_null();\n");
                } else if (node.left.type == 88) {
                    output.append(indent()).append("zpe_unset_index(")
                            .append(expression(node.left.left)).append(", ")
                            .append(expression(child(node.left.value))).append(");\n");
                } else {
                    throw unsupported(node, "unset target");
                }
                break;
            case 16, 105:
                emitStore(node.middle, expression(child(node.value)), output);
                break;
            case 21:
                emitIf(node, output);
                break;
            case 24:
                emitWhen(node, output);
                break;
            // 30 loops while the condition is truthy, 31 while it is not.
            case 30, 31:
                output.append(indent()).append("while (")
                        .append(node.type == 30 ? "zpe_truthy(" : "!zpe_truthy(")
                        .append(expression(child(node.value))).append(")) {\n");
                indentation++;
                emitSequence(node.left, output);
                indentation--;
                output.append(indent()).append("}\n");
                break;
            case 32:
                emitFor(node, output);
                break;
            case 33:
                emitForTo(node, output);
                break;
            case 44, 45, 46, 47:
                // The statement form of ++ and --: 44 and 45 add one, 46 and 47 subtract one. No
                // value is kept, so the prefix and postfix forms act alike here.
                emitStore(node.left, (node.type <= 45 ? "zpe_add(" : "zpe_subtract(")
                        + expression(node.left) + ", zpe_number(1))", output);
                break;
            case 48, 49:
                // 48 adds the right-hand value and 49 subtracts it, both numerically through
                // zpe_as_number.
                emitStore(node.left, (node.type == 48 ? "zpe_add(" : "zpe_subtract(")
                        + expression(node.left) + ", " + expression(child(node.value)) + ')', output);
                break;
            case 52:
                // The body runs once before the condition is first tested.
                output.append(indent()).append("do {\n");
                indentation++;
                emitSequence(node.left, output);
                indentation--;
                output.append(indent()).append("} while (zpe_truthy(")
                        .append(expression(child(node.value))).append("));\n");
                break;
            case 61:
                emitEach(node, output);
                break;
            case 75:
                emitTry(node, output);
                break;
            case 84:
                // Inside a try, the frames this body pushed must be dropped before leaving, or
                // zpe_error_top would point at stack frames that no longer exist. Restoring the
                // outermost frame's previous removes them all. Example: returning from inside
                // nested tries f0 and f1 sets zpe_error_top = f0.previous.
                if (!openFrames.isEmpty()) {
                    // The value is computed while the frames are open, so an error it raises is caught.
                    final String result = "zpe_return_value_" + temporaryCounter++;
                    output.append(indent()).append("{ zpe_value ").append(result).append(" = ")
                            .append(node.left == null ? "zpe_null()" : expression(node.left)).append(";\n")
                            .append(indent()).append("zpe_error_top = ").append(openFrames.get(0))
                            .append(".previous; return ").append(result).append("; }\n");
                    break;
                }
                output.append(indent()).append("return ")
                        .append(node.left == null ? "zpe_null()" : expression(node.left)).append(";\n");
                break;
            case 85:
                // Pops only the frames opened since the innermost loop began. Example: a try
                // around a loop that holds another try gives openFrames [f0, f1] and loopFrames 1,
                // so break sets zpe_error_top = f1.previous and leaves f0 in place.
                if (openFrames.size() > loopFrames) {
                    output.append(indent()).append("zpe_error_top = ").append(openFrames.get(loopFrames))
                            .append(".previous;\n");
                }
                output.append(indent()).append("break;\n");
                break;
            case 89:
                emitDeconstructingAssignment(node, output);
                break;
            case 93:
                // The message is the text in left.value, or assertion, and the line is
                // middle.value, or 0. When the condition is falsy, the runtime prints both and
                // exits with status 2.
                output.append(indent()).append("zpe_assert(")
                        .append(expression(child(node.value))).append(", \"")
                        .append(escapeCString(String.valueOf(
                                node.left == null ? "assertion" : node.left.value)))
                        .append("\", ")
                        .append(node.middle == null ? "0" : String.valueOf(node.middle.value))
                        .append(");\n");
                break;
            case 127:
                emitPrint(node.left, output);
                break;
            default:
                // Any other type stops transpilation, and the message names the node's symbol.
                throw unsupported(node, "statement");
        }
        // Restored after every statement, so leaving a loop brings back the enclosing loop's frame
        // count.
        loopFrames = previousLoopFrames;
    }

    /**
     * Writes the store of value into target for an assignment, a compound assignment or an
     * increment. Index targets go through zpe_set_index, which pads a list with null up to the
     * index and inserts or replaces a map key.
     */
    private void emitStore(final IAST target, final String value, final StringBuilder output) {
        if (target != null && target.type == 88) {
            output.append(indent()).append("zpe_set_index(")
                    .append(expression(target.left)).append(", ")
                    .append(expression(child(target.value))).append(", ")
                    .append(value).append(");\n");
        } else if (target != null && target.type == 66) {
            // The member is value, else middle, and the receiver is left, else middle. The field
            // name is written as it is, without sanitizing.
            final IAST member = child(target.value) != null
                    ? child(target.value) : target.middle;
            if (member == null || member.id == null) {
                throw unsupported(target, "field assignment");
            }
            output.append(indent()).append("zpe_set_field(")
                    .append(expression(target.left != null
                            ? target.left : target.middle))
                    .append(", \"").append(escapeCString(member.id)).append("\", ")
                    .append(value).append(");\n");
        } else {
            // Plain targets assign through expression(), which resolves globals to their
            // zpe_global_ storage.
            output.append(indent()).append(expression(target)).append(" = ")
                    .append(value).append(";\n");
        }
    }

    /**
     * Evaluates the source once into a temporary inside its own block. It exits with status 2 when
     * the source has fewer items than there are targets, then assigns items by position and
     * ignores any extra. Example: a, b = [1, 2, 3] sets a = 1 and b = 2. Only variable targets are
     * accepted.
     */
    private void emitDeconstructingAssignment(final IAST node, final StringBuilder output) {
        final String source = "zpe_deconstruct_source_" + temporaryCounter++;
        int targetCount = 0;
        for (IAST target = node.left; target != null; target = target.next) {
            targetCount++;
        }
        output.append(indent()).append("{ zpe_value ").append(source).append(" = ")
                .append(expression(child(node.value))).append(";\n");
        indentation++;
        // zpe_iterable_length is 0 for anything but lists, maps and strings, so such a source
        // fails this check whenever there is at least one target.
        output.append(indent()).append("if (zpe_iterable_length(").append(source)
                .append(") < ").append(targetCount).append(") { ")
                .append("fputs(\"ZenC: not enough values for deconstructuring assignment\\n\", stderr); ")
                .append("exit(2); }\n");
        int index = 0;
        for (IAST target = node.left; target != null; target = target.next) {
            if (!isVariable(target)) {
                throw unsupported(target, "deconstructuring assignment target");
            }
            output.append(indent()).append(expression(target)).append(" = ")
                    .append("zpe_deconstruct_value(").append(source).append(", ").append(index++).append(")")
                    .append(";\n");
        }
        indentation--;
        output.append(indent()).append("}\n");
    }

    private void emitTry(final IAST node, final StringBuilder output) {
        // The frame lives on the C stack inside the enclosing block. zpe_error_push links it above
        // the current top, and setjmp returns 0 on entry and nonzero when zpe_throw longjmps back
        // to it.
        final String frame = "zpe_error_frame_" + temporaryCounter++;
        output.append(indent()).append("{\n");
        indentation++;
        output.append(indent()).append("zpe_error_frame ").append(frame).append(";\n")
                .append(indent()).append("zpe_error_push(&").append(frame).append(");\n")
                .append(indent()).append("if (setjmp(").append(frame).append(".jump) == 0) {\n");
        indentation++;
        // The frame is listed only while the body is written, so returns and breaks inside the
        // body know to unwind it.
        openFrames.add(frame);
        emitSequence(node.left, output);
        openFrames.remove(openFrames.size() - 1);
        // On normal completion the frame is popped and the catch part is skipped.
        output.append(indent()).append("zpe_error_pop(&").append(frame).append(");\n");
        indentation--;
        output.append(indent()).append("} else {\n");
        indentation++;
        // After a throw the frame is popped first, so an error raised in the catch body goes to
        // the enclosing handler and not back here.
        output.append(indent()).append("zpe_error_pop(&").append(frame).append(");\n");
        if (node.middle == null) {
            // Without a catch body, the error is rethrown to the next frame out; when none is
            // left, zpe_throw prints it and exits with status 2.
            output.append(indent()).append("zpe_throw(").append(frame).append(".exception);\n");
        } else {
            if (node.value instanceof final String catchVariable && !catchVariable.isEmpty()) {
                // The catch variable is declared inside this block, so within the catch body the
                // name refers to this copy of the exception.
                output.append(indent()).append("zpe_value ")
                        .append(name(catchVariable)).append(" = ")
                        .append(frame).append(".exception;\n");
            }
            emitSequence(node.middle, output);
        }
        indentation--;
        output.append(indent()).append("}\n");
        indentation--;
        output.append(indent()).append("}\n");
    }

    /**
     * Prints the arguments separated by single spaces through zpe_to_string, then a newline. With
     * no arguments it prints only the newline.
     */
    private void emitPrint(final IAST arguments, final StringBuilder output) {
        boolean first = true;
        for (IAST argument = arguments; argument != null; argument = argument.next) {
            if (!first) {
                output.append(indent()).append("fputc(' ', stdout);\n");
            }
            output.append(indent()).append("zpe_print_value(")
                    .append(expression(argument)).append(");\n");
            first = false;
        }
        output.append(indent()).append("fputc('\\n', stdout);\n");
    }

    private void emitIf(final IAST node, final StringBuilder output) {
        output.append(indent()).append("if (zpe_truthy(").append(expression(child(node.value)))
                .append(")) {\n");
        indentation++;
        emitSequence(node.left, output);
        indentation--;
        output.append(indent()).append('}');
        // A type 23 branch adds an else if and a type 22 branch an else. Other types in the branch
        // chain are skipped.
        for (IAST branch = node.middle; branch != null; branch = branch.next) {
            if (branch.type == 23) {
                output.append(" else if (zpe_truthy(").append(expression(child(branch.value)))
                        .append(")) {\n");
            } else if (branch.type == 22) {
                output.append(" else {\n");
            } else {
                continue;
            }
            indentation++;
            emitSequence(branch.left, output);
            indentation--;
            output.append(indent()).append('}');
        }
        output.append('\n');
    }

    /**
     * Maps to a C for loop: the initialiser is middle.left, the step is middle's value and the
     * condition is value. The body chain starts at node.left.next, so node.left itself is not
     * emitted. The fragments are C expressions with no semicolon, as for clauses need.
     */
    private void emitFor(final IAST node, final StringBuilder output) {
        final IAST initialiser = node.middle == null ? null : node.middle.left;
        final IAST step = node.middle == null ? null : child(node.middle.value);
        output.append(indent()).append("for (").append(forFragment(initialiser)).append("; zpe_truthy(")
                .append(expression(child(node.value))).append("); ").append(forFragment(step))
                .append(") {\n");
        indentation++;
        emitSequence(node.left == null ? null : node.left.next, output);
        indentation--;
        output.append(indent()).append("}\n");
    }

    /**
     * A counting loop. The variable starts at the assigned value, or at 0 when the initialiser is
     * only a variable, and rises by one while it is below the limit. The limit is therefore
     * exclusive and is recomputed before each pass. Example: start 2 and limit 5 run the body with
     * 2, 3 and 4.
     */
    private void emitForTo(final IAST node, final StringBuilder output) {
        final IAST initialiser = node.middle == null ? null : node.middle.left;
        if (initialiser == null) {
            throw unsupported(node, "range loop");
        }
        // Only a type 16 initialiser supplies a start value. Any other initialiser node is
        // rendered as the variable expression itself.
        final String variable = initialiser.type == 16
                ? expression(initialiser.middle) : expression(initialiser);
        final String start = initialiser.type == 16
                ? expression(child(initialiser.value)) : "zpe_number(0)";
        final IAST to = child(node.value);
        final String limit = expression(to == null ? null : child(to.value));
        output.append(indent()).append("for (").append(variable).append(" = ").append(start)
                .append("; zpe_truthy(zpe_less(").append(variable).append(", ")
                .append(limit).append(")); ").append(variable).append(" = zpe_add(")
                .append(variable).append(", zpe_number(1))) {\n");
        indentation++;
        emitSequence(node.left == null ? null : node.left.next, output);
        indentation--;
        output.append(indent()).append("}\n");
    }

    /**
     * The iterable is evaluated once into a temporary, but zpe_iterable_length is read again
     * before every pass, so items appended during the loop are visited too. Lists give their
     * items, maps their values in insertion order, strings one-character strings, and any other
     * value gives no passes at all.
     */
    private void emitEach(final IAST node, final StringBuilder output) {
        if (node.left == null || node.left.left == null || node.left.middle == null) {
            throw unsupported(node, "each loop");
        }
        final String suffix = Integer.toString(temporaryCounter++);
        final String iterable = "zpe_each_value_" + suffix;
        final String index = "zpe_each_index_" + suffix;
        // The braces scope the temporaries to this loop; C break leaves the inner for, which is
        // the innermost C loop here.
        output.append(indent()).append("{ zpe_value ").append(iterable).append(" = ")
                .append(expression(node.left.left)).append(";\n");
        indentation++;
        output.append(indent()).append("for (size_t ").append(index).append(" = 0; ")
                .append(index).append(" < zpe_iterable_length(").append(iterable)
                .append("); ").append(index).append("++) {\n");
        indentation++;
        final IAST target = node.left.middle;
        // A type 11 target binds two variables: first the map key, or for lists and strings the
        // index as a number, and then the value.
        if (target.type == 11) {
            output.append(indent()).append(eachVariable(target.left))
                    .append(" = zpe_iterable_key(").append(iterable).append(", ")
                    .append(index).append(");\n");
            output.append(indent()).append(eachVariable(target.middle))
                    .append(" = zpe_iterable_value(").append(iterable).append(", ")
                    .append(index).append(");\n");
        } else {
            output.append(indent()).append(eachVariable(target))
                    .append(" = zpe_iterable_value(").append(iterable).append(", ")
                    .append(index).append(");\n");
        }
        emitSequence(node.middle, output);
        indentation--;
        output.append(indent()).append("}\n");
        indentation--;
        output.append(indent()).append("}\n");
    }

    /**
     * Falls back to the value's text when the node has no id, and to anonymous when there is no
     * node.
     */
    private String eachVariable(final IAST node) {
        if (node == null) {
            return "anonymous";
        }
        final String source = node.id != null && !node.id.isEmpty() ? node.id : String.valueOf(node.value);
        return name(source);
    }

    /**
     * Tests the subject named by node.id against each branch literal with zpe_equal, in order, as
     * an if and else if chain. A statement of type 22 or 28 inside a branch ends that branch, and
     * the statements after it become the final else; with no such marker, node.middle is the
     * fallback. With no branches but a fallback, the fallback runs unconditionally.
     */
    private void emitWhen(final IAST node, final StringBuilder output) {
        final String subject = name(node.id);
        // The subject is resolved only as a global or a local; object fields are not looked up
        // here.
        final String qualifiedSubject = currentGlobalVariables.contains(subject)
                ? "zpe_global_" + subject : subject;
        boolean first = true;
        IAST fallback = node.middle;
        for (IAST branch = child(node.value); branch != null; branch = branch.next) {
            output.append(indent()).append(first ? "if" : "else if")
                    .append(" (zpe_truthy(zpe_equal(").append(qualifiedSubject).append(", ")
                    .append(branchLiteral(branch.value)).append("))) {\n");
            indentation++;
            for (IAST statement = branch.left; statement != null; statement = statement.next) {
                if (statement.type == 22
                        || statement.type == 28) {
                    // A later branch can replace this, so the last marker found wins.
                    fallback = statement.next;
                    break;
                }
                appendStatement(output, statement);
            }
            indentation--;
            output.append(indent()).append("} ");
            first = false;
        }
        if (fallback != null) {
            output.append(first ? "if (true) {\n" : "else {\n");
            indentation++;
            emitSequence(fallback, output);
            indentation--;
            output.append(indent()).append('}');
        }
        output.append('\n');
    }

    /**
     * Chooses the literal's C form from its text: true and false become booleans, text that Java
     * can parse as a double becomes a number, and anything else becomes a string. Example: 3 gives
     * zpe_number(3), the text 42 also gives zpe_number(42), and abc gives zpe_string("abc").
     */
    private String branchLiteral(final Object value) {
        final String text = String.valueOf(value);
        if ("true".equals(text) || "false".equals(text)) {
            return "zpe_bool(" + text + ")";
        }
        try {
            Double.parseDouble(text);
            return "zpe_number(" + text + ")";
        } catch (final NumberFormatException ignored) {
            return "zpe_string(\"" + escapeCString(text) + "\")";
        }
    }

    /**
     * Renders an init or step clause as one C expression. Assignments are written inline, ++ and
     * -- become explicit add or subtract stores, -9 and -8 wrappers are unwrapped, and anything
     * else goes through expression(). A missing clause is empty, which C allows in a for.
     */
    private String forFragment(final IAST node) {
        if (node == null) {
            return "";
        }
        if (node.type == -9 || node.type == -8) {
            return forFragment(child(node.value));
        }
        if (node.type == 16
                || node.type == 105) {
            return expression(node.middle) + " = " + expression(child(node.value));
        }
        if (node.type == 44 || node.type == 45) {
            final String variable = expression(node.left);
            return variable + " = zpe_add(" + variable + ", zpe_number(1))";
        }
        if (node.type == 46 || node.type == 47) {
            final String variable = expression(node.left);
            return variable + " = zpe_subtract(" + variable + ", zpe_number(1))";
        }
        return expression(node);
    }

    /**
     * Maps one node to a C expression of type zpe_value; a null node maps to null.
     */
    private String expression(final IAST node) {
        if (node == null) {
            return "zpe_null()";
        }
        switch (node.type) {
            case -27:
                // arithmetic() collects the whole operator chain and applies precedence, for this
                // code and for 55 to 60 alike.
                return arithmetic(node);
            case -26:
                // Instance test against a class by its sanitized name; it is true for that class
                // or any subclass of it.
                return "zpe_is_type(" + expression(node.left) + ", &zpe_class_" + name(node.id) + ")";
            case -15:
                return "zpe_type_name(" + expression(child(node.value)) + ")";
            case -11:
                return castExpression(node);
            // Wrappers pass through to the first of value, left, middle and next that is present.
            case -9, -8, -6, 18:
                {
                    IAST wrapped = child(node.value);
                    if (wrapped == null) {
                        wrapped = node.left != null ? node.left : node.middle;
                    }
                    if (wrapped == null) {
                        wrapped = node.next;
                    }
                    return expression(wrapped);
                }
            case -4, -3, 19:
                // These node types evaluate to null.
                return "zpe_null()";
            case 3:
                return call(node);
            case 4, 87, 106, 111:
                return variable(node);
            case 5, 6, 78, 79, 80:
                // The literal's value text goes straight into zpe_number, so it must already be
                // valid C numeric text.
                return "zpe_number(" + node.value + ")";
            case 7:
                // Boolean.parseBoolean accepts true in any letter case; every other text is false.
                return "zpe_bool("
                        + (Boolean.parseBoolean(String.valueOf(node.value)) ? "true" : "false")
                        + ")";
            case 8:
                // A null value becomes the empty string. The text is escaped for a C literal, so
                // it lives in static storage.
                return "zpe_string(\"" + escapeCString(String.valueOf(node.value == null ? "" : node.value))
                        + "\")";
            case 10:
                return listLiteral(node);
            case 11:
                return mapLiteral(node);
            case 12:
                {
                    // Only a function literal whose body is a single return of a matcher can be
                    // used as a value; that matcher was already written as a standalone C
                    // function.
                    final IAST matcher = matcherBody(node);
                    if (matcher != null) {
                        return matchExpression(matcher);
                    }
                    throw new IllegalArgumentException(
                            "ZenC anonymous functions currently support matcher literals only.");
                }
            case 13:
                return "zpe_bool(!zpe_truthy(" + expression(node.left) + "))";
            case 14:
                // True unless the value is null, so false, 0 and empty strings all count as set.
                return "zpe_bool(" + expression(node.left) + ".kind != ZPE_NULL)";
            case 34, 40:
                // When both sides are type-name expressions, their kinds are compared directly
                // instead of building and comparing the two name strings. Example: type(a) ==
                // type(b) becomes zpe_bool(a.kind == b.kind).
                if (isTypeExpression(node.left) && isTypeExpression(node.middle)) {
                    return "zpe_bool(" + typeOperand(node.left) + ".kind == "
                            + typeOperand(node.middle) + ".kind)";
                }
                return compare("zpe_equal", node.left, node.middle);
            case 35, 41:
                if (isTypeExpression(node.left) && isTypeExpression(node.middle)) {
                    return "zpe_bool(" + typeOperand(node.left) + ".kind != "
                            + typeOperand(node.middle) + ".kind)";
                }
                // Inequality negates zpe_equal, so values of different kinds always count as
                // unequal.
                return "zpe_bool(!zpe_truthy(" + compare("zpe_equal", node.left, node.middle) + "))";
            case 36:
                return compare("zpe_greater", node.left, node.middle);
            case 37:
                return compare("zpe_less", node.left, node.middle);
            case 38:
                return compare("zpe_greater_equal", node.left, node.middle);
            case 39:
                return compare("zpe_less_equal", node.left, node.middle);
            case 42:
                // C && evaluates the right side only when the left is truthy, and the result is
                // always a boolean, never one of the operands. The right operand is the next link.
                return "zpe_bool(zpe_truthy(" + expression(node.left) + ") && zpe_truthy(" + expression(node.next) + "))";
            case 43:
                // C || skips the right side once the left is truthy, and the result is again a
                // boolean.
                return "zpe_bool(zpe_truthy(" + expression(node.left) + ") || zpe_truthy(" + expression(node.next) + "))";
            case 44, 45, 46, 47:
                // ++ and -- store the stepped variable; the postfix forms (44, 46) yield the value before it.
                if (!isVariable(node.left)) {
                    throw unsupported(node, "expression");
                }
                // zpe_step receives the variable's address and the already computed new value; its
                // volatile pointer parameter matches the volatile locals. Example: with x = 5, y =
                // x++ (44) stores 6 in x and 5 in y, while ++x (45) gives 6 to both.
                final String variable = expression(node.left);
                return "zpe_step(&" + variable + ", " + (node.type <= 45 ? "zpe_add(" : "zpe_subtract(") + variable
                        + ", zpe_number(1)), " + (node.type == 44 || node.type == 46) + ")";
            case 55:
                return arithmetic(node);
            case 56:
                return arithmetic(node);
            case 57:
                return arithmetic(node);
            case 58:
                return arithmetic(node);
            case 59:
                return arithmetic(node);
            case 60:
                return arithmetic(node);
            case 65:
                {
                    // Arguments are passed as a compound literal array, or NULL when there are
                    // none.
                    final List<String> constructorArguments = arguments(child(node.value));
                    // A name that is no known structure must belong to a plugin, otherwise
                    // transpilation stops. A native object comes back as a runtime object tagged
                    // with its plugin and its handle.
                    if (!structures.containsKey(node.id)) {
                        final String plugin = nativePluginForType(node.id);
                        if (plugin == null) {
                            throw new IllegalArgumentException("ZenC cannot construct unknown structure '"
                                    + node.id + "'.");
                        }
                        return "zpe_native_construct(&zpe_native_plugin_" + name(plugin) + ", \""
                                + escapeCString(node.id) + "\", " + constructorArguments.size() + ", "
                                + (constructorArguments.isEmpty() ? "NULL"
                                : "(zpe_value[]){" + String.join(", ", constructorArguments) + "}") + ")";
                    }
                    // A record copies arguments into its fields by position. A class runs the
                    // initializers from the root class down, then calls the nearest _construct
                    // method, if there is one, with all arguments.
                    return (records.containsKey(node.id) ? "zpe_record_construct(&zpe_class_"
                            : "zpe_object_construct(&zpe_class_") + name(node.id) + ", "
                            + constructorArguments.size() + ", "
                            + (constructorArguments.isEmpty() ? "NULL"
                            : "(zpe_value[]){" + String.join(", ", constructorArguments) + "}") + ")";
                }
            case 66:
                return objectAccess(node);
            case 67:
                return method(node);
            case 70:
                return "self";
            case 71:
                {
                    final List<String> callableArguments = arguments(child(node.value));
                    // The callee is any expression that yields a function value; zpe_call_callable
                    // passes null as the first argument.
                    return "zpe_call_callable(" + expression(node.left) + ", " + callableArguments.size() + ", "
                            + (callableArguments.isEmpty() ? "NULL"
                            : "(zpe_value[]){" + String.join(", ", callableArguments) + "}") + ")";
                }
            case 73:
                // C ?: evaluates only the chosen branch. The condition sits in value and the
                // branches in left and middle.
                return "(zpe_truthy(" + expression(child(node.value)) + ") ? "
                        + expression(node.left) + " : " + expression(node.middle) + ")";
            case 77:
                return concatenate(node);
            case 86:
                {
                    // The operand is looked up in value, left, middle, then next, as for wrappers.
                    IAST negated = child(node.value);
                    if (negated == null) {
                        negated = node.left != null ? node.left : node.middle;
                    }
                    if (negated == null) {
                        negated = node.next;
                    }
                    return "zpe_bool(!zpe_truthy(" + expression(negated) + "))";
                }
            case 88:
                // At runtime a negative index counts from the end, and an index out of range gives
                // null.
                return "zpe_index(" + expression(node.left) + ", " + expression(child(node.value)) + ")";
            case 91:
                return "zpe_negate(" + expression(child(node.value)) + ")";
            case 95:
                // The result is the list length, the map entry count, the string's byte length, or
                // the character count of a number as printed, so 12.5 gives 4.
                return "zpe_length(" + expression(node.left) + ")";
            case 101:
                return matchExpression(node);
            default:
                throw unsupported(node, "expression");
        }
    }

    /**
     * Resolution order is plugin module helpers, then static methods by raw id, then built-ins by
     * sanitized id, then user functions. A user function whose bare name matches a built-in case
     * is therefore never reached by a call of that name.
     */
    private String call(final IAST node) {
        final String id = name(node.id);
        final List<String> arguments = arguments(child(node.value));
        final String moduleCall = nativeModuleCall(id, arguments);
        if (moduleCall != null) {
            return moduleCall;
        }
        final IAST staticMethod = staticMethods.get(node.id);
        if (staticMethod != null) {
            final String owner = methodOwners.get(staticMethod);
            // A static method gets null as self.
            return directMethodCall(owner, staticMethod, "zpe_null()", arguments);
        }
        switch (id) {
            case "floor":
                return unaryCall("zpe_floor", arguments);
            case "ceiling":
                return unaryCall("zpe_ceiling", arguments);
            case "square_root":
                return unaryCall("zpe_square_root", arguments);
            case "absolute_value":
                return unaryCall("zpe_absolute", arguments);
            // clock() measures the processor time the program has used, reported here in
            // milliseconds.
            case "time":
                return "zpe_time()";
            case "Math_random_number":
                if (arguments.size() != 2) {
                    throw new IllegalArgumentException("Math::random_number expects two arguments.");
                }
                // The first argument binds to the runtime's maximum parameter and the second to
                // minimum. The result is a whole number from minimum to maximum, or minimum when
                // maximum is not larger. Example: (10, 1) draws from 1 to 10 through rand().
                return "zpe_random_number(" + arguments.get(0) + ", " + arguments.get(1) + ")";
            case "list_add_element":
                return binaryCall("zpe_list_put", arguments, node.id);
            case "list_get_length":
            case "string_get_length":
                return unaryCall("zpe_length", arguments);
            case "list_set_at_index":
                if (arguments.size() != 3) {
                    throw new IllegalArgumentException(node.id + " expects three arguments.");
                }
                return "zpe_list_set(" + String.join(", ", arguments) + ")";
            case "list_swap_elements":
                if (arguments.size() != 3) {
                    throw new IllegalArgumentException(node.id + " expects three arguments.");
                }
                return "zpe_list_swap(" + String.join(", ", arguments) + ")";
            case "list_get_at_index":
                return binaryCall("zpe_index", arguments, node.id);
            case "list_contains":
                return binaryCall("zpe_list_contains", arguments, node.id);
            case "list_get_index_of":
                return binaryCall("zpe_list_index_of", arguments, node.id);
            case "list_count_occurrences":
                return binaryCall("zpe_list_count", arguments, node.id);
            case "list_insert_at_index":
                if (arguments.size() != 3) {
                    throw new IllegalArgumentException("list_insert_at_index expects three arguments.");
                }
                return "zpe_list_insert(" + String.join(", ", arguments) + ")";
            case "list_reverse":
                return unaryCall("zpe_list_reverse", arguments);
            case "list_join":
                return binaryCall("zpe_list_join", arguments, node.id);
            case "string_compare":
                if (arguments.size() < 2 || arguments.size() > 3) {
                    throw new IllegalArgumentException("string_compare expects two or three arguments.");
                }
                // A missing third argument means a case-sensitive comparison. The runtime compares
                // byte by byte and returns -1, 0 or 1, with a proper prefix counting as smaller.
                return "zpe_string_compare(" + arguments.get(0) + ", " + arguments.get(1) + ", "
                        + (arguments.size() == 3 ? arguments.get(2) : "zpe_bool(false)") + ")";
            case "map_get_keys":
                return unaryCall("zpe_map_keys", arguments);
            case "map_get":
                return binaryCall("zpe_index", arguments, node.id);
            case "map_remove":
                return binaryCall("zpe_map_remove", arguments, node.id);
            case "map_contains":
                return binaryCall("zpe_map_contains", arguments, node.id);
            case "list_remove_element":
                return binaryCall("zpe_list_remove", arguments, node.id);
            case "list_slice":
                if (arguments.size() < 2 || arguments.size() > 3) {
                    throw new IllegalArgumentException("list_slice expects two or three arguments.");
                }
                // A missing end passes null, which the runtime reads as the list length, so
                // list_slice(l, 1) copies from index 1 to the end.
                return "zpe_list_slice(" + arguments.get(0) + ", " + arguments.get(1) + ", "
                        + (arguments.size() == 3 ? arguments.get(2) : "zpe_null()") + ")";
            case "string_contains":
                return binaryCall("zpe_string_contains", arguments, node.id);
            case "string_get_substring":
                if (arguments.size() != 3) {
                    throw new IllegalArgumentException("string_get_substring expects three arguments.");
                }
                return "zpe_substring(" + String.join(", ", arguments) + ")";
            case "string_split":
                return binaryCall("zpe_string_split", arguments, node.id);
            case "string_to_lowercase":
                return unaryCall("zpe_string_lower", arguments);
            case "string_to_uppercase":
                return unaryCall("zpe_string_upper", arguments);
            case "string_starts_with":
                return binaryCall("zpe_string_starts_with", arguments, node.id);
            case "string_ends_with":
                return binaryCall("zpe_string_ends_with", arguments, node.id);
            case "character_to_integer":
                return unaryCall("zpe_character_to_integer", arguments);
            case "integer_to_character":
                return unaryCall("zpe_integer_to_character", arguments);
            case "max_integer":
                if (!arguments.isEmpty()) {
                    throw new IllegalArgumentException("max_integer expects no arguments.");
                }
                // This literal rounds to the double 2 to the 63rd, 9223372036854775808, which
                // zpe_number_text special-cases so that it prints as 9223372036854775807.
                return "zpe_number(9223372036854775807.0)";
            case "factorial":
                return unaryCall("zpe_factorial", arguments);
            case "value":
                return unaryCall("zpe_parse_value", arguments);
            case "throw_error":
                return unaryCall("zpe_throw_error", arguments);
            case "print_error":
                return unaryCall("zpe_print_error", arguments);
            case "ZPE_get_zpe_time":
                return "zpe_time()";
            case "Storage_save":
                if (arguments.size() != 2) {
                    throw new IllegalArgumentException("Storage::save expects a file path and value.");
                }
                return "zpe_storage_save(" + arguments.get(0) + ", " + arguments.get(1) + ")";
            // Both names read a stored file in the format that Storage_save and serialise write.
            case "Storage_open", "deserialise":
                return unaryCall("zpe_storage_open", arguments);
            default:
                // A call whose bare name matches a registered function; unknown names stop
                // transpilation.
                if (functions.containsKey(id)) {
                    return userFunctionCall(functions.get(id), id, arguments);
                }
                throw new IllegalArgumentException("ZenC does not yet provide the YASS function '"
                        + node.id + "'.");
        }
    }

    /**
     * A call of a user function: its fixed parameters, its variadic tail and the variables it
     * captures, in the order of its prototype.
     */
    private String userFunctionCall(final IAST target, final String id, final List<String> arguments) {
        final List<String> callArguments = new ArrayList<>();
        final List<String> fixed = fixedParameterNames(target);
        // Missing fixed arguments become null, and without a variadic parameter extra arguments
        // are dropped. Example: f(a, b, ...r) called with 1, 2, 3 and 4 passes a = 1, b = 2, then
        // the count 2 and (zpe_value[]){3, 4}, then any captures.
        for (int i = 0; i < fixed.size(); i++) {
            callArguments.add(i < arguments.size() ? arguments.get(i) : "zpe_null()");
        }
        if (variadicParameter(target) != null) {
            final List<String> rest = arguments.subList(Math.min(fixed.size(), arguments.size()), arguments.size());
            callArguments.add(String.valueOf(rest.size()));
            // The compound literal lives until the end of the enclosing C block, which outlasts
            // the call, and zpe_list_of copies its items into the callee's list.
            callArguments.add(rest.isEmpty() ? "NULL"
                    : "(zpe_value[]){" + String.join(", ", rest) + "}");
        }
        // Captured variables are passed as the caller reads them, so the caller must have variables
        // or globals of those names in scope. Their order matches functionPrototype because both
        // read the same list.
        for (final String capture : functionCaptures.getOrDefault(target, List.of())) {
            callArguments.add(captureArgument(capture));
        }
        return "zpe_fn_" + functionSymbols.getOrDefault(target, id)
                + "(" + String.join(", ", callArguments) + ")";
    }

    private String castExpression(final IAST node) {
        final String value = expression(node.left);
        if (node.middle == null) {
            throw unsupported(node, "cast");
        }
        // Code 119 converts to text, 120 to a number through zpe_as_number (true 1, false and
        // strings 0), and 121 to truthiness. Any other target leaves the value unchanged.
        return switch (node.middle.type) {
            case 119 -> "zpe_cast_string(" + value + ")";
            case 120 -> "zpe_number(zpe_as_number(" + value + "))";
            case 121 -> "zpe_bool(zpe_truthy(" + value + "))";
            default -> value;
        };
    }

    /**
     * Handles a fixed set of module helpers and returns null for any other id, which lets call()
     * continue. The statistics accept several numbers or one list. Example: Math_mean(2, 4, 9)
     * gives 5. Math_standard_deviation of the same values divides by the count: squared deviations
     * 9 + 1 + 16 = 26, then 26 / 3 ≈ 8.67, whose root is about 2.94. No values give null.
     */
    private String nativeModuleCall(final String id, final List<String> arguments) {
        final String values = arguments.isEmpty() ? "NULL" : "(zpe_value[]){" + String.join(", ", arguments) + "}";
        return switch (id) {
            case "Math_limit_number" -> {
                if (arguments.size() != 3) {
                    throw new IllegalArgumentException("Math::limit_number expects three arguments.");
                }
                yield "zpe_math_limit(" + String.join(", ", arguments) + ")";
            }
            case "Math_range" -> "zpe_math_stat(\"range\", " + arguments.size() + ", " + values + ")";
            case "Math_mean" -> "zpe_math_stat(\"mean\", " + arguments.size() + ", " + values + ")";
            case "Math_minimum" -> "zpe_math_stat(\"minimum\", " + arguments.size() + ", " + values + ")";
            case "Math_maximum" -> "zpe_math_stat(\"maximum\", " + arguments.size() + ", " + values + ")";
            case "Math_standard_deviation" -> "zpe_math_stat(\"standard_deviation\", " + arguments.size() + ", " + values + ")";
            case "System_is_native", "ZPE_is_native" -> {
                if (!arguments.isEmpty()) {
                    throw new IllegalArgumentException(id + " expects no arguments.");
                }
                // The generated program always reports itself as native.
                yield "zpe_bool(true)";
            }
            default -> null;
        };
    }

    /**
     * A reusable matcher becomes a function value wrapping its zpe_matcher_N. An inline match
     * becomes nested ?: tests built from the last branch back, so the first branch is tested first
     * and the fallback is the innermost else. Example: keys 1 and 2 with results a and b give
     * (eq(c, 1) ? a : (eq(c, 2) ? b : fallback)). The comparator text is repeated in every test,
     * so it is evaluated once per branch tested.
     */
    private String matchExpression(final IAST node) {
        if ("matcher".equals(node.id)) {
            final Integer matcher = matchers.get(node);
            if (matcher == null) {
                throw new IllegalArgumentException("ZenC could not register a matcher expression.");
            }
            return "zpe_function(zpe_matcher_" + matcher + ")";
        }
        final String comparator = expression(child(node.value));
        final String fallback = node.middle != null && node.middle.left != null
                ? expression(node.middle.left) : "zpe_null()";
        final List<IAST> branches = new ArrayList<>();
        for (IAST branch = node.left; branch != null; branch = branch.next) {
            branches.add(branch);
        }
        String result = fallback;
        for (int i = branches.size() - 1; i >= 0; i--) {
            final IAST branch = branches.get(i);
            result = "(zpe_truthy(zpe_equal(" + comparator + ", "
                    + expression(branch.left) + ")) ? "
                    + expression(branch.middle) + " : " + result + ")";
        }
        return result;
    }

    /**
     * Returns the matcher inside a function literal whose body is exactly one 84 node returning
     * it, seen through any -9 or -8 wrappers; for anything else it returns null.
     */
    private IAST matcherBody(final IAST function) {
        final IAST statement = function == null ? null : function.left;
        if (statement == null || statement.type != 84 || statement.next != null) {
            return null;
        }
        IAST expression = statement.left;
        while (expression != null && (expression.type == -9
                || expression.type == -8)) {
            expression = child(expression.value);
        }
        return expression != null && expression.type == 101
                && "matcher".equals(expression.id) ? expression : null;
    }

    /**
     * Numbers each matcher node with the count registered so far, so numbering follows the walk
     * order of left, middle, value and next, starting at 0.
     */
    private void collectMatchers(final IAST node, final Set<IAST> visited) {
        if (node == null || !visited.add(node)) {
            return;
        }
        if (node.type == 101 && "matcher".equals(node.id)) {
            // A matcher is written as a standalone C function with no access to the surrounding
            // locals, so its results must not read variables or self.
            if (!matcherIsCaptureFree(node)) {
                throw new IllegalArgumentException(
                        "ZenC reusable matchers currently require literal keys and capture-free result expressions.");
            }
            matchers.putIfAbsent(node, matchers.size());
        }
        collectMatchers(node.left, visited);
        collectMatchers(node.middle, visited);
        collectMatchers(child(node.value), visited);
        collectMatchers(node.next, visited);
    }

    /**
     * Checks each branch result (middle) and the fallback (middle.left); branch keys are not
     * examined here.
     */
    private boolean matcherIsCaptureFree(final IAST matcher) {
        for (IAST branch = matcher.left; branch != null; branch = branch.next) {
            if (!expressionIsCaptureFree(branch.middle, Collections.newSetFromMap(new IdentityHashMap<>()))) {
                return false;
            }
        }
        return matcher.middle == null || expressionIsCaptureFree(matcher.middle.left,
                Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /**
     * A variable node of type 4, 87 or 111, or a type 70 node, fails the check. Every other node
     * passes if everything reachable through its links passes.
     */
    private boolean expressionIsCaptureFree(final IAST node, final Set<IAST> visited) {
        if (node == null || !visited.add(node)) {
            return true;
        }
        if (node.type == 4
                || node.type == 87
                || node.type == 111
                || node.type == 70) {
            return false;
        }
        return expressionIsCaptureFree(node.left, visited)
                && expressionIsCaptureFree(node.middle, visited)
                && expressionIsCaptureFree(child(node.value), visited)
                && expressionIsCaptureFree(node.next, visited);
    }

    /**
     * Matchers have the zpe_method shape, so zpe_call_callable can call them, and the ignored
     * first argument is the null it passes. The first argument is the input, or null when there is
     * none. Branches are tested in order, and the first key equal to the input returns its result.
     */
    private String emitMatcher(final IAST matcher) {
        final StringBuilder output = new StringBuilder("static zpe_value zpe_matcher_")
                .append(matchers.get(matcher))
                .append("(zpe_value ignored, size_t argc, zpe_value *argv) {\n")
                .append("  (void)ignored;\n")
                .append("  zpe_value input = argc ? argv[0] : zpe_null();\n");
        for (IAST branch = matcher.left; branch != null; branch = branch.next) {
            output.append("  if (zpe_truthy(zpe_equal(input, ")
                    .append(expression(branch.left)).append("))) return ")
                    .append(expression(branch.middle)).append(";\n");
        }
        final String fallback = matcher.middle == null || matcher.middle.left == null
                ? "zpe_null()" : expression(matcher.middle.left);
        return output.append("  return ").append(fallback).append(";\n")
                .append('}').toString();
    }

    private String listLiteral(final IAST node) {
        // zpe_list_of copies the compound literal's items into a new list, so the temporary array
        // need not outlive the expression.
        final List<String> values = arguments(child(node.value));
        if (values.isEmpty()) {
            return "zpe_list_new()";
        }
        return "zpe_list_of(" + values.size() + ", (zpe_value[]){" + String.join(", ", values) + "})";
    }

    /**
     * Entries arrive flattened as key, value, key, value. A repeated key keeps its first position
     * and its last value: keys a, b, a with values 1, 2, 3 give a => 3 and b => 2. An ordered
     * literal's map is marked ordered, which prints it in braces as the interpreter does.
     */
    private String mapLiteral(final IAST node) {
        final List<String> entries = arguments(child(node.value));
        // An odd count means a key without a value.
        if (entries.size() % 2 != 0) {
            throw new IllegalArgumentException("ZenC received an incomplete map entry.");
        }
        final List<String> keys = new ArrayList<>();
        final List<String> values = new ArrayList<>();
        for (int i = 0; i < entries.size(); i += 2) {
            keys.add(entries.get(i));
            values.add(entries.get(i + 1));
        }
        // Keys and values are passed as two parallel compound literals; zpe_map_of inserts them
        // pair by pair through zpe_map_put.
        final String map = entries.isEmpty() ? "zpe_map_new()" : "zpe_map_of(" + keys.size() + ", (zpe_value[]){"
                + String.join(", ", keys) + "}, (zpe_value[]){" + String.join(", ", values) + "})";
        return node.middle != null ? "zpe_map_ordered(" + map + ")" : map;
    }

    /**
     * Type 67 calls carry the call node in value. A receiver variable known to hold a native
     * object goes to its plugin. Otherwise serialise, size, length, clear, put, append and get are
     * chosen by name alone, whatever the receiver's type, and only other names are dispatched to
     * class methods.
     */
    private String method(final IAST node) {
        final IAST method = child(node.value);
        if (method == null || method.type != 3) {
            throw unsupported(node, "method call");
        }
        final String receiver = expression(node.left);
        final List<String> values = arguments(child(method.value));
        final String nativeType = nativeTypeForReceiver(node.left);
        if (nativeType != null) {
            final String plugin = nativePluginForType(nativeType);
            return "zpe_native_invoke(&zpe_native_plugin_" + name(plugin) + ", " + receiver + ", \""
                    + escapeCString(nativeType) + "\", \"" + escapeCString(method.id) + "\", "
                    + values.size() + ", "
                    + (values.isEmpty() ? "NULL" : "(zpe_value[]){" + String.join(", ", values) + "}")
                    + ")";
        }
        final String methodName = name(method.id);
        return switch (methodName) {
            case "serialise" -> {
                if (values.size() != 1) {
                    throw new IllegalArgumentException("serialise expects one file path.");
                }
                yield "zpe_storage_save(" + values.get(0) + ", " + receiver + ")";
            }
            case "size", "length" -> {
                if (!values.isEmpty()) {
                    throw new IllegalArgumentException(method.id + " expects no arguments.");
                }
                yield "zpe_length(" + receiver + ")";
            }
            case "clear" -> {
                if (!values.isEmpty()) {
                    throw new IllegalArgumentException(method.id + " expects no arguments.");
                }
                // clear empties a list or a map in place and keeps its capacity.
                yield "zpe_list_clear(" + receiver + ")";
            }
            case "put", "append" -> {
                // put and append both go through zpe_put, which needs one value for a list or a
                // key and a value for a map; a mismatch exits at runtime.
                if (values.isEmpty() || values.size() > 2) {
                    throw new IllegalArgumentException(method.id + " expects one or two arguments.");
                }
                yield "zpe_put(" + receiver + ", " + values.size() + ", (zpe_value[]){"
                        + String.join(", ", values) + "})";
            }
            case "get" -> {
                if (values.size() != 1) {
                    throw new IllegalArgumentException(method.id + " expects one argument.");
                }
                yield "zpe_index(" + receiver + ", " + values.get(0) + ")";
            }
            default -> "zpe_dispatch_method(" + receiver + ", \"" + escapeCString(method.id)
                    + "\", " + values.size() + ", "
                    + (values.isEmpty() ? "NULL" : "(zpe_value[]){" + String.join(", ", values) + "}")
                    + ")";
        };
    }

    /**
     * Two shapes reach here: the member in value with the receiver in middle, or the member in
     * middle with the receiver in left, else in value. A variable member reads the field, and when
     * a call follows in its next link, calls that method on the field's value. A call member goes
     * to a plugin, to serialise, to a statically bound super call, or to dynamic dispatch. An
     * index member reads the named field and indexes it.
     */
    private String objectAccess(final IAST node) {
        final IAST member = child(node.value);
        String receiver = expression(node.middle);
        IAST requested = member;
        if (requested == null) {
            requested = node.middle;
            receiver = expression(pointerReceiver(node));
        }
        if (requested == null) {
            throw unsupported(node, "object access");
        }
        if (requested.type == 4 || requested.type == 111) {
            final String field = "zpe_get_field(" + receiver + ", \""
                    + escapeCString(requested.id) + "\")";
            if (requested.next != null
                    && requested.next.type == 3) {
                final List<String> values = arguments(child(requested.next.value));
                return "zpe_dispatch_method(" + field + ", \""
                        + escapeCString(requested.next.id) + "\", " + values.size() + ", "
                        + (values.isEmpty() ? "NULL" : "(zpe_value[]){"
                        + String.join(", ", values) + "}") + ")";
            }
            return field;
        }
        if (requested.type == 3) {
            final List<String> values = arguments(child(requested.value));
            final String nativeType = nativeTypeForReceiver(
                    node.middle != null ? node.middle : pointerReceiver(node));
            if (nativeType != null) {
                final String plugin = nativePluginForType(nativeType);
                return "zpe_native_invoke(&zpe_native_plugin_" + name(plugin) + ", "
                        + receiver + ", \"" + escapeCString(nativeType) + "\", \""
                        + escapeCString(requested.id) + "\", " + values.size() + ", "
                        + (values.isEmpty() ? "NULL" : "(zpe_value[]){"
                        + String.join(", ", values) + "}") + ")";
            }
            if ("serialise".equals(requested.id)) {
                if (values.size() != 1) {
                    throw new IllegalArgumentException("serialise expects one file path.");
                }
                return "zpe_storage_save(" + values.get(0) + ", " + receiver + ")";
            }
            if (node.middle != null
                    && node.middle.type == 70
                    && "super".equals(node.middle.id)) {
                // super is bound at transpile time, starting from the parent of the class whose
                // method is being written; methodInClass searches that parent and then its
                // ancestors.
                final String parent = parentOf(currentMethodOwner);
                final IAST inherited = methodInClass(parent, requested.id);
                if (inherited == null) {
                    throw new IllegalArgumentException(
                            "ZenC could not resolve super method '" + requested.id + "'.");
                }
                // The current self is passed on.
                return directMethodCall(parent, inherited, "self", values);
            }
            return "zpe_dispatch_method(" + receiver + ", \"" + escapeCString(requested.id)
                    + "\", " + values.size() + ", "
                    + (values.isEmpty() ? "NULL" : "(zpe_value[]){" + String.join(", ", values) + "}")
                    + ")";
        }
        if (requested.type == 88) {
            // A variable on the left of the index names a field; otherwise the receiver itself is
            // indexed.
            final String indexed = requested.left != null && isVariable(requested.left)
                    ? "zpe_get_field(" + receiver + ", \"" + escapeCString(requested.left.id) + "\")"
                    : receiver;
            return "zpe_index(" + indexed + ", " + expression(child(requested.value)) + ")";
        }
        throw unsupported(requested, "object member");
    }

    /**
     * Returns left, else the node in value, else null.
     */
    private IAST pointerReceiver(final IAST node) {
        if (node.left != null) {
            return node.left;
        }
        final IAST receiver = child(node.value);
        return receiver == null ? node.left : receiver;
    }

    /**
     * Calls a method's C function by name, bypassing the class tables and any override in a
     * subclass.
     */
    private String directMethodCall(final String owner, final IAST method,
                                    final String receiver, final List<String> values) {
        return "zpe_method_" + name(owner) + "__" + name(method.id) + "(" + receiver + ", "
                + values.size() + ", "
                + (values.isEmpty() ? "NULL" : "(zpe_value[]){" + String.join(", ", values) + "}")
                + ")";
    }

    /**
     * Prefers a type 94 middle node, otherwise the first type 94 member. It returns null for an
     * unknown owner or a class without a parent.
     */
    private String parentOf(String owner) {
        final IAST structure = owner == null ? null : structures.get(owner);
        if (structure == null) {
            return null;
        }
        if (structure.middle != null && structure.middle.type == 94) {
            return structure.middle.id;
        }
        for (IAST member = child(structure.value); member != null; member = member.next) {
            if (member.type == 94) {
                return member.id;
            }
        }
        return null;
    }

    /**
     * Searches the owner and then each ancestor for a method with that id, static ones included.
     * It returns null once the chain leaves the known structures.
     */
    private IAST methodInClass(String owner, final String methodName) {
        while (owner != null) {
            final IAST structure = structures.get(owner);
            if (structure == null) {
                return null;
            }
            for (IAST member = child(structure.value); member != null; member = member.next) {
                if ((member.type == 12
                        || member.type == 112)
                        && methodName.equals(member.id)) {
                    return member;
                }
            }
            owner = parentOf(owner);
        }
        return null;
    }

    /**
     * Arity errors are reported during transpilation, and this message names the C helper.
     */
    private String unaryCall(final String name, final List<String> arguments) {
        if (arguments.size() != 1) {
            throw new IllegalArgumentException(name + " expects one argument.");
        }
        return name + "(" + arguments.get(0) + ")";
    }

    /**
     * The message names the source-level function instead of the C helper.
     */
    private String binaryCall(final String name, final List<String> arguments, final String sourceName) {
        if (arguments.size() != 2) {
            throw new IllegalArgumentException(sourceName + " expects two arguments.");
        }
        return name + "(" + arguments.get(0) + ", " + arguments.get(1) + ")";
    }

    /**
     * Flattens argument chains. A -6 node with a child chain contributes all of that chain's items
     * in place, while a bare -6 node and -5, 19 and -1 nodes contribute nothing. Example: the
     * arguments a followed by a -6 node wrapping x and y give [a, x, y].
     */
    private List<String> arguments(IAST node) {
        final ArrayList<String> output = new ArrayList<>();
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == -6 && child(current.value) != null) {
                output.addAll(arguments(child(current.value)));
            } else if (current.type != -6
                    && current.type != -5
                    && current.type != 19
                    && current.type != -1) {
                output.add(expression(current));
            }
        }
        return output;
    }

    private String binary(final String operation, final IAST left, final IAST right) {
        return operation + "(" + expression(left) + ", " + expression(right) + ")";
    }

    /**
     * Flattens a chain of 77 nodes into one zpe_concat_many call, so the text is built once. Each
     * 77 node contributes its left, and the chain ends at the first next that is not 77. Example:
     * a, b and c joined by two 77 nodes give zpe_concat_many(3, {a, b, c}). A missing final
     * operand adds null, which prints as null.
     */
    private String concatenate(final IAST node) {
        final ArrayList<String> values = new ArrayList<>();
        IAST current = node;
        values.add(expression(current.left));
        while (current != null && current.type == 77) {
            final IAST following = current.next;
            if (following == null) {
                values.add("zpe_null()");
                break;
            }
            if (following.type != 77) {
                values.add(expression(following));
                break;
            }
            values.add(expression(following.left));
            current = following;
        }
        return "zpe_concat_many(" + values.size() + ", (zpe_value[]){" + String.join(", ", values) + "})";
    }

    /**
     * Flattens a chain of arithmetic nodes into operands and operators, then folds them by
     * precedence: 60 first, then 56, 58, -27 and 59, then 55 and 57, left to right within each
     * level. Example: operands a, b and c with 57 and then 56 give zpe_subtract(a, zpe_multiply(b,
     * c)). Two 60 operators fold left first, so 2, 3 and 2 give zpe_power(zpe_power(2, 3), 2) =
     * 64.
     */
    private String arithmetic(final IAST node) {
        final ArrayList<String> values = new ArrayList<>();
        final ArrayList<Byte> operators = new ArrayList<>();
        IAST current = node;
        values.add(expression(current.left));
        while (isArithmeticOperator(current)) {
            operators.add(current.type);
            final IAST following = current.next;
            // A missing right operand becomes null, which zpe_as_number reads as 0.
            if (following == null) {
                values.add("zpe_null()");
            } else if (isArithmeticOperator(following)) {
                values.add(expression(following.left));
            } else {
                values.add(expression(following));
            }
            current = following;
            if (!isArithmeticOperator(current)) {
                break;
            }
        }
        for (int precedence = 3; precedence >= 1; precedence--) {
            for (int i = 0; i < operators.size();) {
                if (arithmeticPrecedence(operators.get(i)) == precedence) {
                    // Combining in place and removing the right operand together with its operator
                    // keeps the two lists aligned. i stays where it is, so the new value can pair
                    // with the next operator of the same level.
                    values.set(i, arithmeticFunction(operators.remove(i)) + "(" + values.get(i)
                            + ", " + values.remove(i + 1) + ")");
                } else {
                    i++;
                }
            }
        }
        return values.get(0);
    }

    private boolean isArithmeticOperator(final IAST node) {
        if (node == null) {
            return false;
        }
        return node.type == 55
                || node.type == 57
                || node.type == 56
                || node.type == 58
                || node.type == -27
                || node.type == 59
                || node.type == 60;
    }

    /**
     * 3 for 60; 2 for 56, 58, -27 and 59; 1 for everything else.
     */
    private int arithmeticPrecedence(final byte type) {
        if (type == 60) {
            return 3;
        }
        return type == 56 || type == 58
                || type == -27 || type == 59
                ? 2 : 1;
    }

    private String arithmeticFunction(final byte type) {
        if (type == 55) {
            return "zpe_add";
        }
        if (type == 57) {
            return "zpe_subtract";
        }
        if (type == 56) {
            return "zpe_multiply";
        }
        if (type == 58) {
            return "zpe_divide";
        }
        if (type == -27) {
            return "zpe_floor_divide";
        }
        // Any code not matched above, other than 59, maps to zpe_power, which is what 60 needs.
        return type == 59 ? "zpe_modulo" : "zpe_power";
    }

    private String compare(final String operation, final IAST left, final IAST right) {
        return operation + "(" + expression(left) + ", " + expression(right) + ")";
    }

    private boolean isTypeExpression(final IAST node) {
        return node != null && node.type == -15;
    }

    private String typeOperand(final IAST type) {
        // The operand of a type-name node is value, else left, else middle.
        IAST operand = child(type.value);
        if (operand == null) {
            operand = type.left != null ? type.left : type.middle;
        }
        return expression(operand);
    }

    /**
     * node must not be null. The four variable node types are checked here.
     */
    private boolean isVariable(final IAST node) {
        return node.type == 4
                || node.type == 87
                || node.type == 106
                || node.type == 111;
    }

    /**
     * Resolution order is a field of the current method's object, then global storage, then the
     * plain C name. Example: in a method of a class with field total, a bare total that the method
     * neither assigns nor takes as a parameter becomes zpe_get_field(self, "total").
     */
    private String variable(final IAST node) {
        final String value = variableName(node);
        if (objectFields.containsKey(value)) {
            return fieldRead(objectFields.get(value));
        }
        return currentGlobalVariables.contains(value) ? "zpe_global_" + value : value;
    }

    private String fieldRead(final String field) {
        return "zpe_get_field(self, \"" + escapeCString(field) + "\")";
    }

    /**
     * Names a captured variable as the caller sees it, so a global capture reads its static storage.
     */
    private String captureArgument(final String capture) {
        return currentGlobalVariables.contains(capture) ? "zpe_global_" + capture : capture;
    }

    /**
     * Uses the id, else a string value that starts with $, else anonymous; both forms go through
     * name().
     */
    private String variableName(final IAST node) {
        if (node.id != null && !node.id.isEmpty()) {
            return name(node.id);
        }
        if (node.value instanceof final String secondaryName && secondaryName.startsWith("$")) {
            return name(secondaryName);
        }
        return "anonymous";
    }

    /**
     * Maps an identifier to a C name. It drops one leading $, keeps the part after the last ::,
     * replaces every character outside A-Z, a-z, 0-9 and _ with _, and prefixes words in the
     * reserved set with zpe_var_. Examples: $my-var gives my_var, Math::PI gives PI, and int gives
     * zpe_var_int. A null or empty id gives anonymous.
     */
    private String name(final String id) {
        if (id == null || id.isEmpty()) {
            return "anonymous";
        }
        String result = id.startsWith("$") ? id.substring(1) : id;
        // Module-qualified identifiers keep only their final component, so
        // Math::PI and PI map to the same C name.
        final int module = result.lastIndexOf("::");
        if (module >= 0) {
            result = result.substring(module + 2);
        }
        result = result.replaceAll("[^A-Za-z0-9_]", "_");
        final Set<String> reserved = Set.of("auto", "break", "case", "char", "const", "continue",
                "default", "do", "double", "else", "enum", "extern", "float", "for", "goto",
                "if", "inline", "int", "long", "register", "restrict", "return", "short",
                "signal", "signed", "sizeof", "static", "struct", "switch", "typedef",
                "union", "unsigned", "void", "volatile", "while", "_Bool", "_Complex",
                "_Imaginary");
        return reserved.contains(result) ? "zpe_var_" + result : result;
    }

    /**
     * The value link holds either a node or a plain value; this returns the node, or null for a
     * plain value.
     */
    private IAST child(final Object value) {
        return value instanceof IAST ? (IAST) value : null;
    }

    /**
     * A negative depth is clamped to no indentation.
     */
    private String indent() {
        return "  ".repeat(Math.max(0, indentation));
    }

    /**
     * Returns rather than throws, so callers write throw unsupported(...). The message names the
     * node's symbol through YASSByteCodes.symbolToString, together with the context.
     */
    private IllegalArgumentException unsupported(final IAST node, final String context) {
        return new IllegalArgumentException("ZenC does not yet support "
                + new YASSByteCodes().symbolToString(node.type) + " as a " + context + ".");
    }

    private String escapeComment(final String value) {
        return value.replace("*/", "* /");
    }

    private String escapeCString(final String value) {
        // Backslashes are doubled first, so the escapes added afterwards are not doubled again.
        // Example: a"b\c becomes a\"b\\c. Other control characters pass through unchanged.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Collects the non-blank ids of type 82 nodes anywhere in the tree, once each, in first-seen
     * order.
     */
    private void collectNativePlugins(final IAST node, final Set<IAST> visited) {
        if (node == null || !visited.add(node)) {
            return;
        }
        if (node.type == 82
                && node.id != null && !node.id.isBlank()) {
            nativePlugins.add(node.id);
        }
        collectNativePlugins(node.left, visited);
        collectNativePlugins(node.middle, visited);
        collectNativePlugins(child(node.value), visited);
        collectNativePlugins(node.next, visited);
    }

    /**
     * Records variables that are assigned, through -9 or 18 wrappers, a construct of a type that
     * is no structure but that nativePluginForType serves. The map is keyed by variable name only,
     * across every scope of the program.
     */
    private void collectNativeVariableTypes(final IAST node, final Set<IAST> visited) {
        if (node == null || !visited.add(node)) {
            return;
        }
        if ((node.type == 16
                || node.type == 105)
                && node.middle != null && isVariable(node.middle)) {
            IAST value = child(node.value);
            while (value != null
                    && (value.type == -9
                    || value.type == 18)) {
                final IAST nested = child(value.value);
                value = nested != null ? nested : (value.left != null ? value.left : value.middle);
            }
            if (value != null && value.type == 65
                    && !structures.containsKey(value.id)
                    && nativePluginForType(value.id) != null) {
                nativeVariableTypes.put(variableName(node.middle), value.id);
            }
        }
        collectNativeVariableTypes(node.left, visited);
        collectNativeVariableTypes(node.middle, visited);
        collectNativeVariableTypes(child(node.value), visited);
        collectNativeVariableTypes(node.next, visited);
    }

    /**
     * Only a plain variable receiver can be known as native. Any other expression dispatches
     * through zpe_dispatch_method, which still routes objects tagged with a plugin to that plugin.
     */
    private String nativeTypeForReceiver(final IAST receiver) {
        if (receiver == null) {
            return null;
        }
        if (isVariable(receiver)) {
            return nativeVariableTypes.get(variableName(receiver));
        }
        return null;
    }

    /**
     * An exact or case-insensitive match comes first. Otherwise, with exactly one plugin, that
     * plugin serves every type, and with several plugins none does. Example: with plugins {Geo},
     * both geo and Other give Geo.
     */
    private String nativePluginForType(final String type) {
        for (final String plugin : nativePlugins) {
            if (plugin.equals(type) || plugin.equalsIgnoreCase(type)) {
                return plugin;
            }
        }
        return nativePlugins.size() == 1 ? nativePlugins.iterator().next() : null;
    }

    /**
     * The C bridge to statically linked plugins; zpe_native_plugin holds the name and seven entry
     * points. Arguments cross as a JSON array of tagged objects such as
     * {"type":"number","value":2}. Only null, number, boolean, string and list values can cross,
     * and anything else exits with status 2. Numbers use %.17g, enough digits for a double to
     * round-trip. Results are parsed back by searching for the "type" and "value" keys.
     */
    private String nativePluginRuntimeSource() {
        // zpe_native_construct checks that abi_version() is 1, creates the plugin object, and
        // returns a runtime object of a fresh class named after the type. That object holds the
        // handle as decimal text in __zpe_native_handle and the plugin name in
        // __zpe_native_plugin, and zpe_native_invoke reads the handle back. Any error string from
        // a plugin is printed, freed through free_string, and ends the process with status 2.
        return "/* Static plugin value bridge. */\n"
                + "typedef struct zpe_native_plugin { const char *name; uint32_t (*abi_version)(void); "
                + "uint64_t (*create)(const char *, const char *, char **); char *(*invoke)(uint64_t, const char *, const char *, const char *, char **); "
                + "char *(*get_property)(uint64_t, const char *, const char *, char **); int (*set_property)(uint64_t, const char *, const char *, const char *, char **); "
                + "void (*destroy)(uint64_t, const char *); void (*free_string)(char *); } zpe_native_plugin;\n"
                + "static void zpe_json_text(char **out,size_t *len,size_t *cap,const char *text){zpe_append_text(out,len,cap,\"\\\"\");"
                + "for(const unsigned char*p=(const unsigned char*)text;*p;p++){char b[8];if(*p=='\\\"'||*p=='\\\\'){b[0]='\\\\';b[1]=(char)*p;b[2]=0;}"
                + "else if(*p=='\\n')strcpy(b,\"\\\\n\");else if(*p=='\\r')strcpy(b,\"\\\\r\");else if(*p=='\\t')strcpy(b,\"\\\\t\");"
                + "else{b[0]=(char)*p;b[1]=0;}zpe_append_text(out,len,cap,b);}zpe_append_text(out,len,cap,\"\\\"\");}\n"
                + "static void zpe_json_value(char **out,size_t *len,size_t *cap,zpe_value v){char b[96];if(v.kind==ZPE_NULL){zpe_append_text(out,len,cap,\"{\\\"type\\\":\\\"null\\\"}\");return;}"
                + "if(v.kind==ZPE_NUMBER){snprintf(b,sizeof b,\"{\\\"type\\\":\\\"number\\\",\\\"value\\\":%.17g}\",v.as.number);zpe_append_text(out,len,cap,b);return;}"
                + "if(v.kind==ZPE_BOOLEAN){zpe_append_text(out,len,cap,v.as.boolean?\"{\\\"type\\\":\\\"boolean\\\",\\\"value\\\":true}\":\"{\\\"type\\\":\\\"boolean\\\",\\\"value\\\":false}\");return;}"
                + "if(v.kind==ZPE_STRING){zpe_append_text(out,len,cap,\"{\\\"type\\\":\\\"string\\\",\\\"value\\\":\");zpe_json_text(out,len,cap,v.as.string);zpe_append_text(out,len,cap,\"}\");return;}"
                + "if(v.kind==ZPE_LIST){zpe_append_text(out,len,cap,\"{\\\"type\\\":\\\"list\\\",\\\"value\\\":[\");for(size_t i=0;i<v.as.list->length;i++){if(i)zpe_append_text(out,len,cap,\",\");zpe_json_value(out,len,cap,v.as.list->items[i]);}zpe_append_text(out,len,cap,\"]}\");return;}"
                + "fputs(\"ZenC: value cannot cross the static plugin boundary\\n\",stderr);exit(2);}\n"
                + "static char *zpe_json_arguments(size_t argc,zpe_value *argv){size_t len=0,cap=64;char*out=zpe_allocate(cap);out[0]=0;zpe_append_text(&out,&len,&cap,\"[\");"
                + "for(size_t i=0;i<argc;i++){if(i)zpe_append_text(&out,&len,&cap,\",\");zpe_json_value(&out,&len,&cap,argv[i]);}zpe_append_text(&out,&len,&cap,\"]\");return out;}\n"
                + "static void zpe_json_ws(const char **p){while(**p&&isspace((unsigned char)**p))(*p)++;}\n"
                + "static char *zpe_json_string_read(const char **p){zpe_json_ws(p);if(*(*p)++!='\\\"')return NULL;size_t len=0,cap=32;char*out=zpe_allocate(cap);out[0]=0;"
                + "while(**p&&**p!='\\\"'){char c=*(*p)++;if(c=='\\\\'){c=*(*p)++;if(c=='n')c='\\n';else if(c=='r')c='\\r';else if(c=='t')c='\\t';}char b[2]={c,0};zpe_append_text(&out,&len,&cap,b);}"
                + "if(**p=='\\\"')(*p)++;return out;}\n"
                + "static const char *zpe_json_after(const char *p,const char *key){const char*found=strstr(p,key);return found?found+strlen(key):NULL;}\n"
                + "static zpe_value zpe_json_tagged(const char **p){zpe_json_ws(p);const char*type=zpe_json_after(*p,\"\\\"type\\\":\\\"\");if(!type)return zpe_null();"
                + "if(!strncmp(type,\"null\\\"\",5)||!strncmp(type,\"undefined\\\"\",10)){const char*end=strchr(type,'}');*p=end?end+1:type;return zpe_null();}"
                + "const char*value=zpe_json_after(type,\"\\\"value\\\":\");if(!value)return zpe_null();"
                + "if(!strncmp(type,\"number\\\"\",7)){char*end;double n=strtod(value,&end);*p=end;while(**p&&**p!='}')(*p)++;if(**p)(*p)++;return zpe_number(n);}"
                + "if(!strncmp(type,\"boolean\\\"\",8)){bool b=!strncmp(value,\"true\",4);*p=value+(b?4:5);while(**p&&**p!='}')(*p)++;if(**p)(*p)++;return zpe_bool(b);}"
                + "if(!strncmp(type,\"string\\\"\",7)){const char*q=value;char*s=zpe_json_string_read(&q);while(*q&&*q!='}')q++;*p=*q?q+1:q;return zpe_string(s?s:\"\");}"
                + "if(!strncmp(type,\"list\\\"\",5)){const char*q=strchr(value,'[');zpe_value list=zpe_list_new();if(!q)return list;q++;zpe_json_ws(&q);"
                + "while(*q&&*q!=']'){zpe_list_put(list,zpe_json_tagged(&q));zpe_json_ws(&q);if(*q==',')q++;zpe_json_ws(&q);}if(*q==']')q++;while(*q&&*q!='}')q++;*p=*q?q+1:q;return list;}"
                + "return zpe_null();}\n"
                + "static zpe_value zpe_native_result(zpe_native_plugin*p,char*json,char*error){if(error){fprintf(stderr,\"ZenC plugin %s: %s\\n\",p->name,error);p->free_string(error);exit(2);}"
                + "if(!json){fprintf(stderr,\"ZenC plugin %s returned no value\\n\",p->name);exit(2);}"
                + "const char*q=zpe_json_after(json,\"\\\"value\\\":\");zpe_value value=q?zpe_json_tagged(&q):zpe_null();p->free_string(json);return value;}\n"
                + "static zpe_value zpe_native_construct(zpe_native_plugin*p,const char*type,size_t argc,zpe_value*argv){if(p->abi_version()!=1){fprintf(stderr,\"ZenC plugin %s uses an unsupported ABI\\n\",p->name);exit(2);}"
                + "char*args=zpe_json_arguments(argc,argv),*error=NULL;uint64_t handle=p->create(type,args,&error);free(args);if(error){fprintf(stderr,\"ZenC plugin %s: %s\\n\",p->name,error);p->free_string(error);exit(2);}"
                + "if(!handle){fprintf(stderr,\"ZenC plugin %s could not create %s\\n\",p->name,type);exit(2);}zpe_class*klass=zpe_persistent_allocate(sizeof*klass);*klass=(zpe_class){zpe_strdup(type),NULL,0,NULL,NULL};"
                + "zpe_value object=zpe_object_new(klass);char text[32];snprintf(text,sizeof text,\"%llu\",(unsigned long long)handle);zpe_set_field(object,\"__zpe_native_handle\",zpe_string(zpe_strdup(text)));zpe_set_field(object,\"__zpe_native_plugin\",zpe_string(p->name));return object;}\n"
                + "static zpe_value zpe_native_invoke(zpe_native_plugin*p,zpe_value object,const char*type,const char*method,size_t argc,zpe_value*argv){zpe_value stored=zpe_get_field(object,\"__zpe_native_handle\");"
                + "if(stored.kind!=ZPE_STRING){fputs(\"ZenC: invalid native plugin object\\n\",stderr);exit(2);}uint64_t handle=(uint64_t)strtoull(stored.as.string,NULL,10);char*args=zpe_json_arguments(argc,argv),*error=NULL;"
                + "char*result=p->invoke(handle,type,method,args,&error);free(args);return zpe_native_result(p,result,error);}\n";
    }

    private String nativePluginSource() {
        // With no plugins, only a zpe_dispatch_method that forwards to zpe_call_method is written,
        // so generated calls can use that name either way.
        if (nativePlugins.isEmpty()) {
            return "static zpe_value zpe_dispatch_method(zpe_value receiver,const char*method,size_t argc,zpe_value*argv){return zpe_call_method(receiver,method,argc,argv);}\n";
        }
        final StringBuilder out = new StringBuilder(nativePluginRuntimeSource())
                .append("/* Statically linked ZPE plugins ----------------------------------------- */\n");
        // Each plugin needs the C symbols prefix_abi_version, prefix_create and the rest at link
        // time, where prefix is zpe_ plus the plugin id sanitized and lowercased. Example: a
        // plugin Geo-Tools needs zpe_geo_tools_create and gets the table
        // zpe_native_plugin_Geo_Tools.
        for (final String plugin : nativePlugins) {
            final String javaName = name(plugin);
            final String prefix = "zpe_" + plugin.replaceAll("[^A-Za-z0-9_]", "_").toLowerCase(Locale.ROOT);
            out.append("extern uint32_t ").append(prefix).append("_abi_version(void);\n")
                    .append("extern const char *").append(prefix).append("_descriptor(void);\n")
                    .append("extern uint64_t ").append(prefix).append("_create(const char *, const char *, char **);\n")
                    .append("extern char *").append(prefix).append("_invoke(uint64_t, const char *, const char *, const char *, char **);\n")
                    .append("extern char *").append(prefix).append("_get_property(uint64_t, const char *, const char *, char **);\n")
                    .append("extern int ").append(prefix).append("_set_property(uint64_t, const char *, const char *, const char *, char **);\n")
                    .append("extern void ").append(prefix).append("_destroy(uint64_t, const char *);\n")
                    .append("extern void ").append(prefix).append("_free_string(char *);\n")
                    .append("static zpe_native_plugin zpe_native_plugin_").append(javaName)
                    .append(" = {\"").append(escapeCString(plugin)).append("\", ")
                    .append(prefix).append("_abi_version, ").append(prefix).append("_create, ")
                    .append(prefix).append("_invoke, ").append(prefix).append("_get_property, ")
                    .append(prefix).append("_set_property, ").append(prefix).append("_destroy, ")
                    .append(prefix).append("_free_string};\n");
        }
        // The dispatcher sends an object tagged with a known plugin name to that plugin, passing
        // the class name stored at construction as the type. Everything else goes through the
        // class tables.
        out.append("static zpe_value zpe_dispatch_method(zpe_value receiver,const char*method,size_t argc,zpe_value*argv){")
                .append("if(receiver.kind==ZPE_OBJECT){zpe_value marker=zpe_get_field(receiver,\"__zpe_native_plugin\");")
                .append("if(marker.kind==ZPE_STRING){");
        for (final String plugin : nativePlugins) {
            out.append("if(strcmp(marker.as.string,\"").append(escapeCString(plugin)).append("\")==0)")
                    .append("return zpe_native_invoke(&zpe_native_plugin_").append(name(plugin))
                    .append(",receiver,receiver.as.object->klass->name,method,argc,argv);");
        }
        out.append("}}return zpe_call_method(receiver,method,argc,argv);}\n");
        return out.toString();
    }

    /**
     * Returns the fixed C runtime. zpe_value is a tagged union. zpe_truthy treats null, false, 0
     * and empty strings, lists and maps as false, and objects and functions as true; zpe_equal
     * calls values of different kinds unequal. zpe_throw longjmps to the top zpe_error_frame, or
     * prints and exits with status 2 when there is none. Containers use zpe_persistent_allocate,
     * which registers each block and, on the first, an atexit cleanup; strings use plain
     * zpe_allocate. Whole numbers print whole and others with 15 significant digits, so 0.1 + 0.2
     * prints 0.3.
     */
    private String runtimeSource() {
        // Lists grow by doubling from 4, and a negative index counts from the end, so index -1 of
        // [a, b, c] is c. Maps keep keys and values in insertion order plus an open-addressing
        // slot table holding index + 1, where 0 means empty. The table starts at 8 slots and
        // doubles when (length + 1) * 10 >= slots * 7, so the sixth key into 8 slots triggers a
        // rehash. 0.0 hashes to 0, so -0.0 finds the same entry. Storage files are big-endian: a
        // u32 marker, a u16 version 1, then tagged values nested at most 2048 deep.
        return """
/* Native runtime -------------------------------------------------------- */
/* Value representation and memory management. */
#include <stdbool.h>
#include <ctype.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef enum { ZPE_NULL, ZPE_NUMBER, ZPE_BOOLEAN, ZPE_STRING, ZPE_LIST, ZPE_MAP, ZPE_OBJECT, ZPE_FUNCTION } zpe_kind;
typedef struct zpe_value zpe_value;
typedef struct zpe_class zpe_class;
typedef struct { zpe_class *klass; size_t field_count; size_t field_capacity; char **field_names; zpe_value *field_values; } zpe_object;
typedef zpe_value (*zpe_method)(zpe_value, size_t, zpe_value *);
typedef struct { const char *name; zpe_method function; } zpe_method_entry;
struct zpe_class { const char *name; zpe_class *parent; size_t method_count; zpe_method_entry *methods; void (*initializer)(zpe_value); };
typedef struct { size_t length; size_t capacity; zpe_value *items; } zpe_list;
typedef struct { size_t length; size_t capacity; zpe_value *keys; zpe_value *values; size_t slot_capacity; size_t *slots; bool ordered; } zpe_map;
struct zpe_value { zpe_kind kind; union { double number; bool boolean; const char *string; zpe_list *list; zpe_map *map; zpe_object *object; zpe_method function; } as; };

static zpe_value zpe_null(void) { zpe_value v = { .kind = ZPE_NULL }; return v; }
#include <setjmp.h>
static zpe_value zpe_number(double n) { zpe_value v = { .kind = ZPE_NUMBER }; v.as.number = n; return v; }
static zpe_value zpe_bool(bool b) { zpe_value v = { .kind = ZPE_BOOLEAN }; v.as.boolean = b; return v; }
static zpe_value zpe_string(const char *s) { zpe_value v = { .kind = ZPE_STRING }; v.as.string = s; return v; }
static zpe_value zpe_function(zpe_method function) { zpe_value v = { .kind = ZPE_FUNCTION }; v.as.function = function; return v; }
static zpe_value zpe_type_name(zpe_value value) { switch (value.kind) { case ZPE_NUMBER: return zpe_string("NUMBER"); case ZPE_BOOLEAN: return zpe_string("BOOLEAN"); case ZPE_STRING: return zpe_string("STRING"); case ZPE_LIST: return zpe_string("LIST"); case ZPE_MAP: return zpe_string("MAP"); case ZPE_OBJECT: return zpe_string("OBJECT"); case ZPE_FUNCTION: return zpe_string("FUNCTION"); default: return zpe_string("NULL"); } }
static double zpe_as_number(zpe_value v);
static char *zpe_strdup(const char *text);
static char *zpe_to_string(zpe_value value);
static bool zpe_truthy(zpe_value v);
static zpe_value zpe_equal(zpe_value a, zpe_value b);
static size_t zpe_map_find(zpe_map *map, zpe_value key);
static zpe_value zpe_list_remove(zpe_value value, zpe_value index);
static zpe_value zpe_map_remove(zpe_value value, zpe_value key);
typedef struct zpe_error_frame { jmp_buf jump; struct zpe_error_frame *previous; zpe_value exception; } zpe_error_frame;
static zpe_error_frame *zpe_error_top = NULL;
static void zpe_error_push(zpe_error_frame *frame) { frame->previous = zpe_error_top; frame->exception = zpe_null(); zpe_error_top = frame; }
static void zpe_error_pop(zpe_error_frame *frame) { if (zpe_error_top == frame) zpe_error_top = frame->previous; }
static void zpe_throw(zpe_value exception) { if (zpe_error_top) { zpe_error_top->exception = exception; longjmp(zpe_error_top->jump, 1); } char *message = zpe_to_string(exception); fprintf(stderr, "%s\\n", message); free(message); exit(2); }
/* Persistent containers are reclaimed together at process exit. This is deliberately separate from temporary strings: values may be aliased by variables, lists, maps and object fields, so local eager freeing would be unsafe without reference counts. */
typedef struct { void **items; size_t length; size_t capacity; } zpe_persistent_allocations;
static zpe_persistent_allocations zpe_persistent_memory = {0};
static void zpe_cleanup_runtime(void) { for (size_t i = 0; i < zpe_persistent_memory.length; i++) free(zpe_persistent_memory.items[i]); free(zpe_persistent_memory.items); }
static void zpe_remember_persistent(void *pointer) { if (zpe_persistent_memory.length == zpe_persistent_memory.capacity) { size_t capacity = zpe_persistent_memory.capacity ? zpe_persistent_memory.capacity * 2 : 32; void **items = realloc(zpe_persistent_memory.items, capacity * sizeof *items); if (!items) { fputs("ZenC: out of memory\\n", stderr); exit(1); } zpe_persistent_memory.items = items; zpe_persistent_memory.capacity = capacity; } zpe_persistent_memory.items[zpe_persistent_memory.length++] = pointer; }
static void *zpe_persistent_allocate(size_t size) { void *pointer = malloc(size); if (!pointer) { fputs("ZenC: out of memory\\n", stderr); exit(1); } if (!zpe_persistent_memory.length) atexit(zpe_cleanup_runtime); zpe_remember_persistent(pointer); return pointer; }
static void *zpe_persistent_reallocate(void *pointer, size_t size) { void *grown = realloc(pointer, size); if (!grown) { fputs("ZenC: out of memory\\n", stderr); exit(1); } for (size_t i = 0; i < zpe_persistent_memory.length; i++) if (zpe_persistent_memory.items[i] == pointer) { zpe_persistent_memory.items[i] = grown; return grown; } zpe_remember_persistent(grown); return grown; }
static void zpe_release_persistent(void *pointer) { for (size_t i = 0; i < zpe_persistent_memory.length; i++) if (zpe_persistent_memory.items[i] == pointer) { zpe_persistent_memory.items[i] = zpe_persistent_memory.items[--zpe_persistent_memory.length]; break; } free(pointer); }
static void *zpe_allocate(size_t size) { void *memory = malloc(size); if (memory == NULL) { fputs("ZenC: out of memory\\n", stderr); exit(1); } return memory; }
/* A whole number prints whole, as the interpreter prints it; any other with 15 significant digits. */
static void zpe_number_text(char *buffer, size_t size, double n) { if (isnan(n)) snprintf(buffer, size, "NaN"); else if (isinf(n)) snprintf(buffer, size, n > 0 ? "Infinity" : "-Infinity"); else if (n == floor(n) && fabs(n) <= 9223372036854775808.0) { if (n == 9223372036854775808.0) snprintf(buffer, size, "9223372036854775807"); else snprintf(buffer, size, "%.0f", n == 0 ? 0.0 : n); } else snprintf(buffer, size, "%.15g", n); }
/* Collections: ordered dynamic lists and insertion-ordered hash maps. */
static zpe_value zpe_list_new(void) { zpe_list *list = zpe_persistent_allocate(sizeof *list); list->length = 0; list->capacity = 4; list->items = zpe_persistent_allocate(list->capacity * sizeof *list->items); zpe_value v = { .kind = ZPE_LIST }; v.as.list = list; return v; }
static zpe_value zpe_list_put(zpe_value target, zpe_value item) { if (target.kind != ZPE_LIST) { fputs("ZenC: put requires a list\\n", stderr); exit(2); } zpe_list *list = target.as.list; if (list->length == list->capacity) { list->capacity *= 2; list->items = zpe_persistent_reallocate(list->items, list->capacity * sizeof *list->items); } list->items[list->length++] = item; return target; }
static zpe_value zpe_list_of(size_t count, zpe_value items[]) { zpe_value value = zpe_list_new(); for (size_t i = 0; i < count; i++) zpe_list_put(value, items[i]); return value; }
static zpe_value zpe_length(zpe_value value) { if (value.kind == ZPE_LIST) return zpe_number((double)value.as.list->length); if (value.kind == ZPE_MAP) return zpe_number((double)value.as.map->length); if (value.kind == ZPE_STRING) return zpe_number((double)strlen(value.as.string)); if (value.kind == ZPE_NUMBER) { char buffer[64]; zpe_number_text(buffer, sizeof buffer, value.as.number); return zpe_number((double)strlen(buffer)); } fputs("ZenC: length requires a collection or string-convertible value\\n", stderr); exit(2); }
static zpe_value zpe_index(zpe_value target, zpe_value index) { long position = (long)zpe_as_number(index); if (target.kind == ZPE_LIST) { if (position < 0) position += (long)target.as.list->length; if (position < 0 || (size_t)position >= target.as.list->length) return zpe_null(); return target.as.list->items[position]; } if (target.kind == ZPE_MAP) { size_t found = zpe_map_find(target.as.map, index); return found == SIZE_MAX ? zpe_null() : target.as.map->values[found]; } if (target.kind == ZPE_STRING) { size_t length = strlen(target.as.string); if (position < 0) position += (long)length; if (position < 0 || (size_t)position >= length) return zpe_null(); char *text = zpe_allocate(2); text[0] = target.as.string[position]; text[1] = '\\0'; return zpe_string(text); } fputs("ZenC: indexing requires a list, map or string\\n", stderr); exit(2); }
static zpe_value zpe_list_clear(zpe_value target) { if (target.kind == ZPE_MAP) { target.as.map->length = 0; memset(target.as.map->slots, 0, target.as.map->slot_capacity * sizeof *target.as.map->slots); return target; } if (target.kind != ZPE_LIST) { fputs("ZenC: clear requires a list or map\\n", stderr); exit(2); } target.as.list->length = 0; return target; }
static zpe_value zpe_map_new(void) { zpe_map *map = zpe_persistent_allocate(sizeof *map); map->length = 0; map->ordered = false; map->capacity = 4; map->keys = zpe_persistent_allocate(map->capacity * sizeof *map->keys); map->values = zpe_persistent_allocate(map->capacity * sizeof *map->values); map->slot_capacity = 8; map->slots = zpe_persistent_allocate(map->slot_capacity * sizeof *map->slots); memset(map->slots, 0, map->slot_capacity * sizeof *map->slots); zpe_value value = { .kind = ZPE_MAP }; value.as.map = map; return value; }
static size_t zpe_hash_value(zpe_value value) { uint64_t hash = 1469598103934665603ULL; if (value.kind == ZPE_NUMBER) { if (value.as.number == 0.0) return 0; uint64_t bits; memcpy(&bits, &value.as.number, sizeof bits); return (size_t)(bits ^ (bits >> 33)); } if (value.kind == ZPE_STRING) { for (const unsigned char *text = (const unsigned char *)value.as.string; *text; text++) { hash ^= *text; hash *= 1099511628211ULL; } return (size_t)hash; } if (value.kind == ZPE_BOOLEAN) return value.as.boolean ? 3 : 2; if (value.kind == ZPE_NULL) return 1; uintptr_t pointer = value.kind == ZPE_LIST ? (uintptr_t)value.as.list : value.kind == ZPE_MAP ? (uintptr_t)value.as.map : (uintptr_t)value.as.object; return (size_t)(pointer >> 3); }
static void zpe_map_rehash(zpe_map *map, size_t capacity) { size_t *slots = zpe_persistent_allocate(capacity * sizeof *slots); memset(slots, 0, capacity * sizeof *slots); for (size_t i = 0; i < map->length; i++) { size_t slot = zpe_hash_value(map->keys[i]) & (capacity - 1); while (slots[slot]) slot = (slot + 1) & (capacity - 1); slots[slot] = i + 1; } zpe_release_persistent(map->slots); map->slots = slots; map->slot_capacity = capacity; }
static size_t zpe_map_find(zpe_map *map, zpe_value key) { size_t slot = zpe_hash_value(key) & (map->slot_capacity - 1); while (map->slots[slot]) { size_t index = map->slots[slot] - 1; if (zpe_truthy(zpe_equal(map->keys[index], key))) return index; slot = (slot + 1) & (map->slot_capacity - 1); } return SIZE_MAX; }
static zpe_value zpe_map_put(zpe_value target, zpe_value key, zpe_value value) { if (target.kind != ZPE_MAP) { fputs("ZenC: map update requires a map\\n", stderr); exit(2); } zpe_map *map = target.as.map; size_t found = zpe_map_find(map, key); if (found != SIZE_MAX) { map->values[found] = value; return target; } if ((map->length + 1) * 10 >= map->slot_capacity * 7) zpe_map_rehash(map, map->slot_capacity * 2); if (map->length == map->capacity) { map->capacity *= 2; map->keys = zpe_persistent_reallocate(map->keys, map->capacity * sizeof *map->keys); map->values = zpe_persistent_reallocate(map->values, map->capacity * sizeof *map->values); } size_t index = map->length++; map->keys[index] = key; map->values[index] = value; size_t slot = zpe_hash_value(key) & (map->slot_capacity - 1); while (map->slots[slot]) slot = (slot + 1) & (map->slot_capacity - 1); map->slots[slot] = index + 1; return target; }
static zpe_value zpe_map_of(size_t count, zpe_value keys[], zpe_value values[]) { zpe_value map = zpe_map_new(); for (size_t i = 0; i < count; i++) zpe_map_put(map, keys[i], values[i]); return map; }
static zpe_value zpe_map_ordered(zpe_value map) { map.as.map->ordered = true; return map; }
static zpe_value zpe_put(zpe_value target, size_t argc, zpe_value argv[]) { if (target.kind == ZPE_LIST && argc == 1) return zpe_list_put(target, argv[0]); if (target.kind == ZPE_MAP && argc == 2) return zpe_map_put(target, argv[0], argv[1]); fputs("ZenC: put expects one list value or a map key and value\\n", stderr); exit(2); }
static size_t zpe_iterable_length(zpe_value value) { if (value.kind == ZPE_LIST) return value.as.list->length; if (value.kind == ZPE_MAP) return value.as.map->length; if (value.kind == ZPE_STRING) return strlen(value.as.string); return 0; }
static zpe_value zpe_iterable_key(zpe_value value, size_t index) { if (value.kind == ZPE_MAP) return value.as.map->keys[index]; return zpe_number((double)index); }
static zpe_value zpe_iterable_value(zpe_value value, size_t index) { if (value.kind == ZPE_LIST) return value.as.list->items[index]; if (value.kind == ZPE_MAP) return value.as.map->values[index]; return zpe_index(value, zpe_number((double)index)); }
/* Map deconstructuring follows ZPE: each target receives a one-entry map. */
static zpe_value zpe_deconstruct_value(zpe_value value, size_t index) { if (value.kind != ZPE_MAP) return zpe_iterable_value(value, index); zpe_value result = zpe_map_new(); zpe_map_put(result, value.as.map->keys[index], value.as.map->values[index]); return result; }
static zpe_value zpe_list_set(zpe_value target, zpe_value index, zpe_value value) { if (target.kind != ZPE_LIST) { fputs("ZenC: list_set_at_index requires a list\\n", stderr); exit(2); } long position = (long)zpe_as_number(index); if (position < 0) position += (long)target.as.list->length; if (position < 0) return zpe_null(); while ((size_t)position >= target.as.list->length) zpe_list_put(target, zpe_null()); target.as.list->items[position] = value; return target; }
static zpe_value zpe_set_index(zpe_value target, zpe_value index, zpe_value value) { if (target.kind == ZPE_LIST) return zpe_list_set(target, index, value); if (target.kind == ZPE_MAP) return zpe_map_put(target, index, value); fputs("ZenC: indexed assignment requires a list or map\\n", stderr); exit(2); }
/* unset(list[index]) removes an item; unset(map[key]) removes its entry. */
static void zpe_unset_index(zpe_value target, zpe_value index) { if (target.kind == ZPE_LIST) { zpe_list_remove(target, index); return; } if (target.kind == ZPE_MAP) { zpe_map_remove(target, index); return; } fputs("ZenC: unset requires a list or map index\\n", stderr); exit(2); }
static zpe_value zpe_list_swap(zpe_value target, zpe_value first, zpe_value second) { long a = (long)zpe_as_number(first), b = (long)zpe_as_number(second); if (target.kind != ZPE_LIST || a < 0 || b < 0 || (size_t)a >= target.as.list->length || (size_t)b >= target.as.list->length) return zpe_null(); zpe_value temporary = target.as.list->items[a]; target.as.list->items[a] = target.as.list->items[b]; target.as.list->items[b] = temporary; return target; }
static zpe_value zpe_object_new(zpe_class *klass) { zpe_object *object = zpe_persistent_allocate(sizeof *object); object->klass = klass; object->field_count = 0; object->field_capacity = 4; object->field_names = zpe_persistent_allocate(object->field_capacity * sizeof *object->field_names); object->field_values = zpe_persistent_allocate(object->field_capacity * sizeof *object->field_values); zpe_value value = { .kind = ZPE_OBJECT }; value.as.object = object; return value; }
static zpe_value zpe_get_field(zpe_value receiver, const char *name) { if (receiver.kind != ZPE_OBJECT) { fputs("ZenC: field receiver is not an object\\n", stderr); exit(2); } for (size_t i = 0; i < receiver.as.object->field_count; i++) if (strcmp(receiver.as.object->field_names[i], name) == 0) return receiver.as.object->field_values[i]; return zpe_null(); }
static zpe_value zpe_set_field(zpe_value receiver, const char *name, zpe_value value) { if (receiver.kind != ZPE_OBJECT) { fputs("ZenC: field receiver is not an object\\n", stderr); exit(2); } zpe_object *object = receiver.as.object; for (size_t i = 0; i < object->field_count; i++) if (strcmp(object->field_names[i], name) == 0) { object->field_values[i] = value; return value; } if (object->field_count == object->field_capacity) { object->field_capacity *= 2; object->field_names = zpe_persistent_reallocate(object->field_names, object->field_capacity * sizeof *object->field_names); object->field_values = zpe_persistent_reallocate(object->field_values, object->field_capacity * sizeof *object->field_values); } object->field_names[object->field_count] = zpe_strdup(name); object->field_values[object->field_count++] = value; return value; }
static zpe_value zpe_call_method(zpe_value receiver, const char *name, size_t argc, zpe_value *argv) { if (receiver.kind != ZPE_OBJECT) { fputs("ZenC: method receiver is not an object\\n", stderr); exit(2); } for (zpe_class *klass = receiver.as.object->klass; klass != NULL; klass = klass->parent) for (size_t i = 0; i < klass->method_count; i++) if (strcmp(klass->methods[i].name, name) == 0) return klass->methods[i].function(receiver, argc, argv); fprintf(stderr, "ZenC: method %s is undefined\\n", name); exit(2); }
static zpe_value zpe_call_callable(zpe_value callable, size_t argc, zpe_value *argv) { if (callable.kind != ZPE_FUNCTION) { fputs("ZenC: value is not callable\\n", stderr); exit(2); } return callable.as.function(zpe_null(), argc, argv); }
static void zpe_initialize_fields(zpe_class *klass, zpe_value object) { if (klass->parent) zpe_initialize_fields(klass->parent, object); if (klass->initializer) klass->initializer(object); }
static zpe_value zpe_object_construct(zpe_class *klass, size_t argc, zpe_value *argv) { zpe_value object = zpe_object_new(klass); zpe_initialize_fields(klass, object); for (zpe_class *current = klass; current != NULL; current = current->parent) for (size_t i = 0; i < current->method_count; i++) if (strcmp(current->methods[i].name, "_construct") == 0) { current->methods[i].function(object, argc, argv); return object; } return object; }
static zpe_value zpe_record_construct(zpe_class *klass, size_t argc, zpe_value *argv) { zpe_value object = zpe_object_new(klass); zpe_initialize_fields(klass, object); size_t count = argc < object.as.object->field_count ? argc : object.as.object->field_count; for (size_t i = 0; i < count; i++) object.as.object->field_values[i] = argv[i]; return object; }
static zpe_value zpe_is_type(zpe_value value, zpe_class *expected) { if (value.kind != ZPE_OBJECT) return zpe_bool(false); for (zpe_class *klass = value.as.object->klass; klass != NULL; klass = klass->parent) if (klass == expected) return zpe_bool(true); return zpe_bool(false); }
static double zpe_as_number(zpe_value v) { if (v.kind == ZPE_NUMBER) return v.as.number; if (v.kind == ZPE_BOOLEAN) return v.as.boolean ? 1.0 : 0.0; return 0.0; }
static bool zpe_truthy(zpe_value v) { if (v.kind == ZPE_BOOLEAN) return v.as.boolean; if (v.kind == ZPE_NUMBER) return v.as.number != 0.0; if (v.kind == ZPE_STRING) return v.as.string && v.as.string[0]; if (v.kind == ZPE_LIST) return v.as.list->length != 0; if (v.kind == ZPE_MAP) return v.as.map->length != 0; if (v.kind == ZPE_OBJECT || v.kind == ZPE_FUNCTION) return true; return false; }
static zpe_value zpe_add(zpe_value a, zpe_value b) { return zpe_number(zpe_as_number(a) + zpe_as_number(b)); }
static zpe_value zpe_subtract(zpe_value a, zpe_value b) { return zpe_number(zpe_as_number(a) - zpe_as_number(b)); }
static zpe_value zpe_step(volatile zpe_value *target, zpe_value value, bool postfix) { zpe_value before = *target; *target = value; return postfix ? before : value; }
static zpe_value zpe_multiply(zpe_value a, zpe_value b) { return zpe_number(zpe_as_number(a) * zpe_as_number(b)); }
static zpe_value zpe_power(zpe_value a, zpe_value b) { return zpe_number(pow(zpe_as_number(a), zpe_as_number(b))); }
static zpe_value zpe_divide(zpe_value a, zpe_value b) { return zpe_number(zpe_as_number(a) / zpe_as_number(b)); }
static zpe_value zpe_floor_divide(zpe_value a, zpe_value b) { if (zpe_as_number(b) == 0) zpe_throw(zpe_string("Cannot perform floor division by zero.")); return zpe_number(floor(zpe_as_number(a) / zpe_as_number(b))); }
static zpe_value zpe_modulo(zpe_value a, zpe_value b) { return zpe_number(fmod(zpe_as_number(a), zpe_as_number(b))); }
static zpe_value zpe_negate(zpe_value v) { return zpe_number(-zpe_as_number(v)); }
static zpe_value zpe_equal(zpe_value a, zpe_value b) { if (a.kind != b.kind) return zpe_bool(false); if (a.kind == ZPE_NULL) return zpe_bool(true); if (a.kind == ZPE_NUMBER) return zpe_bool(a.as.number == b.as.number); if (a.kind == ZPE_BOOLEAN) return zpe_bool(a.as.boolean == b.as.boolean); if (a.kind == ZPE_STRING) return zpe_bool(strcmp(a.as.string, b.as.string) == 0); if (a.kind == ZPE_LIST) { if (a.as.list->length != b.as.list->length) return zpe_bool(false); for (size_t i = 0; i < a.as.list->length; i++) if (!zpe_truthy(zpe_equal(a.as.list->items[i], b.as.list->items[i]))) return zpe_bool(false); return zpe_bool(true); } if (a.kind == ZPE_MAP) { if (a.as.map->length != b.as.map->length) return zpe_bool(false); for (size_t i = 0; i < a.as.map->length; i++) { size_t found = zpe_map_find(b.as.map, a.as.map->keys[i]); if (found == SIZE_MAX || !zpe_truthy(zpe_equal(a.as.map->values[i], b.as.map->values[found]))) return zpe_bool(false); } return zpe_bool(true); } if (a.kind == ZPE_FUNCTION) return zpe_bool(a.as.function == b.as.function); return zpe_bool(a.as.object == b.as.object); }
static zpe_value zpe_less(zpe_value a, zpe_value b) { return zpe_bool(zpe_as_number(a) < zpe_as_number(b)); }
static zpe_value zpe_less_equal(zpe_value a, zpe_value b) { return zpe_bool(zpe_as_number(a) <= zpe_as_number(b)); }
static zpe_value zpe_greater(zpe_value a, zpe_value b) { return zpe_bool(zpe_as_number(a) > zpe_as_number(b)); }
static zpe_value zpe_greater_equal(zpe_value a, zpe_value b) { return zpe_bool(zpe_as_number(a) >= zpe_as_number(b)); }
static zpe_value zpe_floor(zpe_value v) { return zpe_number(floor(zpe_as_number(v))); }
static zpe_value zpe_ceiling(zpe_value v) { return zpe_number(ceil(zpe_as_number(v))); }
static zpe_value zpe_square_root(zpe_value v) { return zpe_number(sqrt(zpe_as_number(v))); }
static zpe_value zpe_math_limit(zpe_value value, zpe_value minimum, zpe_value maximum) { double n = zpe_as_number(value), low = zpe_as_number(minimum), high = zpe_as_number(maximum); if (low > high) return value; return zpe_number(n < low ? low : n > high ? high : n); }
static zpe_value zpe_math_stat(const char *kind, size_t argc, zpe_value *argv) { zpe_value *values = argv; size_t count = argc; if (argc == 1 && argv[0].kind == ZPE_LIST) { values = argv[0].as.list->items; count = argv[0].as.list->length; } if (!count) return zpe_null(); double low = zpe_as_number(values[0]), high = low, total = 0; for (size_t i = 0; i < count; i++) { double n = zpe_as_number(values[i]); if (n < low) low = n; if (n > high) high = n; total += n; } if (strcmp(kind, "minimum") == 0) return zpe_number(low); if (strcmp(kind, "maximum") == 0) return zpe_number(high); if (strcmp(kind, "range") == 0) return zpe_number(high - low); double mean = total / count; if (strcmp(kind, "mean") == 0) return zpe_number(mean); double squared = 0; for (size_t i = 0; i < count; i++) { double d = zpe_as_number(values[i]) - mean; squared += d * d; } return zpe_number(sqrt(squared / count)); }
static zpe_value zpe_absolute(zpe_value v) { return zpe_number(fabs(zpe_as_number(v))); }
static zpe_value zpe_time(void) { return zpe_number((double)clock() * 1000.0 / CLOCKS_PER_SEC); }
static zpe_value zpe_random_number(zpe_value maximum, zpe_value minimum) { long min = (long)zpe_as_number(minimum), max = (long)zpe_as_number(maximum); if (max <= min) return zpe_number((double)min); return zpe_number((double)(min + rand() % (max - min + 1))); }
static char *zpe_strdup(const char *text) { size_t length = strlen(text) + 1; char *copy = malloc(length); if (copy == NULL) { fputs("ZenC: out of memory\\n", stderr); exit(1); } memcpy(copy, text, length); return copy; }
static zpe_value zpe_cast_string(zpe_value value) { return zpe_string(zpe_to_string(value)); }
static void zpe_append_text(char **output, size_t *length, size_t *capacity, const char *text) { size_t extra = strlen(text), required = *length + extra + 1; if (required > *capacity) { size_t next = *capacity; while (next < required) next *= 2; char *grown = realloc(*output, next); if (!grown) exit(1); *output = grown; *capacity = next; } memcpy(*output + *length, text, extra + 1); *length += extra; }
static char *zpe_to_string(zpe_value v) { char buffer[64]; if (v.kind == ZPE_STRING) return zpe_strdup(v.as.string); if (v.kind == ZPE_NULL) return zpe_strdup("null"); if (v.kind == ZPE_BOOLEAN) return zpe_strdup(v.as.boolean ? "true" : "false"); if (v.kind == ZPE_NUMBER) { zpe_number_text(buffer, sizeof buffer, v.as.number); return zpe_strdup(buffer); } if (v.kind == ZPE_FUNCTION) return zpe_strdup("function"); if (v.kind == ZPE_OBJECT) { for (zpe_class *klass = v.as.object->klass; klass; klass = klass->parent) for (size_t i = 0; i < klass->method_count; i++) if (strcmp(klass->methods[i].name, "_output") == 0) return zpe_to_string(klass->methods[i].function(v, 0, NULL)); return zpe_strdup(v.as.object->klass->name); } size_t length = 0, capacity = 32, count = v.kind == ZPE_LIST ? v.as.list->length : v.as.map->length; char *output = zpe_allocate(capacity); output[0] = 0; zpe_append_text(&output, &length, &capacity, v.kind == ZPE_MAP && v.as.map->ordered ? "{" : "["); for (size_t i = 0; i < count; i++) { if (i) zpe_append_text(&output, &length, &capacity, ", "); if (v.kind == ZPE_MAP) { char *key = zpe_to_string(v.as.map->keys[i]); zpe_append_text(&output, &length, &capacity, key); zpe_append_text(&output, &length, &capacity, "=>"); free(key); } char *item = zpe_to_string(v.kind == ZPE_LIST ? v.as.list->items[i] : v.as.map->values[i]); zpe_append_text(&output, &length, &capacity, item); free(item); } zpe_append_text(&output, &length, &capacity, v.kind == ZPE_MAP && v.as.map->ordered ? "}" : "]"); return output; }
static zpe_value zpe_concat_many(size_t count, zpe_value values[]) { char **pieces = zpe_allocate((count ? count : 1) * sizeof *pieces); size_t length = 1; for (size_t i = 0; i < count; i++) { pieces[i] = zpe_to_string(values[i]); length += strlen(pieces[i]); } char *text = zpe_allocate(length); char *cursor = text; for (size_t i = 0; i < count; i++) { size_t part = strlen(pieces[i]); memcpy(cursor, pieces[i], part); cursor += part; free(pieces[i]); } *cursor = 0; free(pieces); return zpe_string(text); }
static zpe_value zpe_concat(zpe_value a, zpe_value b) { zpe_value values[] = {a, b}; return zpe_concat_many(2, values); }
static bool zpe_store_u16(FILE *file, uint16_t value) { return fputc(value >> 8, file) != EOF && fputc(value, file) != EOF; }
static bool zpe_store_u32(FILE *file, uint32_t value) { for (int shift = 24; shift >= 0; shift -= 8) if (fputc(value >> shift, file) == EOF) return false; return true; }
static bool zpe_store_u64(FILE *file, uint64_t value) { for (int shift = 56; shift >= 0; shift -= 8) if (fputc(value >> shift, file) == EOF) return false; return true; }
static bool zpe_store_string(FILE *file, const char *text) { size_t length = strlen(text); return length <= UINT32_MAX && zpe_store_u32(file, (uint32_t)length) && fwrite(text, 1, length, file) == length; }
static bool zpe_storage_write_value(FILE *file, zpe_value value, uint32_t *reference, int depth) { if (depth > 2048) return false; if (value.kind == ZPE_NULL) return fputc(0, file) != EOF; if (value.kind == ZPE_STRING) return fputc(2, file) != EOF && zpe_store_string(file, value.as.string); if (value.kind == ZPE_NUMBER) { uint64_t bits; memcpy(&bits, &value.as.number, sizeof bits); return fputc(4, file) != EOF && zpe_store_u64(file, bits); } if (value.kind == ZPE_BOOLEAN) return fputc(5, file) != EOF && fputc(value.as.boolean ? 1 : 0, file) != EOF; if (value.kind == ZPE_LIST) { if (fputc(6, file) == EOF || !zpe_store_u32(file, (*reference)++) || !zpe_store_u32(file, (uint32_t)value.as.list->length)) return false; for (size_t i = 0; i < value.as.list->length; i++) if (!zpe_storage_write_value(file, value.as.list->items[i], reference, depth + 1)) return false; return true; } if (value.kind == ZPE_MAP) { if (fputc(9, file) == EOF || !zpe_store_u32(file, (*reference)++) || !zpe_store_u32(file, (uint32_t)value.as.map->length)) return false; for (size_t i = 0; i < value.as.map->length; i++) if (!zpe_storage_write_value(file, value.as.map->keys[i], reference, depth + 1) || !zpe_storage_write_value(file, value.as.map->values[i], reference, depth + 1)) return false; return true; } if (value.kind == ZPE_OBJECT) { zpe_object *object = value.as.object; if (fputc(10, file) == EOF || !zpe_store_u32(file, (*reference)++) || !zpe_store_string(file, object->klass->name) || !zpe_store_u32(file, (uint32_t)object->field_count)) return false; for (size_t i = 0; i < object->field_count; i++) if (!zpe_store_string(file, object->field_names[i]) || fputc(0, file) == EOF || fputc(118, file) == EOF || !zpe_storage_write_value(file, object->field_values[i], reference, depth + 1)) return false; return true; } return false; }
static zpe_value zpe_storage_save(zpe_value path, zpe_value value) { char *name = zpe_to_string(path); FILE *file = fopen(name, "wb"); free(name); if (!file) return zpe_bool(false); uint32_t reference = 0; bool ok = zpe_store_u32(file, 0x5A504553U) && zpe_store_u16(file, 1) && zpe_storage_write_value(file, value, &reference, 0); fclose(file); return zpe_bool(ok); }
typedef struct { zpe_value *values; size_t capacity; } zpe_storage_reader;
static bool zpe_load_u16(FILE *file, uint16_t *value) { int a = fgetc(file), b = fgetc(file); if (a == EOF || b == EOF) return false; *value = ((uint16_t)a << 8) | (uint16_t)b; return true; }
static bool zpe_load_u32(FILE *file, uint32_t *value) { uint32_t out = 0; for (int i = 0; i < 4; i++) { int part = fgetc(file); if (part == EOF) return false; out = (out << 8) | (unsigned char)part; } *value = out; return true; }
static bool zpe_load_u64(FILE *file, uint64_t *value) { uint64_t out = 0; for (int i = 0; i < 8; i++) { int part = fgetc(file); if (part == EOF) return false; out = (out << 8) | (unsigned char)part; } *value = out; return true; }
static char *zpe_load_string(FILE *file) { uint32_t length; if (!zpe_load_u32(file, &length) || length > 67108864U) return NULL; char *text = zpe_allocate((size_t)length + 1); if (fread(text, 1, length, file) != length) { free(text); return NULL; } text[length] = 0; return text; }
static void zpe_storage_set_reference(zpe_storage_reader *reader, uint32_t reference, zpe_value value) { if (reference >= reader->capacity) { size_t capacity = reader->capacity ? reader->capacity : 8; while (capacity <= reference) capacity *= 2; zpe_value *values = realloc(reader->values, capacity * sizeof *values); if (!values) exit(1); for (size_t i = reader->capacity; i < capacity; i++) values[i] = zpe_null(); reader->values = values; reader->capacity = capacity; } reader->values[reference] = value; }
static zpe_value zpe_storage_read_value(FILE *file, zpe_storage_reader *reader, int depth) { if (depth > 2048) return zpe_null(); int tag = fgetc(file); if (tag == 0) return zpe_null(); if (tag == 2) { char *text = zpe_load_string(file); return text ? zpe_string(text) : zpe_null(); } if (tag == 3) { uint64_t bits; if (!zpe_load_u64(file, &bits)) return zpe_null(); return zpe_number((double)(int64_t)bits); } if (tag == 4) { uint64_t bits; double number; if (!zpe_load_u64(file, &bits)) return zpe_null(); memcpy(&number, &bits, sizeof number); return zpe_number(number); } if (tag == 5) { int value = fgetc(file); return value == EOF ? zpe_null() : zpe_bool(value != 0); } if (tag == 11) { uint32_t reference; return zpe_load_u32(file, &reference) && reference < reader->capacity ? reader->values[reference] : zpe_null(); } if (tag == 6 || tag == 9) { uint32_t reference, count; if (!zpe_load_u32(file, &reference) || !zpe_load_u32(file, &count) || count > 16777216U) return zpe_null(); zpe_value result = tag == 6 ? zpe_list_new() : zpe_map_new(); zpe_storage_set_reference(reader, reference, result); for (uint32_t i = 0; i < count; i++) { if (tag == 6) zpe_list_put(result, zpe_storage_read_value(file, reader, depth + 1)); else { zpe_value key = zpe_storage_read_value(file, reader, depth + 1); zpe_map_put(result, key, zpe_storage_read_value(file, reader, depth + 1)); } } return result; } if (tag == 10) { uint32_t reference, count; char *id; if (!zpe_load_u32(file, &reference) || !(id = zpe_load_string(file)) || !zpe_load_u32(file, &count) || count > 16777216U) return zpe_null(); zpe_class *klass = zpe_allocate(sizeof *klass); *klass = (zpe_class){id, NULL, 0, NULL, NULL}; zpe_value result = zpe_object_new(klass); zpe_storage_set_reference(reader, reference, result); for (uint32_t i = 0; i < count; i++) { char *name = zpe_load_string(file); int scope = fgetc(file), type = fgetc(file); if (!name || scope == EOF || type == EOF) { free(name); return zpe_null(); } zpe_set_field(result, name, zpe_storage_read_value(file, reader, depth + 1)); free(name); } return result; } return zpe_null(); }
static zpe_value zpe_storage_open(zpe_value path) { char *name = zpe_to_string(path); FILE *file = fopen(name, "rb"); free(name); if (!file) return zpe_null(); uint32_t magic; uint16_t version; zpe_storage_reader reader = {0}; if (!zpe_load_u32(file, &magic) || !zpe_load_u16(file, &version) || magic != 0x5A504553U || version != 1) { fclose(file); return zpe_null(); } zpe_value value = zpe_storage_read_value(file, &reader, 0); free(reader.values); fclose(file); return value; }
/* Strings and collection convenience functions used by YASS built-ins. */
static zpe_value zpe_string_compare(zpe_value first, zpe_value second, zpe_value insensitive) { char *a = zpe_to_string(first), *b = zpe_to_string(second); const unsigned char *left = (const unsigned char *)a, *right = (const unsigned char *)b; bool fold = zpe_truthy(insensitive); int result = 0; while (*left && *right) { int l = fold ? tolower(*left) : *left, r = fold ? tolower(*right) : *right; if (l < r) { result = -1; break; } if (l > r) { result = 1; break; } left++; right++; } if (result == 0) result = *left ? 1 : (*right ? -1 : 0); free(a); free(b); return zpe_number((double)result); }
static zpe_value zpe_map_keys(zpe_value value) { if (value.kind != ZPE_MAP) return zpe_list_new(); return zpe_list_of(value.as.map->length, value.as.map->keys); }
static zpe_value zpe_map_contains(zpe_value value, zpe_value key) { return value.kind == ZPE_MAP ? zpe_bool(zpe_map_find(value.as.map, key) != SIZE_MAX) : zpe_bool(false); }
static zpe_value zpe_map_remove(zpe_value value, zpe_value key) { if (value.kind != ZPE_MAP) return zpe_null(); zpe_map *map = value.as.map; size_t found = zpe_map_find(map, key); if (found == SIZE_MAX) return value; for (size_t i = found + 1; i < map->length; i++) { map->keys[i - 1] = map->keys[i]; map->values[i - 1] = map->values[i]; } map->length--; zpe_map_rehash(map, map->slot_capacity); return value; }
static zpe_value zpe_list_remove(zpe_value value, zpe_value index) { if (value.kind != ZPE_LIST) return zpe_null(); long position = (long)zpe_as_number(index); if (position < 0) position += (long)value.as.list->length; if (position < 0 || (size_t)position >= value.as.list->length) return value; for (size_t i = (size_t)position + 1; i < value.as.list->length; i++) value.as.list->items[i - 1] = value.as.list->items[i]; value.as.list->length--; return value; }
static zpe_value zpe_list_contains(zpe_value value, zpe_value item) { if (value.kind != ZPE_LIST) return zpe_bool(false); for (size_t i = 0; i < value.as.list->length; i++) if (zpe_truthy(zpe_equal(value.as.list->items[i], item))) return zpe_bool(true); return zpe_bool(false); }
static zpe_value zpe_list_index_of(zpe_value value, zpe_value item) { if (value.kind != ZPE_LIST) return zpe_number(-1); for (size_t i = 0; i < value.as.list->length; i++) if (zpe_truthy(zpe_equal(value.as.list->items[i], item))) return zpe_number((double)i); return zpe_number(-1); }
static zpe_value zpe_list_count(zpe_value value, zpe_value item) { if (value.kind != ZPE_LIST) return zpe_number(0); size_t count = 0; for (size_t i = 0; i < value.as.list->length; i++) if (zpe_truthy(zpe_equal(value.as.list->items[i], item))) count++; return zpe_number((double)count); }
static zpe_value zpe_list_insert(zpe_value value, zpe_value index, zpe_value item) { if (value.kind != ZPE_LIST) return zpe_null(); long position = (long)zpe_as_number(index); if (position < 0) position += (long)value.as.list->length; if (position < 0) position = 0; if ((size_t)position > value.as.list->length) position = (long)value.as.list->length; zpe_list_put(value, zpe_null()); for (size_t i = value.as.list->length - 1; i > (size_t)position; i--) value.as.list->items[i] = value.as.list->items[i - 1]; value.as.list->items[position] = item; return value; }
static zpe_value zpe_list_reverse(zpe_value value) { if (value.kind != ZPE_LIST) return zpe_null(); for (size_t i = 0, j = value.as.list->length; i < j / 2; i++) { zpe_value item = value.as.list->items[i]; value.as.list->items[i] = value.as.list->items[j - i - 1]; value.as.list->items[j - i - 1] = item; } return value; }
static zpe_value zpe_list_join(zpe_value value, zpe_value delimiter_value) { if (value.kind != ZPE_LIST) return zpe_string(""); char *delimiter = zpe_to_string(delimiter_value); size_t length = 0, capacity = 32; char *output = zpe_allocate(capacity); output[0] = 0; for (size_t i = 0; i < value.as.list->length; i++) { if (i) zpe_append_text(&output, &length, &capacity, delimiter); char *item = zpe_to_string(value.as.list->items[i]); zpe_append_text(&output, &length, &capacity, item); free(item); } free(delimiter); return zpe_string(output); }
static zpe_value zpe_list_slice(zpe_value value, zpe_value start_value, zpe_value end_value) { if (value.kind != ZPE_LIST) return zpe_list_new(); long start = (long)zpe_as_number(start_value), end = end_value.kind == ZPE_NULL ? (long)value.as.list->length : (long)zpe_as_number(end_value); if (start < 0) start += (long)value.as.list->length; if (end < 0) end += (long)value.as.list->length; if (start < 0) start = 0; if (end > (long)value.as.list->length) end = (long)value.as.list->length; zpe_value result = zpe_list_new(); for (long i = start; i < end; i++) zpe_list_put(result, value.as.list->items[i]); return result; }
static zpe_value zpe_string_contains(zpe_value text_value, zpe_value search_value) { char *text = zpe_to_string(text_value), *search = zpe_to_string(search_value); bool found = strstr(text, search) != NULL; free(text); free(search); return zpe_bool(found); }
static zpe_value zpe_string_starts_with(zpe_value text_value, zpe_value prefix_value) { char *text = zpe_to_string(text_value), *prefix = zpe_to_string(prefix_value); bool match = strncmp(text, prefix, strlen(prefix)) == 0; free(text); free(prefix); return zpe_bool(match); }
static zpe_value zpe_string_ends_with(zpe_value text_value, zpe_value suffix_value) { char *text = zpe_to_string(text_value), *suffix = zpe_to_string(suffix_value); size_t length = strlen(text), suffix_length = strlen(suffix); bool match = suffix_length <= length && strcmp(text + length - suffix_length, suffix) == 0; free(text); free(suffix); return zpe_bool(match); }
static zpe_value zpe_substring(zpe_value text_value, zpe_value start_value, zpe_value end_value) { char *text = zpe_to_string(text_value); long length = (long)strlen(text), start = (long)zpe_as_number(start_value), end = (long)zpe_as_number(end_value); if (start < 0) start += length; if (end < 0) end += length; if (start < 0) start = 0; if (end > length) end = length; if (end < start) end = start; size_t count = (size_t)(end - start); char *result = zpe_allocate(count + 1); memcpy(result, text + start, count); result[count] = 0; free(text); return zpe_string(result); }
static zpe_value zpe_string_lower(zpe_value input) { char *text = zpe_to_string(input); for (char *p = text; *p; p++) *p = (char)tolower((unsigned char)*p); return zpe_string(text); }
static zpe_value zpe_string_upper(zpe_value input) { char *text = zpe_to_string(input); for (char *p = text; *p; p++) *p = (char)toupper((unsigned char)*p); return zpe_string(text); }
static zpe_value zpe_string_split(zpe_value input, zpe_value delimiter_value) { char *text = zpe_to_string(input), *delimiter = zpe_to_string(delimiter_value); zpe_value result = zpe_list_new(); size_t delimiter_length = strlen(delimiter); if (!delimiter_length) { for (size_t i = 0; text[i]; i++) zpe_list_put(result, zpe_index(zpe_string(text), zpe_number((double)i))); free(delimiter); return result; } char *cursor = text; while (true) { char *next = strstr(cursor, delimiter); size_t count = next ? (size_t)(next - cursor) : strlen(cursor); char *part = zpe_allocate(count + 1); memcpy(part, cursor, count); part[count] = 0; zpe_list_put(result, zpe_string(part)); if (!next) break; cursor = next + delimiter_length; } free(text); free(delimiter); return result; }
static zpe_value zpe_character_to_integer(zpe_value input) { char *text = zpe_to_string(input); unsigned char character = (unsigned char)text[0]; free(text); return zpe_number((double)character); }
static zpe_value zpe_integer_to_character(zpe_value input) { unsigned char code = (unsigned char)((long)zpe_as_number(input) & 255); char *text = zpe_allocate(3); if (code < 128) { text[0] = (char)code; text[1] = 0; } else { text[0] = (char)(0xC0 | (code >> 6)); text[1] = (char)(0x80 | (code & 63)); text[2] = 0; } return zpe_string(text); }
static zpe_value zpe_factorial(zpe_value input) { long number = (long)zpe_as_number(input); double result = 1; for (long i = 2; i <= number; i++) result *= i; return zpe_number(result); }
static zpe_value zpe_parse_value(zpe_value input) { if (input.kind != ZPE_STRING) return input; char *end = NULL; double number = strtod(input.as.string, &end); return end != input.as.string && *end == 0 ? zpe_number(number) : input; }
static zpe_value zpe_throw_error(zpe_value input) { zpe_throw(input); return zpe_null(); }
static zpe_value zpe_print_error(zpe_value input) { char *text = zpe_to_string(input); fprintf(stderr, "%s\\n", text); free(text); return zpe_null(); }
static void zpe_assert(zpe_value condition, const char *source, long line) { if (zpe_truthy(condition)) return; fprintf(stderr, "Assertion failed on line %ld: %s\\n", line, source); exit(2); }
static void zpe_require_type(bool valid, const char *parameter, const char *function) { if (valid) return; fprintf(stderr, "Incorrect type passed for parameter %s in function %s\\n", parameter, function); exit(2); }
static void zpe_print_value(zpe_value v) { char *text = zpe_to_string(v); fputs(text, stdout); free(text); }
""";
    }
}
