package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Iterator;
import java.util.function.Supplier;

/**
 * The lazy result of {@code from $x in source where cond select expr}. Nothing is evaluated until
 * the query is enumerated, so the condition and the projection see the variables as they are
 * then, not when the query was built.
 */
public class ZPEExpressionQuery implements ZPEType, Iterable<ZPEType> {

    /** The type byte a query reports: it behaves as a list. */
    public static final byte TYPE = 122;

    private final Iterable source;
    private final Supplier<QueryFunction> predicate;
    private final Supplier<QueryFunction> projection;

    /**
     * @param source     the items to query
     * @param predicate  supplies the condition for each enumeration, or null for none
     * @param projection supplies the projection for each enumeration, or null for the item itself
     */
    public ZPEExpressionQuery(Iterable source, Supplier<QueryFunction> predicate, Supplier<QueryFunction> projection) {
        this.source = source;
        this.predicate = predicate;
        this.projection = projection;
    }

    /** The number of items the query yields now. */
    public int size() {
        return asList().size();
    }

    /**
     * Enumerates the query.
     *
     * @return the selected items in source order
     * @throws ZPERuntimeException when the condition or projection halts
     */
    public ZPEList asList() {
        QueryFunction condition = predicate == null ? null : predicate.get();
        QueryFunction select = projection == null ? null : projection.get();
        ZPEList result = new ZPEList();
        try {
            for (Object element : source) {
                ZPEType item = (ZPEType) element;
                if (condition == null || ZPEHelperFunctions.ToBoolean(condition.apply(item))) {
                    result.add(select == null ? item : select.apply(item));
                }
            }
        } catch (ExitHalt | BreakPointHalt halt) {
            throw new ZPERuntimeException("The query was halted: " + halt.getMessage());
        }
        return result;
    }

    @Override
    public Iterator<ZPEType> iterator() {
        return asList().iterator();
    }

    @Override
    public byte getTypeCode() {
        return TYPE;
    }

    @Override
    public String toString() {
        return asList().toString();
    }

    /**
     * A condition or projection applied to one item.
     */
    public interface QueryFunction {
        ZPEType apply(ZPEType item) throws ExitHalt, BreakPointHalt;
    }
}
