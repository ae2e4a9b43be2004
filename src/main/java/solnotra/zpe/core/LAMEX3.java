/*
 * Evaluates IAST expression trees for the runtime: arithmetic chains, comparisons and and/or
 * logic, string concatenation, indexing, templates, and trailing ternary or fallback operators.
 * The public evaluateExpressions entry first tries a stack evaluation of a precompiled numeric
 * token list held beside a -9 node. If that is absent or unsuitable, it builds an EvalContext for
 * the current function and dispatches on node types. Arithmetic walks a linked chain of operator
 * nodes through evaluateMath and evaluateTighter, using a precedence table so that tighter
 * operators, and powers grouped from the right, are applied first. Nodes whose subtrees contain
 * none of a fixed set of node types have their results memoised in the per-call context, and other
 * nodes are handed back to the runtime or the current function.
 */
package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.UnacceptableTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.IdentityHashMap;

/**
 * Evaluates logical, arithmetic and concatenation expressions.
 */
class LAMEX3 {

    /**
     * The runtime that owns this evaluator; it supplies the current function and evaluates any
     * node this class does not handle itself.
     */
    private final ZPERuntimeEnvironment zx;
    public static String VERSION = "X3";

    public LAMEX3(ZPERuntimeEnvironment runtime) {
        zx = runtime;
    }

    /**
     * Per-function evaluation state. This keeps mutable caches out of the shared evaluator instance.
     */
    private static final class EvalContext {

        /**
         * The function whose variables are read and which traverses branch nodes; it is fixed for
         * the lifetime of one context.
         */
        private final ZPEFunction fn;
        /**
         * Results of pure nodes, keyed by node identity rather than equals, so two equal-looking
         * nodes at different places are cached separately. Null results are stored too, which is
         * why lookups also check containsKey.
         */
        private final IdentityHashMap<IAST, ZPEType> cache = new IdentityHashMap<>();
        /**
         * Memoised purity of each visited node, filled by isPureNode so each subtree is classified
         * once per context.
         */
        private final IdentityHashMap<IAST, Boolean> pureCache = new IdentityHashMap<>();

        private EvalContext(ZPEFunction fn) {
            this.fn = fn;
        }
    }

    /**
     * These are the seven operator codes that evaluateCompiledOperator and eval handle; a compiled
     * token or chain node with any other type is not treated as arithmetic.
     */
    private static boolean isMathsOperator(int type) {
        return type == 55 || type == 57 || type == 56 || type == 58
                || type == -27 || type == 59 || type == 60;
    }

    private static boolean isValue(int type) {
        return type == 57 || type == -4 || (type >= 4 && type <= 8);
    }

    /**
     * Codes 34 to 41 plus the instance check -26 and the subtype checks 94 and -30, all of which
     * evaluateComparison handles.
     */
    private static boolean isComparison(int type) {
        return (type >= 34 && type <= 41) || type == -26 || type == 94
                || type == -30;
    }

    private static boolean isLogicalJoin(int type) {
        return type == 42 || type == 43;
    }

    private static boolean isValueAssignSymbol(int type) {
        return type >= 44 && type <= 47;
    }

    /**
     * A bracket node (type 18) counts as logical when its innermost node is a join or a
     * comparison; innerValue is -1 when the caller has no bracket to look inside.
     */
    private boolean isLogical(byte type, byte innerValue) {
        return isLogicalJoin(type) || isComparison(type)
                || (type == 18 && (isLogicalJoin(innerValue) || isComparison(innerValue)));
    }

    /**
     * Removes bracket wrappers around a node.
     */
    private IAST unwrapBrackets(IAST node) {
        // Loops so that nested brackets such as ((x)) reduce to x in one call; the result is the
        // first non-bracket node, a bracket whose value is not a node, or null.
        while (node != null && node.type == 18 && node.value instanceof IAST) {
            node = (IAST) node.value;
        }
        return node;
    }

    /**
     * Determines whether a node can be safely cached.
     */
    private boolean isPureNode(IAST node, EvalContext ctx) {
        // A null child has no effects, so it counts as pure and lets parents with missing children
        // stay cacheable.
        if (node == null) {
            return true;
        }
        Boolean cached = ctx.pureCache.get(node);
        if (cached != null) {
            return cached;
        }
        // Storing the result means later checks of this node, or of any parent that reaches it,
        // are answered from pureCache.
        boolean pure = calculatePureNode(node, ctx);
        ctx.pureCache.put(node, pure);
        return pure;
    }

    private boolean calculatePureNode(IAST node, EvalContext ctx) {
        // Nodes of these types are never cached; 44 to 47 are the types modifyValue applies, which
        // write the variable back.
        switch (node.type) {
            case 3:
            case 12:
            case 44:
            case 45:
            case 46:
            case 47:
            case 66:
            case 67:
            case 88:
                return false;
            default:
                break;
        }
        // A -9 node whose middle child holds a compiled token list carries that list beside the
        // tree, so its middle is not walked when judging purity.
        boolean ignoreMiddleSidecar = node.type == -9 && node.middle != null
                && node.middle.value instanceof YASSCompiler.CompiledExpression;
        // A node is pure only if every present child and a node-valued value are pure, so one
        // impure leaf anywhere makes every ancestor uncacheable.
        return (node.left == null || isPureNode(node.left, ctx))
                && (ignoreMiddleSidecar || node.middle == null || isPureNode(node.middle, ctx))
                && (node.next == null || isPureNode(node.next, ctx))
                && (!(node.value instanceof IAST) || isPureNode((IAST) node.value, ctx));
    }

    /**
     * Always evaluates afresh through the runtime; callers use it where caching is not wanted or
     * is decided elsewhere.
     */
    private ZPEType evalExpr(IAST expr, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        return zx.evaluateExpression(expr, ctx.fn);
    }

    private ZPEType evalExprCached(IAST expr, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (expr == null) {
            return null;
        }
        // Purity is checked before the lookup so that impure nodes are neither read from nor
        // written to the cache and are evaluated every time.
        boolean pure = isPureNode(expr, ctx);
        if (pure) {
            ZPEType cached = ctx.cache.get(expr);
            // The containsKey test lets a cached null count as a hit, so a pure node that
            // evaluated to null is not run again.
            if (cached != null || ctx.cache.containsKey(expr)) {
                return cached;
            }
        }
        ZPEType value = zx.evaluateExpression(expr, ctx.fn);
        if (pure) {
            ctx.cache.put(expr, value);
        }
        return value;
    }

    /**
     * Delegates to the runtime's node evaluator without passing the current function and without
     * caching.
     */
    private ZPEType evalNode(IAST expr) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        return zx.evaluateNode(expr);
    }

    /**
     * Hands the node to the current function to be walked, rather than evaluated as an expression;
     * ternary and fallback branches that are not plain values take this path.
     */
    private ZPEType traverse(IAST expr, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        return ctx.fn.traverse(expr);
    }

    private ZPEType applyPostExpressionOperators(IAST expr, ZPEType value, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // Trailing operators hang off the left child of the evaluated expression: a type 73 left
        // child selects a ternary and a type 96 left child supplies a fallback; any other left
        // child leaves the value untouched.
        if (expr.left != null) {
            if (expr.left.type == 73) {
                return evaluateTernary(expr, value, ctx);
            } else if (expr.left.type == 96) {
                return evaluateAltValue(expr, value, ctx);
            }
        }
        return value;
    }

    private ZPEType evaluateTernary(IAST expr, ZPEType value, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // The true branch sits in left.left and the false branch in left.middle; only the chosen
        // branch is evaluated, so effects in the other branch never happen.
        IAST trueBranch = expr.left.left;
        IAST falseBranch = expr.left.middle;
        if (ZPEHelperFunctions.ToBoolean(value)) {
            return evaluateBranch(trueBranch, ctx);
        } else {
            return evaluateBranch(falseBranch, ctx);
        }
    }

    private ZPEType evaluateAltValue(IAST expr, ZPEType value, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // The fallback in left.left is evaluated only when the value is Java null or Undefined; a
        // false or zero value is returned as it is.
        if (value == null || value instanceof Undefined) {
            return evaluateBranch(expr.left.left, ctx);
        }
        return value;
    }

    private ZPEType evaluateBranch(IAST expr, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (expr == null) {
            return null;
        }
        // Value-type nodes are read through the cache, while any other node is traversed by the
        // function.
        if (isValue(expr.type)) {
            return evalExprCached(expr, ctx);
        }
        return traverse(expr, ctx);
    }

    /**
     * Wraps plain Java literals in runtime types; any other object, including null, gives null,
     * which callers treat as having no value.
     */
    private ZPEType evaluateLiteralObject(Object value) {
        if (value instanceof Number) {
            return new ZPENumber((Number) value);
        } else if (value instanceof Boolean) {
            return new ZPEBoolean((Boolean) value);
        } else if (value instanceof String) {
            return new ZPEString((String) value);
        }
        return null;
    }

    public ZPEType evaluateExpressions(IAST expr) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        YASSCompiler.CompiledExpression compiled = getCompiledExpression(expr);
        // The stack path is used only for a token list marked numericOnly and not booleanOnly. A
        // null result from it means the tokens were unsuitable, and the tree walk below runs
        // instead.
        if (compiled != null && compiled.numericOnly && !compiled.booleanOnly) {
            ZPENumber result = evaluateCompiledNumeric(compiled, zx.getCurrentFunction());
            if (result != null) {
                // The fast path builds no EvalContext; post-expression operators get a fresh one
                // only if there are any.
                return applyCompiledPostExpressionOperators(expr, result);
            }
        }
        // A new context per call keeps caches from leaking between evaluations, so nothing cached
        // here outlives this expression.
        EvalContext ctx = new EvalContext(zx.getCurrentFunction());
        return evaluateExpressions(expr, ctx);
    }

    private YASSCompiler.CompiledExpression getCompiledExpression(IAST expr) {
        // The compiled list is looked for only on -9 nodes, in the value of their middle child;
        // any other shape yields null and the tree is walked.
        if (expr != null && expr.type == -9 && expr.middle != null) {
            Object value = expr.middle.value;
            return value instanceof YASSCompiler.CompiledExpression
                    ? (YASSCompiler.CompiledExpression) value
                    : null;
        }
        return null;
    }

    private ZPEType applyCompiledPostExpressionOperators(IAST expr, ZPEType value)
            throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // With no left child there is no trailing operator, so the value is returned without
        // allocating a context.
        if (expr.left == null) {
            return value;
        }
        EvalContext ctx = new EvalContext(zx.getCurrentFunction());
        return applyPostExpressionOperators(expr, value, ctx);
    }

    /**
     * Evaluates a compiled numeric expression on a stack. Returns null when the
     * tokens cannot be evaluated this way.
     */
    private ZPENumber evaluateCompiledNumeric(YASSCompiler.CompiledExpression compiled, ZPEFunction function)
            throws ZPERuntimeException {
        // Tokens are in postfix order: kind 1 pushes a literal, kind 2 pushes a variable, and kind
        // 3 pops two values and pushes the result. Each token pushes at most one value, so an
        // array of tokenCount entries cannot overflow. For tokens 3, 4, 55 the stack goes [3], [3,
        // 4], [7].
        int tokenCount = compiled.tokens.size();
        if (tokenCount == 0) {
            return null;
        }
        double[] stack = new double[tokenCount];
        int stackSize = 0;
        for (YASSCompiler.ExpressionToken token : compiled.tokens) {
            switch (token.kind) {
                case 1:
                    stack[stackSize++] = numericValue(token.value);
                    break;
                case 2:
                    // A variable token without a name cannot be resolved, so the whole fast path
                    // gives up and returns null.
                    if (token.id == null || token.id.isEmpty()) {
                        return null;
                    }
                    if (token.value instanceof Long) {
                        // A Long value is a precomputed slot. A non-negative slot passes its low
                        // 32 bits and then its high 32 bits to getCompiledLocalValue, so slot
                        // 0x0000000200000005 passes 5 and 2.
                        long compiledSlot = (Long) token.value;
                        if (compiledSlot >= 0) {
                            stack[stackSize++] = numericValue(function.getCompiledLocalValue(
                                    (int) compiledSlot,
                                    (int) (compiledSlot >>> 32),
                                    token.id));
                            break;
                        }
                        // A negative slot encodes a parameter index as -slot - 1, so -1 reads
                        // parameter 0 and -3 reads parameter 2.
                        stack[stackSize++] = numericValue(function.getParameterValue((int) (-compiledSlot - 1)));
                        break;
                    }
                    // Without a slot, the variable is looked up by name.
                    stack[stackSize++] = numericValue(function.getVariable(token.id));
                    break;
                case 3:
                    // An operator with fewer than two operands, or with a type outside
                    // isMathsOperator, aborts the fast path rather than producing a partial
                    // result.
                    if (stackSize < 2 || !isMathsOperator(token.type)) {
                        return null;
                    }
                    // The right operand was pushed last, so it is popped first; tokens 8, 2, 57
                    // compute 8 - 2 = 6, not 2 - 8.
                    double right = stack[--stackSize];
                    double left = stack[--stackSize];
                    stack[stackSize++] = evaluateCompiledOperator(token.type, left, right);
                    break;
                default:
                    return null;
            }
        }
        // A well-formed expression leaves exactly one value. Any other count, such as two literals
        // with no operator, returns null and the tree walk is used.
        return stackSize == 1 ? new ZPENumber(stack[0]) : null;
    }

    private double numericValue(Object value) {
        // Uses the same rules as toNumber: missing or Undefined gives 0, booleans give 1 or 0, and
        // anything else is parsed from its string form.
        if (value == null || value instanceof Undefined) {
            return 0;
        }
        if (value instanceof ZPENumber) {
            return ((ZPENumber) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof ZPEBoolean) {
            return ZPEHelperFunctions.ToBoolean(value) ? 1 : 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return HelperFunctions.stringToDouble(value.toString());
    }

    /**
     * Same arithmetic as eval but on raw doubles. Plain division by zero follows Java double rules
     * and gives an infinity or NaN, while floor division throws.
     */
    private double evaluateCompiledOperator(byte type, double left, double right) {
        switch (type) {
            case 55:
                return left + right;
            case 57:
                return left - right;
            case 56:
                return left * right;
            case 58:
                return left / right;
            case -27:
                return floorDivide(left, right);
            case 59:
                return left % right;
            case 60:
                return Math.pow(left, right);
            default:
                return Double.NaN;
        }
    }

    private ZPEType evaluateExpressions(IAST expr, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (expr == null) {
            return null;
        }

        // Holds the type of the innermost node inside a bracket so isLogical can recognise
        // bracketed comparisons; it stays -1 for non-bracket expressions.
        byte innerValue = -1;

        // The node types in this switch are handled whole and return at once, skipping the
        // post-expression operators applied further down.
        switch (expr.type) {
            case -16:
                return ZPEFunction.evaluateTemplate(ctx.fn, expr);

            case 4:
            case 87:
                return evalExprCached(expr, ctx);

            case 3:
                return evalNode(expr);

            case 88: {
                IAST leftNode = expr.left;
                IAST indexNode = (IAST)expr.value;
                // The indexed value is always re-evaluated, while the index itself may come from
                // the cache when it is pure.
                ZPEType value = evalExpr(leftNode, ctx);
                ZPEType index = evalExprCached(indexNode, ctx);
                try {
                    return ZPERuntimeEnvironment.getIndex(value, index);
                } catch (UnacceptableTypeException e) {
                    // A type error from indexing is reported as a warning, and the expression
                    // evaluates to null rather than throwing.
                    ZPE.printWarning(e.getMessage(), e.getMessage(), e.getStackTrace());
                }
                return null;
            }

            case 66:
            case 67:
            case 71:
                return evalExpr(expr, ctx);

            case 83: {
                // Builds an anonymous function whose single parameter is named by expr.id and
                // whose body is expr.value, then runs it at once and returns its result.
                ZPEFunction f = new ZPEFunction(zx);
                f.isAnAnonymousFunction = true;
                f.parameterNames.add(expr.id);
                f.code = (IAST) expr.value;
                return f.run();
            }

            case 70:
                return ctx.fn.getParent();

            case 95:
                return new ZPENumber(zx.countAction(expr));
            default:
                break;
        }

        // Past the switch, expr.value holds the expression proper. With no value the result is
        // null, but trailing operators still run, so a fallback can replace it.
        if (expr.value == null) {
            return applyPostExpressionOperators(expr, null, ctx);
        }

        // A non-node value is a literal and is wrapped directly.
        if (!(expr.value instanceof IAST)) {
            return applyPostExpressionOperators(expr, evaluateLiteralObject(expr.value), ctx);
        }

        // Brackets around the value are removed first, so every test below looks at the innermost
        // node.
        IAST valueNode = unwrapBrackets((IAST) expr.value);
        if (expr.type == 18 && valueNode != null) {
            innerValue = valueNode.type;
        }

        if (valueNode == null) {
            return applyPostExpressionOperators(expr, null, ctx);
        }

        if (valueNode.type == 67 || valueNode.type == 12) {
            return applyPostExpressionOperators(expr, evalExpr(valueNode, ctx), ctx);
        }

        // A value node without a left operand is a single term, so it goes through the cached
        // evaluator rather than the operator paths.
        if (valueNode.left == null) {
            ZPEType output = evalExprCached(valueNode, ctx);
            return applyPostExpressionOperators(expr, output, ctx);
        }

        ZPEType result;
        // Multi-part values are routed by their own type: 77 concatenates to a string, logical
        // nodes give a boolean, arithmetic operators give a number, and anything else is evaluated
        // by the runtime.
        if (valueNode.type == 77) {
            result = new ZPEString(evaluateConcatenation(valueNode, ctx));
        } else if (isLogical(valueNode.type, innerValue)) {
            result = new ZPEBoolean(evaluateLogic(valueNode, ctx));
        } else if (isMathsOperator(valueNode.type)) {
            result = evaluateMathematics(valueNode, ctx);
        } else {
            result = evalExprCached(valueNode, ctx);
        }
        return applyPostExpressionOperators(expr, result, ctx);
    }

    public String evaluateConcatenation(IAST node, EvalContext ctx)
            throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // Only the left and next children are joined, in that order.
        StringBuilder output = new StringBuilder();
        appendConcatenationString(output, node.left, ctx);
        appendConcatenationString(output, node.next, ctx);
        return output.toString();
    }

    private void appendConcatenationString(StringBuilder output, IAST node, EvalContext ctx)
            throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (node == null) {
            return;
        }
        // A node that already holds a string is appended without evaluation; other nodes are
        // evaluated and appended in string form, and a null result adds nothing.
        if (node.value instanceof ZPEString) {
            output.append(node.value);
            return;
        }
        ZPEType value = evalExpr(node, ctx);
        if (value != null) {
            output.append(value);
        }
    }

    /**
     * Loose equality treats identical references, or two Undefined values, as equal. Null or
     * Undefined never equals anything else. Numbers are compared with compareTo rather than
     * equals, and all other values fall back to equals.
     */
    public boolean evaluateEquality(ZPEType v1, ZPEType v2) {
        if (v1 == v2) {
            return true;
        }
        if (v1 == null || v2 == null) {
            return false;
        }
        if (v1 instanceof Undefined) {
            return v2 instanceof Undefined;
        }
        if (v2 instanceof Undefined) {
            return false;
        }
        if (v1 instanceof ZPENumber && v2 instanceof ZPENumber) {
            return ((ZPENumber) v1).compareTo((ZPENumber) v2) == 0;
        }
        return v1.equals(v2);
    }

    /**
     * Strict equality also requires both values to have the same runtime class, so values of
     * different types are unequal whatever equals would say.
     */
    private boolean evaluateExactEquality(ZPEType v1, ZPEType v2) {
        if (v1 == v2) {
            return true;
        }
        if (v1 == null || v2 == null) {
            return false;
        }
        if (v1.getClass() != v2.getClass()) {
            return false;
        }
        return v1.equals(v2);
    }

    /**
     * Takes a logical boolean expression and evaluates it.
     *
     * @param node the root node for the logical expression
     * @return true or false on whether the expression is true
     */
    public boolean evaluateLogic(IAST node, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // Brackets are removed first so that a bracketed comparison or join is dispatched by its
        // own type.
        node = unwrapBrackets(node);
        if (node == null) {
            return false;
        }
        // A type 7 node is converted from its stored value without evaluation.
        if (node.type == 7) {
            return ZPEHelperFunctions.ToBoolean(node.value);
        }
        if (isComparison(node.type)) {
            return evaluateComparison(node, ctx);
        }

        if (node.type == 42) {
            return evaluateLogicalAnd(node, ctx);
        } else if (node.type == 43) {
            return evaluateLogicalOr(node, ctx);
        }

        // Anything that is not a comparison or a join is evaluated by the runtime and converted to
        // a boolean.
        Object value = evalNode(node);
        return ZPEHelperFunctions.ToBoolean(value);
    }

    private boolean evaluateComparison(IAST node, EvalContext ctx)
            throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST leftNode = node.left;
        // The left side is first tried as a leaf value and is evaluated fully only when that
        // yields null.
        ZPEType leftValue = getSimpleValue(leftNode, ctx);
        if (leftValue == null) {
            leftValue = getLogicValue(leftNode, ctx);
        }

        if (node.type == -26) {
            // Instance checks need only the left value; anything that is not an object gives
            // false.
            return leftValue instanceof ZPEObject && ((ZPEObject) leftValue).isInstanceOf(node.id);
        }

        if (node.type == 94 || node.type == -30) {
            // The type name comes from an object's id, or from the id of a type 3 left node when
            // the value is not an object. Code 94 excludes the type itself, so a value of type A
            // passes -30 for A but not 94.
            String actualType = leftValue instanceof ZPEObject
                    ? ((ZPEObject) leftValue).getId()
                    : (leftNode != null && leftNode.type == 3 ? leftNode.id : null);
            if (actualType == null) {
                return false;
            }
            if (node.type == 94) {
                return zx.isNominalSubtype(actualType, node.id) && !actualType.equals(node.id);
            }
            return zx.isNominalSubtype(actualType, node.id);
        }

        // The right side is evaluated only for the comparisons that need it, after the checks
        // above have returned.
        IAST rightNode = node.middle;
        ZPEType rightValue = getSimpleValue(rightNode, ctx);
        if (rightValue == null) {
            rightValue = getLogicValue(rightNode, ctx);
        }
        // A value that is also a Java Number is rewrapped as a ZPENumber so that the number
        // branches below apply.
        leftValue = normaliseLogicValue(leftValue);
        rightValue = normaliseLogicValue(rightValue);

        if (node.type == 40) {
            return evaluateExactEquality(leftValue, rightValue);
        }
        if (node.type == 41) {
            return !evaluateExactEquality(leftValue, rightValue);
        }
        if (node.type == 34 || node.type == 35) {
            boolean equal = evaluateEquality(leftValue, rightValue);
            return node.type == 34 ? equal : !equal;
        }
        // Ordering needs both sides to be numbers or both to be strings; mixed or other types
        // compare as false for every ordering code.
        if (leftValue instanceof ZPENumber && rightValue instanceof ZPENumber) {
            return compareNumbers(node.type, (ZPENumber) leftValue, (ZPENumber) rightValue);
        }
        if (leftValue instanceof ZPEString && rightValue instanceof ZPEString) {
            return compareStrings(node.type, (ZPEString) leftValue, (ZPEString) rightValue);
        }
        return false;
    }

    private ZPEType normaliseLogicValue(ZPEType value) {
        if (value instanceof Number) {
            return new ZPENumber((Number) value);
        }
        return value;
    }

    private boolean compareNumbers(byte type, ZPENumber left, ZPENumber right) {
        // Maps the sign of compareTo to 36 as greater, 37 as less, 38 as greater-or-equal and 39
        // as less-or-equal; any other code gives false.
        int comparison = left.compareTo(right);
        switch (type) {
            case 36:
                return comparison > 0;
            case 37:
                return comparison < 0;
            case 38:
                return comparison >= 0;
            case 39:
                return comparison <= 0;
            default:
                return false;
        }
    }

    private boolean compareStrings(byte type, ZPEString left, ZPEString right) {
        // Strings are ordered by compareNumerically, with the same mapping of codes to outcomes as
        // compareNumbers.
        int comparison = left.compareNumerically(right);
        switch (type) {
            case 36:
                return comparison > 0;
            case 37:
                return comparison < 0;
            case 38:
                return comparison >= 0;
            case 39:
                return comparison <= 0;
            default:
                return false;
        }
    }

    private boolean evaluateLogicalAnd(IAST node, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        boolean left = evaluateLogic(node.left, ctx);
        // The right side is evaluated only when the left is true, so its effects are skipped once
        // the result is already false.
        if (!left) {
            return false;
        }
        return evaluateLogic(node.next, ctx);
    }

    private boolean evaluateLogicalOr(IAST node, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        boolean left = evaluateLogic(node.left, ctx);
        // Short-circuits on a true left side, leaving the right side unevaluated.
        if (left) {
            return true;
        }
        return evaluateLogic(node.next, ctx);
    }

    private ZPEType getLogicValue(IAST node, EvalContext ctx)
            throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // Resolution goes leaf value first, then arithmetic, then the cache for pure nodes, and
        // only then an uncached runtime evaluation.
        node = unwrapBrackets(node);
        if (node == null) {
            return null;
        }
        ZPEType simpleValue = getSimpleValue(node, ctx);
        if (simpleValue != null) {
            return simpleValue;
        }
        if (isMathsOperator(node.type)) {
            return evaluateMathematics(node, ctx);
        }
        if (isPureNode(node, ctx)) {
            return evalExprCached(node, ctx);
        }
        return evalNode(node);
    }

    private ZPENumber evaluateMathematics(IAST node, EvalContext ctx)
            throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // Leaf values skip the chain walk and are converted directly.
        ZPEType simpleValue = getSimpleValue(node, ctx);
        if (simpleValue != null) {
            return toNumber(simpleValue);
        }

        boolean pure = node != null && isPureNode(node, ctx);
        if (pure) {
            ZPEType cached = ctx.cache.get(node);
            // A cached result that is not a number, such as one stored by evalExprCached, is
            // ignored, and the chain is recomputed.
            if (cached instanceof ZPENumber) {
                return (ZPENumber) cached;
            }
        }
        // The first operand is the node's left child; a node without one is its own operand.
        IAST startNode = node.left != null ? node.left : node;
        ZPENumber start = getSingleValue(startNode, ctx);
        ZPENumber result = evaluateMath(node, start, ctx);
        if (pure) {
            ctx.cache.put(node, result);
        }
        return result;
    }

    private ZPENumber evaluateMath(IAST node, ZPENumber left, EvalContext ctx)
            throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (node.type == 18) {
            IAST inner = unwrapBrackets(node);
            return inner == null ? new ZPENumber(0) : evaluateMath(inner, new ZPENumber(0), ctx);
        }
        // The chain is linked through next. Each node holds its left operand in left and the
        // operator to its right in type, and the last node is a bare operand. The parameter left
        // is the value accumulated so far.
        IAST nextNode = node.next;

        // With no further node there is nothing left to apply.
        if (nextNode == null) {
            return left;
        }

        // When the current operator binds at least as tightly as the next, it is applied now and
        // the walk continues from the next node; for 6 - 2 + 1 this computes 6 - 2 = 4 and then
        // continues from the + node with 4.
        if (hasPrecedence(node.type, nextNode.type)) {
            ZPENumber right;
            // The right operand is the whole next node if that node ends the chain, otherwise its
            // left operand.
            if (nextNode.next == null) {
                right = getSingleValue(nextNode, ctx);
            } else {
                right = getSingleValue(nextNode.left, ctx);
            }
            ZPENumber result = eval(node.type, left, right);
            if (nextNode.left == null) {
                return result;
            }
            return evaluateMath(nextNode, result, ctx);
        }

        // A bracketed right operand is evaluated as a separate chain and then combined, and the
        // result is returned here without walking past the bracket.
        if (nextNode.type == 18) {
            IAST bracketExpr = unwrapBrackets(nextNode);
            if (bracketExpr == null) {
                return eval(node.type, left, new ZPENumber(0));
            }
            IAST bracketStartNode = bracketExpr.left != null ? bracketExpr.left : bracketExpr;
            ZPENumber bracketValue = evaluateMath(bracketExpr, getSingleValue(bracketStartNode, ctx), ctx);
            return eval(node.type, left, bracketValue);
        }

        // Otherwise the operators that bind more tightly are evaluated first and become the right
        // operand, and the rest of the chain continues from where they stop.
        IAST[] stop = new IAST[1];
        ZPENumber right = evaluateTighter(node.type, nextNode, getSingleValue(nextNode.left, ctx), stop, ctx);
        ZPENumber result = eval(node.type, left, right);
        // The walk resumes from the node where evaluateTighter stopped, carrying the combined
        // result, unless that node ends the chain.
        return stop[0].next == null ? result : evaluateMath(stop[0], result, ctx);
    }

    private ZPENumber evaluateTighter(byte operator, IAST node, ZPENumber left, IAST[] stop, EvalContext ctx)
            throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // Applies the operators from node onwards that bind more tightly than operator, and
        // records the node where it stopped.
        ZPENumber value = left;
        // Operators keep being applied while they bind more tightly than operator, stopping at the
        // chain end or at a bracket node. For 2 + 3 * 4 this applies 3 * 4 = 12 and stops at the
        // last node, so the caller gives 2 + 12 = 14.
        while (node.next != null && node.type != 18 && !hasPrecedence(operator, node.type)) {
            IAST nextNode = node.next;
            ZPENumber right = getSingleValue(nextNode.next == null ? nextNode : nextNode.left, ctx);
            IAST after = nextNode;
            // If the following operator binds tighter still, it is resolved first by recursion,
            // and the walk resumes where that call stopped. For 1 + 2 * 3 ^ 2, the step for *
            // recurses to get 3 ^ 2 = 9 and then applies 2 * 9 = 18.
            if (nextNode.next != null && !hasPrecedence(node.type, nextNode.type)) {
                right = evaluateTighter(node.type, nextNode, right, stop, ctx);
                after = stop[0];
            }
            value = eval(node.type, value, right);
            node = after;
        }
        // This is written on every return, so the caller can always read the stopping node,
        // including when the loop ran zero times.
        stop[0] = node;
        return value;
    }

    private ZPENumber eval(byte type, ZPENumber left, ZPENumber right) {
        switch (type) {
            case 55: {
                return new ZPENumber(left.doubleValue() + right.doubleValue());
            }
            case 57: {
                return new ZPENumber(left.doubleValue() - right.doubleValue());
            }
            case 56: {
                return new ZPENumber(left.doubleValue() * right.doubleValue());
            }
            case 58: {
                return new ZPENumber(left.doubleValue() / right.doubleValue());
            }
            case -27: {
                return new ZPENumber(floorDivide(left.doubleValue(), right.doubleValue()));
            }
            case 59: {
                return new ZPENumber(left.doubleValue() % right.doubleValue());
            }
            case 60: {
                return new ZPENumber(Math.pow(left.doubleValue(), right.doubleValue()));
            }
        }

        // Unknown operator codes give NaN rather than throwing.
        return new ZPENumber(Double.NaN);
    }

    private double floorDivide(double left, double right) {
        // Only floor division checks for a zero divisor; -7 floor-divided by 2 gives floor(-3.5) =
        // -4.
        if (right == 0) {
            throw new ZPERuntimeException("Cannot perform floor division by zero.");
        }
        return Math.floor(left / right);
    }

    private int precedence(byte operator) {
        // Ranks operators: 55 and 57 at 1; 56, -27, 58 and 59 at 2; and 60 at 3. Anything else
        // ranks 0.
        switch (operator) {
            case 55:
            case 57:
                return 1;
            case 56:
            case -27:
            case 58:
            case 59:
                return 2;
            case 60:
                return 3;
            default:
                return 0;
        }
    }

    private boolean hasPrecedence(byte currentOperator, byte nextOperator) {
        // A bracketed next term never counts as binding looser, so evaluateMath takes its bracket
        // path instead.
        if (nextOperator == 18) {
            return false;
        }

        // A following power always counts as binding tighter, which groups powers from the right:
        // 2 ^ 3 ^ 2 evaluates 3 ^ 2 first and gives 512.
        if (nextOperator == 60) {
            return false;
        }

        // Equal ranks give true, which makes operators of the same rank group from left to right.
        return precedence(currentOperator) >= precedence(nextOperator);
    }

    private ZPENumber modifyValue(IAST node, EvalContext ctx) throws ZPERuntimeException {
        // Only number-valued variables can be changed, and anything else throws. For 44 and 46 the
        // variable is replaced by a new number one higher or lower, and the old, unchanged number
        // is returned. For 45 and 47 the same object is changed in place and returned.
        ZPEType value = ctx.fn.getVariable(node.id);
        if (!(value instanceof ZPENumber)) {
            throw new ZPERuntimeException("Cannot modify non-number variable '" + node.id + "'.");
        }
        ZPENumber number = (ZPENumber) value;
        switch (node.type) {
            case 44:
                ctx.fn.setProperty(node.id, new ZPENumber(number.doubleValue() + 1));
                break;
            case 45:
                number.increment(1);
                ctx.fn.setProperty(node.id, number);
                break;
            case 46:
               ctx.fn.setProperty(node.id, new ZPENumber(number.doubleValue() - 1));
                break;
            case 47:
                number.decrement(1);
                ctx.fn.setProperty(node.id, number);
                break;
        }
        return number;
    }

    private ZPENumber toNumber(Object value) {
        // Null becomes 0, booleans become 1 or 0, and any other non-number is parsed from its
        // string form by stringToDouble.
        if (value == null) {
            return new ZPENumber(0);
        }
        if (value instanceof ZPENumber) {
            return (ZPENumber) value;
        }
        if (value instanceof Number) {
            return new ZPENumber((Number) value);
        }
        if (value instanceof ZPEBoolean) {
            return ZPEHelperFunctions.ToBoolean(value) ? new ZPENumber(1) : new ZPENumber(0);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? new ZPENumber(1) : new ZPENumber(0);
        }
        return new ZPENumber(HelperFunctions.stringToDouble(value.toString()));
    }

    private ZPENumber getSingleValue(IAST node, EvalContext ctx)
            throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // A missing operand counts as 0, so a chain with an absent term still yields a number.
        if (node == null) {
            return new ZPENumber(0);
        }
        ZPEType simpleValue = getSimpleValue(node, ctx);
        if (simpleValue != null) {
            return toNumber(simpleValue);
        }

        // Pure nodes reuse a cached number from earlier in this evaluation, while a cached
        // non-number is ignored.
        boolean pure = isPureNode(node, ctx);
        if (pure) {
            ZPEType cached = ctx.cache.get(node);
            if (cached instanceof ZPENumber) {
                return (ZPENumber) cached;
            }
        }

        Object output = null;

        switch (node.type) {
            case -11:
                // A -11 node casts its left child's value to the type code held in its middle
                // child before conversion.
                output = ZPEHelperFunctions.typeCast(evalExprCached(node.left, ctx), node.middle.type);
                break;
            case 18:
                // Brackets return directly and rely on evaluateMathematics for caching rather than
                // the store at the end.
                return evaluateMathematics(unwrapBrackets(node), ctx);
            case 66:
            case 67:
            case 71:
            case 91:
            case 95:
                output = evalExpr(node, ctx);
                break;
            case 3:
                // Type 3 nodes are run through the runtime's evaluateFunction.
                output = zx.evaluateFunction(node);
                break;
            case 4:
            case 87:
                output = ctx.fn.getVariable(node.id);
                break;
            case 88:
                try {
                    IAST leftNode = node.left;
                    IAST indexNode = (IAST)node.value;
                    output = ZPERuntimeEnvironment.getIndex(evalExpr(leftNode, ctx), evalExprCached(indexNode, ctx));
                } catch (UnacceptableTypeException e) {
                    // Unlike the indexing case in evaluateExpressions, a type error here is
                    // printed as an error, and the operand becomes 0 through toNumber.
                    ZPE.printError(e.getMessage());
                }
                break;
            default:
                // Fallbacks are tried in order: a literal on the left child, a variable named by
                // the left child, an assignment on the left child or on the node itself, and
                // finally the node's own value.
                if (node.left != null && node.left.value != null) {
                    output = node.left.value instanceof Number
                            ? new ZPENumber((Number) node.left.value)
                            : node.left.value;
                } else if (node.left != null && node.left.type == 4) {
                    output = ctx.fn.getVariable(node.left.id);
                } else if (node.left != null && isValueAssignSymbol(node.left.type)) {
                    output = modifyValue(node.left, ctx);
                } else if (isValueAssignSymbol(node.type)) {
                    output = modifyValue(node, ctx);
                } else if (node.value != null) {
                    output = node.value;
                }
                break;
        }

        // Whatever was found is converted to a number and, for pure nodes, stored so that later
        // reads in this evaluation reuse it.
        ZPENumber result = toNumber(output);
        if (pure) {
            ctx.cache.put(node, result);
        }
        return result;
    }

    /**
     * Gets a simple value from the node. This only works with values and does
     * not perform more complex operations such as subtraction etc.
     *
     * @param node the node to get the value from
     * @return the value of the node without any mathematics.
     */
    private ZPEType getSimpleValue(IAST node, EvalContext ctx) throws ZPERuntimeException {
        node = unwrapBrackets(node);
        if (node == null) {
            return null;
        }
        if (isMathsOperator(node.type) || isComparison(node.type) || isLogicalJoin(node.type)) {
            return null;
        }

        // Only leaf nodes qualify. A null return, whether from a non-leaf or from a leaf that has
        // no value, makes callers fall through to full evaluation.
        if (node.left == null && node.middle == null && node.next == null) {
            if (node.type == 4 || node.type == 87) {
                return ctx.fn.getVariable(node.id);
            } else if (node.value instanceof ZPEType) {
                return (ZPEType) node.value;
            } else {
                return evaluateLiteralObject(node.value);
            }
        }
        return null;
    }

}
