/*
 * Extends the hash map with a parallel list that records the order in which keys were first put;
 * lookups still use the inherited HashMap, while keySet, toString and flip walk the list. Copies
 * share both the HashMap and the key list, and ensureOrderedWritable unshares both before any
 * change so the two stay in step.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map that preserves insertion order.
 */
public class ZPEOrderedMap extends ZPEMap {

    /**
     * The type byte.
     */
    public static final byte TYPE = -28;
    private static final long serialVersionUID = 9107496415773122898L;

    @Override
    public byte getTypeCode() {
        return TYPE;
    }

    /**
     * Holds each stored key once, in first-put order; typed as Object, but put adds only ZPEType
     * keys or null.
     */
    private ArrayList<Object> keys = new ArrayList<>();
    private boolean sharedKeys;

    public ZPEOrderedMap() {
    }

    public ZPEOrderedMap(ZPEOrderedMap source) {
        shareValuesFrom(source);
        keys = source.keys;
        sharedKeys = true;
        source.sharedKeys = true;
    }

    private void ensureOrderedWritable() {
        ensureValuesWritable();
        if (sharedKeys) {
            keys = new ArrayList<>(keys);
            sharedKeys = false;
        }
    }

    @Override
    public ZPEType put(ZPEType key, ZPEType value) {
        validateEntry(key, value);
        // Unshares the key list as well as the values, so both structures change together.
        ensureOrderedWritable();
        if (key != null) {
            // A key already present keeps its original position; putting it again only replaces
            // its value.
            if (!values.containsKey(key)) {
                keys.add(key);
            }
            return values.put(key, value);
        }
        if (!values.containsKey(null)) {
            keys.add(null);
        }
        return values.put(null, value);
    }

    @Override
    public void putAll(ZPEMap x) {
        // Goes through the ordered put, so new keys join the order list in the source's keySet
        // order.
        for (ZPEType key : x.keySet()) {
            put(key, x.get(key));
        }
    }

    @Override
    public void putAll(Map map) {
        for (Object item : map.entrySet()) {
            Map.Entry<ZPEType, ZPEType> entry = (Map.Entry) item;
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void flip() {
        ensureOrderedWritable();
        HashMap<ZPEType, ZPEType> flipped = new HashMap<>();
        ArrayList<Object> flippedKeys = new ArrayList<>();
        // Walks in insertion order; a repeated value keeps the position where it first appeared,
        // and the last key holding it wins. Example: a=>1, b=>2, c=>1 flips to 1=>c, 2=>b.
        for (Object orderedKey : keys) {
            ZPEType key = (ZPEType) orderedKey;
            ZPEType newKey = values.get(key);
            if (!flipped.containsKey(newKey)) {
                flippedKeys.add(newKey);
            }
            flipped.put(newKey, key);
        }
        values = flipped;
        keys = flippedKeys;
    }

    public Object[] keys() {
        return keys.toArray();
    }

    /**
     * Returns a snapshot of the keys in insertion order.
     */
    @Override
    public Set<ZPEType> keySet() {
        Set<ZPEType> o = new LinkedHashSet<>();
        for (Object k : keys) {
            o.add((ZPEType) k);
        }
        return o;
    }

    @Override
    public String toString() {
        // Same layout as the plain map, but in braces and in insertion order; an empty map renders
        // as {=>}.
        StringBuilder out = new StringBuilder("{");
        int i = 0;
        int count = values.size();

        if (count > 0) {
            for (Object x : keys) {
                if (i == count - 1) {
                    out.append(x).append("=>").append(values.get(x));
                } else {
                    out.append(x).append("=>").append(values.get(x)).append(", ");
                }
                i++;
            }
        } else {
            out.append("=>");
        }
        return out + "}";
    }

    @Override
    public ZPEType remove(Object key) {
        ensureOrderedWritable();
        // Removes from the order list first, then from the HashMap; an absent key changes neither.
        keys.remove(key);
        return super.remove(key);
    }

    @Override
    public ZPEType remove(ZPEType key) {
        return remove((Object) key);
    }

    @Override
    public void clear() {
        ensureOrderedWritable();
        keys.clear();
        values.clear();
    }

    @Override
    public ZPEType copyOfMe() {
        return new ZPEOrderedMap(this);
    }
}
