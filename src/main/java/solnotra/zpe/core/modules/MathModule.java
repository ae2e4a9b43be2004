package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPENumber;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.stream.DoubleStream;

/**
 * The Math module (Math::method): random_number and limit_number (which the built-in functions
 * random_number and limit_real share with it) and the list statistics range, mean, minimum,
 * maximum and standard_deviation.
 */
public class MathModule extends ZPEModule {

    /**
     * Creates the module and registers its methods.
     */
    public MathModule() {
        super("Math");
        addMethod(this, "random_number", new random_number_Command());
        addMethod(this, "limit_number", new limit_number_Command());
        addMethod(this, "range", new ListMethod("range", "the difference between the largest and the smallest number",
                values -> values.get().max().getAsDouble() - values.get().min().getAsDouble()));
        addMethod(this, "mean", new ListMethod("mean", "the mean (average)", values -> values.get().average().getAsDouble()));
        addMethod(this, "minimum", new ListMethod("minimum", "the smallest number", values -> values.get().min().getAsDouble()));
        addMethod(this, "maximum", new ListMethod("maximum", "the largest number", values -> values.get().max().getAsDouble()));
        addMethod(this, "standard_deviation", new ListMethod("standard_deviation", "the population standard deviation",
                values -> {
                    double mean = values.get().average().getAsDouble();
                    return Math.sqrt(values.get().map(v -> (v - mean) * (v - mean)).average().getAsDouble());
                }));
    }

    private static double number(ZPEType[] arguments, int index, String method) {
        if (arguments.length <= index || !(arguments[index] instanceof ZPENumber)) {
            throw new ZPERuntimeException("Math::" + method + " expects a number as argument " + (index + 1) + ".");
        }
        return ((ZPENumber) arguments[index]).doubleValue();
    }

    /**
     * A Math method that any program may call and that returns a number.
     */
    private abstract static class NumberMethod implements ZPEModule.ZPEModuleMethod {
        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{120};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    /**
     * A Math method that takes a non-empty list of numbers and returns one number computed from them.
     */
    private static final class ListMethod extends NumberMethod {
        private final String name;
        private final String description;
        private final ToDoubleFunction<Supplier<DoubleStream>> statistic;

        ListMethod(String name, String description, ToDoubleFunction<Supplier<DoubleStream>> statistic) {
            this.name = name;
            this.description = description;
            this.statistic = statistic;
        }

        @Override
        public ZPEType call(ZPEType[] arguments, ZPERuntimeEnvironment env) {
            if (arguments.length < 1 || !(arguments[0] instanceof ZPEList list) || list.isEmpty()) {
                throw new ZPERuntimeException("Math::" + name + " expects a list of numbers that is not empty.");
            }
            double[] values = new double[list.size()];
            for (int i = 0; i < values.length; i++) {
                if (!(list.get(i) instanceof ZPENumber number)) {
                    throw new ZPERuntimeException("Math::" + name + " expects a list of numbers.");
                }
                values[i] = number.doubleValue();
            }
            return new ZPENumber(statistic.applyAsDouble(() -> DoubleStream.of(values)));
        }

        @Override
        public String manualEntry() {
            return "Returns " + description + " of the numbers in __values__.";
        }

        @Override
        public String manualHeader() {
            return name + " ({list} values)";
        }
    }

    /**
     * random_number(max, min): a random whole number from min to max inclusive, or min when max is
     * not above min.
     */
    public static class random_number_Command extends NumberMethod {
        public random_number_Command() { }

        @Override
        public ZPEType call(ZPEType[] arguments, ZPERuntimeEnvironment env) {
            if (arguments == null) {
                return null;
            }
            long max = (long) number(arguments, 0, "random_number");
            long min = (long) number(arguments, 1, "random_number");
            if (max <= min) {
                return new ZPENumber(min);
            }
            return new ZPENumber(ThreadLocalRandom.current().nextLong(min, max + 1));
        }

        @Override
        public String manualEntry() {
            return "Returns a random whole number between __min__ and __max__, both included. If __max__ is not greater than __min__, __min__ is returned.";
        }

        @Override
        public String manualHeader() {
            return "random_number ({number} max, {number} min)";
        }
    }

    /**
     * limit_number(value, min, max): the value clamped to min..max, unchanged when min is above max.
     */
    public static class limit_number_Command extends NumberMethod {

        @Override
        public ZPEType call(ZPEType[] arguments, ZPERuntimeEnvironment env) {
            if (arguments == null) {
                return null;
            }
            double value = number(arguments, 0, "limit_number");
            double low = number(arguments, 1, "limit_number");
            double high = number(arguments, 2, "limit_number");
            if (low > high) {
                return arguments[0];
            }
            return new ZPENumber(Math.max(low, Math.min(high, value)));
        }

        @Override
        public String manualEntry() {
            return "Limits __value__ to the range __min__ to __max__. If __min__ is greater than __max__ the value is returned unchanged.";
        }

        @Override
        public String manualHeader() {
            return "limit_number ({number} value, {number} min, {number} max)";
        }
    }
}
