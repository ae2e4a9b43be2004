package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.IOException;

/**
 * Defines the contract for dispatching predefined (built-in) ZPE functions.
 */
interface ZPEPredefinedFunctionDispatcher 
{
  /**
   * Executes a predefined function.
   *
	 * @param name The name of the function.
	 * @param param The parameters passed to the function.
	 * @param runtime The runtime environment to execute in.
   * @return The result of the function.
   * @throws ZPEException
   * @throws ExitHalt
   * @throws BreakPointHalt
   * @throws InternalException
   * @throws IOException 
   */
  public ZPEType runFunction(String name, IAST param, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException, IOException;
  
  /**
   * Gets the number of available commands.
   * @return The count of commands.
   */
  public int getCommandCount();
  
  /**
   * Checks if a command with the given name exists.
   * @param name The name of the command.
   * @return True if the command exists.
   */
  public boolean hasInternalMethod(String name);
}
