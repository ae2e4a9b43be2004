package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPERuntimeEnvironment;

import java.util.HashMap;

/**
 * A function that a plugin library adds to YASS, with the information the manual shows for it.
 */
public interface ZPECustomFunction {

    /**
     * Runs the function.
     *
     * @param values the arguments, by parameter name
     * @param environment the runtime that calls it
     * @param currentFunction the YASS function that made the call
     * @return the result, or null for none
     */
    ZPEType MainMethod(HashMap<String, Object> values, ZPERuntimeEnvironment environment, ZPEFunction currentFunction);

    /**
     * The manual text of the function.
     */
    String getManualEntry();

    /**
     * The one-line manual header (its signature).
     */
    String getManualHeader();

    /**
     * The number of arguments a call needs at least.
     */
    int getMinimumParameters();

    /**
     * The names of the parameters, in order.
     */
    String[] getParameterNames();

    /**
     * The permission level a program needs to call the function.
     */
    int getRequiredPermissionLevel();

    /**
     * The type codes the function can return.
     */
    byte[] getReturnTypes();
}
