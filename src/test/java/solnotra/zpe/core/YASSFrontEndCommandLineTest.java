package solnotra.zpe.core;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.helpers.HelperFunctions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ZACs that read YASS without running it, through ZPE.main on files written here.
 */
class YASSFrontEndCommandLineTest {

    @TempDir
    Path home;

    private Path source;
    private Path broken;

    @BeforeEach
    void setUp() throws Exception {
        ZPEChildJvm.useHome(home);
        Properties p = HelperFunctions.readProperties(ZPEInstance.CONFIGURATION_PATH);
        p.setProperty("UPDATE_PATH", "http://127.0.0.1:9/");
        HelperFunctions.saveProperties(p, ZPEInstance.CONFIGURATION_PATH, null);
        source = Files.writeString(home.resolve("app.yas"), "function main()\n  for($i = 1 to 3)\n"
                + "    print(\"n\" & $i * 2)\n  end for\nend function\n");
        broken = Files.writeString(home.resolve("bad.yas"), "function main(\n  print(1)\nend function\n");
    }

    private static String main(String... args) throws Exception {
        return ZPEChildJvm.main(false, args);
    }

    @Test
    void readingZacs() throws Exception {
        String file = source.toString();
        assertTrue(main("-s", file, "--silent").startsWith("FUNCTION FUNCTION_CALL LBRA RBRA FOR LBRA VARIABLE ASSIGN"));
        assertTrue(main("-s", file, "--clean", "--silent").startsWith(" function main ( ) for ( $i = 1 to 3 )"));
        assertTrue(main("-b", file, "--verbose", "--silent").startsWith("0C (FUNCTION) 03 (FUNCTION_CALL) 12 (LBRA)"));
        assertTrue(main("-t", file, "--silent").contains("FUNCTION : {ID:main}\n  FOR_TO"));
        assertTrue(main("-a", file, "--silent").startsWith("The provided code is valid code"));
        assertTrue(main("-a", broken.toString(), "--silent").startsWith("The provided code has errors"));
        assertTrue(main("-a", broken.toString(), "--diagnose", "--silent")
                .startsWith("ERROR at line 2: Syntax error in the parameter list on line 2: expected VARIABLE or `)`"));
        assertTrue(main("-u", file, "--silent").contains("FUNCTION: main"));
        assertTrue(main("-u", file, "--html", "--silent").startsWith("<article class=\"yass-unfold\">"));
        assertTrue(main("-h", "bytes", "--silent").contains("120 : NUMBER_TYPE"));
    }

    /** Runs ZPE in a child JVM (the -c ZAC checks for updates in the background) and returns its exit code and output. */
    private String run(String... args) throws Exception {
        return ZPEChildJvm.run(home, "", args);
    }

    @Test
    void compileAndDecompile() throws Exception {
        String out = home.resolve("app.zex").toString();
        assertTrue(run("-c", source.toString(), "-o", out, "--silent").contains("Status code: 0x00. Successful compile."));
        String decompiled = main("-y", out, "--silent");
        assertEquals(ZPEKit.decompile(ZPEKit.compile(Files.readString(source))).trim(), decompiled.trim());
        String secret = home.resolve("secret.zex").toString();
        assertTrue(run("-c", source.toString(), "-o", secret, "-k", "pw", "--silent").contains("0x00"));
        assertTrue(run("-c", broken.toString(), "-o", secret, "--silent").contains("Status code: 0x01."));
        Path project = Files.createDirectories(home.resolve("project"));
        Files.copy(source, project.resolve("main.yas"));
        assertTrue(run("-c", project.toString(), "-o", home.resolve("p.zex").toString(), "-optimise", "false", "--silent")
                .contains("0x00"));
        Files.writeString(project.resolve(".project.yas"), "includes \"main.yas\"\n");
        Files.copy(broken, project.resolve("bad.yas"));
        assertTrue(run("-c", project.toString(), "-o", home.resolve("p.zex").toString(), "--silent").contains("0x00"));
    }

    /** -y writes a query and an anonymous function, so its output runs as the source does. */
    @Test
    void decompiledQueryAndAnonymousFunctionRun() throws Exception {
        Path q = Files.writeString(home.resolve("q.yas"), "function main()\n  $l = [1, 2, 3, 4, 5]\n"
                + "  $big = from $x in $l where $x > 2 select $x * 10\n  print($big.to_list())\n"
                + "  $sq = function($a) return $a * $a end function\n  print($sq(6))\nend function\n");
        assertTrue(run("-c", q.toString(), "-o", "q.zex", "--silent").contains("0x00"));
        Files.writeString(q, main("-y", home.resolve("q.zex").toString(), "--silent"));
        assertEquals("0\n[30, 40, 50]\n36\n", run("-r", q.toString(), "--silent"));
    }

    /** The ZEX files of -c run by name (the child's folder is the home), with prompts, -f, -k and -y. */
    @Test
    void compiledPrograms() throws Exception {
        assertTrue(ZPEChildJvm.run(home, "My App\nn\nAnn\n", "-c", source.toString(), "-o", "named.zex").contains("0x00"));
        assertTrue(run("named.zex", "--info").contains("Author               : Ann"));
        Files.writeString(home.resolve("x.bin"), "text");
        assertTrue(run("x.bin", "--info").startsWith("0\nVersion could not be ascertained"));
        Files.writeString(Files.createDirectories(home.resolve("incs")).resolve("lib.yas"), "function triple($x)\n  return $x * 3\nend function\n");
        Path args = Files.writeString(home.resolve("args.yas"), "include \"lib.yas\"\nfunction main()\n  print(triple(4))\n"
                + "  for each($args as $a)\n    print($a)\n  end for\nend function\n");
        assertTrue(run("-c", args.toString(), "-o", "args.zex", "-f", "incs", "-k", "pw", "--silent").contains("0x00"));
        assertEquals("0\n12\none\ntwo\n", run("args.zex", "one", "two", "-k", "pw"));
        assertTrue(run("args.zex", "-k", "WRONG").startsWith("6\nThe passcode for the compiled application is wrong."));
        Path greeter = Files.writeString(home.resolve("greeter.yas"), "interface Greeter\n  public function greet()\n"
                + "    return \"Hello\"\n  end function\nend interface\nstructure Kept\n  protected function hidden()\n  end function\nend structure\n"
                + "function main()\nend function\n");
        assertTrue(run("-c", greeter.toString(), "-o", "g.zex", "--silent").contains("0x00"));
        String decompiled = main("-y", home.resolve("g.zex").toString(), "--silent");
        assertTrue(decompiled.contains("return \"Hello\"") && decompiled.contains("protected function hidden()"));
    }

    /** -c of a script in another folder finds its include beside it, or in -resource-root when given. */
    @Test
    void compileFindsIncludesBesideTheScriptOrInTheResourceRoot() throws Exception {
        Path app = Files.createDirectories(home.resolve("a"));
        Path root = Files.createDirectories(home.resolve("root"));
        Files.writeString(app.resolve("lib.yas"), "function greet($n)\n  return \"hi \" & $n\nend function\n");
        Files.writeString(root.resolve("lib.yas"), "function greet($n)\n  return \"root \" & $n\nend function\n");
        String prog = Files.writeString(app.resolve("prog.yas"), "include \"lib.yas\"\nfunction main()\n  print(greet(\"Ann\"))\nend function\n").toString();
        assertTrue(run("-c", prog, "-o", "p.zex", "--silent").contains("0x00"));
        assertEquals("0\nhi Ann\n", run("p.zex"));
        assertTrue(run("-c", prog, "-o", "r.zex", "-resource-root", root.toString(), "--silent").contains("0x00"));
        assertEquals("0\nroot Ann\n", run("r.zex"));
    }

    @Test
    void validateExitsWithTheCompilersMessage() throws Exception {
        assertTrue(run("-v", source.toString(), "--silent").matches("(?s)0\n.*Entry point {18}: main.*"));
        assertTrue(run("-v", broken.toString(), "--silent").matches("(?s)1\n.*Compiler error {15}: Syntax error found"
                + " in compilation at `GET_PARAMETERS` on line 2.*"));
    }
}
