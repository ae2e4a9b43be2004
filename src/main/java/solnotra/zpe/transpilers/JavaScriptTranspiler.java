package solnotra.zpe.transpilers;

import solnotra.zpe.core.IAST;

import java.util.List;
import java.util.Set;

/**
 * Translates compiled YASS into a JavaScript program for node.
 *
 * <p>YASS lists become arrays, maps become Map objects walked in the order of the interpreter's
 * Java HashMap (by the bucket of each key's Java hash, then by insertion) or, for an ordered map,
 * in insertion order, structures and records become classes whose fields live in the zpe_fields map
 * of the ZpeObject base class, and functions become functions named fn_NAME. The zpe_ helpers at
 * the top of the program carry YASS's meaning of each operation and print values the way the
 * interpreter does.</p>
 */
public class JavaScriptTranspiler extends ScriptTranspiler {

    private static final Set<String> RESERVED = Set.of("await", "break", "case", "catch", "class",
            "const", "continue", "debugger", "default", "delete", "do", "else", "enum", "export",
            "extends", "false", "finally", "for", "function", "if", "implements", "import", "in",
            "instanceof", "interface", "let", "new", "null", "package", "private", "protected", "public",
            "return", "static", "super", "switch", "this", "throw", "true", "try", "typeof", "var",
            "void", "while", "with", "yield", "arguments", "eval", "undefined", "NaN", "Infinity",
            "console", "process", "Math", "Map", "Array", "String", "Number", "Error", "Date", "Object",
            "BigInt", "any", "type");

    /**
     * The program for the IAST.
     *
     * @param code the first top-level statement of a compiled YASS program
     * @param name the name shown in the banner
     * @throws IllegalArgumentException for a construct that cannot be translated
     */
    public String Transpile(final IAST code, final String name) {
        return translate(code, name);
    }

    /**
     * The type annotation written after a parameter, a variable or a parameter list: none in
     * JavaScript.
     */
    protected String annotation() {
        return "";
    }

    @Override
    protected String transpilerLabel() {
        return "ZenJavaScript";
    }

    @Override
    protected Set<String> reservedWords() {
        return RESERVED;
    }

    @Override
    protected String stringLiteral(final String value) {
        return doubleQuoted(value);
    }

    @Override
    protected String lambda(final List<String> parameters, final String body) {
        return "((" + typedParameters(parameters) + ")" + annotation() + " => " + body + ")";
    }

    @Override
    protected String self() {
        return "this";
    }

    @Override
    protected String superCall(final String method, final List<String> arguments) {
        return "super." + method + "(" + String.join(", ", arguments) + ")";
    }

    @Override
    protected String forEachHeader(final String item, final String items) {
        return "for (const " + item + " of " + items + ")";
    }

    @Override
    protected String catchHeader(final String exception) {
        return "catch (" + exception + ")";
    }

    @Override
    protected String temporary(final String name, final String value) {
        return "let " + name + annotation() + " = " + value + ";";
    }

    @Override
    protected void declareVariables(final Set<String> names) {
        if (!names.isEmpty()) {
            final StringBuilder declaration = new StringBuilder("let ");
            for (String name : names) {
                declaration.append(declaration.length() > 4 ? ", " : "").append(name).append(annotation())
                        .append(" = null");
            }
            line(declaration.append(';').toString());
        }
    }

    @Override
    protected String functionHeader(final String symbol, final List<String> parameters, final String variadic,
                                    final String owner, final boolean isStatic) {
        final StringBuilder header = new StringBuilder();
        if (owner == null) {
            header.append("function fn_").append(symbol);
        } else {
            header.append(isStatic ? "static " : "").append(symbol);
        }
        header.append('(');
        boolean first = true;
        for (String parameter : parameters) {
            header.append(first ? "" : ", ").append(parameter).append(annotation()).append(" = null");
            first = false;
        }
        if (variadic != null) {
            header.append(first ? "" : ", ").append("...").append(variadic).append(annotation());
        }
        return header.append(')').append(annotation()).toString();
    }

    @Override
    protected String classHeader(final String name, final String parent) {
        return "class " + name + " extends " + (parent == null ? "ZpeObject" : parent);
    }

    @Override
    protected String shapeDeclaration(final String record, final String members) {
        return "static zpe_shape" + annotation() + " = [" + record + ", " + members + "];";
    }

    @Override
    protected String fieldInitializerHeader() {
        return "zpe_init()" + annotation();
    }

    @Override
    protected String parentInitializer() {
        return "super.zpe_init();";
    }

    private String typedParameters(final List<String> parameters) {
        final StringBuilder out = new StringBuilder();
        for (String parameter : parameters) {
            out.append(out.length() == 0 ? "" : ", ").append(parameter).append(annotation()).append(" = null");
        }
        return out.toString();
    }

    @Override
    protected String runtimeSource() {
        return RUNTIME.replace("$T", annotation());
    }

    /**
     * The helpers; $T marks where TypeScript writes its type annotation.
     */
    private static final String RUNTIME = """
            class ZpeError extends Error {
                value$T;
                constructor(value$T) { super(zpe_str(value)); this.value = value; }
            }
            class ZpeObject {
                zpe_fields$T = new Map();
                zpe_init()$T { return null; }
            }
            process.on("uncaughtException", (e$T) => { console.error(e instanceof ZpeError ? zpe_str(e.value) : String(e && e.message)); process.exit(1); });
            function zpe_fail(message$T)$T { throw new ZpeError(message); }
            function zpe_str(v$T)$T {
                if (v == null) return "null";
                if (typeof v === "number") return zpe_number_str(v);
                if (Array.isArray(v)) return "[" + v.map(zpe_str).join(", ") + "]";
                if (v instanceof Map) {
                    const m$T = v;
                    const parts$T = zpe_map_order(m).map((key$T) => zpe_str(key) + "=>" + zpe_str(m.get(key)));
                    const ends$T = m.zpe_ordered ? "{}" : "[]";
                    return ends[0] + (parts.length ? parts.join(", ") : "=>") + ends[1];
                }
                if (v instanceof ZpeObject) return zpe_object_str(v);
                if (typeof v === "function") return "function";
                return String(v);
            }
            function zpe_number_str(n$T)$T {
                if (isNaN(n)) return "NaN";
                if (!isFinite(n)) return n > 0 ? "Infinity" : "-Infinity";
                if (Number.isInteger(n) && Math.abs(n) <= 2 ** 63) return n === 2 ** 63 ? "9223372036854775807" : String(BigInt(n));
                if (Math.abs(n) >= 1e-3 && Math.abs(n) < 1e7) return String(n);
                const parts$T = n.toExponential().split("e");
                return (parts[0].indexOf(".") < 0 ? parts[0] + ".0" : parts[0]) + "E" + Number(parts[1]);
            }
            function zpe_object_str(o$T)$T {
                if (typeof o._output === "function") return zpe_str(o._output());
                if (o.constructor.zpe_shape[0]) {
                    return o.constructor.name + "{" + Array.from(o.zpe_fields, ([k, x]$T) => k + " => " + zpe_str(x)).join(", ") + "}";
                }
                const shown$T = new Map();
                const chain$T = [];
                for (let c$T = o.constructor; c.zpe_shape; c = Object.getPrototypeOf(c)) chain.unshift(c);
                chain.forEach((c$T) => c.zpe_shape[1].forEach(([n, visible]$T) => { if (!shown.has(n)) shown.set(n, visible); }));
                let capacity$T = 16;
                while (shown.size > capacity * 0.75) capacity *= 2;
                const names$T = Array.from(shown.keys()).sort((a$T, b$T) => zpe_bucket(a, capacity) - zpe_bucket(b, capacity));
                return o.constructor.name + " => {" + names.filter((n$T) => shown.get(n)).join(", ") + "}";
            }
            function zpe_print(...values$T)$T { console.log(values.map(zpe_str).join(" ")); return null; }
            function zpe_print_error(v$T)$T { console.error(zpe_str(v)); return null; }
            function zpe_truthy(v$T)$T {
                if (v == null) return false;
                if (typeof v === "boolean") return v;
                if (typeof v === "number" || typeof v === "bigint") return v != 0;
                if (typeof v === "string" || Array.isArray(v)) return v.length > 0;
                if (v instanceof Map) return v.size > 0;
                return true;
            }
            function zpe_num(v$T)$T {
                if (typeof v === "number") return v;
                if (typeof v === "boolean") return v ? 1 : 0;
                if (typeof v === "bigint") return Number(v);
                if (typeof v === "string" && v.trim() !== "" && !isNaN(Number(v))) return Number(v);
                return 0;
            }
            function zpe_add(a$T, b$T)$T { return zpe_num(a) + zpe_num(b); }
            function zpe_sub(a$T, b$T)$T { return zpe_num(a) - zpe_num(b); }
            function zpe_mul(a$T, b$T)$T { return zpe_num(a) * zpe_num(b); }
            function zpe_div(a$T, b$T)$T { return zpe_num(a) / zpe_num(b); }
            function zpe_fdiv(a$T, b$T)$T { if (zpe_num(b) == 0) zpe_fail("Cannot perform floor division by zero."); return Math.floor(zpe_num(a) / zpe_num(b)); }
            function zpe_mod(a$T, b$T)$T { return zpe_num(a) % zpe_num(b); }
            function zpe_pow(a$T, b$T)$T { return Math.pow(zpe_num(a), zpe_num(b)); }
            function zpe_neg(v$T)$T { return -zpe_num(v); }
            function zpe_not(v$T)$T { return !zpe_truthy(v); }
            function zpe_eq(a$T, b$T)$T {
                if (a == null || b == null) return a == null && b == null;
                if (Array.isArray(a) && Array.isArray(b)) return a.length === b.length && a.every((x$T, i$T) => zpe_eq(x, b[i]));
                if (a instanceof Map && b instanceof Map) return a.size === b.size && [...a.keys()].every((k$T) => b.has(k) && zpe_eq(a.get(k), b.get(k)));
                if (typeof a === "bigint" || typeof b === "bigint") return typeof a !== "string" && typeof b !== "string" && Number(a) === Number(b);
                return a === b;
            }
            function zpe_order(a$T, b$T)$T {
                if (typeof a === "number" && typeof b === "number") return a < b ? -1 : a > b ? 1 : 0;
                if (typeof a === "string" && typeof b === "string") return a < b ? -1 : a > b ? 1 : 0;
                return null;
            }
            function zpe_lt(a$T, b$T)$T { const c$T = zpe_order(a, b); return c !== null && c < 0; }
            function zpe_le(a$T, b$T)$T { const c$T = zpe_order(a, b); return c !== null && c <= 0; }
            function zpe_gt(a$T, b$T)$T { const c$T = zpe_order(a, b); return c !== null && c > 0; }
            function zpe_ge(a$T, b$T)$T { const c$T = zpe_order(a, b); return c !== null && c >= 0; }
            function zpe_concat(parts$T)$T { return parts.map(zpe_str).join(""); }
            function zpe_map(keys$T, values$T, ordered$T = false)$T { const m$T = new Map(); m.zpe_ordered = ordered; keys.forEach((k$T, i$T) => zpe_map_set(m, k, values[i])); return m; }
            function zpe_map_set(m$T, k$T, v$T)$T {
                m.set(k, v);
                m.zpe_capacity = m.zpe_capacity || 16;
                while (m.size > m.zpe_capacity * 0.75) m.zpe_capacity *= 2;
                return m;
            }
            function zpe_hash(k$T)$T {
                if (typeof k === "string") { let h$T = 0; for (let i$T = 0; i < k.length; i++) h = (Math.imul(h, 31) + k.charCodeAt(i)) | 0; return h; }
                if (typeof k === "boolean") return k ? 1231 : 1237;
                if (typeof k === "number" && Number.isInteger(k) && Math.abs(k) < 2 ** 63) {
                    const bits$T = BigInt.asUintN(64, BigInt(k));
                    return Number(BigInt.asIntN(32, bits ^ (bits >> 32n)));
                }
                if (typeof k === "number") { const view$T = new DataView(new ArrayBuffer(8)); view.setFloat64(0, k); return view.getInt32(0) ^ view.getInt32(4); }
                return 0;
            }
            function zpe_bucket(k$T, capacity$T)$T { const h$T = zpe_hash(k); return (h ^ (h >>> 16)) & (capacity - 1); }
            function zpe_map_order(m$T)$T {
                if (m.zpe_ordered) return Array.from(m.keys());
                const capacity$T = m.zpe_capacity || 16;
                return Array.from(m.keys()).sort((a$T, b$T) => zpe_bucket(a, capacity) - zpe_bucket(b, capacity));
            }
            function zpe_position(length$T, index$T)$T { const i$T = Math.trunc(zpe_num(index)); return i < 0 ? i + length : i; }
            function zpe_index(t$T, index$T)$T {
                if (Array.isArray(t) || typeof t === "string") {
                    const i$T = zpe_position(t.length, index);
                    return i >= 0 && i < t.length ? t[i] : null;
                }
                if (t instanceof Map) return t.has(index) ? t.get(index) : null;
                return zpe_fail("indexing requires a list, map or string");
            }
            function zpe_set_index(t$T, index$T, v$T)$T {
                if (t instanceof Map) return zpe_map_set(t, index, v);
                if (!Array.isArray(t)) return zpe_fail("indexed assignment requires a list or map");
                const i$T = zpe_position(t.length, index);
                if (i < 0) return null;
                while (t.length <= i) t.push(null);
                t[i] = v;
                return t;
            }
            function zpe_unset_index(t$T, index$T)$T {
                if (t instanceof Map) { t.delete(index); return t; }
                return zpe_list_remove_element(t, index);
            }
            function zpe_len(v$T)$T {
                if (v == null) return 0;
                if (Array.isArray(v) || typeof v === "string") return v.length;
                if (v instanceof Map) return v.size;
                return zpe_str(v).length;
            }
            function zpe_items(v$T)$T {
                if (v == null) return [];
                if (v instanceof Map) return zpe_map_order(v).map((k$T) => [k, v.get(k), k]);
                if (Array.isArray(v) || typeof v === "string") return Array.from(v, (x$T, i$T) => [i, x, x]);
                return zpe_fail("each needs a list, map or string");
            }
            function zpe_destructure(v$T, count$T)$T {
                const items$T = zpe_items(v);
                if (items.length < count) zpe_fail("not enough values for deconstructuring assignment");
                return items.map((item$T) => v instanceof Map ? zpe_map([item[0]], [item[1]]) : item[1]);
            }
            function zpe_get_field(o$T, name$T)$T {
                if (!(o instanceof ZpeObject)) return zpe_fail("field receiver is not an object");
                return o.zpe_fields.has(name) ? o.zpe_fields.get(name) : null;
            }
            function zpe_set_field(o$T, name$T, v$T)$T {
                if (!(o instanceof ZpeObject)) return zpe_fail("field receiver is not an object");
                o.zpe_fields.set(name, v);
                return v;
            }
            function zpe_call_method(o$T, name$T, args$T)$T {
                const target$T = o;
                if (o instanceof ZpeObject && typeof target[name] === "function") return target[name](...args);
                if (o instanceof ZpeObject && typeof o.zpe_fields.get(name) === "function") return o.zpe_fields.get(name)(...args);
                if (!(o instanceof ZpeObject) && (name === "size" || name === "length")) return zpe_len(o);
                if (!(o instanceof ZpeObject) && name === "clear") return zpe_clear(o);
                if (!(o instanceof ZpeObject) && (name === "put" || name === "append")) return zpe_put(o, args);
                if (!(o instanceof ZpeObject) && name === "get") return zpe_index(o, args[0]);
                return zpe_fail("method " + name + " is undefined");
            }
            function zpe_new(type$T, args$T)$T {
                const o$T = new type();
                o.zpe_init();
                if (typeof o._construct === "function") o._construct(...args);
                return o;
            }
            function zpe_new_record(type$T, args$T)$T {
                const o$T = new type();
                o.zpe_init();
                Array.from(o.zpe_fields.keys()).forEach((k$T, i$T) => { if (i < args.length) o.zpe_fields.set(k, args[i]); });
                return o;
            }
            function zpe_is_type(v$T, type$T)$T { return v instanceof type; }
            function zpe_type(v$T)$T {
                if (v == null) return "NULL";
                if (typeof v === "number" || typeof v === "bigint") return "NUMBER";
                if (typeof v === "string") return "STRING";
                if (typeof v === "boolean") return "BOOLEAN";
                if (Array.isArray(v)) return "LIST";
                if (v instanceof Map) return "MAP";
                if (typeof v === "function") return "FUNCTION";
                return "OBJECT";
            }
            function zpe_cast(v$T, type$T)$T { return type === 119 ? zpe_str(v) : type === 120 ? zpe_num(v) : type === 121 ? zpe_truthy(v) : v; }
            function zpe_check(v$T, type$T, nominal$T, parameter$T, owner$T)$T {
                const kind$T = ["STRING", "NUMBER", "BOOLEAN", "LIST", "MAP", "FUNCTION", "OBJECT"][type - 119];
                if (zpe_type(v) === kind && (nominal === null || v instanceof nominal)) return null;
                console.error("Incorrect type passed for parameter " + parameter + " in function " + owner);
                process.exit(2);
            }
            function zpe_call(f$T, args$T)$T { return typeof f === "function" ? f(...args) : zpe_fail("value is not callable"); }
            function zpe_caught(e$T)$T { return e instanceof ZpeError ? e.value : String(e && e.message); }
            function zpe_throw(v$T)$T { throw new ZpeError(v); }
            function zpe_assert(c$T, source$T, line$T)$T {
                if (zpe_truthy(c)) return null;
                console.error("Assertion failed on line " + line + ": " + source);
                process.exit(1);
            }
            function zpe_put(t$T, args$T)$T {
                if (Array.isArray(t) && args.length === 1) { t.push(args[0]); return t; }
                if (t instanceof Map && args.length === 2) return zpe_map_set(t, args[0], args[1]);
                return zpe_fail("put expects one list value or a map key and value");
            }
            function zpe_clear(t$T)$T { if (Array.isArray(t)) t.length = 0; else if (t instanceof Map) t.clear(); return t; }
            function zpe_coalesce(v$T, fallback$T)$T { return v == null ? fallback : v; }
            function zpe_empty(v$T)$T { return !zpe_truthy(v); }
            function zpe_is_set(v$T)$T { return v != null; }
            function zpe_when(v$T, text$T)$T { return zpe_str(v) === text; }
            function zpe_to_continues(v$T, limit$T, up$T)$T { return up ? zpe_num(v) < limit : zpe_num(v) > limit; }
            function zpe_to_next(v$T, up$T)$T { return zpe_num(v) + (up ? 1 : -1); }
            function zpe_floor(v$T)$T { return Math.floor(zpe_num(v)); }
            function zpe_ceiling(v$T)$T { return Math.ceil(zpe_num(v)); }
            function zpe_square_root(v$T)$T { return Math.sqrt(zpe_num(v)); }
            function zpe_absolute_value(v$T)$T { return Math.abs(zpe_num(v)); }
            function zpe_time()$T { return Date.now(); }
            function zpe_Math_random_number(a$T, b$T)$T {
                const low$T = Math.trunc(Math.min(zpe_num(a), zpe_num(b))), high$T = Math.trunc(Math.max(zpe_num(a), zpe_num(b)));
                return low + Math.floor(Math.random() * (high - low + 1));
            }
            function zpe_Math_limit_number(v$T, low$T, high$T)$T {
                const n$T = zpe_num(v), l$T = zpe_num(low), h$T = zpe_num(high);
                return l > h ? v : n < l ? l : n > h ? h : n;
            }
            function zpe_math_stat(kind$T, args$T)$T {
                const values$T = (args.length === 1 && Array.isArray(args[0]) ? args[0] : args).map(zpe_num);
                if (!values.length) return null;
                const low$T = Math.min(...values), high$T = Math.max(...values);
                const mean$T = values.reduce((s$T, x$T) => s + x, 0) / values.length;
                if (kind === "minimum") return low;
                if (kind === "maximum") return high;
                if (kind === "range") return high - low;
                if (kind === "mean") return mean;
                return Math.sqrt(values.reduce((s$T, x$T) => s + (x - mean) * (x - mean), 0) / values.length);
            }
            function zpe_list_add_element(l$T, v$T)$T { if (!Array.isArray(l)) return zpe_fail("list_add_element requires a list"); l.push(v); return l; }
            function zpe_list_set_at_index(l$T, i$T, v$T)$T { return Array.isArray(l) ? zpe_set_index(l, i, v) : zpe_fail("list_set_at_index requires a list"); }
            function zpe_list_swap_elements(l$T, a$T, b$T)$T {
                const i$T = Math.trunc(zpe_num(a)), j$T = Math.trunc(zpe_num(b));
                if (!Array.isArray(l) || i < 0 || j < 0 || i >= l.length || j >= l.length) return null;
                const t$T = l[i]; l[i] = l[j]; l[j] = t;
                return l;
            }
            function zpe_list_contains(l$T, v$T)$T { return Array.isArray(l) && l.some((x$T) => zpe_eq(x, v)); }
            function zpe_list_get_index_of(l$T, v$T)$T { return Array.isArray(l) ? l.findIndex((x$T) => zpe_eq(x, v)) : -1; }
            function zpe_list_count_occurrences(l$T, v$T)$T { return Array.isArray(l) ? l.filter((x$T) => zpe_eq(x, v)).length : 0; }
            function zpe_list_insert_at_index(l$T, index$T, v$T)$T {
                if (!Array.isArray(l)) return null;
                const i$T = Math.min(Math.max(zpe_position(l.length, index), 0), l.length);
                l.splice(i, 0, v);
                return l;
            }
            function zpe_list_reverse(l$T)$T { return Array.isArray(l) ? l.reverse() : null; }
            function zpe_list_join(l$T, d$T)$T { return Array.isArray(l) ? l.map(zpe_str).join(zpe_str(d)) : ""; }
            function zpe_list_remove_element(l$T, index$T)$T {
                if (!Array.isArray(l)) return null;
                const i$T = zpe_position(l.length, index);
                if (i >= 0 && i < l.length) l.splice(i, 1);
                return l;
            }
            function zpe_list_slice(l$T, start$T, end$T)$T {
                if (!Array.isArray(l)) return [];
                const s$T = Math.max(zpe_position(l.length, start), 0);
                const e$T = Math.min(end == null ? l.length : zpe_position(l.length, end), l.length);
                return s < e ? l.slice(s, e) : [];
            }
            function zpe_string_compare(a$T, b$T, insensitive$T)$T {
                let x$T = zpe_str(a), y$T = zpe_str(b);
                if (zpe_truthy(insensitive)) { x = x.toLowerCase(); y = y.toLowerCase(); }
                return x < y ? -1 : x > y ? 1 : 0;
            }
            function zpe_map_get_keys(m$T)$T { return m instanceof Map ? zpe_map_order(m) : []; }
            function zpe_map_remove(m$T, k$T)$T { if (!(m instanceof Map)) return null; m.delete(k); return m; }
            function zpe_map_contains(m$T, k$T)$T { return m instanceof Map && m.has(k); }
            function zpe_string_contains(s$T, t$T)$T { return zpe_str(s).indexOf(zpe_str(t)) >= 0; }
            function zpe_string_starts_with(s$T, t$T)$T { return zpe_str(s).indexOf(zpe_str(t)) === 0; }
            function zpe_string_ends_with(s$T, t$T)$T { const x$T = zpe_str(s), y$T = zpe_str(t); return x.length >= y.length && x.substring(x.length - y.length) === y; }
            function zpe_string_get_substring(s$T, start$T, end$T)$T {
                const text$T = zpe_str(s);
                const a$T = Math.max(zpe_position(text.length, start), 0);
                const b$T = Math.min(zpe_position(text.length, end), text.length);
                return b > a ? text.substring(a, b) : "";
            }
            function zpe_string_split(s$T, d$T)$T { const text$T = zpe_str(s), sep$T = zpe_str(d); return sep === "" ? text.split("") : text.split(sep); }
            function zpe_string_to_lowercase(s$T)$T { return zpe_str(s).toLowerCase(); }
            function zpe_string_to_uppercase(s$T)$T { return zpe_str(s).toUpperCase(); }
            function zpe_character_to_integer(s$T)$T { const text$T = zpe_str(s); return text.length ? text.charCodeAt(0) : 0; }
            function zpe_integer_to_character(v$T)$T { return String.fromCharCode(Math.trunc(zpe_num(v)) & 255); }
            function zpe_max_integer()$T { return 9223372036854775807n; }
            function zpe_factorial(v$T)$T { let r$T = 1; for (let i$T = 2; i <= zpe_num(v); i++) r *= i; return r; }
            function zpe_value(v$T)$T { return typeof v === "string" && v.trim() !== "" && !isNaN(Number(v)) ? Number(v) : v; }
            """;
}
