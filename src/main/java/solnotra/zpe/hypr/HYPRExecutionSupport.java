package solnotra.zpe.hypr;

import solnotra.zpe.core.ExceptionObject;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.modules.MathModule;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEArray;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEExpressionQuery;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEOrderedMap;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.core.types.ZPETuple;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Compiler-facing support methods for executable HYPR.
 */
public final class HYPRExecutionSupport {

    private static final ThreadLocal<HYPRProgram> CURRENT_PROGRAM = new ThreadLocal<>();
    private static final ThreadLocal<ZPERuntimeEnvironment> CURRENT_RUNTIME = new ThreadLocal<>();
    private static final ThreadLocal<ZPEObject> CURRENT_RECEIVER = new ThreadLocal<>();
    private static final ThreadLocal<HYPRFrame> CURRENT_FRAME = new ThreadLocal<>();
    private static final ThreadLocal<Deque<Map<String, ZPEType>>> CAPTURE_SCOPES =
            ThreadLocal.withInitial(ArrayDeque::new);

    public static ZPEType copyValue(ZPEType value) {
        return value instanceof ZPECoreType
                ? ((ZPECoreType) value).copyOfMe()
                : value;
    }

    public static ZPEString yassTypeName(ZPEType value) {
        return new ZPEString(ZPEHelperFunctions.getTypeString(value).toUpperCase());
    }

    public static ZPEType cast(ZPEType value, int targetType) {
        return ZPEHelperFunctions.typeCast(value, (byte) targetType);
    }

    public static ZPEBoolean isDefined(ZPEType value) {
        return new ZPEBoolean(value != null && !(value instanceof Undefined));
    }

    private HYPRExecutionSupport() {
    }

    public static ZPEType getStaticProperty(String qualifiedName) {
        HYPRProgram program = CURRENT_PROGRAM.get();
        if (program == null) {
            throw new ZPERuntimeException("HYPR has no active program.");
        }
        return program.getStaticProperty(CURRENT_RUNTIME.get(), qualifiedName);
    }

    public static ZPEType setStaticProperty(String qualifiedName, ZPEType value) {
        HYPRProgram program = CURRENT_PROGRAM.get();
        if (program == null) {
            throw new ZPERuntimeException("HYPR has no active program.");
        }
        return program.setStaticProperty(qualifiedName, value);
    }

    public static boolean isIntegralNumber(ZPEType value) {
        return value instanceof ZPENumber && isIntegral(((ZPENumber) value).currentValue());
    }

    public static ZPEType integralNumber(long value) {
        return new ZPENumber(value);
    }

    /**
     * Invokes a self-call with a single argument, reusing a one-element argument array per
     * recursion depth.
     */
    public static ZPEType invokeSelfOne(HYPR.HYPRCallTarget target,
                                        ZPERuntimeEnvironment runtime,
                                        ZPEType argument)
            throws ExitHalt, BreakPointHalt {
        SelfArgumentPool pool = SELF_ARGUMENTS.get();
        ZPEType[] arguments = pool.acquireOne(argument);
        try {
            return target.invoke(runtime, arguments);
        } finally {
            pool.releaseOne(arguments);
            if (pool.isIdle()) {
                SELF_ARGUMENTS.remove();
            }
        }
    }

    /**
     * Per-thread pool of one-argument frames for recursive self-calls.
     */
    private static final ThreadLocal<SelfArgumentPool> SELF_ARGUMENTS =
            ThreadLocal.withInitial(SelfArgumentPool::new);

    private static final class SelfArgumentPool {
        /**
         * Indexed by recursion depth.
         */
        private final List<ZPEType[]> oneArgumentFrames = new ArrayList<>();
        private int depth;

        ZPEType[] acquireOne(ZPEType argument) {
            if (depth == oneArgumentFrames.size()) {
                oneArgumentFrames.add(new ZPEType[1]);
            }
            ZPEType[] values = oneArgumentFrames.get(depth++);
            values[0] = argument;
            return values;
        }

        void releaseOne(ZPEType[] values) {
            // Do not retain user objects after the invocation frame is gone.
            values[0] = null;
            depth--;
        }

        boolean isIdle() {
            return depth == 0;
        }
    }

    public static ZPEType add(ZPEType left, ZPEType right) {
        if (left instanceof ZPENumber && right instanceof ZPENumber) {
            Number leftNumber = ((ZPENumber) left).currentValue();
            Number rightNumber = ((ZPENumber) right).currentValue();
            if (isIntegral(leftNumber) && isIntegral(rightNumber)) {
                return new ZPENumber(leftNumber.longValue() + rightNumber.longValue());
            }
            return new ZPENumber(leftNumber.doubleValue() + rightNumber.doubleValue());
        }
        if (left instanceof ZPEString || right instanceof ZPEString) {
            return new ZPEString(stringify(left) + stringify(right));
        }
        throw unsupported("add", left, right);
    }

    public static ZPEType subtract(ZPEType left, ZPEType right) {
        requireNumbers("subtract", left, right);
        Number leftNumber = ((ZPENumber) left).currentValue();
        Number rightNumber = ((ZPENumber) right).currentValue();
        if (isIntegral(leftNumber) && isIntegral(rightNumber)) {
            return new ZPENumber(leftNumber.longValue() - rightNumber.longValue());
        }
        return new ZPENumber(leftNumber.doubleValue() - rightNumber.doubleValue());
    }

    public static ZPEType multiply(ZPEType left, ZPEType right) {
        requireNumbers("multiply", left, right);
        Number leftNumber = ((ZPENumber) left).currentValue();
        Number rightNumber = ((ZPENumber) right).currentValue();
        if (isIntegral(leftNumber) && isIntegral(rightNumber)) {
            return new ZPENumber(leftNumber.longValue() * rightNumber.longValue());
        }
        return new ZPENumber(leftNumber.doubleValue() * rightNumber.doubleValue());
    }

    public static ZPEBoolean lessThan(ZPEType left, ZPEType right) {
        requireNumbers("compare", left, right);
        return booleanValue(((ZPENumber) left).doubleValue() < ((ZPENumber) right).doubleValue());
    }

    /**
     * Evaluates the termination condition of a numeric {@code for} range.
     */
    public static boolean numericRangeContinues(ZPEType value, ZPEType limit, ZPEType ascending) {
        if (!(value instanceof ZPENumber) || !(limit instanceof ZPENumber)) {
            throw unsupported("compare", value, limit);
        }
        double current = ((ZPENumber) value).doubleValue();
        double boundary = ((ZPENumber) limit).doubleValue();
        return isTruthy(ascending) ? current < boundary : current > boundary;
    }

    /**
     * Computes the next value of a numeric range. Integral inputs keep integer arithmetic,
     * while fractional inputs use floating-point arithmetic.
     */
    public static ZPEType numericRangeStep(ZPEType value, ZPEType ascending) {
        if (!(value instanceof ZPENumber)) {
            throw unsupported(isTruthy(ascending) ? "add" : "subtract",
                    value,
                    new ZPENumber(1));
        }
        Number current = ((ZPENumber) value).currentValue();
        boolean increment = isTruthy(ascending);
        if (isIntegral(current)) {
            return new ZPENumber(current.longValue() + (increment ? 1L : -1L));
        }
        return new ZPENumber(current.doubleValue() + (increment ? 1.0 : -1.0));
    }

    /**
     * Updates the loop counter in place instead of allocating a new number per iteration.
     */
    public static ZPEType numericRangeStepInPlace(ZPEType value, ZPEType ascending) {
        if (!(value instanceof ZPENumber)) {
            throw unsupported(isTruthy(ascending) ? "add" : "subtract",
                    value,
                    new ZPENumber(1));
        }
        ZPENumber number = (ZPENumber) value;
        Number current = number.currentValue();
        boolean increment = isTruthy(ascending);
        if (isIntegral(current)) {
            number.setValue(current.longValue() + (increment ? 1L : -1L));
        } else {
            number.setValue(current.doubleValue() + (increment ? 1.0 : -1.0));
        }
        return number;
    }

    /**
     * Computes the number of steps between the value and the limit of a counted range.
     */
    public static ZPEType countedRangePrepare(ZPEType value, ZPEType limit) {
        if (!(value instanceof ZPENumber) || !(limit instanceof ZPENumber)) {
            throw unsupported("count range", value, limit);
        }
        long current = ((ZPENumber) value).longValue();
        long boundary = ((ZPENumber) limit).longValue();
        return new ZPENumber(current < boundary ? boundary - current : current - boundary);
    }

    public static boolean countedRangeContinues(ZPEType remaining) {
        return remaining instanceof ZPENumber && ((ZPENumber) remaining).longValue() != 0L;
    }

    public static ZPEType countedRangeStepInPlace(ZPEType remaining) {
        if (!(remaining instanceof ZPENumber)) {
            throw unsupported("decrement range", remaining, new ZPENumber(1));
        }
        ZPENumber number = (ZPENumber) remaining;
        number.setValue(number.longValue() - 1L);
        return number;
    }

    /**
     * With keys, the iterator gives a map's keys and the positions (from 0) of the items of any
     * other source, for a for-each with a key and a value.
     */
    public static ZPEType createIterator(ZPEType source, boolean keys) {
        HYPRIteratorCursor cursor = new HYPRIteratorCursor(source);
        if (!keys || source instanceof ZPEMap) {
            return cursor;
        }
        ZPEList positions = new ZPEList();
        while (cursor.hasNext()) {
            cursor.next();
            positions.add(new ZPENumber(positions.size()));
        }
        return new HYPRIteratorCursor(positions);
    }

    public static boolean iteratorHasNext(ZPEType iterator) {
        if (!(iterator instanceof HYPRIteratorCursor)) {
            throw new ZPERuntimeException("Invalid HYPR iterator state.");
        }
        return ((HYPRIteratorCursor) iterator).hasNext();
    }

    public static ZPEType iteratorNext(ZPEType iterator) {
        if (!(iterator instanceof HYPRIteratorCursor)) {
            throw new ZPERuntimeException("Invalid HYPR iterator state.");
        }
        return ((HYPRIteratorCursor) iterator).next();
    }

    public static ZPEType divide(ZPEType left, ZPEType right) {
        requireNumbers("divide", left, right);
        ZPENumber leftNumber = (ZPENumber) left;
        ZPENumber rightNumber = (ZPENumber) right;
        return new ZPENumber(leftNumber.doubleValue() / rightNumber.doubleValue());
    }

    public static ZPEType modulo(ZPEType left, ZPEType right) {
        requireNumbers("calculate modulo for", left, right);
        ZPENumber leftNumber = (ZPENumber) left;
        ZPENumber rightNumber = (ZPENumber) right;
        return new ZPENumber(leftNumber.doubleValue() % rightNumber.doubleValue());
    }

    public static ZPEType floorDivide(ZPEType left, ZPEType right) {
        requireNumbers("floor divide", left, right);
        ZPENumber leftNumber = (ZPENumber) left;
        ZPENumber rightNumber = (ZPENumber) right;
        if (rightNumber.doubleValue() == 0.0) {
            throw new ZPERuntimeException("HYPR cannot perform floor division by zero.");
        }
        return new ZPENumber(Math.floor(leftNumber.doubleValue() / rightNumber.doubleValue()));
    }

    public static ZPEType power(ZPEType left, ZPEType right) {
        requireNumbers("raise to a power", left, right);
        return new ZPENumber(Math.pow(((ZPENumber) left).doubleValue(), ((ZPENumber) right).doubleValue()));
    }

    public static ZPEType concatenate(ZPEType left, ZPEType right) {
        return new ZPEString(stringify(left) + stringify(right));
    }

    private static String stringify(ZPEType value) {
        HYPRProgram program = CURRENT_PROGRAM.get();
        if (program != null
                && value instanceof ZPEObject
                && program.hasMethod((ZPEObject) value, "_output")) {
            try {
                ZPEType output = program.callMethod(CURRENT_RUNTIME.get(), (ZPEObject) value, "_output", new ZPEType[0]);
                return String.valueOf(output);
            } catch (ExitHalt | BreakPointHalt halt) {
                // Halts inside _output become runtime exceptions, because the concatenation that
                // asks for the text declares no checked halts.
                throw new ZPERuntimeException(halt.getMessage());
            }
        }
        return String.valueOf(value);
    }

    public static ZPEBoolean equal(ZPEType left, ZPEType right) {
        if (left instanceof ZPENumber && right instanceof ZPENumber) {
            return booleanValue(Double.compare(
                    ((ZPENumber) left).doubleValue(),
                    ((ZPENumber) right).doubleValue()) == 0);
        }
        return booleanValue(Objects.equals(left, right));
    }

    public static ZPEBoolean notEqual(ZPEType left, ZPEType right) {
        return equal(left, right).invert();
    }

    /**
     * Evaluates exact identity for HYPR's identity operators.
     *
     * <p>Operands must have the same runtime class before equality is tested.</p>
     */
    public static ZPEBoolean exactlyEqual(ZPEType left, ZPEType right) {
        if (left == right) {
            return ZPEBoolean.TRUE();
        }
        if (left == null || right == null || left.getClass() != right.getClass()) {
            return ZPEBoolean.FALSE();
        }
        return booleanValue(left.equals(right));
    }

    public static ZPEBoolean exactlyNotEqual(ZPEType left, ZPEType right) {
        return exactlyEqual(left, right).invert();
    }

    public static ZPEBoolean lessThanOrEqual(ZPEType left, ZPEType right) {
        requireNumbers("compare", left, right);
        return booleanValue(((ZPENumber) left).doubleValue() <= ((ZPENumber) right).doubleValue());
    }

    public static ZPEBoolean greaterThan(ZPEType left, ZPEType right) {
        requireNumbers("compare", left, right);
        return booleanValue(((ZPENumber) left).doubleValue() > ((ZPENumber) right).doubleValue());
    }

    public static ZPEBoolean greaterThanOrEqual(ZPEType left, ZPEType right) {
        requireNumbers("compare", left, right);
        return booleanValue(((ZPENumber) left).doubleValue() >= ((ZPENumber) right).doubleValue());
    }

    public static ZPEBoolean logicalAnd(ZPEType left, ZPEType right) {
        return new ZPEBoolean(isTruthy(left) && isTruthy(right));
    }

    public static ZPEBoolean logicalOr(ZPEType left, ZPEType right) {
        return new ZPEBoolean(isTruthy(left) || isTruthy(right));
    }

    public static ZPEBoolean logicalNot(ZPEType value) {
        return new ZPEBoolean(!isTruthy(value));
    }

    public static ZPEBoolean toBoolean(ZPEType value) {
        return new ZPEBoolean(isTruthy(value));
    }

    public static ZPEType negate(ZPEType value) {
        if (!(value instanceof ZPENumber)) {
            throw new ZPERuntimeException("HYPR cannot negate " + typeName(value) + ".");
        }
        ZPENumber number = (ZPENumber) value;
        Number current = number.currentValue();
        if (isIntegral(current)) {
            return new ZPENumber(-current.longValue());
        }
        return new ZPENumber(-current.doubleValue());
    }

    public static ZPEType checkType(ZPEType value, int declaredType, String objectType) {
        boolean matches = ZPEHelperFunctions.checkType(value, (byte) declaredType);
        if (declaredType == 124
                && (value instanceof HYPRClosure || value instanceof HYPRFunctionReference)) {
            matches = true;
        }
        if (matches
                && declaredType == 125
                && objectType != null
                && !objectType.isEmpty()) {
            HYPRProgram program = CURRENT_PROGRAM.get();
            matches = value instanceof ZPEObject
                    && (((ZPEObject) value).isInstanceOf(objectType)
                    || (program != null && program.isInstanceOf((ZPEObject) value, objectType)));
        }
        if (!matches) {
            String expected = objectType == null || objectType.isEmpty()
                    ? new YASSByteCodes().symbolToString((byte) declaredType)
                    : objectType;
            throw new ZPERuntimeException("HYPR declaration expected " + expected
                    + " but received " + typeName(value) + ".");
        }
        return value;
    }

    public static ZPEType checkParameterType(ZPEType value,
                                             int declaredType,
                                             String encoded) {
        String[] details = encoded.split("\0", -1);
        String functionName = details.length > 0 ? details[0] : "";
        String parameterName = details.length > 1 ? details[1] : "";
        String objectType = details.length > 2 ? details[2] : "";
        try {
            ZPEType checked = checkType(value, declaredType, objectType);
            if (declaredType == 125 && !objectType.isEmpty()) {
                HYPRProgram program = CURRENT_PROGRAM.get();
                if (!(value instanceof ZPEObject)
                        || program == null
                        || !program.isInstanceOf((ZPEObject) value, objectType)) {
                    throw new ZPERuntimeException("HYPR parameter object type does not match.");
                }
            }
            return checked;
        } catch (ZPERuntimeException exception) {
            String target = functionName.isEmpty() ? "anonymous function" : "function `" + functionName + "`";
            throw new ZPERuntimeException("Incorrect type passed for parameter `" + parameterName
                    + "` in " + target);
        }
    }

    /**
     * Validates a return value against its declaration. A declaration may admit several type
     * codes; at least one must match. HYPR closures and function references are accepted for
     * function declarations.
     */
    public static ZPEType checkReturnType(ZPEType value,
                                          String encoded) {
        String[] details = encoded.split("\0", -1);
        String functionName = details.length > 0 ? details[0] : "";
        String types = details.length > 1 ? details[1] : encoded;
        String objectType = details.length > 2 ? details[2] : "";
        String[] objectTypes = objectType.isEmpty() ? new String[0] : objectType.split("\u0001", -1);
        for (int index = 0; index < types.length(); index++) {
            int type = types.charAt(index);
            if ((type == 124 || type == 12)
                    && (value instanceof HYPRClosure || value instanceof HYPRFunctionReference)) {
                return value;
            }
            HYPRProgram program = CURRENT_PROGRAM.get();
            boolean nominalObjectMatch = false;
            if (type == 125 && value instanceof ZPEObject) {
                for (String acceptedObjectType : objectTypes) {
                    if (((ZPEObject) value).isInstanceOf(acceptedObjectType)
                            || (program != null && program.isInstanceOf((ZPEObject) value, acceptedObjectType))) {
                        nominalObjectMatch = true;
                        break;
                    }
                }
            }
            if (ZPEHelperFunctions.checkType(value, (byte) type)
                    && (type != 125
                    || objectTypes.length == 0
                    || nominalObjectMatch)) {
                return value;
            }
        }
        throw new ZPERuntimeException("Runtime exception occurred in '"
                + functionName
                + "' => \"Incorrect data type "
                + typeName(value)
                + " returned.\"");
    }

    public static void assertValue(ZPERuntimeEnvironment runtime,
                                   ZPEType value,
                                   String assertion,
                                   int lineNumber)
            throws ExitHalt {
        if (runtime != null) {
            runtime.handleHYPRAssertion(isTruthy(value), assertion, lineNumber);
        }
    }

    public static void breakpoint(ZPERuntimeEnvironment runtime) throws ExitHalt {
        if (runtime != null) {
            runtime.handleHYPRBreakpoint();
        }
    }

    public static ZPEType createList(ZPEType[] values) {
        ZPEList list = new ZPEList();
        for (ZPEType value : values) {
            list.add(value);
        }
        return list;
    }

    public static ZPEType createRepeatedList(ZPEType value, ZPEType count) {
        if (!(count instanceof ZPENumber)) {
            throw new ZPERuntimeException("HYPR array length must be a number.");
        }
        long length = ((ZPENumber) count).longValue();
        if (length < 0L) {
            throw new ZPERuntimeException("HYPR array length cannot be negative.");
        }
        return new ZPEArray(value instanceof Undefined ? null : value, length);
    }

    public static ZPEType createMap(ZPEType[] entries) {
        if ((entries.length & 1) != 0) {
            throw new ZPERuntimeException("HYPR map literal has an unmatched key.");
        }
        ZPEMap map = new ZPEMap();
        for (int index = 0; index < entries.length; index += 2) {
            map.put(entries[index], entries[index + 1]);
        }
        return map;
    }

    public static ZPEType createOrderedMap(ZPEType[] entries) {
        if ((entries.length & 1) != 0) {
            throw new ZPERuntimeException("HYPR ordered-map literal has an unmatched key.");
        }
        ZPEOrderedMap map = new ZPEOrderedMap();
        for (int index = 0; index < entries.length; index += 2) {
            map.put(entries[index], entries[index + 1]);
        }
        return map;
    }

    public static ZPEType createObject(ZPEType[] properties) {
        if ((properties.length & 1) != 0) {
            throw new ZPERuntimeException("HYPR object literal has an unmatched property name.");
        }
        ZPEObject object = new ZPEObject("");
        for (int index = 0; index < properties.length; index += 2) {
            try {
                object.setProperty(properties[index].toString(),
                        properties[index + 1],
                        (byte) 2,
                        (byte) 118);
            } catch (ZPERuntimeException exception) {
                throw exception;
            }
        }
        return object;
    }

    public static ZPEType createTuple(String encodedTypes) {
        byte[] types = new byte[encodedTypes.length()];
        for (int index = 0; index < types.length; index++) {
            types[index] = (byte) encodedTypes.charAt(index);
        }
        return new ZPETuple(types);
    }

    public static ZPEType setTuple(ZPEType tuple, ZPEType[] values) {
        if (!(tuple instanceof ZPETuple)) {
            throw new ZPERuntimeException("HYPR tuple assignment requires a tuple.");
        }
        ZPETuple target = (ZPETuple) tuple;
        for (int index = 0; index < values.length; index++) {
            target.setValue(values[index], index);
        }
        return target;
    }

    public static ZPEType[] unpack(ZPEType value, int count) {
        if (!(value instanceof Iterable)) {
            throw new ZPERuntimeException("HYPR destructuring requires an iterable value.");
        }
        ArrayList<ZPEType> items = new ArrayList<>();
        for (Object item : (Iterable) value) {
            if (!(item instanceof ZPEType)) {
                throw new ZPERuntimeException("HYPR destructuring encountered a non-ZPE value.");
            }
            ZPEType typedItem = (ZPEType) item;
            if (value instanceof ZPEMap) {
                ZPEMap entry = new ZPEMap();
                entry.put(typedItem, ((ZPEMap) value).get(typedItem));
                items.add(entry);
            } else {
                items.add(typedItem);
            }
        }
        if (items.size() < count) {
            throw new ZPERuntimeException("Not enough elements in HYPR destructuring assignment.");
        }
        return items.subList(0, count).toArray(new ZPEType[0]);
    }

    public static ZPEBoolean isSet(ZPEType value) {
        return new ZPEBoolean(value != null && value != ZPE.UNDEFINED);
    }

    public static ZPEBoolean isCapturedSet(String name) {
        try {
            return isSet(getCaptured(name));
        } catch (ZPERuntimeException ignored) {
            return ZPEBoolean.FALSE();
        }
    }

    public static ZPEBoolean isIndexSet(ZPEType collection, ZPEType index) {
        if (collection instanceof ZPEList && index instanceof ZPENumber) {
            int position = ((ZPENumber) index).intValue();
            return new ZPEBoolean(position >= 0 && position < ((ZPEList) collection).size());
        }
        if (collection instanceof ZPEMap) {
            return new ZPEBoolean(((ZPEMap) collection).containsKey(index));
        }
        if (collection instanceof ZPETuple && index instanceof ZPENumber) {
            int position = ((ZPENumber) index).intValue();
            try {
                return new ZPEBoolean(position >= 0
                        && ((ZPETuple) collection).getIndex((ZPENumber) index) != null);
            } catch (IndexOutOfBoundsException ignored) {
                return ZPEBoolean.FALSE();
            }
        }
        if (collection instanceof ZPEString && index instanceof ZPENumber) {
            int position = ((ZPENumber) index).intValue();
            return new ZPEBoolean(position >= 0 && position < collection.toString().length());
        }
        return ZPEBoolean.FALSE();
    }

    /**
     * Marks the name undefined in the nearest capture scope that owns it, or in the innermost
     * scope when none does.
     */
    public static void unsetCaptured(String name) {
        for (Map<String, ZPEType> scope : CAPTURE_SCOPES.get()) {
            if (scope.containsKey(name)) {
                scope.put(name, ZPE.UNDEFINED);
                return;
            }
        }
        Deque<Map<String, ZPEType>> scopes = CAPTURE_SCOPES.get();
        if (!scopes.isEmpty()) {
            scopes.peek().put(name, ZPE.UNDEFINED);
        }
    }

    public static ZPEBoolean unsetIndex(ZPEType collection, ZPEType index) {
        if (collection instanceof ZPEList && index instanceof ZPENumber) {
            ((ZPEList) collection).removeAt((ZPENumber) index);
            return ZPEBoolean.TRUE();
        }
        if (collection instanceof ZPEMap) {
            ((ZPEMap) collection).remove(index);
            return ZPEBoolean.TRUE();
        }
        // Other collection types are left unchanged.
        return ZPEBoolean.FALSE();
    }

    public static ZPEType getIndex(ZPEType collection, ZPEType index) {
        if (collection instanceof ZPEList && index instanceof ZPENumber) {
            return ((ZPEList) collection).get((ZPENumber) index);
        }
        if (collection instanceof ZPEMap) {
            return ((ZPEMap) collection).get(index);
        }
        if (collection instanceof ZPETuple && index instanceof ZPENumber) {
            return (ZPEType) ((ZPETuple) collection).getIndex((ZPENumber) index);
        }
        if (collection instanceof ZPEString && index instanceof ZPENumber) {
            return new ZPEString(((ZPEString) collection).charAt((ZPENumber) index));
        }
        throw unsupported("index", collection, index);
    }

    public static ZPEType setIndex(ZPEType collection, ZPEType index, ZPEType value) {
        if (collection instanceof ZPEList && index instanceof ZPENumber) {
            ZPEList list = (ZPEList) collection;
            int resolvedIndex = ((ZPENumber) index).intValue();
            if (ZPEInstance.getOptionBase1Property()) {
                resolvedIndex--;
            }
            if (ZPEInstance.getIndexSafetyProperty() && resolvedIndex < 0) {
                resolvedIndex = 0;
            } else {
                // Negative indices count from the end of the list.
                while (resolvedIndex < 0 && !list.isEmpty()) {
                    resolvedIndex = list.size() - Math.abs(resolvedIndex);
                }
            }
            list.set(resolvedIndex, value);
            return collection;
        }
        if (collection instanceof ZPEMap) {
            ((ZPEMap) collection).put(index, value);
            return collection;
        }
        if (collection instanceof ZPETuple && index instanceof ZPENumber) {
            ((ZPETuple) collection).setValue(value, (ZPENumber) index);
            return collection;
        }
        throw unsupported("assign an index in", collection, index);
    }

    public static ZPEType getProperty(ZPEType value, String name) {
        if (value instanceof ZPERecord) {
            return ((ZPERecord) value).getField(name);
        }
        if (!(value instanceof ZPEObject)) {
            throw new ZPERuntimeException("HYPR property access requires an object.");
        }
        ZPEObject object = (ZPEObject) value;
        HYPRProgram program = CURRENT_PROGRAM.get();
        return program == null
                ? object.getProperty(name)
                : program.getProperty(object, name);
    }

    public static ZPEType setProperty(ZPEType value, String name, ZPEType property) {
        if (value instanceof ZPERecord) {
            ((ZPERecord) value).setField(name, property);
            return value;
        }
        if (!(value instanceof ZPEObject)) {
            throw new ZPERuntimeException("HYPR property assignment requires an object.");
        }
        HYPRProgram program = CURRENT_PROGRAM.get();
        if (program != null) {
            return program.setProperty((ZPEObject) value, name, property);
        }
        ((ZPEObject) value).setProperty(name,
                property,
                (byte) 2,
                (byte) 118);
        return value;
    }

    public static ZPEType call(ZPERuntimeEnvironment runtime,
                               String name,
                               ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        HYPRProgram program = CURRENT_PROGRAM.get();
        if (program != null) {
            HYPRProgram.FunctionCallSite site = program.functionCallSite(name);
            if (site != null) {
                return program.call(runtime, site, arguments);
            }
        }
        return callImmediateBuiltin(runtime, name, arguments);
    }

    private static ZPEType callImmediateBuiltin(ZPERuntimeEnvironment runtime,
                                                String name,
                                                ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        HYPRProgram program = CURRENT_PROGRAM.get();
        if (program != null && name.startsWith("$hypr_function_ref_")) {
            return program.functionReference(
                    name.substring("$hypr_function_ref_".length()));
        }
        if (program != null && name.startsWith("$hypr_static_")) {
            String qualified = name.substring("$hypr_static_".length());
            int separator = qualified.lastIndexOf("::");
            if (separator < 0) {
                throw new ZPERuntimeException("Invalid HYPR static member reference `" + qualified + "`.");
            }
            String owner = qualified.substring(0, separator);
            String member = qualified.substring(separator + 2);
            if (program.hasStructure(owner)) {
                return program.callStatic(runtime, owner, member, arguments);
            }
            if (runtime != null) {
                return runtime.invokeModuleFunction(owner, member, arguments);
            }
            throw new ZPERuntimeException("HYPR cannot resolve runtime static method `"
                    + owner + "::" + member + "` without a runtime.");
        }
        if (program != null && name.startsWith("$hypr_new_")) {
            return program.construct(runtime, name.substring("$hypr_new_".length()), arguments);
        }
        if (name.startsWith("$hypr_member_")
                && arguments.length > 0
                && arguments[0] instanceof ZPEMemberType) {
            ZPEType[] methodArguments = new ZPEType[arguments.length - 1];
            System.arraycopy(arguments, 1, methodArguments, 0, methodArguments.length);
            return ((ZPEMemberType) arguments[0]).invokeMember(
                    name.substring("$hypr_member_".length()),
                    methodArguments);
        }
        if (program != null
                && name.startsWith("$hypr_member_")
                && arguments.length > 0
                && arguments[0] instanceof ZPEObject) {
            ZPEType[] methodArguments = new ZPEType[arguments.length - 1];
            System.arraycopy(arguments, 1, methodArguments, 0, methodArguments.length);
            return program.callMethod(runtime,
                    (ZPEObject) arguments[0],
                    name.substring("$hypr_member_".length()),
                    methodArguments);
        }
        if (program != null
                && name.startsWith("$hypr_super_member_")
                && arguments.length > 0
                && arguments[0] instanceof ZPEObject) {
            ZPEType[] methodArguments = new ZPEType[arguments.length - 1];
            System.arraycopy(arguments, 1, methodArguments, 0, methodArguments.length);
            return program.callSuperMethod(runtime, (ZPEObject) arguments[0],
                    name.substring("$hypr_super_member_".length()), methodArguments);
        }
        if (("$hypr_member_put".equals(name)
                || "$hypr_member_append".equals(name))
                && arguments.length == 2
                && arguments[0] instanceof ZPEList) {
            ((ZPEList) arguments[0]).add(arguments[1]);
            return arguments[0];
        }
        if ("$hypr_member_get".equals(name)
                && arguments.length == 2
                && arguments[0] instanceof ZPERecord) {
            return ((ZPERecord) arguments[0]).getField(arguments[1].toString());
        }
        if ("$hypr_member_set".equals(name)
                && arguments.length == 3
                && arguments[0] instanceof ZPERecord) {
            ((ZPERecord) arguments[0]).setField(arguments[1].toString(), arguments[2]);
            return arguments[0];
        }
        if ("$hypr_member_put".equals(name)
                && arguments.length == 3
                && arguments[0] instanceof ZPEMap) {
            ((ZPEMap) arguments[0]).put(arguments[1], arguments[2]);
            return arguments[0];
        }

        switch (name) {
            case "$hypr_is_type_of": {
                requireArguments(name, arguments, 2);
                if (!(arguments[0] instanceof ZPEObject)) {
                    return ZPEBoolean.FALSE();
                }
                String requestedType = arguments[1].toString();
                ZPEObject object = (ZPEObject) arguments[0];
                return new ZPEBoolean(object.isInstanceOf(requestedType)
                        || (program != null && program.isInstanceOf(object, requestedType)));
            }
            case "$hypr_each_source":
                requireArguments(name, arguments, 1);
                return arguments[0] instanceof ZPEExpressionQuery ? ((ZPEExpressionQuery) arguments[0]).asList() : arguments[0];
            case "Math~random_number":
                requireArguments(name, arguments, 2);
                return new MathModule.random_number_Command().call(arguments, runtime);
            case "time": {
                requireArguments(name, arguments, 0);
                long milliseconds = Math.round(System.nanoTime() / 1000000.0);
                return new ZPENumber(Math.floor(milliseconds * 100L) / 100.0);
            }
            case "type": {
                requireArguments(name, arguments, 1);
                return new ZPEString(ZPEHelperFunctions.getTypeString(arguments[0]).toUpperCase());
            }
            case "list_get_length":
            case "count":
            case "$hypr_member_length": {
                requireArguments(name, arguments, 1);
                if (arguments[0] instanceof ZPEList) {
                    return new ZPENumber(((ZPEList) arguments[0]).size());
                }
                if (arguments[0] instanceof ZPEMap) {
                    return new ZPENumber(((ZPEMap) arguments[0]).size());
                }
                if (arguments[0] instanceof ZPEString) {
                    return new ZPENumber(arguments[0].toString().length());
                }
                if (arguments[0] instanceof ZPEExpressionQuery) {
                    return new ZPENumber(((ZPEExpressionQuery) arguments[0]).size());
                }
                throw new ZPERuntimeException("HYPR " + name + " requires a list, map, string, or query.");
            }
            case "$hypr_member_to_list": {
                requireArguments(name, arguments, 1);
                if (!(arguments[0] instanceof ZPEExpressionQuery)) {
                    throw new ZPERuntimeException("HYPR to_list requires a ZEQL query.");
                }
                return ((ZPEExpressionQuery) arguments[0]).asList();
            }
            case "empty": {
                requireArguments(name, arguments, 1);
                if (arguments[0] instanceof ZPEList) {
                    return new ZPEBoolean(((ZPEList) arguments[0]).isEmpty());
                }
                if (arguments[0] instanceof ZPEMap) {
                    return new ZPEBoolean(((ZPEMap) arguments[0]).isEmpty());
                }
                return new ZPEBoolean(arguments[0] == null || arguments[0].toString().isEmpty());
            }
            case "floor": {
                requireArguments(name, arguments, 1);
                if (!(arguments[0] instanceof ZPENumber)) {
                    throw new ZPERuntimeException("HYPR floor requires a number.");
                }
                return new ZPENumber(Math.floor(((ZPENumber) arguments[0]).doubleValue()));
            }
            case "absolute_value":
                requireArguments(name, arguments, 1);
                return new ZPENumber(Math.abs(((ZPENumber) arguments[0]).doubleValue()));
            case "square_root":
                requireArguments(name, arguments, 1);
                return new ZPENumber(Math.sqrt(((ZPENumber) arguments[0]).doubleValue()));
            case "cube_root":
                requireArguments(name, arguments, 1);
                return new ZPENumber(Math.cbrt(((ZPENumber) arguments[0]).doubleValue()));
            case "log":
                requireArguments(name, arguments, 1);
                return new ZPENumber(Math.log(((ZPENumber) arguments[0]).doubleValue()));
            case "ceiling":
                requireArguments(name, arguments, 1);
                return new ZPENumber(Math.ceil(((ZPENumber) arguments[0]).doubleValue()));
            case "sine":
                requireArguments(name, arguments, 1);
                return new ZPENumber(Math.sin(((ZPENumber) arguments[0]).doubleValue()));
            case "cosine":
                requireArguments(name, arguments, 1);
                return new ZPENumber(Math.cos(((ZPENumber) arguments[0]).doubleValue()));
            case "tangent":
                requireArguments(name, arguments, 1);
                return new ZPENumber(Math.tan(((ZPENumber) arguments[0]).doubleValue()));
            case "round": {
                if (arguments.length == 1) {
                    return new ZPENumber(Math.round(((ZPENumber) arguments[0]).doubleValue()));
                }
                if (arguments.length == 2) {
                    double divisor = Math.pow(10.0, ((ZPENumber) arguments[1]).intValue());
                    return new ZPENumber(Math.floor(((ZPENumber) arguments[0]).doubleValue() * divisor) / divisor);
                }
                return runtime.invokePredefinedFunction(name, arguments);
            }
            case "string_get_length":
                requireArguments(name, arguments, 1);
                return new ZPENumber(arguments[0].toString().length());
            case "string_to_lowercase":
                requireArguments(name, arguments, 1);
                return ZPEString.newStr(arguments[0].toString().toLowerCase());
            case "string_to_uppercase":
                requireArguments(name, arguments, 1);
                if (arguments[0] == null) {
                    // Null input yields zero.
                    return new ZPENumber(0);
                }
                return ZPEString.newStr(arguments[0].toString().toUpperCase());
            case "string_starts_with":
                requireArguments(name, arguments, 2);
                return new ZPEBoolean(arguments[0].toString().startsWith(arguments[1].toString()));
            case "string_ends_with":
                requireArguments(name, arguments, 2);
                return new ZPEBoolean(arguments[0].toString().endsWith(arguments[1].toString()));
            case "string_trim":
                if (arguments.length == 1) {
                    return ZPEString.newStr(arguments[0].toString().trim());
                }
                return runtime.invokePredefinedFunction(name, arguments);
            case "string_compare":
                if (arguments.length == 2) {
                    return new ZPENumber(Integer.signum(arguments[0].toString().compareTo(arguments[1].toString())));
                }
                return runtime.invokePredefinedFunction(name, arguments);
            case "string_contains": {
                if (arguments.length < 2) {
                    throw new ZPERuntimeException("HYPR string_contains requires text and at least one search value.");
                }
                String text = arguments[0].toString();
                for (int index = 1; index < arguments.length; index++) {
                    if (!text.contains(arguments[index].toString())) {
                        return ZPEBoolean.FALSE();
                    }
                }
                return ZPEBoolean.TRUE();
            }
            case "list_add_element":
                requireArguments(name, arguments, 2);
                if (!(arguments[0] instanceof ZPEList)) {
                    throw new ZPERuntimeException("HYPR list_add_element requires a list.");
                }
                ((ZPEList) arguments[0]).add(arguments[1]);
                return arguments[0];
            case "list_slice": {
                if (arguments.length < 2
                        || arguments.length > 3
                        || !(arguments[0] instanceof ZPEList)
                        || !(arguments[1] instanceof ZPENumber)) {
                    throw new ZPERuntimeException("HYPR list_slice requires a list, offset, and optional length.");
                }
                ZPEList source = (ZPEList) arguments[0];
                int start = ((ZPENumber) arguments[1]).intValue();
                int length = arguments.length == 3 ? ((ZPENumber) arguments[2]).intValue() : source.size() - start;
                ZPEList slice = new ZPEList();
                for (int index = start; index < start + length; index++) {
                    slice.add(source.get(index));
                }
                return slice;
            }
            case "list_swap_elements": {
                requireArguments(name, arguments, 3);
                if (!(arguments[0] instanceof ZPEList)
                        || !(arguments[1] instanceof ZPENumber)
                        || !(arguments[2] instanceof ZPENumber)) {
                    throw new ZPERuntimeException("HYPR list_swap_elements requires a list and two indices.");
                }
                ZPEList list = (ZPEList) arguments[0];
                int first = ((ZPENumber) arguments[1]).intValue();
                int second = ((ZPENumber) arguments[2]).intValue();
                ZPEType temporary = list.get(first);
                list.set(first, list.get(second));
                list.set(second, temporary);
                return list;
            }
            case "$hypr_iterable_values": {
                requireArguments(name, arguments, 1);
                if (arguments[0] instanceof ZPEList) {
                    return arguments[0];
                }
                if (arguments[0] instanceof ZPEMap) {
                    ZPEList keys = new ZPEList();
                    keys.addAll(((ZPEMap) arguments[0]).keySet());
                    return keys;
                }
                if (arguments[0] instanceof ZPEString) {
                    return arguments[0];
                }
                if (arguments[0] instanceof ZPEExpressionQuery) {
                    return arguments[0];
                }
                throw new ZPERuntimeException("HYPR for-each requires a list, map, string, or query.");
            }
            case "$hypr_this": {
                ZPEObject receiver = CURRENT_RECEIVER.get();
                if (receiver == null) {
                    throw new ZPERuntimeException("HYPR object method has no bound receiver.");
                }
                return receiver;
            }
            default:
                if (runtime != null) {
                    return runtime.invokePredefinedFunction(name, arguments);
                }
                throw new ZPERuntimeException("HYPR cannot currently resolve runtime function `"
                        + name + "`.");
        }
    }

    private static void requireArguments(String name, ZPEType[] arguments, int expected) {
        if (arguments.length != expected) {
            throw new ZPERuntimeException("HYPR builtin `" + name + "` expected "
                    + expected + " arguments but received " + arguments.length + ".");
        }
    }

    static ZPEType withProgram(HYPRProgram program,
                               ZPERuntimeEnvironment runtime,
                               ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        HYPRProgram previous = CURRENT_PROGRAM.get();
        ZPERuntimeEnvironment previousRuntime = CURRENT_RUNTIME.get();
        CURRENT_PROGRAM.set(program);
        CURRENT_RUNTIME.set(runtime);
        try {
            return invocation.invoke();
        } finally {
            if (previous == null) {
                CURRENT_PROGRAM.remove();
            } else {
                CURRENT_PROGRAM.set(previous);
            }
            if (previousRuntime == null) {
                CURRENT_RUNTIME.remove();
            } else {
                CURRENT_RUNTIME.set(previousRuntime);
            }
        }
    }

    static ZPEType withReceiver(ZPEObject receiver, ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        ZPEObject previous = CURRENT_RECEIVER.get();
        CURRENT_RECEIVER.set(receiver);
        try {
            return invocation.invoke();
        } finally {
            if (previous == null) {
                CURRENT_RECEIVER.remove();
            } else {
                CURRENT_RECEIVER.set(previous);
            }
        }
    }

    static ZPEType withFrame(HYPRFrame frame, ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        HYPRFrame previous = bindFrame(frame);
        try {
            return invocation.invoke();
        } finally {
            restoreFrame(previous);
        }
    }

    public static HYPRFrame bindFrame(HYPRFrame frame) {
        HYPRFrame previous = CURRENT_FRAME.get();
        CURRENT_FRAME.set(frame);
        return previous;
    }

    public static void restoreFrame(HYPRFrame frame) {
        if (frame == null) {
            CURRENT_FRAME.remove();
        } else {
            CURRENT_FRAME.set(frame);
        }
    }

    public static HYPRFrame currentFrame() {
        return CURRENT_FRAME.get();
    }

    public static ZPEType createException(Throwable exception, ZPERuntimeEnvironment runtime) {
        String message = exception.getMessage();
        if (message == null || message.isEmpty()) {
            message = exception.getClass().getSimpleName();
        }
        return new ExceptionObject(runtime, null, message);
    }

    static ZPEType withCaptureScope(ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        return withCaptureScope(new HashMap<>(), invocation);
    }

    static ZPEType withCaptureScope(Map<String, ZPEType> initialValues,
                                    ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        return pushCaptureScope(new HashMap<>(initialValues), invocation);
    }

    static ZPEType withMutableCaptureScope(Map<String, ZPEType> values,
                                           ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        return pushCaptureScope(values, invocation);
    }

    static List<Map<String, ZPEType>> currentCaptureScopes() {
        return new ArrayList<>(CAPTURE_SCOPES.get());
    }

    static ZPEType withCaptureScopes(List<Map<String, ZPEType>> scopes,
                                     ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        return withCaptureScopes(scopes, scopes.size() - 1, invocation);
    }

    private static ZPEType withCaptureScopes(List<Map<String, ZPEType>> scopes,
                                             int index,
                                             ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        if (index < 0) {
            return invocation.invoke();
        }
        return pushCaptureScope(scopes.get(index),
                () -> withCaptureScopes(scopes, index - 1, invocation));
    }

    private static ZPEType pushCaptureScope(Map<String, ZPEType> values,
                                            ProgramInvocation invocation)
            throws ExitHalt, BreakPointHalt {
        Deque<Map<String, ZPEType>> scopes = CAPTURE_SCOPES.get();
        scopes.push(values);
        try {
            return invocation.invoke();
        } finally {
            scopes.pop();
            if (scopes.isEmpty()) {
                CAPTURE_SCOPES.remove();
            }
        }
    }

    public static ZPEType createClosure(int definitionId, ZPEType[] captureValues) {
        HYPRProgram program = CURRENT_PROGRAM.get();
        if (program == null) {
            throw new ZPERuntimeException("HYPR cannot create a closure outside a compiled program.");
        }
        return program.createClosure(definitionId, captureValues);
    }

    public static ZPEType callClosure(ZPERuntimeEnvironment runtime,
                                      ZPEType closure,
                                      ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        if (closure instanceof HYPRFunctionReference) {
            return ((HYPRFunctionReference) closure).invoke(runtime, arguments);
        }
        if (!(closure instanceof HYPRClosure)) {
            throw new ZPERuntimeException("HYPR callable invocation requires a function.");
        }
        return ((HYPRClosure) closure).invoke(runtime, arguments);
    }

    public static ZPEType createQuery(ZPERuntimeEnvironment runtime,
                                      ZPEType source,
                                      ZPEType predicate,
                                      ZPEType projection)
            throws ExitHalt, BreakPointHalt {
        if (!(source instanceof Iterable)) {
            throw new ZPERuntimeException("ZEQL query source is not iterable.");
        }
        return new ZPEExpressionQuery((Iterable) source,
                predicate == null ? null : () -> {
                    ZPEType[] arguments = new ZPEType[1];
                    return item -> {
                        arguments[0] = item;
                        return callClosure(runtime, predicate, arguments);
                    };
                },
                () -> {
                    ZPEType[] arguments = new ZPEType[1];
                    return item -> {
                        arguments[0] = item;
                        return callClosure(runtime, projection, arguments);
                    };
                });
    }

    public static void setCaptured(String name, ZPEType value) {
        Deque<Map<String, ZPEType>> scopes = CAPTURE_SCOPES.get();
        if (!scopes.isEmpty()) {
            scopes.peek().put(name, value);
        }
    }

    public static ZPEType getCaptured(String name) {
        for (Map<String, ZPEType> scope : CAPTURE_SCOPES.get()) {
            if (scope.containsKey(name)) {
                return scope.get(name);
            }
        }
        // A method reads a field of its receiver by its bare name.
        ZPEObject receiver = CURRENT_RECEIVER.get();
        String field = name.startsWith("$") ? name.substring(1) : name;
        if (receiver != null && receiver.hasVariable(field)) {
            return receiver.getRawVariable(field).getValue();
        }
        // Host globals (SYSTEM, REQUEST, RESPONSE) are the runtime's, named without the $.
        ZPERuntimeEnvironment runtime = CURRENT_RUNTIME.get();
        if (runtime != null && name.startsWith("$")) {
            runtime.ensureFullRuntimeInitialisation();
            if (runtime.globalVariableExists(name.substring(1))) {
                return runtime.getGlobalVariable(name.substring(1));
            }
        }
        throw new ZPERuntimeException("HYPR could not resolve captured variable `" + name + "`.");
    }

    static Map<String, ZPEType> captureOwner(String name, ZPEType initialValue) {
        Deque<Map<String, ZPEType>> scopes = CAPTURE_SCOPES.get();
        for (Map<String, ZPEType> scope : scopes) {
            if (scope.containsKey(name)) {
                return scope;
            }
        }
        if (scopes.isEmpty()) {
            throw new ZPERuntimeException("HYPR cannot bind captured variable `" + name + "`.");
        }
        scopes.peek().put(name, initialValue);
        return scopes.peek();
    }

    public static ZPEType capturedOr(String name, ZPEType currentValue) {
        for (Map<String, ZPEType> scope : CAPTURE_SCOPES.get()) {
            if (scope.containsKey(name)) {
                return scope.get(name);
            }
        }
        return currentValue;
    }

    public static boolean isTruthy(ZPEType value) {
        return ZPEHelperFunctions.ToBoolean(value);
    }

    public static void validateArgumentCount(String functionName,
                                             int expected,
                                             ZPEType[] arguments) {
        if (arguments.length != expected) {
            throw new ZPERuntimeException("HYPR function `" + functionName
                    + "` expected " + expected + " arguments but received "
                    + arguments.length + ".");
        }
    }

    public static void print(ZPERuntimeEnvironment runtime, ZPEType[] values)
            throws ExitHalt, BreakPointHalt {
        if (runtime == null) {
            throw new ZPERuntimeException("HYPR PRINT requires a ZPERuntimeEnvironment.");
        }
        try {
            runtime.printValues(values);
        } catch (ZPEException | InternalException exception) {
            throw new ZPERuntimeException(exception.getMessage());
        }
    }

    private static void requireNumbers(String operation, ZPEType left, ZPEType right) {
        if (!(left instanceof ZPENumber) || !(right instanceof ZPENumber)) {
            throw unsupported(operation, left, right);
        }
    }

    private static ZPEBoolean booleanValue(boolean value) {
        return value ? ZPEBoolean.TRUE() : ZPEBoolean.FALSE();
    }

    private static boolean isIntegral(Number value) {
        return value instanceof Byte
                || value instanceof Short
                || value instanceof Integer
                || value instanceof Long;
    }

    private static ZPERuntimeException unsupported(String operation,
                                                   ZPEType left,
                                                   ZPEType right) {
        return new ZPERuntimeException("HYPR cannot " + operation
                + " values of type " + typeName(left)
                + " and " + typeName(right) + ".");
    }

    private static String typeName(ZPEType value) {
        return value == null ? "null" : value.getClass().getSimpleName();
    }

    @FunctionalInterface
    interface ProgramInvocation {
        ZPEType invoke() throws ExitHalt, BreakPointHalt;
    }
}
