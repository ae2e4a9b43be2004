package solnotra.zpe.transpilers;

import solnotra.zpe.core.IAST;

/**
 * Builds IAST trees in the shapes of YASS_SPEC.md section B for the transpiler tests, and the
 * sample program every target language must run.
 */
final class YassTrees {

    /**
     * What the sample program prints.
     */
    static final String SAMPLE_OUTPUT = String.join("\n",
            "6", "2", "4", "[3, 1, 2, 10]", "a=1", "b=2", "0 1 1 2 3", "Counter(8) 8",
            "HELLO WORLD [Hello, World] 11", "2.5 3 true", "done 3", "");

    private YassTrees() {
    }

    static IAST n(final int type, final String id, final Object value) {
        final IAST node = new IAST();
        node.type = (byte) type;
        node.id = id;
        node.value = value;
        return node;
    }

    /**
     * Links the nodes through next and returns the first.
     */
    static IAST chain(final IAST... nodes) {
        for (int i = 0; i + 1 < nodes.length; i++) {
            nodes[i].next = nodes[i + 1];
        }
        return nodes.length == 0 ? null : nodes[0];
    }

    static IAST num(final Number value) {
        return n(value instanceof Double ? 6 : 5, "", value);
    }

    static IAST str(final String value) {
        return n(8, "", value);
    }

    static IAST var(final String name) {
        return n(4, name, null);
    }

    static IAST wrap(final IAST value) {
        return n(-9, "", value);
    }

    static IAST assign(final IAST target, final IAST value) {
        final IAST node = n(16, "", wrap(value));
        node.middle = target;
        return node;
    }

    static IAST call(final String id, final IAST... arguments) {
        final IAST[] wrapped = new IAST[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            wrapped[i] = wrap(arguments[i]);
        }
        return n(3, id, chain(wrapped));
    }

    static IAST print(final IAST... arguments) {
        final IAST node = n(127, "", null);
        node.left = call("", arguments).value instanceof IAST first ? first : null;
        return node;
    }

    /**
     * An operator: comparisons keep the right operand in middle, the others in next.
     */
    static IAST op(final int type, final IAST left, final IAST right) {
        final IAST node = n(type, "", null);
        node.left = left;
        if (type >= 34 && type <= 41) {
            node.middle = right;
        } else {
            node.next = right;
        }
        return node;
    }

    static IAST ret(final IAST value) {
        final IAST node = n(84, "", null);
        node.left = wrap(value);
        return node;
    }

    static IAST function(final int type, final String name, final IAST parameters, final IAST... body) {
        final IAST node = n(type, name, parameters);
        node.left = chain(body);
        return node;
    }

    static IAST block(final int type, final IAST condition, final IAST... body) {
        final IAST node = n(type, "", wrap(condition));
        node.left = chain(body);
        return node;
    }

    /**
     * $owner-&gt;member, where member is a field (4) or a method call (3).
     */
    static IAST arrow(final IAST owner, final IAST member) {
        final IAST node = n(66, "", member);
        node.middle = owner;
        return node;
    }

    static IAST self() {
        return n(70, "this", null);
    }

    /**
     * A program with a Counter structure, a recursive function and a main function that uses
     * lists, maps, strings and each, for-to and while loops; it prints {@link #SAMPLE_OUTPUT}.
     */
    static IAST sampleProgram() {
        final IAST counter = n(64, "Counter", chain(
                assign(var("$count"), num(0)),
                function(12, "_construct", var("$start"),
                        assign(arrow(self(), var("count")), var("$start"))),
                function(12, "add", var("$n"),
                        assign(arrow(self(), var("count")), op(55, arrow(self(), var("count")), var("$n"))),
                        ret(arrow(self(), var("count")))),
                function(12, "_output", null,
                        ret(op(77, str("Counter("), op(77, arrow(self(), var("count")), str(")")))))));
        counter.left = new IAST();
        final IAST fib = function(12, "fib", var("$n"),
                block(21, op(37, var("$n"), num(2)), ret(var("$n"))),
                ret(op(55, call("fib", op(57, var("$n"), num(1))), call("fib", op(57, var("$n"), num(2))))));
        final IAST each = n(61, "", null);
        each.left = n(-1, "", null);
        each.left.left = wrap(var("$list"));
        each.left.middle = n(4, "", "$v");
        each.middle = print(op(56, var("$v"), num(2)));
        final IAST mapEach = n(61, "", null);
        mapEach.left = n(-1, "", null);
        mapEach.left.left = wrap(var("$m"));
        mapEach.left.middle = n(11, "", null);
        mapEach.left.middle.left = n(4, "", "$k");
        mapEach.left.middle.middle = n(4, "", "$v");
        mapEach.middle = print(op(77, var("$k"), op(77, str("="), var("$v"))));
        final IAST forTo = n(33, "", n(97, "", wrap(num(5))));
        forTo.middle = n(-1, "", 1);
        forTo.middle.left = assign(var("$i"), num(0));
        forTo.left = n(-1, "", null);
        forTo.left.next = call("list_add_element", var("$fibs"), call("fib", var("$i")));
        final IAST increment = n(44, "", null);
        increment.left = var("$i");
        final IAST count = n(95, "", null);
        count.left = var("$s");
        final IAST main = function(12, "main", null,
                assign(var("$list"), n(10, "", chain(wrap(num(3)), wrap(num(1)), wrap(num(2))))),
                each,
                call("list_add_element", var("$list"), num(10)),
                print(var("$list")),
                assign(var("$m"), n(11, "", chain(wrap(str("a")), wrap(num(1)), wrap(str("b")), wrap(num(2))))),
                mapEach,
                assign(var("$fibs"), n(10, "", null)),
                forTo,
                print(call("list_join", var("$fibs"), str(" "))),
                assign(var("$c"), n(65, "Counter", chain(n(-6, "", null), wrap(num(5))))),
                print(var("$c"), arrow(var("$c"), call("add", num(3)))),
                assign(var("$s"), str("Hello World")),
                print(call("string_to_uppercase", var("$s")), call("string_split", var("$s"), str(" ")), count),
                print(op(58, num(10), num(4)), op(59, num(7), op(55, num(2), num(2))),
                        op(42, op(36, num(3), num(2)), op(34, str("x"), str("x")))),
                assign(var("$i"), num(0)),
                block(30, op(37, var("$i"), num(3)), increment),
                print(str("done"), var("$i")),
                ret(num(0)));
        return chain(counter, fib, main);
    }
}
