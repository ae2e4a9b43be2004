package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Builds validated interpreter bytecode trees for compiler-owned node
 * families: lighter primitives, expressions and operators, declarations,
 * functions, control flow, object expressions, processor-only scope nodes,
 * and diagnostic attributes.
 *
 * <p>Its public methods use
 * {@link solnotra.zpe.core.interfaces.ZPEType} when the compiler asks for
 * a typed literal, but the returned object is still ZPE's normal executable
 * bytecode representation.</p>
 */
public final class ZPECompilerBytecodeBuilder {
    private long syntheticVariableCounter;

    /**
     * Splices several possibly multi-node chains into one next-linked chain, skipping nulls. Each
     * node is attached after the last node of the chain before it, so a node that already has a
     * next chain keeps it. Returns null when every entry is null or the list is empty.
     */
    private static IAST link(List<IAST> nodes) {
        IAST first = null;
        IAST current = null;
        for (IAST node : nodes) {
            if (node == null) {
                continue;
            }
            if (first == null) {
                first = node;
            } else {
                current.next = node;
            }
            // The tail is taken with getLast, so the following node is appended after the whole
            // existing chain of this node rather than replacing its next.
            current = IAST.getLast(node);
        }
        return first;
    }

    private static IAST node(byte type) {
        IAST node = new IAST();
        node.type = type;
        return node;
    }

    private static IAST value(byte type, Object value) {
        IAST node = node(type);
        node.value = value;
        return node;
    }

    /**
     * The eight comparison bytes. These store the right operand in middle rather than next and are
     * wrapped as logical expressions.
     */
    private static boolean isComparison(byte operation) {
        return operation == 34
                || operation == 35
                || operation == 40
                || operation == 41
                || operation == 36
                || operation == 37
                || operation == 38
                || operation == 39;
    }

    /**
     * Comparisons plus the two logical-join bytes used by and() and or(). Only these produce a -8
     * wrapper, and they are never folded into an existing arithmetic chain.
     */
    private static boolean isLogical(byte operation) {
        return isComparison(operation) || operation == 42 || operation == 43;
    }

    /**
     * Accepts the logical set plus the arithmetic and concatenation bytes that binary() and
     * operator() may emit; any other byte is rejected before a node is created.
     */
    private static void validateBinaryOperator(byte operation) {
        if (!isLogical(operation)
                && operation != 55
                && operation != 57
                && operation != 56
                && operation != 58
                && operation != 59
                && operation != 60
                && operation != 77) {
            throw new IllegalArgumentException("Unsupported binary operation byte code " + operation + ".");
        }
    }

    /**
     * The four scope bytes accepted anywhere this builder writes a scope field. Returns the byte
     * unchanged so it can be assigned in one expression.
     */
    private static byte validateScope(byte scope) {
        if (scope != 1 && scope != 0 && scope != 2
                && scope != 114) {
            throw new IllegalArgumentException("Invalid scope byte code " + scope + ".");
        }
        return scope;
    }

    private static IAST requireNode(IAST node, String description) {
        if (node == null) {
            throw new IllegalArgumentException(description + " cannot be null.");
        }
        return node;
    }

    /**
     * Rejects names that are null, empty or whitespace only, but returns the original name without
     * trimming it.
     */
    private static String requireName(String name, String description) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException(description + " cannot be blank.");
        }
        return name;
    }

    /**
     * Creates a leaf compiler node with an already-evaluated value payload.
     *
     * @param type ZPE bytecode discriminator.
     * @param value leaf payload
     *
     * @return leaf node.
     */
    public IAST valueNode(byte type, Object value) {
        return value(type, value);
    }

    /**
     * Groups top-level statements into an executable program tree.
     *
     * @param statements statements that make up the program.
     * @return program root.
     */
    public IAST program(IAST... statements) {
        // The program root is always fresh, with its own index and program info. The statements
        // hang from next, which stays null for an empty program.
        IAST root = compilerProgramRoot();
        root.next = statements(statements);
        return root;
    }

    /**
     * Creates the interpreter-owned root used by compilation and analysis.
     *
     * @return executable program root.
     */
    public IAST compilerProgramRoot() {
        IAST root = new IAST();
        root.id = "Program";
        // Program roots always carry the integer value 0 and the id "Program".
        root.value = 0;
        root.compiledProgramIndex = new CompiledProgramIndex();
        root.programInfo = new YASSProgramInfo();
        return root;
    }

    /**
     * Stores label lookup metadata in a program root.
     *
     * @param labels executable label map.
     * @return validated program metadata
     */
    public IAST programLabels(Map<String, IAST> labels) {
        // The returned node has no type set and carries the caller's map itself, not a copy, so
        // later changes to the map are visible through the node.
        IAST node = new IAST();
        node.value = labels;
        return node;
    }

    /**
     * Creates a node that deliberately makes analysis fail.
     *
     * @return diagnostic node.
     */
    public IAST analysisFailure() {
        return node((byte) -2);
    }

    /**
     * Creates a compiler-produced function with an already-compiled body.
     *
     * @param name executable name.
     * @param scope visibility byte code.
     * @param code compiled routine body.
     * @return validated compiled function.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST compiledFunction(String name, byte scope, IAST code) {
        IAST function = new IAST();
        function.id = requireName(name, "Compiled function name");
        function.scope = validateScope(scope);
        function.next = code;
        return function;
    }

    /**
     * Records an optimised numeric-limit FOR marker.
     *
     * @param value limit
     * @return leaf node.
     */
    public IAST optimisedForLimit(Object value) {
        return value((byte) 97, value);
    }

    /**
     * Links a list of statements into an executable sequence.
     *
     * @param statements values to place in the compiled collection.
     * @return validated statement sequence, or <code>null</code> when empty.
     */
    public IAST statements(IAST... statements) {
        // A null varargs array is treated like no statements, and the result is null rather than
        // an empty node.
        return link(statements == null ? Collections.emptyList() : Arrays.asList(statements));
    }

    /**
     * Creates a lexical block containing the supplied statements.
     *
     * @param statements statements contained by the block.
     * @return block node
     */
    public IAST block(IAST... statements) {
        IAST node = node((byte) -20);
        node.value = statements(statements);
        return node;
    }

    /**
     * Creates an integer literal leaf.
     *
     * @param value primitive value.
     * @return validated leaf node.
     */
    public IAST integer(long value) {
        return value((byte) 5, value);
    }

    /**
     * Creates a decimal number literal.
     *
     * @param value primitive value.
     * @return validated leaf node.
     */
    public IAST decimal(double value) {
        return value((byte) 6, value);
    }

    /**
     * Creates the narrowest stable lighter-node encoding for <code>value</code>.
     *
     * @param value source value.
     *
     * @return validated leaf node.
     * @throws IllegalArgumentException when value is null
     */
    public IAST number(Number value) {
        // Null is rejected here, while literal(null) produces a null leaf instead.
        if (value == null) {
            throw new IllegalArgumentException("Number value cannot be null.");
        }
        // Integral boxed types become type 5 long leaves. Every other Number, including BigInteger
        // and BigDecimal, becomes a type 6 double, which can lose precision.
        if (value instanceof Byte
                || value instanceof Short
                || value instanceof Integer
                || value instanceof Long) {
            return integer(value.longValue());
        }
        return decimal(value.doubleValue());
    }

    /**
     * Creates a string literal leaf.
     *
     * @param value primitive value, or <code>null</code> for an empty string.
     *
     * @return leaf node.
     */
    public IAST string(String value) {
        // A null string becomes an empty-string payload, so a null-valued string leaf is never
        // produced.
        return value((byte) 8, value == null ? "" : value);
    }

    /**
     * Creates a boolean literal leaf.
     *
     * @param value primitive value.
     * @return validated leaf node.
     */
    public IAST bool(boolean value) {
        return value((byte) 7, value);
    }

    /**
     * Creates a null literal leaf.
     *
     * @return validated leaf node.
     */
    public IAST nullValue() {
        return node((byte) -4);
    }

    /**
     * Creates a UNDEFINED literal leaf.
     *
     * @return validated leaf node.
     */
    public IAST undefined() {
        return value((byte) -3, ZPE.UNDEFINED);
    }

    /**
     * Creates a legacy type-descriptor node from the public ZPE type byte.
     *
     * @param type ZPE bytecode discriminator.
     * @return validated type-descriptor node.
     * @throws IllegalArgumentException when type is not a ZPE type byte
     */
    public IAST typeDescriptor(byte type) {
        if (!ZPEHelperFunctions.isTypeByte(type)) {
            throw new IllegalArgumentException("Invalid type byte " + type + ".");
        }
        // Type byte 12 is remapped to 124 because 12 is also the function-declaration node type;
        // 124 is the same byte functionReference() uses.
        return node(type == 12 ? (byte) 124 : type);
    }

    /**
     * Creates a nested typed-list descriptor for <code>elementType</code>.
     *
     * @param elementType nested element type descriptor.
     * @return validated list type descriptor.
     */
    public IAST listType(IAST elementType) {
        IAST descriptor = typeDescriptor((byte) 122);
        descriptor.left = requireNode(elementType, "List element type");
        return descriptor;
    }

    /**
     * Creates a nested typed-map descriptor for <code>keyType</code> and
     * <code>valueType</code>.
     *
     * @param keyType typed map key descriptor.
     * @param valueType typed map value descriptor.
     * @return validated map type descriptor.
     */
    public IAST mapType(IAST keyType, IAST valueType) {
        IAST descriptor = typeDescriptor((byte) 123);
        descriptor.left = requireNode(keyType, "Map key type");
        descriptor.middle = requireNode(valueType, "Map value type");
        return descriptor;
    }

    /**
     * Prepares a public <code>type</code> declaration from compiler-supplied
     * language-tree type metadata.
     *
     * @param name alias name.
     * @param declaredType aliased ZPE type descriptor.
     * @return validated type alias
     * @throws IllegalArgumentException when a required child is invalid
     */
    public TypeAlias typeAlias(String name, IAST declaredType) {
        // The alias keeps a copy of the descriptor, so the caller can go on mutating its own tree
        // without changing the alias.
        return new TypeAlias(
                requireName(name, "Type alias name"),
                IAST.copy(requireNode(declaredType, "Aliased type")));
    }

    /**
     * Creates the lightest executable literal for a typed ZPE value.
     *
     * <p>List values and complex runtime values are rejected because an
     * inline lighter node cannot represent them exactly. Callers should use
     * a constructor or a runtime-owned representation for those values.</p>
     *
     * @param value value to convert.
     * @return validated literal node.
     * @throws IllegalArgumentException when value cannot be a leaf payload
     */
    public IAST literal(ZPEType value) {
        if (value == null) {
            return nullValue();
        }
        // Only undefined, string, number and boolean type codes have an inline encoding; any other
        // type code throws.
        switch (value.getTypeCode()) {
            case -3:
                return undefined();
            case 119:
                return string(value.toString());
            case 120: {
                if (!(value instanceof ZPENumber)) {
                    throw new IllegalArgumentException("NUMBER_TYPE values must be represented by ZPENumber.");
                }
                // Number values go through number(), so an integral current value becomes a long
                // leaf and anything else a double leaf.
                return number(((ZPENumber) value).currentValue());
            }
            case 121:
                return bool(ZPEHelperFunctions.ToBoolean(value));
            default:
                throw new IllegalArgumentException(
                        "No inline literal encoding exists for type code " + value.getTypeCode() + ".");
        }
    }

    /**
     * Creates a direct variable leaf.
     *
     * @param name variable name.
     * @return validated variable node.
     */
    public IAST variable(String name) {
        IAST node = node((byte) 4);
        node.id = requireName(name, "Variable name");
        return node;
    }

    /**
     * Creates a variable target with an explicit lighter target type.
     *
     * @param type ZPE bytecode discriminator.
     * @param name variable name.
     * @param scope scope.
     *
     * @return validated declaration target.
     * @throws IllegalArgumentException when target metadata is invalid
     */
    public IAST declarationTarget(byte type, String name, byte scope) {
        if (type != 4
                && type != 87
                && type != 70) {
            throw new IllegalArgumentException("Invalid declaration target byte code " + type + ".");
        }
        // The node is first built as a plain variable so the name check applies, then its type is
        // overwritten with the requested target byte.
        IAST node = variable(name);
        node.type = type;
        node.scope = validateScope(scope);
        return node;
    }

    /**
     * Creates a function or unresolved identifier leaf.
     *
     * @param name executable name.
     * @return validated identifier node.
     */
    public IAST identifier(String name) {
        IAST node = node((byte) 3);
        node.id = requireName(name, "Identifier name");
        return node;
    }

    /**
     * Creates the lighter node that ZPE evaluates as the owning stack object.
     *
     * @return validated object-receiver node.
     */
    public IAST thisReference() {
        IAST node = node((byte) 70);
        node.id = "this";
        return node;
    }

    /**
     * Creates an identifier call with a validated argument chain.
     *
     * @param name executable name.
     * @param argumentChain arguments chain.
     *
     * @return validated call node.
     */
    public IAST identifierCall(String name, IAST argumentChain) {
        IAST node = identifier(name);
        // A null argument chain is allowed and is stored as is, so the call has no arguments.
        node.value = argumentChain;
        return node;
    }

    /**
     * Creates an explicit <code>owner::member</code> runtime-context request.
     *
     * @param ownerName namespace or process owner.
     * @param member expression evaluated within owner.
     * @return validated context request.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST scopeResolution(String ownerName, IAST member) {
        IAST node = node((byte) 113);
        node.id = requireName(ownerName, "Scope owner");
        node.left = requireNode(member, "Scoped member");
        return node;
    }

    /**
     * Creates the one-link argument envelope used before an argument chain.
     *
     * @param argument argument expression.
     * @return validated argument envelope.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST argumentEnvelope(IAST argument) {
        IAST node = node((byte) -6);
        node.next = requireNode(argument, "Argument");
        return node;
    }

    /**
     * Names an argument expression in place.
     *
     * @param name argument or property name.
     * @param value value to assign.
     *
     * @return named expression.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST namedArgument(IAST name, IAST value) {
        // The supplied name node is mutated and returned, not copied; any earlier value it held is
        // replaced.
        name = requireNode(name, "Named argument");
        name.value = requireNode(value, "Named argument value");
        return name;
    }

    /**
     * Connects two already-compiled nodes in execution order.
     *
     * @param previous already-compiled previous statement or value.
     * @param next already-compiled next statement or value.
     * @return node supplied as <code>next</code>.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST linkAfter(IAST previous, IAST next) {
        previous = requireNode(previous, "Previous node");
        previous.next = requireNode(next, "Next node");
        // Returns next, not previous, so calls can be chained to build a sequence. Any chain
        // already hanging off previous.next is dropped.
        return next;
    }

    /**
     * Replaces the identifier of an existing identifier node.
     *
     * @param node compiled node to modify.
     * @param name replacement name.
     *
     * @return modified node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST rename(IAST node, String name) {
        node = requireNode(node, "Renamed node");
        node.id = requireName(name, "Replacement name");
        return node;
    }

    /**
     * Marks an already-built raw parameter-name node as variadic.
     *
     * @param parameter parameter node to modify.
     * @return variadic parameter node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST variadicParameter(IAST parameter) {
        parameter = requireNode(parameter, "Variadic parameter");
        // Mutates the supplied node in place; its original type byte is lost.
        parameter.type = -7;
        return parameter;
    }

    /**
     * Names a function reference for the runtime-context pattern.
     *
     * @param name executable name.
     * @return validated function reference.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST functionReference(String name) {
        IAST node = node((byte) 124);
        node.id = requireName(name, "Function name");
        return node;
    }

    /**
     * Names an object return type using interpreter-owned return-type storage.
     *
     * @param typeName nominal return object type.
     * @return validated return-object type.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST nominalReturnType(String typeName) {
        IAST node = node((byte) 126);
        node.id = requireName(typeName, "Return object type");
        return node;
    }

    /**
     * Creates a documentation metadata node.
     *
     * @param value entry or object value.
     * @return validated documentation metadata.
     */
    public IAST documentation(Object value) {
        IAST node = node((byte) 72);
        node.value = value;
        return node;
    }

    /**
     * Appends one metadata node to a declaration's compiler metadata chain.
     *
     * @param declaration compiled declaration node.
     * @param metadata metadata nodes linked by the declaration.
     *
     * @return metadata appended from <code>metadata</code>.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST appendMetadata(IAST declaration, IAST metadata) {
        declaration = requireNode(declaration, "Metadata declaration");
        metadata = requireNode(metadata, "Declaration metadata");
        // The metadata chain lives in middle. The first entry goes directly into middle, and later
        // ones are appended at the tail of its next chain.
        if (declaration.middle == null) {
            declaration.middle = metadata;
            return metadata;
        }
        IAST current = declaration.middle;
        while (current.next != null) {
            current = current.next;
        }
        current.next = metadata;
        return metadata;
    }

    /**
     * Copies return-type metadata into a function-shaped node.
     *
     * @param function function node to modify.
     * @param returnTypes declared return type byte codes.
     *
     * @return function supplied as <code>function</code>.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST returnTypes(IAST function, byte[] returnTypes) {
        function = requireNode(function, "Function");
        // The array is cloned so later changes to the caller's array don't alter the node; null
        // clears the return types.
        function.returnTypes = returnTypes == null ? null : returnTypes.clone();
        return function;
    }

    /**
     * Builds a call by identifier using an existing legacy node chain.
     *
     * <p>The arguments are linked while preserving their order. Supply nodes
     * that have already been produced by the assembly's ordinary expression
     * builders.</p>
     *
     * @param name executable name.
     * @param arguments call arguments in source order.
     * @return validated function-call node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST call(String name, IAST... arguments) {
        IAST node = node((byte) 3);
        node.id = requireName(name, "Function name");
        node.value = arguments(arguments);
        return node;
    }

    /**
     * Builds a call whose callable target is itself an expression.
     *
     * @param callable expression that evaluates to the callable target.
     * @param arguments call arguments in source order.
     * @return validated function-call node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST call(IAST callable, IAST... arguments) {
        IAST node = node((byte) 71);
        node.left = requireNode(callable, "Callable expression");
        node.value = arguments(arguments);
        return node;
    }

    /**
     * Names the parent structure for an inheritance clause.
     *
     * @param parentName parent type name.
     * @return validated inheritance relationship.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST inheritance(String parentName) {
        IAST node = node((byte) 94);
        node.id = requireName(parentName, "Parent structure name");
        return node;
    }

    /**
     * Names an interface in an implementation clause.
     *
     * @param interfaceName interface name.
     * @return validated implementation relationship.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST implementation(String interfaceName) {
        IAST node = node((byte) -30);
        node.id = requireName(interfaceName, "Interface name");
        return node;
    }

    /**
     * Creates an empty metadata node for the structure constructor.
     *
     * @return structure-owned metadata sentinel.
     */
    public IAST chainSentinel() {
        return new IAST();
    }

    /**
     * Builds the lighter-tree representation of a public structure declaration.
     *
     * <p>The body must be the statement chain contained by the originating
     * structure body.</p>
     *
     * @param name structure name.
     * @param members declared structure members.
     * @param scope enclosing scope.
     * @param relationships heritage and implementation relationships.
     *
     * @return validated structure declaration.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST structure(String name, IAST members, byte scope, IAST relationships) {
        IAST node = node((byte) 64);
        node.id = requireName(name, "Structure name");
        node.scope = validateScope(scope);
        // A structure, module, record or enum always gets a fresh empty left node, which acts as
        // its owned metadata slot; chainSentinel() builds the same kind of empty node.
        node.left = new IAST();
        node.value = members;
        node.middle = relationships;
        return node;
    }

    /**
     * Creates a namespace declaration from compiler-supplied lighter members.
     *
     * @param name namespace name.
     * @param members namespace members.
     * @return validated namespace declaration.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST module(String name, IAST members) {
        IAST node = node((byte) -17);
        node.id = requireName(name, "Module name");
        // Modules are always given scope 2, whatever the caller's context.
        node.scope = 2;
        node.left = new IAST();
        node.value = members;
        return node;
    }

    /**
     * Names one declared record field.
     *
     * @param name field name.
     * @param type field type byte code.
     * @param defaultValue field default-value expression.
     * @return validated record field.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public RecordField recordField(String name, byte type, IAST defaultValue) {
        return new RecordField(requireName(name, "Record field name"), type, defaultValue);
    }

    /**
     * Creates a lighter record declaration whose body preserves field order.
     *
     * @param name structure name.
     * @param fields typed record fields.
     * @param scope enclosing scope.
     * @return validated record declaration.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST record(String name, List<RecordField> fields, byte scope) {
        List<IAST> fieldNodes = new ArrayList<>();
        if (fields != null) {
            for (RecordField field : fields) {
                if (field == null) {
                    throw new IllegalArgumentException("Record field cannot be null.");
                }
                // Each field node uses the field's declared type byte as its node type, with the
                // default-value expression, which may be null, as its value. The field order in
                // the list is kept in the linked chain.
                IAST node = node(field.type);
                node.id = field.name;
                node.value = field.defaultValue;
                fieldNodes.add(node);
            }
        }
        IAST node = node((byte) 110);
        node.id = requireName(name, "Record name");
        node.scope = validateScope(scope);
        node.left = new IAST();
        node.value = link(fieldNodes);
        return node;
    }

    /**
     * Creates an abstract interface method declaration.
     *
     * @param name function name.
     * @param parameters declared parameters.
     * @param returnTypes declared return types.
     * @return interface method.
     */
    public IAST interfaceMethod(String name, IAST parameters, byte[] returnTypes) {
        // Abstract interface methods are ordinary type 12 function nodes with a null body and
        // scope 2.
        return functionDefinition((byte) 12, name, parameters, returnTypes, null, (byte) 2, null);
    }

    /**
     * Creates an interface-owned default method declaration.
     *
     * @param name function name.
     * @param parameters declared parameters.
     * @param returnTypes declared return types.
     * @param body method body.
     * @return validated default interface method.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST defaultInterfaceMethod(String name, IAST parameters, byte[] returnTypes, IAST body) {
        return functionDefinition((byte) 12, name, parameters, returnTypes, requireNode(body, "Default interface method body"), (byte) 2, null);
    }

    /**
     * Creates a lighter interface declaration.
     *
     * @param name interface name.
     * @param methods interface method declarations.
     * @return validated interface node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST interfaceDefinition(String name, IAST methods) {
        IAST node = node((byte) -29);
        node.id = requireName(name, "Interface name");
        node.value = methods;
        return node;
    }

    /**
     * Builds the mutable enum declaration node used by both legacy enums and
     * enumerators.
     *
     * <p>Only the distinct bytecode values reserved for those two declaration
     * families are accepted. Member nodes should be lighter assignments whose
     * target was created by {@link #variable(String)} and whose value is an
     * already-compiled expression.</p>
     *
     * @param keyword declaration bytecode.
     * @param name enum name.
     * @param members lighter member assignments.
     * @return validated mutable enum declaration.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST enumDefinition(byte keyword, String name, IAST members) {
        // Only -32 and -33 are accepted; staticEnumDefinition validates through this method too.
        if (keyword != -32 && keyword != -33) {
            throw new IllegalArgumentException("Enum declaration requires ENUM or ENUMERATOR bytecode.");
        }
        IAST node = node(keyword);
        node.id = requireName(name, "Enum name");
        node.scope = 2;
        node.left = new IAST();
        node.value = members;
        return node;
    }

    /**
     * Creates a typed lighter enum member assignment.
     *
     * @param name enum name.
     * @param value member value.
     * @return validated enum member.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST enumMember(String name, IAST value) {
        // The member is built as an ordinary scope-2 assignment, and only then retyped to -31, the
        // same byte staticProperty() writes.
        IAST member = assignment((byte) 16, variable(name), null,
                requireNode(value, "Enum value"), (byte) 2);
        member.type = -31;
        return member;
    }

    /**
     * Creates an enum declaration whose members are static object properties.
     *
     * @param keyword declaration bytecode.
     * @param name enum name.
     * @param members lighter member assignments.
     * @return validated static-enum declaration.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST staticEnumDefinition(byte keyword, String name, IAST members) {
        IAST node = enumDefinition(keyword, name, members);
        // Replaces the empty metadata slot made by enumDefinition with a type 112 node, which
        // marks the members as static properties.
        node.left = node((byte) 112);
        return node;
    }

    /**
     * Creates a one- or two-parameter lambda expression.
     *
     * @param left left iteration variable.
     * @param right right iteration variable, or <code>null</code>
     * @param body expression or block produced by {@link #returnValue(solnotra.zpe.core.IAST)}.
     * @return validated lambda expression.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST arrowExpression(String left, String right, IAST body) {
        IAST node = node((byte) 83);
        node.id = requireName(left, "Arrow parameter");
        // A null right name gives a one-parameter lambda; the second parameter is stored as a
        // variable node in left.
        if (right != null) {
            node.left = variable(right);
        }
        node.value = requireNode(body, "Arrow body");
        return node;
    }

    /**
     * Places a compiled body container in a block node.
     *
     * @param bodyContainer block body container.
     * @return validated block whose value is <code>bodyContainer</code>.
     */
    public IAST blockWithContainer(IAST bodyContainer) {
        IAST node = node((byte) -20);
        node.value = bodyContainer;
        return node;
    }

    /**
     * Creates an instance-construction node with constructor arguments.
     *
     * @param structureName declared structure name.
     * @param arguments constructor argument expressions.
     *
     * @return validated new-instance expression.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST newInstance(String structureName, IAST... arguments) {
        // A -6 argument node is always present, even when there are no arguments; its value stays
        // null in that case.
        IAST argumentNode = node((byte) -6);
        if (arguments != null && arguments.length > 0) {
            IAST[] expressions = new IAST[arguments.length];
            for (int index = 0; index < arguments.length; index++) {
                // Each constructor argument is wrapped as an expression unless it is already
                // wrapped.
                expressions[index] = expression(arguments[index]);
            }
            argumentNode.value = link(Arrays.asList(expressions));
        }
        return newInstanceWithArguments(structureName, argumentNode);
    }

    /**
     * Creates an instance-construction node with a prepared argument chain.
     *
     * @param structureName declared structure name.
     * @param argumentNode prepared argument chain.
     * @return validated new-instance expression.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST newInstanceWithArguments(String structureName, IAST argumentNode) {
        IAST node = node((byte) 65);
        node.id = requireName(structureName, "Structure name");
        // A null argument node is replaced by an empty -6 node, so the constructor node never has
        // a null value.
        node.value = argumentNode == null ? node((byte) -6) : argumentNode;
        return node;
    }

    /**
     * Creates an uninitialised property declaration.
     *
     * @param name variable or property name.
     * @return validated structure-property node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST structureProperty(String name) {
        // A property declaration is a scope-2 assignment whose initial value is an explicit null
        // literal.
        return assignment((byte) 16, variable(name), null, nullValue(), (byte) 2);
    }

    /**
     * Creates an assignment whose target names properties on another owner.
     *
     * @param owner variable, expression or member chain evaluated as the owner.
     * @param propertyName property name.
     * @param value value to assign.
     * @return validated property assignment.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST assignProperty(IAST owner, String propertyName, IAST value) {
        IAST target = node((byte) 66);
        target.middle = requireNode(owner, "Property owner");
        // The property name is checked twice, once here with a clear message and again inside
        // variable().
        target.value = variable(requireName(propertyName, "Property name"));
        return assignment((byte) 16, target, null, value, (byte) 0);
    }

    /**
     * Creates a prefix increment node.
     *
     * @param target assignment or variable target.
     * @return validated prefix increment.
     */
    public IAST preIncrement(IAST target) {
        return targeted((byte) 45, target, "Increment target");
    }

    /**
     * Creates a postfix increment node.
     *
     * @param target assignment or variable target.
     * @return validated postfix increment.
     */
    public IAST postIncrement(IAST target) {
        return targeted((byte) 44, target, "Increment target");
    }

    /**
     * Creates a prefix decrement node.
     *
     * @param target assignment or variable target.
     * @return validated prefix decrement node.
     */
    public IAST preDecrement(IAST target) {
        return targeted((byte) 47, target, "Decrement target");
    }

    /**
     * Creates a postfix decrement node.
     *
     * @param target assignment or variable target.
     * @return validated postfix decrement node.
     */
    public IAST postDecrement(IAST target) {
        return targeted((byte) 46, target, "Decrement target");
    }

    /**
     * Creates a request for the current runtime's global variable.
     *
     * @param name variable or property name.
     * @return validated global-variable node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST global(String name) {
        IAST node = node((byte) 114);
        node.id = requireName(name, "Global name");
        return node;
    }

    /**
     * Creates a runtime type-cast node.
     *
     * @param value expression to convert.
     * @param targetType target type byte code.
     * @return validated cast node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST cast(IAST value, byte targetType) {
        if (!ZPEHelperFunctions.isTypeByte(targetType)) {
            throw new IllegalArgumentException("Cast target must be a ZPE type byte.");
        }
        IAST node = node((byte) -11);
        node.left = requireNode(value, "Cast value");
        node.middle = node(targetType);
        return node;
    }

    /**
     * Creates an assertion with a compiler-emitted condition chain.
     *
     * @param condition assertion condition.
     * @param source source text included in a failed assertion.
     * @param lineNumber source line extracted for user-facing diagnostics.
     *
     * @return validated assertion statement.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST assertion(IAST condition, String source, int lineNumber) {
        IAST node = node((byte) 93);
        node.value = requireNode(condition, "Assertion condition");
        node.left = new IAST();
        // A null source text is stored as an empty string. The line number is kept as an int in
        // its own middle node and is not range-checked.
        node.left.value = source == null ? "" : source;
        node.middle = new IAST();
        node.middle.value = lineNumber;
        return node;
    }

    /**
     * Creates a process-library import statement.
     *
     * @param libraryName process library name.
     * @return validated import statement.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST importLibrary(String libraryName) {
        return importLibrary(libraryName, null);
    }

    /**
     * Creates a process-library import statement with an optional alias.
     *
     * @param libraryName process library name.
     * @param alias local process name, or <code>null</code>
     *
     * @return validated import statement.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST importLibrary(String libraryName, String alias) {
        IAST node = node((byte) 82);
        node.id = requireName(libraryName, "Imported library name");
        node.value = alias;
        return node;
    }

    /**
     * Creates the count operation.
     *
     * @param value runtime or source value.
     * @return validated count operation.
     */
    public IAST count(IAST value) {
        return targeted((byte) 95, value, "Count value");
    }

    /**
     * Creates the isset operation.
     *
     * @param value runtime or source value.
     * @return validated isset operation.
     */
    public IAST isSet(IAST value) {
        return targeted((byte) 14, value, "isset value");
    }

    /**
     * Creates the unset operation.
     *
     * @param target assignment or variable target.
     * @return validated unset operation.
     */
    public IAST unset(IAST target) {
        return targeted((byte) 15, target, "unset target");
    }

    /**
     * Creates the emptiness operation.
     *
     * @param value runtime or source value.
     * @return validated emptiness operation.
     */
    public IAST empty(IAST value) {
        return targeted((byte) 13, value, "empty value");
    }

    /**
     * Creates the lighter-node bytecode for the breakpoint statement.
     *
     * @return breakpoint statement.
     */
    public IAST breakpoint() {
        return node((byte) -14);
    }

    /**
     * Wraps raw document content in a postponed lighter node.
     *
     * @param content document content.
     * @return validated document node.
     */
    public IAST inlineDocument(String content) {
        IAST node = node((byte) 99);
        // The raw content is wrapped in a string leaf, so null content becomes an empty string.
        node.value = string(content);
        return node;
    }

    /**
     * Creates a postponed template statement from a compiled body.
     *
     * @param body body statements or expression.
     * @return validated template node.
     */
    public IAST template(IAST body) {
        IAST node = node((byte) -16);
        node.value = body;
        return node;
    }

    /**
     * Creates a unary negation request.
     *
     * @param spelling public parser spelling.
     * @param value expression to negate.
     * @return validated negation node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST negation(String spelling, IAST value) {
        // The negated value sits behind a -6 argument envelope, the same layout argumentEnvelope()
        // produces. A null spelling is stored as an empty string.
        IAST arguments = node((byte) -6);
        arguments.next = requireNode(value, "Negated value");
        IAST node = node((byte) 86);
        node.id = spelling == null ? "" : spelling;
        node.value = arguments;
        return node;
    }

    /**
     * Creates ZPE's specialised debug-print node for an argument chain.
     *
     * @param argumentChain arguments chain.
     *
     * @return validated print node.
     */
    public IAST printArguments(IAST argumentChain) {
        IAST node = node((byte) 127);
        node.left = argumentChain;
        return node;
    }

    private IAST targeted(byte type, IAST target, String description) {
        IAST node = node(type);
        node.left = requireNode(target, description);
        return node;
    }

    /**
     * Creates an output statement whose values are linked in order.
     *
     * @param values literal or expression values represented by this node.
     *
     * @return validated output statement
     */
    public IAST print(IAST... values) {
        IAST node = node((byte) 127);
        // A null values array gives a print node with no left chain. An empty array gives the same
        // result, because arguments() returns null.
        if (values != null) {
            IAST[] expressions = new IAST[values.length];
            for (int index = 0; index < values.length; index++) {
                expressions[index] = expression(values[index]);
            }
            node.left = arguments(expressions);
        }
        return node;
    }

    /**
     * Creates a print node that carries display names for null and UNDEFINED
     * values.
     *
     * @param nullName displayed name for a null value.
     * @param undefinedName displayed name for a UNDEFINED value.
     * @param values literal or expression values represented by this node.
     * @return validated internal print node.
     * @throws IllegalArgumentException when a supplied argument is invalid
     */
    public IAST printWithValueNames(String nullName, String undefinedName, IAST... values) {
        if (nullName == null || undefinedName == null) {
            throw new IllegalArgumentException("Display value names cannot be null.");
        }
        IAST node = print(values);
        // Both display names are packed into id, joined by a NUL character, so neither name may
        // itself contain NUL. For example "null" and "undefined" give "null\0undefined".
        node.id = nullName + '\0' + undefinedName;
        return node;
    }

    /**
     * Creates an expression-evaluation node for <code>value</code>.
     *
     * <p>Already-wrapped expression and logical-expression nodes are returned
     * unchanged.</p>
     *
     * @param value value to evaluate.
     * @return expression node, or <code>value</code> when already wrapped.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST expression(IAST value) {
        value = requireNode(value, "Expression value");
        // The -9 and -8 wrappers are returned as they are, so wrapping twice is harmless and
        // doesn't nest.
        if (value.type == -9 || value.type == -8) {
            return value;
        }
        IAST expression = node((byte) -9);
        expression.value = value;
        return expression;
    }

    /**
     * Creates a list literal node with ordered elements.
     *
     * @param values literal or expression values represented by this node.
     *
     * @return lighter list literal node
     */
    public IAST list(IAST... values) {
        IAST node = node((byte) 10);
        node.value = arguments(values);
        return node;
    }

    /**
     * Creates a list literal whose element chain is already linked.
     *
     * @param items linked list element expressions.
     * @param repetitionCount repetition count expression.
     *
     * @return lighter list literal node
     */
    public IAST listFromItems(IAST items, IAST repetitionCount) {
        IAST node = node((byte) 10);
        node.value = items;
        node.left = repetitionCount;
        return node;
    }

    /**
     * Creates a map literal whose entry chain is already linked.
     *
     * @param items linked map entry expressions.
     * @return lighter map literal node.
     */
    public IAST mapFromItems(IAST items) {
        IAST node = node((byte) 11);
        node.value = items;
        return node;
    }

    /**
     * Creates an ordered-map literal whose entry chain is already linked.
     *
     * @param items linked map entry expressions.
     * @return lighter ordered-map literal node.
     */
    public IAST orderedMapFromItems(IAST items) {
        IAST node = mapFromItems(items);
        // The ordered flag is stored as a boolean leaf in middle; unordered maps leave middle
        // null.
        node.middle = bool(true);
        return node;
    }

    /**
     * Describes one property in an object literal.
     *
     * @param name variable or property name.
     * @param value value to assign.
     * @return immutable object-property request.
     */
    public ObjectProperty objectProperty(String name, IAST value) {
        return new ObjectProperty(requireName(name, "Object property name"), requireNode(value, "Object property value"));
    }

    /**
     * Creates an anonymous object literal from ordered property requests.
     *
     * @param properties named object-property values.
     * @return validated object constructor.
     */
    public IAST object(List<ObjectProperty> properties) {
        List<IAST> fields = new ArrayList<>();
        if (properties != null) {
            for (ObjectProperty property : properties) {
                if (property == null) {
                    throw new IllegalArgumentException("Object property cannot be null.");
                }
                IAST field = new IAST();
                field.id = property.name;
                field.value = property.value;
                fields.add(field);
            }
        }
        IAST node = node((byte) 9);
        // The id "object" is always set on anonymous object literals.
        node.id = "object";
        node.value = link(fields);
        return node;
    }

    /**
     * Creates the lighter runtime type-name request.
     *
     * @param value runtime or source value.
     * @return validated type-name request.
     */
    public IAST typeOf(IAST value) {
        IAST node = node((byte) -15);
        node.value = requireNode(value, "Type value");
        return node;
    }

    /**
     * Builds the lighter-tree shape expected by YASS's tuple declaration helper.
     *
     * @param name tuple name.
     * @param types ordered tuple component type byte codes.
     *
     * @return validated tuple declaration.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST tupleDefinition(String name, byte... types) {
        List<IAST> typeNodes = new ArrayList<>();
        if (types != null) {
            for (byte type : types) {
                // Each tuple component is a bare node whose type is the component's type byte. The
                // bytes are not validated.
                typeNodes.add(node(type));
            }
        }
        IAST node = node((byte) 90);
        node.id = requireName(name, "Tuple name");
        node.left = link(typeNodes);
        return node;
    }

    /**
     * Builds a named lighter tuple initialisation node.
     *
     * @param name tuple name.
     * @param values values to place in the compiled collection.
     *
     * @return validated tuple initialisation.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST tupleValue(String name, IAST values) {
        // Uses the same node byte as tupleDefinition, but stores values in middle rather than
        // types in left, which is how the two uses are told apart.
        IAST node = node((byte) 90);
        node.id = requireName(name, "Tuple name");
        node.middle = values;
        return node;
    }

    /**
     * Creates an explicit inline range request including optional transforms.
     *
     * @param lower lower bound expression.
     * @param upper upper bound expression.
     * @param transform optional range-transform expression.
     * @return validated inline-range request.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST inlineRange(IAST lower, IAST upper, IAST transform) {
        // The bounds node has no type. The lower bound goes in left and the upper in middle, and
        // the optional transform goes in the outer node's middle.
        IAST bounds = new IAST();
        bounds.left = requireNode(lower, "Range lower bound");
        bounds.middle = requireNode(upper, "Range upper bound");
        IAST node = node((byte) 115);
        node.left = bounds;
        node.middle = transform;
        return node;
    }

    /**
     * Creates a LINQ execution request from compiler-supplied sub-expressions.
     *
     * @param source variable, expression or member chain evaluated as the source.
     * @param predicate filter predicate.
     * @param projection projected expression.
     * @return validated query request.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST query(IAST source, IAST predicate, IAST projection) {
        IAST node = node((byte) -25);
        node.left = requireNode(source, "Query source");
        node.middle = predicate;
        node.value = requireNode(projection, "Query projection");
        return node;
    }

    /**
     * Creates a label-jump request without evaluating any expression.
     *
     * @param label local label.
     * @return validated goto-label statement.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST gotoStatement(String label) {
        IAST node = node((byte) -18);
        node.id = requireName(label, "Goto label");
        return node;
    }

    /**
     * Creates a matcher callable with one implicit argument.
     *
     * @param argumentName argument variable named inside the generated body.
     * @param matcherExpression expression or match expression that receives the value.
     *
     * @return validated matcher callable.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST matcherFunction(String argumentName, IAST matcherExpression) {
        IAST parameter = variable(argumentName);
        IAST body = returnValue(expression(matcherExpression));
        // The matcher is an anonymous scope-0 function, with an empty-string name, that returns
        // its expression for one untyped parameter.
        return functionDefinition((byte) 12, "", parameter, null, body, (byte) 0, null);
    }

    /**
     * Creates an index access on an owner value.
     *
     * @param owner indexed value.
     * @param index index expression.
     *
     * @return validated index access.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST indexAccess(IAST owner, IAST index) {
        IAST node = node((byte) 88);
        node.left = requireNode(owner, "Indexed value");
        node.value = requireNode(index, "Index value");
        return node;
    }

    /**
     * Creates a two-bound slice represented as an index-access node.
     *
     * @param owner variable, expression or member chain evaluated as the owner.
     * @param start slice start expression.
     * @param end slice end expression.
     *
     * @return validated slice access.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST sliceAccess(IAST owner, IAST start, IAST end) {
        // A slice is an index access whose index is a type 74 range node, with start in left and
        // end in middle.
        IAST range = node((byte) 74);
        range.left = requireNode(start, "Slice start");
        range.middle = requireNode(end, "Slice end");
        return indexAccess(owner, range);
    }

    /**
     * Creates a member access whose right side may be a variable, index or
     * function call.
     */
    public IAST memberAccess(IAST owner, IAST member) {
        IAST node = node((byte) 67);
        node.left = requireNode(owner, "Member owner");
        node.value = requireNode(member, "Member expression");
        return node;
    }

    /**
     * Creates an object-access chain from an owner and first member expression.
     *
     * @param owner variable, expression or member chain evaluated as the owner.
     * @param members member expressions in evaluation order.
     *
     * @return validated object access.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST objectAccess(IAST owner, IAST members) {
        IAST node = node((byte) 66);
        node.middle = requireNode(owner, "Object owner");
        node.value = requireNode(members, "Object member chain");
        return node;
    }

    /**
     * Creates an augmented-assignment operation.
     *
     * @param operation operation byte code.
     * @param target assignment or variable target.
     * @param value value to assign.
     * @return validated compound-assignment operation.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST compoundAssignment(byte operation, IAST target, IAST value) {
        if (operation != 48
                && operation != 49
                && operation != 102
                && operation != 103
                && operation != 104) {
            throw new IllegalArgumentException("Unsupported compound assignment byte code " + operation + ".");
        }
        IAST node = node(operation);
        node.left = requireNode(target, "Compound assignment target");
        node.value = requireNode(value, "Compound assignment value");
        return node;
    }

    /**
     * Creates a destructuring assignment targeting already-declared names.
     *
     * @param names names assigned in order.
     * @param value value to assign.
     *
     * @return validated destructuring assignment.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST destructuringAssignment(List<String> names, IAST value) {
        List<IAST> variables = new ArrayList<>();
        if (names != null) {
            for (String name : names) {
                variables.add(variable(name));
            }
        }
        IAST node = node((byte) 89);
        node.left = link(variables);
        node.value = requireNode(value, "Destructured value");
        return node;
    }

    /**
     * Creates a list literal whose single element is repeated
     * <code>count</code> times.
     *
     * @param value value to assign.
     * @param count number of requested repetitions.
     *
     * @return validated repeated list
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST repeatedList(IAST value, IAST count) {
        IAST node = list(requireNode(value, "Repeated list value"));
        node.left = requireNode(count, "Repeated list count");
        return node;
    }

    /**
     * Creates the lazy lighter multidimensional-array representation.
     *
     * <p>The innermost list is created first. Each outer list then uses that
     * list as its only element and applies the corresponding dimension length
     * as a repeated initialiser.</p>
     *
     * @param dimensions first dimension first and innermost dimension last.
     *
     * @return validated lighter list node
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST multidimensionalArray(long... dimensions) {
        // Each dimension must lie within 0..Integer.MAX_VALUE. Fewer than two dimensions are
        // rejected by the list overload.
        if (dimensions == null) {
            throw new IllegalArgumentException("Array dimensions cannot be null.");
        }
        List<IAST> nodes = new ArrayList<>();
        for (long dimension : dimensions) {
            if (dimension < 0L || dimension > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Array dimensions must be between 0 and " + Integer.MAX_VALUE + ".");
            }
            nodes.add(integer(dimension));
        }
        return multidimensionalArray(nodes);
    }

    /**
     * Creates a lazy multidimensional array from existing bytecode length
     * expressions.
     *
     * <p>The expressions are reused without being cloned or mutated. At least
     * two dimensions are required.</p>
     *
     * @param dimensions bytecode expressions in dimension order.
     *
     * @return validated lazy list tree.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST multidimensionalArray(List<IAST> dimensions) {
        if (dimensions == null || dimensions.size() < 2) {
            throw new IllegalArgumentException("A multidimensional array requires at least two dimensions.");
        }
        for (IAST dimension : dimensions) {
            requireNode(dimension, "Array dimension");
        }

        // Built from the inside out. The innermost list has no items and repeats by the last
        // dimension, and each outer list repeats the list inside it. For dimensions 3,4 this gives
        // list(items: list(null, 4), repeat: 3).
        IAST nested = listFromItems(null, dimensions.get(dimensions.size() - 1));
        for (int index = dimensions.size() - 2; index >= 0; index--) {
            nested = listFromItems(nested, dimensions.get(index));
        }
        return nested;
    }

    /**
     * Creates an untyped assignment to a named variable.
     */
    public IAST assign(String name, IAST value) {
        return assignment((byte) 16, variable(name), null, value, (byte) 0);
    }

    /**
     * Creates one of ZPE's current assignment lighter-node forms.
     *
     * @param target assignment or variable target.
     * @param declaredType declared type byte code.
     * @param value value to assign.
     * @param scope scope.
     * @param let translations-owned variable-scope decision.
     *
     * @return validated assignment target.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST assignment(IAST target, IAST declaredType, IAST value, byte scope, boolean let) {
        // The let flag selects assignment type 105 instead of 16; nothing else about the node
        // differs.
        return assignment(let ? (byte) 105 : (byte) 16, target, declaredType, value, scope);
    }

    /**
     * Declares a typed variable without initialising it.
     */
    public IAST uninitialisedDeclaration(IAST target, IAST declaredType, byte scope) {
        IAST node = node((byte) 16);
        node.scope = validateScope(scope);
        node.left = requireNode(declaredType, "Declared type");
        node.middle = requireNode(target, "Declaration target");
        // A null value marks the declaration as uninitialised; the private assignment helper would
        // reject null.
        node.value = null;
        return node;
    }

    /**
     * Creates a typed declaration with no nominal object type.
     */
    public IAST declare(String name, byte type, IAST initialValue) {
        return declare(name, type, null, initialValue, (byte) 0);
    }

    /**
     * Creates a typed declaration carrying an optional nominal object type.
     *
     * @param name declaration name.
     * @param type ZPE bytecode discriminator.
     * @param objectType nominal object type.
     * @param initialValue initial value.
     * @param scope scope.
     *
     * @return typed declaration node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST declare(String name, byte type, String objectType, IAST initialValue, byte scope) {
        IAST declaredType = declaredType(type, objectType);
        return assignment((byte) 16, variable(name), declaredType, initialValue, scope);
    }

    /**
     * Creates a declaration's lighter declared-type descriptor.
     *
     * @param type ZPE bytecode discriminator.
     * @param objectType nominal object type
     *
     * @return declared type node
     */
    public IAST declaredType(byte type, String objectType) {
        return declaredType(type, objectType, null, (byte) -1, -1);
    }

    /**
     * Creates a declared type with optional nested collection metadata.
     *
     * @param type ZPE bytecode discriminator.
     * @param objectType nominal object type.
     * @param collectionType nested collection type descriptor.
     * @param arrayElementType primitive element type for a fixed array.
     *
     * @param arrayLength fixed-array length, or a negative value
     * @return validated declared type node
     * @throws IllegalArgumentException when both collection and fixed-array metadata are supplied
     */
    public IAST declaredType(byte type, String objectType, IAST collectionType,
                             byte arrayElementType, int arrayLength) {
        IAST declaredType = node((byte) 62);
        declaredType.value = type;
        declaredType.id = objectType;
        // A collection descriptor and a non-negative array length cannot both be supplied. A
        // negative length means the declared type is not a fixed array.
        if (collectionType != null && arrayLength >= 0) {
            throw new IllegalArgumentException("Collection and fixed-array metadata are mutually exclusive.");
        }
        if (collectionType != null) {
            declaredType.left = collectionType;
        } else if (arrayLength >= 0) {
            // A fixed array is stored as a node typed with its element type byte, whose value is
            // the length.
            IAST arrayType = node(arrayElementType);
            arrayType.value = arrayLength;
            declaredType.left = arrayType;
        }
        return declaredType;
    }

    /**
     * Creates a function-owned validation node for one typed parameter.
     */
    public IAST typedParameter(IAST variable, byte type, String objectType, IAST collectionType) {
        IAST parameter = node((byte) -13);
        parameter.left = requireNode(variable, "Parameter variable");
        parameter.middle = node(type);
        parameter.middle.id = objectType;
        parameter.middle.left = collectionType;
        return parameter;
    }

    /**
     * Appends union type alternatives to a type descriptor.
     *
     * <p>The first entry is taken to be described by <code>primaryType</code>
     * already; the second and later entries are appended as a middle-linked
     * chain.</p>
     */
    public IAST unionTypes(IAST primaryType, List<Byte> types, List<String> objectTypes) {
        primaryType = requireNode(primaryType, "Primary type metadata");
        // With fewer than two types there are no alternatives, and the primary descriptor is
        // returned untouched.
        if (types == null || types.size() < 2) {
            return primaryType;
        }
        IAST current = primaryType;
        for (int i = 1; i < types.size(); i++) {
            IAST alternative = node((byte) 126);
            alternative.value = types.get(i);
            // A missing or short objectTypes list leaves that alternative without a nominal name.
            alternative.id = objectTypes == null || i >= objectTypes.size() ? null : objectTypes.get(i);
            // Alternatives are linked through middle and overwrite any middle already on the
            // primary node.
            current.middle = alternative;
            current = alternative;
        }
        return primaryType;
    }

    /**
     * Marks an assignment as a static property declaration.
     *
     * @param assignment validated assignment node.
     * @return validated static property declaration.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST staticProperty(IAST assignment) {
        assignment = requireNode(assignment, "Static property assignment");
        assignment.type = -31;
        return assignment;
    }

    /**
     * Creates a static property declaration with explicit visibility.
     *
     * @param assignment validated assignment node.
     * @param scope scope.
     *
     * @return validated static property declaration.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST staticProperty(IAST assignment, byte scope) {
        assignment = staticProperty(assignment);
        assignment.scope = validateScope(scope);
        return assignment;
    }

    /**
     * Adds an already-built type descriptor to a declaration node.
     *
     * <p>Use this when the caller needs a nested or otherwise custom
     * declared-type tree rather than the standard descriptor generated by
     * {@link #declare(String, byte, String, IAST, byte)}.</p>
     *
     * @param assignment target assignment.
     * @param declaredType declared type descriptor.
     *
     * @return typed declaration node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST withDeclaredType(IAST assignment, IAST declaredType) {
        assignment = requireNode(assignment, "Typed assignment");
        assignment.left = requireNode(declaredType, "Declared type");
        return assignment;
    }

    /**
     * Declares <code>name</code> using an already-built type descriptor.
     *
     * @param name declaration name.
     * @param typeDescriptor descriptor whose bytecode selects declaration semantics.
     * @param initialValue declaration initialiser.
     * @param scope scope.
     *
     * @return validated typed declaration.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST declare(String name, IAST typeDescriptor, IAST initialValue, byte scope) {
        typeDescriptor = requireNode(typeDescriptor, "Declared type");
        // The outer declared type uses the descriptor's own node type as its type value, and keeps
        // the full descriptor in left.
        IAST declaredType = declaredType(typeDescriptor.type, null);
        declaredType.left = typeDescriptor;
        return assignment((byte) 16, variable(name), declaredType, initialValue, scope);
    }

    /**
     * Combines two operands into a logical or comparison operator node.
     *
     * @param operation operation byte code.
     * @param left left operand.
     * @param right right operand.
     * @return expression or linked operator node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST binary(byte operation, IAST left, IAST right) {
        validateBinaryOperator(operation);
        // A right operand that is itself an arithmetic wrapper, as 3 * 4 in 2 + 3 * 4, joins the
        // chain as a bracket node: the interpreter would read a -9 wrapper there as a plain value.
        if (!isLogical(operation) && right != null && right.type == -9 && right.value instanceof IAST) {
            right = parenthesised(right);
        }

        // Arithmetic folding: when the left operand is already a numeric or logical expression
        // wrapper, the new operator is spliced into its existing tree instead of nesting a fresh
        // wrapper, so a+b+c stays one flat operator chain. Logical and comparison operators never
        // take this path.
        if (!isLogical(operation)
                && left != null
                && (left.type == -9 || left.type == -8)
                && left.value instanceof IAST) {
            IAST root = (IAST) left.value;
            // The wrapped root is itself a maths operator, so the chain is walked to its last
            // maths operator and the new operator is appended there.
            if (ZPEHelperFunctions.isMathsOperatorByte(root.type)) {
                IAST tail = root;
                // Only consecutive maths operators linked through next are followed; the first
                // non-operator next is the rightmost operand of the existing chain.
                while (tail.next != null && ZPEHelperFunctions.isMathsOperatorByte(tail.next.type)) {
                    tail = tail.next;
                }
                // The new operator takes over the previous rightmost operand as its left side and
                // the new right operand as its next, and replaces that operand in the chain. For
                // a+b then +c, the b node moves under the new operator and c follows it.
                IAST appended = node(operation);
                // If the tail has no next operand the existing chain is malformed, and this throws
                // instead of building a broken tree.
                appended.left = requireNode(tail.next, "Existing right operand");
                appended.next = requireNode(right, "Right operand");
                tail.next = appended;
            } else {
                // A wrapper whose root is not a maths operator is rebuilt with a bare operator
                // around the old root; the same wrapper object is returned, so the caller's left
                // node is mutated in place.
                left.value = operator(operation, root, right);
            }
            return left;
        }

        IAST operator = node(operation);
        operator.left = requireNode(left, "Left operand");
        // Comparison operators keep the right operand in middle, while arithmetic, concatenation
        // and logical-join operators link it through next; operator() follows the same rule, and
        // the interpreter reads each shape differently.
        if (isComparison(operation)) {
            operator.middle = requireNode(right, "Right operand");
        } else {
            operator.next = requireNode(right, "Right operand");
        }

        // Logical and comparison results get the -8 wrapper and everything else gets -9;
        // expression() treats both bytes as already wrapped.
        IAST expression = node(isLogical(operation)
                ? (byte) -8 : (byte) -9);
        expression.value = operator;
        return expression;
    }

    /**
     * Creates a bare operator across <code>left</code> and <code>right</code>.
     *
     * @param operation operation byte code.
     * @param left left operand.
     * @param right right operand.
     * @return linked operator node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST operator(byte operation, IAST left, IAST right) {
        validateBinaryOperator(operation);
        IAST node = node(operation);
        node.left = requireNode(left, "Left operand");
        if (isComparison(operation)) {
            node.middle = requireNode(right, "Right operand");
        } else {
            node.next = requireNode(right, "Right operand");
        }
        return node;
    }

    /**
     * Creates ZPE's explicit logical or numerical expression wrapper.
     */
    public IAST expressionTree(IAST value, boolean logical) {
        IAST node = node(logical ? (byte) -8 : (byte) -9);
        node.value = requireNode(value, "Expression tree");
        return node;
    }

    /**
     * Creates the lighter-node object relationship tests used by ZPE.
     */
    public IAST typeRelationship(byte relationship, IAST value, String typeName) {
        if (relationship != 94 && relationship != -30) {
            throw new IllegalArgumentException("Relationship must be inherits or implements.");
        }
        IAST node = node(relationship);
        node.left = requireNode(value, "Relationship value");
        node.id = requireName(typeName, "Relationship type name");
        return node;
    }

    /**
     * Creates ZPE's static standard-type predicate node.
     */
    public IAST isTypeOf(IAST value, String requestedType) {
        IAST node = node((byte) -26);
        node.left = requireNode(value, "Type-tested value");
        node.id = requireName(requestedType, "Requested type name");
        return node;
    }

    /**
     * Adds ternary alternatives to a condition node.
     *
     * @param condition branch condition.
     * @param trueValue value or expression used by true
     * @param falseValue value or expression used by false
     *
     * @return condition expression.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST ternary(IAST condition, IAST trueValue, IAST falseValue) {
        IAST branches = node((byte) 73);
        branches.left = requireNode(trueValue, "Ternary true value");
        branches.middle = requireNode(falseValue, "Ternary false value");
        // Mutates the condition node's left link, replacing anything already there, and returns
        // the condition itself.
        requireNode(condition, "Ternary condition").left = branches;
        return condition;
    }

    /**
     * Attaches a fallback value to an expression's left link.
     */
    public IAST alternativeValue(IAST expression, IAST fallback) {
        IAST alternative = node((byte) 96);
        alternative.left = requireNode(fallback, "Alternative value");
        // Overwrites the expression's left link with the fallback holder, the same slot ternary()
        // uses, so the two cannot be combined on one node.
        requireNode(expression, "Primary value").left = alternative;
        return expression;
    }

    /**
     * Marks a value for YASS's dedicated negative-value operator.
     */
    public IAST negative(IAST value) {
        IAST node = node((byte) 91);
        node.value = requireNode(value, "Negative value");
        return node;
    }

    /**
     * Wraps the value of an existing expression node in a distinct
     * nested-expression node; the value itself is shared, not copied.
     */
    public IAST parenthesised(IAST expression) {
        expression = requireNode(expression, "Parenthesised expression");
        IAST node = node((byte) 18);
        // The new node shares the inner value with the original; changes made through either are
        // visible through both.
        node.value = expression.value;
        return node;
    }

    /**
     * Creates an assignment from an existing stack value to a syntax target.
     */
    public IAST reverseAssignment(IAST value, IAST target) {
        IAST node = node((byte) 16);
        node.middle = requireNode(target, "Reverse assignment target");
        node.value = requireNode(value, "Reverse assignment value");
        return node;
    }

    /**
     * Creates the legacy two-value string concatenation representation.
     */
    public IAST concatenate(IAST left, IAST right) {
        IAST node = node((byte) 77);
        node.left = requireNode(left, "Concatenation left value");
        node.next = requireNode(right, "Concatenation right value");
        return node;
    }

    /**
     * Creates a callable-expression request with an ordered argument chain.
     */
    public IAST callWithArguments(IAST callable, IAST argumentChain) {
        IAST node = node((byte) 71);
        node.left = requireNode(callable, "Callable expression");
        node.value = argumentChain;
        return node;
    }

    public IAST equals(IAST left, IAST right) { return binary((byte) 34, left, right); }
    public IAST notEquals(IAST left, IAST right) { return binary((byte) 35, left, right); }
    public IAST lessThan(IAST left, IAST right) { return binary((byte) 37, left, right); }
    public IAST greaterThan(IAST left, IAST right) { return binary((byte) 36, left, right); }
    public IAST lessThanOrEqual(IAST left, IAST right) { return binary((byte) 39, left, right); }
    public IAST greaterThanOrEqual(IAST left, IAST right) { return binary((byte) 38, left, right); }
    public IAST add(IAST left, IAST right) { return binary((byte) 55, left, right); }
    public IAST subtract(IAST left, IAST right) { return binary((byte) 57, left, right); }
    public IAST multiply(IAST left, IAST right) { return binary((byte) 56, left, right); }
    public IAST divide(IAST left, IAST right) { return binary((byte) 58, left, right); }

    /**
     * Creates a logical-and operator node.
     *
     * @param left left operand.
     * @param right right operand.
     * @return validated <code>&&</code> operator node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST and(IAST left, IAST right) {
        return binary((byte) 42, left, right);
    }

    /**
     * Creates a logical-or operator node.
     *
     * @param left left operand.
     * @param right right operand.
     * @return validated <code>||</code> operator node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST or(IAST left, IAST right) {
        return binary((byte) 43, left, right);
    }

    public ElseIfBranch elseIf(IAST condition, IAST body) {
        return new ElseIfBranch(condition, body);
    }

    /**
     * Creates one conditional branch for an existing if-production implementation.
     */
    public IAST elseIfBranch(IAST condition, IAST body) {
        IAST node = node((byte) 23);
        node.value = requireNode(condition, "Else-if condition");
        node.left = body;
        return node;
    }

    /**
     * Creates an else branch.
     */
    public IAST elseBranch(IAST body) {
        IAST node = node((byte) 22);
        node.left = body;
        return node;
    }

    /**
     * Builds a conditional statement node.
     *
     * @param condition branch condition.
     * @param thenBody branch body.
     * @return validated if node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST ifStatement(IAST condition, IAST thenBody) {
        return ifStatement(condition, thenBody, Collections.<ElseIfBranch>emptyList(), null);
    }

    /**
     * Builds a conditional statement with one else branch.
     *
     * @param condition branch condition.
     * @param thenBody branch body.
     * @param elseBody else-branch body.
     * @return validated if node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST ifStatement(IAST condition, IAST thenBody, IAST elseBody) {
        return ifStatement(condition, thenBody, Collections.<ElseIfBranch>emptyList(), elseBody);
    }


    /**
     * Builds a conditional statement with optional else-if and else branches.
     *
     * @param condition branch condition.
     * @param thenBody branch body.
     * @param elseIfBranches alternate branches tested in order.
     * @param elseBody final alternate body.
     *
     * @return validated if node.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST ifStatement(IAST condition, IAST thenBody,
                            List<ElseIfBranch> elseIfBranches, IAST elseBody) {
        IAST node = node((byte) 21);
        node.value = requireNode(condition, "If condition");
        node.left = thenBody;

        List<IAST> alternatives = new ArrayList<>();
        if (elseIfBranches != null) {
            for (ElseIfBranch branch : elseIfBranches) {
                if (branch == null) {
                    throw new IllegalArgumentException("Else-if branch cannot be null.");
                }
                IAST branchNode = node((byte) 23);
                // Branch conditions were already checked for null when the ElseIfBranch was made.
                // Else-if branches come first, then the single else, all linked through middle.
                branchNode.value = branch.condition;
                branchNode.left = branch.body;
                alternatives.add(branchNode);
            }
        }
        if (elseBody != null) {
            IAST branchNode = node((byte) 22);
            branchNode.left = elseBody;
            alternatives.add(branchNode);
        }
        node.middle = link(alternatives);
        return node;
    }

    /**
     * Builds an if statement whose branch chain was produced by
     * {@link #elseIfBranch(solnotra.zpe.core.IAST, solnotra.zpe.core.IAST)}
     * and {@link #elseBranch(solnotra.zpe.core.IAST)}.
     */
    public IAST ifStatementWithBranches(IAST condition, IAST thenBody, IAST alternativeChain) {
        IAST node = node((byte) 21);
        node.value = requireNode(condition, "If condition");
        node.left = thenBody;
        node.middle = alternativeChain;
        return node;
    }

    public WhenBranch whenBranch(Object value, IAST body) {
        return new WhenBranch(value, body);
    }

    /**
     * Creates a branch node in YASS's existing when-statement value chain.
     */
    public IAST whenBranchNode(Object value, IAST body) {
        if (value == null) {
            throw new IllegalArgumentException("When branch value cannot be null.");
        }
        IAST node = node((byte) 25);
        node.value = value;
        node.left = body;
        return node;
    }

    /**
     * Builds a literal-valued pattern-switch statement.
     *
     * @param variableName switched variable name.
     * @param branches typed literal branches in source order.
     * @param otherwiseBody fallback branch body.
     *
     * @return validated when statement.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST whenStatement(String variableName, List<WhenBranch> branches, IAST otherwiseBody) {
        IAST node = node((byte) 24);
        node.id = requireName(variableName, "When variable name");
        List<IAST> branchNodes = new ArrayList<>();
        if (branches != null) {
            for (WhenBranch branch : branches) {
                if (branch == null) {
                    throw new IllegalArgumentException("When branch cannot be null.");
                }
                IAST branchNode = node((byte) 25);
                branchNode.value = branch.value;
                branchNode.left = branch.body;
                branchNodes.add(branchNode);
            }
        }
        node.value = link(branchNodes);
        node.middle = otherwiseBody;
        return node;
    }

    /**
     * Builds a pattern-switch statement whose branch chain was produced by
     * {@link #whenBranchNode(Object, IAST)}.
     *
     * @param variableName switched variable name.
     * @param branchChain value or expression used by branch
     * @param otherwiseBody fallback branch body.
     *
     * @return validated when statement.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST whenStatementWithBranches(String variableName, IAST branchChain, IAST otherwiseBody) {
        IAST node = node((byte) 24);
        node.id = requireName(variableName, "When variable name");
        node.value = branchChain;
        node.middle = otherwiseBody;
        return node;
    }

    public MatchBranch matchBranch(IAST key, IAST result) {
        return new MatchBranch(key, result);
    }

    /**
     * Builds an expression match from key/result branch pairs.
     *
     * @param comparator value matched against each branch key.
     * @param branches key/result branches.
     * @param otherwiseResult fallback result.
     * @return validated match expression.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST matchExpression(IAST comparator, List<MatchBranch> branches, IAST otherwiseResult) {
        return matchExpression(comparator, branches, otherwiseResult, false);
    }

    /**
     * Builds a match expression marked as a reusable matcher.
     */
    public IAST matcherExpression(IAST comparator, List<MatchBranch> branches, IAST otherwiseResult) {
        return matchExpression(comparator, branches, otherwiseResult, true);
    }

    private IAST matchExpression(IAST comparator, List<MatchBranch> branches, IAST otherwiseResult,
                                 boolean reusableMatcher) {
        IAST node = node((byte) 101);
        node.value = requireNode(comparator, "Match comparator");
        if (reusableMatcher) {
            node.id = "matcher";
        }
        List<IAST> branchNodes = new ArrayList<>();
        if (branches != null) {
            for (MatchBranch branch : branches) {
                if (branch == null) {
                    throw new IllegalArgumentException("Match branch cannot be null.");
                }
                // Match branch nodes have no type byte: the key is in left and the result in
                // middle.
                IAST branchNode = new IAST();
                branchNode.left = branch.key;
                branchNode.middle = branch.result;
                branchNodes.add(branchNode);
            }
        }
        node.left = link(branchNodes);
        if (otherwiseResult != null) {
            // The fallback result uses the same type 22 node as an else branch.
            node.middle = node((byte) 22);
            node.middle.left = otherwiseResult;
        }
        return node;
    }

    public IAST tryStatement(IAST tryBody, String catchIdentifier, IAST catchBody) {
        IAST node = node((byte) 75);
        node.left = tryBody;
        node.middle = catchBody;
        // The catch identifier is stored unchecked as the node value, and may be null.
        node.value = catchIdentifier;
        return node;
    }

    /** Creates a while loop. */
    public IAST whileLoop(IAST condition, IAST body) {
        IAST node = node((byte) 30);
        node.value = requireNode(condition, "While condition");
        node.left = body;
        return node;
    }

    /** Creates a do-while loop. */
    public IAST doWhileLoop(IAST body, IAST condition) {
        IAST node = node((byte) 52);
        node.left = body;
        node.value = requireNode(condition, "Do-while condition");
        return node;
    }

    /** Creates an until loop. */
    public IAST untilLoop(IAST condition, IAST body) {
        IAST node = node((byte) 31);
        node.left = body;
        node.value = requireNode(condition, "Until condition");
        return node;
    }

    /**
     * Creates a traditional for loop from existing statement and expression
     * nodes.
     */
    public IAST forLoop(IAST initialiser, IAST condition, IAST increment, IAST bodyContainer) {
        IAST control = new IAST();
        control.left = requireNode(initialiser, "For initialiser");
        // Loop control holds the initialiser in left and the increment in value; the condition is
        // the loop node's own value.
        control.value = requireNode(increment, "For increment");
        IAST node = node((byte) 32);
        node.value = requireNode(condition, "For condition");
        node.left = bodyContainer;
        node.middle = control;
        return node;
    }

    /** Creates a finite or infinite repeat loop. */
    public IAST repeatTimes(int count, IAST body) {
        IAST node = node((byte) -34);
        // The count is stored as given and not validated; repeatForever passes -1.
        node.value = count;
        node.left = body;
        return node;
    }

    public IAST repeatForever(IAST body) {
        return repeatTimes(-1, body);
    }

    /**
     * Creates a numeric ascending for-to loop.
     */
    public IAST forToLoop(IAST initialiser, IAST limit, IAST bodyContainer) {
        IAST control = new IAST();
        control.left = requireNode(initialiser, "For-to initialiser");
        // The for-to control step is fixed at 1, so the loop always ascends by one.
        control.value = 1;
        IAST to = node((byte) 97);
        to.value = requireNode(limit, "For-to limit");
        IAST node = node((byte) 33);
        node.value = to;
        node.left = bodyContainer;
        node.middle = control;
        return node;
    }

    public IAST iterationVariable(String name) {
        IAST node = node((byte) 4);
        // Iteration variables keep the name in value rather than id, unlike variable().
        node.value = requireName(name, "Iteration variable name");
        return node;
    }

    public IAST iterationPair(String firstName, String secondName) {
        IAST node = node((byte) 11);
        node.left = iterationVariable(firstName);
        node.middle = iterationVariable(secondName);
        return node;
    }

    /**
     * Creates an each or for-each loop from lighter operands. A
     * <code>null</code> binding is replaced by an empty node.
     */
    public IAST eachLoop(IAST collection, IAST binding, IAST bodyContainer,
                               String breakName, IAST breakValue) {
        IAST control = new IAST();
        control.left = requireNode(collection, "Each iterable");
        // A null binding is replaced by an empty typeless node, so the interpreter always finds a
        // middle node.
        control.middle = binding == null ? new IAST() : binding;
        IAST node = node((byte) 61);
        node.left = control;
        node.middle = bodyContainer;
        // The break condition is only attached when a name is given; it then also needs a break
        // value.
        if (breakName != null) {
            IAST condition = new IAST();
            condition.id = requireName(breakName, "Each break variable");
            condition.value = requireNode(breakValue, "Each break value");
            node.value = condition;
        }
        return node;
    }

    /**
     * Creates a zero-based integer repeat loop using an isolated hidden
     * counter.
     */
    public IAST repeatLoop(IAST count, IAST body) {
        IAST countExpression = requireNode(count, "Repeat count");
        // The counter gives each hidden repeat counter a name unique within this builder instance,
        // so nested or sibling repeat loops never share one.
        String counterName = "__zpe_repeat_" + (syntheticVariableCounter++);
        // An empty root node heads the body, so the body sits at root.next as it does in a program
        // root.
        IAST bodyRoot = new IAST();
        bodyRoot.next = body;
        IAST metadata = new IAST();
        metadata.left = assign(counterName, integer(0L));
        IAST limit = node((byte) 97);
        // The same count expression is used in both the limit and the guard condition below, so it
        // is evaluated by both.
        limit.value = expression(countExpression);
        IAST loop = node((byte) 33);
        loop.left = bodyRoot;
        loop.middle = metadata;
        loop.value = limit;
        // Negative counts skip the loop entirely; the loop counts up from 0 under a for-to node.
        return ifStatement(greaterThanOrEqual(countExpression, integer(0L)), loop);
    }

    /** Creates a for-every iteration. */
    public IAST forEveryLoop(String loopVariable, IAST iterable, IAST bodyContainer) {
        IAST variable = node((byte) 4);
        variable.value = requireName(loopVariable, "Iteration variable");
        IAST control = new IAST();
        control.left = requireNode(iterable, "Iterable expression");
        control.middle = variable;
        IAST loop = node((byte) 61);
        loop.left = control;
        loop.middle = bodyContainer;
        return loop;
    }

    public IAST returnValue(IAST value) {
        IAST node = node((byte) 84);
        node.left = value;
        return node;
    }

    public IAST returnValues(IAST... values) {
        IAST node = node((byte) 84);
        node.left = arguments(values);
        return node;
    }

    public IAST breakStatement() {
        return node((byte) 85);
    }

    public Parameter parameter(String name) {
        // Type 118 with no object type is the untyped form and is emitted as a bare variable in
        // the parameter chain.
        return new Parameter(name, (byte) 118, null, null);
    }

    public Parameter parameter(String name, byte type) {
        return new Parameter(name, type, null, null);
    }

    public Parameter parameter(String name, byte type, String objectType) {
        return new Parameter(name, type, objectType, null);
    }

    public Parameter optionalParameter(String name, byte type, IAST defaultValue) {
        return new Parameter(name, type, null, requireNode(defaultValue, "Default value"));
    }

    /**
     * Creates a function declaration with the default scope.
     *
     * @param functionName declared function name.
     * @param parameters declared parameters.
     * @param returnType return type metadata.
     * @param functionBody compiled function body.
     * @return validated function declaration.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST function(String functionName, List<Parameter> parameters, byte[] returnType,
                               IAST functionBody) {
        return function(functionName, parameters, returnType, functionBody, (byte) 0);
    }

    /**
     * Creates a function declaration with an explicit scope.
     *
     * @param functionName declared function name.
     * @param parameters declared parameters.
     * @param returnType declared return-value types.
     * @param functionBody compiled function body.
     *
     * @return validated function declaration shell
     * @param scope scope.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST function(String functionName, List<Parameter> parameters, byte[] returnType,
                               IAST functionBody, byte scope) {
        return functionDefinition((byte) 12, functionName,
                parameterNodes(parameters), returnType, functionBody, scope, null);
    }

    /**
     * Creates a declared function node of the given function node type.
     *
     * <p>Only the function node types 12, 112 and -22 are accepted.</p>
     *
     * @param functionType function node type.
     * @param functionName declared function name.
     *
     * @param parameters declared parameters.
     * @param returnType return type metadata.
     * @param functionBody compiled function body.
     * @return validated function declaration.
     * @throws IllegalArgumentException when a required child is invalid
     */
    public IAST functionDefinition(byte functionType, String functionName, IAST parameters,
                                         byte[] returnType, IAST functionBody, byte scope,
                                         IAST annotations) {
        if (functionType != 12
                && functionType != 112
                && functionType != -22) {
            throw new IllegalArgumentException("Invalid function node type: " + functionType);
        }
        IAST node = node(functionType);
        // A null name becomes an empty string, which matcherFunction relies on for anonymous
        // functions.
        node.id = functionName == null ? "" : functionName;
        node.scope = validateScope(scope);
        node.left = functionBody;
        node.middle = annotations;
        node.value = parameters;
        node.returnTypes = returnType == null ? null : returnType.clone();
        return node;
    }

    /**
     * Records a compiler-owned source range on an existing IAST.
     *
     * @param node compiled node to modify.
     * @param start significant start offset in the accepted program.
     * @param end significant end offset in the accepted program.
     *
     * @return source-annotated node supplied by <code>node</code>
     * @throws IllegalArgumentException when a supplied argument is invalid
     */
    public IAST at(IAST node, int start, int end) {
        // Offsets must be non-negative and ordered; start equal to end is allowed, for an empty
        // range.
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("Source range must satisfy 0 <= start <= end.");
        }
        node = requireNode(node, "Source node");
        node.programStart = start;
        node.programEnd = end;
        return node;
    }

    /**
     * Adds a diagnostic label to a compiler-produced node.
     */
    public IAST labelled(IAST node, String label) {
        node = requireNode(node, "Labelled node");
        node.label = requireName(label, "Label");
        return node;
    }

    /**
     * Converts compiler parameter requests into the parameter chain consumed
     * by IAST. Optional parameters are represented with an assignment.
     */
    private IAST parameterNodes(List<Parameter> parameters) {
        // No parameters gives a null chain rather than an empty node.
        if (parameters == null || parameters.isEmpty()) {
            return null;
        }
        List<IAST> nodes = new ArrayList<>();
        for (Parameter parameter : parameters) {
            if (parameter == null) {
                throw new IllegalArgumentException("Function parameter cannot be null.");
            }
            IAST variable = variable(parameter.name);
            if (parameter.defaultValue != null) {
                // A parameter with a default value becomes a scope-0 assignment whose declared
                // type carries the parameter type; that takes precedence over the untyped
                // shortcut.
                nodes.add(assignment((byte) 16, variable,
                        declaredType(parameter.type, parameter.objectType),
                        parameter.defaultValue, (byte) 0));
            } else if (parameter.type == 118 && parameter.objectType == null) {
                nodes.add(variable);
            } else {
                IAST typed = node((byte) -13);
                typed.left = variable;
                typed.middle = declaredType(parameter.type, parameter.objectType);
                // The declared-type node is retyped to the parameter type byte itself, unlike a
                // declaration's descriptor, which stays type 62 with the type as its value.
                typed.middle.type = parameter.type;
                nodes.add(typed);
            }
        }
        return link(nodes);
    }

    private IAST assignment(byte assignmentType, IAST target, IAST typeNode, IAST value,
                                  byte scope) {
        IAST node = node(assignmentType);
        node.scope = validateScope(scope);
        node.left = typeNode;
        node.middle = requireNode(target, "Assignment target");
        node.value = requireNode(value, "Assigned value");
        return node;
    }

    private IAST arguments(IAST... values) {
        if (values == null || values.length == 0) {
            return null;
        }
        return link(Arrays.asList(values));
    }

    /**
     * A named type-descriptor alias prepared by the compiler.
     */
    public static final class TypeAlias {
        private final String name;
        private final IAST declaredType;

        private TypeAlias(String name, IAST declaredType) {
            this.name = name;
            this.declaredType = declaredType;
        }

        public String getName() {
            return name;
        }

        public IAST getDeclaredType() {
            // Each getter call returns a fresh copy, so callers cannot change the stored
            // descriptor.
            return IAST.copy(declaredType);
        }
    }

    /**
     * Typed literal value branch for {@link #whenStatement(String, List, IAST)}.
     */
    public static final class WhenBranch {
        private final Object value;
        private final IAST body;

        private WhenBranch(Object value, IAST body) {
            if (value == null) {
                throw new IllegalArgumentException("When-branch value cannot be null.");
            }
            this.value = value;
            this.body = body;
        }
    }

    /**
     * Captures one else-if alternative in declaration order.
     */
    public static final class ElseIfBranch {
        private final IAST condition;
        private final IAST body;

        private ElseIfBranch(IAST condition, IAST body) {
            this.condition = requireNode(condition, "Else-if condition");
            this.body = body;
        }
    }

    /**
     * Branch key/result pair for {@link #matchExpression(IAST, List, IAST)}.
     */
    public static final class MatchBranch {
        private final IAST key;
        private final IAST result;

        private MatchBranch(IAST key, IAST result) {
            this.key = requireNode(key, "Match key");
            this.result = requireNode(result, "Match result");
        }
    }

    /**
     * Immutable description of one property in an object/schema literal.
     */
    public static final class ObjectProperty {
        private final String name;
        private final IAST value;

        private ObjectProperty(String name, IAST value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Immutable description of one field in a lighter-tree record declaration.
     */
    public static final class RecordField {
        private final String name;
        private final byte type;
        private final IAST defaultValue;

        private RecordField(String name, byte type, IAST defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Immutable description of a function parameter accepted by the assembly.
     *
     * <p>A type of 118 with no object type represents an untyped parameter.
     * Supply a {@link #defaultValue} for an optional parameter.</p>
     */
    public static final class Parameter {
        private final String name;
        private final byte type;
        private final String objectType;
        private final IAST defaultValue;

        private Parameter(String name, byte type, String objectType, IAST defaultValue) {
            this.name = requireName(name, "Parameter name");
            this.type = type;
            this.objectType = objectType;
            this.defaultValue = defaultValue;
        }
    }

}
