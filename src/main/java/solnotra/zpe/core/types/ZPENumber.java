/*
 * Wraps a boxed Java Number as a script number, ordering values numerically and printing whole
 * values without a fractional part. Each call to increment, decrement or negate leaves a Double
 * behind, whatever the original boxed type.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPECoreType;

import java.util.Objects;

/**
 * A Number.
 */
public class ZPENumber implements Comparable<ZPENumber>, ZPECoreType {

    /**
     * The type byte.
     */
    public static final byte TYPE = 120;

    Number n;

    @Override
    public byte getTypeCode() {
        return TYPE;
    }

    public ZPENumber(Number n) {
        this.n = n;
    }

    public ZPENumber(ZPENumber n) {
        this.n = n.n;
    }

    @Override
    public int compareTo(ZPENumber o) {
        // Two integral boxes compare exactly as longs; any other mix, such as Integer 3 against
        // Double 2.5, is compared as doubles.
        if (isIntegral(n) && isIntegral(o.n)) {
            return Long.compare(n.longValue(), o.n.longValue());
        }
        return Double.compare(n.doubleValue(), o.n.doubleValue());
    }

    public Number currentValue() {
        return n;
    }

    @Override
    public String toString() {

        // A whole number prints as a long, so 3.0 shows as "3" and 5.00005E9 as "5000050000".
        if (doubleValue() == (long) doubleValue()) {
            return "" + longValue();
        }
        // Non-whole values use the boxed type's own formatting, so 2.5 prints as "2.5".
        return "" + currentValue();
    }

    public int intValue() {
        return n.intValue();
    }

    public long longValue() {
        return n.longValue();
    }

    public float floatValue() {
        return n.floatValue();
    }

    public double doubleValue() {
        return n.doubleValue();
    }

    public void increment(Number val) {
        // The sum is stored as a Double, so an Integer 2 incremented by 1 becomes Double 3.0 and
        // later comparisons take the double path.
        n = n.doubleValue() + val.doubleValue();
    }

    public void increment(ZPENumber val) {
        n = n.doubleValue() + val.doubleValue();
    }

    public void decrement(Number val) {
        n = n.doubleValue() - val.doubleValue();
    }

    public void decrement(ZPENumber val) {
        n = n.doubleValue() - val.doubleValue();
    }

    public void setValue(Number n) {
        this.n = n;
    }

    public ZPENumber negate() {
        return new ZPENumber((0 - this.doubleValue()));
    }

    @Override
    public ZPENumber copyOfMe() {
        return new ZPENumber(n);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ZPENumber) {
            // Equality follows the boxed Number's equals, so Integer 3 and Double 3.0 are not
            // equal here even though compareTo gives 0 for them.
            return Objects.equals(((ZPENumber) o).n, this.n);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return n.hashCode();
    }

    private static boolean isIntegral(Number value) {
        return value instanceof Byte
            || value instanceof Short
            || value instanceof Integer
            || value instanceof Long;
    }
}
