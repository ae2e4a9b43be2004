/*
 * Runtime object for the ZPE interpreter: a map of named ZPEVariable members plus optional static
 * native methods supplied by subclasses, with scope checks and member resolution driven by
 * interpreter AST nodes. Reads and calls enter through getInnerValue or resolveInnerValue, which
 * walk chained nodes object by object and run ZPEFunction invocations or native methods. Writes
 * enter through setInnerValue and the setProperty overloads. The returnValue field is shared
 * scratch state: runNativeMethod and resolveInnerValue store results there, and callers read it
 * back after the call. Lookups can use a cached sorted-name shape whose slot index is remembered
 * on each AST node, so every change to the properties map must drop that cache.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ArgumentException;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.UnacceptableTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEObjectNativeStaticMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * Represents an object in the world of ZPE.
 */
public class ZPEObject extends ZPEFirstClassCitizen implements Iterable<String>, ZPEPropertyWrapper, Serializable {

    /**
     * Type code that getTypeCode reports for this class and for any subclass that does not
     * override it.
     */
    public static final byte TYPE = 125;

    @Override
    public byte getTypeCode() {
        return TYPE;
    }

    private static final long serialVersionUID = -6866976117394947674L;   
    /**
     * Keyed by the sorted, immutable list of property names. Objects that are not anonymous and
     * have the same set of names share one PropertyShape instance, so a slot index cached on an
     * AST node against that instance stays valid from one object to the next. computeIfAbsent on
     * the concurrent map returns one instance per key even when several threads build shapes at
     * once.
     */
    private static final Map<List<String>, PropertyShape> SHARED_PROPERTY_SHAPES = new ConcurrentHashMap<>();
    /**
     * Sentinel that is compared by identity, not by content, in getOwnOrStaticPropertyVariable and
     * resolvePropertyVariable. A subclass that returns any other map, even an empty one, takes the
     * slower path that checks static methods on every lookup.
     */
    private static final Map<String, ZPEVariable> NO_STATIC_NATIVE_METHODS = Collections.emptyMap();
    /**
     * The id also acts as the type name. isInstanceOf compares against it, construct falls back to
     * a member of this name as the constructor, and a non-empty id makes the setProperty overloads
     * and pushProperty ignore names the object does not already declare.
     */
    private String id;

    /**
     * getVariable, removeProperty and getFunction fall back to this wrapper when a name is not
     * found locally.
     */
    ZPEPropertyWrapper parent; // This is if the object is within a namespace

    /**
     * The properties map all shared methods and basic properties.
     */
    protected HashMap<String, ZPEVariable> properties = new HashMap<String, ZPEVariable>();
    /**
     * Copied entry by entry, along with properties, by the copy constructor and by copyData.
     */
    protected HashMap<String, Object> hiddenProperties = new HashMap<String, Object>();
    String fixedTypeName = null;
    /**
     * Lazily built by ensurePropertyShape. A null value means stale. propertySlots[i] holds the
     * variable named shape.names.get(i). Both fields are transient and are rebuilt on first use
     * after deserialisation.
     */
    private transient PropertyShape propertyShape;
    private transient ZPEVariable[] propertySlots;
    /**
     * Scratch result written by runNativeMethod, resolveInnerValue, getInnerValue and
     * resolveSuperInnerValue, then read by getReturnValue, invokeNativeStaticMethod and toString.
     * Each nested call on the same object overwrites it, so a caller must read it straight after
     * the call that set it.
     */
    private ZPEType returnValue = null;
    /**
     * Copied to clones, and used as the scope of new members that the three-argument setProperty
     * creates.
     */
    byte scope = 0;
    int type = 0;
    /**
     * When true, the object accepts undeclared members despite a non-empty id, getProperty and
     * toString expose non-accessible members, and ensurePropertyShape gives the object its own
     * unshared shape.
     */
    boolean anonymous = false;
    /**
     * Set once construct has run a constructor. resolveInnerValue then refuses a further
     * _construct call with a warning. The copy constructor resets it to false.
     */
    boolean hasBeenConstructed = false;

    /**
     * Static properties shared across all objects.
     */
    protected static HashMap<String, ZPEVariable> staticProperties = new HashMap<String, ZPEVariable>();

    /**
     * Depth guard to prevent stack overflow exceptions.
     */
    static HashMap<String, Integer> depthGuard = new HashMap<String, Integer>();

    /**
     * An object is identified only by it's ID and runtime environment.
     *
     * @param id the id of the object
     * @param runtime the runtime environment
     */
    public ZPEObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String id) {
        // ownerRuntime comes from ZPEFirstClassCitizen. getVariable, removeProperty, construct and
        // member calls dereference it without a null check once local lookup fails, so an object
        // built without a runtime must receive one through setRuntime before those are reached.
        ownerRuntime = runtime; // assign to the object environment to the parent
        this.id = id; // get the ID
        this.parent = parent; // set the parent

    }

    /**
     * An object is identified only by it's ID.
     *
     * @param id
     */
    public ZPEObject(String id) {
        // Leaves ownerRuntime and parent null; the precondition noted on the other constructor
        // applies here too.
        this.id = id; // get the ID
    }

    /**
     * Creates a new, not yet constructed object with the same state as another object.
     *
     * @param original the object to copy
     */
    public ZPEObject(ZPEObject original) {
        ownerRuntime = original.ownerRuntime;
        id = original.id;
        parent = original.parent;
        scope = original.scope;
        type = original.type;
        returnValue = original.returnValue;
        // Cleared so the copy can run its own constructor even when the original already ran one.
        hasBeenConstructed = false;
        anonymous = original.anonymous;

        // Goes through putPropertyVariable so the copy's shape cache starts empty. The copy's map
        // holds the same ZPEVariable instances, so setProperty on an existing member of either
        // object changes the value seen by both.
        for (String key : original.properties.keySet()) {
            putPropertyVariable(key, original.properties.get(key));
        }

        for (String key : original.hiddenProperties.keySet()) {
            hiddenProperties.put(key, original.hiddenProperties.get(key));
        }
    }

    /**
     * Builds the unmodifiable name-to-variable map that subclasses return from
     * getStaticNativeMethods. Capacity is one and a half times the method count, with a minimum of
     * 4; for example, 6 methods give 6 + 3 = 9. A null method, an empty or null name, or a
     * repeated name is rejected with IllegalArgumentException.
     */
    protected static Map<String, ZPEVariable> createNativeMethods(ZPEObjectNativeMethod... methods) {
        HashMap<String, ZPEVariable> definitions = new HashMap<String, ZPEVariable>(
                Math.max(4, methods.length + (methods.length >> 1)));
        for (ZPEObjectNativeMethod method : methods) {
            if (method == null) {
                throw new IllegalArgumentException("Native methods cannot contain null.");
            }
            String name = method.getName();
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("A native method must declare a name.");
            }
            if (definitions.containsKey(name)) {
                throw new IllegalArgumentException("Duplicate native method: " + name);
            }
            try {
                // Scope 2 is the value getNativeStaticMethod requires before it hands the method
                // out as a static one.
                definitions.put(name, new ZPEVariable(name, method, 2, null, (byte) 118));
            } catch (ZPERuntimeException exception) {
                // Rethrown as an unchecked Error, so callers need not handle ZPERuntimeException.
                throw new ExceptionInInitializerError(exception);
            }
        }
        return Collections.unmodifiableMap(definitions);
    }

    /**
     * Provides no factories by default; each value would build a ZPEObject from a runtime and a
     * parent wrapper.
     */
    public Map<String, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ? extends ZPEObject>> getInternalObjects() {
        return Collections.emptyMap();
    }

    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return NO_STATIC_NATIVE_METHODS;
    }

    /**
     * Returns null unless the static entry has scope 2 and its value implements
     * ZPEObjectNativeStaticMethod; own members are not consulted.
     */
    public ZPEObjectNativeStaticMethod getNativeStaticMethod(String name) {
        ZPEVariable variable = getStaticNativeMethods().get(name);
        return variable != null && variable.scope == 2
                && variable.getValue() instanceof ZPEObjectNativeStaticMethod
                        ? (ZPEObjectNativeStaticMethod) variable.getValue()
                        : null;
    }

    public ZPEType getNativeStaticProperty(String path) {
        return null;
    }

    /**
     * The result comes back through the returnValue field that runNativeMethod sets. If the
     * runtime's permission level is too low, that value is ZPE.UNDEFINED.
     */
    public ZPEType invokeNativeStaticMethod(ZPEObjectNativeStaticMethod method, IAST arguments)
            throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        runNativeMethod(method, arguments);
        return returnValue;
    }

    /**
     * An own member shadows a static native method of the same name.
     */
    private ZPEVariable getOwnOrStaticPropertyVariable(String name) {
        ZPEVariable variable = properties.get(name);
        if (variable != null) {
            return variable;
        }
        Map<String, ZPEVariable> staticMethods = getStaticNativeMethods();
        // The identity test skips the map lookup for classes that supply no static methods.
        return staticMethods == NO_STATIC_NATIVE_METHODS ? null : staticMethods.get(name);
    }

    /**
     * Clones an object and stores it in a clone object.
     *
     * @param clone
     */
    protected void copyData(ZPEObject clone) {
        // Unlike the copy constructor, this leaves the clone's returnValue, anonymous and
        // hasBeenConstructed as they were. Member variables are shared between the two objects,
        // not duplicated.
        clone.ownerRuntime = ownerRuntime;
        clone.id = id;
        clone.parent = parent;
        clone.scope = scope;
        clone.type = type;

        for (String key : properties.keySet()) {
            clone.putPropertyVariable(key, properties.get(key));
        }

        for (String key : hiddenProperties.keySet()) {
            clone.hiddenProperties.put(key, hiddenProperties.get(key));
        }
    }

    void _init_() {

    }

    /**
     * Objects are not copied; this returns the object itself.
     *
     * @return this object
     */
    @Override
    public ZPEType copyOfMe() {
        return this;
    }

    /**
     * Compares two objects
     *
     * @param obj
     * @return
     */
    @Override
    public boolean equals(Object obj) {
        // Equality exists only through a _compare member. An object without one is unequal to
        // everything, itself included.
        if (!(obj instanceof ZPEObject)) {
            return false;
        }
        ZPEObject comparison = (ZPEObject) obj;

        if (hasVariable("_compare")) {
            Object o = getVariable("_compare");
            if (o instanceof ZPEObjectNativeMethod) {
                HashMap<String, ZPEType> parameters = new HashMap<>();
                // Every declared parameter receives the other object. A two-parameter _compare
                // therefore sees the same argument twice.
                for (String s : ((ZPEObjectNativeMethod) o).getParameterNames()) {
                    parameters.put(s, comparison);
                }
                try {
                    // A runtime error is rethrown unchecked, while an ExitHalt makes the
                    // comparison false.
                    return ZPEHelperFunctions.ToBoolean(((ZPEObjectNativeMethod) o).run(parameters, this));
                } catch (ZPERuntimeException e) {
                    throw new RuntimeException(e);
                } catch (ExitHalt e) {
                    return false;
                }
            } else if (o instanceof ZPEFunction) {
                ZPEFunction f = (ZPEFunction) o;

                for (String i : f.parameterNames) {
                    try {
                        // Each parameter is first declared, which must succeed, and then bound. A
                        // failed bind is only logged, and the function still runs.
                        f.addParameter(i);
                    } catch (ZPERuntimeException e) {
                        throw new RuntimeException(e);
                    }
                    try {
                        f.setParameter(i, comparison);
                    } catch (ZPERuntimeException e) {
                        ZPE.log(e.getMessage());
                    }
                }
                try {
                    return ZPEHelperFunctions.ToBoolean(f.run());
                } catch (ExitHalt | BreakPointHalt e) {
                    return false;
                } catch (ZPERuntimeException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // A _compare member that is neither a native method nor a ZPEFunction also yields false.
        return false;

    }

    /**
     * Gets a property of this object.
     *
     * @param p
     * @return
     */
    public ZPEType getProperty(String p) {
        // Returns null for a missing member, and for a non-accessible one unless the object is
        // anonymous.
        ZPEVariable v = getOwnOrStaticPropertyVariable(p);
        if (v == null || (v.scope != ZPEVariable.ACCESSIBLE && !anonymous)) {
            return null;
        }
        return v.getValue();

    }

    /**
     * Converts the object to a human readable representation.
     *
     * @return the string representation
     */
    @Override
    public String toString() {
        // The depth guard stops direct or indirect self-referential output from recursing indefinitely.

        if ((ownerRuntime != null) && ownerRuntime.DEPTH_GUARD_ON) {
            // The count is kept per id in a static map, so all objects sharing an id share one
            // counter. Calls 1 to 10 for an id proceed, and from the eleventh the output is an
            // empty string. The guard applies only when a runtime is attached and DEPTH_GUARD_ON
            // is set.
            if (depthGuard.containsKey(id)) {
                depthGuard.put(id, depthGuard.get(id) + 1);
                if (depthGuard.get(id) > 10) {
                    return "";
                }
            } else {
                depthGuard.put(id, 1);
            }
        }

        // If the object has a _output function, then try and call that
        ZPEVariable outputVariable = getOwnOrStaticPropertyVariable("_output");

        // The lookup includes static native methods, so a subclass can supply _output natively.
        if (outputVariable != null) {

            ZPEType outputValue = outputVariable.getValue();

            if (outputValue instanceof ZPEObjectNativeMethod) {
                ZPEObjectNativeMethod output = (ZPEObjectNativeMethod) outputValue;

                try {
                    // The native method runs with an empty argument node, and its result is read
                    // from returnValue.
                    runNativeMethod(output, new IAST());
                    return returnValue.toString();
                } catch (ExitHalt e) {
                    // ExitHalt gives empty output, while a breakpoint or interpreter error gives a
                    // fixed placeholder string.
                    return "";
                } catch (BreakPointHalt | ZPEException e) {
                    return "<Unable to evaluate object>";
                }
            } else if (outputValue instanceof ZPEFunction) {
                ZPEFunction output = (ZPEFunction) outputValue;
                // The stored function's parent is pointed at this object before it runs, so its
                // body resolves members here.
                output.parent = this;
                try {
                    return output.run().toString();
                } catch (ExitHalt | BreakPointHalt e) {
                    return "";
                } catch (ZPERuntimeException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // If there is no _output function, return the data that is contained in the object
        StringBuilder values = new StringBuilder();
        // The fallback lists member names, not values, in HashMap order; for example, id Point
        // with accessible x and y gives "Point => {x, y}" or "Point => {y, x}".
        for (Map.Entry<String, ZPEVariable> f : properties.entrySet()) {
            if (f.getValue() != null && (f.getValue().scope == ZPEVariable.ACCESSIBLE || anonymous)) {
                if (!values.toString().isEmpty()) {
                    values.append(", ");
                }

                values.append(f.getKey());
            }
        }
        // Static methods shadowed by an own member of the same name are not listed twice.
        for (Map.Entry<String, ZPEVariable> f : getStaticNativeMethods().entrySet()) {
            if (!properties.containsKey(f.getKey()) && f.getValue().scope == ZPEVariable.ACCESSIBLE) {
                if (!values.toString().isEmpty()) {
                    values.append(", ");
                }
                values.append(f.getKey());
            }
        }

        return id + " => {" + values + "}";
    }

    /**
     * Puts one bracketed name per line between parentheses, with platform line separators. For
     * Point with x and y the lines are Point, (, [x], [y] and ). With no visible members, a blank
     * line sits between the parentheses.
     */
    public String printBeautified() {
        String[] visibleProperties = getProperties();

        StringBuilder values = new StringBuilder();
        for (int i = 0; i < visibleProperties.length; i++) {
            values.append("  [").append(visibleProperties[i]).append("]");
            if (i + 1 != visibleProperties.length) {
                values.append(System.lineSeparator());
            }
        }

        return id + System.lineSeparator() + "(" + System.lineSeparator() + values + System.lineSeparator() + ")";
    }

    /**
     * Gets the runtime
     *
     * @return the runtime
     */
    protected ZPERuntimeEnvironment getRuntime() {
        return ownerRuntime;
    }

    /**
     * resolveInnerValue calls this to move an object reached through a pointer into the runtime of
     * the object that reached it.
     */
    public void setRuntime(ZPERuntimeEnvironment runtime) {
        this.ownerRuntime = runtime;
    }

    /**
     * Gets the id of this object
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Tells whether this object wraps a native handle, whose properties are read through
     * getVariable and written through setProperty rather than from the local slots.
     *
     * @return true for a native wrapper
     */
    public boolean isNativeWrapper() {
        // Subclasses that return true make resolveInnerValue read accessible members through
        // getVariable and setInnerValue write them through setProperty, so the native handle stays
        // authoritative.
        return false;
    }

    /**
     * Determines whether this object is of the requested type or a nominal subtype of it.
     *
     * @param requestedType
     * @return true if the object is an instance of the type
     */
    public boolean isInstanceOf(String requestedType) {
        // An exact id match is enough. Any other name is decided by the runtime's nominal type
        // table, and without a runtime the answer is false.
        if (requestedType == null) {
            return false;
        }
        if (requestedType.equals(id)) {
            return true;
        }
        return ownerRuntime != null && ownerRuntime.isNominalSubtype(id, requestedType);
    }

    /**
     * Records this id as a nominal child of the parent type's id. No runtime or no parent makes
     * this a no-op.
     */
    void inheritTypeHierarchy(ZPEObject parentType) {
        if (parentType == null) {
            return;
        }
        if (ownerRuntime != null) {
            ownerRuntime.registerNominalType(id, parentType.getId());
        }
    }

    /**
     * Sets the id of this object
     *
     * @param i the id
     */
    public void setId(String i) {
        // Changing the id also changes which member construct treats as the fallback constructor,
        // and whether undeclared members are accepted.
        id = i;
    }

    /**
     * Deletes a property from the object
     *
     * @param key the key of the property
     */
    public void removeProperty(String key) {
        // First, see if the property is in the objects properties
        ZPEVariable removed = properties.remove(key);
        // Dropping the shape here is required: slots built earlier would still hand out the
        // removed variable.
        if (removed != null) {
            invalidatePropertyShape();
            removed.destroy();
            return;
        }

        // Static native names cannot be removed. The request is ignored, and neither the parent
        // nor the globals are touched.
        if (getStaticNativeMethods().containsKey(key)) {
            return;
        }

        // A name not held here is removed from the parent if the parent has it. Otherwise it is
        // removed from the runtime's globals, which requires a non-null runtime.
        if (parent != null && parent.hasVariable(key)) {
            parent.removeProperty(key);
        } else {
            // If this fails, see if it is a global variable
            if (ownerRuntime.globalVariableExists(key)) {
                ownerRuntime.removeGlobalVariable(key);
            }
        }
    }

    /**
     * An empty id or the anonymous flag lets any name in; otherwise only names already present are
     * replaced. inherit relies on this rule when it copies a parent structure's members.
     */
    void pushProperty(String name, ZPEVariable variable) throws ZPERuntimeException {
        if (!id.isEmpty() && !properties.containsKey(name) && !anonymous) {
            // Named, non-anonymous objects only accept properties they already declare.
            return;
        }

        putPropertyVariable(name, variable);
    }

    /**
     * Every insertion into properties in this class goes through here. Putting back the very same
     * variable instance keeps the shape cache, while a new key or a different instance clears it.
     * Changing a value with setValue never needs invalidation, because slots hold variables, not
     * values.
     */
    void putPropertyVariable(String name, ZPEVariable variable) {
        ZPEVariable previous = properties.put(name, variable);
        if (previous != variable) {
            invalidatePropertyShape();
        }
    }

    /**
     * Both fields are cleared together; ensurePropertyShape only tests propertyShape and then
     * trusts propertySlots.
     */
    private void invalidatePropertyShape() {
        propertyShape = null;
        propertySlots = null;
    }

    /**
     * Returns the cached shape or rebuilds it together with the slot array.
     */
    private PropertyShape ensurePropertyShape() {
        PropertyShape shape = propertyShape;
        if (shape != null) {
            return shape;
        }

        // Sorting makes the key depend only on the set of names. Objects that gained x and y in
        // different orders share one shape, with x at slot 0 and y at slot 1.
        ArrayList<String> names = new ArrayList<>(properties.keySet());
        Collections.sort(names);
        // The immutable copy keeps the map key's hash stable after the local list is discarded.
        List<String> key = List.copyOf(names);
        // Anonymous objects get a fresh shape on every rebuild, so a node cache taken from one of
        // them never matches a later shape.
        shape = anonymous ? new PropertyShape(key)
                : SHARED_PROPERTY_SHAPES.computeIfAbsent(key, PropertyShape::new);

        // Slots are filled from the current map. They stay correct until the next put of a
        // different variable or a removal invalidates them.
        ZPEVariable[] slots = new ZPEVariable[shape.names.size()];
        for (int index = 0; index < shape.names.size(); index++) {
            slots[index] = properties.get(shape.names.get(index));
        }
        propertySlots = slots;
        propertyShape = shape;
        return shape;
    }

    /**
     * Resolves a member by name, using the slot index cached on the AST node when the object's
     * shape matches.
     */
    private ZPEVariable resolvePropertyVariable(IAST node, String name) {
        Map<String, ZPEVariable> staticMethods = getStaticNativeMethods();
        // Classes with static native methods skip the node cache entirely: an own member first,
        // then a static method.
        if (staticMethods != NO_STATIC_NATIVE_METHODS) {
            ZPEVariable instanceProperty = properties.get(name);
            if (instanceProperty != null) {
                return instanceProperty;
            }
            ZPEVariable staticMethod = staticMethods.get(name);
            if (staticMethod != null) {
                return staticMethod;
            }
        }

        // Without a node, or once a node has been disabled, a plain map lookup is used.
        if (node == null || node.propertyAccessCacheDisabled) {
            return properties.get(name);
        }

        PropertyShape shape = ensurePropertyShape();
        IAST.PropertyAccessCache cached = node == null ? null : node.propertyAccessCache;
        // Hit: the same shape instance means the cached slot is still right, and slot -1 records a
        // known miss.
        if (cached != null && cached.shape == shape) {
            return cached.slot < 0 ? null : propertySlots[cached.slot];
        }

        int slot = shape.getSlot(name);
        ZPEVariable variable = slot < 0 ? null : propertySlots[slot];
        // A node that has seen two different shapes is disabled for good. For example, node p.x
        // first caches slot 0 on an object with names {x, y}, and every object sharing that shape
        // reuses it. When the node meets an object with {x, y, z}, it switches to map lookups.
        if (cached != null && cached.shape != shape) {
            node.propertyAccessCache = null;
            node.propertyAccessCacheDisabled = true;
        } else {
            // First use of this node records the shape and slot, a miss included.
            node.propertyAccessCache = new IAST.PropertyAccessCache(shape, slot);
        }
        return variable;
    }

    /**
     * Gets all public properties.
     *
     * @return the public properties
     */
    public String[] getProperties() {
        // Collects accessible own members in HashMap order, then accessible static methods not
        // shadowed by an own member.
        ArrayList<String> props = new ArrayList<String>();

        for (Map.Entry<String, ZPEVariable> e : properties.entrySet()) {
            ZPEVariable v = e.getValue();
            if (v.scope == ZPEVariable.ACCESSIBLE) {
                props.add(e.getKey());
            }
        }

        for (Map.Entry<String, ZPEVariable> e : getStaticNativeMethods().entrySet()) {
            if (!properties.containsKey(e.getKey()) && e.getValue().scope == ZPEVariable.ACCESSIBLE) {
                props.add(e.getKey());
            }
        }

        return props.toArray(new String[props.size()]);

    }

    /**
     * Determines if this object is empty or not.
     *
     * @return empty state
     */
    public boolean isEmpty() {
        // An object counts as non-empty while its class supplies static native methods, even with
        // no own members.
        return properties.isEmpty() && getStaticNativeMethods().isEmpty();
    }

    /**
     * Sets the property of this object to a variable.
     *
     * @param name the name of the variable
     * @param value
     * @throws ZPERuntimeException
     */
    @Override
    public void setProperty(String name, ZPEType value) throws ZPERuntimeException {
        // An empty name is ignored without error.
        if (name.isEmpty()) {
            return;
        }

        // An existing member keeps its scope and variable instance, so cached slots remain valid.
        ZPEVariable v = properties.get(name);
        if (v != null) {
            v.setValue(value);
            return;
        } else {
            // Assigning to a static method's name creates an own member with that method's scope,
            // which shadows the static entry from then on.
            ZPEVariable staticMethod = getStaticNativeMethods().get(name);
            if (staticMethod != null) {
                putPropertyVariable(name, createGeneralVariable(name, value, staticMethod.scope, this, (byte) 118));
                return;
            }
        }

        // Unknown names are dropped silently on a named object that is not anonymous.
        if (!id.isEmpty() && !anonymous) {
            // Named, non-anonymous objects only accept properties they already declare.
            return;
        }

        // A member created here gets scope 0 and type byte 118.
        putPropertyVariable(name, createGeneralVariable(name, value, 0, this, (byte) 118));

    }

    /**
     * Differs from the two-argument form in three ways: an empty name is not skipped, the
     * anonymous flag does not exempt a named object, and a new member takes this object's scope
     * field and the caller's type byte.
     */
    @Override
    public void setProperty(String name, ZPEType value, byte type) throws ZPERuntimeException {
        ZPEVariable v = properties.get(name);
        if (v != null) {
            v.setValue(value);
            return;
        } else {
            ZPEVariable staticMethod = getStaticNativeMethods().get(name);
            if (staticMethod != null) {
                putPropertyVariable(name, createGeneralVariable(name, value, staticMethod.scope, this, type));
                return;
            }
        }

        if (!id.isEmpty()) {
            // Named objects only accept properties they already declare.
            return;
        }

        putPropertyVariable(name, createGeneralVariable(name, value, scope, this, type));
    }

    /**
     * The only overload that changes an existing member's scope, replacing it with modifier.
     * setInnerValue uses it with ACCESSIBLE for members it cannot find.
     */
    public void setProperty(String name, ZPEType value, byte modifier, byte type) throws ZPERuntimeException {
        ZPEVariable v = properties.get(name);
        if (v != null) {
            v.setValue(value);
            v.scope = modifier;
            return;
        } else if (getStaticNativeMethods().containsKey(name)) {
            putPropertyVariable(name, createGeneralVariable(name, value, modifier, this, type));
            return;
        }

        if (!id.isEmpty() && !anonymous) {
            // Named, non-anonymous objects only accept properties they already declare.
            return;
        }

        putPropertyVariable(name, createGeneralVariable(name, value, modifier, this, type));
    }

    /**
     * Gets a data value for a specified property.
     *
     * @param name the property
     * @return the value as a ZPEType
     */
    @Override
    public ZPEType getVariable(String name) {
        // Searches own and static members, then the parent, then the runtime's globals, and
        // finally returns ZPE.UNDEFINED. Scope is not checked at any step. Reaching the globals
        // requires a non-null runtime.
        ZPEVariable v = getOwnOrStaticPropertyVariable(name);
        if (v != null) {
            return v.getValue();
        }

        if (parent != null) {
            return parent.getVariable(name);
        }

        // If this fails, see if it is a global variable
        if (ownerRuntime.globalVariableExists(name)) {
            return ownerRuntime.getGlobalVariable(name);
        }

        return ZPE.UNDEFINED;
    }

    /**
     * Confirms if an object contains a name
     *
     * @param key the name to confirm
     * @return true if the property exists otherwise false
     */
    @Override
    public boolean hasVariable(String key) {
        // Looks only at own and static members, never at the parent or the globals.
        return properties.containsKey(key) || getStaticNativeMethods().containsKey(key);
    }

    /**
     * Runs the constructor, which is either _construct or, failing that, a member named like the
     * id. For example, a Point object may use a function Point. With neither present, nothing runs
     * and hasBeenConstructed stays false.
     */
    void construct(IAST paramsAST) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEVariable vfn = getOwnOrStaticPropertyVariable("_construct");

        if (vfn == null) {
            vfn = getOwnOrStaticPropertyVariable(id);
        }

        if (vfn != null) {
            Object obj = vfn.getValue();

            if (obj instanceof ZPEFunction) {
                ZPEFunction fun = (ZPEFunction) obj;

                // Arguments are evaluated before their count is checked. More arguments than
                // parameters throws ArgumentException, while fewer are allowed.
                ZPEType[] parameters = ownerRuntime.generateArguments(paramsAST);

                if (parameters.length > fun.parameterNames.size()) {
                    throw new ArgumentException("Generate structure", "" + fun.parameterNames.size());
                }

                // Parent and runtime are set on the stored function itself, not on a separate
                // invocation.
                fun.parent = this;
                fun.ownerRuntime = ownerRuntime;
                fun.invoke(parameters);
            } else if (obj instanceof ZPEObjectNativeMethod) {
                ZPEObjectNativeMethod fun = (ZPEObjectNativeMethod) obj;
                // runNativeMethod pairs arguments positionally with parameter names and drops any
                // extras.
                runNativeMethod(fun, paramsAST);
            } else {
                throw new IncorrectDataTypeException("function", "object constructor");
            }

            hasBeenConstructed = true;
        }

    }

    /**
     * Looks up the structure for id, records it as the nominal parent, and then copies over each
     * of its members this object lacks. pushProperty's acceptance rule applies to each copy.
     * Copied entries are the parent structure's own ZPEVariable instances.
     */
    void inherit(String id, ZPEFunction caller) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEObject o = getStructure(id, caller);
        inheritTypeHierarchy(o);

        for (String key : o.properties.keySet()) {
            if (!properties.containsKey(key)) {
                pushProperty(key, o.properties.get(key));
            }
        }
    }

    ZPEBoolean serialise(String filename) throws ZPERuntimeException {
        // Below permission level 4 nothing is written, and false is returned.
        if (ownerRuntime.getPermissionLevel() < 4) {
            return new ZPEBoolean(false);
        }

        try {
            ZPEStorage.save(filename, this);
            return ZPEBoolean.TRUE();
        } catch (IOException e) {
            // An IOException surfaces as an interpreter error carrying the original message.
            throw new ZPERuntimeException("Problem serialising object: " + e.getMessage());
        }
    }

    /**
     * Gets the definition of this instruction
     *
     * @return the definition
     */
    public ZPEString getDefinition() {
        return new ZPEString(id);
    }

    /**
     * Assigns to a chained target such as a.b.c. Each segment before the last must resolve to a
     * ZPEObject, first from own members and then through getVariable, and the call recurses on it.
     * The final segment is written here.
     */
    ZPEObject setInnerValue(IAST p, ZPEType value, ZPEFunction fun) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {

        if (p.next != null) {

            ZPEVariable valueVariable = properties.get(p.id);
            Object ret = valueVariable != null ? valueVariable.getValue() : getVariable(p.id);
            if (ret instanceof ZPEObject) {
                ZPEObject obj = (ZPEObject) ret;
                obj.setInnerValue(p.next, value, fun);
            } else {
                throw new IncorrectDataTypeException("object or structure", "pointer value");
            }
        } else {
            String id = p.id;

            ZPEType o;
            // For an element target such as a[i], the member name comes from the left node, and
            // the index is evaluated in this object's context. setIndex returns the updated
            // container, which is then stored back into the member.
            if (p.type == IAST.ARRAY_VALUE) {
                assert p.left != null;
                id = p.left.id;
                ZPEVariable currentVariable = properties.get(id);
                ZPEType get = currentVariable != null ? currentVariable.getValue() : getVariable(id);

                ZPEType index = ownerRuntime.evaluateExpression((IAST) p.value, this);
                o = ZPERuntimeEnvironment.setIndex(get, index, value);
            } else {
                o = value;
            }

            ZPEVariable v = properties.get(id);

            // fun is dereferenced only for protected or private targets. A denied write is an
            // error, as a denied read is, and leaves the value unchanged.
            if (v != null) {
                // Private targets pass the same isDescendantOf test as protected ones. A denial
                // only prints an error and leaves the value unchanged.
                byte scope = v.scope;
                boolean access = false;

                if (scope == ZPEVariable.ACCESSIBLE) {
                    access = true;
                } else if (scope == ZPEVariable.PROTECTED) {
                    if (fun.isDescendantOf(this)) {
                        access = true;
                    } else {
                        ZPE.printError("The variable $" + id + " is protected and cannot be accessed.");
                    }
                } else if (scope == ZPEVariable.PRIVATE && fun.isDescendantOf(this)) {
                    access = true;
                } else {
                    // A private denial also clears returnValue.
                    returnValue = null;
                    ZPE.printError("The variable $" + id + " is private and cannot be accessed.");
                }

                if (access) {
                    if (isNativeWrapper()) {
                        setProperty(id, o);
                    } else {
                        v.setValue(o);
                    }
                }
            } else {
                // A missing member is created as accessible through the four-argument setProperty,
                // which still ignores it on a named object that is not anonymous.
                setProperty(id, o, ZPEVariable.ACCESSIBLE, (byte) 118);
            }

        }
        // Returns this object whatever the chain depth, not the object that received the write.
        return this;
    }

    /**
     * Returns null when no call has stored a result yet.
     */
    ZPEType getReturnValue() {
        return returnValue != null ? returnValue : null;
    }

    /**
     * A missing member throws. A private member requested by a function whose parent is not this
     * object throws when it is a private function and otherwise yields null.
     */
    private Object getVariableCheck(IAST p, String id, ZPEFunction fun) {
        // Uses the node's slot cache. A member that exists but is not private is returned whatever
        // its scope. Protected functions are checked later by the caller for direct calls.
        ZPEVariable valueVariable = resolvePropertyVariable(p, id);
        if (valueVariable == null) {
            // A null or empty id is reported as <unnamed>.
            String propertyName = id == null || id.isEmpty() ? "<unnamed>" : "`" + id + "`";
            throw new ZPERuntimeException("The inner property " + propertyName + " of " + this.id + " does not exist.");
        }

        if (fun.parent != this) {
            if (valueVariable.scope == ZPEVariable.PRIVATE) {
                if (valueVariable.getValue() instanceof ZPEFunction) {
                    canAccessFunction((ZPEFunction) valueVariable.getValue(), fun);
                }
                return null;
            }
        }

        return valueVariable.getValue();
    }

    /**
     * Returns true or throws, and never returns false. A private function is allowed only when the
     * caller's parent is this object, and a protected one when the caller descends from it. For a
     * denied _construct the message names the object instead of the function.
     */
    private boolean canAccessFunction(ZPEFunction fun, ZPEFunction caller) throws ZPERuntimeException {
        if (fun.scope == ZPEVariable.PRIVATE) {
            if (caller.parent == this) {
                return true;
            }
            if (fun.name.equals("_construct")) {
                throw new ZPERuntimeException("The constructor for the object " + id + " is private and cannot be accessed.");
            }
            throw new ZPERuntimeException("The function " + fun.name + " is private and cannot be accessed.");
        }
        if (fun.scope == ZPEVariable.PROTECTED) {
            if (!caller.isDescendantOf(this)) {
                if (fun.name.equals("_construct")) {
                    throw new ZPERuntimeException("The constructor for the object " + id + " is protected and cannot be accessed.");
                }
                throw new ZPERuntimeException("The function " + fun.name + " is protected and cannot be accessed.");
            }
        }
        return true;
    }

    /**
     * Walks all but the final segment through own members only, without parent or globals. The
     * final segment is fully resolved, so a call segment actually runs and returnValue may change.
     * Any exception or a null result counts as absent.
     */
    public boolean hasInnerValue(IAST p, ZPEFunction fun) {
        if (p.next != null) {
            ZPEVariable v = properties.get(p.id);

            if (v == null) {
                return false;
            }

            ZPEType r = v.getValue();

            if (r instanceof ZPEObject) {
                ZPEObject o = (ZPEObject) r;
                return o.hasInnerValue(p.next, fun);
            } else {
                return false;
            }
        }

        try {
            return resolveInnerValue(p, fun) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The result is left in returnValue for getReturnValue, and this object is returned.
     */
    public ZPEObject getInnerValue(IAST p, ZPEFunction fun) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        returnValue = resolveInnerValue(p, fun);
        return this;
    }

    /**
     * Resolves a member, call or element access described by node p, applying scope checks and
     * then following p.next. Most paths leave the result in returnValue as well as returning it.
     */
    ZPEType resolveInnerValue(IAST p, ZPEFunction fun) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        byte type = p.type;

        String id = p.id;

        ///////////////////////////////////////////////////////////////////////
        if (type == IAST.POINTER) {

            // The middle node is resolved on this object and must yield an object. That object
            // adopts this runtime, and then resolves the value node.
            ZPEType left = resolveInnerValue(p.middle, fun);
            if (!(left instanceof ZPEObject)) {
                throw new IncorrectDataTypeException("object or structure", "pointer evaluation");
            }
            ZPEObject leftObj = ((ZPEObject) left);

            if (leftObj.ownerRuntime != ownerRuntime) {
                leftObj.setRuntime(ownerRuntime);
            }

            return leftObj.resolveInnerValue((IAST) p.value, fun);

        } else {
            ///////////////////////////////////////////////////////////////////////
            if (p.next == null && type != IAST.FUNCTION_CALL && type != IAST.STATIC_FUNCTION_CALL && type != IAST.ARRAY_VALUE) {
                // Fast path for a plain accessible member with no further chain. It returns
                // without touching returnValue, while non-accessible members fall through to the
                // checked path below.
                ZPEVariable variable = resolvePropertyVariable(p, id);
                if (variable != null && variable.scope == ZPEVariable.ACCESSIBLE) {
                    return isNativeWrapper() ? getVariable(id) : variable.getValue();
                }
            }
            ///////////////////////////////////////////////////////////////////////
            if (type == IAST.FUNCTION_CALL || type == IAST.STATIC_FUNCTION_CALL) {
                if (type == IAST.FUNCTION_CALL) {
                    // These built-in names are checked before own members, so a member called
                    // inherit, serialise, get_definition, get_properties or has_function is not
                    // reachable by a direct call. inherit, serialise and has_function use the
                    // string form of the first argument.
                    if ("inherit".equals(id)) {
                        ZPEType[] parameters = ownerRuntime.generateArguments((IAST) p.value);
                        inherit(parameters[0].toString(), fun);
                        returnValue = ZPE.UNDEFINED;
                        return returnValue;
                    }
                    if ("serialise".equals(id)) {
                        ZPEType[] parameters = ownerRuntime.generateArguments((IAST) p.value);
                        returnValue = serialise(parameters[0].toString());
                        return returnValue;
                    } else if ("get_definition".equals(id)) {
                        returnValue = getDefinition();
                        return returnValue;
                    } else if ("get_properties".equals(id)) {
                        ZPEList list = new ZPEList();
                        for (String element : getProperties()) {
                            list.add(element);
                        }
                        returnValue = list;
                        return returnValue;
                    } else if ("has_function".equals(id)) {
                        ZPEType[] parameters = ownerRuntime.generateArguments((IAST) p.value);
                        ZPEVariable functionVariable = properties.get(parameters[0].toString());
                        if (functionVariable != null && functionVariable.getValue() instanceof ZPEFunction) {
                            // has_function checks only own members. A private or protected
                            // function the caller may not use makes canAccessFunction throw
                            // instead of yielding false.
                            returnValue = new ZPEBoolean(canAccessFunction((ZPEFunction) functionVariable.getValue(), fun));
                        } else {
                            returnValue = new ZPEBoolean(false);
                        }
                        return returnValue;
                    } else if ("_construct".equals(id) && hasBeenConstructed) {
                        ZPE.printWarning("The object " + this.id + " has already been constructed.");
                        returnValue = null;
                        return returnValue;
                    }
                }

                // Static calls look the member up by the left node's id. A private member seen
                // from outside that is not a private function yields null here and ends in the
                // type error below.
                Object reference = type == IAST.STATIC_FUNCTION_CALL ? getVariableCheck(p.left, p.left.id, fun) : getVariableCheck(p, id, fun);

                if (reference instanceof ZPEFunction) {
                    ZPEFunction f = (ZPEFunction) reference;

                    boolean allowed = true;
                    // Only direct, non-public method calls are checked for access.
                    if (type == IAST.FUNCTION_CALL && f.scope != ZPEVariable.ACCESSIBLE) {
                        allowed = canAccessFunction(f, fun);
                    }

                    if (allowed) {
                        ZPEType[] parameters = ownerRuntime.generateArguments((IAST) p.value);

                        // Parameters are bound on a fresh invocation rather than on the stored
                        // function. Extra arguments are ignored, and missing ones stay unset.
                        ZPEFunction invocation = f.createInvocation();
                        invocation.parent = this;

                        int argc = Math.min(parameters.length, invocation.parameterNames.size());
                        for (int j = 0; j < argc; j++) {
                            invocation.setParameter(j, parameters[j]);
                        }

                        ZPEType o = invocation.run();
                        // When the left node is an element access, the call's result is indexed
                        // with an index evaluated in the current function's context. A type error
                        // only warns and keeps the unindexed result.
                        if (p.left != null && p.left.type == IAST.ARRAY_VALUE) {
                            ZPEType index = ownerRuntime.evaluateExpression((IAST) p.left.value, ownerRuntime.getCurrentFunction());
                            try {
                                o = ZPERuntimeEnvironment.getIndex(o, index);
                            } catch (UnacceptableTypeException e) {
                                ZPE.printWarning(e.getMessage(), e.getMessage(), e.getStackTrace());
                            }
                        }
                        returnValue = o;
                    }

                } else if (reference instanceof ZPEObjectNativeMethod) {
                    ZPEObjectNativeMethod f = (ZPEObjectNativeMethod) reference;
                    runNativeMethod(f, (IAST) p.value);
                } else {
                    throw new IncorrectDataTypeException("object", "pointer evaluation");
                }
                ///////////////////////////////////////////////////////////////////////
            } else if (type == IAST.ARRAY_VALUE) {
                // The index is evaluated before the left side.
                ZPEType index = ownerRuntime.evaluateExpression((IAST) p.value, this);

                if (p.left.type == IAST.FUNCTION_CALL) {
                    returnValue = resolveInnerValue(p.left, fun);
                    returnValue = ZPERuntimeEnvironment.getIndex(returnValue, index);
                    return returnValue;
                } else if (p.left.type == IAST.IDENTIFIER) {
                    ZPEVariable leftVariable = resolvePropertyVariable(p.left, p.left.id);
                    // Handles x[i] where x names an accessible native method: the method runs with
                    // no arguments, and its result is indexed.
                    if (leftVariable != null && leftVariable.scope == ZPEVariable.ACCESSIBLE && leftVariable.getValue() instanceof ZPEObjectNativeMethod) {
                        runNativeMethod((ZPEObjectNativeMethod) leftVariable.getValue(), new IAST());
                        returnValue = ZPERuntimeEnvironment.getIndex(returnValue, index);
                        return returnValue;
                    }
                }
                // Any other left side is evaluated as an expression in this object's context. A
                // type error prints a message and leaves returnValue holding whatever it held
                // before.
                try {
                    ZPEType get = ownerRuntime.evaluateExpression(p.left, this);
                    returnValue = ZPERuntimeEnvironment.getIndex(get, index);
                } catch (UnacceptableTypeException e) {
                    ZPE.printError(e.getMessage());
                }
            } else { ///////////////////////////////////////////////////////////////////////
                ZPEVariable variable = resolvePropertyVariable(p, id);
                if (variable == null) {
                    throw new ZPERuntimeException(id + " is not a property of " + this.id + ".");
                }

                byte scope = variable.scope;

                ///////////////////////////////////////////////////////////////////////
                boolean access = false;

                // Protected members are readable by any descendant function, but private members
                // only by a function whose parent is exactly this object.
                if (scope == ZPEVariable.ACCESSIBLE) {
                    access = true;
                } else if (scope == ZPEVariable.PROTECTED) {
                    // Protected members are readable only by a function running on this object.
                    // Private members are readable only by a function whose parent is this object.
                    // A denied read prints an error and yields UNDEFINED.
                    if (fun.isDescendantOf(this)) {
                        access = true;
                    } else {
                        returnValue = ZPE.UNDEFINED;
                        ZPE.printError("The variable $" + id + " is protected and cannot be accessed.");
                    }
                } else if (scope == ZPEVariable.PRIVATE && fun.parent == this) {
                    access = true;
                } else {
                    returnValue = ZPE.UNDEFINED;
                    ZPE.printError("The variable $" + id + " is private and cannot be accessed.");
                }

                ///////////////////////////////////////////////////////////////////////
                if (access) {
                    ZPEType o = isNativeWrapper() ? getVariable(id) : variable.getValue();
                    if (type == IAST.ARRAY_VALUE) {
                        ZPEType index = ownerRuntime.evaluateExpression((IAST) p.value, this);
                        try {
                            o = ZPERuntimeEnvironment.getIndex(o, index);
                        } catch (UnacceptableTypeException e) {
                            ZPE.printError(e.getMessage());
                            o = null;
                        }
                    }
                    returnValue = o;
                }
            }
        }
        // Continues a chain such as a.b.c on the object just produced. A null or non-object
        // result, including UNDEFINED from a denied read, raises a type error.
        if (p.next != null) {
            Object o1 = returnValue;
            if (o1 instanceof ZPEObject) {
                returnValue = ((ZPEObject) o1).resolveInnerValue(p.next, fun);
                return returnValue;
            } else {
                throw new IncorrectDataTypeException("object or structure", "pointer evaluation");
            }

        }

        return returnValue;
    }

    /**
     * Runs a parent implementation of the method named by p on this object. The search starts at
     * the nominal parent of the structure that declared the running method, not at this object's
     * id. For example, in C extends B extends A, super.f() inside a method of C checks B and then
     * A.
     */
    ZPEType resolveSuperInnerValue(IAST p, ZPEFunction fun) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (fun == null || fun.declaringStructure == null) {
            throw new ZPERuntimeException("super can only be used inside a structure method.");
        }
        if (p == null || (p.type != IAST.FUNCTION_CALL && p.type != IAST.STATIC_FUNCTION_CALL)) {
            throw new ZPERuntimeException("super must be followed by a method call.");
        }

        String parentType = ownerRuntime.getNominalParent(fun.declaringStructure);
        while (parentType != null) {
            AbstractStructure parentStructure = getAbstractStructure(parentType);
            if (parentStructure != null) {
                ZPEFunction parentMethod = parentStructure.getInstanceMethodTemplates(ownerRuntime).get(p.id);
                if (parentMethod != null) {
                    // The first ancestor defining the name decides the outcome: a private
                    // definition there throws instead of searching further up.
                    if (parentMethod.scope == ZPEVariable.PRIVATE) {
                        throw new ZPERuntimeException("The parent function " + p.id + " is private and cannot be accessed.");
                    }
                    ZPEType[] parameters = ownerRuntime.generateArguments((IAST) p.value);
                    ZPEFunction invocation = parentMethod.createInvocation();
                    invocation.parent = this;
                    int argc = Math.min(parameters.length, invocation.parameterNames.size());
                    for (int j = 0; j < argc; j++) {
                        invocation.setParameter(j, parameters[j]);
                    }
                    returnValue = invocation.run();
                    return returnValue;
                }
            }
            parentType = ownerRuntime.getNominalParent(parentType);
        }
        throw new ZPERuntimeException("No parent implementation of " + p.id + " exists for " + fun.declaringStructure + ".");
    }

    /**
     * Returns the raw variable without any scope check, from own or static members only.
     */
    @Override
    public ZPEVariable getRawVariable(String name) {
        return getOwnOrStaticPropertyVariable(name);
    }

    /**
     * Own functions come first; then the search continues up through a parent function or object.
     * Any other kind of parent ends the search with null.
     */
    public ZPEFunction getFunction(String id) {
        ZPEVariable v = properties.get(id);
        if (v != null && v.value instanceof ZPEFunction) {
            return (ZPEFunction) v.value;
        } else if (parent instanceof ZPEFunction) {
            return ((ZPEFunction) parent).getFunction(id);
        } else if (parent instanceof ZPEObject) {
            return ((ZPEObject) parent).getFunction(id);
        }
        return null;
    }

    @Override
    public ZPEPropertyWrapper getParent() {
        return parent;
    }

    /**
     * Adds a property by name to the object and initialises it with undefined.
     *
     * @param name the property
     * @throws ZPERuntimeException
     */
    public void addPropertyByName(String name) throws ZPERuntimeException {
        // Replaces any existing member of that name with a fresh accessible variable holding
        // Undefined.
        putPropertyVariable(name, new ZPEVariable(name, Undefined.getInstance(), ZPEVariable.ACCESSIBLE, this, (byte) 118));
    }

    /**
     * Runs a native method.
     *
     * @param fun
     * @throws InternalException
     * @throws ZPEException
     * @throws BreakPointHalt
     * @throws ZPERuntimeException
     */
    private void runNativeMethod(ZPEObjectNativeMethod fun, IAST p) throws ZPEException,
            ExitHalt, BreakPointHalt, InternalException {
        // Arguments are evaluated before the permission check, so their side effects happen even
        // when the call is refused. They pair positionally with parameter names; for example,
        // names [a, b] with one argument give {a=1}, and b is absent from the map.
        ZPEType[] parameters = ownerRuntime.generateArguments(p);
        String[] names = fun.getParameterNames();
        int count = Math.min(parameters.length, names.length);
        HashMap<String, ZPEType> parameterMap = new HashMap<String, ZPEType>(Math.max(4, count + (count >> 1)));
        for (int i = 0; i < count; i++) {
            parameterMap.put(names[i], parameters[i]);
        }

        if (ownerRuntime.getPermissionLevel() >= fun.getRequiredPermissionLevel()) {
            returnValue = fun.run(parameterMap, this);
            StringBuilder returnTypesDebug = new StringBuilder();
            boolean foundReturnType = false;

            for (byte rt : fun.returnTypes()) {
                if (returnTypesDebug.length() > 0) {
                    returnTypesDebug.append(" | ");
                }

                returnTypesDebug.append(ZPEHelperFunctions.typeByteToString(rt));

                if (ZPEHelperFunctions.checkType(returnValue, rt)) {
                    foundReturnType = true;
                    break;
                }
            }
        } else {
            // A refused call warns, sets returnValue to UNDEFINED and does not throw.
            ZPE.printWarning("Function " + fun.getName() + " requires a permission level of " + fun.getRequiredPermissionLevel() + " and cannot be run.");
            returnValue = ZPE.UNDEFINED;
        }
    }

    /**
     * Collects accessible own member names only; static native methods are not included.
     */
    private ArrayList<String> getPrivateProperties() {
        ArrayList<String> list = new ArrayList<String>();

        for (Map.Entry<String, ZPEVariable> e : properties.entrySet()) {
            if (e.getValue().scope == ZPEVariable.ACCESSIBLE) {
                list.add(e.getKey());
            }
        }

        return list;
    }

    @Override
    public Iterator<String> iterator() {
        // Iterates over a snapshot list, so changing members during iteration does not disturb it.
        return getPrivateProperties().iterator();
    }

    /**
     * Immutable after construction and shared through SHARED_PROPERTY_SHAPES. slots maps each name
     * to its index in names.
     */
    static final class PropertyShape {
        final List<String> names;
        final Map<String, Integer> slots;

        PropertyShape(List<String> names) {
            this.names = names;
            HashMap<String, Integer> resolvedSlots = new HashMap<String, Integer>(Math.max(4, names.size() + (names.size() >> 1)));
            for (int i = 0; i < names.size(); i++) {
                resolvedSlots.put(names.get(i), i);
            }
            this.slots = resolvedSlots;
        }

        /**
         * Returns -1 for a name outside the shape, which resolvePropertyVariable caches as a known
         * miss.
         */
        int getSlot(String name) {
            Integer slot = slots.get(name);
            return slot == null ? -1 : slot;
        }
    }

}
