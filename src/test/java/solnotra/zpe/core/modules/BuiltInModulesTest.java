package solnotra.zpe.core.modules;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEChildJvm;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The built-in modules as YASS programs call them (Module::method), run with zpe -r in a child
 * JVM with a throw-away home, and the registry's rules: permission levels, wrong argument types,
 * DISABLED_MODULES and DISABLED_OBJECTS. The Graphics window needs a display (Xvfb).
 */
class BuiltInModulesTest {

    @TempDir
    Path home;

    /** Runs the script at the permission level; the exit code, a newline, then the output. */
    private String run(String level, String code) throws Exception {
        return ZPEChildJvm.runScript(home, code, "-level", level);
    }

    @Test
    void mathCliUtilitiesAndZpeInfo() throws Exception {
        String output = run("0", """
                $l = [2, 4, 4, 4, 5, 5, 7, 9]
                print(Math::mean($l), Math::standard_deviation($l), Math::range($l), Math::minimum($l), Math::maximum($l))
                print(Math::limit_number(12, 0, 10), Math::random_number(3, 3))
                CLI::overwrite("over")
                print("")
                print(Utilities::string_to_list("abc"), Utilities::generate_alphabet()[0][25])
                print(ZPE::is_native(), ZPE::get_version() != "", ZPE::get_zpe_time() >= 0, ZPE::get_property("DISABLED_MODULES"))
                print(ZPE::list_zpe_structures())
                print(ZPE::list_zpe_modules()["Math"]["methods"])
                Math::mean("x")
                """);
        assertTrue(output.contains("5 2 7 2 9\n10 3\n\r\033[Kover\n[a, b, c] Z\nfalse true true Input;\n"
                + "[DateObject, Converter, DOM, Database, ImageObject, Stream, TextFileReader, Socket, ProcessObject, ScheduledCommand, Pair, Point, ParserObject, UI]\n"
                + "[random_number, limit_number, range, mean, minimum, maximum, standard_deviation]\n"), output);
        assertTrue(output.contains("Math::mean expects a list of numbers"), output);
        Files.writeString(home.resolve("a.txt"), "x\ny\n");
        String diff = "print(count(Utilities::diff(\"a.txt\", \"a.txt\", true)))\n";
        String compared = run("3", diff);
        assertTrue(compared.endsWith("\n2\n"), compared);
        assertTrue(run("0", diff).contains("requires permission level 3"));
    }

    @Test
    void cryptographyAndStorageRoundTrips() throws Exception {
        Files.writeString(home.resolve("plain.txt"), "secret text");
        String output = run("4", """
                $e = Cryptography::aes_encrypt("hello world", "key")
                print($e != "hello world", Cryptography::aes_decrypt($e, "key"), Cryptography::aes_decrypt(Cryptography::aes_encrypt("hi", "key", 2), "key", 2))
                print(Cryptography::aes_decrypt(Cryptography::aes_encrypt("hello world", "clé secrète"), "clé secrète"), Cryptography::aes_encrypt("hello world", "key"))
                print(Cryptography::file_encrypt("plain.txt", "plain.enc", "pw"), Cryptography::file_decrypt("plain.enc", "plain.dec", "pw"))
                print(Cryptography::file_decrypt("plain.enc", "wrong.dec", "other"))
                Storage::save("store.bin", ["a" => [1, 2], "b" => "x"])
                print(Storage::open("store.bin"))
                """);
        assertTrue(output.endsWith("true hello world hi\nhello world eDaHTboBwLuRIlE/ye1GtA==\n1 1\n0\n[a=>[1, 2], b=>x]\n"), output);
        assertEquals("secret text", Files.readString(home.resolve("plain.dec")));
        assertFalse(Files.readString(home.resolve("plain.enc"), StandardCharsets.ISO_8859_1).contains("secret"));
        assertFalse(Files.exists(home.resolve("wrong.dec")));
        assertTrue(run("1", "Storage::save(\"s.bin\", 1)\n").contains("requires permission level 4"));
    }

    @Test
    void disabledModulesAndObjectsAreNotFound() throws Exception {
        run("0", "print(1)\n");
        Files.writeString(home.resolve(".zpe/zpe.properties"), "\nDISABLED_MODULES=Input;CLI\nDISABLED_OBJECTS=Pair\n", StandardOpenOption.APPEND);
        String output = run("0", "print(ZPE::list_zpe_structures()[10], count(ZPE::list_zpe_modules()))\n$p = new Pair(1, 2)\n");
        assertTrue(output.contains("Point 6\n") && output.contains("Structure 'Pair' not found"), output);
        assertTrue(run("0", "CLI::bell()\n").contains("CLI::bell does not exist"));
    }

    @Test
    void graphicsWindowDrawsAndReadsItsFrame() throws Exception {
        assertTrue(run("0", "Graphics::draw_maze_frame(1, [\"##\", \"#\"], 0, 0)\n").contains("same width"));
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        String output = run("0", """
                $win = Graphics::create_window("Game", 200, 200)
                print(Graphics::is_open($win))
                Graphics::draw_frame($win, [[0, 0, 0.05]], -0.5, -0.5, 0.2)
                print(Graphics::Collision::touching_colour($win, -0.5, -0.5, 0.05, 0.05, 0, "#000000"))
                Graphics::draw_maze_frame($win, ["#####", "#  G#", "#####"], 1, 1)
                print(Graphics::Collision::touching_colour($win, 0.9, 0.9, 0.1, 0.1, 0, "#28283c"), Graphics::key_down($win, "w"))
                Graphics::close($win)
                print(Graphics::is_open($win))
                """);
        assertTrue(output.endsWith("true\ntrue\ntrue false\nfalse\n"), output);
    }
}
