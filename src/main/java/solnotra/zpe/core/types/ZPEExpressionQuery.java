package solnotra.zpe.core.types;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

public class ZPEExpressionQuery implements ZPEType {
    public ZPEExpressionQuery(Iterable source, java.util.function.Supplier<QueryFunction> predicate, java.util.function.Supplier<QueryFunction> projection) { }
    public int size() { throw new UnsupportedOperationException(); }
    public ZPEList asList() { throw new UnsupportedOperationException(); }
    public byte getTypeCode() { throw new UnsupportedOperationException(); }
    public interface QueryFunction {
        ZPEType apply(ZPEType item) throws ExitHalt, BreakPointHalt;
    }
}
