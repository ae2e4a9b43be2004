/*
 * A ZPE value that can be invoked with the runtime environment and an argument array, yielding
 * another ZPE value.
 */
package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;

public interface ZPECallable extends ZPEType {

  ZPEType invoke(ZPERuntimeEnvironment env, ZPEType[] arguments) throws ExitHalt, BreakPointHalt;

}
