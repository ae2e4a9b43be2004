package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A method of a built-in value type (list, map, string, ...) called as {@code value.name(args)}.
 */
public interface ZPEStaticRefMethod {
    /**
     * @param owner     the value the method is called on
     * @param arguments the evaluated arguments
     * @return the result
     */
    ZPEType call(ZPEMemberType owner, ZPEType[] arguments) throws ExitHalt, BreakPointHalt;
}
