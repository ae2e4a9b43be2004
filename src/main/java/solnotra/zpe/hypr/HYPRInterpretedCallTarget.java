package solnotra.zpe.hypr;

import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.hypr.HYPR.HYPRCallTarget;
import solnotra.zpe.hypr.HYPR.HYPRExecutionPlan;
import solnotra.zpe.hypr.HYPR.HYPRInstruction;
import solnotra.zpe.hypr.HYPR.HYPROpcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static solnotra.zpe.hypr.HYPRExecutionSupport.*;

public final class HYPRInterpretedCallTarget implements HYPRCallTarget {
    private final HYPRExecutionPlan plan;
    private final boolean directSelfCalls;
    private final boolean integralSelf;
    private final HYPROpcode[] integralOpcodes;
    private final int[] integralOperands;
    private final long[] integralConstants;
    private final IntegralRecurrence integralRecurrence;

    public HYPRInterpretedCallTarget(HYPRExecutionPlan plan) {
        this.plan = plan;
        directSelfCalls = supportsDirectSelfCalls(plan);
        integralSelf = supportsIntegralSelf(plan);
        if (integralSelf) {
            int size = plan.instructions().size();
            integralOpcodes = new HYPROpcode[size];
            integralOperands = new int[size];
            integralConstants = new long[size];
            for (int index = 0; index < size; index++) {
                HYPRInstruction instruction = plan.instructions().get(index);
                integralOpcodes[index] = instruction.opcode();
                integralOperands[index] = instruction.operand();
                if (instruction.opcode() == HYPROpcode.CONSTANT) {
                    integralConstants[index] = ((ZPENumber) instruction.constant()).longValue();
                }
            }
            integralRecurrence = IntegralRecurrence.tryCreate(plan);
        } else {
            integralOpcodes = null;
            integralOperands = null;
            integralConstants = null;
            integralRecurrence = null;
        }
    }

    @Override
    public ZPEType invoke(ZPERuntimeEnvironment runtime, ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        if (arguments.length != plan.argumentCount()) {
            throw new ZPERuntimeException(
                    "HYPR function `" + plan.functionName() + "` expected " + plan.argumentCount()
                            + " arguments but received " + arguments.length + ".");
        }
        if (integralSelf && isIntegralNumber(arguments[0])) {
            long value = ((ZPENumber) arguments[0]).longValue();
            if (integralRecurrence != null) {
                return new ZPENumber(Long.valueOf(integralRecurrence.invoke(value)));
            }
            return new ZPENumber(Long.valueOf(invokeIntegral(value, new IntegralFrames(integralOpcodes.length), 0)));
        }
        HYPRFrame frame = new HYPRFrame(arguments, plan.localCount());
        ZPEType[] locals = frame.locals();
        return withFrame(frame, () -> invokeFrame(runtime, arguments, locals));
    }

    private ZPEType invokeFrame(ZPERuntimeEnvironment runtime, ZPEType[] arguments,
            ZPEType[] locals) throws ExitHalt, BreakPointHalt {
        List<ZPEType> stack = new ArrayList<>();
        List<HYPRInstruction> code = plan.instructions();
        int ip = 0;
        while (ip < code.size()) {
            HYPRInstruction instruction = code.get(ip);
            try {
                switch (instruction.opcode()) {
                    case CONSTANT -> {
                        stack.add(instruction.constant());
                        ip++;
                    }
                    case LOAD_ARGUMENT -> {
                        stack.add(arguments[instruction.operand()]);
                        ip++;
                    }
                    case STORE_ARGUMENT -> {
                        arguments[instruction.operand()] = pop(stack, ip);
                        ip++;
                    }
                    case LOAD_LOCAL -> {
                        stack.add(locals[instruction.operand()]);
                        ip++;
                    }
                    case STORE_LOCAL -> {
                        locals[instruction.operand()] = pop(stack, ip);
                        if (plan.isLocalCaptured(instruction.operand())) {
                            setCaptured(plan.localName(instruction.operand()),
                                    locals[instruction.operand()]);
                        }
                        ip++;
                    }
                    case LOAD_CAPTURE -> {
                        stack.add(getCaptured(instruction.name()));
                        ip++;
                    }
                    case STORE_CAPTURE -> {
                        setCaptured(instruction.name(), pop(stack, ip));
                        ip++;
                    }
                    case GET_STATIC_PROPERTY -> {
                        stack.add(getStaticProperty(instruction.name()));
                        ip++;
                    }
                    case SET_STATIC_PROPERTY -> {
                        stack.add(setStaticProperty(instruction.name(), pop(stack, ip)));
                        ip++;
                    }
                    case COPY_VALUE -> {
                        stack.add(copyValue(pop(stack, ip)));
                        ip++;
                    }
                    case CHECK_TYPE -> {
                        stack.add(checkType(pop(stack, ip), instruction.operand(),
                                instruction.name()));
                        ip++;
                    }
                    case CHECK_PARAMETER_TYPE -> {
                        stack.add(checkParameterType(pop(stack, ip), instruction.operand(),
                                instruction.name()));
                        ip++;
                    }
                    case CHECK_RETURN_TYPE -> {
                        stack.add(checkReturnType(pop(stack, ip), instruction.name()));
                        ip++;
                    }
                    case TYPE_NAME -> {
                        stack.add(yassTypeName(pop(stack, ip)));
                        ip++;
                    }
                    case CAST -> {
                        stack.add(cast(pop(stack, ip), instruction.operand()));
                        ip++;
                    }
                    case DUPLICATE -> {
                        ZPEType value = pop(stack, ip);
                        stack.add(value);
                        stack.add(value);
                        ip++;
                    }
                    case IS_DEFINED -> {
                        stack.add(isDefined(pop(stack, ip)));
                        ip++;
                    }
                    case ADD -> {
                        binary(stack, ip, HYPRExecutionSupport::add);
                        ip++;
                    }
                    case SUBTRACT -> {
                        binary(stack, ip, HYPRExecutionSupport::subtract);
                        ip++;
                    }
                    case MULTIPLY -> {
                        binary(stack, ip, HYPRExecutionSupport::multiply);
                        ip++;
                    }
                    case DIVIDE -> {
                        binary(stack, ip, HYPRExecutionSupport::divide);
                        ip++;
                    }
                    case FLOOR_DIVIDE -> {
                        binary(stack, ip, HYPRExecutionSupport::floorDivide);
                        ip++;
                    }
                    case MODULO -> {
                        binary(stack, ip, HYPRExecutionSupport::modulo);
                        ip++;
                    }
                    case POWER -> {
                        binary(stack, ip, HYPRExecutionSupport::power);
                        ip++;
                    }
                    case CONCATENATE -> {
                        binary(stack, ip, HYPRExecutionSupport::concatenate);
                        ip++;
                    }
                    case EQUAL -> {
                        binary(stack, ip, HYPRExecutionSupport::equal);
                        ip++;
                    }
                    case NOT_EQUAL -> {
                        binary(stack, ip, HYPRExecutionSupport::notEqual);
                        ip++;
                    }
                    case EXACTLY_EQUAL -> {
                        binary(stack, ip, HYPRExecutionSupport::exactlyEqual);
                        ip++;
                    }
                    case EXACTLY_NOT_EQUAL -> {
                        binary(stack, ip, HYPRExecutionSupport::exactlyNotEqual);
                        ip++;
                    }
                    case LESS_THAN -> {
                        binary(stack, ip, HYPRExecutionSupport::lessThan);
                        ip++;
                    }
                    case LESS_THAN_OR_EQUAL -> {
                        binary(stack, ip, HYPRExecutionSupport::lessThanOrEqual);
                        ip++;
                    }
                    case GREATER_THAN -> {
                        binary(stack, ip, HYPRExecutionSupport::greaterThan);
                        ip++;
                    }
                    case GREATER_THAN_OR_EQUAL -> {
                        binary(stack, ip, HYPRExecutionSupport::greaterThanOrEqual);
                        ip++;
                    }
                    case LOGICAL_AND -> {
                        binary(stack, ip, HYPRExecutionSupport::logicalAnd);
                        ip++;
                    }
                    case LOGICAL_OR -> {
                        binary(stack, ip, HYPRExecutionSupport::logicalOr);
                        ip++;
                    }
                    case LOGICAL_NOT -> {
                        stack.add(logicalNot(pop(stack, ip)));
                        ip++;
                    }
                    case TO_BOOLEAN -> {
                        stack.add(new ZPEBoolean(isTruthy(pop(stack, ip))));
                        ip++;
                    }
                    case NEGATE -> {
                        stack.add(negate(pop(stack, ip)));
                        ip++;
                    }
                    case CREATE_LIST -> {
                        stack.add(createList(popValues(stack, instruction.operand(), ip)));
                        ip++;
                    }
                    case CREATE_REPEATED_LIST -> {
                        ZPEType count = pop(stack, ip);
                        ZPEType value = pop(stack, ip);
                        stack.add(createRepeatedList(value, count));
                        ip++;
                    }
                    case CREATE_MAP -> {
                        stack.add(createMap(popValues(stack, instruction.operand(), ip)));
                        ip++;
                    }
                    case CREATE_ORDERED_MAP -> {
                        stack.add(createOrderedMap(popValues(stack, instruction.operand(), ip)));
                        ip++;
                    }
                    case CREATE_OBJECT -> {
                        stack.add(createObject(popValues(stack, instruction.operand(), ip)));
                        ip++;
                    }
                    case CREATE_TUPLE -> {
                        stack.add(createTuple(instruction.name()));
                        ip++;
                    }
                    case SET_TUPLE -> {
                        ZPEType[] values = popValues(stack, instruction.operand(), ip);
                        ZPEType tuple = pop(stack, ip);
                        stack.add(setTuple(tuple, values));
                        ip++;
                    }
                    case CREATE_CLOSURE -> {
                        HYPRLambdaRegistry.LambdaDefinition definition =
                                HYPRLambdaRegistry.get(instruction.operand());
                        if (definition == null) {
                            throw new ZPERuntimeException("HYPR closure definition is unavailable.");
                        }
                        stack.add(createClosure(instruction.operand(),
                                popValues(stack, definition.captures.size(), ip)));
                        ip++;
                    }
                    case CREATE_QUERY -> {
                        ZPEType projection = pop(stack, ip);
                        ZPEType predicate =
                                instruction.operand() == 0 ? null : pop(stack, ip);
                        ZPEType source = pop(stack, ip);
                        stack.add(createQuery(runtime, source, predicate, projection));
                        ip++;
                    }
                    case CALL_CLOSURE -> {
                        ZPEType[] values = popValues(stack, instruction.operand(), ip);
                        ZPEType closure = pop(stack, ip);
                        stack.add(callClosure(runtime, closure, values));
                        for (int slot : plan.capturedLocalSlots()) {
                            locals[slot] = capturedOr(plan.localName(slot), locals[slot]);
                        }
                        ip++;
                    }
                    case UNPACK -> {
                        ZPEType[] values =
                                unpack(pop(stack, ip), instruction.operand());
                        for (ZPEType value : values) {
                            stack.add(value);
                        }
                        ip++;
                    }
                    case IS_SET -> {
                        stack.add(isSet(pop(stack, ip)));
                        ip++;
                    }
                    case IS_CAPTURE_SET -> {
                        stack.add(isCapturedSet(instruction.name()));
                        ip++;
                    }
                    case IS_INDEX_SET -> {
                        binary(stack, ip, HYPRExecutionSupport::isIndexSet);
                        ip++;
                    }
                    case UNSET_CAPTURE -> {
                        unsetCaptured(instruction.name());
                        ip++;
                    }
                    case UNSET_INDEX -> {
                        binary(stack, ip, HYPRExecutionSupport::unsetIndex);
                        ip++;
                    }
                    case RUNTIME_BLOCK -> {
                        stack.add(HYPRRuntimeBridge.runBlock(runtime, instruction.operand()));
                        ip++;
                    }
                    case TRY_START -> ip++;
                    case CATCH -> {
                        locals[instruction.operand()] = pop(stack, ip);
                        if (plan.isLocalCaptured(instruction.operand())) {
                            setCaptured(plan.localName(instruction.operand()),
                                    locals[instruction.operand()]);
                        }
                        ip++;
                    }
                    case GET_INDEX -> {
                        binary(stack, ip, HYPRExecutionSupport::getIndex);
                        ip++;
                    }
                    case SET_INDEX -> {
                        ZPEType value = pop(stack, ip);
                        ZPEType index = pop(stack, ip);
                        ZPEType collection = pop(stack, ip);
                        stack.add(setIndex(collection, index, value));
                        ip++;
                    }
                    case GET_PROPERTY -> {
                        stack.add(getProperty(pop(stack, ip), instruction.name()));
                        ip++;
                    }
                    case SET_PROPERTY -> {
                        ZPEType propertyValue = pop(stack, ip);
                        ZPEType object = pop(stack, ip);
                        stack.add(setProperty(object, instruction.name(), propertyValue));
                        ip++;
                    }
                    case CALL -> {
                        stack.add(call(runtime, instruction.name(),
                                popValues(stack, instruction.operand(), ip)));
                        ip++;
                    }
                    case SELF_CALL -> {
                        if (directSelfCalls && instruction.operand() == 1) {
                            stack.add(invokeSelfOne(this, runtime, pop(stack, ip)));
                            ip++;
                            break;
                        }
                        ZPEType[] selfArguments = popValues(stack, instruction.operand(), ip);
                        stack.add(directSelfCalls ? invoke(runtime, selfArguments)
                                : call(runtime, instruction.name(), selfArguments));
                        ip++;
                    }
                    case JUMP -> ip = instruction.operand();
                    case JUMP_IF_FALSE -> ip = isTruthy(pop(stack, ip)) ? ip + 1
                            : instruction.operand();
                    case NUMERIC_RANGE_TEST -> {
                        int[] slots = numericRangeSlots(instruction.name(), 3, ip);
                        ip = numericRangeContinues(locals[slots[0]], locals[slots[1]], locals[slots[2]])
                                ? ip + 1 : instruction.operand();
                    }
                    case NUMERIC_RANGE_STEP -> {
                        int[] slots = numericRangeSlots(instruction.name(), 2, ip);
                        locals[slots[0]] = numericRangeStep(locals[slots[0]], locals[slots[1]]);
                        if (plan.isLocalCaptured(slots[0])) {
                            setCaptured(plan.localName(slots[0]), locals[slots[0]]);
                        }
                        ip++;
                    }
                    case COUNTED_RANGE_PREPARE -> {
                        int[] slots = numericRangeSlots(instruction.name(), 3, ip);
                        locals[slots[2]] =
                                countedRangePrepare(locals[slots[0]], locals[slots[1]]);
                        ip++;
                    }
                    case COUNTED_RANGE_TEST -> {
                        int slot = numericRangeSlots(instruction.name(), 1, ip)[0];
                        ip = countedRangeContinues(locals[slot]) ? ip + 1 : instruction.operand();
                    }
                    case COUNTED_RANGE_STEP -> {
                        int slot = numericRangeSlots(instruction.name(), 1, ip)[0];
                        locals[slot] = countedRangeStepInPlace(locals[slot]);
                        ip++;
                    }
                    case CREATE_ITERATOR -> {
                        stack.add(createIterator(pop(stack, ip), instruction.operand() == 1));
                        ip++;
                    }
                    case ITERATOR_HAS_NEXT -> {
                        int iteratorSlot = numericRangeSlots(instruction.name(), 1, ip)[0];
                        ip = iteratorHasNext(locals[iteratorSlot]) ? ip + 1 : instruction.operand();
                    }
                    case ITERATOR_NEXT -> {
                        int[] slots = numericRangeSlots(instruction.name(), 2, ip);
                        locals[slots[1]] = iteratorNext(locals[slots[0]]);
                        if (plan.isLocalCaptured(slots[1])) {
                            setCaptured(plan.localName(slots[1]), locals[slots[1]]);
                        }
                        ip++;
                    }
                    case ASSERT -> {
                        assertValue(runtime, pop(stack, ip), instruction.name(),
                                instruction.operand());
                        ip++;
                    }
                    case BREAKPOINT -> {
                        breakpoint(runtime);
                        ip++;
                    }
                    case POP -> {
                        pop(stack, ip);
                        ip++;
                    }
                    case PRINT -> {
                        ZPEType[] values = new ZPEType[instruction.operand()];
                        for (int index = values.length - 1; index >= 0; index--) {
                            values[index] = pop(stack, ip);
                        }
                        print(runtime, values);
                        ip++;
                    }
                    case RETURN -> {
                        return stack.isEmpty() ? ZPE.UNDEFINED : stack.remove(stack.size() - 1);
                    }
                    default -> throw new ZPERuntimeException(
                            "Unsupported HYPR opcode " + instruction.opcode() + ".");
                }
            } catch (ZPERuntimeException | IndexOutOfBoundsException exception) {
                int handler = findExceptionHandler(code, ip);
                if (handler < 0) {
                    throw exception;
                }
                stack.clear();
                stack.add(createException(exception, runtime));
                ip = handler;
            }
        }
        return ZPE.UNDEFINED;
    }

    private static boolean supportsDirectSelfCalls(HYPRExecutionPlan plan) {
        if (!plan.capturedLocalSlots().isEmpty()) {
            return false;
        }
        for (HYPRInstruction instruction : plan.instructions()) {
            switch (instruction.opcode()) {
                case LOAD_CAPTURE, STORE_CAPTURE, CREATE_CLOSURE, IS_CAPTURE_SET, UNSET_CAPTURE ->
                        {
                    return false;
                }
                default -> {
                }
            }
        }
        return true;
    }

    private boolean supportsIntegralSelf(HYPRExecutionPlan plan) {
        if (plan.argumentCount() != 1 || plan.localCount() != 0 || !directSelfCalls) {
            return false;
        }
        boolean recursive = false;
        List<HYPRInstruction> instructions = plan.instructions();
        for (int index = 0; index < instructions.size(); index++) {
            HYPRInstruction instruction = instructions.get(index);
            switch (instruction.opcode()) {
                case CONSTANT -> {
                    if (!(instruction.constant() instanceof ZPENumber)
                            || !isIntegralNumber(instruction.constant())) {
                        return false;
                    }
                }
                case LOAD_ARGUMENT, STORE_ARGUMENT, CHECK_RETURN_TYPE, ADD, SUBTRACT, MULTIPLY, NEGATE,
                        JUMP, JUMP_IF_FALSE, POP, RETURN -> {
                }
                case EQUAL, NOT_EQUAL, EXACTLY_EQUAL, EXACTLY_NOT_EQUAL, LESS_THAN,
                        LESS_THAN_OR_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL -> {
                    if (index + 1 >= instructions.size()
                            || instructions.get(index + 1).opcode() != HYPROpcode.JUMP_IF_FALSE) {
                        return false;
                    }
                }
                case CHECK_PARAMETER_TYPE -> {
                    if (instruction.operand() != 'x') {
                        return false;
                    }
                }
                case SELF_CALL -> {
                    if (instruction.operand() != 1) {
                        return false;
                    }
                    recursive = true;
                }
                default -> {
                    return false;
                }
            }
        }
        return recursive;
    }

    private long invokeIntegral(long argument, IntegralFrames frames, int depth) {
        long[] stack = frames.at(depth);
        int stackSize = 0;
        int ip = 0;
        while (ip < integralOpcodes.length) {
            switch (integralOpcodes[ip]) {
                case CONSTANT -> {
                    stack[stackSize++] = integralConstants[ip];
                    ip++;
                }
                case LOAD_ARGUMENT -> {
                    stack[stackSize++] = argument;
                    ip++;
                }
                case STORE_ARGUMENT -> {
                    argument = stack[--stackSize];
                    ip++;
                }
                case CHECK_PARAMETER_TYPE, CHECK_RETURN_TYPE -> ip++;
                case ADD -> {
                    stack[stackSize - 2] += stack[stackSize - 1];
                    stackSize--;
                    ip++;
                }
                case SUBTRACT -> {
                    stack[stackSize - 2] -= stack[stackSize - 1];
                    stackSize--;
                    ip++;
                }
                case MULTIPLY -> {
                    stack[stackSize - 2] *= stack[stackSize - 1];
                    stackSize--;
                    ip++;
                }
                case EQUAL, EXACTLY_EQUAL -> {
                    stack[stackSize - 2] = stack[stackSize - 2] == stack[stackSize - 1] ? 1L : 0L;
                    stackSize--;
                    ip++;
                }
                case NOT_EQUAL, EXACTLY_NOT_EQUAL -> {
                    stack[stackSize - 2] = stack[stackSize - 2] != stack[stackSize - 1] ? 1L : 0L;
                    stackSize--;
                    ip++;
                }
                case LESS_THAN -> {
                    stack[stackSize - 2] = stack[stackSize - 2] < stack[stackSize - 1] ? 1L : 0L;
                    stackSize--;
                    ip++;
                }
                case LESS_THAN_OR_EQUAL -> {
                    stack[stackSize - 2] = stack[stackSize - 2] <= stack[stackSize - 1] ? 1L : 0L;
                    stackSize--;
                    ip++;
                }
                case GREATER_THAN -> {
                    stack[stackSize - 2] = stack[stackSize - 2] > stack[stackSize - 1] ? 1L : 0L;
                    stackSize--;
                    ip++;
                }
                case GREATER_THAN_OR_EQUAL -> {
                    stack[stackSize - 2] = stack[stackSize - 2] >= stack[stackSize - 1] ? 1L : 0L;
                    stackSize--;
                    ip++;
                }
                case NEGATE -> {
                    stack[stackSize - 1] = -stack[stackSize - 1];
                    ip++;
                }
                case SELF_CALL -> {
                    stack[stackSize - 1] =
                            invokeIntegral(stack[stackSize - 1], frames, depth + 1);
                    ip++;
                }
                case JUMP -> ip = integralOperands[ip];
                case JUMP_IF_FALSE -> ip =
                        stack[--stackSize] == 0L ? integralOperands[ip] : ip + 1;
                case POP -> {
                    stackSize--;
                    ip++;
                }
                case RETURN -> {
                    return stack[--stackSize];
                }
                default -> throw new IllegalStateException(
                        "Unsupported portable integral opcode " + integralOpcodes[ip]);
            }
        }
        return 0L;
    }

    private static final class IntegralFrames {
        private final int stackSize;
        private long[][] frames = new long[16][];

        IntegralFrames(int stackSize) {
            this.stackSize = Math.max(1, stackSize);
        }

        long[] at(int depth) {
            if (depth >= frames.length) {
                frames = Arrays.copyOf(frames, frames.length << 1);
            }
            long[] frame = frames[depth];
            if (frame == null) {
                frame = new long[stackSize];
                frames[depth] = frame;
            }
            return frame;
        }
    }

    private static final class IntegralRecurrence {
        private final HYPROpcode comparison;
        private final long boundary;
        private final long firstDelta;
        private final long secondDelta;
        private final HYPROpcode combine;

        private IntegralRecurrence(HYPROpcode comparison, long boundary, long firstDelta,
                                   long secondDelta, HYPROpcode combine) {
            this.comparison = comparison;
            this.boundary = boundary;
            this.firstDelta = firstDelta;
            this.secondDelta = secondDelta;
            this.combine = combine;
        }

        static IntegralRecurrence tryCreate(HYPRExecutionPlan plan) {
            List<HYPRInstruction> code = plan.instructions();
            if (code.size() != 22
                    || !at(code, 0, HYPROpcode.LOAD_ARGUMENT)
                    || !at(code, 1, HYPROpcode.CHECK_PARAMETER_TYPE)
                    || !at(code, 2, HYPROpcode.POP)
                    || !at(code, 3, HYPROpcode.LOAD_ARGUMENT)
                    || !integralConstant(code.get(4))
                    || !comparison(code.get(5).opcode())
                    || !at(code, 6, HYPROpcode.JUMP_IF_FALSE)
                    || code.get(6).operand() != 11
                    || !at(code, 7, HYPROpcode.LOAD_ARGUMENT)
                    || !at(code, 8, HYPROpcode.CHECK_RETURN_TYPE)
                    || !at(code, 9, HYPROpcode.RETURN)
                    || !at(code, 10, HYPROpcode.JUMP)
                    || code.get(10).operand() != 11
                    || !at(code, 11, HYPROpcode.LOAD_ARGUMENT)
                    || !integralConstant(code.get(12))
                    || !at(code, 13, HYPROpcode.SUBTRACT)
                    || !selfOne(code.get(14))
                    || !at(code, 15, HYPROpcode.LOAD_ARGUMENT)
                    || !integralConstant(code.get(16))
                    || !at(code, 17, HYPROpcode.SUBTRACT)
                    || !selfOne(code.get(18))
                    || !combine(code.get(19).opcode())
                    || !at(code, 20, HYPROpcode.CHECK_RETURN_TYPE)
                    || !at(code, 21, HYPROpcode.RETURN)) {
                return null;
            }
            return new IntegralRecurrence(code.get(5).opcode(), number(code.get(4)),
                    number(code.get(12)), number(code.get(16)), code.get(19).opcode());
        }

        long invoke(long value) {
            if (baseCase(value)) {
                return value;
            }
            long first = invoke(value - firstDelta);
            long second = invoke(value - secondDelta);
            return switch (combine) {
                case ADD -> first + second;
                case SUBTRACT -> first - second;
                case MULTIPLY -> first * second;
                default -> throw new IllegalStateException("Invalid integral recurrence.");
            };
        }

        private boolean baseCase(long value) {
            return switch (comparison) {
                case EQUAL, EXACTLY_EQUAL -> value == boundary;
                case NOT_EQUAL, EXACTLY_NOT_EQUAL -> value != boundary;
                case LESS_THAN -> value < boundary;
                case LESS_THAN_OR_EQUAL -> value <= boundary;
                case GREATER_THAN -> value > boundary;
                case GREATER_THAN_OR_EQUAL -> value >= boundary;
                default -> false;
            };
        }

        private static boolean at(List<HYPRInstruction> code, int index, HYPROpcode opcode) {
            return code.get(index).opcode() == opcode;
        }

        private static boolean integralConstant(HYPRInstruction instruction) {
            return instruction.opcode() == HYPROpcode.CONSTANT
                    && isIntegralNumber(instruction.constant());
        }

        private static long number(HYPRInstruction instruction) {
            return ((ZPENumber) instruction.constant()).longValue();
        }

        private static boolean selfOne(HYPRInstruction instruction) {
            return instruction.opcode() == HYPROpcode.SELF_CALL && instruction.operand() == 1;
        }

        private static boolean comparison(HYPROpcode opcode) {
            return switch (opcode) {
                case EQUAL, NOT_EQUAL, EXACTLY_EQUAL, EXACTLY_NOT_EQUAL, LESS_THAN,
                        LESS_THAN_OR_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL -> true;
                default -> false;
            };
        }

        private static boolean combine(HYPROpcode opcode) {
            return opcode == HYPROpcode.ADD || opcode == HYPROpcode.SUBTRACT
                    || opcode == HYPROpcode.MULTIPLY;
        }
    }

    @FunctionalInterface
    private interface BinaryOperation {
        ZPEType apply(ZPEType left, ZPEType right);
    }

    private int findExceptionHandler(List<HYPRInstruction> code, int ip) {
        int handler = -1;
        int nearestStart = -1;
        for (int index = 0; index < code.size(); index++) {
            HYPRInstruction instruction = code.get(index);
            if (instruction.opcode() == HYPROpcode.TRY_START
                    && index < ip && ip < instruction.operand()
                    && index > nearestStart) {
                nearestStart = index;
                handler = instruction.operand();
            }
        }
        return handler;
    }

    private void binary(List<ZPEType> stack, int ip, BinaryOperation operation) {
        ZPEType right = pop(stack, ip);
        ZPEType left = pop(stack, ip);
        stack.add(operation.apply(left, right));
    }

    private ZPEType pop(List<ZPEType> stack, int ip) {
        if (stack.isEmpty()) {
            throw new ZPERuntimeException("HYPR operand stack underflow at instruction " + ip + ".");
        }
        return stack.remove(stack.size() - 1);
    }

    private ZPEType[] popValues(List<ZPEType> stack, int count, int ip) {
        ZPEType[] values = new ZPEType[count];
        for (int index = count - 1; index >= 0; index--) {
            values[index] = pop(stack, ip);
        }
        return values;
    }

    private int[] numericRangeSlots(String encoded, int expected, int ip) {
        String[] parts = encoded == null ? new String[0] : encoded.split("\\u0000", -1);
        if (parts.length != expected) {
            throw new ZPERuntimeException("Invalid HYPR numeric range instruction at " + ip + ".");
        }
        int[] slots = new int[expected];
        try {
            for (int i = 0; i < expected; i++) {
                slots[i] = Integer.parseInt(parts[i]);
            }
            return slots;
        } catch (NumberFormatException exception) {
            throw new ZPERuntimeException("Invalid HYPR numeric range instruction at " + ip + ".");
        }
    }
}
