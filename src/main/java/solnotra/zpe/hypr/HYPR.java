/*
 * Turns ZPE syntax trees into verified HYPRExecutionPlan objects and wraps them as HYPRCallTarget
 * values through a pluggable HYPRTargetCompiler: the interpreter, a tiered target, or the JVM
 * compiler. For a whole program, entryPoint finds main() (or start()) and gathers the remaining
 * top-level statements into a synthetic "$hypr_top_level" function. When such statements exist,
 * that function runs before the entry on every invocation. Plans can be cached by name and
 * restored later, with the top-level plan stored under "$hypr_top_level". Every plan passes
 * HYPRExecutionPlan's bounds checks when it is constructed, so targets only ever receive plans
 * whose slot and jump operands are in range.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.CompiledProgramIndex;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * HYPR lowers ZPE abstract syntax into a compact function plan, validated for
 * local-slot and jump bounds, and runs it either interpreted or through a
 * supplied target compiler.
 */
public final class HYPR {
    public static final String VERSION = "0.1.0";

    private HYPR() {
    }

    /**
     * Lowers the callable subtree of a compiled ZPE AST.
     */
    public static HYPRExecutionPlan lower(IAST function) throws HYPRUnsupportedNodeException {
        // Throws HYPRUnsupportedNodeException when the subtree contains a node the lowerer
        // rejects. Any plan returned has already passed HYPRExecutionPlan.verify().
        return new HYPRIASTLowerer().lowerFunction(function);
    }

    /**
     * Builds the portable HYPR interpreter tier without host-specific JIT
     * emission.
     */
    public static HYPRCallTarget interpret(IAST function) throws HYPRUnsupportedNodeException {
        // Lowering happens once, here, so lowering errors surface at creation rather than on the
        // first invocation.
        return new HYPRInterpretedCallTarget(lower(function));
    }

    /**
     * Creates an adaptive target that hands the plan to the supplied compiler
     * once the compilation threshold is reached.
     */
    public static HYPRTieredCallTarget tiered(IAST function, long compilationThreshold,
                                              HYPRTargetCompiler compiler) throws HYPRUnsupportedNodeException {
        // The threshold and compiler are handed straight to HYPRTieredCallTarget, and the plan is
        // lowered before that target exists.
        return new HYPRTieredCallTarget(lower(function), compilationThreshold, compiler);
    }

    /**
     * Lowers and JIT-compiles a callable subtree for the current JVM target.
     */
    public static HYPRCallTarget jit(IAST function) throws HYPRUnsupportedNodeException {
        // A new HYPRJVMCompiler is created for each call.
        return new HYPRJVMCompiler().compile(lower(function));
    }

    /**
     * Compiles the source and JIT-compiles the named callable.
     */
    public static HYPRCallTarget jit(String source, String functionName)
            throws CompileException, HYPRUnsupportedNodeException {
        // The whole source becomes one program AST, and HYPRProgram then resolves functionName
        // inside it.
        IAST program = ZPEKit.compile(source);
        return new HYPRProgram(program, new HYPRJVMCompiler()).entry(functionName);
    }

    /**
     * Compiles the main entrypoint of a complete program.
     */
    public static HYPRCallTarget jitMain(String source) throws CompileException, HYPRUnsupportedNodeException {
        // Only "main" is requested here; the start() fallback belongs to jitEntryPoint and
        // portableEntryPoint.
        return jit(source, "main");
    }

    /**
     * Creates a HYPR JIT runner for the program's entrypoint.
     *
     * <p>Top-level statements run first; then {@code main()}, or
     * {@code start()} when there is no {@code main()}, is called if present.</p>
     */
    public static HYPRCallTarget jitEntryPoint(String source)
            throws CompileException, HYPRUnsupportedNodeException {
        return entryPoint(source, new HYPRJVMCompiler());
    }

    /**
     * Creates a HYPR JIT runner from an already compiled program.
     */
    public static HYPRCallTarget jitEntryPoint(IAST program) throws HYPRUnsupportedNodeException {
        return entryPoint(program, new HYPRJVMCompiler());
    }

    /**
     * Creates a JVM HYPR runner that also consumes cached compiler plans.
     */
    public static HYPRCallTarget jitEntryPoint(IAST program, Map<String, HYPRExecutionPlan> restoredPlans)
            throws HYPRUnsupportedNodeException {
        return entryPoint(program, new HYPRJVMCompiler(), restoredPlans);
    }

    /**
     * Creates a portable HYPR runner in the common entrypoint notion.
     */
    public static HYPRCallTarget portableEntryPoint(String source)
            throws CompileException, HYPRUnsupportedNodeException {
        // HYPRInterpretedCallTarget::new satisfies HYPRTargetCompiler because its constructor maps
        // a plan to a call target.
        return entryPoint(source, HYPRInterpretedCallTarget::new);
    }

    /**
     * Creates an already compiled portable HYPR runner with common entrypoint
     * notion.
     */
    public static HYPRCallTarget portableEntryPoint(IAST program) throws HYPRUnsupportedNodeException {
        return entryPoint(program, HYPRInterpretedCallTarget::new);
    }

    /**
     * Creates a portable HYPR runner that also consumes cached compiler plans.
     */
    public static HYPRCallTarget portableEntryPoint(IAST program,
                                                    Map<String, HYPRExecutionPlan> restoredPlans)
            throws HYPRUnsupportedNodeException {
        return entryPoint(program, HYPRInterpretedCallTarget::new, restoredPlans);
    }

    /**
     * Returns HYPR plans for a compiled program's cacheable functions,
     * including the top-level code when it lowers without closures.
     */
    public static Map<String, HYPRExecutionPlan> lowerCacheablePlans(IAST program) {
        // Function plans come from HYPRProgram; the top-level plan is added only when lowering
        // succeeds and it creates no closures.
        Map<String, HYPRExecutionPlan> plans =
                new HYPRProgram(program, HYPRInterpretedCallTarget::new).lowerCacheablePlans();
        // This uses the declaration-filtering walk over the raw node chain, not the compiled
        // program index that entryPoint prefers.
        IAST topLevel = syntheticTopLevelFunction(program);
        if (topLevel != null) {
            try {
                HYPRExecutionPlan plan = lower(topLevel);
                boolean containsClosure = plan.instructions().stream()
                        .anyMatch(instruction -> instruction.opcode() == HYPROpcode.CREATE_CLOSURE);
                if (!containsClosure) {
                    // This key is the one entryPoint looks up in restoredPlans, so a cached
                    // top-level plan replaces lowering on restore.
                    plans.put("$hypr_top_level", plan);
                }
            } catch (HYPRUnsupportedNodeException ignored) {
                // Top-level code that cannot be lowered is left out of the cache.
            }
        }
        return plans;
    }

    /**
     * Returns true when the cached program needs runtime-provided globals such
     * as SYSTEM.
     */
    public static boolean requiresRuntimeGlobals(Map<String, HYPRExecutionPlan> plans) {
        // Any instruction named $SYSTEM counts, whatever its opcode. Unnamed instructions have a
        // null name, which never matches.
        for (HYPRExecutionPlan plan : plans.values()) {
            for (HYPRInstruction instruction : plan.instructions()) {
                if ("$SYSTEM".equals(instruction.name())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Invokes a callable with the given captures as its capture scope.
     */
    public static ZPEType invokeWithCaptures(HYPRCallTarget target, ZPERuntimeEnvironment runtime,
                                             ZPEType[] arguments, Map<String, ZPEType> captures)
            throws ExitHalt, BreakPointHalt {
        // The captures map becomes the capture scope only for the duration of this one invoke
        // call.
        return HYPRExecutionSupport.withCaptureScope(captures, () -> target.invoke(runtime, arguments));
    }

    private static HYPRCallTarget entryPoint(String source, HYPRTargetCompiler compiler)
            throws CompileException, HYPRUnsupportedNodeException {
        // Source compilation failures surface as CompileException before any HYPR lowering starts.
        return entryPoint(ZPEKit.compile(source), compiler);
    }

    private static HYPRCallTarget entryPoint(IAST program, HYPRTargetCompiler compiler)
            throws HYPRUnsupportedNodeException {
        // An empty map makes every restoredPlans lookup return null, so all plans are lowered
        // fresh.
        return entryPoint(program, compiler, Collections.emptyMap());
    }

    private static HYPRCallTarget entryPoint(IAST program, HYPRTargetCompiler compiler,
                                             Map<String, HYPRExecutionPlan> restoredPlans)
            throws HYPRUnsupportedNodeException {
        // Trace for a null program: the index is null, both findEntryPoint calls loop zero times
        // and return null, and syntheticTopLevelFunction returns null. The method therefore ends
        // at the "could not find" exception.
        CompiledProgramIndex index = program == null ? null : program.getCompiledProgramIndex();
        // With a program index, its entryPoint() is final; the start() fallback below runs only
        // when there is no index.
        IAST entryPoint = index == null ? findEntryPoint(program, "main") : index.entryPoint();
        if (entryPoint == null && index == null) {
            entryPoint = findEntryPoint(program, "start");
        }
        // The index's executable statements still pass through the declaration filter, so
        // declaration nodes never join the top-level code.
        IAST topLevel = index == null
                ? syntheticTopLevelFunction(program)
                : syntheticTopLevelFunction(index.executableStatements(), true);

        // When there are top-level statements, each invocation runs them first, with no arguments.
        // It then calls the entry point, whose declared parameters get the caller's arguments in
        // order (callEntry drops those beyond them unless it has a rest one). The top-level result
        // is returned only when there is no entry point.
        if (topLevel != null) {
            // One HYPRProgram is built here and shared by every invocation of the returned lambda.
            HYPRProgram hyprProgram = new HYPRProgram(program, compiler,
                    null, restoredPlans);
            // A restored "$hypr_top_level" plan takes priority; lower(topLevel) runs only when
            // none was supplied.
            HYPRExecutionPlan topLevelPlan = restoredPlans.get("$hypr_top_level");
            // Every top-level local is marked captured before compilation, so the compiled target
            // sees the whole local frame as captured slots.
            HYPRCallTarget topLevelTarget = compiler.compile(captureTopLevelLocals(
                topLevelPlan == null ? lower(topLevel) : topLevelPlan));
            // entryPoint is reassigned above, so it is not effectively final; this copy is what
            // lets the lambda capture it.
            IAST resolvedEntryPoint = entryPoint;
            return (runtime, arguments) -> HYPRExecutionSupport.withProgram(hyprProgram, runtime,
                    () -> HYPRExecutionSupport.withCaptureScope(() -> {
                        // A fresh empty argument array is passed each time, because top-level code
                        // never takes the caller's arguments.
                        ZPEType result = topLevelTarget.invoke(runtime, new ZPEType[0]);
                        if (resolvedEntryPoint != null) {
                            return hyprProgram.callEntry(runtime, resolvedEntryPoint.id, arguments);
                        }
                        return result;
                    }));
        }

        // With no top-level statements, the entry's own target is returned unwrapped, so no extra
        // program or capture scope is added here.
        if (entryPoint == null) {
            throw new HYPRUnsupportedNodeException("HYPR could not find a main() or start() entry point.");
        }
        return new HYPRProgram(program, compiler, null, restoredPlans).entry(entryPoint.id);
    }

    /**
     * Rebuilds the plan unchanged except that every slot from 0 to localCount - 1 is captured,
     * e.g. localCount 3 gives {0, 1, 2}. The new constructor runs verify() again.
     */
    private static HYPRExecutionPlan captureTopLevelLocals(HYPRExecutionPlan plan) {
        List<String> localNames = new ArrayList<>();
        Set<Integer> captures = new LinkedHashSet<>();
        for (int slot = 0; slot < plan.localCount(); slot++) {
            localNames.add(plan.localName(slot));
            captures.add(slot);
        }
        return new HYPRExecutionPlan(plan.functionName(), plan.argumentCount(), plan.localCount(),
                localNames, captures, plan.instructions());
    }

    private static IAST syntheticTopLevelFunction(IAST program) {
        return syntheticTopLevelFunction(program, true);
    }

    /**
     * Builds a new chain of shallow copies of the nodes that pass the filter, leaving the original
     * next links untouched. Example: a chain of declaration, A, B yields a node whose left is
     * copyA → copyB. An empty or all-declaration chain yields null.
     */
    private static IAST syntheticTopLevelFunction(IAST program, boolean filterDeclarations) {
        IAST first = null;
        IAST last = null;
        for (IAST node = program; node != null; node = node.next) {
            if (filterDeclarations && isTopLevelDeclaration(node)) {
                continue;
            }
            // Copying is required because assigning last.next on the original nodes would relink
            // the program's own chain.
            IAST statement = shallowCopy(node);
            if (first == null) {
                first = statement;
            } else {
                last.next = statement;
            }
            last = statement;
        }
        if (first == null) {
            return null;
        }
        IAST function = new IAST();
        // Type 12 is the same code findEntryPoint matches, and the id is the cache key used for
        // the top-level plan.
        function.type = 12;
        function.id = "$hypr_top_level";
        function.left = first;
        return function;
    }

    /**
     * Only the listed codes count as declarations. Because 12 is among them, nodes findEntryPoint
     * can return are never copied into top-level code.
     */
    private static boolean isTopLevelDeclaration(IAST node) {
        switch (node.type) {
            case -33:
            case -32:
            case -29:
            case -17:
            case -12:
            case -1:
            case 12:
            case 64:
            case 110:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only these eight fields are carried over. next is not copied, since
     * syntheticTopLevelFunction links the copies itself.
     */
    private static IAST shallowCopy(IAST node) {
        IAST copy = new IAST();
        copy.type = node.type;
        copy.id = node.id;
        copy.label = node.label;
        copy.value = node.value;
        copy.left = node.left;
        copy.middle = node.middle;
        copy.programStart = node.programStart;
        copy.programEnd = node.programEnd;
        return copy;
    }

    /**
     * Depth-first, first match wins. Only nodes of type -17 are descended, searching left, then
     * middle, then value when it is an IAST; other nodes are checked only against type 12 and the
     * name.
     */
    private static IAST findEntryPoint(IAST nodes, String name) {
        for (IAST node = nodes; node != null; node = node.next) {
            if (node.type == 12 && name.equals(node.id)) {
                return node;
            }
            if (node.type == -17) {
                IAST nested = findEntryPoint(node.left, name);
                if (nested == null) {
                    nested = findEntryPoint(node.middle, name);
                }
                if (nested == null && node.value instanceof IAST) {
                    nested = findEntryPoint((IAST) node.value, name);
                }
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    public interface HYPRCallTarget {
        ZPEType invoke(ZPERuntimeEnvironment runtime, ZPEType[] arguments)
                throws ExitHalt, BreakPointHalt;
    }

    @FunctionalInterface
    public interface HYPRTargetCompiler {
        /**
         * Lets callers pick the execution tier. The portable entry points pass the
         * HYPRInterpretedCallTarget constructor as this compiler.
         */
        HYPRCallTarget compile(HYPRExecutionPlan plan);
    }

    public static class HYPRUnsupportedNodeException extends Exception {
        public HYPRUnsupportedNodeException(String message) {
            super(message);
        }
    }

    /**
     * Compact, immutable instruction plan used for verification and execution.
     */
    public static final class HYPRExecutionPlan {
        private final String functionName;
        private final int argumentCount;
        private final int localCount;
        private final List<String> localNames;
        private final Set<Integer> capturedLocalSlots;
        private final List<HYPRInstruction> instructions;

        public HYPRExecutionPlan(String functionName, int argumentCount, int localCount,
                                 List<String> localNames, Set<Integer> capturedLocalSlots,
                                 List<HYPRInstruction> instructions) {
            // A null name becomes the empty string, so functionName() never returns null.
            this.functionName = functionName == null ? "" : functionName;
            this.argumentCount = requireNonNegative(argumentCount, "argumentCount");
            this.localCount = requireNonNegative(localCount, "localCount");
            // Copying the caller's list into an unmodifiable one means later changes to the
            // caller's list cannot desynchronise names from localCount.
            this.localNames = Collections.unmodifiableList(new ArrayList<>(localNames));
            if (this.localNames.size() != this.localCount) {
                throw new IllegalArgumentException("HYPR local names must match the local count.");
            }
            this.capturedLocalSlots =
                Collections.unmodifiableSet(new LinkedHashSet<>(capturedLocalSlots));
            // The null check must come first, because comparing a null Integer to 0 would unbox it
            // and throw NullPointerException.
            for (Integer slot : this.capturedLocalSlots) {
                if (slot == null || slot < 0 || slot >= this.localCount) {
                    throw new IllegalArgumentException(
                        "HYPR captured-local slot is outside the local frame.");
                }
            }
            this.instructions = Collections.unmodifiableList(new ArrayList<>(instructions));
            // Verification runs last because it reads the instruction list and both counts set
            // above.
            verify();
        }

        public String functionName() {
            return functionName;
        }

        public int argumentCount() {
            return argumentCount;
        }

        public int localCount() {
            return localCount;
        }

        /**
         * Throws IndexOutOfBoundsException for any slot outside 0 to localCount - 1.
         */
        public String localName(int slot) {
            return localNames.get(slot);
        }

        public boolean isLocalCaptured(int slot) {
            return capturedLocalSlots.contains(slot);
        }

        public Set<Integer> capturedLocalSlots() {
            return capturedLocalSlots;
        }

        public List<HYPRInstruction> instructions() {
            return instructions;
        }

        /**
         * Only operand-bearing opcodes are checked. Argument opcodes are bounded by argumentCount,
         * local opcodes and CATCH by localCount, and branch-like opcodes by the instruction count.
         * Every other opcode's operand is ignored here.
         */
        private void verify() {
            if (instructions.isEmpty()) {
                throw new IllegalArgumentException("HYPR plan must contain at least one instruction.");
            }
            for (int index = 0; index < instructions.size(); index++) {
                HYPRInstruction instruction = instructions.get(index);
                switch (instruction.opcode()) {
                    case LOAD_ARGUMENT:
                    case STORE_ARGUMENT:
                        requireSlot(instruction.operand(), argumentCount, "argument", index);
                        break;
                    case LOAD_LOCAL:
                    case STORE_LOCAL:
                    case CATCH:
                        requireSlot(instruction.operand(), localCount, "local", index);
                        break;
                    case TRY_START:
                    case JUMP:
                    case JUMP_IF_FALSE:
                    case NUMERIC_RANGE_TEST:
                    case COUNTED_RANGE_TEST:
                    case ITERATOR_HAS_NEXT:
                        requireJumpTarget(instruction.operand(), instructions.size(), index);
                        break;
                    default:
                        break;
                }
            }
        }

        private void requireJumpTarget(int target, int instructionCount, int instruction) {
            // A target equal to the instruction count is allowed, so a branch may land just past
            // the last instruction. With 5 instructions, targets 0 through 5 pass and 6 fails.
            if (target < 0 || target > instructionCount) {
                throw new IllegalArgumentException("Invalid jump target " + target
                        + " at HYPR instruction " + instruction + ".");
            }
        }

        private void requireSlot(int slot, int limit, String kind, int instruction) {
            // Example: with argumentCount 0 the limit is 0, so any LOAD_ARGUMENT or STORE_ARGUMENT
            // is rejected.
            if (slot < 0 || slot >= limit) {
                throw new IllegalArgumentException("Invalid " + kind + " " + slot
                        + " at HYPR instruction " + instruction + ".");
            }
        }

        private int requireNonNegative(int value, String name) {
            if (value < 0) {
                throw new IllegalArgumentException(name + " cannot be negative.");
            }
            return value;
        }
    }

    public enum HYPROpcode {
        CONSTANT,
        LOAD_ARGUMENT,
        STORE_ARGUMENT,
        LOAD_LOCAL,
        STORE_LOCAL,
        LOAD_CAPTURE,
        STORE_CAPTURE,
        COPY_VALUE,
        CHECK_TYPE,
        CHECK_PARAMETER_TYPE,
        CHECK_RETURN_TYPE,
        ADD, SUBTRACT, MULTIPLY, DIVIDE, FLOOR_DIVIDE, MODULO, POWER,
        CONCATENATE,
        EQUAL, NOT_EQUAL, EXACTLY_EQUAL, EXACTLY_NOT_EQUAL,
        LESS_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL,
        LOGICAL_AND, LOGICAL_OR, LOGICAL_NOT, TO_BOOLEAN,
        NEGATE,
        CREATE_LIST,
        CREATE_REPEATED_LIST,
        CREATE_MAP,
        CREATE_OBJECT,
        CREATE_TUPLE,
        SET_TUPLE,
        CREATE_QUERY,
        CREATE_CLOSURE,
        CALL_CLOSURE,
        UNPACK,
        IS_SET,
        IS_CAPTURE_SET,
        IS_INDEX_SET,
        UNSET_CAPTURE,
        UNSET_INDEX,
        RUNTIME_BLOCK,
        ASSERT,
        BREAKPOINT,
        TRY_START,
        CATCH,
        GET_INDEX, SET_INDEX,
        GET_PROPERTY, SET_PROPERTY,
        CALL,
        SELF_CALL,
        JUMP, JUMP_IF_FALSE, NUMERIC_RANGE_TEST, NUMERIC_RANGE_STEP,
        CREATE_ITERATOR, ITERATOR_HAS_NEXT, ITERATOR_NEXT,
        POP,
        PRINT,
        RETURN,
        CREATE_ORDERED_MAP,
        TYPE_NAME,
        CAST,
        DUPLICATE,
        IS_DEFINED,
        GET_STATIC_PROPERTY,
        SET_STATIC_PROPERTY,
        COUNTED_RANGE_PREPARE,
        COUNTED_RANGE_TEST,
        COUNTED_RANGE_STEP
    }

    /**
     * Immutable instruction record. Factories leave operand at 0 and constant and name at null
     * unless set, and only named() guarantees a non-null name, which requiresRuntimeGlobals relies
     * on.
     */
    public static final class HYPRInstruction {
        private final HYPROpcode opcode;
        private final int operand;
        private final ZPEType constant;
        private final String name;

        private HYPRInstruction(HYPROpcode opcode, int operand, ZPEType constant, String name) {
            this.opcode = Objects.requireNonNull(opcode);
            this.operand = operand;
            this.constant = constant;
            this.name = name;
        }

        public static HYPRInstruction of(HYPROpcode opcode) {
            return new HYPRInstruction(opcode, 0, null, null);
        }

        public static HYPRInstruction withOperand(HYPROpcode opcode, int operand) {
            return new HYPRInstruction(opcode, operand, null, null);
        }

        public static HYPRInstruction constant(ZPEType value) {
            return new HYPRInstruction(HYPROpcode.CONSTANT, 0, value, null);
        }

        public static HYPRInstruction named(HYPROpcode opcode, String name, int operand) {
            return new HYPRInstruction(opcode, operand, null, Objects.requireNonNull(name));
        }

        public HYPROpcode opcode() {
            return opcode;
        }

        public int operand() {
            return operand;
        }

        public ZPEType constant() {
            return constant;
        }

        public String name() {
            return name;
        }
    }
}
