/*
 * A cursor used by the for-each opcode. It fixes what to walk when constructed and advances one
 * element per next() call. Lists are read live by index. Map keys are copied into a new list, so
 * later map changes are not seen. A string yields one-character strings, e.g. "ab" gives "a" then
 * "b".
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEExpressionQuery;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

/**
 * Small mutable cursor used by the HYPR for-each opcode.
 *
 * <p>Maps are traversed by key, queries as lists and strings by character.</p>
 */
final class HYPRIteratorCursor implements ZPEType {
    private final ZPEType values;
    private int index;

    HYPRIteratorCursor(ZPEType source) {
        // Any source other than a map, query, list or string is rejected here rather than at the
        // first step.
        if (source instanceof ZPEMap) {
            ZPEList keys = new ZPEList();
            keys.addAll(((ZPEMap) source).keySet());
            values = keys;
        } else if (source instanceof ZPEExpressionQuery) {
            values = ((ZPEExpressionQuery) source).asList();
        } else if (source instanceof ZPEList || source instanceof ZPEString) {
            values = source;
        } else {
            throw new ZPERuntimeException(
                    "HYPR for-each requires a list, map, string, or query.");
        }
    }

    @Override
    public byte getTypeCode() {
        return 118;
    }

    boolean hasNext() {
        if (values instanceof ZPEList) {
            return index < ((ZPEList) values).size();
        }
        // Anything that is not a list is a string, so its length bounds the cursor.
        return index < values.toString().length();
    }

    /**
     * next() checks hasNext() first and throws "exhausted" instead of an index error.
     */
    ZPEType next() {
        if (!hasNext()) {
            throw new ZPERuntimeException("HYPR iterator is exhausted.");
        }
        if (values instanceof ZPEList) {
            return ((ZPEList) values).get(index++);
        }
        return new ZPEString(String.valueOf(values.toString().charAt(index++)));
    }
}
