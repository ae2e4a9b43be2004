package solnotra.zpe.hypr;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.hypr.HYPR.HYPRExecutionPlan;
import solnotra.zpe.hypr.HYPR.HYPRInstruction;
import solnotra.zpe.hypr.HYPR.HYPROpcode;
import solnotra.zpe.hypr.HYPR.HYPRUnsupportedNodeException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lowers parsed functions into the HYPR instruction set.
 */
public final class HYPRIASTLowerer {
    private final List<HYPRInstruction> instructions = new ArrayList<>();
    private final Map<String, Integer> arguments = new LinkedHashMap<>();
    private final Map<String, Integer> locals = new LinkedHashMap<>();
    private final Map<Integer, ParameterType> parameterTypes = new LinkedHashMap<>();
    private final Set<Integer> capturedLocalSlots = new LinkedHashSet<>();
    private final Deque<List<Integer>> breakJumps = new ArrayDeque<>();
    private final Map<String, Integer> labels = new LinkedHashMap<>();
    private final Map<String, List<Integer>> labelJumps = new LinkedHashMap<>();
    private final Set<String> enclosingVariables;
    private String functionName;
    private boolean variadicFunction;
    private byte[] returnTypes;
    private String[] returnObjectTypes;

    public HYPRIASTLowerer() {
        this(Collections.emptySet());
    }

    private HYPRIASTLowerer(final Set<String> enclosingVariables) {
        this.enclosingVariables = new LinkedHashSet<>(enclosingVariables);
    }

    public HYPRExecutionPlan lowerFunction(final IAST function) throws HYPRUnsupportedNodeException {
        if (function == null || (function.type != 12 && function.type != 112)) {
            throw unsupported(function, "HYPR can currently lower function nodes only");
        }
        instructions.clear();
        functionName = function.id == null ? "" : function.id;
        variadicFunction = false;
        returnTypes = function.getReturnTypes();
        returnObjectTypes = function.getReturnObjectTypes();
        arguments.clear();
        locals.clear();
        parameterTypes.clear();
        capturedLocalSlots.clear();
        breakJumps.clear();
        labels.clear();
        labelJumps.clear();

        collectArguments(function);
        emitParameterChecks(function.id);
        collectLocals(function.left);
        collectNestedFunctionCaptures(function.left);
        lowerStatements(function.left);

        resolveLabelJumps();

        if (instructions.isEmpty() || instructions.get(instructions.size() - 1).opcode() != HYPROpcode.RETURN) {
            emit(HYPRInstruction.constant(ZPE.UNDEFINED));
            emit(HYPRInstruction.of(HYPROpcode.RETURN));
        }

        return new HYPRExecutionPlan(function.id, arguments.size(), locals.size(), new ArrayList<>(locals.keySet()), capturedLocalSlots, instructions);
    }

    private void collectArguments(final IAST function) throws HYPRUnsupportedNodeException {
        if (!(function.value instanceof IAST)) {
            return;
        }
        IAST parameter = (IAST) function.value;
        while (parameter != null) {
            if (parameter.type == -5) {
                // These parameters take no argument slot.
            } else if (parameter.type == -7) {
                variadicFunction = true;
                arguments.put(parameter.id, arguments.size());
            } else if (parameter.type == 16 && parameter.middle != null) {
                final int slot = arguments.size();
                arguments.put(parameter.middle.id, slot);
                if (parameter.left != null && parameter.left.type == 62 && parameter.left.value instanceof Number) {
                    parameterTypes.put(slot, new ParameterType(parameter.middle.id, ((Number) parameter.left.value).byteValue(), parameter.left.id));
                }
            } else if (parameter.type == -13 && parameter.left != null && parameter.left.type == 4) {
                final int slot = arguments.size();
                arguments.put(parameter.left.id, slot);
                if (parameter.middle != null) {
                    parameterTypes.put(slot, new ParameterType(parameter.left.id, parameter.middle.type, parameter.middle.id));
                }
            } else if (parameter.type == 4) {
                arguments.put(parameter.id, arguments.size());
            } else {
                throw unsupported(parameter, "Unsupported HYPR parameter form");
            }
            parameter = parameter.next;
        }
    }

    private void emitParameterChecks(final String functionName) {
        for (Map.Entry<Integer, ParameterType> entry : parameterTypes.entrySet()) {
            final ParameterType parameter = entry.getValue();
            emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_ARGUMENT, entry.getKey()));
            emit(HYPRInstruction.named(
                    HYPROpcode.CHECK_PARAMETER_TYPE,
                    (functionName == null ? "" : functionName)
                            + "\u0000"
                            + parameter.name
                            + "\u0000"
                            + (parameter.objectType == null ? "" : parameter.objectType),
                    parameter.type));
            emit(HYPRInstruction.of(HYPROpcode.POP));
        }
    }

    private static final class ParameterType {
        private final String name;
        private final byte type;
        private final String objectType;

        private ParameterType(final String name, final byte type, final String objectType) {
            this.name = name;
            this.type = type;
            this.objectType = objectType;
        }
    }

    private void collectLocals(final IAST statement) {
        IAST current = statement;
        while (current != null) {
            if (current.type == 12) {
                // Nested functions manage their own locals when they are lowered.
                current = current.next;
                continue;
            }
            if ((current.type == 16 || current.type == 105)
                    && current.middle != null
                    && current.middle.type == 4
                    && !arguments.containsKey(current.middle.id)
                    && (current.type == 105
                    || (current.left != null && current.left.type == 62)
                    || !enclosingVariables.contains(current.middle.id))) {
                locals.computeIfAbsent(current.middle.id, ignored -> locals.size());
            }
            if (current.type == 61 && current.left != null && current.left.middle != null) {
                final IAST binding = current.left.middle;
                for (IAST item : binding.type == 11 ? new IAST[]{binding.left, binding.middle} : new IAST[]{binding}) {
                    final String name = eachName(item);
                    if (name != null && !name.isEmpty() && !arguments.containsKey(name)) {
                        locals.computeIfAbsent(name, ignored -> locals.size());
                    }
                }
            }
            if (current.type == 75 && current.value != null) {
                final String name = String.valueOf(current.value);
                if (!name.isEmpty() && !arguments.containsKey(name)) {
                    locals.computeIfAbsent(name, ignored -> locals.size());
                }
            }
            if (current.type == 89) {
                IAST target = current.left;
                while (target != null) {
                    if (target.type == 4 && !arguments.containsKey(target.id) && !enclosingVariables.contains(target.id)) {
                        locals.computeIfAbsent(target.id, ignored -> locals.size());
                    }
                    target = target.next;
                }
            }
            collectLocals(current.left);
            collectLocals(current.middle);
            current = current.next;
        }
    }

    private void collectNestedFunctionCaptures(final IAST statement) throws HYPRUnsupportedNodeException {
        IAST current = statement;
        while (current != null) {
            if (current.type == 12) {
                final HYPRExecutionPlan nestedPlan = new HYPRIASTLowerer().lowerFunction(current);
                for (HYPRInstruction instruction : nestedPlan.instructions()) {
                    if (instruction.opcode() == HYPROpcode.LOAD_CAPTURE || instruction.opcode() == HYPROpcode.STORE_CAPTURE) {
                        final Integer localSlot = locals.get(instruction.name());
                        if (localSlot != null) {
                            capturedLocalSlots.add(localSlot);
                        }
                    }
                }
            } else {
                collectNestedFunctionCaptures(current.left);
                collectNestedFunctionCaptures(current.middle);
                if (current.value instanceof IAST) {
                    collectNestedFunctionCaptures((IAST) current.value);
                }
            }
            current = current.next;
        }
    }

    private void lowerStatements(final IAST statement) throws HYPRUnsupportedNodeException {
        IAST current = statement;
        while (current != null) {
            final IAST consumed = lowerComplexChainStatement(current);
            if (consumed != null) {
                current = consumed.next;
                continue;
            }
            lowerStatement(current);
            current = current.next;
        }
    }

    // Lowers statements that span several sibling nodes; returns the last node consumed, or null.
    private IAST lowerComplexChainStatement(final IAST start) throws HYPRUnsupportedNodeException {
        if ((start.type == 67 || start.type == 66)
                && start.left != null
                && start.value instanceof IAST
                && start.next != null
                && isArithmeticOperation(start.next)
                && start.next.next != null
                && start.next.next.type == 16
                && start.next.next.next != null) {
            final IAST rhs = start.next.next.next;
            lowerPropertyChainCompoundAssignment(start, rhs, arithmeticOpcode(start.next));
            return rhs;
        }

        if ((start.type == 67 || start.type == 66 || start.type == 88)
                && start.next != null) {
            IAST lastAccessor = start;
            while (lastAccessor.next != null && isPostfixIndex(lastAccessor.next)) {
                lastAccessor = lastAccessor.next;
            }
            IAST operation = lastAccessor.next;
            HYPROpcode compound = null;
            if (operation != null && isArithmeticOperation(operation) && operation.next != null && operation.next.type == 16) {
                compound = arithmeticOpcode(operation);
                operation = operation.next;
            }
            if (lastAccessor != start && operation != null && operation.type == 16 && operation.next != null) {
                final IAST rhs = operation.next;
                lowerIndexedChainAssignment(start, lastAccessor, rhs, compound);
                return rhs;
            }
        }

        if (start.type == 84 && start.left != null) {
            final IAST accessor = start.next;
            if (isPostfixIndex(accessor)) {
                lowerExpression(start.left);
                IAST last = accessor;
                while (isPostfixIndex(last)) {
                    if (!(last.value instanceof IAST)) {
                        throw unsupported(last, "Incomplete chained HYPR index access");
                    }
                    lowerExpression((IAST) last.value);
                    emit(HYPRInstruction.of(HYPROpcode.GET_INDEX));
                    if (!isPostfixIndex(last.next)) {
                        break;
                    }
                    last = last.next;
                }
                emitReturnTypeCheck();
                emit(HYPRInstruction.of(HYPROpcode.RETURN));
                return last;
            }
        }
        return null;
    }

    private void lowerPropertyChainCompoundAssignment(
            final IAST target,
            final IAST rhs,
            final HYPROpcode compound
    ) throws HYPRUnsupportedNodeException {
        final IAST property = (IAST) target.value;
        final int parentSlot = allocateSyntheticLocal("$hypr_property_parent_");
        final int valueSlot = allocateSyntheticLocal("$hypr_property_value_");
        lowerExpression(target.left);
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, parentSlot));
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, parentSlot));
        emit(HYPRInstruction.named(HYPROpcode.GET_PROPERTY, propertyName(property), 0));
        lowerExpression(rhs);
        emit(HYPRInstruction.of(compound));
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, valueSlot));
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, parentSlot));
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, valueSlot));
        emit(HYPRInstruction.named(HYPROpcode.SET_PROPERTY, propertyName(property), 0));
        emit(HYPRInstruction.of(HYPROpcode.POP));
    }

    private boolean isPostfixIndex(final IAST node) {
        return node != null
                && (node.type == 88
                || (node.type == 10 && node.programStart > 0));
    }

    private void lowerIndexedChainAssignment(
            final IAST start,
            final IAST lastAccessor,
            final IAST rhs,
            final HYPROpcode compound
    ) throws HYPRUnsupportedNodeException {
        lowerExpression(start);
        IAST accessor = start.next;
        while (accessor != lastAccessor) {
            if (!(accessor.value instanceof IAST)) {
                throw unsupported(accessor, "Incomplete chained HYPR index access");
            }
            lowerExpression((IAST) accessor.value);
            emit(HYPRInstruction.of(HYPROpcode.GET_INDEX));
            accessor = accessor.next;
        }
        if (!(lastAccessor.value instanceof IAST)) {
            throw unsupported(lastAccessor, "Incomplete chained HYPR index target");
        }
        final int parentSlot = allocateSyntheticLocal("$hypr_chain_parent_");
        final int indexSlot = allocateSyntheticLocal("$hypr_chain_index_");
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, parentSlot));
        lowerExpression((IAST) lastAccessor.value);
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, indexSlot));
        if (compound == null) {
            lowerExpression(rhs);
        } else {
            emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, parentSlot));
            emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, indexSlot));
            emit(HYPRInstruction.of(HYPROpcode.GET_INDEX));
            lowerExpression(rhs);
            emit(HYPRInstruction.of(compound));
        }
        final int valueSlot = allocateSyntheticLocal("$hypr_chain_value_");
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, valueSlot));
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, parentSlot));
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, indexSlot));
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, valueSlot));
        emit(HYPRInstruction.of(HYPROpcode.SET_INDEX));
        emit(HYPRInstruction.of(HYPROpcode.POP));
    }

    private void lowerStatement(final IAST node) throws HYPRUnsupportedNodeException {
        if (node.label != null && !node.label.isEmpty() && labels.put(node.label, instructions.size()) != null) {
            throw unsupported(node, "Duplicate HYPR label `" + node.label + "`");
        }
        switch (node.type) {
            case -20: {
                emit(HYPRInstruction.withOperand(HYPROpcode.RUNTIME_BLOCK, HYPRRuntimeBridge.register(node)));
                emit(HYPRInstruction.of(HYPROpcode.POP));
                return;
            }
            case -19:
            case -1:
            case 19:
            case 69:
            case 74:
                return;
            case 12:
                return;
            case -18: {
                labelJumps.computeIfAbsent(node.id, ignored -> new ArrayList<>())
                        .add(emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, 0)));
                return;
            }
            case -14:
                emit(HYPRInstruction.of(HYPROpcode.BREAKPOINT));
                return;
            case 89: {
                lowerDestructuringAssignment(node);
                return;
            }
            case 75: {
                lowerTry(node);
                return;
            }
            case 105:
                lowerLocalDeclaration(node);
                return;
            case 16:
                lowerAssignment(node);
                return;
            case 44:
            case 45:
            case 46:
            case 47:
                lowerMutation(node);
                return;
            case 48:
                lowerNumericAssignment(node, HYPROpcode.ADD);
                return;
            case 49:
                lowerNumericAssignment(node, HYPROpcode.SUBTRACT);
                return;
            case 102:
                lowerNumericAssignment(node, HYPROpcode.MULTIPLY);
                return;
            case 103:
                lowerNumericAssignment(node, HYPROpcode.DIVIDE);
                return;
            case 104:
                lowerNumericAssignment(node, HYPROpcode.POWER);
                return;
            case 93:
                if (!(node.value instanceof IAST)) {
                    throw unsupported(node, "HYPR assertion has no expression");
                }
                lowerExpression((IAST) node.value);
                emit(HYPRInstruction.named(
                        HYPROpcode.ASSERT,
                        node.left == null ? "" : String.valueOf(node.left.value),
                        node.middle != null && node.middle.value instanceof Number ? ((Number) node.middle.value).intValue() : 0));
                return;
            case 3:
                lowerCall(node);
                emit(HYPRInstruction.of(HYPROpcode.POP));
                return;
            case 21:
                lowerIf(node);
                return;
            case 30:
                lowerWhile(node);
                return;
            case 52:
                lowerDoWhile(node);
                return;
            case 31:
                lowerUntil(node);
                return;
            case 32:
                lowerFor(node);
                return;
            case 33:
                lowerForTo(node);
                return;
            case 61:
                lowerEach(node);
                return;
            case 127:
                lowerPrint(node);
                return;
            case 85:
                if (breakJumps.isEmpty()) {
                    throw unsupported(node, "Break appears outside a HYPR loop");
                }
                breakJumps.peek().add(emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, 0)));
                return;
            case 84:
                if (node.left == null) {
                    emit(HYPRInstruction.constant(ZPE.UNDEFINED));
                } else {
                    lowerExpression(node.left);
                }
                emitReturnTypeCheck();
                emit(HYPRInstruction.of(HYPROpcode.RETURN));
                return;
            case 66:
                lowerPropertyAccess(node);
                emit(HYPRInstruction.of(HYPROpcode.POP));
                return;
            case 67:
                lowerDot(node);
                emit(HYPRInstruction.of(HYPROpcode.POP));
                return;
            case 71:
                lowerLambdaCall(node);
                emit(HYPRInstruction.of(HYPROpcode.POP));
                return;
            case 113:
                lowerScopeResolution(node);
                emit(HYPRInstruction.of(HYPROpcode.POP));
                return;
            case 15:
                lowerUnset(node);
                return;
            case 24:
                lowerWhen(node);
                return;
            default:
                throw unsupported(node, "Unsupported HYPR statement");
        }
    }

    private void emitReturnTypeCheck() {
        if (returnTypes == null || returnTypes.length == 0) {
            return;
        }
        final StringBuilder encodedTypes = new StringBuilder();
        for (byte type : returnTypes) {
            encodedTypes.append((char) (type & 0xff));
        }
        emit(HYPRInstruction.named(
                HYPROpcode.CHECK_RETURN_TYPE,
                functionName + "\u0000" + encodedTypes + "\u0000" + String.join("\u0001", returnObjectTypes),
                0));
    }

    private void resolveLabelJumps() throws HYPRUnsupportedNodeException {
        for (Map.Entry<String, List<Integer>> entry : labelJumps.entrySet()) {
            final Integer target = labels.get(entry.getKey());
            if (target == null) {
                throw new HYPRUnsupportedNodeException("HYPR label reference `" + entry.getKey() + "` does not exist.");
            }
            for (int jump : entry.getValue()) {
                patchJump(jump, target);
            }
        }
    }

    private void lowerDestructuringAssignment(final IAST assignment) throws HYPRUnsupportedNodeException {
        if (!(assignment.value instanceof IAST)) {
            throw unsupported(assignment, "HYPR destructuring assignment has no value");
        }
        final List<IAST> targets = new ArrayList<>();
        IAST target = assignment.left;
        while (target != null) {
            if (target.type != 4) {
                throw unsupported(target, "HYPR destructuring requires variable targets");
            }
            targets.add(target);
            target = target.next;
        }
        lowerExpression((IAST) assignment.value);
        emit(HYPRInstruction.withOperand(HYPROpcode.UNPACK, targets.size()));
        for (int index = targets.size() - 1; index >= 0; index--) {
            emitVariableStore(targets.get(index).id, assignment);
        }
    }

    private void emitVariableStore(final String identifier, final IAST source) throws HYPRUnsupportedNodeException {
        final Integer argument = arguments.get(identifier);
        if (argument != null) {
            emit(HYPRInstruction.withOperand(HYPROpcode.STORE_ARGUMENT, argument));
            return;
        }
        final Integer local = locals.get(identifier);
        if (local != null) {
            emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, local));
            return;
        }
        if (enclosingVariables.contains(identifier)) {
            emit(HYPRInstruction.named(HYPROpcode.STORE_CAPTURE, identifier, 0));
            return;
        }
        throw unsupported(source, "HYPR could not resolve a destructuring target");
    }

    private void lowerTry(final IAST node) throws HYPRUnsupportedNodeException {
        final int tryStart = emit(HYPRInstruction.withOperand(HYPROpcode.TRY_START, 0));
        lowerStatements(node.left);
        final int skipCatch = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, 0));
        final int catchStart = instructions.size();
        patchJump(tryStart, catchStart);
        final String exceptionName = node.value == null ? "" : String.valueOf(node.value);
        if (exceptionName.isEmpty()) {
            emit(HYPRInstruction.of(HYPROpcode.POP));
        } else {
            final Integer slot = locals.get(exceptionName);
            if (slot == null) {
                throw unsupported(node, "HYPR could not allocate the catch variable");
            }
            emit(HYPRInstruction.withOperand(HYPROpcode.CATCH, slot));
        }
        lowerStatements(node.middle);
        if (!exceptionName.isEmpty()) {
            emit(HYPRInstruction.constant(ZPE.UNDEFINED));
            emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, locals.get(exceptionName)));
        }
        patchJump(skipCatch, instructions.size());
    }

    private void lowerLocalDeclaration(final IAST declaration) throws HYPRUnsupportedNodeException {
        if (declaration.middle == null || declaration.middle.type != 4 || !(declaration.value instanceof IAST)) {
            throw unsupported(declaration, "HYPR let requires a simple local variable");
        }
        final Integer slot = locals.get(declaration.middle.id);
        if (slot == null) {
            throw unsupported(declaration, "HYPR could not allocate the let variable");
        }
        lowerExpression((IAST) declaration.value);
        emitValueCopyIfDirectVariable((IAST) declaration.value);
        emitDeclaredTypeCheck(declaration);
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, slot));
    }

    private void lowerAssignment(final IAST assignment) throws HYPRUnsupportedNodeException {
        if (assignment.middle != null && assignment.middle.type == 66) {
            lowerPropertyAssignment(assignment);
            return;
        }
        if (assignment.middle != null && assignment.middle.type == 88) {
            lowerIndexAssignment(assignment);
            return;
        }
        if (assignment.middle == null || assignment.middle.type != 4) {
            throw unsupported(assignment, "HYPR supports simple local assignments only");
        }
        final String identifier = assignment.middle.id;
        if (identifier != null && identifier.contains("~")) {
            if (!(assignment.value instanceof IAST)) {
                throw unsupported(assignment, "Static assignment has no expression");
            }
            lowerExpression((IAST) assignment.value);
            emit(HYPRInstruction.named(HYPROpcode.SET_STATIC_PROPERTY, identifier, 0));
            return;
        }
        final Integer slot = locals.get(identifier);
        if (slot == null) {
            final Integer argument = arguments.get(identifier);
            if (argument == null) {
                if (enclosingVariables.contains(identifier)) {
                    if (!(assignment.value instanceof IAST)) {
                        throw unsupported(assignment, "Assignment has no expression");
                    }
                    lowerExpression((IAST) assignment.value);
                    emitValueCopyIfDirectVariable((IAST) assignment.value);
                    emit(HYPRInstruction.named(HYPROpcode.STORE_CAPTURE, identifier, 0));
                    return;
                }
                throw unsupported(assignment, "HYPR does not assign directly to outer variables");
            }
            if (!(assignment.value instanceof IAST)) {
                throw unsupported(assignment, "Assignment has no expression");
            }
            lowerExpression((IAST) assignment.value);
            emitValueCopyIfDirectVariable((IAST) assignment.value);
            emitDeclaredTypeCheck(assignment);
            emit(HYPRInstruction.withOperand(HYPROpcode.STORE_ARGUMENT, argument));
            return;
        }
        if (!(assignment.value instanceof IAST)) {
            throw unsupported(assignment, "Assignment has no expression");
        }
        lowerExpression((IAST) assignment.value);
        emitValueCopyIfDirectVariable((IAST) assignment.value);
        emitDeclaredTypeCheck(assignment);
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, slot));
    }

    private void emitValueCopyIfDirectVariable(IAST expression) {
        while (expression != null
                && (expression.type == -9
                || expression.type == -8
                || expression.type == 18)
                && expression.value instanceof IAST) {
            expression = (IAST) expression.value;
        }
        if (expression != null && expression.type == 4) {
            emit(HYPRInstruction.of(HYPROpcode.COPY_VALUE));
        }
    }

    private void emitDeclaredTypeCheck(final IAST assignment) {
        if (assignment.left != null
                && assignment.left.type == 62
                && assignment.left.value instanceof Number) {
            emit(HYPRInstruction.named(
                    HYPROpcode.CHECK_TYPE,
                    assignment.left.id == null ? "" : assignment.left.id,
                    ((Number) assignment.left.value).intValue()));
        }
    }

    private void lowerNumericAssignment(final IAST assignment, final HYPROpcode opcode) throws HYPRUnsupportedNodeException {
        if (assignment.left != null
                && assignment.left.type == 88
                && assignment.left.left != null
                && assignment.left.value instanceof IAST
                && assignment.value instanceof IAST) {
            lowerIndexedCompoundAssignment(assignment.left, (IAST) assignment.value, opcode);
            return;
        }
        if (assignment.left != null
                && assignment.left.type == 66
                && assignment.left.left != null
                && assignment.left.value instanceof IAST
                && assignment.value instanceof IAST) {
            lowerPropertyCompoundAssignment(assignment.left, (IAST) assignment.value, opcode);
            return;
        }
        if (assignment.left == null
                || assignment.left.type != 4
                || !(assignment.value instanceof IAST)) {
            throw unsupported(assignment, "HYPR compound assignment currently requires a local variable");
        }
        if (assignment.left.id != null && assignment.left.id.contains("~")) {
            lowerVariable(assignment.left);
            lowerExpression((IAST) assignment.value);
            emit(HYPRInstruction.of(opcode));
            emit(HYPRInstruction.named(HYPROpcode.SET_STATIC_PROPERTY, assignment.left.id, 0));
            return;
        }
        final Integer slot = locals.get(assignment.left.id);
        if (slot == null) {
            throw unsupported(assignment, "HYPR compound assignment requires a local variable");
        }
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, slot));
        lowerExpression((IAST) assignment.value);
        emit(HYPRInstruction.of(opcode));
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, slot));
    }

    private void lowerIndexedCompoundAssignment(
            final IAST target,
            final IAST value,
            final HYPROpcode opcode
    ) throws HYPRUnsupportedNodeException {
        final int parentSlot = allocateSyntheticLocal("$hypr_chain_parent_");
        final int indexSlot = allocateSyntheticLocal("$hypr_chain_index_");
        final int valueSlot = allocateSyntheticLocal("$hypr_chain_value_");
        lowerExpression(target.left);
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, parentSlot));
        lowerExpression((IAST) target.value);
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, indexSlot));
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, parentSlot));
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, indexSlot));
        emit(HYPRInstruction.of(HYPROpcode.GET_INDEX));
        lowerExpression(value);
        emit(HYPRInstruction.of(opcode));
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, valueSlot));
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, parentSlot));
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, indexSlot));
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, valueSlot));
        emit(HYPRInstruction.of(HYPROpcode.SET_INDEX));
        emit(HYPRInstruction.of(HYPROpcode.POP));
    }

    private void lowerPropertyCompoundAssignment(
            final IAST target,
            final IAST value,
            final HYPROpcode opcode
    ) throws HYPRUnsupportedNodeException {
        final IAST property = (IAST) target.value;
        final int parentSlot = allocateSyntheticLocal("$hypr_property_parent_");
        final int valueSlot = allocateSyntheticLocal("$hypr_property_value_");
        lowerExpression(target.left);
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, parentSlot));
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, parentSlot));
        emit(HYPRInstruction.named(HYPROpcode.GET_PROPERTY, propertyName(property), 0));
        lowerExpression(value);
        emit(HYPRInstruction.of(opcode));
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, valueSlot));
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, parentSlot));
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, valueSlot));
        emit(HYPRInstruction.named(HYPROpcode.SET_PROPERTY, propertyName(property), 0));
        emit(HYPRInstruction.of(HYPROpcode.POP));
    }

    private void lowerIndexAssignment(final IAST assignment) throws HYPRUnsupportedNodeException {
        final IAST target = assignment.middle;
        if (target.left == null
                || !(target.value instanceof IAST)
                || !(assignment.value instanceof IAST)) {
            throw unsupported(assignment, "HYPR index assignment requires a collection and index");
        }
        lowerExpression(target.left);
        lowerExpression((IAST) target.value);
        lowerExpression((IAST) assignment.value);
        emit(HYPRInstruction.of(HYPROpcode.SET_INDEX));
        emit(HYPRInstruction.of(HYPROpcode.POP));
    }

    private void lowerPropertyAssignment(final IAST assignment) throws HYPRUnsupportedNodeException {
        final IAST target = assignment.middle;
        if (target.middle == null
                || !(target.value instanceof IAST)
                || !(assignment.value instanceof IAST)) {
            throw unsupported(assignment, "Incomplete HYPR property assignment");
        }
        final IAST property = (IAST) target.value;
        lowerExpression(target.middle);
        lowerExpression((IAST) assignment.value);
        emit(HYPRInstruction.named(HYPROpcode.SET_PROPERTY, propertyName(property), 0));
        emit(HYPRInstruction.of(HYPROpcode.POP));
    }

    private void lowerWhile(final IAST loop) throws HYPRUnsupportedNodeException {
        if (!(loop.value instanceof IAST)) {
            throw unsupported(loop, "While loop has no condition");
        }
        final int loopStart = instructions.size();
        lowerExpression((IAST) loop.value);
        final int exitJump = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP_IF_FALSE, 0));
        beginLoop();
        lowerStatements(loop.left);
        emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, loopStart));
        final int loopEnd = instructions.size();
        patchJump(exitJump, loopEnd);
        endLoop(loopEnd);
    }

    private void lowerDoWhile(final IAST loop) throws HYPRUnsupportedNodeException {
        if (!(loop.value instanceof IAST)) {
            throw unsupported(loop, "Do-while loop has no condition");
        }
        final int loopStart = instructions.size();
        beginLoop();
        lowerStatements(loop.left);
        lowerExpression((IAST) loop.value);
        final int exitJump = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP_IF_FALSE, 0));
        emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, loopStart));
        final int loopEnd = instructions.size();
        patchJump(exitJump, loopEnd);
        endLoop(loopEnd);
    }

    private void lowerUntil(final IAST loop) throws HYPRUnsupportedNodeException {
        if (!(loop.value instanceof IAST)) {
            throw unsupported(loop, "Until loop has no condition");
        }
        final int conditionStart = instructions.size();
        lowerExpression((IAST) loop.value);
        final int bodyJump = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP_IF_FALSE, 0));
        final int exitJump = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, 0));
        patchJump(bodyJump, instructions.size());
        beginLoop();
        lowerStatements(loop.left);
        emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, conditionStart));
        final int loopEnd = instructions.size();
        patchJump(exitJump, loopEnd);
        endLoop(loopEnd);
    }

    private void lowerFor(final IAST loop) throws HYPRUnsupportedNodeException {
        if (loop.middle == null || loop.middle.left == null || !(loop.middle.value instanceof IAST) || !(loop.value instanceof IAST)) {
            throw unsupported(loop, "Incomplete counted for loop");
        }
        lowerStatement(loop.middle.left);
        final int conditionStart = instructions.size();
        lowerExpression((IAST) loop.value);
        final int exitJump = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP_IF_FALSE, 0));
        beginLoop();
        lowerStatements(loop.left == null ? null : loop.left.next);
        lowerMutationExpression((IAST) loop.middle.value);
        emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, conditionStart));
        final int loopEnd = instructions.size();
        patchJump(exitJump, loopEnd);
        endLoop(loopEnd);
    }

    private void lowerForTo(final IAST loop) throws HYPRUnsupportedNodeException {
        if (loop.middle == null || loop.middle.left == null || !(loop.value instanceof IAST) || !(((IAST) loop.value).value instanceof IAST)) {
            throw unsupported(loop, "Incomplete for-to loop");
        }
        final IAST initialiser = loop.middle.left;
        if (initialiser.middle == null || initialiser.middle.type != 4) {
            throw unsupported(loop, "HYPR for-to requires a simple loop variable");
        }

        final String loopIdentifier = initialiser.middle.id;
        final Integer outerLoopSlot = locals.get(loopIdentifier);
        final int loopSlot = allocateSyntheticLocal("$hypr_for_" + loopIdentifier + "_");
        locals.put(loopIdentifier, loopSlot);
        final int limitSlot = allocateSyntheticLocal("$hypr_limit");

        lowerStatement(initialiser);
        lowerExpression((IAST) ((IAST) loop.value).value);
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, limitSlot));

        final IAST body = loop.left == null ? null : loop.left.next;
        if (!astReferencesVariable(body, loopIdentifier)) {
            final int remainingSlot = allocateSyntheticLocal("$hypr_remaining");
            emit(HYPRInstruction.named(HYPROpcode.COUNTED_RANGE_PREPARE, numericRangeSlots(loopSlot, limitSlot, remainingSlot), 0));
            final int conditionStart = instructions.size();
            final int exitJump = emit(HYPRInstruction.named(HYPROpcode.COUNTED_RANGE_TEST, numericRangeSlots(remainingSlot), 0));
            beginLoop();
            lowerStatements(body);
            emit(HYPRInstruction.named(HYPROpcode.COUNTED_RANGE_STEP, numericRangeSlots(remainingSlot), 0));
            emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, conditionStart));
            final int loopEnd = instructions.size();
            patchJump(exitJump, loopEnd);
            endLoop(loopEnd);
            if (outerLoopSlot == null) {
                retireLocalName(loopIdentifier, "$hypr_for_end_" + loopSlot);
            } else {
                locals.put(loopIdentifier, outerLoopSlot);
            }
            return;
        }

        final int ascendingSlot = allocateSyntheticLocal("$hypr_ascending");
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, loopSlot));
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, limitSlot));
        emit(HYPRInstruction.of(HYPROpcode.LESS_THAN));
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, ascendingSlot));
        final int conditionStart = instructions.size();
        final int exitJump = emit(HYPRInstruction.named(HYPROpcode.NUMERIC_RANGE_TEST, numericRangeSlots(loopSlot, limitSlot, ascendingSlot), 0));

        beginLoop();
        lowerStatements(loop.left == null ? null : loop.left.next);
        emit(HYPRInstruction.named(HYPROpcode.NUMERIC_RANGE_STEP, numericRangeSlots(loopSlot, ascendingSlot), 0));
        emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, conditionStart));
        final int loopEnd = instructions.size();
        patchJump(exitJump, loopEnd);
        endLoop(loopEnd);
        if (outerLoopSlot == null) {
            retireLocalName(loopIdentifier, "$hypr_for_end_" + loopSlot);
        } else {
            locals.put(loopIdentifier, outerLoopSlot);
        }
    }

    // Renames a local key in place so the key order and the size-based slot numbering stay intact.
    private void retireLocalName(final String name, final String replacement) {
        final Map<String, Integer> previous = new LinkedHashMap<>(locals);
        locals.clear();
        for (Map.Entry<String, Integer> entry : previous.entrySet()) {
            locals.put(entry.getKey().equals(name) ? replacement : entry.getKey(), entry.getValue());
        }
    }

    private static boolean astReferencesVariable(final IAST root, final String identifier) {
        if (root == null || identifier == null) {
            return false;
        }
        final Set<IAST> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        final Deque<IAST> pending = new ArrayDeque<>();
        pending.push(root);
        while (!pending.isEmpty()) {
            final IAST node = pending.pop();
            if (node == null || !visited.add(node)) {
                continue;
            }
            if (node.type == 4 && identifier.equals(node.id)) {
                return true;
            }
            if (node.left != null) {
                pending.push(node.left);
            }
            if (node.middle != null) {
                pending.push(node.middle);
            }
            if (node.next != null) {
                pending.push(node.next);
            }
            if (node.value instanceof IAST) {
                pending.push((IAST) node.value);
            }
        }
        return false;
    }

    private void lowerEach(final IAST loop) throws HYPRUnsupportedNodeException {
        if (loop.left == null || loop.left.left == null || loop.left.middle == null) {
            throw unsupported(loop, "Incomplete HYPR for-each loop");
        }
        // With a key and a value ($k => $v), the iterator gives the keys (positions for a list
        // or string) and the value is the source indexed by the key. A query is turned into its
        // list first, once, so the value is read from the list the loop walks.
        final IAST binding = loop.left.middle;
        final boolean pair = binding.type == 11;
        final Integer itemSlot = locals.get(eachName(pair ? binding.left : binding));
        final Integer valueSlot = pair ? locals.get(eachName(binding.middle)) : itemSlot;
        if (itemSlot == null || valueSlot == null) {
            throw unsupported(loop, "HYPR for-each item is not local");
        }
        final int sourceSlot = pair ? allocateSyntheticLocal("$hypr_each_source") : -1;
        final int iteratorSlot = allocateSyntheticLocal("$hypr_each_iterator");
        lowerExpression(loop.left.left);
        if (pair) {
            emit(HYPRInstruction.named(HYPROpcode.CALL, "$hypr_each_source", 1));
            emit(HYPRInstruction.of(HYPROpcode.DUPLICATE));
            emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, sourceSlot));
        }
        emit(HYPRInstruction.withOperand(HYPROpcode.CREATE_ITERATOR, pair ? 1 : 0));
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, iteratorSlot));
        final int conditionStart = instructions.size();
        final int exitJump = emit(HYPRInstruction.named(HYPROpcode.ITERATOR_HAS_NEXT, String.valueOf(iteratorSlot), 0));
        emit(HYPRInstruction.named(HYPROpcode.ITERATOR_NEXT, iteratorSlot + "\u0000" + itemSlot, 0));
        if (pair) {
            emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, sourceSlot));
            emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, itemSlot));
            emit(HYPRInstruction.of(HYPROpcode.GET_INDEX));
            emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, valueSlot));
        }
        beginLoop();
        lowerStatements(loop.middle);
        emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, conditionStart));
        final int loopEnd = instructions.size();
        patchJump(exitJump, loopEnd);
        endLoop(loopEnd);
    }

    /** The name a for-each binds, which the compiler keeps in value rather than id. */
    private static String eachName(final IAST item) {
        return item == null ? null : item.value == null ? item.id : String.valueOf(item.value);
    }

    private void lowerMutationExpression(final IAST expression) throws HYPRUnsupportedNodeException {
        IAST mutation = unwrapExpression(expression);
        if (mutation == null) {
            throw unsupported(expression, "Empty loop mutation");
        }
        lowerMutation(mutation);
    }

    private void lowerMutation(final IAST mutation) throws HYPRUnsupportedNodeException {
        final boolean increment = mutation.type == 44 || mutation.type == 45;
        final boolean decrement = mutation.type == 46 || mutation.type == 47;
        if ((!increment && !decrement) || mutation.left == null || mutation.left.type != 4) {
            throw unsupported(mutation, "Unsupported HYPR loop mutation");
        }
        if (mutation.left.id != null && mutation.left.id.contains("~")) {
            lowerVariable(mutation.left);
            emit(HYPRInstruction.constant(new ZPENumber(1)));
            emit(HYPRInstruction.of(increment ? HYPROpcode.ADD : HYPROpcode.SUBTRACT));
            emit(HYPRInstruction.named(HYPROpcode.SET_STATIC_PROPERTY, mutation.left.id, 0));
            return;
        }
        final Integer slot = locals.get(mutation.left.id);
        final Integer argument = arguments.get(mutation.left.id);
        if (slot == null && argument != null) {
            emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_ARGUMENT, argument));
            emit(HYPRInstruction.constant(new ZPENumber(1)));
            emit(HYPRInstruction.of(increment ? HYPROpcode.ADD : HYPROpcode.SUBTRACT));
            emit(HYPRInstruction.withOperand(HYPROpcode.STORE_ARGUMENT, argument));
            return;
        }
        if (slot == null) {
            emit(HYPRInstruction.named(HYPROpcode.LOAD_CAPTURE, mutation.left.id, 0));
            emit(HYPRInstruction.constant(new ZPENumber(1)));
            emit(HYPRInstruction.of(increment ? HYPROpcode.ADD : HYPROpcode.SUBTRACT));
            emit(HYPRInstruction.named(HYPROpcode.STORE_CAPTURE, mutation.left.id, 0));
            return;
        }
        emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, slot));
        emit(HYPRInstruction.constant(new ZPENumber(1)));
        emit(HYPRInstruction.of(increment ? HYPROpcode.ADD : HYPROpcode.SUBTRACT));
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, slot));
    }

    private int allocateSyntheticLocal(final String prefix) {
        final String name = prefix + locals.size();
        final int slot = locals.size();
        locals.put(name, slot);
        return slot;
    }

    private String numericRangeSlots(final int... slots) {
        final StringBuilder encoded = new StringBuilder();
        for (int index = 0; index < slots.length; index++) {
            if (index > 0) {
                encoded.append('\u0000');
            }
            encoded.append(slots[index]);
        }
        return encoded.toString();
    }

    private void beginLoop() {
        breakJumps.push(new ArrayList<>());
    }

    private void endLoop(final int target) {
        for (int jump : breakJumps.pop()) {
            patchJump(jump, target);
        }
    }

    private void lowerIf(final IAST conditional) throws HYPRUnsupportedNodeException {
        if (!(conditional.value instanceof IAST)) {
            throw unsupported(conditional, "If statement has no condition");
        }
        final List<Integer> endJumps = new ArrayList<>();
        lowerExpression((IAST) conditional.value);
        int nextBranch = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP_IF_FALSE, 0));
        lowerStatements(conditional.left);
        endJumps.add(emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, 0)));
        patchJump(nextBranch, instructions.size());

        IAST branch = conditional.middle;
        while (branch != null) {
            if (branch.type == 23) {
                if (!(branch.value instanceof IAST)) {
                    throw unsupported(branch, "Else-if branch has no condition");
                }
                lowerExpression((IAST) branch.value);
                nextBranch = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP_IF_FALSE, 0));
                lowerStatements(branch.left);
                endJumps.add(emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, 0)));
                patchJump(nextBranch, instructions.size());
                branch = branch.next;
            } else if (branch.type == 22) {
                lowerStatements(branch.left);
                break;
            } else {
                break;
            }
        }
        final int end = instructions.size();
        for (int jump : endJumps) {
            patchJump(jump, end);
        }
    }

    private void lowerWhen(final IAST when) throws HYPRUnsupportedNodeException {
        final int selectorSlot = allocateSyntheticLocal("$hypr_when_");
        lowerVariableByName(when.id);
        emit(HYPRInstruction.constant(new ZPEString("")));
        emit(HYPRInstruction.of(HYPROpcode.CONCATENATE));
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, selectorSlot));
        final List<Integer> endJumps = new ArrayList<>();
        IAST branch = when.value instanceof IAST ? (IAST) when.value : null;
        while (branch != null) {
            if (branch.type != 25) {
                throw unsupported(branch, "Unsupported HYPR when branch");
            }
            emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, selectorSlot));
            emit(HYPRInstruction.constant(new ZPEString(String.valueOf(branch.value))));
            emit(HYPRInstruction.of(HYPROpcode.EQUAL));
            final int nextBranch = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP_IF_FALSE, 0));
            lowerStatements(branch.left);
            endJumps.add(emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, 0)));
            patchJump(nextBranch, instructions.size());
            branch = branch.next;
        }
        lowerStatements(when.middle);
        final int end = instructions.size();
        for (int jump : endJumps) {
            patchJump(jump, end);
        }
    }

    private void lowerMatch(final IAST match) throws HYPRUnsupportedNodeException {
        if (!(match.value instanceof IAST)) {
            throw unsupported(match, "Match expression has no comparator");
        }
        final int comparatorSlot = allocateSyntheticLocal("$hypr_match_");
        lowerExpression((IAST) match.value);
        emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, comparatorSlot));
        final List<Integer> endJumps = new ArrayList<>();
        IAST branch = match.left;
        while (branch != null) {
            if (branch.left == null || branch.middle == null) {
                throw unsupported(branch, "Incomplete HYPR match branch");
            }
            emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, comparatorSlot));
            lowerExpression(branch.left);
            emit(HYPRInstruction.of(HYPROpcode.EQUAL));
            final int nextBranch = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP_IF_FALSE, 0));
            lowerExpression(branch.middle);
            endJumps.add(emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, 0)));
            patchJump(nextBranch, instructions.size());
            branch = branch.next;
        }
        if (match.middle != null && match.middle.left != null) {
            lowerExpression(match.middle.left);
        } else {
            emit(HYPRInstruction.constant(null));
        }
        final int end = instructions.size();
        for (int jump : endJumps) {
            patchJump(jump, end);
        }
    }

    private void lowerVariableByName(final String name) {
        final Integer argument = arguments.get(name);
        if (argument != null) {
            emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_ARGUMENT, argument));
            return;
        }
        final Integer local = locals.get(name);
        if (local != null) {
            emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, local));
            return;
        }
        emit(HYPRInstruction.named(HYPROpcode.LOAD_CAPTURE, name, 0));
    }

    private void lowerPrint(final IAST print) throws HYPRUnsupportedNodeException {
        int count = 0;
        IAST argument = print.left;
        while (argument != null) {
            lowerExpression(argument);
            count++;
            argument = argument.next;
        }
        emit(HYPRInstruction.withOperand(HYPROpcode.PRINT, count));
    }

    private void lowerExpression(final IAST expression) throws HYPRUnsupportedNodeException {
        if ((expression.type == -9 || expression.type == -8)
                && expression.left != null
                && expression.left.type == 73
                && expression.value instanceof IAST) {
            lowerExpression((IAST) expression.value);
            final int falseJump = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP_IF_FALSE, 0));
            lowerExpression(expression.left.left);
            final int endJump = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, 0));
            patchJump(falseJump, instructions.size());
            lowerExpression(expression.left.middle);
            patchJump(endJump, instructions.size());
            return;
        }
        if ((expression.type == -9 || expression.type == -8)
                && expression.left != null
                && expression.left.type == 96
                && expression.value instanceof IAST) {
            lowerExpression((IAST) expression.value);
            emit(HYPRInstruction.of(HYPROpcode.DUPLICATE));
            emit(HYPRInstruction.of(HYPROpcode.IS_DEFINED));
            final int fallbackJump = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP_IF_FALSE, 0));
            final int endJump = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, 0));
            patchJump(fallbackJump, instructions.size());
            emit(HYPRInstruction.of(HYPROpcode.POP));
            lowerExpression(expression.left.left);
            patchJump(endJump, instructions.size());
            return;
        }
        final IAST node = unwrapExpression(expression);
        if (node == null) {
            throw unsupported(expression, "Empty HYPR expression");
        }
        switch (node.type) {
            case 8: {
                emit(HYPRInstruction.constant(new ZPEString(String.valueOf(node.value))));
                return;
            }
            case 5: {
                emit(HYPRInstruction.constant(new ZPENumber((Number) node.value)));
                return;
            }
            case 6: {
                emit(HYPRInstruction.constant(new ZPENumber((Number) node.value)));
                return;
            }
            case 7: {
                emit(HYPRInstruction.constant(new ZPEBoolean(Boolean.parseBoolean(String.valueOf(node.value)))));
                return;
            }
            case -4: {
                emit(HYPRInstruction.constant(null));
                return;
            }
            case -3: {
                emit(HYPRInstruction.constant(ZPE.UNDEFINED));
                return;
            }
            case 4:
                lowerVariable(node);
                return;
            case 87:
                lowerVariable(node);
                return;
            case 18:
                if (!(node.value instanceof IAST)) {
                    throw unsupported(node, "Incomplete parenthesised HYPR expression");
                }
                lowerExpression((IAST) node.value);
                return;
            case 55:
                lowerBinary(node, HYPROpcode.ADD);
                return;
            case 57:
                lowerBinary(node, HYPROpcode.SUBTRACT);
                return;
            case 56:
                lowerBinary(node, HYPROpcode.MULTIPLY);
                return;
            case 58:
                lowerBinary(node, HYPROpcode.DIVIDE);
                return;
            case -27:
                lowerBinary(node, HYPROpcode.FLOOR_DIVIDE);
                return;
            case 59:
                lowerBinary(node, HYPROpcode.MODULO);
                return;
            case 60:
                lowerBinary(node, HYPROpcode.POWER);
                return;
            case 77:
                lowerBinary(node, HYPROpcode.CONCATENATE);
                return;
            case 34:
                lowerBinary(node, HYPROpcode.EQUAL);
                return;
            case 35:
                lowerBinary(node, HYPROpcode.NOT_EQUAL);
                return;
            case 40:
                lowerBinary(node, HYPROpcode.EXACTLY_EQUAL);
                return;
            case 41:
                lowerBinary(node, HYPROpcode.EXACTLY_NOT_EQUAL);
                return;
            case 36:
                lowerBinary(node, HYPROpcode.GREATER_THAN);
                return;
            case 37:
                lowerBinary(node, HYPROpcode.LESS_THAN);
                return;
            case 38:
                lowerBinary(node, HYPROpcode.GREATER_THAN_OR_EQUAL);
                return;
            case 39:
                lowerBinary(node, HYPROpcode.LESS_THAN_OR_EQUAL);
                return;
            case 42:
                lowerLogical(node, true);
                return;
            case 43:
                lowerLogical(node, false);
                return;
            case 86:
                lowerNegation(node);
                return;
            case 91:
                lowerNegative(node);
                return;
            case 9:
                lowerObject(node);
                return;
            case 12:
                lowerClosure(node);
                return;
            case 83:
                lowerClosure(queryArrowAsFunction(node, "$hypr_arrow"));
                return;
            case 11:
                lowerCollection(node, node.middle == null ? HYPROpcode.CREATE_MAP : HYPROpcode.CREATE_ORDERED_MAP);
                return;
            case 10:
                lowerCollection(node, HYPROpcode.CREATE_LIST);
                return;
            case 88: {
                if (node.left == null || !(node.value instanceof IAST)) {
                    throw unsupported(node, "Incomplete HYPR index accessor");
                }
                lowerExpression(node.left);
                lowerExpression((IAST) node.value);
                emit(HYPRInstruction.of(HYPROpcode.GET_INDEX));
                return;
            }
            case 90:
                lowerTuple(node);
                return;
            case -26: {
                if (node.left == null || node.id == null) {
                    throw unsupported(node, "Incomplete HYPR type-of expression");
                }
                lowerExpression(node.left);
                emit(HYPRInstruction.constant(new ZPEString(node.id)));
                emit(HYPRInstruction.named(HYPROpcode.CALL, "$hypr_is_type_of", 2));
                return;
            }
            case -15: {
                if (!(node.value instanceof IAST)) {
                    throw unsupported(node, "Incomplete HYPR type expression");
                }
                lowerExpression((IAST) node.value);
                emit(HYPRInstruction.of(HYPROpcode.TYPE_NAME));
                return;
            }
            case 95: {
                if (node.left == null) {
                    throw unsupported(node, "Incomplete HYPR count expression");
                }
                lowerExpression(node.left);
                emit(HYPRInstruction.named(HYPROpcode.CALL, "count", 1));
                return;
            }
            case -25:
                lowerQuery(node);
                return;
            case -11: {
                if (node.left == null || node.middle == null) {
                    throw unsupported(node, "Incomplete HYPR cast expression");
                }
                lowerExpression(node.left);
                emit(HYPRInstruction.withOperand(HYPROpcode.CAST, node.middle.type));
                return;
            }
            case 13: {
                if (node.left == null) {
                    throw unsupported(node, "Incomplete HYPR empty expression");
                }
                lowerExpression(node.left);
                emit(HYPRInstruction.named(HYPROpcode.CALL, "empty", 1));
                return;
            }
            case 14:
                lowerIsSet(node);
                return;
            case 124:
                emit(HYPRInstruction.named(HYPROpcode.CALL, "$hypr_function_ref_" + node.id, 0));
                return;
            case 65:
                lowerNew(node);
                return;
            case 71:
                lowerLambdaCall(node);
                return;
            case 66:
                lowerPropertyAccess(node);
                return;
            case 67:
                lowerDot(node);
                return;
            case 3:
                lowerCall(node);
                return;
            case 70:
                emit(HYPRInstruction.named(HYPROpcode.CALL, "$hypr_this", 0));
                return;
            case 113:
                lowerScopeResolution(node);
                return;
            case 101:
                lowerMatch(node);
                return;
            default:
                throw unsupported(node, "Unsupported HYPR expression");
        }
    }

    private void lowerClosure(final IAST function) throws HYPRUnsupportedNodeException {
        final Set<String> visibleVariables = new LinkedHashSet<>(enclosingVariables);
        visibleVariables.addAll(arguments.keySet());
        visibleVariables.addAll(locals.keySet());

        final HYPRExecutionPlan closurePlan = new HYPRIASTLowerer(visibleVariables).lowerFunction(function);
        final LinkedHashSet<String> captures = new LinkedHashSet<>();
        for (HYPRInstruction instruction : closurePlan.instructions()) {
            if (instruction.opcode() == HYPROpcode.LOAD_CAPTURE || instruction.opcode() == HYPROpcode.STORE_CAPTURE) {
                captures.add(instruction.name());
            }
        }
        for (String capture : captures) {
            final Integer capturedLocal = locals.get(capture);
            if (capturedLocal != null) {
                capturedLocalSlots.add(capturedLocal);
            }
            lowerVariableByName(capture);
        }
        final int definitionId = HYPRLambdaRegistry.register(closurePlan, new ArrayList<>(captures));
        emit(HYPRInstruction.withOperand(HYPROpcode.CREATE_CLOSURE, definitionId));
    }

    private void lowerQuery(final IAST query) throws HYPRUnsupportedNodeException {
        if (query.left == null || !(query.value instanceof IAST)) {
            throw unsupported(query, "Incomplete ZEQL query");
        }
        lowerExpression(query.left);
        final boolean hasPredicate = query.middle != null;
        if (hasPredicate) {
            lowerClosure(queryArrowAsFunction(query.middle, "$hypr_zeql_where"));
        }
        lowerClosure(queryArrowAsFunction((IAST) query.value, "$hypr_zeql_select"));
        emit(HYPRInstruction.withOperand(HYPROpcode.CREATE_QUERY, hasPredicate ? 1 : 0));
    }

    private IAST queryArrowAsFunction(final IAST arrow, final String name)
            throws HYPRUnsupportedNodeException {
        if (arrow.type != 83
                || !(arrow.value instanceof IAST)
                || arrow.id == null
                || arrow.id.isEmpty()) {
            throw unsupported(arrow, "Invalid ZEQL query clause");
        }
        final IAST function = new IAST();
        function.type = 12;
        function.id = name;

        final IAST parameter = new IAST();
        parameter.type = 4;
        parameter.id = arrow.id;
        // The second parameter, if any, is a 4 node in left.
        parameter.next = arrow.left;
        function.value = parameter;

        final IAST returnNode = new IAST();
        returnNode.type = 84;
        returnNode.left = (IAST) arrow.value;
        function.left = returnNode;
        return function;
    }

    private void lowerLambdaCall(final IAST call) throws HYPRUnsupportedNodeException {
        if (call.left == null) {
            throw unsupported(call, "Incomplete HYPR lambda call");
        }
        lowerExpression(call.left);
        int count = 0;
        if (call.value instanceof IAST) {
            IAST argument = (IAST) call.value;
            while (argument != null) {
                if (argument.type != -6) {
                    lowerExpression(argument);
                    count++;
                }
                argument = argument.next;
            }
        }
        emit(HYPRInstruction.withOperand(HYPROpcode.CALL_CLOSURE, count));
    }

    private void lowerCollection(final IAST collection, final HYPROpcode opcode) throws HYPRUnsupportedNodeException {
        if (opcode == HYPROpcode.CREATE_LIST
                && collection.left != null) {
            if (collection.value instanceof IAST) {
                lowerExpression((IAST) collection.value);
            } else {
                emit(HYPRInstruction.constant(ZPE.UNDEFINED));
            }
            lowerExpression(collection.left);
            emit(HYPRInstruction.of(HYPROpcode.CREATE_REPEATED_LIST));
            return;
        }

        int count = 0;
        if (collection.value instanceof IAST) {
            IAST value = (IAST) collection.value;
            while (value != null) {
                final IAST actual = unwrapExpression(value);
                if (actual != null
                        && actual.type != 19
                        && actual.type != 20
                        && actual.type != -1) {
                    lowerExpression(value);
                    count++;
                }
                value = value.next;
            }
        }
        emit(HYPRInstruction.withOperand(opcode, count));
    }

    private void lowerTuple(final IAST tuple) throws HYPRUnsupportedNodeException {
        if (tuple.left != null) {
            final StringBuilder types = new StringBuilder();
            IAST type = tuple.left;
            while (type != null) {
                types.append((char) (type.type & 0xff));
                type = type.next;
            }
            emit(HYPRInstruction.named(HYPROpcode.CREATE_TUPLE, types.toString(), 0));
            return;
        }
        if (tuple.middle == null
                || tuple.id == null
                || tuple.id.isEmpty()) {
            throw unsupported(tuple, "Incomplete HYPR tuple expression");
        }
        lowerVariableByName(tuple.id);
        int count = 0;
        IAST value = tuple.middle;
        while (value != null) {
            lowerExpression(value);
            count++;
            value = value.next;
        }
        emit(HYPRInstruction.withOperand(HYPROpcode.SET_TUPLE, count));
    }

    private void lowerIsSet(final IAST isSet) throws HYPRUnsupportedNodeException {
        if (isSet.left == null) {
            throw unsupported(isSet, "Incomplete HYPR is_set expression");
        }
        final IAST target = unwrapExpression(isSet.left);
        if (target == null) {
            throw unsupported(isSet, "Incomplete HYPR is_set target");
        }
        if (target.type == 4 || target.type == 87) {
            if (arguments.containsKey(target.id) || locals.containsKey(target.id)) {
                lowerVariable(target);
                emit(HYPRInstruction.of(HYPROpcode.IS_SET));
            } else {
                emit(HYPRInstruction.named(HYPROpcode.IS_CAPTURE_SET, target.id, 0));
            }
            return;
        }
        if (target.type == 88 && target.left != null && target.value instanceof IAST) {
            lowerExpression(target.left);
            lowerExpression((IAST) target.value);
            emit(HYPRInstruction.of(HYPROpcode.IS_INDEX_SET));
            return;
        }
        if (target.type == 66) {
            lowerPropertyAccess(target);
            emit(HYPRInstruction.of(HYPROpcode.IS_SET));
            return;
        }
        throw unsupported(target, "HYPR is_set requires a variable, index, or property");
    }

    private void lowerUnset(final IAST unset) throws HYPRUnsupportedNodeException {
        final IAST target = unset.left == null ? null : unwrapExpression(unset.left);
        if (target == null) {
            throw unsupported(unset, "Incomplete HYPR unset expression");
        }
        if (target.type == 4 || target.type == 87) {
            final Integer local = locals.get(target.id);
            if (local != null) {
                emit(HYPRInstruction.constant(ZPE.UNDEFINED));
                emit(HYPRInstruction.withOperand(HYPROpcode.STORE_LOCAL, local));
                return;
            }
            final Integer argument = arguments.get(target.id);
            if (argument != null) {
                emit(HYPRInstruction.constant(ZPE.UNDEFINED));
                emit(HYPRInstruction.withOperand(HYPROpcode.STORE_ARGUMENT, argument));
                return;
            }
            emit(HYPRInstruction.named(HYPROpcode.UNSET_CAPTURE, target.id, 0));
            return;
        }
        if (target.type == 88 && target.left != null && target.value instanceof IAST) {
            lowerExpression(target.left);
            lowerExpression((IAST) target.value);
            emit(HYPRInstruction.of(HYPROpcode.UNSET_INDEX));
            emit(HYPRInstruction.of(HYPROpcode.POP));
            return;
        }
        throw unsupported(target, "HYPR unset requires a variable or indexed collection");
    }

    private void lowerNegation(final IAST negation) throws HYPRUnsupportedNodeException {
        IAST value = negation.value instanceof IAST ? (IAST) negation.value : negation.left;
        if (value != null && value.type == -6) {
            value = value.next;
        }
        if (value == null) {
            throw unsupported(negation, "Incomplete HYPR negation");
        }
        lowerExpression(value);
        emit(HYPRInstruction.of(HYPROpcode.LOGICAL_NOT));
    }

    private void lowerLogical(final IAST operation, final boolean and) throws HYPRUnsupportedNodeException {
        final IAST right = operation.middle != null ? operation.middle : operation.next;
        if (operation.left == null || right == null) {
            throw unsupported(operation, "Incomplete HYPR logical expression");
        }
        lowerExpression(operation.left);
        final int falseJump = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP_IF_FALSE, 0));
        if (and) {
            lowerExpression(right);
            emit(HYPRInstruction.of(HYPROpcode.TO_BOOLEAN));
            final int endJump = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, 0));
            patchJump(falseJump, instructions.size());
            emit(HYPRInstruction.constant(ZPEBoolean.FALSE()));
            patchJump(endJump, instructions.size());
        } else {
            emit(HYPRInstruction.constant(ZPEBoolean.TRUE()));
            final int endJump = emit(HYPRInstruction.withOperand(HYPROpcode.JUMP, 0));
            patchJump(falseJump, instructions.size());
            lowerExpression(right);
            emit(HYPRInstruction.of(HYPROpcode.TO_BOOLEAN));
            patchJump(endJump, instructions.size());
        }
    }

    private void lowerNegative(final IAST negative) throws HYPRUnsupportedNodeException {
        final IAST value = negative.value instanceof IAST ? (IAST) negative.value : negative.left;
        if (value == null) {
            throw unsupported(negative, "Incomplete HYPR numeric negation");
        }
        lowerExpression(value);
        emit(HYPRInstruction.of(HYPROpcode.NEGATE));
    }

    private void lowerObject(final IAST object) throws HYPRUnsupportedNodeException {
        int count = 0;
        if (object.value instanceof IAST) {
            IAST property = (IAST) object.value;
            while (property != null) {
                emit(HYPRInstruction.constant(new ZPEString(property.id)));
                if (!(property.value instanceof IAST)) {
                    throw unsupported(property, "HYPR object property has no value");
                }
                lowerExpression((IAST) property.value);
                count += 2;
                property = property.next;
            }
        }
        emit(HYPRInstruction.withOperand(HYPROpcode.CREATE_OBJECT, count));
    }

    private void lowerCall(final IAST call) throws HYPRUnsupportedNodeException {
        int argumentCount = 0;
        if (call.value instanceof IAST) {
            IAST argument = (IAST) call.value;
            while (argument != null) {
                if (argument.type != -6) {
                    lowerExpression(argument);
                    argumentCount++;
                }
                argument = argument.next;
            }
        }
        String name = call.id;
        final int staticSeparator = name == null ? -1 : name.lastIndexOf('~');
        if (staticSeparator > 0) {
            name = "$hypr_static_" + name.substring(0, staticSeparator) + "::" + name.substring(staticSeparator + 1);
        }
        final HYPROpcode opcode = !variadicFunction
                && argumentCount == arguments.size()
                && functionName.equals(name)
                ? HYPROpcode.SELF_CALL
                : HYPROpcode.CALL;
        emit(HYPRInstruction.named(opcode, name, argumentCount));
    }

    private void lowerScopeResolution(final IAST access) throws HYPRUnsupportedNodeException {
        if (access.left == null || access.left.type != 3) {
            throw unsupported(access, "HYPR static access requires a static method");
        }
        final IAST method = access.left;
        int argumentCount = 0;
        if (method.value instanceof IAST) {
            IAST argument = (IAST) method.value;
            while (argument != null) {
                if (argument.type != -6) {
                    lowerExpression(argument);
                    argumentCount++;
                }
                argument = argument.next;
            }
        }
        emit(HYPRInstruction.named(HYPROpcode.CALL, "$hypr_static_" + access.id + "::" + method.id, argumentCount));
    }

    private void lowerDot(final IAST dot) throws HYPRUnsupportedNodeException {
        if (dot.left == null || !(dot.value instanceof IAST)) {
            throw unsupported(dot, "Incomplete HYPR member call");
        }
        final IAST member = (IAST) dot.value;
        if (member.type == 4) {
            lowerExpression(dot.left);
            emit(HYPRInstruction.named(HYPROpcode.GET_PROPERTY, propertyName(member), 0));
            return;
        }
        if (member.type == 16
                && member.middle != null
                && member.middle.type == 4
                && member.value instanceof IAST) {
            lowerExpression(dot.left);
            lowerExpression((IAST) member.value);
            emit(HYPRInstruction.named(HYPROpcode.SET_PROPERTY, propertyName(member.middle), 0));
            return;
        }
        if (member.type != 3) {
            throw unsupported(dot, "Unsupported HYPR dot member");
        }
        lowerExpression(dot.left);
        int argumentCount = 1;
        if (member.value instanceof IAST) {
            IAST argument = (IAST) member.value;
            while (argument != null) {
                if (argument.type != -6) {
                    lowerExpression(argument);
                    argumentCount++;
                }
                argument = argument.next;
            }
        }
        emit(HYPRInstruction.named(HYPROpcode.CALL, "$hypr_member_" + member.id, argumentCount));
    }

    private void lowerNew(final IAST construct) throws HYPRUnsupportedNodeException {
        int argumentCount = 0;
        if (construct.value instanceof IAST) {
            IAST argument = (IAST) construct.value;
            // The compiler puts the arguments in the value of the -6 envelope.
            if (argument.type == -6 && argument.value instanceof IAST) {
                argument = (IAST) argument.value;
            }
            while (argument != null) {
                if (argument.type != -6) {
                    lowerExpression(argument);
                    argumentCount++;
                }
                argument = argument.next;
            }
        }
        emit(HYPRInstruction.named(HYPROpcode.CALL, "$hypr_new_" + construct.id, argumentCount));
    }

    private void lowerPropertyAccess(final IAST access) throws HYPRUnsupportedNodeException {
        if (access.middle == null || !(access.value instanceof IAST)) {
            throw unsupported(access, "Incomplete HYPR property access");
        }
        final boolean superAccess = access.middle.type == 70 && "super".equals(access.middle.id);
        lowerExpression(access.middle);
        IAST property = (IAST) access.value;
        while (property != null) {
            if (property.type == 4) {
                emit(HYPRInstruction.named(HYPROpcode.GET_PROPERTY, propertyName(property), 0));
            } else if (property.type == 3) {
                int argumentCount = 1;
                if (property.value instanceof IAST) {
                    IAST argument = (IAST) property.value;
                    while (argument != null) {
                        if (argument.type != -6) {
                            lowerExpression(argument);
                            argumentCount++;
                        }
                        argument = argument.next;
                    }
                }
                emit(HYPRInstruction.named(HYPROpcode.CALL, (superAccess ? "$hypr_super_member_" : "$hypr_member_") + property.id, argumentCount));
            } else if (property.type == 88 && property.value instanceof IAST) {
                if (property.left != null && property.left.type == 4) {
                    emit(HYPRInstruction.named(HYPROpcode.GET_PROPERTY, propertyName(property.left), 0));
                } else if (property.left != null) {
                    throw unsupported(property.left, "Unsupported indexed HYPR object property");
                }
                lowerExpression((IAST) property.value);
                emit(HYPRInstruction.of(HYPROpcode.GET_INDEX));
            } else {
                throw unsupported(property, "Unsupported HYPR object-property chain");
            }
            property = property.next;
        }
    }

    private String propertyName(final IAST property) {
        String name = property.id == null ? "" : property.id;
        if (name.startsWith("$")) {
            name = name.substring(1);
        }
        return name;
    }

    private void lowerVariable(final IAST variable)
            throws HYPRUnsupportedNodeException {
        if (variable.id != null && variable.id.contains("~")) {
            emit(HYPRInstruction.named(HYPROpcode.GET_STATIC_PROPERTY, variable.id, 0));
            return;
        }
        Integer local = locals.get(variable.id);
        if (local != null) {
            emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, local));
            return;
        }
        Integer argument = arguments.get(variable.id);
        if (argument != null) {
            emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_ARGUMENT, argument));
            return;
        }
        if (!variable.id.startsWith("$")) {
            local = locals.get("$" + variable.id);
            if (local != null) {
                emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_LOCAL, local));
                return;
            }
            argument = arguments.get("$" + variable.id);
            if (argument != null) {
                emit(HYPRInstruction.withOperand(HYPROpcode.LOAD_ARGUMENT, argument));
                return;
            }
        }
        emit(HYPRInstruction.named(HYPROpcode.LOAD_CAPTURE, variable.id, 0));
    }

    private void lowerBinary(final IAST operation, final HYPROpcode opcode)
            throws HYPRUnsupportedNodeException {
        final IAST right = operation.middle != null ? operation.middle : operation.next;
        if (operation.left == null || right == null) {
            throw unsupported(operation, "Incomplete binary expression");
        }
        if (operation.middle != null || !samePrecedence(operation, right)) {
            lowerExpression(operation.left);
            lowerExpression(right);
            emit(HYPRInstruction.of(opcode));
            return;
        }

        lowerExpression(operation.left);
        IAST current = operation;
        HYPROpcode currentOpcode = opcode;
        while (samePrecedence(current, current.next)) {
            final IAST following = current.next;
            if (following.left == null) {
                throw unsupported(following, "Incomplete chained HYPR expression");
            }
            lowerExpression(following.left);
            emit(HYPRInstruction.of(currentOpcode));
            current = following;
            currentOpcode = arithmeticOpcode(current);
        }
        if (current.next == null) {
            throw unsupported(current, "Incomplete chained HYPR expression");
        }
        lowerExpression(current.next);
        emit(HYPRInstruction.of(currentOpcode));
    }

    private boolean isArithmeticOperation(final IAST node) {
        return node != null && (node.type == 55
                || node.type == 57
                || node.type == 56
                || node.type == 58
                || node.type == -27
                || node.type == 59
                || node.type == 60
                || node.type == 77);
    }

    private boolean samePrecedence(final IAST left, final IAST right) {
        return isArithmeticOperation(left)
                && isArithmeticOperation(right)
                && arithmeticPrecedence(left.type) == arithmeticPrecedence(right.type);
    }

    private int arithmeticPrecedence(final byte type) {
        if (type == 56
                || type == 58
                || type == -27
                || type == 59) {
            return 2;
        }
        if (type == 55 || type == 57) {
            return 1;
        }
        return 0;
    }

    private HYPROpcode arithmeticOpcode(final IAST node)
            throws HYPRUnsupportedNodeException {
        switch (node.type) {
            case 55:
                return HYPROpcode.ADD;
            case 57:
                return HYPROpcode.SUBTRACT;
            case 56:
                return HYPROpcode.MULTIPLY;
            case 58:
                return HYPROpcode.DIVIDE;
            case -27:
                return HYPROpcode.FLOOR_DIVIDE;
            case 59:
                return HYPROpcode.MODULO;
            case 60:
                return HYPROpcode.POWER;
            case 77:
                return HYPROpcode.CONCATENATE;
            default:
                throw unsupported(node, "Unsupported chained HYPR operation");
        }
    }

    private IAST unwrapExpression(IAST node) {
        while (node != null
                && (node.type == -9 || node.type == -8)
                && node.value instanceof IAST) {
            node = (IAST) node.value;
        }
        return node;
    }

    private int emit(final HYPRInstruction instruction) {
        instructions.add(instruction);
        return instructions.size() - 1;
    }

    private void patchJump(final int instruction, final int target) {
        final HYPRInstruction original = instructions.get(instruction);
        if (original.name() != null) {
            instructions.set(instruction, HYPRInstruction.named(original.opcode(), original.name(), target));
        } else {
            instructions.set(instruction, HYPRInstruction.withOperand(original.opcode(), target));
        }
    }

    private HYPRUnsupportedNodeException unsupported(final IAST node, final String message) {
        String detail;
        if (node == null) {
            detail = "null";
        } else {
            detail = new YASSByteCodes().symbolToString(node.type)
                    + " at source offset "
                    + node.programStart;
        }
        return new HYPRUnsupportedNodeException(message + ": " + detail + ".");
    }
}
