package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

public interface ZPEStaticRefMethod {
    ZPEType call(ZPEMemberType owner, ZPEType[] arguments) throws ExitHalt, BreakPointHalt;
}
