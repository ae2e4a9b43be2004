package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ExitHalt;

/**
 * A built-in (predefined) YASS function, as listed by the manual and run by the runtime.
 */
public interface ZPEPredefinedFunction {

    /**
     * The category the manual groups the function under, for example "Math" or "File".
     */
    String category();

    /**
     * The lowest runtime permission level (0 to 5) that may call the function.
     */
    int permissionLevel();

    /**
     * The manual header: the name, a space and the parameters, e.g. {@code "floor ({number} n)"}.
     * Optional parameters are written in square brackets and a variadic one ends in "...".
     */
    String manualHeader();

    /**
     * The manual text describing what the function does.
     */
    String manualEntry();

    /**
     * The return type byte: 119 string, 120 number, 121 boolean, 122 list, 123 map, 124 function,
     * 125 object, -4 null, 118 mixed.
     */
    byte returnType();

    /**
     * The version of the function, a decimal number written as text.
     */
    String version();

    /**
     * 1 when the function is currently disabled (listed in DISABLED_FUNCTIONS while disabling is
     * on), 0 when it can be called.
     */
    int mode();

    /**
     * Runs the function. A null argument array returns null without doing anything.
     *
     * @param arguments the evaluated arguments
     * @param env the runtime the call comes from
     * @return the result, or null for functions that return nothing
     * @throws ExitHalt when the function ends the program
     */
    ZPEType call(ZPEType[] arguments, ZPERuntimeEnvironment env) throws ExitHalt;
}
