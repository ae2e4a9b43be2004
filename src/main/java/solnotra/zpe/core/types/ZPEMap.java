/*
 * Wraps a HashMap of interpreter values as a script-level map that also satisfies java.util.Map,
 * with optional key and value type descriptors checked on each put. Copies made by copyOfMe share
 * the backing HashMap and both sides are flagged shared, so the first mutating call on either side
 * goes through ensureValuesWritable and works on a private copy. Script calls arrive at runNative,
 * which looks the called name up in a static table and runs one of the nested command handlers
 * with this map as owner, storing the outcome in returnValue. The query handlers run a supplied
 * expression on each key and value pair and build a new map or list.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEArrowExpression;
import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.ZPETypeDescriptor;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEIndexableElement;
import solnotra.zpe.core.interfaces.ZPEReferenceMethod;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A standard map. This is an implementation of the hash map as supported by most languages.
 */
public class ZPEMap extends ZPEMemberType implements Iterable<ZPEType>, Serializable, Map<ZPEType, ZPEType>, ZPEIndexableElement, Comparable {

    /**
     * The type byte.
     */
    public static final byte TYPE = 123;
    private static final long serialVersionUID = 332479554659616391L;

    @Override
    public byte getTypeCode() {
        return TYPE;
    }

    /**
     * Dispatch table from script method name to handler, filled once by the static block with
     * seven entries; runNative consults it, so a name absent here takes the warning path.
     */
    private static final Map<String, ZPEStaticRefMethod> methods = new HashMap<>(8);

    static {

        methods.put("get", get_Command::MainMethod);
        methods.put("put", put_Command::MainMethod);
        methods.put("remove", remove_Command::MainMethod);
        methods.put("to_string", ZPEMap::toString_Command);
        methods.put("where", where_Command::MainMethod);
        methods.put("select", select_Command::MainMethod);
        methods.put("order_by", order_by_Command::MainMethod);
    }

    /**
     * A Map is a special builtin object in ZPE.
     * <p>
     * A map is much like a dictionary in Python.
     * <p>
     * {@link HashMap} is used to hold the values.
     */
    HashMap<ZPEType, ZPEType> values;
    /**
     * True while the values HashMap may also be referenced by another ZPEMap; any write must first
     * go through ensureValuesWritable.
     */
    private boolean sharedValues;
    /**
     * Optional type descriptors; when null, validateEntry skips that check, so an untyped map
     * accepts any key or value.
     */
    private ZPETypeDescriptor keyTypeDescriptor;
    private ZPETypeDescriptor valueTypeDescriptor;

    /**
     * Creates an empty ZPEMap
     */
    public ZPEMap() {
        values = new HashMap<>();
    }

    /**
     * Shares rather than duplicates the backing HashMap; the real copy is deferred to the first
     * write on either map.
     */
    public ZPEMap(ZPEMap source) {
        shareValuesFrom(source);
    }

    /**
     * Shares storage and both descriptors with source and marks both maps shared. After one side
     * copies on write, the other keeps its flag and copies once more on its own next write, which
     * keeps the two apart.
     */
    protected final void shareValuesFrom(ZPEMap source) {
        values = source.values;
        keyTypeDescriptor = source.keyTypeDescriptor;
        valueTypeDescriptor = source.valueTypeDescriptor;
        sharedValues = true;
        source.sharedValues = true;
    }

    /**
     * Only assigns the descriptors; entries already stored are not re-checked, and only later puts
     * are bound against them.
     */
    public void setTypeDescriptors(ZPETypeDescriptor keyType, ZPETypeDescriptor valueType) {
        keyTypeDescriptor = keyType;
        valueTypeDescriptor = valueType;
    }

    public ZPETypeDescriptor getKeyTypeDescriptor() {
        return keyTypeDescriptor;
    }

    public ZPETypeDescriptor getValueTypeDescriptor() {
        return valueTypeDescriptor;
    }

    protected final void validateEntry(ZPEType key, ZPEType value) {
        if (keyTypeDescriptor != null) {
            keyTypeDescriptor.bind(key);
        }
        if (valueTypeDescriptor != null) {
            valueTypeDescriptor.bind(value);
        }
    }

    /**
     * When storage is shared, swaps in a shallow HashMap copy so the other map does not see this
     * write. It is called before put, remove, clear and flip, and before the backing map is handed
     * out through values or toMap.
     */
    protected final void ensureValuesWritable() {
        if (sharedValues) {
            values = new HashMap<>(values);
            sharedValues = false;
        }
    }

    @Override
    protected ZPEMemberType runNative(IAST node, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
        // 3 marks a reference function call
        if (node.type == 3) {
            // Only node type 3 is handled; for other types returnValue is left untouched and this
            // map is still returned. A name missing from the table gives UNDEFINED after a warning
            // instead of an exception.
            ZPEStaticRefMethod fn = methods.get(node.id);
            if (fn != null) {
                this.returnValue = fn.call(this, arguments);
            } else {
                ZPE.printWarning("The reference function call to `" + node.id + "` led to an undefined path because it is disabled by the system properties.");
                this.returnValue = ZPE.UNDEFINED;
            }
        }
        return this;
    }

    @Override
    public ZPEType copyOfMe() {
        return new ZPEMap(this);
    }

    @Override
    public int hashCode() {
        // Hashes the entry contents, matching equals, which compares entries rather than identity.
        return values.hashCode();
    }

    @Override
    public Set<ZPEType> keySet() {
        // Returns a fresh HashSet snapshot, so callers can change the map while looping over it
        // and changes to the set do not reach the map; the order follows hashing.
        Set<ZPEType> o = new HashSet<>();
        for (ZPEType k : values.keySet()) {
            o.add(k);
        }
        return o;
    }

    @Override
    public Set<Map.Entry<ZPEType, ZPEType>> entrySet() {
        // Snapshot of immutable entries; setValue on them throws, so values change only through
        // put.
        Set<Map.Entry<ZPEType, ZPEType>> out = new HashSet<>();
        for (Map.Entry<ZPEType, ZPEType> entry : values.entrySet()) {
            out.add(new AbstractMap.SimpleImmutableEntry<>(entry));
        }
        return out;
    }

    /**
     * Routes each entry through put, so descriptor binding and copy-on-write apply and a subclass
     * override of put is used.
     */
    public void putAll(ZPEMap x) {
        for (Map.Entry<ZPEType, ZPEType> entry : x.values.entrySet()) {
            this.put(entry.getKey(), entry.getValue());
        }
    }

    public void flip() {
        // Clears the shared flag; the map built below is new and owned only by this instance, so
        // later writes need not copy it.
        ensureValuesWritable();
        HashMap<ZPEType, ZPEType> out = new HashMap<>();
        for (ZPEType s : values.keySet()) {
            ZPEType val = values.get(s);
            // Values become keys, so duplicate values collapse: for a=>1, b=>1 only one of a or b
            // survives under key 1, whichever the HashMap iteration visits last.
            out.put(val, s);
        }
        values = out;
    }

    public String stringify() {
        // Joins key=value pairs with & in keySet order using each element's toString, so keys k1,
        // k2 with values v1, v2 give k1=v1&k2=v2.
        StringBuilder out = new StringBuilder();
        for (ZPEType o : keySet()) {
            // After the first pair the builder always holds at least the = sign, so the separator
            // goes before every pair except the first.
            if (!out.toString().isEmpty()) {
                out.append("&");
            }
            out.append(o.toString()).append("=").append(this.get(o).toString());
        }
        return out.toString();
    }

    @Override
    public boolean containsKey(Object key) {
        // A key that is not a ZPEType is reported absent without consulting the HashMap.
        if (key instanceof ZPEType) {
            return values.containsKey(key);
        }
        return false;
    }

    public boolean containsKey(String key) {

        // Wraps the Java string as a ZPEString, so the lookup depends on ZPEString equality and
        // hashing.
        return values.containsKey(new ZPEString(key));
    }

    public boolean containsKey(ZPEType key) {
        return values.containsKey(key);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public ZPEType get(Object key) {
        // Null here means a missing key or a key that is not a ZPEType; get_Command turns it into
        // UNDEFINED.
        if (key instanceof ZPEType) {
            return values.get(key);
        }
        return null;
    }

    public ZPEType get(String key) {

        return values.get(ZPEString.newStr(key));
    }

    public ZPEType get(ZPEType key) {
        return values.get(key);
    }

    public void fromMap(HashMap<ZPEType, ZPEType> m) {
        // Adopts m as the backing store without copying and marks it unshared, so later puts write
        // straight into the caller's HashMap. Descriptors are kept and the entries in m are not
        // validated.
        this.values = m;
        this.sharedValues = false;
    }

    @Override
    public String toString() {
        // Renders as [k1=>v1, k2=>v2] in HashMap order, leaving out the separator on the entry
        // whose count reaches size; an empty map renders as [=>].
        StringBuilder out = new StringBuilder("[");
        int i = 0;
        int count = values.size();

        if (count > 0) {
            for (Map.Entry<ZPEType, ZPEType> e : this.values.entrySet()) {
                if (i == count - 1) {
                    out.append(e.getKey()).append("=>").append(e.getValue());
                } else {
                    out.append(e.getKey()).append("=>").append(e.getValue()).append(", ");
                }
                i++;
            }
        } else {
            out.append("=>");
        }
        return out + "]";
    }

    @Override
    public Iterator<ZPEType> iterator() {
        // Iterates a key snapshot, so changing the map during iteration does not disturb the
        // iterator, and the iterator's remove does not touch the map.
        return keySet().iterator();
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean containsValue(Object value) {
        if (value instanceof ZPEType) {
            return values.containsValue(value);
        }
        return false;
    }

    public boolean containsValue(ZPEType value) {
        return values.containsValue(value);
    }

    public ZPEType put(String key, ZPEType value) {
        return this.put(ZPEString.newStr(key), value);
    }

    public ZPEType put(String key, boolean value) {
        return this.put(key, new ZPEBoolean(value));
    }

    public ZPEType put(String key, int value) {
        return this.put(key, new ZPENumber(value));
    }

    public ZPEType put(String key, double value) {
        return this.put(key, new ZPENumber(value));
    }

    public ZPEType put(String key, char value) {
        return this.put(key, new ZPEString(value));
    }

    public ZPEType put(String key, String value) {
        return this.put(key, new ZPEString(value));
    }

    @Override
    public ZPEType put(ZPEType key, ZPEType value) {
        // Descriptors are bound first, then storage is unshared, then the pair is stored; HashMap
        // accepts one null key.
        validateEntry(key, value);
        ensureValuesWritable();
        if (key != null) {
            return values.put(key, value);
        }
        return values.put(null, value);
    }

    @Override
    public ZPEType remove(Object key) {
        // Only a ZPEType key triggers the copy and the removal; anything else returns null and
        // leaves shared storage alone.
        if (key instanceof ZPEType) {
            ensureValuesWritable();
            return values.remove(key);
        }
        return null;
    }

    public ZPEType remove(ZPEType key) {
        ensureValuesWritable();
        return values.remove(key);
    }

    @Override
    public void putAll(Map m) {
        // Each key and value of the raw Map is cast to ZPEType, so an entry of another type throws
        // ClassCastException after the earlier entries have been stored.
        for (Object item : m.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            this.put((ZPEType) entry.getKey(), (ZPEType) entry.getValue());
        }
    }

    @Override
    public void clear() {
        ensureValuesWritable();
        values.clear();
    }

    @Override
    public Collection values() {
        // The returned collection is a live view of the backing HashMap that supports removal, so
        // storage is unshared first to keep such edits out of any copy.
        ensureValuesWritable();
        return values.values();
    }

    @Override
    public Object getIndex(Object index) {
        // Null means the key is absent, is not a ZPEType, or is stored with a null value.
        if (index instanceof ZPEType) {
            if (values.containsKey(index)) {
                return values.get(index);
            }
        }
        return null;
    }

    public Object getIndex(ZPEType index) {
        if (values.containsKey(index)) {
            return values.get(index);
        }
        return null;
    }

    /**
     * To a regular HashMap.
     *
     * @return A HashMap.
     */
    public Map<?, ?> toMap() {
        // Hands out the backing HashMap itself after unsharing, so the caller's edits change this
        // map directly and skip the descriptor checks.
        ensureValuesWritable();
        return values;
    }

    /**
     * Returns an unmodifiable read-only view of this map.
     */
    public Map<ZPEType, ZPEType> viewMap() {
        // Needs no unsharing because the wrapper rejects writes; it reads whichever HashMap this
        // map holds at the time of the call.
        return Collections.unmodifiableMap(values);
    }

    public HashMap<String, String> toMapString() {
        // Keys and values are converted with toString; two keys with the same text collapse into
        // one entry, and the one visited last wins.
        HashMap<String, String> out = new HashMap<>();
        for (ZPEType k : keySet()) {
            out.put(k.toString(), this.get(k).toString());
        }

        return out;
    }

    public boolean containsEverything(ZPEMap o) {
        // Checking size first lets the loop test one direction only: with equal sizes, every key
        // of this map present in o with an equal value means both hold the same entries.
        // Objects.equals lets null values match.
        if (o.size() != values.size()) {
            return false;
        }
        for (ZPEType key : values.keySet()) {
            if (!o.containsKey(key)) {
                return false;
            }
            if (!Objects.equals(o.get(key), values.get(key))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Any ZPEMap subclass qualifies, so an ordered map equals a plain map with the same
        // entries whatever their insertion order.
        if (!(o instanceof ZPEMap)) {
            return false;
        }
        return containsEverything((ZPEMap) o);
    }

    public boolean equals(ZPEMap o) {

        return containsEverything(o);
    }

    @Override
    public int compareTo(Object o) {
        // A non-map argument, and two maps with the same entries, both compare as 0.
        if (!(o instanceof ZPEMap)) {
            return 0;
        }
        if (this.containsEverything((ZPEMap) o)) {
            return 0;
        }
        if (((ZPEMap) o).containsEverything(this)) {
            return -1;
        }
        return 0;
    }

    /*
    The following are global commands for the class.
    These are called when the functions are called.
     */
    /**
     * The to_string method: the map's text form as a string.
     */
    public static ZPEType toString_Command(ZPEMemberType owner, ZPEType[] arguments) {
        // Uses the dynamic toString, so an ordered owner gets its brace form.
        return new ZPEString(owner.toString());
    }

    static class get_Command implements ZPEReferenceMethod {
        public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
            // arguments[0] is the key; a missing key, or one stored with null, gives the script
            // UNDEFINED instead of a Java null.
            ZPEType value = ((ZPEMap) owner).get(arguments[0]);
            if (value == null) {
                return ZPE.UNDEFINED;
            }
            return value;
        }
    }

    static class put_Command implements ZPEReferenceMethod {
        public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
            ((ZPEMap) owner).put(arguments[0], arguments[1]);
            // Returns the same map so script calls can be chained; the write goes through put,
            // with its descriptor checks and copy-on-write.
            return owner;
        }
    }

    static class remove_Command implements ZPEReferenceMethod {
        public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
            ((ZPEMap) owner).remove(arguments[0]);
            // Returns the owner for chaining; removing an absent key changes nothing.
            return owner;
        }
    }

    static class where_Command implements ZPEReferenceMethod {
        public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
            // Filters into a new plain ZPEMap; with any argument count other than one, or an
            // argument that is neither an arrow expression nor a function, the empty map is
            // returned.
            ZPEMap newList = new ZPEMap();

            if (arguments.length == 1) {
                if (arguments[0] instanceof ZPEArrowExpression) {
                    ZPEArrowExpression expression = (ZPEArrowExpression) arguments[0];
                    ZPEMap map = (ZPEMap) owner;
                    for (ZPEType o : map.keySet()) {
                        // Parameter 0 is the key and parameter 1 the value; only a ZPEBoolean true
                        // keeps the entry, so any other result drops it.
                        expression.setParameter(o);
                        expression.setParameter(1, map.get(o));
                        ZPEType res = expression.run();
                        if (res instanceof ZPEBoolean) {
                            if (((ZPEBoolean) res).getValue()) {
                                newList.put(o, map.get(o));
                            }
                        }
                    }
                } else if (arguments[0] instanceof ZPEFunction) {
                    // The function gets two variant-typed parameters, k and v, and each call
                    // passes the key and then the value.
                    ZPEFunction function = (ZPEFunction) arguments[0];
                    ZPEMap map = (ZPEMap) owner;
                    // 118 is the variant (any) type
                    function.addParameter("k", (byte) 118);
                    function.addParameter("v", (byte) 118);
                    for (ZPEType o : map.keySet()) {

                        ZPEType res = function.invoke(o, map.get(o));
                        if (res instanceof ZPEBoolean) {
                            if (((ZPEBoolean) res).getValue()) {
                                newList.put(o, map.get(o));
                            }
                        }
                    }
                }
            }

            return newList;
        }
    }

    static class select_Command implements ZPEReferenceMethod {
        public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
            // Accepts exactly one arrow expression, while where also accepts a function.
            if (arguments.length != 1 || !(arguments[0] instanceof ZPEArrowExpression)) {
                throw new ZPERuntimeException("select expects one fat function argument.");
            }

            ZPEArrowExpression selector = (ZPEArrowExpression) arguments[0];
            ZPEList selected = new ZPEList();
            ZPEMap map = (ZPEMap) owner;

            // Adds one result for each entry in keySet order, so for an ordered map the list
            // follows insertion order; non-boolean results are kept as they are.
            for (ZPEType key : map.keySet()) {
                selector.setParameter(key);
                selector.setParameter(1, map.get(key));
                selected.add(selector.run());
            }

            return selected;
        }
    }

    static class order_by_Command implements ZPEReferenceMethod {
        public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
            if (arguments.length != 1 || !(arguments[0] instanceof ZPEArrowExpression)) {
                throw new ZPERuntimeException("order_by expects one fat function argument.");
            }

            ZPEMap map = (ZPEMap) owner;
            ZPEArrowExpression ordering = (ZPEArrowExpression) arguments[0];
            // Each key's ordering value is computed once and cached, so the expression runs once
            // per key and not once per comparison.
            ArrayList<ZPEType> keys = new ArrayList<>(map.keySet());
            HashMap<ZPEType, ZPEType> orderValues = new HashMap<>();

            for (ZPEType key : keys) {
                ordering.setParameter(key);
                ordering.setParameter(1, map.get(key));
                orderValues.put(key, ordering.run());
            }

            // List.sort is stable, so keys with equal ordering values keep their keySet order.
            // Example: a=>3 and b=>1 with an expression returning the value give ordering values 3
            // and 1, so b sorts before a.
            keys.sort((left, right) -> compareOrderValues(orderValues.get(left), orderValues.get(right)));

            // An ordered map keeps the sorted order, which a plain ZPEMap would lose.
            ZPEOrderedMap ordered = new ZPEOrderedMap();
            for (ZPEType key : keys) {
                ordered.put(key, map.get(key));
            }
            return ordered;
        }
    }

    /**
     * Puts nulls first, numbers in numeric order, and anything else in order of its text. Example:
     * numbers 10 and 9 put 9 first, but if either side is not a ZPENumber their strings are
     * compared and "10" sorts before "9". The identity check makes two nulls equal.
     */
    private static int compareOrderValues(ZPEType left, ZPEType right) {
        if (left == right) {
            return 0;
        }
        if (left == null) {
            return -1;
        }
        if (right == null) {
            return 1;
        }
        if (left instanceof ZPENumber && right instanceof ZPENumber) {
            return ((ZPENumber) left).compareTo((ZPENumber) right);
        }
        return left.toString().compareTo(right.toString());
    }
}
