package solnotra.zpe.transpilers;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;

import java.util.List;
import java.util.Set;

/**
 * Translates compiled YASS into a Python 3 program.
 *
 * <p>YASS lists become Python lists, maps become dicts walked in the order of the interpreter's
 * Java HashMap (by the bucket of each key's Java hash, then by insertion) or, for an ordered map,
 * in insertion order, structures and records become classes whose fields live in the zpe_fields
 * dict of the ZpeObject base class, and functions become functions named fn_NAME. A function that
 * assigns a global declares it global. Each transpile call works on a fresh instance, so no state
 * carries over.</p>
 */
public class ZPEPythonTranspiler extends ScriptTranspiler implements ZPESyntaxTranspiler {

    private static final Set<String> RESERVED = Set.of("False", "None", "True", "and", "as", "assert",
            "async", "await", "break", "class", "continue", "def", "del", "elif", "else", "except",
            "finally", "for", "from", "global", "if", "import", "in", "is", "lambda", "nonlocal", "not",
            "or", "pass", "raise", "return", "try", "while", "with", "yield", "self", "super", "object",
            "print", "len", "list", "dict", "str", "int", "float", "bool", "type", "isinstance", "callable",
            "getattr", "repr", "abs", "min", "max", "sum", "enumerate", "zip", "all", "any", "chr", "ord",
            "range", "math", "random", "sys", "time", "Exception", "ValueError");

    @Override
    public String getFileExtension() {
        return "py";
    }

    @Override
    public String getLanguageName() {
        return "Python";
    }

    @Override
    public String transpile(final IAST code, final String applicationName) {
        return new ZPEPythonTranspiler().translate(code, applicationName);
    }

    @Override
    public String transpilerName() {
        return "ZenPython";
    }

    @Override
    protected String transpilerLabel() {
        return transpilerName();
    }

    @Override
    protected String comment(final String text) {
        return "# " + text;
    }

    @Override
    protected Set<String> reservedWords() {
        return RESERVED;
    }

    @Override
    protected String nullLiteral() {
        return "None";
    }

    @Override
    protected String booleanLiteral(final boolean value) {
        return value ? "True" : "False";
    }

    @Override
    protected String stringLiteral(final String value) {
        return doubleQuoted(value);
    }

    @Override
    protected String and(final String left, final String right) {
        return left + " and " + right;
    }

    @Override
    protected String or(final String left, final String right) {
        return left + " or " + right;
    }

    @Override
    protected String not(final String value) {
        return "not " + value;
    }

    @Override
    protected String conditional(final String condition, final String whenTrue, final String whenFalse) {
        return "(" + whenTrue + " if " + condition + " else " + whenFalse + ")";
    }

    @Override
    protected String assignment(final String variable, final String value) {
        return "(" + variable + " := " + value + ")";
    }

    @Override
    protected String lambda(final List<String> parameters, final String body) {
        return "(lambda " + String.join("=None, ", parameters) + (parameters.isEmpty() ? "" : "=None")
                + ": " + body + ")";
    }

    @Override
    protected String self() {
        return "self";
    }

    @Override
    protected String superCall(final String method, final List<String> arguments) {
        return "super()." + method + "(" + String.join(", ", arguments) + ")";
    }

    @Override
    protected String terminator() {
        return "";
    }

    @Override
    protected String blockOpener() {
        return ":";
    }

    @Override
    protected String blockCloser() {
        return null;
    }

    @Override
    protected String ifHeader(final String condition) {
        return "if " + condition;
    }

    @Override
    protected String elseIfHeader(final String condition) {
        return "elif " + condition;
    }

    @Override
    protected String elseHeader() {
        return "else";
    }

    @Override
    protected String whileHeader(final String condition) {
        return "while " + condition;
    }

    @Override
    protected String forEachHeader(final String item, final String items) {
        return "for " + item + " in " + items;
    }

    @Override
    protected String tryHeader() {
        return "try";
    }

    @Override
    protected String catchHeader(final String exception) {
        return "except Exception as " + exception;
    }

    @Override
    protected String rethrow(final String exception) {
        return "raise";
    }

    @Override
    protected String emptyStatement() {
        return "pass";
    }

    @Override
    protected void declareGlobals(final Set<String> assigned, final Set<String> read) {
        if (!assigned.isEmpty()) {
            line("global " + String.join(", ", assigned));
        }
    }

    @Override
    protected String functionHeader(final String symbol, final List<String> parameters, final String variadic,
                                    final String owner, final boolean isStatic) {
        final StringBuilder header = new StringBuilder(isStatic ? "@staticmethod\n" + indentText() : "")
                .append("def ").append(owner == null ? "fn_" : "").append(symbol).append('(');
        if (owner != null && !isStatic) {
            header.append("self");
        }
        for (String parameter : parameters) {
            header.append(header.charAt(header.length() - 1) == '(' ? "" : ", ").append(parameter).append("=None");
        }
        if (variadic != null) {
            header.append(header.charAt(header.length() - 1) == '(' ? "" : ", ").append('*').append(variadic);
        }
        return header.append(')').toString();
    }

    @Override
    protected String variadicList(final String name) {
        return name + " = list(" + name + ")";
    }

    @Override
    protected String classHeader(final String name, final String parent) {
        return "class " + name + "(" + (parent == null ? "ZpeObject" : parent) + ")";
    }

    @Override
    protected String shapeDeclaration(final String record, final String members) {
        return "zpe_shape = [" + record + ", " + members + "]";
    }

    @Override
    protected String fieldInitializerHeader() {
        return "def zpe_init(self)";
    }

    @Override
    protected String parentInitializer() {
        return "super().zpe_init()";
    }

    @Override
    protected String runtimeSource() {
        return RUNTIME;
    }

    private static final String RUNTIME = """
            import decimal
            import math
            import random
            import struct
            import sys
            import time


            class ZpeError(Exception):
                def __init__(self, value):
                    super().__init__(zpe_str(value))
                    self.value = value


            class ZpeMap(dict):
                capacity = 16
                ordered = False


            class ZpeObject:
                def __init__(self):
                    self.zpe_fields = {}

                def zpe_init(self):
                    return None


            def zpe_uncaught(kind, error, trace):
                print(zpe_str(error.value) if isinstance(error, ZpeError) else str(error), file=sys.stderr)


            sys.excepthook = zpe_uncaught
            sys.setrecursionlimit(10000)


            def zpe_fail(message):
                raise ZpeError(message)


            def zpe_is_number(v):
                return isinstance(v, (int, float)) and not isinstance(v, bool)


            def zpe_str(v):
                if v is None:
                    return "null"
                if isinstance(v, bool):
                    return "true" if v else "false"
                if isinstance(v, int):
                    return str(v)
                if isinstance(v, float):
                    if math.isnan(v):
                        return "NaN"
                    if math.isinf(v):
                        return "Infinity" if v > 0 else "-Infinity"
                    if v.is_integer() and abs(v) <= 2 ** 63:
                        return str(min(int(v), 2 ** 63 - 1))
                    if 1e-3 <= abs(v) < 1e7:
                        return repr(v)
                    sign, digits, exponent = decimal.Decimal(repr(v)).normalize().as_tuple()
                    text = "".join(str(d) for d in digits)
                    return ("-" if sign else "") + text[0] + "." + (text[1:] or "0") + "E" + str(len(text) - 1 + exponent)
                if isinstance(v, str):
                    return v
                if isinstance(v, list):
                    return "[" + ", ".join(zpe_str(x) for x in v) + "]"
                if isinstance(v, dict):
                    ends = "{}" if getattr(v, "ordered", False) else "[]"
                    return ends[0] + (", ".join(zpe_str(k) + "=>" + zpe_str(v[k]) for k in zpe_map_order(v)) if v else "=>") + ends[1]
                if isinstance(v, ZpeObject):
                    return zpe_object_str(v)
                if callable(v):
                    return "function"
                return str(v)


            def zpe_object_str(o):
                if callable(getattr(o, "_output", None)):
                    return zpe_str(o._output())
                kind = type(o)
                if kind.zpe_shape[0]:
                    return kind.__name__ + "{" + ", ".join(k + " => " + zpe_str(x) for k, x in o.zpe_fields.items()) + "}"
                shown = {}
                for c in reversed(kind.__mro__):
                    for name, visible in c.__dict__.get("zpe_shape", [False, []])[1]:
                        shown.setdefault(name, visible)
                capacity = 16
                while len(shown) > capacity * 0.75:
                    capacity *= 2
                names = sorted(shown, key=lambda n: zpe_bucket(n, capacity))
                return kind.__name__ + " => {" + ", ".join(n for n in names if shown[n]) + "}"


            def zpe_print(*values):
                print(" ".join(zpe_str(v) for v in values))


            def zpe_print_error(v):
                print(zpe_str(v), file=sys.stderr)


            def zpe_truthy(v):
                if v is None:
                    return False
                if isinstance(v, (bool, int, float)):
                    return v != 0
                if isinstance(v, (str, list, dict)):
                    return len(v) > 0
                return True


            def zpe_num(v):
                if isinstance(v, bool):
                    return 1 if v else 0
                if zpe_is_number(v):
                    return v
                if isinstance(v, str):
                    try:
                        return int(v)
                    except ValueError:
                        try:
                            return float(v)
                        except ValueError:
                            return 0
                return 0


            def zpe_add(a, b):
                return float(zpe_num(a)) + float(zpe_num(b))


            def zpe_sub(a, b):
                return float(zpe_num(a)) - float(zpe_num(b))


            def zpe_mul(a, b):
                return float(zpe_num(a)) * float(zpe_num(b))


            def zpe_div(a, b):
                a, b = float(zpe_num(a)), float(zpe_num(b))
                if b == 0:
                    return math.nan if a == 0 else math.copysign(math.inf, a)
                return a / b


            def zpe_fdiv(a, b):
                if float(zpe_num(b)) == 0:
                    zpe_fail("Cannot perform floor division by zero.")
                return math.floor(zpe_div(a, b))


            def zpe_mod(a, b):
                a, b = float(zpe_num(a)), float(zpe_num(b))
                return math.nan if b == 0 else math.fmod(a, b)


            def zpe_pow(a, b):
                try:
                    return math.pow(zpe_num(a), zpe_num(b))
                except (OverflowError, ValueError):
                    return math.nan


            def zpe_neg(v):
                return -float(zpe_num(v))


            def zpe_not(v):
                return not zpe_truthy(v)


            def zpe_eq(a, b):
                if zpe_type(a) != zpe_type(b):
                    return False
                if isinstance(a, list):
                    return len(a) == len(b) and all(zpe_eq(x, y) for x, y in zip(a, b))
                if isinstance(a, dict):
                    return len(a) == len(b) and all(k in b and zpe_eq(v, b[k]) for k, v in a.items())
                if isinstance(a, ZpeObject) or callable(a):
                    return a is b
                return a == b


            def zpe_order(a, b):
                if (zpe_is_number(a) and zpe_is_number(b)) or (isinstance(a, str) and isinstance(b, str)):
                    return -1 if a < b else 1 if a > b else 0
                return None


            def zpe_lt(a, b):
                c = zpe_order(a, b)
                return c is not None and c < 0


            def zpe_le(a, b):
                c = zpe_order(a, b)
                return c is not None and c <= 0


            def zpe_gt(a, b):
                c = zpe_order(a, b)
                return c is not None and c > 0


            def zpe_ge(a, b):
                c = zpe_order(a, b)
                return c is not None and c >= 0


            def zpe_concat(parts):
                return "".join(zpe_str(p) for p in parts)


            def zpe_map(keys, values, ordered=False):
                m = ZpeMap()
                m.ordered = ordered
                for k, v in zip(keys, values):
                    zpe_map_set(m, k, v)
                return m


            def zpe_map_set(m, k, v):
                m[k] = v
                if isinstance(m, ZpeMap):
                    while len(m) > m.capacity * 0.75:
                        m.capacity *= 2
                return m


            def zpe_hash(k):
                if isinstance(k, str):
                    h = 0
                    for unit in struct.unpack(">%dH" % (len(k.encode("utf-16-be")) // 2), k.encode("utf-16-be")):
                        h = (h * 31 + unit) & 0xFFFFFFFF
                    return h
                if isinstance(k, bool):
                    return 1231 if k else 1237
                if isinstance(k, int):
                    bits = k & 0xFFFFFFFFFFFFFFFF
                elif isinstance(k, float):
                    bits = struct.unpack(">Q", struct.pack(">d", k))[0]
                else:
                    return 0
                return (bits ^ (bits >> 32)) & 0xFFFFFFFF


            def zpe_bucket(k, capacity):
                h = zpe_hash(k)
                return (h ^ (h >> 16)) & (capacity - 1)


            def zpe_map_order(m):
                if getattr(m, "ordered", False):
                    return list(m)
                capacity = getattr(m, "capacity", 16)
                return sorted(m.keys(), key=lambda k: zpe_bucket(k, capacity))


            def zpe_position(length, index):
                i = int(zpe_num(index))
                return i + length if i < 0 else i


            def zpe_index(t, index):
                if isinstance(t, (list, str)):
                    i = zpe_position(len(t), index)
                    return t[i] if 0 <= i < len(t) else None
                if isinstance(t, dict):
                    return t.get(index)
                return zpe_fail("indexing requires a list, map or string")


            def zpe_set_index(t, index, v):
                if isinstance(t, dict):
                    return zpe_map_set(t, index, v)
                if not isinstance(t, list):
                    return zpe_fail("indexed assignment requires a list or map")
                i = zpe_position(len(t), index)
                if i < 0:
                    return None
                while len(t) <= i:
                    t.append(None)
                t[i] = v
                return t


            def zpe_unset_index(t, index):
                if isinstance(t, dict):
                    t.pop(index, None)
                    return t
                return zpe_list_remove_element(t, index)


            def zpe_len(v):
                if v is None:
                    return 0
                if isinstance(v, (list, str, dict)):
                    return len(v)
                return len(zpe_str(v))


            def zpe_items(v):
                if v is None:
                    return []
                if isinstance(v, dict):
                    return [(k, v[k], k) for k in zpe_map_order(v)]
                if isinstance(v, (list, str)):
                    return [(i, x, x) for i, x in enumerate(v)]
                return zpe_fail("each needs a list, map or string")


            def zpe_destructure(v, count):
                items = zpe_items(v)
                if len(items) < count:
                    zpe_fail("not enough values for deconstructuring assignment")
                return [zpe_map([item[0]], [item[1]]) if isinstance(v, dict) else item[1] for item in items]


            def zpe_get_field(o, name):
                if not isinstance(o, ZpeObject):
                    return zpe_fail("field receiver is not an object")
                return o.zpe_fields.get(name)


            def zpe_set_field(o, name, v):
                if not isinstance(o, ZpeObject):
                    return zpe_fail("field receiver is not an object")
                o.zpe_fields[name] = v
                return v


            def zpe_call_method(o, name, args):
                if isinstance(o, ZpeObject):
                    method = getattr(o, name, None)
                    if callable(method):
                        return method(*args)
                    if callable(o.zpe_fields.get(name)):
                        return o.zpe_fields[name](*args)
                elif name in ("size", "length"):
                    return zpe_len(o)
                elif name == "clear":
                    return zpe_clear(o)
                elif name in ("put", "append"):
                    return zpe_put(o, args)
                elif name == "get":
                    return zpe_index(o, args[0])
                return zpe_fail("method " + name + " is undefined")


            def zpe_new(kind, args):
                o = kind()
                o.zpe_init()
                if callable(getattr(o, "_construct", None)):
                    o._construct(*args)
                return o


            def zpe_new_record(kind, args):
                o = kind()
                o.zpe_init()
                for key, value in zip(list(o.zpe_fields), args):
                    o.zpe_fields[key] = value
                return o


            def zpe_is_type(v, kind):
                return isinstance(v, kind)


            def zpe_type(v):
                if v is None:
                    return "NULL"
                if isinstance(v, bool):
                    return "BOOLEAN"
                if zpe_is_number(v):
                    return "NUMBER"
                if isinstance(v, str):
                    return "STRING"
                if isinstance(v, list):
                    return "LIST"
                if isinstance(v, dict):
                    return "MAP"
                if isinstance(v, ZpeObject):
                    return "OBJECT"
                return "FUNCTION" if callable(v) else "OBJECT"


            def zpe_cast(v, kind):
                return zpe_str(v) if kind == 119 else zpe_num(v) if kind == 120 else zpe_truthy(v) if kind == 121 else v


            def zpe_check(v, kind, nominal, parameter, owner):
                expected = ["STRING", "NUMBER", "BOOLEAN", "LIST", "MAP", "FUNCTION", "OBJECT"][kind - 119]
                if zpe_type(v) == expected and (nominal is None or isinstance(v, nominal)):
                    return None
                print("Incorrect type passed for parameter " + parameter + " in function " + owner, file=sys.stderr)
                sys.exit(2)


            def zpe_call(f, args):
                return f(*args) if callable(f) else zpe_fail("value is not callable")


            def zpe_caught(e):
                return e.value if isinstance(e, ZpeError) else str(e)


            def zpe_throw(v):
                raise ZpeError(v)


            def zpe_assert(c, source, line):
                if not zpe_truthy(c):
                    print("Assertion failed on line " + str(line) + ": " + source, file=sys.stderr)
                    sys.exit(1)


            def zpe_put(t, args):
                if isinstance(t, list) and len(args) == 1:
                    t.append(args[0])
                    return t
                if isinstance(t, dict) and len(args) == 2:
                    return zpe_map_set(t, args[0], args[1])
                return zpe_fail("put expects one list value or a map key and value")


            def zpe_clear(t):
                if isinstance(t, (list, dict)):
                    t.clear()
                return t


            def zpe_coalesce(v, fallback):
                return fallback if v is None else v


            def zpe_empty(v):
                return not zpe_truthy(v)


            def zpe_is_set(v):
                return v is not None


            def zpe_when(v, text):
                return zpe_str(v) == text


            def zpe_to_continues(v, limit, up):
                return zpe_num(v) < limit if up else zpe_num(v) > limit


            def zpe_to_next(v, up):
                return float(zpe_num(v)) + (1 if up else -1)


            def zpe_floor(v):
                return math.floor(zpe_num(v))


            def zpe_ceiling(v):
                return math.ceil(zpe_num(v))


            def zpe_square_root(v):
                return math.sqrt(zpe_num(v))


            def zpe_absolute_value(v):
                return abs(zpe_num(v))


            def zpe_time():
                return int(time.time() * 1000)


            def zpe_Math_random_number(a, b):
                low, high = sorted((int(zpe_num(a)), int(zpe_num(b))))
                return random.randint(low, high)


            def zpe_Math_limit_number(v, low, high):
                n, lo, hi = zpe_num(v), zpe_num(low), zpe_num(high)
                return v if lo > hi else lo if n < lo else hi if n > hi else n


            def zpe_math_stat(kind, args):
                values = [zpe_num(x) for x in (args[0] if len(args) == 1 and isinstance(args[0], list) else args)]
                if not values:
                    return None
                mean = sum(values) / len(values)
                if kind == "minimum":
                    return min(values)
                if kind == "maximum":
                    return max(values)
                if kind == "range":
                    return max(values) - min(values)
                if kind == "mean":
                    return mean
                return math.sqrt(sum((x - mean) * (x - mean) for x in values) / len(values))


            def zpe_list_add_element(l, v):
                if not isinstance(l, list):
                    return zpe_fail("list_add_element requires a list")
                l.append(v)
                return l


            def zpe_list_set_at_index(l, i, v):
                return zpe_set_index(l, i, v) if isinstance(l, list) else zpe_fail("list_set_at_index requires a list")


            def zpe_list_swap_elements(l, a, b):
                i, j = int(zpe_num(a)), int(zpe_num(b))
                if not isinstance(l, list) or i < 0 or j < 0 or i >= len(l) or j >= len(l):
                    return None
                l[i], l[j] = l[j], l[i]
                return l


            def zpe_list_contains(l, v):
                return isinstance(l, list) and any(zpe_eq(x, v) for x in l)


            def zpe_list_get_index_of(l, v):
                if isinstance(l, list):
                    for i, x in enumerate(l):
                        if zpe_eq(x, v):
                            return i
                return -1


            def zpe_list_count_occurrences(l, v):
                return sum(1 for x in l if zpe_eq(x, v)) if isinstance(l, list) else 0


            def zpe_list_insert_at_index(l, index, v):
                if not isinstance(l, list):
                    return None
                l.insert(min(max(zpe_position(len(l), index), 0), len(l)), v)
                return l


            def zpe_list_reverse(l):
                if not isinstance(l, list):
                    return None
                l.reverse()
                return l


            def zpe_list_join(l, d):
                return zpe_str(d).join(zpe_str(x) for x in l) if isinstance(l, list) else ""


            def zpe_list_remove_element(l, index):
                if not isinstance(l, list):
                    return None
                i = zpe_position(len(l), index)
                if 0 <= i < len(l):
                    del l[i]
                return l


            def zpe_list_slice(l, start, end):
                if not isinstance(l, list):
                    return []
                s = max(zpe_position(len(l), start), 0)
                e = min(len(l) if end is None else zpe_position(len(l), end), len(l))
                return l[s:e] if s < e else []


            def zpe_string_compare(a, b, insensitive):
                x, y = zpe_str(a), zpe_str(b)
                if zpe_truthy(insensitive):
                    x, y = x.lower(), y.lower()
                return -1 if x < y else 1 if x > y else 0


            def zpe_map_get_keys(m):
                return zpe_map_order(m) if isinstance(m, dict) else []


            def zpe_map_remove(m, k):
                if not isinstance(m, dict):
                    return None
                m.pop(k, None)
                return m


            def zpe_map_contains(m, k):
                return isinstance(m, dict) and k in m


            def zpe_string_contains(s, t):
                return zpe_str(t) in zpe_str(s)


            def zpe_string_starts_with(s, t):
                return zpe_str(s).startswith(zpe_str(t))


            def zpe_string_ends_with(s, t):
                return zpe_str(s).endswith(zpe_str(t))


            def zpe_string_get_substring(s, start, end):
                text = zpe_str(s)
                a = max(zpe_position(len(text), start), 0)
                b = min(zpe_position(len(text), end), len(text))
                return text[a:b] if b > a else ""


            def zpe_string_split(s, d):
                text, separator = zpe_str(s), zpe_str(d)
                return list(text) if separator == "" else text.split(separator)


            def zpe_string_to_lowercase(s):
                return zpe_str(s).lower()


            def zpe_string_to_uppercase(s):
                return zpe_str(s).upper()


            def zpe_character_to_integer(s):
                text = zpe_str(s)
                return ord(text[0]) if text else 0


            def zpe_integer_to_character(v):
                return chr(int(zpe_num(v)) & 255)


            def zpe_max_integer():
                return 9223372036854775807


            def zpe_factorial(v):
                return math.factorial(max(int(zpe_num(v)), 0))


            def zpe_value(v):
                try:
                    float(v)
                    return zpe_num(v) if isinstance(v, str) else v
                except (TypeError, ValueError):
                    return v
            """;
}
