package solnotra.zpe.hypr;

import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Compiles {@link HYPR.HYPRExecutionPlan} instances into one-class JVM bytecode.
 */
public final class HYPRJVMCompiler implements HYPR.HYPRTargetCompiler, Opcodes {
    private static final AtomicLong CLASS_SEQUENCE = new AtomicLong();
    private static final String PACKAGE_NAME = "solnotra/zpe/hypr/";
    private static final String CALL_TARGET = Type.getInternalName(HYPR.HYPRCallTarget.class);
    private static final String ZPE_TYPE = Type.getInternalName(ZPEType.class);
    private static final String RUNTIME = "solnotra/zpe/core/ZPERuntimeEnvironment";
    private static final String SUPPORT = Type.getInternalName(HYPRExecutionSupport.class);
    private static final String INVOKE_DESCRIPTOR = "(L" + RUNTIME + ";[L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";";
    private static final String INTEGRAL_SELF_METHOD = "$hyprIntegralSelf";
    private static final String INTEGRAL_PLAN_METHOD = "$hyprIntegralPlan";

    /**
     * Generates and loads a call target for the supplied plan.
     *
     * @param plan the execution plan to compile
     * @return a loaded generated call target
     */
    @Override
    public HYPR.HYPRCallTarget compile(HYPR.HYPRExecutionPlan plan) {
        try {
            return load(generate(plan));
        } catch (ReflectiveOperationException exception) {
            throw new ZPERuntimeException("HYPR could not load JIT code for `" +
                plan.functionName() + "`: " + exception.getMessage());
        }
    }

    /**
     * Loads bytecode as a {@link HYPR.HYPRCallTarget}.
     *
     * @param bytecode a generated JVM class file
     * @return the loaded target
     * @throws ReflectiveOperationException if the class cannot be loaded
     */
    public HYPR.HYPRCallTarget load(byte[] bytecode) throws ReflectiveOperationException {
        Class<?> generated = new HYPRGeneratedClassLoader(HYPRJVMCompiler.class.getClassLoader()).define(bytecode);
        Constructor<?> constructor = generated.getDeclaredConstructor();
        return (HYPR.HYPRCallTarget) constructor.newInstance();
    }

    private static final class HYPRGeneratedClassLoader extends ClassLoader {
        HYPRGeneratedClassLoader(ClassLoader parent) {
            super(parent);
        }

        Class<?> define(byte[] bytecode) {
            return defineClass(null, bytecode, 0, bytecode.length);
        }
    }

    /**
     * Generates a complete class file for a plan.
     *
     * @param plan the plan to compile
     * @return JVM bytecode
     */
    public byte[] generate(HYPR.HYPRExecutionPlan plan) {
        String className = PACKAGE_NAME + "HYPRGenerated$" + CLASS_SEQUENCE.incrementAndGet();
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        writer.visit(
            V11,
            ACC_PUBLIC | ACC_FINAL | ACC_SUPER | ACC_SYNTHETIC,
            className,
            null,
            "java/lang/Object",
            new String[]{CALL_TARGET});

        emitConstructor(writer);
        boolean integralSelf = supportsIntegralSelf(plan);
        boolean integralPlan = !integralSelf && supportsIntegralPlan(plan);
        emitInvoke(writer, plan, className, integralSelf, integralPlan);
        if (integralSelf) {
            emitIntegralSelf(writer, plan, className);
        }
        if (integralPlan) {
            emitIntegralPlan(writer, plan);
        }
        writer.visitEnd();
        return writer.toByteArray();
    }

    private void emitConstructor(ClassWriter writer) {
        MethodVisitor method = writer.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        method.visitCode();
        method.visitVarInsn(ALOAD, 0);
        method.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        method.visitInsn(RETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
    }

    private void emitInvoke(
        ClassWriter writer,
        HYPR.HYPRExecutionPlan plan,
        String className,
        boolean integralSelf,
        boolean integralPlan) {
        MethodVisitor method = writer.visitMethod(
            ACC_PUBLIC,
            "invoke",
            INVOKE_DESCRIPTOR,
            null,
            new String[]{"solnotra/zpe/core/exceptions/ExitHalt",
                "solnotra/zpe/core/exceptions/BreakPointHalt"});
        method.visitCode();

        method.visitLdcInsn(plan.functionName());
        pushInteger(method, plan.argumentCount());
        method.visitVarInsn(ALOAD, 2);
        method.visitMethodInsn(
            INVOKESTATIC,
            SUPPORT,
            "validateArgumentCount",
            "(Ljava/lang/String;I[L" + ZPE_TYPE + ";)V",
            false);

        if (integralSelf) {
            Label boxedPath = new Label();
            method.visitVarInsn(ALOAD, 2);
            method.visitInsn(ICONST_0);
            method.visitInsn(AALOAD);
            method.visitMethodInsn(INVOKESTATIC, SUPPORT, "isIntegralNumber", "(L" + ZPE_TYPE + ";)Z", false);
            method.visitJumpInsn(IFEQ, boxedPath);
            method.visitVarInsn(ALOAD, 0);
            method.visitVarInsn(ALOAD, 2);
            method.visitInsn(ICONST_0);
            method.visitInsn(AALOAD);
            method.visitTypeInsn(CHECKCAST, Type.getInternalName(ZPENumber.class));
            method.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(ZPENumber.class), "longValue", "()J", false);
            method.visitMethodInsn(INVOKEVIRTUAL, className, INTEGRAL_SELF_METHOD, "(J)J", false);
            method.visitMethodInsn(INVOKESTATIC, SUPPORT, "integralNumber", "(J)L" + ZPE_TYPE + ";", false);
            method.visitInsn(ARETURN);
            method.visitLabel(boxedPath);
        }

        if (integralPlan) {
            Label boxedPath = new Label();
            for (int argument = 0; argument < plan.argumentCount(); argument++) {
                method.visitVarInsn(ALOAD, 2);
                pushInteger(method, argument);
                method.visitInsn(AALOAD);
                method.visitMethodInsn(INVOKESTATIC, SUPPORT, "isIntegralNumber", "(L" + ZPE_TYPE + ";)Z", false);
                method.visitJumpInsn(IFEQ, boxedPath);
            }
            method.visitVarInsn(ALOAD, 0);
            for (int argument = 0; argument < plan.argumentCount(); argument++) {
                method.visitVarInsn(ALOAD, 2);
                pushInteger(method, argument);
                method.visitInsn(AALOAD);
                method.visitTypeInsn(CHECKCAST, Type.getInternalName(ZPENumber.class));
                method.visitMethodInsn(
                    INVOKEVIRTUAL,
                    Type.getInternalName(ZPENumber.class),
                    "longValue",
                    "()J",
                    false);
            }
            method.visitMethodInsn(
                INVOKEVIRTUAL,
                className,
                INTEGRAL_PLAN_METHOD,
                integralPlanDescriptor(plan.argumentCount()),
                false);
            method.visitMethodInsn(INVOKESTATIC, SUPPORT, "integralNumber", "(J)L" + ZPE_TYPE + ";", false);
            method.visitInsn(ARETURN);
            method.visitLabel(boxedPath);
        }

        int firstLocal = 3;
        for (int slot = 0; slot < plan.localCount(); slot++) {
            method.visitInsn(ACONST_NULL);
            method.visitVarInsn(ASTORE, firstLocal + slot);
        }
        int frameSlot = firstLocal + plan.localCount();
        int previousFrameSlot = frameSlot + 1;
        int temporaryBase = previousFrameSlot + 1;
        method.visitTypeInsn(NEW, Type.getInternalName(HYPRFrame.class));
        method.visitInsn(DUP);
        method.visitVarInsn(ALOAD, 2);
        pushInteger(method, plan.localCount());
        method.visitMethodInsn(
            INVOKESPECIAL,
            Type.getInternalName(HYPRFrame.class),
            "<init>",
            "([L" + ZPE_TYPE + ";I)V",
            false);
        method.visitInsn(DUP);
        method.visitVarInsn(ASTORE, frameSlot);
        method.visitMethodInsn(
            INVOKESTATIC,
            SUPPORT,
            "bindFrame",
            "(L" + Type.getInternalName(HYPRFrame.class) + ";)L" +
                Type.getInternalName(HYPRFrame.class) + ";",
            false);
        method.visitVarInsn(ASTORE, previousFrameSlot);

        List<HYPR.HYPRInstruction> code = plan.instructions();
        Label[] labels = new Label[code.size() + 1];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = new Label();
        }
        Label invocationStart = new Label();
        Label invocationEnd = new Label();
        Label invocationCleanup = new Label();
        emitExceptionHandlers(method, code, labels);
        method.visitTryCatchBlock(invocationStart, invocationEnd, invocationCleanup, null);
        method.visitLabel(invocationStart);

        for (int index = 0; index < code.size(); index++) {
            method.visitLabel(labels[index]);
            HYPR.HYPRInstruction instruction = code.get(index);
            switch (instruction.opcode()) {
                case CONSTANT:
                    emitConstant(method, instruction.constant());
                    break;
                case LOAD_ARGUMENT:
                    method.visitVarInsn(ALOAD, 2);
                    pushInteger(method, instruction.operand());
                    method.visitInsn(AALOAD);
                    break;
                case STORE_ARGUMENT:
                    method.visitVarInsn(ASTORE, temporaryBase);
                    method.visitVarInsn(ALOAD, 2);
                    pushInteger(method, instruction.operand());
                    method.visitVarInsn(ALOAD, temporaryBase);
                    method.visitInsn(AASTORE);
                    break;
                case LOAD_LOCAL:
                    method.visitVarInsn(ALOAD, firstLocal + instruction.operand());
                    break;
                case STORE_LOCAL:
                    method.visitVarInsn(ASTORE, firstLocal + instruction.operand());
                    if (plan.isLocalCaptured(instruction.operand())) {
                        method.visitLdcInsn(plan.localName(instruction.operand()));
                        method.visitVarInsn(ALOAD, firstLocal + instruction.operand());
                        method.visitMethodInsn(
                            INVOKESTATIC,
                            SUPPORT,
                            "setCaptured",
                            "(Ljava/lang/String;L" + ZPE_TYPE + ";)V",
                            false);
                    }
                    break;
                case LOAD_CAPTURE:
                    method.visitLdcInsn(instruction.name());
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "getCaptured",
                        "(Ljava/lang/String;)L" + ZPE_TYPE + ";",
                        false);
                    break;
                case STORE_CAPTURE:
                    method.visitLdcInsn(instruction.name());
                    method.visitInsn(SWAP);
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "setCaptured",
                        "(Ljava/lang/String;L" + ZPE_TYPE + ";)V",
                        false);
                    break;
                case GET_STATIC_PROPERTY:
                    method.visitLdcInsn(instruction.name());
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "getStaticProperty",
                        "(Ljava/lang/String;)L" + ZPE_TYPE + ";",
                        false);
                    break;
                case SET_STATIC_PROPERTY:
                    method.visitLdcInsn(instruction.name());
                    method.visitInsn(SWAP);
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "setStaticProperty",
                        "(Ljava/lang/String;L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
                        false);
                    break;
                case COPY_VALUE:
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "copyValue",
                        "(L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
                        false);
                    break;
                case CHECK_TYPE:
                    pushInteger(method, instruction.operand());
                    method.visitLdcInsn(instruction.name());
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "checkType",
                        "(L" + ZPE_TYPE + ";ILjava/lang/String;)L" + ZPE_TYPE + ";",
                        false);
                    break;
                case CHECK_PARAMETER_TYPE:
                    pushInteger(method, instruction.operand());
                    method.visitLdcInsn(instruction.name());
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "checkParameterType",
                        "(L" + ZPE_TYPE + ";ILjava/lang/String;)L" + ZPE_TYPE + ";",
                        false);
                    break;
                case CHECK_RETURN_TYPE:
                    method.visitLdcInsn(instruction.name());
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "checkReturnType",
                        "(L" + ZPE_TYPE + ";Ljava/lang/String;)L" + ZPE_TYPE + ";",
                        false);
                    break;
                case TYPE_NAME:
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "yassTypeName",
                        "(L" + ZPE_TYPE + ";)L" + Type.getInternalName(ZPEString.class) + ";",
                        false);
                    break;
                case CAST:
                    pushInteger(method, instruction.operand());
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "cast",
                        "(L" + ZPE_TYPE + ";I)L" + ZPE_TYPE + ";",
                        false);
                    break;
                case DUPLICATE:
                    method.visitInsn(DUP);
                    break;
                case IS_DEFINED:
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "isDefined",
                        "(L" + ZPE_TYPE + ";)L" + Type.getInternalName(ZPEBoolean.class) + ";",
                        false);
                    break;
                case ADD:
                    emitBinaryCall(method, "add", ZPE_TYPE);
                    break;
                case SUBTRACT:
                    emitBinaryCall(method, "subtract", ZPE_TYPE);
                    break;
                case MULTIPLY:
                    emitBinaryCall(method, "multiply", ZPE_TYPE);
                    break;
                case DIVIDE:
                    emitBinaryCall(method, "divide", ZPE_TYPE);
                    break;
                case FLOOR_DIVIDE:
                    emitBinaryCall(method, "floorDivide", ZPE_TYPE);
                    break;
                case MODULO:
                    emitBinaryCall(method, "modulo", ZPE_TYPE);
                    break;
                case POWER:
                    emitBinaryCall(method, "power", ZPE_TYPE);
                    break;
                case CONCATENATE:
                    emitBinaryCall(method, "concatenate", ZPE_TYPE);
                    break;
                case EQUAL:
                    emitBinaryCall(method, "equal", Type.getInternalName(ZPEBoolean.class));
                    break;
                case NOT_EQUAL:
                    emitBinaryCall(method, "notEqual", Type.getInternalName(ZPEBoolean.class));
                    break;
                case EXACTLY_EQUAL:
                    emitBinaryCall(method, "exactlyEqual", Type.getInternalName(ZPEBoolean.class));
                    break;
                case EXACTLY_NOT_EQUAL:
                    emitBinaryCall(method, "exactlyNotEqual", Type.getInternalName(ZPEBoolean.class));
                    break;
                case LESS_THAN:
                    emitBinaryCall(method, "lessThan", Type.getInternalName(ZPEBoolean.class));
                    break;
                case LESS_THAN_OR_EQUAL:
                    emitBinaryCall(method, "lessThanOrEqual", Type.getInternalName(ZPEBoolean.class));
                    break;
                case GREATER_THAN:
                    emitBinaryCall(method, "greaterThan", Type.getInternalName(ZPEBoolean.class));
                    break;
                case GREATER_THAN_OR_EQUAL:
                    emitBinaryCall(method, "greaterThanOrEqual", Type.getInternalName(ZPEBoolean.class));
                    break;
                case LOGICAL_AND:
                    emitBinaryCall(method, "logicalAnd", Type.getInternalName(ZPEBoolean.class));
                    break;
                case LOGICAL_OR:
                    emitBinaryCall(method, "logicalOr", Type.getInternalName(ZPEBoolean.class));
                    break;
                case LOGICAL_NOT:
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "logicalNot",
                        "(L" + ZPE_TYPE + ";)L" + Type.getInternalName(ZPEBoolean.class) + ";",
                        false);
                    break;
                case TO_BOOLEAN:
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "toBoolean",
                        "(L" + ZPE_TYPE + ";)L" + Type.getInternalName(ZPEBoolean.class) + ";",
                        false);
                    break;
                case NEGATE:
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "negate",
                        "(L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
                        false);
                    break;
                case CREATE_LIST:
                    emitValueArrayCall(method, instruction.operand(), temporaryBase, "createList");
                    break;
                case CREATE_REPEATED_LIST:
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "createRepeatedList",
                        "(L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
                        false);
                    break;
                case CREATE_MAP:
                    emitValueArrayCall(method, instruction.operand(), temporaryBase, "createMap");
                    break;
                case CREATE_ORDERED_MAP:
                    emitValueArrayCall(method, instruction.operand(), temporaryBase, "createOrderedMap");
                    break;
                case CREATE_OBJECT:
                    emitValueArrayCall(method, instruction.operand(), temporaryBase, "createObject");
                    break;
                case CREATE_TUPLE:
                    method.visitLdcInsn(instruction.name());
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "createTuple",
                        "(Ljava/lang/String;)L" + ZPE_TYPE + ";",
                        false);
                    break;
                case SET_TUPLE:
                    emitTupleValuesCall(method, instruction.operand(), temporaryBase);
                    break;
                case CREATE_CLOSURE:
                    emitCreateClosure(method, instruction.operand(), temporaryBase);
                    break;
                case CREATE_QUERY:
                    emitCreateQuery(method, instruction.operand(), temporaryBase);
                    break;
                case CALL_CLOSURE: {
                    emitClosureCall(method, instruction.operand(), temporaryBase);
                    method.visitVarInsn(ASTORE, temporaryBase);
                    emitCapturedToLocals(method, plan, firstLocal);
                    method.visitVarInsn(ALOAD, temporaryBase);
                    break;
                }
                case UNPACK:
                    emitUnpack(method, instruction.operand(), temporaryBase);
                    break;
                case IS_SET:
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "isSet",
                        "(L" + ZPE_TYPE + ";)L" + Type.getInternalName(ZPEBoolean.class) + ";",
                        false);
                    break;
                case IS_CAPTURE_SET:
                    method.visitLdcInsn(instruction.name());
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "isCapturedSet",
                        "(Ljava/lang/String;)L" + Type.getInternalName(ZPEBoolean.class) + ";",
                        false);
                    break;
                case IS_INDEX_SET:
                    emitBinaryCall(method, "isIndexSet", Type.getInternalName(ZPEBoolean.class));
                    break;
                case UNSET_CAPTURE:
                    method.visitLdcInsn(instruction.name());
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "unsetCaptured",
                        "(Ljava/lang/String;)V",
                        false);
                    break;
                case UNSET_INDEX:
                    emitBinaryCall(method, "unsetIndex", Type.getInternalName(ZPEBoolean.class));
                    break;
                case RUNTIME_BLOCK: {
                    emitLocalsToFrame(method, plan.localCount(), firstLocal, frameSlot);
                    method.visitVarInsn(ALOAD, 1);
                    pushInteger(method, instruction.operand());
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        Type.getInternalName(HYPRRuntimeBridge.class),
                        "runBlock",
                        "(L" + RUNTIME + ";I)L" + ZPE_TYPE + ";",
                        false);
                    method.visitVarInsn(ASTORE, temporaryBase);
                    emitFrameToLocals(method, plan.localCount(), firstLocal, frameSlot);
                    method.visitVarInsn(ALOAD, temporaryBase);
                    break;
                }
                case TRY_START:
                    break;
                case CATCH:
                    method.visitVarInsn(ALOAD, 1);
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "createException",
                        "(Ljava/lang/Throwable;L" + RUNTIME + ";)L" + ZPE_TYPE + ";",
                        false);
                    method.visitVarInsn(ASTORE, firstLocal + instruction.operand());
                    if (plan.isLocalCaptured(instruction.operand())) {
                        method.visitLdcInsn(plan.localName(instruction.operand()));
                        method.visitVarInsn(ALOAD, firstLocal + instruction.operand());
                        method.visitMethodInsn(
                            INVOKESTATIC,
                            SUPPORT,
                            "setCaptured",
                            "(Ljava/lang/String;L" + ZPE_TYPE + ";)V",
                            false);
                    }
                    break;
                case GET_INDEX:
                    emitBinaryCall(method, "getIndex", ZPE_TYPE);
                    break;
                case SET_INDEX:
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "setIndex",
                        "(L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
                        false);
                    break;
                case GET_PROPERTY:
                    method.visitLdcInsn(instruction.name());
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "getProperty",
                        "(L" + ZPE_TYPE + ";Ljava/lang/String;)L" + ZPE_TYPE + ";",
                        false);
                    break;
                case SET_PROPERTY:
                    method.visitVarInsn(ASTORE, temporaryBase);
                    method.visitLdcInsn(instruction.name());
                    method.visitVarInsn(ALOAD, temporaryBase);
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "setProperty",
                        "(L" + ZPE_TYPE + ";Ljava/lang/String;L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
                        false);
                    break;
                case CALL:
                    emitCall(method, instruction.name(), instruction.operand(), temporaryBase);
                    break;
                case SELF_CALL:
                    if (supportsDirectSelfCalls(plan)) {
                        emitSelfCall(method, className, instruction.operand(), temporaryBase);
                    } else {
                        emitCall(method, instruction.name(), instruction.operand(), temporaryBase);
                    }
                    break;
                case JUMP:
                    method.visitJumpInsn(GOTO, labels[instruction.operand()]);
                    break;
                case JUMP_IF_FALSE:
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "isTruthy",
                        "(L" + ZPE_TYPE + ";)Z",
                        false);
                    method.visitJumpInsn(IFEQ, labels[instruction.operand()]);
                    break;
                case NUMERIC_RANGE_TEST: {
                    int[] slots = numericRangeSlots(instruction.name(), 3);
                    method.visitVarInsn(ALOAD, firstLocal + slots[0]);
                    method.visitVarInsn(ALOAD, firstLocal + slots[1]);
                    method.visitVarInsn(ALOAD, firstLocal + slots[2]);
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "numericRangeContinues",
                        "(L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";)Z",
                        false);
                    method.visitJumpInsn(IFEQ, labels[instruction.operand()]);
                    break;
                }
                case NUMERIC_RANGE_STEP: {
                    int[] slots = numericRangeSlots(instruction.name(), 2);
                    method.visitVarInsn(ALOAD, firstLocal + slots[0]);
                    method.visitVarInsn(ALOAD, firstLocal + slots[1]);
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "numericRangeStepInPlace",
                        "(L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
                        false);
                    method.visitVarInsn(ASTORE, firstLocal + slots[0]);
                    if (plan.isLocalCaptured(slots[0])) {
                        method.visitLdcInsn(plan.localName(slots[0]));
                        method.visitVarInsn(ALOAD, firstLocal + slots[0]);
                        method.visitMethodInsn(
                            INVOKESTATIC,
                            SUPPORT,
                            "setCaptured",
                            "(Ljava/lang/String;L" + ZPE_TYPE + ";)V",
                            false);
                    }
                    break;
                }
                case COUNTED_RANGE_PREPARE: {
                    int[] slots = numericRangeSlots(instruction.name(), 3);
                    method.visitVarInsn(ALOAD, firstLocal + slots[0]);
                    method.visitVarInsn(ALOAD, firstLocal + slots[1]);
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "countedRangePrepare",
                        "(L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
                        false);
                    method.visitVarInsn(ASTORE, firstLocal + slots[2]);
                    break;
                }
                case COUNTED_RANGE_TEST: {
                    int slot = numericRangeSlots(instruction.name(), 1)[0];
                    method.visitVarInsn(ALOAD, firstLocal + slot);
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "countedRangeContinues",
                        "(L" + ZPE_TYPE + ";)Z",
                        false);
                    method.visitJumpInsn(IFEQ, labels[instruction.operand()]);
                    break;
                }
                case COUNTED_RANGE_STEP: {
                    int slot = numericRangeSlots(instruction.name(), 1)[0];
                    method.visitVarInsn(ALOAD, firstLocal + slot);
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "countedRangeStepInPlace",
                        "(L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
                        false);
                    method.visitVarInsn(ASTORE, firstLocal + slot);
                    break;
                }
                case CREATE_ITERATOR:
                    pushInteger(method, instruction.operand());
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "createIterator",
                        "(L" + ZPE_TYPE + ";Z)L" + ZPE_TYPE + ";",
                        false);
                    break;
                case ITERATOR_HAS_NEXT: {
                    int iteratorSlot = numericRangeSlots(instruction.name(), 1)[0];
                    method.visitVarInsn(ALOAD, firstLocal + iteratorSlot);
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "iteratorHasNext",
                        "(L" + ZPE_TYPE + ";)Z",
                        false);
                    method.visitJumpInsn(IFEQ, labels[instruction.operand()]);
                    break;
                }
                case ITERATOR_NEXT: {
                    int[] slots = numericRangeSlots(instruction.name(), 2);
                    method.visitVarInsn(ALOAD, firstLocal + slots[0]);
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "iteratorNext",
                        "(L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
                        false);
                    method.visitVarInsn(ASTORE, firstLocal + slots[1]);
                    if (plan.isLocalCaptured(slots[1])) {
                        method.visitLdcInsn(plan.localName(slots[1]));
                        method.visitVarInsn(ALOAD, firstLocal + slots[1]);
                        method.visitMethodInsn(
                            INVOKESTATIC,
                            SUPPORT,
                            "setCaptured",
                            "(Ljava/lang/String;L" + ZPE_TYPE + ";)V",
                            false);
                    }
                    break;
                }
                case ASSERT:
                    method.visitVarInsn(ALOAD, 1);
                    method.visitInsn(SWAP);
                    method.visitLdcInsn(instruction.name());
                    pushInteger(method, instruction.operand());
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "assertValue",
                        "(L" + RUNTIME + ";L" + ZPE_TYPE + ";Ljava/lang/String;I)V",
                        false);
                    break;
                case BREAKPOINT:
                    method.visitVarInsn(ALOAD, 1);
                    method.visitMethodInsn(
                        INVOKESTATIC,
                        SUPPORT,
                        "breakpoint",
                        "(L" + RUNTIME + ";)V",
                        false);
                    break;
                case POP:
                    method.visitInsn(POP);
                    break;
                case PRINT:
                    emitPrint(method, instruction.operand(), temporaryBase);
                    break;
                case RETURN:
                    method.visitVarInsn(ASTORE, temporaryBase);
                    emitRestoreFrame(method, previousFrameSlot);
                    method.visitVarInsn(ALOAD, temporaryBase);
                    method.visitInsn(ARETURN);
                    break;
                default:
                    throw new IllegalArgumentException(
                        "Unsupported JVM HYPR opcode " + instruction.opcode() + ".");
            }
        }

        method.visitLabel(labels[code.size()]);
        method.visitLabel(invocationEnd);
        emitRestoreFrame(method, previousFrameSlot);
        method.visitFieldInsn(
            GETSTATIC,
            Type.getInternalName(ZPE.class),
            "UNDEFINED",
            "L" + Type.getInternalName(Undefined.class) + ";");
        method.visitInsn(ARETURN);
        method.visitLabel(invocationCleanup);
        method.visitVarInsn(ASTORE, temporaryBase);
        emitRestoreFrame(method, previousFrameSlot);
        method.visitVarInsn(ALOAD, temporaryBase);
        method.visitInsn(ATHROW);
        method.visitMaxs(0, 0);
        method.visitEnd();
    }

    private void emitIntegralSelf(ClassWriter writer, HYPR.HYPRExecutionPlan plan, String className) {
        MethodVisitor method = writer.visitMethod(
            ACC_PRIVATE | ACC_FINAL,
            INTEGRAL_SELF_METHOD,
            "(J)J",
            null,
            null);
        method.visitCode();
        List<HYPR.HYPRInstruction> code = plan.instructions();
        Label[] labels = new Label[code.size() + 1];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = new Label();
        }
        int temporaryLong = 3;
        for (int index = 0; index < code.size(); index++) {
            method.visitLabel(labels[index]);
            HYPR.HYPRInstruction instruction = code.get(index);
            switch (instruction.opcode()) {
                case CONSTANT:
                    method.visitLdcInsn(((ZPENumber) instruction.constant()).longValue());
                    break;
                case LOAD_ARGUMENT:
                    method.visitVarInsn(LLOAD, 1);
                    break;
                case STORE_ARGUMENT:
                    method.visitVarInsn(LSTORE, 1);
                    break;
                case CHECK_PARAMETER_TYPE:
                case CHECK_RETURN_TYPE:
                    break;
                case ADD:
                    method.visitInsn(LADD);
                    break;
                case SUBTRACT:
                    method.visitInsn(LSUB);
                    break;
                case MULTIPLY:
                    method.visitInsn(LMUL);
                    break;
                case EQUAL:
                case EXACTLY_EQUAL:
                    emitIntegralComparison(method, IFNE);
                    break;
                case NOT_EQUAL:
                case EXACTLY_NOT_EQUAL:
                    emitIntegralComparison(method, IFEQ);
                    break;
                case LESS_THAN:
                    emitIntegralComparison(method, IFGE);
                    break;
                case LESS_THAN_OR_EQUAL:
                    emitIntegralComparison(method, IFGT);
                    break;
                case GREATER_THAN:
                    emitIntegralComparison(method, IFLE);
                    break;
                case GREATER_THAN_OR_EQUAL:
                    emitIntegralComparison(method, IFLT);
                    break;
                case NEGATE:
                    method.visitInsn(LNEG);
                    break;
                case SELF_CALL:
                    method.visitVarInsn(LSTORE, temporaryLong);
                    method.visitVarInsn(ALOAD, 0);
                    method.visitVarInsn(LLOAD, temporaryLong);
                    method.visitMethodInsn(
                        INVOKEVIRTUAL,
                        className,
                        INTEGRAL_SELF_METHOD,
                        "(J)J",
                        false);
                    break;
                case JUMP:
                    method.visitJumpInsn(GOTO, labels[instruction.operand()]);
                    break;
                case JUMP_IF_FALSE:
                    method.visitInsn(LCONST_0);
                    method.visitInsn(LCMP);
                    method.visitJumpInsn(IFEQ, labels[instruction.operand()]);
                    break;
                case POP:
                    method.visitInsn(POP2);
                    break;
                case RETURN:
                    method.visitInsn(LRETURN);
                    break;
                default:
                    throw new IllegalArgumentException(
                        "Unsupported integral HYPR opcode " + instruction.opcode());
            }
        }
        method.visitLabel(labels[code.size()]);
        method.visitInsn(LCONST_0);
        method.visitInsn(LRETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
    }

    private void emitIntegralPlan(ClassWriter writer, HYPR.HYPRExecutionPlan plan) {
        MethodVisitor method = writer.visitMethod(
            ACC_PRIVATE | ACC_FINAL,
            INTEGRAL_PLAN_METHOD,
            integralPlanDescriptor(plan.argumentCount()),
            null,
            null);
        method.visitCode();
        List<HYPR.HYPRInstruction> code = plan.instructions();
        Label[] labels = new Label[code.size() + 1];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = new Label();
        }

        int[] argumentSlots = new int[plan.argumentCount()];
        int nextSlot = 1;
        for (int argument = 0; argument < argumentSlots.length; argument++) {
            argumentSlots[argument] = nextSlot;
            nextSlot += 2;
        }
        int[] localSlots = new int[plan.localCount()];
        for (int local = 0; local < localSlots.length; local++) {
            localSlots[local] = nextSlot;
            method.visitInsn(LCONST_0);
            method.visitVarInsn(LSTORE, nextSlot);
            nextSlot += 2;
        }

        for (int index = 0; index < code.size(); index++) {
            method.visitLabel(labels[index]);
            HYPR.HYPRInstruction instruction = code.get(index);
            switch (instruction.opcode()) {
                case CONSTANT:
                    method.visitLdcInsn(((ZPENumber) instruction.constant()).longValue());
                    break;
                case LOAD_ARGUMENT:
                    method.visitVarInsn(LLOAD, argumentSlots[instruction.operand()]);
                    break;
                case STORE_ARGUMENT:
                    method.visitVarInsn(LSTORE, argumentSlots[instruction.operand()]);
                    break;
                case LOAD_LOCAL:
                    method.visitVarInsn(LLOAD, localSlots[instruction.operand()]);
                    break;
                case STORE_LOCAL:
                    method.visitVarInsn(LSTORE, localSlots[instruction.operand()]);
                    break;
                case CHECK_PARAMETER_TYPE:
                case CHECK_RETURN_TYPE:
                    break;
                case ADD:
                    method.visitInsn(LADD);
                    break;
                case SUBTRACT:
                    method.visitInsn(LSUB);
                    break;
                case MULTIPLY:
                    method.visitInsn(LMUL);
                    break;
                case MODULO:
                    method.visitInsn(LREM);
                    break;
                case EQUAL:
                case EXACTLY_EQUAL:
                    emitIntegralComparison(method, IFNE);
                    break;
                case NOT_EQUAL:
                case EXACTLY_NOT_EQUAL:
                    emitIntegralComparison(method, IFEQ);
                    break;
                case LESS_THAN:
                    emitIntegralComparison(method, IFGE);
                    break;
                case LESS_THAN_OR_EQUAL:
                    emitIntegralComparison(method, IFGT);
                    break;
                case GREATER_THAN:
                    emitIntegralComparison(method, IFLE);
                    break;
                case GREATER_THAN_OR_EQUAL:
                    emitIntegralComparison(method, IFLT);
                    break;
                case NEGATE:
                    method.visitInsn(LNEG);
                    break;
                case JUMP:
                    method.visitJumpInsn(GOTO, labels[instruction.operand()]);
                    break;
                case JUMP_IF_FALSE:
                    method.visitInsn(LCONST_0);
                    method.visitInsn(LCMP);
                    method.visitJumpInsn(IFEQ, labels[instruction.operand()]);
                    break;
                case POP:
                    method.visitInsn(POP2);
                    break;
                case RETURN:
                    method.visitInsn(LRETURN);
                    break;
                default:
                    throw new IllegalArgumentException(
                        "Unsupported integral HYPR plan opcode " + instruction.opcode());
            }
        }
        method.visitLabel(labels[code.size()]);
        method.visitInsn(LCONST_0);
        method.visitInsn(LRETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
    }

    private String integralPlanDescriptor(int argumentCount) {
        StringBuilder descriptor = new StringBuilder("(");
        for (int argument = 0; argument < argumentCount; argument++) {
            descriptor.append('J');
        }
        return descriptor.append(")J").toString();
    }

    private boolean supportsIntegralPlan(HYPR.HYPRExecutionPlan plan) {
        if (!plan.capturedLocalSlots().isEmpty()) {
            return false;
        }
        List<HYPR.HYPRInstruction> instructions = plan.instructions();
        for (int index = 0; index < instructions.size(); index++) {
            HYPR.HYPRInstruction instruction = instructions.get(index);
            switch (instruction.opcode()) {
                case CONSTANT:
                    if (!(instruction.constant() instanceof ZPENumber) ||
                        !HYPRExecutionSupport.isIntegralNumber(instruction.constant())) {
                        return false;
                    }
                    break;
                case LOAD_ARGUMENT:
                case STORE_ARGUMENT:
                case LOAD_LOCAL:
                case STORE_LOCAL:
                case ADD:
                case SUBTRACT:
                case MULTIPLY:
                case MODULO:
                case NEGATE:
                case JUMP:
                case JUMP_IF_FALSE:
                case POP:
                case RETURN:
                    break;
                case CHECK_PARAMETER_TYPE:
                    if (instruction.operand() != (int) 'x') {
                        return false;
                    }
                    break;
                case CHECK_RETURN_TYPE:
                    if (!acceptsIntegralReturn(instruction.name())) {
                        return false;
                    }
                    break;
                case EQUAL:
                case NOT_EQUAL:
                case EXACTLY_EQUAL:
                case EXACTLY_NOT_EQUAL:
                case LESS_THAN:
                case LESS_THAN_OR_EQUAL:
                case GREATER_THAN:
                case GREATER_THAN_OR_EQUAL:
                    if (index + 1 >= instructions.size() ||
                        instructions.get(index + 1).opcode() != solnotra.zpe.hypr.HYPR.HYPROpcode.JUMP_IF_FALSE) {
                        return false;
                    }
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    private boolean acceptsIntegralReturn(String encoded) {
        if (encoded == null) {
            return true;
        }
        int first = encoded.indexOf('\0');
        int second = first < 0 ? -1 : encoded.indexOf('\0', first + 1);
        if (first < 0 || second < 0) {
            return false;
        }
        String types = encoded.substring(first + 1, second);
        for (int index = 0; index < types.length(); index++) {
            if ((byte) types.charAt(index) == (int) 'x' || (byte) types.charAt(index) == (int) 'v') {
                return true;
            }
        }
        return false;
    }

    // Compares two longs and leaves 1 or 0 as a long on the stack.
    private void emitIntegralComparison(MethodVisitor method, int falseOpcode) {
        Label falseLabel = new Label();
        Label end = new Label();
        method.visitInsn(LCMP);
        method.visitJumpInsn(falseOpcode, falseLabel);
        method.visitInsn(LCONST_1);
        method.visitJumpInsn(GOTO, end);
        method.visitLabel(falseLabel);
        method.visitInsn(LCONST_0);
        method.visitLabel(end);
    }

    private boolean supportsIntegralSelf(HYPR.HYPRExecutionPlan plan) {
        if (plan.argumentCount() != 1 || plan.localCount() != 0 || !supportsDirectSelfCalls(plan)) {
            return false;
        }
        boolean recursive = false;
        List<HYPR.HYPRInstruction> instructions = plan.instructions();
        for (int index = 0; index < instructions.size(); index++) {
            HYPR.HYPRInstruction instruction = instructions.get(index);
            switch (instruction.opcode()) {
                case CONSTANT:
                    if (!(instruction.constant() instanceof ZPENumber) ||
                        !HYPRExecutionSupport.isIntegralNumber(instruction.constant())) {
                        return false;
                    }
                    break;
                case LOAD_ARGUMENT:
                case STORE_ARGUMENT:
                case CHECK_RETURN_TYPE:
                case ADD:
                case SUBTRACT:
                case MULTIPLY:
                case NEGATE:
                case JUMP:
                case JUMP_IF_FALSE:
                case POP:
                case RETURN:
                    break;
                case CHECK_PARAMETER_TYPE:
                    if (instruction.operand() != (int) 'x') {
                        return false;
                    }
                    break;
                case EQUAL:
                case NOT_EQUAL:
                case EXACTLY_EQUAL:
                case EXACTLY_NOT_EQUAL:
                case LESS_THAN:
                case LESS_THAN_OR_EQUAL:
                case GREATER_THAN:
                case GREATER_THAN_OR_EQUAL:
                    if (index + 1 >= instructions.size() ||
                        instructions.get(index + 1).opcode() != solnotra.zpe.hypr.HYPR.HYPROpcode.JUMP_IF_FALSE) {
                        return false;
                    }
                    break;
                case SELF_CALL:
                    if (instruction.operand() != 1) {
                        return false;
                    }
                    recursive = true;
                    break;
                default:
                    return false;
            }
        }
        return recursive;
    }

    private void emitUnpack(MethodVisitor method, int valueCount, int temporaryBase) {
        pushInteger(method, valueCount);
        method.visitMethodInsn(
            INVOKESTATIC,
            SUPPORT,
            "unpack",
            "(L" + ZPE_TYPE + ";I)[L" + ZPE_TYPE + ";",
            false);
        method.visitVarInsn(ASTORE, temporaryBase);
        for (int index = 0; index < valueCount; index++) {
            method.visitVarInsn(ALOAD, temporaryBase);
            pushInteger(method, index);
            method.visitInsn(AALOAD);
        }
    }

    private int[] numericRangeSlots(String encoded, int expected) {
        String[] parts = encoded == null ? new String[0] : encoded.split("\\u0000", -1);
        if (parts.length != expected) {
            throw new IllegalArgumentException("Invalid HYPR numeric range instruction.");
        }
        int[] slots = new int[expected];
        try {
            for (int index = 0; index < expected; index++) {
                slots[index] = Integer.parseInt(parts[index]);
            }
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid HYPR numeric range instruction.", exception);
        }
        return slots;
    }

    private void emitCapturedToLocals(MethodVisitor method, HYPR.HYPRExecutionPlan plan, int firstLocal) {
        for (int slot : plan.capturedLocalSlots()) {
            method.visitLdcInsn(plan.localName(slot));
            method.visitVarInsn(ALOAD, firstLocal + slot);
            method.visitMethodInsn(
                INVOKESTATIC,
                SUPPORT,
                "capturedOr",
                "(Ljava/lang/String;L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
                false);
            method.visitVarInsn(ASTORE, firstLocal + slot);
        }
    }

    private void emitCreateClosure(MethodVisitor method, int definitionId, int temporaryBase) {
        HYPRLambdaRegistry.LambdaDefinition definition = HYPRLambdaRegistry.get(definitionId);
        if (definition == null) {
            throw new IllegalArgumentException("HYPR closure definition is unavailable.");
        }
        int captureCount = definition.captures.size();
        for (int index = captureCount - 1; index >= 0; index--) {
            method.visitVarInsn(ASTORE, temporaryBase + index);
        }
        pushInteger(method, definitionId);
        pushInteger(method, captureCount);
        method.visitTypeInsn(ANEWARRAY, ZPE_TYPE);
        for (int index = 0; index < captureCount; index++) {
            method.visitInsn(DUP);
            pushInteger(method, index);
            method.visitVarInsn(ALOAD, temporaryBase + index);
            method.visitInsn(AASTORE);
        }
        method.visitMethodInsn(
            INVOKESTATIC,
            SUPPORT,
            "createClosure",
            "(I[L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
            false);
    }

    private void emitCreateQuery(MethodVisitor method, int hasPredicate, int temporaryBase) {
        method.visitVarInsn(ASTORE, temporaryBase + 2);
        if (hasPredicate != 0) {
            method.visitVarInsn(ASTORE, temporaryBase + 1);
        } else {
            method.visitInsn(ACONST_NULL);
            method.visitVarInsn(ASTORE, temporaryBase + 1);
        }
        method.visitVarInsn(ASTORE, temporaryBase);
        method.visitVarInsn(ALOAD, 1);
        method.visitVarInsn(ALOAD, temporaryBase);
        method.visitVarInsn(ALOAD, temporaryBase + 1);
        method.visitVarInsn(ALOAD, temporaryBase + 2);
        method.visitMethodInsn(
            INVOKESTATIC,
            SUPPORT,
            "createQuery",
            "(L" + RUNTIME + ";L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
            false);
    }

    private void emitClosureCall(MethodVisitor method, int argumentCount, int temporaryBase) {
        for (int index = argumentCount - 1; index >= 0; index--) {
            method.visitVarInsn(ASTORE, temporaryBase + index);
        }
        int closureSlot = temporaryBase + argumentCount;
        method.visitVarInsn(ASTORE, closureSlot);
        method.visitVarInsn(ALOAD, 1);
        method.visitVarInsn(ALOAD, closureSlot);
        pushInteger(method, argumentCount);
        method.visitTypeInsn(ANEWARRAY, ZPE_TYPE);
        for (int index = 0; index < argumentCount; index++) {
            method.visitInsn(DUP);
            pushInteger(method, index);
            method.visitVarInsn(ALOAD, temporaryBase + index);
            method.visitInsn(AASTORE);
        }
        method.visitMethodInsn(
            INVOKESTATIC,
            SUPPORT,
            "callClosure",
            "(L" + RUNTIME + ";L" + ZPE_TYPE + ";[L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
            false);
    }

    private void emitExceptionHandlers(MethodVisitor method, List<HYPR.HYPRInstruction> code, Label[] labels) {
        String handlerOne = Type.getInternalName(ZPERuntimeException.class);
        String handlerTwo = "java/lang/IndexOutOfBoundsException";
        for (int index = code.size() - 1; index >= 0; index--) {
            HYPR.HYPRInstruction instruction = code.get(index);
            if (instruction.opcode() == solnotra.zpe.hypr.HYPR.HYPROpcode.TRY_START) {
                Label start = labels[index + 1];
                Label end = labels[instruction.operand()];
                method.visitTryCatchBlock(start, end, end, handlerOne);
                method.visitTryCatchBlock(start, end, end, handlerTwo);
            }
        }
    }

    private void emitLocalsToFrame(MethodVisitor method, int localCount, int firstLocal, int frameSlot) {
        for (int slot = 0; slot < localCount; slot++) {
            method.visitVarInsn(ALOAD, frameSlot);
            pushInteger(method, slot);
            method.visitVarInsn(ALOAD, firstLocal + slot);
            method.visitMethodInsn(
                INVOKEVIRTUAL,
                Type.getInternalName(HYPRFrame.class),
                "setLocal",
                "(IL" + ZPE_TYPE + ";)V",
                false);
        }
    }

    private void emitFrameToLocals(MethodVisitor method, int localCount, int firstLocal, int frameSlot) {
        for (int slot = 0; slot < localCount; slot++) {
            method.visitVarInsn(ALOAD, frameSlot);
            pushInteger(method, slot);
            method.visitMethodInsn(
                INVOKEVIRTUAL,
                Type.getInternalName(HYPRFrame.class),
                "local",
                "(I)L" + ZPE_TYPE + ";",
                false);
            method.visitVarInsn(ASTORE, firstLocal + slot);
        }
    }

    private void emitRestoreFrame(MethodVisitor method, int previousFrameSlot) {
        method.visitVarInsn(ALOAD, previousFrameSlot);
        method.visitMethodInsn(
            INVOKESTATIC,
            SUPPORT,
            "restoreFrame",
            "(L" + Type.getInternalName(HYPRFrame.class) + ";)V",
            false);
    }

    private void emitPrint(MethodVisitor method, int argumentCount, int temporaryBase) {
        for (int index = argumentCount - 1; index >= 0; index--) {
            method.visitVarInsn(ASTORE, temporaryBase + index);
        }
        method.visitVarInsn(ALOAD, 1);
        pushInteger(method, argumentCount);
        method.visitTypeInsn(ANEWARRAY, ZPE_TYPE);
        for (int index = 0; index < argumentCount; index++) {
            method.visitInsn(DUP);
            pushInteger(method, index);
            method.visitVarInsn(ALOAD, temporaryBase + index);
            method.visitInsn(AASTORE);
        }
        method.visitMethodInsn(
            INVOKESTATIC,
            SUPPORT,
            "print",
            "(L" + RUNTIME + ";[L" + ZPE_TYPE + ";)V",
            false);
    }

    private void emitValueArrayCall(MethodVisitor method, int valueCount, int temporaryBase, String name) {
        for (int index = valueCount - 1; index >= 0; index--) {
            method.visitVarInsn(ASTORE, temporaryBase + index);
        }
        pushInteger(method, valueCount);
        method.visitTypeInsn(ANEWARRAY, ZPE_TYPE);
        for (int index = 0; index < valueCount; index++) {
            method.visitInsn(DUP);
            pushInteger(method, index);
            method.visitVarInsn(ALOAD, temporaryBase + index);
            method.visitInsn(AASTORE);
        }
        method.visitMethodInsn(
            INVOKESTATIC,
            SUPPORT,
            name,
            "([L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
            false);
    }

    private void emitTupleValuesCall(MethodVisitor method, int valueCount, int temporaryBase) {
        for (int index = valueCount - 1; index >= 0; index--) {
            method.visitVarInsn(ASTORE, temporaryBase + index);
        }
        pushInteger(method, valueCount);
        method.visitTypeInsn(ANEWARRAY, ZPE_TYPE);
        for (int index = 0; index < valueCount; index++) {
            method.visitInsn(DUP);
            pushInteger(method, index);
            method.visitVarInsn(ALOAD, temporaryBase + index);
            method.visitInsn(AASTORE);
        }
        method.visitMethodInsn(
            INVOKESTATIC,
            SUPPORT,
            "setTuple",
            "(L" + ZPE_TYPE + ";[L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
            false);
    }

    private void emitCall(MethodVisitor method, String name, int argumentCount, int temporaryBase) {
        for (int index = argumentCount - 1; index >= 0; index--) {
            method.visitVarInsn(ASTORE, temporaryBase + index);
        }
        method.visitVarInsn(ALOAD, 1);
        method.visitLdcInsn(name);
        pushInteger(method, argumentCount);
        method.visitTypeInsn(ANEWARRAY, ZPE_TYPE);
        for (int index = 0; index < argumentCount; index++) {
            method.visitInsn(DUP);
            pushInteger(method, index);
            method.visitVarInsn(ALOAD, temporaryBase + index);
            method.visitInsn(AASTORE);
        }
        method.visitMethodInsn(
            INVOKESTATIC,
            SUPPORT,
            "call",
            "(L" + RUNTIME + ";Ljava/lang/String;[L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
            false);
    }

    private void emitSelfCall(
        MethodVisitor method,
        String className,
        int argumentCount,
        int temporaryBase) {
        if (argumentCount == 1) {
            method.visitVarInsn(ASTORE, temporaryBase);
            method.visitVarInsn(ALOAD, 0);
            method.visitVarInsn(ALOAD, 1);
            method.visitVarInsn(ALOAD, temporaryBase);
            method.visitMethodInsn(
                INVOKESTATIC,
                SUPPORT,
                "invokeSelfOne",
                "(L" + CALL_TARGET + ";L" + RUNTIME + ";L" + ZPE_TYPE + ";)L" + ZPE_TYPE + ";",
                false);
            return;
        }
        for (int index = argumentCount - 1; index >= 0; index--) {
            method.visitVarInsn(ASTORE, temporaryBase + index);
        }
        method.visitVarInsn(ALOAD, 0);
        method.visitVarInsn(ALOAD, 1);
        pushInteger(method, argumentCount);
        method.visitTypeInsn(ANEWARRAY, ZPE_TYPE);
        for (int index = 0; index < argumentCount; index++) {
            method.visitInsn(DUP);
            pushInteger(method, index);
            method.visitVarInsn(ALOAD, temporaryBase + index);
            method.visitInsn(AASTORE);
        }
        method.visitMethodInsn(INVOKEVIRTUAL, className, "invoke", INVOKE_DESCRIPTOR, false);
    }

    private boolean supportsDirectSelfCalls(HYPR.HYPRExecutionPlan plan) {
        if (!plan.capturedLocalSlots().isEmpty()) {
            return false;
        }
        for (HYPR.HYPRInstruction instruction : plan.instructions()) {
            switch (instruction.opcode()) {
                case LOAD_CAPTURE:
                case STORE_CAPTURE:
                case CREATE_CLOSURE:
                case IS_CAPTURE_SET:
                case UNSET_CAPTURE:
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    private void emitBinaryCall(
        MethodVisitor method,
        String name,
        String returnType) {
        method.visitMethodInsn(
            INVOKESTATIC,
            SUPPORT,
            name,
            "(L" + ZPE_TYPE + ";L" + ZPE_TYPE + ";)L" + returnType + ";",
            false);
    }

    private void emitConstant(MethodVisitor method, ZPEType value) {
        if (value == null) {
            method.visitInsn(ACONST_NULL);
        } else if (value == ZPE.UNDEFINED || value instanceof Undefined) {
            method.visitFieldInsn(
                GETSTATIC,
                Type.getInternalName(ZPE.class),
                "UNDEFINED",
                "L" + Type.getInternalName(Undefined.class) + ";");
        } else if (value instanceof ZPEBoolean) {
            String methodName = ((ZPEBoolean) value).toBoolean() ? "TRUE" : "FALSE";
            method.visitMethodInsn(
                INVOKESTATIC,
                Type.getInternalName(ZPEBoolean.class),
                methodName,
                "()L" + Type.getInternalName(ZPEBoolean.class) + ";",
                false);
        } else if (value instanceof ZPEString) {
            method.visitTypeInsn(NEW, Type.getInternalName(ZPEString.class));
            method.visitInsn(DUP);
            method.visitLdcInsn(value.toString());
            method.visitMethodInsn(
                INVOKESPECIAL,
                Type.getInternalName(ZPEString.class),
                "<init>",
                "(Ljava/lang/String;)V",
                false);
        } else if (value instanceof ZPENumber) {
            emitNumber(method, (ZPENumber) value);
        } else {
            throw new IllegalArgumentException(
                "Unsupported HYPR JVM constant " + value.getClass().getName() + ".");
        }
    }

    private void emitNumber(MethodVisitor method, ZPENumber value) {
        Number number = value.currentValue();
        method.visitTypeInsn(NEW, Type.getInternalName(ZPENumber.class));
        method.visitInsn(DUP);
        if (number instanceof Byte ||
            number instanceof Short ||
            number instanceof Integer ||
            number instanceof Long) {
            method.visitLdcInsn(number.longValue());
            method.visitMethodInsn(INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;", false);
        } else {
            method.visitLdcInsn(number.doubleValue());
            method.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;", false);
        }
        method.visitMethodInsn(
            INVOKESPECIAL,
            Type.getInternalName(ZPENumber.class),
            "<init>",
            "(Ljava/lang/Number;)V",
            false);
    }

    private void pushInteger(MethodVisitor method, int value) {
        if (value >= -1 && value <= 5) {
            method.visitInsn(ICONST_0 + value);
        } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            method.visitIntInsn(BIPUSH, value);
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            method.visitIntInsn(SIPUSH, value);
        } else {
            method.visitLdcInsn(value);
        }
    }
}
