package solnotra.zpe.core;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class YASSPredefinedFunctionsTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void startUp() {
        ZPEChildJvm.useHome(home);
    }

    @AfterEach
    void disableAgain() {
        YASSPredefinedFunctions.DISABLE_COMMANDS = true;
    }

    /** Runs the body as main($d) at the level with $d the temporary directory; returns main's result as text. */
    private static String run(int level, String body) throws Exception {
        ZPEType[] args = {new ZPEString(home.toString())};
        return String.valueOf(new ZPERuntimeEnvironment(level).interpret("function main($d)\n" + body + "\nend function", args));
    }

    @Test
    void math() throws Exception {
        assertEquals("[2, 3, 2.56, 3, 4, 3, 3, -1, 43, 120, 9223372036854775807, 10, 4, 1]",
                run(0, "return [floor(2.7), ceil(2.1), round(2.567, 2), round(2.5), sqrt(16), cbrt(27), abs(-3), sign(-4), "
                        + "int(\"42\") + 1, factorial(5), max_integer(), limit(15, 0, 10), rand(4, 4), sin(0) + cos(0)]"));
    }

    @Test
    void strings() throws Exception {
        assertEquals("[5, ell, [a, b, , c], true, X, 65, B, a, [1, 4], -1, a-a, true, a1, [ab, c], hello!]",
                run(0, "return [str_len(\"hello\"), substr(\"hello\", 1, -1), split(\"a,b,,c\", \",\"), contains(\"hello\", \"he\", \"lo\"), "
                        + "upper(\"x\"), char_to_int(\"A\"), int_to_char(66), trim(\"  a \"), str_find(\"abcabc\", \"bc\"), compare(\"a\", \"b\"), "
                        + "replace(\"aXa\", \"X\", \"-\"), is_numeric(\"1.5\"), concat(\"a\", 1), str_divide(\"abc\", 2), str_splice(\"hello world\", 5, 6, \"!\")]"));
    }

    @Test
    void listsAndMaps() throws Exception {
        assertEquals("[[1, 2, 3, 9], 9, 1, [2, 3], 1-2, 1, [2, 1], [a, b, c], 3, false, null, 4]",
                run(0, "$l = [3, 1, 2]\nsort($l)\npush($l, 9)\n$m = dict([\"a\", \"b\"], [1, 2])\nmap_put($m, \"c\", 3)\n"
                        + "return [list_compose(1, 2, 3, 9), pop($l), dequeue($l), slice([1, 2, 3, 4], 1, -1), join([1, 2], \"-\"), "
                        + "list_index_of($l, 3), reverse([1, 2]), keys($m), map_get($m, \"c\"), map_contains($m, \"z\"), "
                        + "list_swap_elements([1], 0, 1), list_get_length([1, 2, 3, 4])]"));
    }

    @Test
    void listJoinPutsTheDelimiterAfterAnEmptyFirstElement() throws Exception {
        assertEquals(",a,b", run(0, "return list_join([\"\", \"a\", \"b\"], \",\")"));
    }

    @Test
    void filesDirectoriesAndZip() throws Exception {
        assertEquals("[true, 3, one, [b.txt], true, a.txt, true, false, [111, 110, 101]]",
                run(3, "$f = $d & \"/a.txt\"\nwrite_file($f, \"one\")\nmkdir($d & \"/sub\")\nfcopy($f, $d & \"/sub/b.txt\")\n"
                        + "zip($d & \"/sub\", $d & \"/s.zip\")\nunzip($d & \"/s.zip\", $d & \"/out\")\n"
                        + "return [fexists($f), fsize($f), read_file($d & \"/out/sub/b.txt\"), ls($d & \"/out/sub\"), dir_exists($d & \"/sub\"), "
                        + "fname($f), fdelete($f), fexists($f), fbytes($d & \"/sub/b.txt\")]"));
    }

    @Test
    void dataFormats() throws Exception {
        assertEquals("[[1, x], [[a, b], [1, 2]], [s=>[k=>v]], 2, b, Tom, 7, true]",
                run(0, "$x = xml_decode(\"<a><b>hi</b></a>\")\n$t = toml_decode(\"[owner]\\nname = 'Tom'\\nage = 7\")\n"
                        + "return [json_decode(json_encode([1, \"x\"])), csv_decode(\"a,b\\n1,2\"), ini_decode(\"[s]\\nk=v\"), "
                        + "count(split(csv_encode([[1, 2]]), \",\")), $x[\"children\"][0][\"name\"], $t[\"owner\"][\"name\"], $t[\"owner\"][\"age\"], "
                        + "contains(ics_encode([\"summary\" => \"Meet\", \"start\" => 0]), \"SUMMARY:Meet\", \"DTSTART:19700101T000000Z\")]"));
    }

    @Test
    void xmlDecodeReadsNoFileThroughAnEntity() throws Exception {
        Files.writeString(home.resolve("secret.txt"), "top secret");
        String xml = "\"<!DOCTYPE r [<!ENTITY x SYSTEM 'file://\" & $d & \"/secret.txt'>]><r>&x;</r>\"";
        assertTrue(assertThrows(ZPERuntimeException.class, () -> run(0, "return xml_decode(" + xml + ")")).getMessage().contains("DOCTYPE"));
    }

    @Test
    void cryptographyAndCache() throws Exception {
        assertEquals("[ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad, aGk=, hi, secret, true, [1, [2]], [k]]",
                run(2, "write_cache_value(\"k\", [1, [2]])\nreturn [sha256(\"abc\"), base64enc(\"hi\"), base64dec(\"aGk=\"), "
                        + "decrypt(encrypt(\"secret\", \"key\"), \"key\"), encrypt(\"a\", \"key\") != \"a\", cache_read(\"k\"), cache_list()]"));
    }

    @Test
    void consoleAndSystem() throws Exception {
        InputStream in = System.in;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZPERuntimeEnvironment env = new ZPERuntimeEnvironment(0);
        env.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            System.setIn(new ByteArrayInputStream("a\nb\n".getBytes(StandardCharsets.UTF_8)));
            ExitHalt halt = assertThrows(ExitHalt.class, () -> env.interpret("echo(input(\"?\"), get_input())\nnew_line()\nbye_bye(4)\necho(1)"));
            assertEquals("4", halt.getMessage());
        } finally {
            System.setIn(in);
        }
        assertEquals("?a b" + System.lineSeparator() + System.lineSeparator(), out.toString(StandardCharsets.UTF_8));
        assertEquals("7", run(0, "try\nthrow_error(\"x\")\ncatch($e)\nreturn 7\nend try\nreturn 1"));
    }

    @Test
    void timeNetworkLogAndInformation() throws Exception {
        assertEquals("[true, LIST, true, true, true, Math, true]",
                run(1, "$t = time()\nsleep(20)\n$h = json_decode(func_help(\"sqrt\"))\n"
                        + "return [time() - $t >= 20, get_type([1]), hostname() != \"\", ip_address() != \"\", print_log(\"x\"), "
                        + "keys(functions())[4], $h[\"header\"] == \"square_root ({number} n)\"]"));
    }

    @Test
    void aliasesAndDisabledCommands() {
        assertEquals("sine", YASSPredefinedFunctions.resolveName("sin"));
        assertTrue(ZPEKit.internalFunctionExists("bye_bye"));
        assertEquals(null, ZPEKit.getFunction("no_such_function"));
        ZPERuntimeEnvironment env = new ZPERuntimeEnvironment(3);
        ZPERuntimeException disabled = assertThrows(ZPERuntimeException.class, () -> env.interpret("shutdown()"));
        assertTrue(disabled.getMessage().contains("disabled"), disabled.getMessage());
        assertEquals(1, ZPEKit.getFunction("update_zpe").mode());
        YASSPredefinedFunctions.DISABLE_COMMANDS = false;
        assertEquals(0, ZPEKit.getFunction("update_zpe").mode());
        ZPERuntimeException refused = assertThrows(ZPERuntimeException.class, () -> env.interpret("shutdown()"));
        assertTrue(refused.getMessage().contains("permission level 5"), refused.getMessage());
    }

    @Test
    void wrongArgumentsAndPermission() {
        ZPERuntimeEnvironment env = new ZPERuntimeEnvironment(1);
        assertEquals("The function `floor ({number} n)` expects a number for `n` but was given a list.",
                assertThrows(ZPERuntimeException.class, () -> env.interpret("flr([1])")).getMessage());
        assertEquals("The function `list_add_element ({list} list, {mixed} value)` expects 2 argument(s) but was given 1.",
                assertThrows(ZPERuntimeException.class, () -> env.interpret("push([1])")).getMessage());
        assertTrue(assertThrows(ZPERuntimeException.class, () -> env.interpret("read_file(\"x\")")).getMessage()
                .contains("needs permission level 3 but the program runs at level 1"));
    }

    /** Runs ZPE.main silently and returns what it printed. */
    private static String main(String... args) throws Exception {
        return ZPEChildJvm.main(false, args);
    }

    @Test
    void helpAndManualZACs() throws Exception {
        assertTrue(main("-h", "functions", "--silent").contains("limit_real ({number} value, {number} min, {number} max)"));
        String commands = main("-h", "commands", "--silent");
        assertTrue(commands.contains("ZPE functions (133 available)") && commands.contains("  Math functions")
                && commands.contains("    floor({number} n)") && commands.contains("    update_zpe"), commands);
        assertTrue(main("--man", "sin", "--json", "--silent").contains("\"header\" : \"sine ({number} angle)\""));
        assertTrue(main("--man", "floor", "--html", "--silent").contains("Rounds <code>n</code> down"));
        assertTrue(main("--man", "Math::random_number", "--silent").contains("random_number ({number} max, {number} min)"));
        assertTrue(main("--man", "no_such_function", "--silent").contains("No manual entry found."));
    }

    @Test
    void kitFunctions() throws Exception {
        assertEquals("sine ({number} angle)", ZPEKit.getFunction("sin").manualHeader());
        assertEquals("square_root ({number} n)", ZPEKit.getFunctionManualHeader("square_root"));
        assertEquals("Rounds __n__ up to a whole number.", ZPEKit.getFunctionManualEntry("ceil"));
        assertEquals("Rounds <code>n</code> up to a whole number.", ZPEKit.getFunctionManualEntryAsHtml("ceiling"));
        assertTrue(ZPEKit.getFunctionManualEntryAsStyledHtml("ceiling", true).contains("<code style='background:#555;"));
        assertTrue(ZPEKit.getFunctionManualEntryAsStyledHtml("ceiling", false).contains("border-radius:5px;padding:0 4px;'>"));
        assertEquals("File", ZPEKit.getFunctionCategory("zip"));
        assertEquals(122, ZPEKit.getFunctionReturnType("split"));
        assertEquals(1.0, ZPEKit.getFunctionVersion("split"));
        assertEquals(5, ZPEKit.getFunctionMinimumPermissionLevels("update_zpe"));
        assertEquals(133, ZPEKit.getAllFunctions().size());
        assertEquals("std_out", ZPEKit.getBuiltInFunctions()[0]);
        assertTrue(ZPEKit.internalFunctionExists("sqrt") && !ZPEKit.internalFunctionExists("no_such_function"));
        ZPERuntimeEnvironment env = new ZPERuntimeEnvironment(0);
        assertEquals("4", ZPEKit.runPredefinedInternalFunction(env, "sqrt", ZPERuntimeEnvironment.argumentChain(new ZPEType[]{new ZPENumber(16)})).toString());
    }
}
