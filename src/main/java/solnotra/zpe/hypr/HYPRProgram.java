/*
 * Collects the callable declarations of a parsed HYPR program (functions, structures with their
 * methods and static members, records and interfaces) from the syntax tree or its compiled index
 * into name-keyed maps. Each callable is lowered to an execution plan and compiled into a call
 * target on first use, then cached under a key. Function, method, super, static, constructor and
 * native-object calls all resolve their member through these maps, enforce visibility against the
 * thread's current access owner, and invoke the target inside the capture, receiver and owner
 * scopes it needs. Structure instances are tracked in weak identity maps that record their type
 * and field visibility.
 */
package solnotra.zpe.hypr;

import com.google.common.collect.MapMaker;
import solnotra.zpe.core.CompiledProgramIndex;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEOrderedMap;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.hypr.HYPR.HYPRCallTarget;
import solnotra.zpe.hypr.HYPR.HYPRExecutionPlan;
import solnotra.zpe.hypr.HYPR.HYPRInstruction;
import solnotra.zpe.hypr.HYPR.HYPROpcode;
import solnotra.zpe.hypr.HYPR.HYPRTargetCompiler;
import solnotra.zpe.hypr.HYPR.HYPRUnsupportedNodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The declaration maps are filled by the constructors and by refresh. The compile caches and
 * static properties are changed under the instance lock. Each call site publishes its compiled
 * target through volatile fields, so a call can read an installed target without taking the lock.
 */
public final class HYPRProgram {
    /**
     * Keyed by the function's declared id. Functions nested inside other function bodies are
     * stored here too, so they share one flat namespace with top-level functions.
     */
    private final Map<String, IAST> functions = new LinkedHashMap<>();
    /**
     * Holds one call site for each key in functions. collectFunction creates the site whenever it
     * registers a function.
     */
    private final Map<String, FunctionCallSite> functionCallSites = new LinkedHashMap<>();
    /**
     * Compiled targets cached under a plain function name, "Owner::method" or
     * "Owner::static::method". These are the same keys that lowerCacheablePlans produces.
     */
    private final Map<String, HYPRCallTarget> targets = new LinkedHashMap<>();
    /**
     * Plans restored from a cache. targetFor removes a plan when it compiles it, so each restored
     * plan is used at most once.
     */
    private final Map<String, HYPRExecutionPlan> restoredPlans = new LinkedHashMap<>();
    private final Map<String, IAST> structures = new LinkedHashMap<>();
    private final Map<String, IAST> records = new LinkedHashMap<>();
    private final Map<String, IAST> interfaces = new LinkedHashMap<>();
    private final Map<String, Map<String, IAST>> methods = new LinkedHashMap<>();
    private final Map<String, Map<String, IAST>> staticMethods = new LinkedHashMap<>();
    /**
     * Keyed as structure id, "~", then the field identifier, e.g. "Counter~$total". Values start
     * as the field's constant initialiser and change through setStaticProperty or after a static
     * call.
     */
    private final Map<String, ZPEType> staticProperties = new LinkedHashMap<>();
    /**
     * Guava weakKeys maps compare keys by identity and do not keep the key alive. The structure
     * name stored here drives method dispatch, hasMethod and isInstanceOf.
     */
    private final Map<ZPEObject, String> receiverTypes = new MapMaker().weakKeys().makeMap();
    /**
     * Objects created from runtime-registered classes. callMethod sends calls on these objects
     * only to their native methods.
     */
    private final Set<ZPEObject> nativeReceivers = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());
    /**
     * Per-object map from property name to the declaring structure and scope. getProperty and
     * setProperty check visibility only for names that appear here.
     */
    private final Map<ZPEObject, Map<String, MemberVisibility>> fieldVisibility = new MapMaker().weakKeys().makeMap();
    /**
     * Name of the structure whose method is running on this thread, or null outside any method.
     * Visibility checks compare against it, and callSuperMethod starts its parent lookup from it.
     */
    private final ThreadLocal<String> accessOwner = new ThreadLocal<>();
    private final HYPRTargetCompiler compiler;

    public HYPRProgram(IAST program, HYPRTargetCompiler compiler) {
        this(program, compiler, null);
    }

    public HYPRProgram(IAST program, HYPRTargetCompiler compiler, Map<String, HYPRCallTarget> precompiledTargets) {
        this(program, compiler, precompiledTargets, null);
    }

    /**
     * Also used to rebuild a program with plans saved earlier by lowerCacheablePlans.
     */
    HYPRProgram(IAST program, HYPRTargetCompiler compiler,
            Map<String, HYPRCallTarget> precompiledTargets,
            Map<String, HYPRExecutionPlan> cachedPlans) {
        this.compiler = compiler;
        CompiledProgramIndex index = program == null ? null : program.getCompiledProgramIndex();
        // Interfaces come from a full tree walk in both branches, because collectIndexedProgram
        // reads no interfaces from the index.
        collectInterfaces(program);
        if (index == null) {
            collectProgramFunctions(program);
        } else {
            collectIndexedProgram(index);
        }
        // Cached plans are restored before precompiled targets are installed. targetFor checks the
        // targets map first, so for any key that has both, the precompiled target wins.
        if (cachedPlans != null) {
            restoredPlans.putAll(cachedPlans);
            // The top-level entry is dropped from the restored plans, so a request for that key
            // always lowers the member again.
            restoredPlans.remove("$hypr_top_level");
        }
        if (precompiledTargets != null) {
            targets.putAll(precompiledTargets);
            for (Map.Entry<String, HYPRCallTarget> entry : precompiledTargets.entrySet()) {
                FunctionCallSite site = functionCallSites.get(entry.getKey());
                if (site != null) {
                    // No plan is known for a precompiled target, so the call site is told it needs
                    // a capture scope. This is the same default a site has before anything is
                    // installed.
                    site.install(entry.getValue(), true);
                }
            }
        }
    }

    /**
     * Uses the index's function and structure maps and copies its record map. Each module's
     * subtrees are then walked in full, so declarations inside modules are found even when the
     * index does not list them.
     */
    private void collectIndexedProgram(CompiledProgramIndex index) {
        for (IAST function : index.functions().values()) {
            collectFunction(function);
        }
        for (IAST structure : index.structures().values()) {
            collectStructure(structure);
        }
        records.putAll(index.records());
        // Collect declarations nested inside modules.
        for (IAST module : index.modules().values()) {
            collectProgramFunctions(module.left);
            collectProgramFunctions(module.middle);
            if (module.value instanceof IAST) {
                collectProgramFunctions((IAST) module.value);
            }
        }
    }

    /**
     * Lowers every function, method and static method under the same keys that targetFor caches
     * them by. A plan fed back through the constructor therefore replaces the lowering step on
     * first use.
     */
    Map<String, HYPRExecutionPlan> lowerCacheablePlans() {
        Map<String, HYPRExecutionPlan> plans = new LinkedHashMap<>();
        for (Map.Entry<String, IAST> entry : functions.entrySet()) {
            addCacheablePlan(plans, entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Map<String, IAST>> owner : methods.entrySet()) {
            for (Map.Entry<String, IAST> method : owner.getValue().entrySet()) {
                addCacheablePlan(plans, owner.getKey() + "::" + method.getKey(), method.getValue());
            }
        }
        for (Map.Entry<String, Map<String, IAST>> owner : staticMethods.entrySet()) {
            for (Map.Entry<String, IAST> method : owner.getValue().entrySet()) {
                addCacheablePlan(plans, owner.getKey() + "::static::" + method.getKey(), method.getValue());
            }
        }
        return plans;
    }

    private void addCacheablePlan(Map<String, HYPRExecutionPlan> plans, String key, IAST member) {
        try {
            HYPRExecutionPlan plan = HYPR.lower(member);
            for (HYPRInstruction instruction : plan.instructions()) {
                // A plan with any CREATE_CLOSURE instruction is left out entirely. Members like
                // this are always lowered again when they are first called.
                if (instruction.opcode() == HYPROpcode.CREATE_CLOSURE) {
                    return;
                }
            }
            plans.put(key, plan);
        } catch (HYPRUnsupportedNodeException ignored) {
            // Members that cannot be lowered are not cached.
        }
    }

    /**
     * Empties every declaration map, cache and instance-tracking map, then collects declarations
     * again the same way the constructor does. No precompiled targets or cached plans are applied.
     * Objects built before the refresh lose their recorded type and field visibility, so
     * callMethod falls back to its search across all structures for them.
     */
    public synchronized void refresh(IAST program) {
        functions.clear();
        functionCallSites.clear();
        structures.clear();
        records.clear();
        interfaces.clear();
        methods.clear();
        staticMethods.clear();
        staticProperties.clear();
        targets.clear();
        restoredPlans.clear();
        receiverTypes.clear();
        fieldVisibility.clear();
        CompiledProgramIndex index = program == null ? null : program.getCompiledProgramIndex();
        collectInterfaces(program);
        if (index == null) {
            collectProgramFunctions(program);
        } else {
            collectIndexedProgram(index);
        }
    }

    /**
     * Removes the cache entries for both the name as given and its resolved form. For example,
     * "Mod::f" drops "Mod::f" and "f". It then clears the function's call site, so the next call
     * lowers and compiles the function again.
     */
    public synchronized void invalidateTarget(String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        targets.remove(name);
        targets.remove(resolveName(name));
        restoredPlans.remove(name);
        restoredPlans.remove(resolveName(name));
        FunctionCallSite site = functionCallSites.get(resolveName(name));
        if (site != null) {
            site.clear();
        }
    }

    /**
     * Clears every compiled target and restored plan and resets each call site. The next call to
     * any member recompiles it.
     */
    public synchronized void invalidateTargets() {
        targets.clear();
        restoredPlans.clear();
        for (FunctionCallSite site : functionCallSites.values()) {
            site.clear();
        }
    }

    public synchronized int cachedTargetCount() {
        return targets.size();
    }

    /**
     * Walks a sibling chain. A declaration node is recorded and not descended into, except that
     * function bodies are scanned by collectFunction. Any other node is searched through its left,
     * middle and IAST-valued value children. Methods inside structures are therefore never added
     * to functions.
     */
    private void collectProgramFunctions(IAST nodes) {
        for (IAST node = nodes; node != null; node = node.next) {
            if (node.type == 12) {
                collectFunction(node);
            } else if (node.type == 64
                    || node.type == -32
                    || node.type == -33) {
                collectStructure(node);
            } else if (node.type == 110) {
                records.put(node.id, node);
            } else if (node.type == -29) {
                interfaces.put(node.id, node);
            } else {
                collectProgramFunctions(node.left);
                collectProgramFunctions(node.middle);
                if (node.value instanceof IAST) {
                    collectProgramFunctions((IAST) node.value);
                }
            }
        }
    }

    private void collectInterfaces(IAST nodes) {
        collectInterfaces(nodes, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private void collectInterfaces(IAST nodes, Set<IAST> visited) {
        // visited.add returning false ends the walk. A node reached twice, or a chain that loops
        // back on itself, is visited only once.
        for (IAST node = nodes; node != null && visited.add(node); node = node.next) {
            if (node.type == -29) {
                interfaces.put(node.id, node);
            } else {
                collectInterfaces(node.left, visited);
                collectInterfaces(node.middle, visited);
                if (node.value instanceof IAST) {
                    collectInterfaces((IAST) node.value, visited);
                }
            }
        }
    }

    /**
     * Members come from structureMembers. Type 12 members become instance methods and type 112
     * members become static methods. Type -31 members with a type 4 middle and an IAST value
     * become static properties. A later member with the same id replaces an earlier one. The
     * method maps are stored even when empty, so resolution finds an entry for every collected
     * structure.
     */
    private void collectStructure(IAST structure) {
        structures.put(structure.id, structure);
        Map<String, IAST> structureMethods = new LinkedHashMap<>();
        Map<String, IAST> structureStaticMethods = new LinkedHashMap<>();
        for (IAST member = structureMembers(structure); member != null; member = member.next) {
            if (member.type == 12) {
                structureMethods.put(member.id, member);
            } else if (member.type == 112) {
                structureStaticMethods.put(member.id, member);
            } else if (member.type == -31
                    && member.middle != null
                    && member.middle.type == 4
                    && member.value instanceof IAST) {
                // The initialiser is evaluated once, here. constantValue throws for any
                // non-constant expression, so such a static property makes program collection
                // fail.
                staticProperties.put(structure.id + "~" + member.middle.id,
                        constantValue((IAST) member.value));
            }
        }
        methods.put(structure.id, structureMethods);
        staticMethods.put(structure.id, structureStaticMethods);
    }

    private void collectFunction(IAST function) {
        functions.put(function.id, function);
        // Re-registering an id replaces its call site, which drops any target already installed on
        // the old site.
        functionCallSites.put(function.id, new FunctionCallSite(function));
        // Only the body (left) is scanned for nested functions. Parameter defaults in value are
        // not scanned.
        collectNestedFunctions(function.left);
    }

    /**
     * Registers any function found at any depth and searches every other node's children. A nested
     * function is not descended into here, but collectFunction scans its body itself.
     */
    private void collectNestedFunctions(IAST node) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == 12) {
                collectFunction(current);
            } else {
                collectNestedFunctions(current.left);
                collectNestedFunctions(current.middle);
                if (current.value instanceof IAST) {
                    collectNestedFunctions((IAST) current.value);
                }
            }
        }
    }

    public HYPRCallTarget entry(String name) throws HYPRUnsupportedNodeException {
        // The target is resolved and compiled before the entry lambda is built. An unknown or
        // unlowerable entry point therefore fails when entry is called, not on its first
        // invocation.
        target(name);
        return (runtime, arguments) -> HYPRExecutionSupport.withProgram(
                this, runtime, () -> callEntry(runtime, name, arguments));
    }

    /**
     * Calls an entry point with a copy of the program arguments. As under the interpreter, those
     * beyond its parameters are left out (the program still has them all in $args).
     */
    ZPEType callEntry(ZPERuntimeEnvironment runtime, String name, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        FunctionCallSite site = functionCallSite(name);
        // Worked example: main($x) with program arguments [a, b] has one parameter and is not
        // variadic, so it is called with [a]. Variadic functions and unknown names keep all
        // arguments. For an unknown name, call then reports the missing function.
        int count = site == null || site.variadic ? arguments.length : Math.min(arguments.length, site.parameters.length);
        return call(runtime, name, Arrays.copyOf(arguments, count, ZPEType[].class));
    }

    ZPEType call(ZPERuntimeEnvironment runtime, String name, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        FunctionCallSite site = functionCallSite(name);
        if (site == null) {
            throw new ZPERuntimeException("HYPR could not find function `" + name + "`.");
        }
        return call(runtime, site, arguments);
    }

    FunctionCallSite functionCallSite(String name) {
        // The name is resolved first, so "Mod::f" or "Owner~f" finds the site for "f" when no
        // function is registered under the full name.
        return functionCallSites.get(resolveName(name));
    }

    ZPEType call(ZPERuntimeEnvironment runtime, FunctionCallSite site, ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        try {
            // The target is obtained before the arguments are prepared. Compile or lowering errors
            // therefore surface before any default expression runs.
            HYPRCallTarget callTarget = site.target(this);
            ZPEType[] invocationArguments = site.variadic
                    ? packVariadic(runtime, site, arguments)
                    : prepareArguments(runtime, site.function, site.parameters, arguments);
            // This flag is read after site.target. install writes the flag before the volatile
            // target, so a thread that sees the new target also sees the flag that belongs to it.
            if (site.requiresCaptureScope) {
                return HYPRExecutionSupport.withCaptureScope(() -> callTarget.invoke(runtime, invocationArguments));
            }
            return callTarget.invoke(runtime, invocationArguments);
        } catch (HYPRUnsupportedNodeException exception) {
            // Lowering failures inside a call reach the program as ordinary runtime errors.
            throw new ZPERuntimeException(exception.getMessage());
        }
    }

    ZPEType construct(ZPERuntimeEnvironment runtime, String requestedName, ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        String structureName = resolveStructureName(requestedName);
        // Records are matched on the name exactly as requested, before structure lookup. A record
        // therefore shadows a structure with the same name.
        if (records.containsKey(requestedName)) {
            return constructRecord(runtime, requestedName, arguments);
        }
        IAST structure = structures.get(structureName);
        if (structure == null) {
            // With no HYPR structure of that name, the runtime's registered classes are tried. If
            // there is no runtime, this is skipped and the lookup fails.
            ZPEObject nativeObject = runtime == null
                    ? null
                    : runtime.createRegisteredObject(requestedName);
            if (nativeObject != null) {
                // The object is registered as native before its constructor runs. Calls made
                // through callMethod on it then go only to native methods.
                nativeReceivers.add(nativeObject);
                ZPEType constructor = nativeObject.getProperty("_construct");
                if (constructor instanceof ZPEObjectNativeMethod) {
                    callNativeMethod(runtime, nativeObject,
                            (ZPEObjectNativeMethod) constructor, arguments);
                }
                return nativeObject;
            }
            throw new ZPERuntimeException("HYPR could not find structure `" + requestedName + "`.");
        }
        // Interface contracts are checked on every construction. A structure missing an interface
        // method fails here before any field is created.
        validateInterfaces(structureName);

        ZPEObject object = new ZPEObject("");
        // This map must exist before initialiseFields, which adds each field's visibility to it
        // directly.
        fieldVisibility.put(object, new HashMap<>());
        initialiseFields(object, structureName);
        initialiseMethodMetadata(object, structureName);
        object.setRuntime(runtime);
        object.setId(structureName);
        // The type is recorded before _construct runs, so the constructor call can resolve methods
        // through receiverTypes.
        receiverTypes.put(object, structureName);
        if (resolveMethod(structureName, "_construct") != null) {
            // This goes through callMethod, so a non-public _construct is rejected unless the
            // caller's access owner allows it.
            callMethod(runtime, object, "_construct", arguments);
        }
        return object;
    }

    /**
     * Every field is first created with its default, or null when it has no default expression.
     * Positional arguments then overwrite fields in declaration order. For fields x, y, z and
     * arguments (1, 2), x=1 and y=2, and z keeps its default.
     */
    private ZPERecord constructRecord(ZPERuntimeEnvironment runtime, String name, ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        IAST definition = records.get(name);
        ZPERecord record = new ZPERecord(null, name);
        int fieldCount = 0;
        for (IAST field = definition.value instanceof IAST ? (IAST) definition.value : null;
                field != null;
                field = field.next) {
            ZPEType defaultValue = field.value instanceof IAST
                    ? evaluateRecordDefault(runtime, name, field)
                    : null;
            record.addField(field.id,
                    ZPEHelperFunctions.createTypedVariable(
                            field.id, defaultValue, 2, null, field.type));
            fieldCount++;
        }
        // Default expressions have already run by this point, even when too many arguments were
        // passed.
        if (arguments.length > fieldCount) {
            throw new ZPERuntimeException("Record `" + name + "` expected at most "
                    + fieldCount + " arguments but received " + arguments.length + ".");
        }
        int index = 0;
        for (IAST field = definition.value instanceof IAST ? (IAST) definition.value : null;
                field != null && index < arguments.length;
                field = field.next) {
            record.setField(field.id, arguments[index++]);
        }
        // The record is locked only after the arguments are stored, because setField is used
        // above.
        record.lock();
        return record;
    }

    /**
     * Wraps a copy of the default expression in a no-parameter function whose body is a type 84
     * node holding it. That function is lowered and compiled on every call, and run in a fresh
     * capture scope. The compiled target is never cached.
     */
    private ZPEType evaluateRecordDefault(ZPERuntimeEnvironment runtime, String recordName, IAST field)
            throws ExitHalt, BreakPointHalt {
        IAST syntheticFunction = new IAST();
        syntheticFunction.type = 12;
        syntheticFunction.id = "$hypr_record_default_" + recordName + "_" + field.id;
        IAST returnNode = new IAST();
        returnNode.type = 84;
        returnNode.left = IAST.copy((IAST) field.value);
        syntheticFunction.left = returnNode;
        try {
            HYPRCallTarget target = compiler.compile(HYPR.lower(syntheticFunction));
            return HYPRExecutionSupport.withCaptureScope(() -> target.invoke(runtime, new ZPEType[0]));
        } catch (HYPRUnsupportedNodeException exception) {
            throw new ZPERuntimeException(exception.getMessage());
        }
    }

    /**
     * Parent fields are set first, so a child field with the same name is set after the parent's.
     * Its visibility entry replaces the parent's one. Field members are type 16 with a type 4
     * middle.
     */
    private void initialiseFields(ZPEObject object, String structureName) {
        IAST structure = structures.get(structureName);
        if (structure == null) {
            return;
        }
        String parent = parentName(structure);
        if (parent != null) {
            initialiseFields(object, resolveStructureName(parent));
        }
        for (IAST member = structureMembers(structure); member != null; member = member.next) {
            if (member.type == 16
                    && member.middle != null
                    && member.middle.type == 4) {
                ZPEType initialValue = member.value instanceof IAST
                        ? constantValue((IAST) member.value) : null;
                // The declared type comes from a type 62 node with a numeric value. Otherwise 118
                // is used, which is the same type every other property set in this file receives.
                byte declaredType = member.left != null
                        && member.left.type == 62
                        && member.left.value instanceof Number
                        ? ((Number) member.left.value).byteValue()
                        : (byte) 118;
                // A leading "$" is stripped from the name, so "$count" becomes the property
                // "count". The visibility owner is the structure that declares the field.
                object.setProperty(propertyName(member.middle.id), initialValue,
                        member.getScope(), declaredType);
                fieldVisibility.get(object).put(propertyName(member.middle.id),
                        new MemberVisibility(structureName, member.getScope()));
            }
        }
    }

    /**
     * Adds an UNDEFINED placeholder, with the method's scope, for each method along the parent
     * chain, parents first. Then, for each interface method that resolves (including defaults) and
     * has no property yet, it adds a public (scope 2) placeholder.
     */
    private void initialiseMethodMetadata(ZPEObject object, String structureName) {
        IAST structure = structures.get(structureName);
        if (structure == null) {
            return;
        }
        String parent = parentName(structure);
        if (parent != null) {
            initialiseMethodMetadata(object, resolveStructureName(parent));
        }
        Map<String, IAST> structureMethods = methods.get(structureName);
        if (structureMethods == null) {
            return;
        }
        for (Map.Entry<String, IAST> entry : structureMethods.entrySet()) {
            IAST method = entry.getValue();
            object.setProperty(entry.getKey(), ZPE.UNDEFINED,
                    method.getScope(), (byte) 118);
        }
        for (String methodName : interfaceMethodNames(structureName)) {
            if (!object.hasVariable(methodName)
                    && resolveMethodMember(structureName, methodName) != null) {
                object.setProperty(methodName, ZPE.UNDEFINED,
                        (byte) 2, (byte) 118);
            }
        }
    }

    private IAST structureMembers(IAST structure) {
        // Uses the node's value when it is an IAST, and otherwise its left child.
        return structure.value instanceof IAST ? (IAST) structure.value : structure.left;
    }

    /**
     * Resolution order: native receivers use only native methods. Otherwise the method is looked
     * up through the recorded type and its parents and interface defaults. If that finds nothing,
     * every structure's own methods are searched by name. A single match fixes the receiver's
     * type; a second match is an error. Finally a native method stored on the object itself is
     * tried.
     */
    ZPEType callMethod(ZPERuntimeEnvironment runtime, ZPEObject receiver,
            String name, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        if (nativeReceivers.contains(receiver)) {
            ZPEType nativeValue = receiver.getProperty(name);
            if (nativeValue instanceof ZPEObjectNativeMethod) {
                return callNativeMethod(runtime, receiver,
                        (ZPEObjectNativeMethod) nativeValue, arguments);
            }
            throw new ZPERuntimeException("HYPR could not resolve native object method `"
                    + name + "`.");
        }
        String structureName = receiverTypes.get(receiver);
        ResolvedMember resolved = resolveMethodMember(structureName, name);
        IAST method = resolved == null ? null : resolved.node;
        if (method == null) {
            // Only methods declared directly in a structure are searched here. Interface defaults
            // and parent chains are not considered.
            for (Map.Entry<String, Map<String, IAST>> entry : methods.entrySet()) {
                IAST candidate = entry.getValue().get(name);
                if (candidate != null) {
                    if (method != null) {
                        throw new ZPERuntimeException("HYPR object method `"
                                + name + "` is ambiguous without a receiver type.");
                    }
                    method = candidate;
                    structureName = entry.getKey();
                    resolved = new ResolvedMember(structureName, candidate);
                }
            }
            if (method != null) {
                receiverTypes.put(receiver, structureName);
            }
        }
        if (method == null) {
            ZPEType nativeValue = receiver.getProperty(name);
            if (nativeValue instanceof ZPEObjectNativeMethod) {
                return callNativeMethod(runtime, receiver,
                        (ZPEObjectNativeMethod) nativeValue, arguments);
            }
            throw new ZPERuntimeException("HYPR could not resolve object method `" + name + "`.");
        }
        // The check uses the caller's access owner. The declaring owner only becomes the access
        // owner afterwards, inside withAccessOwner.
        enforceVisibility(resolved.owner, name, resolved.node.getScope(), true);
        // The cache key uses the declaring owner. An inherited method therefore compiles once for
        // its declarer, while an interface default compiles once per structure that uses it.
        String targetName = resolved.owner + "::" + name;
        try {
            HYPRCallTarget target = targetFor(targetName, method);
            HYPRCallTarget resolvedTarget = target;
            String declaringOwner = resolved.owner;
            // The scopes are nested from the outside in: access owner, then receiver, then a fresh
            // capture scope. Each is restored when the call returns or throws.
            return withAccessOwner(declaringOwner, () ->
                    HYPRExecutionSupport.withReceiver(receiver,
                            () -> HYPRExecutionSupport.withCaptureScope(
                                    () -> resolvedTarget.invoke(runtime, arguments))));
        } catch (HYPRUnsupportedNodeException exception) {
            throw new ZPERuntimeException(exception.getMessage());
        }
    }

    private ZPEType callNativeMethod(ZPERuntimeEnvironment runtime, ZPEObject receiver,
            ZPEObjectNativeMethod nativeMethod, ZPEType[] arguments) {
        String[] parameterNames = nativeMethod.getParameterNames();
        // Arguments bind to parameter names by position, and missing trailing ones are left out of
        // the map. With names [a, b] and arguments [1], the method receives {a=1}. Extra arguments
        // are rejected.
        if (arguments.length > parameterNames.length) {
            throw new ZPERuntimeException("HYPR object method `" + nativeMethod.getName()
                    + "` expected at most " + parameterNames.length
                    + " arguments but received " + arguments.length + ".");
        }
        // Permission is checked only when a runtime is available.
        if (runtime != null && runtime.getPermissionLevel()
                < nativeMethod.getRequiredPermissionLevel()) {
            throw new ZPERuntimeException("HYPR object method `" + nativeMethod.getName()
                    + "` requires permission level "
                    + nativeMethod.getRequiredPermissionLevel() + ".");
        }
        HashMap<String, ZPEType> parameters = new HashMap<>();
        for (int index = 0; index < arguments.length; index++) {
            parameters.put(parameterNames[index], arguments[index]);
        }
        try {
            return nativeMethod.run(parameters, receiver);
        } catch (ExitHalt halt) {
            // An exit from a native method is turned into an ordinary runtime error instead of a
            // halt.
            throw new ZPERuntimeException(halt.getMessage());
        }
    }

    ZPEType callSuperMethod(ZPERuntimeEnvironment runtime, ZPEObject receiver,
            String name, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        // The parent is found from the structure whose method is running, not from the receiver's
        // type. If C extends B extends A, a super call inside B's method resolves from A even when
        // the receiver is a C.
        String declaringOwner = accessOwner.get();
        IAST declaringStructure = declaringOwner == null ? null : structures.get(declaringOwner);
        String parent = declaringStructure == null ? null : parentName(declaringStructure);
        ResolvedMember resolved = parent == null ? null
                : resolveMethodMember(resolveStructureName(parent), name);
        if (resolved == null) {
            throw new ZPERuntimeException("No parent function "
                    + (declaringOwner == null ? "" : declaringOwner + "::")
                    + name + " defined ");
        }
        // The resolved parent method then runs with its own declarer as access owner, so a further
        // super call inside it climbs one more level.
        enforceVisibility(resolved.owner, name, resolved.node.getScope(), true);
        String targetName = resolved.owner + "::" + name;
        try {
            HYPRCallTarget target = targetFor(targetName, resolved.node);
            return withAccessOwner(resolved.owner, () ->
                    HYPRExecutionSupport.withReceiver(receiver,
                            () -> HYPRExecutionSupport.withCaptureScope(
                                    () -> target.invoke(runtime, arguments))));
        } catch (HYPRUnsupportedNodeException exception) {
            throw new ZPERuntimeException(exception.getMessage());
        }
    }

    /**
     * Resolves the static method along the parent chain. It runs against a copy of the declaring
     * owner's static properties as a mutable capture scope, and the changes are written back
     * afterwards.
     */
    ZPEType callStatic(ZPERuntimeEnvironment runtime, String requestedStructure,
            String name, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        String structureName = resolveStructureName(requestedStructure);
        ResolvedMember resolved = resolveStaticMethodMember(structureName, name);
        if (resolved == null) {
            throw new ZPERuntimeException("No static function "
                    + requestedStructure + "::" + name + " defined ");
        }
        enforceVisibility(resolved.owner, name, resolved.node.getScope(), true);
        String targetName = resolved.owner + "::static::" + name;
        try {
            HYPRCallTarget target = targetFor(targetName, resolved.node);
            HYPRCallTarget resolvedTarget = target;
            // The lock is held only while the values are copied in and written back, not while the
            // method runs.
            Map<String, ZPEType> fields = staticScope(resolved.owner);
            return withAccessOwner(resolved.owner, () -> {
                try {
                    return HYPRExecutionSupport.withMutableCaptureScope(
                            fields, () -> resolvedTarget.invoke(runtime, arguments));
                } finally {
                    // Written back in finally, so assignments made before an exception are kept.
                    storeStaticScope(resolved.owner, fields);
                }
            });
        } catch (HYPRUnsupportedNodeException exception) {
            throw new ZPERuntimeException(exception.getMessage());
        }
    }

    /**
     * Example: for "Counter", the entry "Counter~$total" appears as "$total". Entries of other
     * structures whose names begin with "Counter" are not picked up because the "~" is part of the
     * prefix.
     */
    private synchronized Map<String, ZPEType> staticScope(String structureName) {
        Map<String, ZPEType> fields = new LinkedHashMap<>();
        String prefix = structureName + "~";
        for (Map.Entry<String, ZPEType> entry : staticProperties.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                fields.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }
        return fields;
    }

    private synchronized void storeStaticScope(String structureName, Map<String, ZPEType> fields) {
        String prefix = structureName + "~";
        for (Map.Entry<String, ZPEType> entry : fields.entrySet()) {
            // Only names that already exist are written back. New variables created in the static
            // scope are discarded.
            if (staticProperties.containsKey(prefix + entry.getKey())) {
                staticProperties.put(prefix + entry.getKey(), entry.getValue());
            }
        }
    }

    boolean hasStaticMethod(String requestedStructure, String name) {
        return resolveStaticMethod(resolveStructureName(requestedStructure), name) != null;
    }

    boolean hasStructure(String requestedStructure) {
        return structures.containsKey(resolveStructureName(requestedStructure));
    }

    /**
     * A receiver with no recorded type never has a method by this check. Native receivers have
     * none recorded.
     */
    boolean hasMethod(ZPEObject receiver, String name) {
        String structureName = receiverTypes.get(receiver);
        return resolveMethod(structureName, name) != null;
    }

    /**
     * Walks the type's parent chain. The visited set stops the walk on a cycle, and a receiver
     * with no recorded type is never an instance.
     */
    boolean isInstanceOf(ZPEObject receiver, String requestedType) {
        String expected = resolveStructureName(requestedType);
        String current = receiverTypes.get(receiver);
        Set<String> visited = new HashSet<>();
        while (current != null && visited.add(current)) {
            if (current.equals(expected)) {
                return true;
            }
            IAST structure = structures.get(current);
            current = structure == null ? null : parentName(structure);
            if (current != null) {
                current = resolveStructureName(current);
            }
        }
        return false;
    }

    private IAST resolveMethod(String structureName, String methodName) {
        ResolvedMember member = resolveMethodMember(structureName, methodName);
        return member == null ? null : member.node;
    }

    /**
     * Searches the structure's own methods, then each parent's. Only if the whole chain has no
     * match are interface defaults tried. A default method resolves with the requested structure
     * as its owner.
     */
    private ResolvedMember resolveMethodMember(String structureName, String methodName) {
        if (structureName == null) {
            return null;
        }
        Set<String> visited = new HashSet<>();
        String current = structureName;
        while (current != null && visited.add(current)) {
            Map<String, IAST> structureMethods = methods.get(current);
            if (structureMethods != null && structureMethods.containsKey(methodName)) {
                return new ResolvedMember(current, structureMethods.get(methodName));
            }
            IAST structure = structures.get(current);
            current = structure == null ? null : parentName(structure);
            if (current != null) {
                current = resolveStructureName(current);
            }
        }
        IAST defaultMethod = resolveDefaultMethod(structureName, methodName);
        return defaultMethod == null ? null : new ResolvedMember(structureName, defaultMethod);
    }

    private IAST resolveDefaultMethod(String structureName, String methodName) {
        IAST selected = null;
        String selectedInterface = null;
        for (String interfaceName : implementedInterfaces(structureName)) {
            IAST contract = interfaces.get(interfaceName);
            IAST method = interfaceMethod(contract, methodName);
            // An interface method counts as a default only when it has a body (left).
            if (method == null || method.left == null) {
                continue;
            }
            // Two different interfaces both supplying a default is an error, even when the
            // structure could take either one. The set of interface names holds no duplicates, so
            // one interface is never counted twice.
            if (selected != null && !interfaceName.equals(selectedInterface)) {
                throw new ZPERuntimeException("Structure '" + structureName
                        + "' inherits conflicting default function '" + methodName
                        + "' from interfaces '" + selectedInterface + "' and '"
                        + interfaceName + "'; define the function explicitly to resolve the conflict.");
            }
            selected = method;
            selectedInterface = interfaceName;
        }
        return selected;
    }

    /**
     * Every method of every interface in the structure's chain must resolve through its own
     * methods, its parents' or a default. An interface name that is not found fails immediately.
     */
    private void validateInterfaces(String structureName) {
        for (String interfaceName : implementedInterfaces(structureName)) {
            IAST contract = interfaces.get(interfaceName);
            if (contract == null) {
                throw new ZPERuntimeException("Interface '" + interfaceName + "' not found.");
            }
            for (IAST method = contract.value instanceof IAST ? (IAST) contract.value : null;
                    method != null;
                    method = method.next) {
                if (resolveMethodMember(structureName, method.id) == null) {
                    throw new ZPERuntimeException("Structure '" + structureName
                            + "' implements an interface but does not define public function '"
                            + method.id + "'.");
                }
            }
        }
    }

    /**
     * Collects method names from all interfaces in the chain, in declaration order. Unknown
     * interfaces add nothing here, unlike validateInterfaces.
     */
    private Set<String> interfaceMethodNames(String structureName) {
        Set<String> names = new LinkedHashSet<>();
        for (String interfaceName : implementedInterfaces(structureName)) {
            IAST contract = interfaces.get(interfaceName);
            for (IAST method = contract == null || !(contract.value instanceof IAST)
                    ? null : (IAST) contract.value;
                    method != null;
                    method = method.next) {
                names.add(method.id);
            }
        }
        return names;
    }

    /**
     * Collects the interface names on each structure's middle chain (type -30 nodes), walking up
     * through its parents. The walk stops at the first name with no structure.
     */
    private Set<String> implementedInterfaces(String structureName) {
        Set<String> names = new LinkedHashSet<>();
        Set<String> visited = new HashSet<>();
        String current = resolveStructureName(structureName);
        while (current != null && visited.add(current)) {
            IAST structure = structures.get(current);
            if (structure == null) {
                break;
            }
            // The middle chain holds both the parent link read by parentName and these interface
            // entries.
            for (IAST metadata = structure.middle; metadata != null; metadata = metadata.next) {
                if (metadata.type == -30) {
                    names.add(metadata.id);
                }
            }
            current = parentName(structure);
            if (current != null) {
                current = resolveStructureName(current);
            }
        }
        return names;
    }

    private IAST interfaceMethod(IAST contract, String methodName) {
        for (IAST method = contract == null || !(contract.value instanceof IAST)
                ? null : (IAST) contract.value;
                method != null;
                method = method.next) {
            if (methodName.equals(method.id)) {
                return method;
            }
        }
        return null;
    }

    private IAST resolveStaticMethod(String structureName, String methodName) {
        ResolvedMember member = resolveStaticMethodMember(structureName, methodName);
        return member == null ? null : member.node;
    }

    /**
     * Static methods are inherited along the parent chain. There is no interface fallback, and a
     * null name returns null.
     */
    private ResolvedMember resolveStaticMethodMember(String structureName, String methodName) {
        Set<String> visited = new HashSet<>();
        String current = structureName;
        while (current != null && visited.add(current)) {
            Map<String, IAST> members = staticMethods.get(current);
            if (members != null && members.containsKey(methodName)) {
                return new ResolvedMember(current, members.get(methodName));
            }
            IAST structure = structures.get(current);
            current = structure == null ? null : parentName(structure);
            if (current != null) {
                current = resolveStructureName(current);
            }
        }
        return null;
    }

    /**
     * An unknown property yields UNDEFINED instead of an error. Visibility is checked first, so a
     * hidden field still fails.
     */
    ZPEType getProperty(ZPEObject receiver, String name) {
        enforceFieldVisibility(receiver, name);
        ZPEVariable variable = receiver.getRawVariable(name);
        return variable == null ? ZPE.UNDEFINED : variable.getValue();
    }

    ZPEType setProperty(ZPEObject receiver, String name, ZPEType value) {
        enforceFieldVisibility(receiver, name);
        ZPEVariable variable = receiver.getRawVariable(name);
        if (variable != null) {
            variable.setValue(value);
            return receiver;
        }
        // A missing property is created as public (scope 2) with type 118, and the receiver is
        // returned.
        receiver.setProperty(name, value, (byte) 2, (byte) 118);
        return receiver;
    }

    private void enforceFieldVisibility(ZPEObject receiver, String name) {
        Map<String, MemberVisibility> fields = fieldVisibility.get(receiver);
        MemberVisibility visibility = fields == null ? null : fields.get(name);
        if (visibility != null) {
            enforceVisibility(visibility.owner, name, visibility.scope, false);
        }
    }

    /**
     * Scope 2 is always accessible. Otherwise access is allowed when the caller is the declaring
     * structure. Scope 0 also allows any caller that descends from the declarer. Any other scope
     * is reported as "private" if it is 1 and "protected" otherwise. Outside any method the caller
     * is null, so only scope 2 passes.
     */
    private void enforceVisibility(String declaringOwner, String memberName,
            byte scope, boolean function) {
        if (scope == 2) {
            return;
        }
        String caller = accessOwner.get();
        boolean allowed = declaringOwner != null && declaringOwner.equals(caller);
        if (!allowed && scope == 0 && caller != null) {
            allowed = isSubclassOf(caller, declaringOwner);
        }
        if (!allowed) {
            String visibility = scope == 1 ? "private" : "protected";
            if (memberName.equals("_construct")) {
                throw new ZPERuntimeException("The constructor for the object "
                        + declaringOwner + " is " + visibility + " and cannot be accessed.");
            }
            // Field names are shown with a leading "$": "count" is reported as "$count".
            String displayedName = function || memberName.startsWith("$")
                    ? memberName
                    : "$" + memberName;
            throw new ZPERuntimeException("The " + (function ? "function " : "variable ")
                    + displayedName + " is " + visibility + " and cannot be accessed.");
        }
    }

    private boolean isSubclassOf(String candidate, String ancestor) {
        String current = resolveStructureName(candidate);
        Set<String> visited = new HashSet<>();
        while (current != null && visited.add(current)) {
            if (current.equals(ancestor)) {
                return true;
            }
            IAST structure = structures.get(current);
            current = structure == null ? null : parentName(structure);
            if (current != null) {
                current = resolveStructureName(current);
            }
        }
        return false;
    }

    /**
     * Sets the owner for the duration of the invocation and restores the outer owner afterwards,
     * even on an exception. When there was no outer owner the thread-local is removed instead of
     * being set to null.
     */
    private ZPEType withAccessOwner(String owner, HYPRExecutionSupport.ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        String previous = accessOwner.get();
        accessOwner.set(owner);
        try {
            return invocation.invoke();
        } finally {
            if (previous == null) {
                accessOwner.remove();
            } else {
                accessOwner.set(previous);
            }
        }
    }

    private String parentName(IAST structure) {
        // A structure's parent is read from a type 94 node at the head of its middle chain.
        return structure.middle != null
                && structure.middle.type == 94
                ? structure.middle.id : null;
    }

    /**
     * Example: "Mod::Shape" becomes "Shape" when only "Shape" is registered. The text is cut at
     * the first "::", so "A::B::C" is tried as "B::C". An unmatched name is returned unchanged.
     */
    private String resolveStructureName(String requestedName) {
        if (requestedName == null) {
            return null;
        }
        if (structures.containsKey(requestedName)) {
            return requestedName;
        }
        int separator = requestedName.indexOf("::");
        String unqualified = separator < 0
                ? requestedName : requestedName.substring(separator + 2);
        return structures.containsKey(unqualified) ? unqualified : requestedName;
    }

    private String propertyName(String identifier) {
        return identifier.startsWith("$") ? identifier.substring(1) : identifier;
    }

    private ZPEType constantValue(IAST expression) {
        IAST node = expression;
        // Type -9 nodes with an IAST value are unwrapped first. A null node or a type -4 node
        // yields null.
        while (node != null && node.type == -9 && node.value instanceof IAST) {
            node = (IAST) node.value;
        }
        if (node == null || node.type == -4) {
            return null;
        }
        switch (node.type) {
            case 5:
            case 6:
                return new ZPENumber((Number) node.value);
            case 8:
                return new ZPEString(String.valueOf(node.value));
            case 7:
                // Boolean.parseBoolean gives true only for "true", ignoring case. Any other text
                // gives false.
                return new ZPEBoolean(Boolean.parseBoolean(String.valueOf(node.value)));
            case -3:
                return ZPE.UNDEFINED;
            case 10:
                return new ZPEList();
            case 11:
                // A map literal becomes an ordered map when it has a middle child.
                return node.middle == null ? new ZPEMap() : new ZPEOrderedMap();
            // Any other expression cannot be evaluated without running code, so the field is
            // rejected.
            default:
                throw new ZPERuntimeException("HYPR structure field requires runtime initialisation.");
        }
    }

    synchronized ZPEType getStaticProperty(ZPERuntimeEnvironment runtime, String qualifiedName) {
        if (!staticProperties.containsKey(qualifiedName)) {
            int separator = qualifiedName.indexOf('~');
            // When the name is not a HYPR static property, the text is split at the first "~". The
            // owner part, which must be non-empty, is looked up as a registered native class.
            // Example: "Config~path" asks the registered "Config" object for "path".
            if (runtime != null && separator > 0) {
                String owner = qualifiedName.substring(0, separator);
                String path = qualifiedName.substring(separator + 1);
                ZPEObject nativeOwner = runtime.createRegisteredObject(owner);
                ZPEType nativeValue = nativeOwner == null ? null : nativeOwner.getNativeStaticProperty(path);
                if (nativeValue != null) {
                    return nativeValue;
                }
            }
            throw new ZPERuntimeException("HYPR could not find static property `"
                    + displayName(qualifiedName) + "`.");
        }
        return staticProperties.get(qualifiedName);
    }

    /**
     * Only existing static properties can be assigned, and native static properties are not
     * reached here.
     */
    synchronized ZPEType setStaticProperty(String qualifiedName, ZPEType value) {
        if (!staticProperties.containsKey(qualifiedName)) {
            throw new ZPERuntimeException("HYPR could not find static property `"
                    + displayName(qualifiedName) + "`.");
        }
        staticProperties.put(qualifiedName, value);
        return value;
    }

    boolean hasFunction(String name) {
        return functions.containsKey(resolveName(name));
    }

    ZPEType functionReference(String name) {
        if (!hasFunction(name)) {
            throw new ZPERuntimeException("Function `" + name + "` is not defined.");
        }
        // The capture scopes active at this point are stored with the reference.
        return new HYPRFunctionReference(this, resolveName(name),
                HYPRExecutionSupport.currentCaptureScopes());
    }

    /**
     * The definition is looked up by id, and capture values are paired with its capture names by
     * position. Each name also records the scope that owns that captured value. The plan is
     * compiled on every closure creation and is not cached.
     */
    ZPEType createClosure(int definitionId, ZPEType[] captureValues) {
        HYPRLambdaRegistry.LambdaDefinition definition = HYPRLambdaRegistry.get(definitionId);
        if (definition == null) {
            throw new ZPERuntimeException("HYPR closure definition is unavailable.");
        }
        if (captureValues.length != definition.captures.size()) {
            throw new ZPERuntimeException("HYPR closure capture count does not match its definition.");
        }
        Map<String, ZPEType> captures = new LinkedHashMap<>();
        Map<String, Map<String, ZPEType>> captureOwners = new LinkedHashMap<>();
        for (int index = 0; index < captureValues.length; index++) {
            String name = definition.captures.get(index);
            captures.put(name, captureValues[index]);
            captureOwners.put(name, HYPRExecutionSupport.captureOwner(name, captureValues[index]));
        }
        try {
            return new HYPRClosure(this, compiler.compile(definition.plan),
                    captures, captureOwners);
        } catch (RuntimeException exception) {
            throw exception;
        }
    }

    /**
     * An unknown name is reported as an unsupported-node error, so entry fails at resolution time.
     */
    private synchronized HYPRCallTarget target(String name)
            throws HYPRUnsupportedNodeException {
        String resolvedName = resolveName(name);
        IAST function = functions.get(resolvedName);
        if (function == null) {
            throw new HYPRUnsupportedNodeException("HYPR could not find function `" + name + "`.");
        }
        return targetFor(resolvedName, function);
    }

    /**
     * Under the instance lock, at most one thread compiles a given key while the others wait and
     * reuse the cached result. A restored plan is consumed; otherwise the member is lowered. Only
     * keys that name a function have a call site to install into.
     */
    private synchronized HYPRCallTarget targetFor(String cacheKey, IAST member)
            throws HYPRUnsupportedNodeException {
        HYPRCallTarget existing = targets.get(cacheKey);
        if (existing != null) {
            return existing;
        }
        HYPRExecutionPlan plan = restoredPlans.remove(cacheKey);
        if (plan == null) {
            plan = HYPR.lower(member);
        }
        HYPRCallTarget compiled = compiler.compile(plan);
        targets.put(cacheKey, compiled);
        FunctionCallSite site = functionCallSites.get(cacheKey);
        if (site != null) {
            site.install(compiled, requiresCaptureScope(plan));
        }
        return compiled;
    }

    /**
     * A plan needs a fresh capture scope when it has captured local slots or any instruction that
     * reads, writes, tests, unsets or creates captures.
     */
    private boolean requiresCaptureScope(HYPRExecutionPlan plan) {
        if (!plan.capturedLocalSlots().isEmpty()) {
            return true;
        }
        for (HYPRInstruction instruction : plan.instructions()) {
            switch (instruction.opcode()) {
                case LOAD_CAPTURE:
                case STORE_CAPTURE:
                case IS_CAPTURE_SET:
                case UNSET_CAPTURE:
                case CREATE_CLOSURE:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * An exact function name wins. Otherwise the text after the last "::" is used, and failing
     * that the text after the last "~". For example, "a::b::f" becomes "f" and "Owner~f" becomes
     * "f".
     */
    private String resolveName(String name) {
        if (functions.containsKey(name)) {
            return name;
        }
        int separator = name.lastIndexOf("::");
        if (separator >= 0) {
            return name.substring(separator + 2);
        }
        separator = name.lastIndexOf('~');
        return separator < 0 ? name : name.substring(separator + 1);
    }

    private String displayName(String name) {
        return name == null ? "" : name.replace("~", "::");
    }

    /**
     * A function is variadic when any of its parameters is a type -7 node.
     */
    private boolean isVariadic(IAST function) {
        if (function == null || !(function.value instanceof IAST)) {
            return false;
        }
        for (IAST parameter = (IAST) function.value; parameter != null; parameter = parameter.next) {
            if (parameter.type == -7) {
                return true;
            }
        }
        return false;
    }

    private ZPEType[] prepareArguments(ZPERuntimeEnvironment runtime,
            IAST function, IAST[] parameters, ZPEType[] supplied)
            throws ExitHalt, BreakPointHalt, HYPRUnsupportedNodeException {
        // Extra arguments are rejected. Supplied values are copied in place when every parameter
        // is filled, which mutates the caller's array; callEntry and packVariadic pass a copy.
        if (supplied.length > parameters.length) {
            throw new ZPERuntimeException("HYPR function `" + function.id
                    + "` expected at most " + parameters.length
                    + " arguments but received " + supplied.length + ".");
        }
        if (supplied.length == parameters.length) {
            for (int index = 0; index < supplied.length; index++) {
                supplied[index] = HYPRExecutionSupport.copyValue(supplied[index]);
            }
            return supplied;
        }
        ZPEType[] prepared = new ZPEType[parameters.length];
        for (int index = 0; index < supplied.length; index++) {
            prepared[index] = HYPRExecutionSupport.copyValue(supplied[index]);
        }
        List<IAST> parameterList = Arrays.asList(parameters);
        for (int index = supplied.length; index < parameters.length; index++) {
            IAST parameter = parameters[index];
            // A missing argument may be filled only from a type 16 parameter with a default
            // expression. Otherwise the error names the parameter.
            if (parameter.type != 16
                    || !(parameter.value instanceof IAST)) {
                throw new ZPERuntimeException("HYPR function `" + function.id
                        + "` is missing argument `" + parameterName(parameter) + "`.");
            }
            // Defaults are evaluated from left to right, each seeing the values already prepared
            // before it. For f($a, $b = $a + 1) called with 5, the result is [5, 6].
            prepared[index] = evaluateParameterDefault(
                    runtime, function, parameterList, index, prepared);
        }
        return prepared;
    }

    /**
     * Builds a function whose parameters are named after the earlier parameters (type 4 nodes) and
     * whose body returns a copy of the default expression. It is then compiled and invoked with
     * the earlier values. A default can therefore refer to earlier parameters only. Nothing is
     * cached, so compilation repeats on every call that uses the default.
     */
    private ZPEType evaluateParameterDefault(ZPERuntimeEnvironment runtime,
            IAST function, List<IAST> parameters, int defaultIndex, ZPEType[] prepared)
            throws ExitHalt, BreakPointHalt, HYPRUnsupportedNodeException {
        IAST syntheticFunction = new IAST();
        syntheticFunction.type = 12;
        syntheticFunction.id = "$hypr_parameter_default_" + function.id + "_" + defaultIndex;
        IAST firstParameter = null;
        IAST lastParameter = null;
        for (int index = 0; index < defaultIndex; index++) {
            IAST parameter = new IAST();
            parameter.type = 4;
            parameter.id = parameterName(parameters.get(index));
            if (firstParameter == null) {
                firstParameter = parameter;
            } else {
                lastParameter.next = parameter;
            }
            lastParameter = parameter;
        }
        syntheticFunction.value = firstParameter;

        IAST returnNode = new IAST();
        returnNode.type = 84;
        returnNode.left = IAST.copy((IAST) parameters.get(defaultIndex).value);
        syntheticFunction.left = returnNode;

        HYPRCallTarget defaultTarget = compiler.compile(HYPR.lower(syntheticFunction));
        ZPEType[] earlierArguments = Arrays.copyOf(prepared, defaultIndex);
        return defaultTarget.invoke(runtime, earlierArguments);
    }

    /**
     * Type 16 parameters carry their name in middle and type -13 parameters in left. Others use
     * their own id.
     */
    private String parameterName(IAST parameter) {
        if (parameter.type == 16 && parameter.middle != null) {
            return parameter.middle.id;
        }
        if (parameter.type == -13
                && parameter.left != null) {
            return parameter.left.id;
        }
        return parameter.id;
    }

    /**
     * The fixed parameters of a variadic call take their arguments as prepareArguments gives them,
     * and the arguments after them are packed into one list passed last. g($a, ...$r) called with
     * 1, 2, 3 receives 1 and [2, 3]; called with 1 it receives 1 and [].
     */
    private ZPEType[] packVariadic(ZPERuntimeEnvironment runtime, FunctionCallSite site, ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt, HYPRUnsupportedNodeException {
        int split = Math.min(site.parameters.length, arguments.length);
        // Only a copy of the leading arguments reaches prepareArguments, so the caller's array is
        // left unchanged.
        ZPEType[] prepared = prepareArguments(runtime, site.function, site.parameters, Arrays.copyOf(arguments, split));
        ZPEList packed = new ZPEList();
        // The surplus arguments go into the list as given, without copyValue.
        Collections.addAll(packed, Arrays.copyOfRange(arguments, split, arguments.length));
        ZPEType[] invocationArguments = Arrays.copyOf(prepared, prepared.length + 1);
        invocationArguments[prepared.length] = packed;
        return invocationArguments;
    }

    private static final class MemberVisibility {
        final String owner;
        final byte scope;

        MemberVisibility(String owner, byte scope) {
            this.owner = owner;
            this.scope = scope;
        }
    }

    private static final class ResolvedMember {
        final String owner;
        final IAST node;

        ResolvedMember(String owner, IAST node) {
            this.owner = owner;
            this.node = node;
        }
    }

    /**
     * Holds a function's parameter list and its compiled target, so repeated calls skip the
     * program's synchronized lookup once a target is installed.
     */
    static final class FunctionCallSite {
        final IAST function;
        final IAST[] parameters;
        final boolean variadic;
        volatile HYPRCallTarget compiledTarget;
        /**
         * Starts true, so calls made before a plan is known run in a capture scope. clear returns
         * it to true.
         */
        volatile boolean requiresCaptureScope = true;

        FunctionCallSite(IAST function) {
            this.function = function;
            List<IAST> declared = new ArrayList<>();
            boolean acceptsInfinite = false;
            if (function.value instanceof IAST) {
                for (IAST parameter = (IAST) function.value; parameter != null; parameter = parameter.next) {
                    // A type -7 parameter only marks the site variadic, and type -5 nodes are
                    // skipped. Neither is counted among the fixed parameters.
                    if (parameter.type == -7) {
                        acceptsInfinite = true;
                    } else if (parameter.type != -5) {
                        declared.add(parameter);
                    }
                }
            }
            this.parameters = declared.toArray(new IAST[0]);
            this.variadic = acceptsInfinite;
        }

        HYPRCallTarget target(HYPRProgram program) throws HYPRUnsupportedNodeException {
            HYPRCallTarget target = compiledTarget;
            // When nothing is installed, the function is compiled through targetFor, which
            // installs the result on this site as well.
            return target != null ? target : program.targetFor(function.id, function);
        }

        void install(HYPRCallTarget target, boolean needsCaptureScope) {
            // The flag is written before the volatile target, so any reader that sees the new
            // target also sees its flag.
            requiresCaptureScope = needsCaptureScope;
            compiledTarget = target;
        }

        void clear() {
            // The target is cleared first. A concurrent caller then either keeps the old pair or
            // falls back to targetFor.
            compiledTarget = null;
            requiresCaptureScope = true;
        }
    }
}
