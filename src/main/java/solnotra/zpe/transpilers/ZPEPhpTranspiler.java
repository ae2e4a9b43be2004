package solnotra.zpe.transpilers;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Translates compiled YASS into a PHP 8 program for the command line.
 *
 * <p>PHP arrays are values, so YASS lists and maps, which are shared by reference, become ZpeList
 * and ZpeMap objects (a map keeps its entries under a key that tells numbers, strings and booleans
 * apart, and is walked in the order of the interpreter's Java HashMap: by the bucket of each key's
 * Java hash, then by insertion, or for an ordered map by insertion alone). Structures and records
 * become classes whose fields live in the zpe_fields array of the ZpeObject base class, functions
 * become functions named fn_NAME that declare the globals they use, and goto and labels are PHP's
 * own. Each transpile call works on a fresh instance, so no state carries over.</p>
 */
public class ZPEPhpTranspiler extends ScriptTranspiler implements ZPESyntaxTranspiler {

    private static final Set<String> RESERVED = Set.of("this", "abstract", "and", "array", "as", "break",
            "callable", "case", "catch", "class", "clone", "const", "continue", "declare", "default", "do",
            "echo", "else", "elseif", "empty", "enddeclare", "endfor", "endforeach", "endif", "endswitch",
            "endwhile", "eval", "exit", "extends", "final", "finally", "fn", "for", "foreach", "function",
            "global", "goto", "if", "implements", "include", "instanceof", "insteadof", "interface", "isset",
            "list", "match", "namespace", "new", "or", "print", "private", "protected", "public", "readonly",
            "require", "return", "static", "switch", "throw", "trait", "try", "unset", "use", "var", "while",
            "xor", "yield", "parent", "self", "null", "true", "false", "int", "float", "bool", "string",
            "object", "mixed", "void", "iterable", "never", "GLOBALS");

    @Override
    public String getFileExtension() {
        return "php";
    }

    @Override
    public String getLanguageName() {
        return "PHP";
    }

    @Override
    public String transpile(final IAST code, final String applicationName) {
        return new ZPEPhpTranspiler().translate(code, applicationName);
    }

    @Override
    public String transpilerName() {
        return "ZenPHP";
    }

    @Override
    protected String transpilerLabel() {
        return transpilerName();
    }

    @Override
    protected String fileStart() {
        return "<?php\n";
    }

    @Override
    protected Set<String> reservedWords() {
        return RESERVED;
    }

    @Override
    protected String variable(final String name) {
        return "$" + name;
    }

    /**
     * A single-quoted literal, in which only the quote and the backslash are escaped.
     */
    @Override
    protected String stringLiteral(final String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    @Override
    protected String listLiteral(final List<String> values) {
        return "new ZpeList(" + array(values) + ")";
    }

    @Override
    protected String lambda(final List<String> parameters, final String body) {
        return "(fn(" + String.join(" = null, ", parameters) + (parameters.isEmpty() ? "" : " = null") + ") => "
                + body + ")";
    }

    @Override
    protected String functionReference(final String symbol) {
        return "\\Closure::fromCallable('fn_" + symbol + "')";
    }

    @Override
    protected String self() {
        return "$this";
    }

    @Override
    protected String superCall(final String method, final List<String> arguments) {
        return "parent::" + method + "(" + String.join(", ", arguments) + ")";
    }

    @Override
    protected String staticCall(final String owner, final String method, final List<String> arguments) {
        return owner + "::" + method + "(" + String.join(", ", arguments) + ")";
    }

    @Override
    protected String classReference(final String name) {
        return "'" + name + "'";
    }

    @Override
    protected String elseIfHeader(final String condition) {
        return "elseif (" + condition + ")";
    }

    @Override
    protected String forEachHeader(final String item, final String items) {
        return "foreach (" + items + " as " + item + ")";
    }

    @Override
    protected String catchHeader(final String exception) {
        return "catch (\\Throwable " + exception + ")";
    }

    @Override
    protected String gotoStatement(final String label) {
        return "goto zpe_label_" + label + ";";
    }

    @Override
    protected String labelStatement(final String label) {
        return "zpe_label_" + label + ":";
    }

    @Override
    protected void declareGlobals(final Set<String> assigned, final Set<String> read) {
        final Set<String> globals = new LinkedHashSet<>(assigned);
        globals.addAll(read);
        if (!globals.isEmpty()) {
            line("global $" + String.join(", $", globals) + ";");
        }
    }

    @Override
    protected String functionHeader(final String symbol, final List<String> parameters, final String variadic,
                                    final String owner, final boolean isStatic) {
        final StringBuilder header = new StringBuilder(owner == null ? "function fn_"
                : isStatic ? "public static function " : "public function ").append(symbol).append('(');
        for (String parameter : parameters) {
            header.append(header.charAt(header.length() - 1) == '(' ? "" : ", ").append('$').append(parameter)
                    .append(" = null");
        }
        if (variadic != null) {
            header.append(header.charAt(header.length() - 1) == '(' ? "" : ", ").append("...$").append(variadic);
        }
        return header.append(')').toString();
    }

    @Override
    protected String variadicList(final String name) {
        return "$" + name + " = new ZpeList($" + name + ");";
    }

    @Override
    protected String classHeader(final String name, final String parent) {
        return "class " + name + " extends " + (parent == null ? "ZpeObject" : parent);
    }

    @Override
    protected String shapeDeclaration(final String record, final String members) {
        return "public static $zpe_shape = [" + record + ", " + members + "];";
    }

    @Override
    protected String fieldInitializerHeader() {
        return "public function zpe_init()";
    }

    @Override
    protected String parentInitializer() {
        return "parent::zpe_init();";
    }

    @Override
    protected String runtimeSource() {
        return RUNTIME;
    }

    private static final String RUNTIME = """
            ini_set('display_errors', 'stderr');
            class ZpeError extends \\Exception {
                public $value;
                public function __construct($value) { parent::__construct(zpe_str($value)); $this->value = $value; }
            }
            class ZpeList { public $a; public function __construct(array $a = []) { $this->a = array_values($a); } }
            class ZpeMap { public $k = []; public $v = []; public $capacity = 16; public $ordered = false; }
            class ZpeObject { public $zpe_fields = []; public function zpe_init() { return null; } }
            set_exception_handler(function ($e) {
                fwrite(STDERR, ($e instanceof ZpeError ? zpe_str($e->value) : $e->getMessage()) . "\\n");
                exit(1);
            });
            function zpe_fail($message) { throw new ZpeError($message); }
            function zpe_is_number($v) { return is_int($v) || is_float($v); }
            function zpe_str($v) {
                if ($v === null) return 'null';
                if (is_bool($v)) return $v ? 'true' : 'false';
                if (is_int($v)) return (string)$v;
                if (is_float($v)) {
                    if (is_nan($v)) return 'NaN';
                    if (is_infinite($v)) return $v > 0 ? 'Infinity' : '-Infinity';
                    if ($v == 0) return '0';
                    if (floor($v) == $v && abs($v) <= 2 ** 63) return $v == 2 ** 63 ? '9223372036854775807' : sprintf('%.0f', $v);
                    if (abs($v) >= 1e-3 && abs($v) < 1e7) return var_export($v, true);
                    $text = var_export(abs($v), true);
                    $exponent = 0;
                    if (($e = stripos($text, 'e')) !== false) { $exponent = (int)substr($text, $e + 1); $text = substr($text, 0, $e); }
                    [$whole, $fraction] = array_pad(explode('.', $text), 2, '');
                    $digits = ltrim($whole . $fraction, '0');
                    $point = strlen($whole) + $exponent - (strlen($whole . $fraction) - strlen($digits));
                    $digits = rtrim($digits, '0');
                    return ($v < 0 ? '-' : '') . $digits[0] . '.' . (substr($digits, 1) ?: '0') . 'E' . ($point - 1);
                }
                if (is_string($v)) return $v;
                if ($v instanceof ZpeList) return '[' . implode(', ', array_map('zpe_str', $v->a)) . ']';
                if ($v instanceof ZpeMap) {
                    $parts = [];
                    foreach (zpe_map_order($v) as $n) $parts[] = zpe_str($v->k[$n]) . '=>' . zpe_str($v->v[$n]);
                    $ends = $v->ordered ? '{}' : '[]';
                    return $ends[0] . ($parts ? implode(', ', $parts) : '=>') . $ends[1];
                }
                if ($v instanceof ZpeObject) return zpe_object_str($v);
                if ($v instanceof \\Closure) return 'function';
                return (string)$v;
            }
            function zpe_object_str($o) {
                if (method_exists($o, '_output')) return zpe_str($o->_output());
                $class = get_class($o);
                if ($class::$zpe_shape[0]) {
                    $parts = [];
                    foreach ($o->zpe_fields as $k => $x) $parts[] = $k . ' => ' . zpe_str($x);
                    return $class . '{' . implode(', ', $parts) . '}';
                }
                $chain = [];
                for ($c = $class; $c !== 'ZpeObject'; $c = get_parent_class($c)) array_unshift($chain, $c);
                $shown = [];
                foreach ($chain as $c) foreach ($c::$zpe_shape[1] as [$n, $visible]) if (!array_key_exists($n, $shown)) $shown[$n] = $visible;
                $capacity = 16;
                while (count($shown) > $capacity * 0.75) $capacity *= 2;
                $names = array_keys($shown);
                usort($names, fn($a, $b) => zpe_bucket((string)$a, $capacity) <=> zpe_bucket((string)$b, $capacity));
                return $class . ' => {' . implode(', ', array_filter($names, fn($n) => $shown[$n])) . '}';
            }
            function zpe_print(...$values) { echo implode(' ', array_map('zpe_str', $values)), "\\n"; return null; }
            function zpe_print_error($v) { fwrite(STDERR, zpe_str($v) . "\\n"); return null; }
            function zpe_truthy($v) {
                if ($v === null) return false;
                if (is_bool($v)) return $v;
                if (zpe_is_number($v)) return $v != 0;
                if (is_string($v)) return $v !== '';
                if ($v instanceof ZpeList) return count($v->a) > 0;
                if ($v instanceof ZpeMap) return count($v->k) > 0;
                return true;
            }
            function zpe_num($v) {
                if (is_bool($v)) return $v ? 1 : 0;
                if (zpe_is_number($v)) return $v;
                if (is_string($v) && is_numeric($v)) return $v + 0;
                return 0;
            }
            function zpe_add($a, $b) { return (float)zpe_num($a) + (float)zpe_num($b); }
            function zpe_sub($a, $b) { return (float)zpe_num($a) - (float)zpe_num($b); }
            function zpe_mul($a, $b) { return (float)zpe_num($a) * (float)zpe_num($b); }
            function zpe_div($a, $b) {
                $a = (float)zpe_num($a); $b = (float)zpe_num($b);
                if ($b == 0) return $a == 0 ? NAN : ($a > 0 ? INF : -INF);
                return $a / $b;
            }
            function zpe_fdiv($a, $b) { if ((float)zpe_num($b) == 0) zpe_fail('Cannot perform floor division by zero.'); return floor(zpe_div($a, $b)); }
            function zpe_mod($a, $b) { return fmod((float)zpe_num($a), (float)zpe_num($b)); }
            function zpe_pow($a, $b) { return (float)zpe_num($a) ** (float)zpe_num($b); }
            function zpe_neg($v) { return -(float)zpe_num($v); }
            function zpe_not($v) { return !zpe_truthy($v); }
            function zpe_eq($a, $b) {
                if (zpe_type($a) !== zpe_type($b)) return false;
                if ($a instanceof ZpeList) {
                    if (count($a->a) !== count($b->a)) return false;
                    foreach ($a->a as $i => $x) if (!zpe_eq($x, $b->a[$i])) return false;
                    return true;
                }
                if ($a instanceof ZpeMap) {
                    if (count($a->v) !== count($b->v)) return false;
                    foreach ($a->v as $k => $x) if (!array_key_exists($k, $b->v) || !zpe_eq($x, $b->v[$k])) return false;
                    return true;
                }
                if (is_object($a)) return $a === $b;
                return $a == $b;
            }
            function zpe_order($a, $b) {
                if ((zpe_is_number($a) && zpe_is_number($b)) || (is_string($a) && is_string($b))) return $a < $b ? -1 : ($a > $b ? 1 : 0);
                return null;
            }
            function zpe_lt($a, $b) { $c = zpe_order($a, $b); return $c !== null && $c < 0; }
            function zpe_le($a, $b) { $c = zpe_order($a, $b); return $c !== null && $c <= 0; }
            function zpe_gt($a, $b) { $c = zpe_order($a, $b); return $c !== null && $c > 0; }
            function zpe_ge($a, $b) { $c = zpe_order($a, $b); return $c !== null && $c >= 0; }
            function zpe_concat($parts) { return implode('', array_map('zpe_str', $parts)); }
            function zpe_key($k) { return zpe_type($k) . ':' . (is_object($k) ? spl_object_id($k) : zpe_str($k)); }
            function zpe_map($keys, $values, $ordered = false) {
                $m = new ZpeMap();
                $m->ordered = $ordered;
                foreach ($keys as $i => $k) zpe_map_set($m, $k, $values[$i]);
                return $m;
            }
            function zpe_map_set($m, $key, $value) {
                $m->k[zpe_key($key)] = $key;
                $m->v[zpe_key($key)] = $value;
                while (count($m->k) > $m->capacity * 0.75) $m->capacity *= 2;
                return $m;
            }
            function zpe_hash($k) {
                if (is_string($k)) {
                    $h = 0;
                    foreach ($k === '' ? [] : unpack('n*', iconv('UTF-8', 'UTF-16BE', $k)) as $unit) $h = ($h * 31 + $unit) & 0xFFFFFFFF;
                    return $h;
                }
                if (is_bool($k)) return $k ? 1231 : 1237;
                if (is_int($k)) $bits = $k;
                elseif (is_float($k)) $bits = unpack('q', pack('d', $k))[1];
                else return 0;
                return ($bits ^ ($bits >> 32)) & 0xFFFFFFFF;
            }
            /** The entry keys of the map in the order of Java's HashMap: by bucket, then by insertion; an ordered map's by insertion. */
            function zpe_map_order($m) {
                if ($m->ordered) return array_keys($m->k);
                $order = array_keys($m->k);
                usort($order, fn($a, $b) => zpe_bucket($m->k[$a], $m->capacity) <=> zpe_bucket($m->k[$b], $m->capacity));
                return $order;
            }
            function zpe_bucket($k, $capacity) { $h = zpe_hash($k); return ($h ^ ($h >> 16)) & ($capacity - 1); }
            function zpe_position($length, $index) { $i = (int)zpe_num($index); return $i < 0 ? $i + $length : $i; }
            function zpe_index($t, $index) {
                if ($t instanceof ZpeList) { $i = zpe_position(count($t->a), $index); return $i >= 0 && $i < count($t->a) ? $t->a[$i] : null; }
                if (is_string($t)) { $c = zpe_chars($t); $i = zpe_position(count($c), $index); return $i >= 0 && $i < count($c) ? $c[$i] : null; }
                if ($t instanceof ZpeMap) return $t->v[zpe_key($index)] ?? null;
                return zpe_fail('indexing requires a list, map or string');
            }
            function zpe_set_index($t, $index, $v) {
                if ($t instanceof ZpeMap) return zpe_map_set($t, $index, $v);
                if (!($t instanceof ZpeList)) return zpe_fail('indexed assignment requires a list or map');
                $i = zpe_position(count($t->a), $index);
                if ($i < 0) return null;
                while (count($t->a) <= $i) $t->a[] = null;
                $t->a[$i] = $v;
                return $t;
            }
            function zpe_unset_index($t, $index) {
                if ($t instanceof ZpeMap) return zpe_map_remove($t, $index);
                return zpe_list_remove_element($t, $index);
            }
            function zpe_len($v) {
                if ($v === null) return 0;
                if ($v instanceof ZpeList) return count($v->a);
                if ($v instanceof ZpeMap) return count($v->k);
                return count(zpe_chars(zpe_str($v)));
            }
            function zpe_items($v) {
                $items = [];
                if ($v instanceof ZpeMap) { foreach (zpe_map_order($v) as $n) $items[] = [$v->k[$n], $v->v[$n], $v->k[$n]]; return $items; }
                if ($v instanceof ZpeList) { foreach ($v->a as $i => $x) $items[] = [$i, $x, $x]; return $items; }
                if (is_string($v)) { foreach (zpe_chars($v) as $i => $x) $items[] = [$i, $x, $x]; return $items; }
                return $v === null ? [] : zpe_fail('each needs a list, map or string');
            }
            function zpe_destructure($v, $count) {
                $items = zpe_items($v);
                if (count($items) < $count) zpe_fail('not enough values for deconstructuring assignment');
                return array_map(fn($item) => $v instanceof ZpeMap ? zpe_map([$item[0]], [$item[1]]) : $item[1], $items);
            }
            function zpe_get_field($o, $name) {
                if (!($o instanceof ZpeObject)) return zpe_fail('field receiver is not an object');
                return $o->zpe_fields[$name] ?? null;
            }
            function zpe_set_field($o, $name, $v) {
                if (!($o instanceof ZpeObject)) return zpe_fail('field receiver is not an object');
                $o->zpe_fields[$name] = $v;
                return $v;
            }
            function zpe_call_method($o, $name, $args) {
                if ($o instanceof ZpeObject && method_exists($o, $name)) return $o->$name(...$args);
                if ($o instanceof ZpeObject && ($o->zpe_fields[$name] ?? null) instanceof \\Closure) return ($o->zpe_fields[$name])(...$args);
                if (!($o instanceof ZpeObject) && ($name === 'size' || $name === 'length')) return zpe_len($o);
                if (!($o instanceof ZpeObject) && $name === 'clear') return zpe_clear($o);
                if (!($o instanceof ZpeObject) && ($name === 'put' || $name === 'append')) return zpe_put($o, $args);
                if (!($o instanceof ZpeObject) && $name === 'get') return zpe_index($o, $args[0]);
                return zpe_fail('method ' . $name . ' is undefined');
            }
            function zpe_new($type, $args) {
                $o = new $type();
                $o->zpe_init();
                if (method_exists($o, '_construct')) $o->_construct(...$args);
                return $o;
            }
            function zpe_new_record($type, $args) {
                $o = new $type();
                $o->zpe_init();
                foreach (array_keys($o->zpe_fields) as $i => $k) if ($i < count($args)) $o->zpe_fields[$k] = $args[$i];
                return $o;
            }
            function zpe_is_type($v, $type) { return $v instanceof $type; }
            function zpe_type($v) {
                if ($v === null) return 'NULL';
                if (is_bool($v)) return 'BOOLEAN';
                if (zpe_is_number($v)) return 'NUMBER';
                if (is_string($v)) return 'STRING';
                if ($v instanceof ZpeList) return 'LIST';
                if ($v instanceof ZpeMap) return 'MAP';
                if ($v instanceof \\Closure) return 'FUNCTION';
                return 'OBJECT';
            }
            function zpe_cast($v, $type) { return $type == 119 ? zpe_str($v) : ($type == 120 ? zpe_num($v) : ($type == 121 ? zpe_truthy($v) : $v)); }
            function zpe_check($v, $type, $nominal, $parameter, $owner) {
                $kind = ['STRING', 'NUMBER', 'BOOLEAN', 'LIST', 'MAP', 'FUNCTION', 'OBJECT'][$type - 119];
                if (zpe_type($v) === $kind && ($nominal === null || $v instanceof $nominal)) return null;
                fwrite(STDERR, 'Incorrect type passed for parameter ' . $parameter . ' in function ' . $owner . "\\n");
                exit(2);
            }
            function zpe_call($f, $args) { return $f instanceof \\Closure ? $f(...$args) : zpe_fail('value is not callable'); }
            function zpe_caught($e) { return $e instanceof ZpeError ? $e->value : $e->getMessage(); }
            function zpe_throw($v) { throw new ZpeError($v); }
            function zpe_assert($c, $source, $line) {
                if (zpe_truthy($c)) return null;
                fwrite(STDERR, 'Assertion failed on line ' . $line . ': ' . $source . "\\n");
                exit(1);
            }
            function zpe_put($t, $args) {
                if ($t instanceof ZpeList && count($args) == 1) { $t->a[] = $args[0]; return $t; }
                if ($t instanceof ZpeMap && count($args) == 2) return zpe_set_index($t, $args[0], $args[1]);
                return zpe_fail('put expects one list value or a map key and value');
            }
            function zpe_clear($t) {
                if ($t instanceof ZpeList) $t->a = [];
                if ($t instanceof ZpeMap) { $t->k = []; $t->v = []; }
                return $t;
            }
            function zpe_coalesce($v, $fallback) { return $v ?? $fallback; }
            function zpe_empty($v) { return !zpe_truthy($v); }
            function zpe_is_set($v) { return $v !== null; }
            function zpe_when($v, $text) { return zpe_str($v) === $text; }
            function zpe_to_continues($v, $limit, $up) { return $up ? zpe_num($v) < $limit : zpe_num($v) > $limit; }
            function zpe_to_next($v, $up) { return (float)zpe_num($v) + ($up ? 1 : -1); }
            function zpe_floor($v) { return floor(zpe_num($v)); }
            function zpe_ceiling($v) { return ceil(zpe_num($v)); }
            function zpe_square_root($v) { return sqrt(zpe_num($v)); }
            function zpe_absolute_value($v) { return abs(zpe_num($v)); }
            function zpe_time() { return (int)(microtime(true) * 1000); }
            function zpe_Math_random_number($a, $b) {
                $low = (int)min(zpe_num($a), zpe_num($b)); $high = (int)max(zpe_num($a), zpe_num($b));
                return random_int($low, $high);
            }
            function zpe_Math_limit_number($v, $low, $high) {
                $n = zpe_num($v); $l = zpe_num($low); $h = zpe_num($high);
                return $l > $h ? $v : ($n < $l ? $l : ($n > $h ? $h : $n));
            }
            function zpe_math_stat($kind, $args) {
                $values = array_map('zpe_num', count($args) == 1 && $args[0] instanceof ZpeList ? $args[0]->a : $args);
                if (!$values) return null;
                $mean = array_sum($values) / count($values);
                if ($kind === 'minimum') return min($values);
                if ($kind === 'maximum') return max($values);
                if ($kind === 'range') return max($values) - min($values);
                if ($kind === 'mean') return $mean;
                return sqrt(array_sum(array_map(fn($x) => ($x - $mean) * ($x - $mean), $values)) / count($values));
            }
            function zpe_list_add_element($l, $v) {
                if (!($l instanceof ZpeList)) return zpe_fail('list_add_element requires a list');
                $l->a[] = $v;
                return $l;
            }
            function zpe_list_set_at_index($l, $i, $v) { return $l instanceof ZpeList ? zpe_set_index($l, $i, $v) : zpe_fail('list_set_at_index requires a list'); }
            function zpe_list_swap_elements($l, $a, $b) {
                $i = (int)zpe_num($a); $j = (int)zpe_num($b);
                if (!($l instanceof ZpeList) || $i < 0 || $j < 0 || $i >= count($l->a) || $j >= count($l->a)) return null;
                [$l->a[$i], $l->a[$j]] = [$l->a[$j], $l->a[$i]];
                return $l;
            }
            function zpe_list_contains($l, $v) { return zpe_list_get_index_of($l, $v) >= 0; }
            function zpe_list_get_index_of($l, $v) {
                if ($l instanceof ZpeList) foreach ($l->a as $i => $x) if (zpe_eq($x, $v)) return $i;
                return -1;
            }
            function zpe_list_count_occurrences($l, $v) {
                return $l instanceof ZpeList ? count(array_filter($l->a, fn($x) => zpe_eq($x, $v))) : 0;
            }
            function zpe_list_insert_at_index($l, $index, $v) {
                if (!($l instanceof ZpeList)) return null;
                array_splice($l->a, min(max(zpe_position(count($l->a), $index), 0), count($l->a)), 0, [$v]);
                return $l;
            }
            function zpe_list_reverse($l) { if (!($l instanceof ZpeList)) return null; $l->a = array_reverse($l->a); return $l; }
            function zpe_list_join($l, $d) { return $l instanceof ZpeList ? implode(zpe_str($d), array_map('zpe_str', $l->a)) : ''; }
            function zpe_list_remove_element($l, $index) {
                if (!($l instanceof ZpeList)) return null;
                $i = zpe_position(count($l->a), $index);
                if ($i >= 0 && $i < count($l->a)) array_splice($l->a, $i, 1);
                return $l;
            }
            function zpe_list_slice($l, $start, $end) {
                if (!($l instanceof ZpeList)) return new ZpeList();
                $s = max(zpe_position(count($l->a), $start), 0);
                $e = min($end === null ? count($l->a) : zpe_position(count($l->a), $end), count($l->a));
                return new ZpeList($s < $e ? array_slice($l->a, $s, $e - $s) : []);
            }
            function zpe_string_compare($a, $b, $insensitive) {
                $c = zpe_truthy($insensitive) ? strcasecmp(zpe_str($a), zpe_str($b)) : strcmp(zpe_str($a), zpe_str($b));
                return $c < 0 ? -1 : ($c > 0 ? 1 : 0);
            }
            function zpe_map_get_keys($m) { return new ZpeList($m instanceof ZpeMap ? array_map(fn($n) => $m->k[$n], zpe_map_order($m)) : []); }
            function zpe_map_remove($m, $k) { if (!($m instanceof ZpeMap)) return null; unset($m->k[zpe_key($k)], $m->v[zpe_key($k)]); return $m; }
            function zpe_map_contains($m, $k) { return $m instanceof ZpeMap && array_key_exists(zpe_key($k), $m->k); }
            function zpe_string_contains($s, $t) { return str_contains(zpe_str($s), zpe_str($t)); }
            function zpe_string_starts_with($s, $t) { return str_starts_with(zpe_str($s), zpe_str($t)); }
            function zpe_string_ends_with($s, $t) { return str_ends_with(zpe_str($s), zpe_str($t)); }
            function zpe_string_get_substring($s, $start, $end) {
                $text = zpe_str($s);
                $c = zpe_chars($text);
                $a = max(zpe_position(count($c), $start), 0);
                $b = min(zpe_position(count($c), $end), count($c));
                return $b > $a ? implode('', array_slice($c, $a, $b - $a)) : '';
            }
            function zpe_string_split($s, $d) {
                $text = zpe_str($s); $separator = zpe_str($d);
                return new ZpeList($separator === '' ? zpe_chars($text) : explode($separator, $text));
            }
            /** The characters of a UTF-8 string. */
            function zpe_chars($text) { return preg_split('//u', $text, -1, PREG_SPLIT_NO_EMPTY); }
            function zpe_string_to_lowercase($s) { return function_exists('mb_strtolower') ? mb_strtolower(zpe_str($s)) : strtolower(zpe_str($s)); }
            function zpe_string_to_uppercase($s) { return function_exists('mb_strtoupper') ? mb_strtoupper(zpe_str($s)) : strtoupper(zpe_str($s)); }
            function zpe_character_to_integer($s) { $c = zpe_chars(zpe_str($s)); return $c ? unpack('N', iconv('UTF-8', 'UTF-32BE', $c[0]))[1] : 0; }
            function zpe_integer_to_character($v) { $c = ((int)zpe_num($v)) & 255; return $c < 128 ? chr($c) : iconv('UTF-32BE', 'UTF-8', pack('N', $c)); }
            function zpe_max_integer() { return PHP_INT_MAX; }
            function zpe_factorial($v) { $r = 1; for ($i = 2; $i <= zpe_num($v); $i++) $r *= $i; return $r; }
            function zpe_value($v) { return is_string($v) && is_numeric($v) ? $v + 0 : $v; }
            """;
}
