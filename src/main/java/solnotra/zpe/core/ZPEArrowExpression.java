package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Arrays;

/**
 * The value of an arrow function {@code ($a) => expr} or {@code ($a, $b) => expr}: a closure over
 * the function that evaluated it. Collection methods set its parameters and then run it.
 */
public class ZPEArrowExpression implements ZPECallable {

    private final ZPERuntimeEnvironment runtime;
    private final ZPEFunction function;
    private ZPEType[] parameters = new ZPEType[0];

    ZPEArrowExpression(ZPERuntimeEnvironment runtime, ZPEFunction function) {
        this.runtime = runtime;
        this.function = function;
    }

    /** Sets the first parameter. */
    public void setParameter(ZPEType value) {
        setParameter(0, value);
    }

    /** Sets the parameter at a position (0 or 1). */
    public void setParameter(int index, ZPEType value) {
        if (index >= parameters.length) {
            parameters = Arrays.copyOf(parameters, index + 1);
        }
        parameters[index] = value;
    }

    /** Runs the body with the parameters set so far. */
    public ZPEType run() throws ExitHalt, BreakPointHalt {
        return runtime.runFunction(function, parameters);
    }

    @Override
    public ZPEType invoke(ZPERuntimeEnvironment env, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        return runtime.runFunction(function, arguments);
    }

    @Override
    public byte getTypeCode() {
        return ZPEFunction.TYPE;
    }

    @Override
    public String toString() {
        return "FUNCTION: {Arrow}";
    }
}
