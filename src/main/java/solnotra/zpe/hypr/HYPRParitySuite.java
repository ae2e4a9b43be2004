/*
 * Runs a fixed set of ZPE programs through the standard interpreter and through HYPR's portable
 * and JIT entry points, and fails with an AssertionError when their string results differ.
 * runDefaultCases drives everything. Each entry in CASES goes through three-way assertParity. A
 * few programs are then checked only across the two HYPR backends, against a literal expected
 * string instead of the interpreter's result. Two further checks cover function references
 * returned from main, and two invalid interface programs must be rejected by both HYPR backends
 * with a specific message.
 */
package solnotra.zpe.hypr;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * Executes a fixed corpus on the standard, portable HYPR, and JIT HYPR entry
 * points and verifies that every supported program produces equal results.
 */
public final class HYPRParitySuite {

	/**
	 * Each source defines main, and its return value from the three backends is compared after
	 * String.valueOf. The cases cover arithmetic, loops, loose and exact equality, copies of lists
	 * and maps passed to functions, static structure members and similar semantics where the
	 * backends could drift. Cases such as the empty range 5 to 0 and count_range called twice
	 * check that the backends agree on loop counts.
	 */
	private static final String[] CASES = {
			"function main()\n$value = 7\n$value = $value * 6\nreturn $value\nend function",
			"function main()\n$total = 0\nfor($i = 0 to 10)\n$total = $total + $i\nend for\nreturn $total\nend function",
			"function main()\n$items = [1, 2, 3]\n$total = 0\nfor each($items as $item)\n$total = $total + $item\nend for\nreturn $total\nend function",
			"function main()\n$value = 12\nif($value > 10)\n$value = $value + 1\nelse\n$value = 0\nend if\nreturn $value\nend function",
			"function main()\n$loose = 1 == 1.0\n$exact = 1 === 1.0\nreturn [$loose, $exact]\nend function",
			"function main()\n$loose = 1 != 1.0\n$exact = 1 !== 1.0\nreturn [$loose, $exact]\nend function",
			"function main()\n$n = 12\nreturn \"yes\" if $n > 10 else \"no\"\nend function",
			"function main()\n$n = 4\nreturn $n > 10 ? \"yes\" : \"no\"\nend function",
			"function main()\n$status = matcher(200 => \"OK\"; 404 => \"Missing\"; else => \"Unknown\";)\nreturn [$status(200), $status(500)]\nend function",
			"function main()\n$n = 2\nreturn match($n) { 1 => \"one\"; 2 => \"two\"; else => \"other\"; }\nend function",
			"function main()\n$i = 0\n$total = 0\nwhile($i < 4)\n$total += $i\n$i++\nend while\nreturn $total\nend function",
			"function main()\n$i = 0\ndo\n$i++\nloop while($i < 3)\nreturn $i\nend function",
			"function main()\n$i = 0\nloop until($i >= 3):\n$i++\nend loop\nreturn $i\nend function",
			"function add($a, $b = 2)\nreturn $a + $b\nend function\nfunction main()\nreturn [add(3), add(3, 4)]\nend function",
			"function main()\n$items = [10, 20, 30]\n$items[1] += 5\n$values = [\"a\" => 1, \"b\" => 2]\n$values[\"b\"] = 4\nreturn [$items[1], $values[\"b\"]]\nend function",
			"function main()\n$words = [\"alpha\", \"beta\", \"gamma\"]\n$matches = from $word in $words where string_contains($word, \"a\") select $word\nreturn $matches.to_list()\nend function",
			"function main()\n$items = [\"a\" => 1, \"b\" => 2]\n$count = 0\nfor each($items as $key)\n$count++\nend for\nreturn $count\nend function",
			"function main()\n$text = \"ZPE\"\n$result = \"\"\nfor each($text as $letter)\n$result = $result & $letter\nend for\nreturn $result\nend function",
			"function main()\n$numbers = [1, 2, 3, 4]\n$query = from $number in $numbers where $number > 1 select $number\n$total = 0\nfor each($query as $number)\n$total += $number\nend for\nreturn $total\nend function",
			"function main()\n$value = 1\nfunction read_value()\nreturn $value\nend function\n$value = 2\nreturn read_value()\nend function",
			"function fibonacci(number $n) : number\nif($n <= 1)\nreturn $n\nend if\nreturn fibonacci($n - 1) + fibonacci($n - 2)\nend function\nfunction main()\nreturn fibonacci(12)\nend function",
			"function main()\nreturn function($a)return $a * $a end function (4)\nend function",
			"function main()\n$square = ($a) => $a * $a\nreturn [$square(4), (($a) => $a + 1)(4)]\nend function",
			"function change_first($items)\n$items[0] = 7\nreturn $items\nend function\nfunction main()\n$original = [1, 2, 3]\n$copy = $original\n$copy[0] = 9\n$changed = change_first($original)\nreturn [$original, $copy, $changed]\nend function",
			"function change_map($items)\n$items[\"b\"] = 7\nreturn $items\nend function\nfunction main()\n$original = [\"a\" => 1, \"b\" => 2]\n$copy = $original\n$copy[\"a\"] = 9\n$changed = change_map($original)\nreturn [$original, $copy, $changed]\nend function",
			"function count_range()\n$count = 0\nfor($index = 0 to 4)\n$count++\nend for\nreturn $count\nend function\nfunction main()\nreturn [count_range(), count_range()]\nend function",
			"function main()\n$count = 0\nfor($unused = 5 to 0)\n$count++\nend for\nreturn $count\nend function",
			"function main()\nreturn [cast(42, string), cast(\"12.5\", number), cast(1, boolean), cast(0, boolean)]\nend function",
			"function main()\nreturn [null ?? \"fallback\", false ?? \"wrong\", 0 ?? 9, \"ok\" ?? \"wrong\"]\nend function",
			"public structure Counter\npublic static number $count = 1\npublic static function add_one()\n$count++\nend function\nend structure\nfunction main()\nCounter::$count = 7\nCounter::add_one()\nreturn Counter::$count\nend function",
			"function main()\nlist<number> values = [2, 4, 6]\nmap<string, number> totals = [\"answer\" => 42]\nreturn [values[1], totals[\"answer\"]]\nend function",
			"interface Greeter\npublic function greet() : string\nreturn \"Hello\"\nend function\nend interface\nstructure Person implements Greeter\npublic number marker = 1\nend structure\nfunction main()\nPerson person = new Person()\nreturn person->greet()\nend function",
			"function main()\n$grid = [2][3]\n$grid[1][2] = 9\nreturn $grid[1][2]\nend function",
			"structure Gun\npublic string bulletType\nend structure\nfunction main()\nGun gun = new Gun()\ngun->bulletType = \"2.5\"\nreturn gun->bulletType\nend function",
			"function main()\nreturn UI::Control::Action.keypress\nend function"
	};

	/**
	 * Checks that the query reads $minimum when it is enumerated, not when it is defined. With the
	 * value 1 from the definition the result would be [2, 3, 4], but $minimum becomes 2 before
	 * to_list, so the expected string is [3, 4].
	 */
	private static final String CAPTURE_CASE =
			"function main()\n"
			+ "$minimum = 1\n"
			+ "$numbers = [1, 2, 3, 4]\n"
			+ "$query = from $number in $numbers where $number > $minimum select $number\n"
			+ "$minimum = 2\n"
			+ "return $query.to_list()\n"
			+ "end function";

	/**
	 * Runs from an already compiled IAST rather than source text, so it exercises the IAST
	 * overloads of both HYPR entry points; the alias must behave as number and yield 7.
	 */
	private static final String TYPE_ALIAS_CASE =
			"type Score = number\n"
			+ "function main()\n"
			+ "Score value = 7\n"
			+ "return value\n"
			+ "end function";

	private HYPRParitySuite() {
	}

	/**
	 * Exits normally only if every check passes; any mismatch escapes as an AssertionError or as
	 * the backend's own exception.
	 */
	public static void main(String[] arguments) throws Exception {
		runDefaultCases();
		System.out.println("HYPR parity suite passed: " + (CASES.length + 5) + " cases.");
	}

	/**
	 * The first failing check throws, and the checks after it are skipped.
	 */
	public static void runDefaultCases() throws Exception {
		for (String source : CASES) {
			assertParity(source);
		}
		assertHyprParity(CAPTURE_CASE, "[3, 4]");
		assertCompiledHyprParity(TYPE_ALIAS_CASE, "7");
		assertCallableReference();
		assertDeferredCallableReference();
		// The interface declares name() without a body, so Item must supply it; both backends have
		// to refuse the program with a message containing the given text.
		assertRejectedByHypr(
				"interface Named\n"
				+ "public function name()\n"
				+ "end interface\n"
				+ "structure Item implements Named\n"
				+ "public number marker = 1\n"
				+ "end structure\n"
				+ "function main()\n"
				+ "Item item = new Item()\n"
				+ "return item\n"
				+ "end function",
				"does not define public function 'name'");
		// Both interfaces give name() a default body, so Both inherits two competing
		// implementations and must be refused.
		assertRejectedByHypr(
				"interface Left\n"
				+ "public function name()\n"
				+ "return \"left\"\n"
				+ "end function\n"
				+ "end interface\n"
				+ "interface Right\n"
				+ "public function name()\n"
				+ "return \"right\"\n"
				+ "end function\n"
				+ "end interface\n"
				+ "structure Both implements Left, Right\n"
				+ "public number marker = 1\n"
				+ "end structure\n"
				+ "function main()\n"
				+ "Both value = new Both()\n"
				+ "return value\n"
				+ "end function",
				"conflicting default function 'name'");
	}

	/**
	 * Only the two HYPR backends are checked here, and only for type: returning &handler must
	 * yield a ZPECallable from each, whatever invoking it would return.
	 */
	private static void assertCallableReference() throws Exception {
		String source = "function handler()\nreturn 42\nend function\n"
				+ "function main()\nreturn &handler\nend function";
		ZPEType portable = HYPR.portableEntryPoint(source).invoke(new ZPERuntimeEnvironment(), new ZPEType[0]);
		ZPEType generated = HYPR.jitEntryPoint(source).invoke(new ZPERuntimeEnvironment(), new ZPEType[0]);
		if (!(portable instanceof ZPECallable)
				|| !(generated instanceof ZPECallable)) {
			throw new AssertionError("HYPR named function references must implement ZPECallable.");
		}
	}

	/**
	 * handler reads the top-level $value, so calling the returned reference must still see 42
	 * after main has returned.
	 */
	private static void assertDeferredCallableReference() throws Exception {
		String source = "$value = 42\nfunction handler()\nreturn $value\nend function\n"
				+ "function main()\nreturn &handler\nend function";
		HYPR.HYPRCallTarget[] targets = {HYPR.portableEntryPoint(source), HYPR.jitEntryPoint(source)};
		for (HYPR.HYPRCallTarget target : targets) {
			// One runtime serves both main and the later call on the reference, so the reference
			// is invoked in the environment the entry point ran in.
			ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
			ZPEType reference = target.invoke(runtime, new ZPEType[0]);
			// If a backend returns something that is not callable, the cast throws
			// ClassCastException, which also fails the suite.
			ZPEType result = ((ZPECallable) reference).invoke(runtime, new ZPEType[0]);
			if (!"42".equals(String.valueOf(result))) {
				throw new AssertionError("HYPR deferred function reference lost its captured scope.");
			}
		}
	}

	/**
	 * Passes only when every backend throws a ZPERuntimeException whose message contains the given
	 * substring.
	 */
	private static void assertRejectedByHypr(String source, String message) throws Exception {
		// Compiles once and hands the same IAST to both entry points, so compilation must succeed
		// and the rejection must happen when a HYPR backend runs the program.
		IAST program = ZPEKit.compile(source);
		HYPR.HYPRCallTarget[] targets = {
			HYPR.portableEntryPoint(program),
			HYPR.jitEntryPoint(program)
		};
		for (HYPR.HYPRCallTarget target : targets) {
			try {
				target.invoke(new ZPERuntimeEnvironment(), new ZPEType[0]);
				// AssertionError is an Error and not a ZPERuntimeException, so the catch below
				// does not swallow this failure.
				throw new AssertionError("HYPR accepted invalid interface program:\n" + source);
			} catch (ZPERuntimeException expected) {
				// A rejection with a different or missing message is rethrown unchanged instead of
				// being counted as success.
				if (expected.getMessage() == null || !expected.getMessage().contains(message)) {
					throw expected;
				}
			}
		}
	}

	private static void assertCompiledHyprParity(String source, String expected) throws Exception {
		IAST program = ZPEKit.compile(source);
		ZPEType portable = HYPR.portableEntryPoint(program)
				.invoke(new ZPERuntimeEnvironment(), new ZPEType[0]);
		ZPEType generated = HYPR.jitEntryPoint(program)
				.invoke(new ZPERuntimeEnvironment(), new ZPEType[0]);
		if (!expected.equals(String.valueOf(portable)) || !expected.equals(String.valueOf(generated))) {
			throw new AssertionError("HYPR compiled-program mismatch for:\n" + source
					+ "\nexpected: " + expected
					+ "\nportable: " + portable
					+ "\ngenerated: " + generated);
		}
	}

	/**
	 * Starts from source text rather than a compiled IAST and is used for cases whose expected
	 * value is fixed by a literal.
	 */
	private static void assertHyprParity(String source, String expected) throws Exception {
		ZPEType portable = HYPR.portableEntryPoint(source)
				.invoke(new ZPERuntimeEnvironment(), new ZPEType[0]);
		ZPEType generated = HYPR.jitEntryPoint(source)
				.invoke(new ZPERuntimeEnvironment(), new ZPEType[0]);
		if (!expected.equals(String.valueOf(portable)) || !expected.equals(String.valueOf(generated))) {
			throw new AssertionError("HYPR capture mismatch for:\n" + source
					+ "\nexpected: " + expected
					+ "\nportable: " + portable
					+ "\ngenerated: " + generated);
		}
	}

	/**
	 * The standard interpreter's result is the reference, and both HYPR results must match its
	 * string form exactly.
	 */
	public static void assertParity(String source) throws Exception {
		ZPEType standard = ZPEKit.interpret(source, new ZPEType[0], 5);
		// Each backend gets a new runtime so that globals or statics changed by one run, such as
		// Counter::$count, cannot make another run pass.
		ZPEType portable = HYPR.portableEntryPoint(source)
				.invoke(new ZPERuntimeEnvironment(), new ZPEType[0]);
		ZPEType generated = HYPR.jitEntryPoint(source)
				.invoke(new ZPERuntimeEnvironment(), new ZPEType[0]);
		// String.valueOf turns a null result into "null", so a null from any backend is compared
		// as text instead of raising NullPointerException.
		String standardValue = String.valueOf(standard);
		String portableValue = String.valueOf(portable);
		String generatedValue = String.valueOf(generated);
		if (!standardValue.equals(portableValue) || !standardValue.equals(generatedValue)) {
			throw new AssertionError("HYPR backend mismatch for:\n" + source
					+ "\nstandard: " + standardValue
					+ "\nportable: " + portableValue
					+ "\ngenerated: " + generatedValue);
		}
	}

}
