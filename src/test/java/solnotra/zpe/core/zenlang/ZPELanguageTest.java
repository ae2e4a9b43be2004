package solnotra.zpe.core.zenlang;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEChildJvm;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The -m job: a language definition is trained, then source written in it runs with its
 * arguments.
 */
class ZPELanguageTest {

    @TempDir
    Path home;

    @Test
    void trainThenRunSourceWithArguments() throws Exception {
        Files.writeString(home.resolve("greet.zlang"), """
                {"name": "Greet", "rules": [
                 {"name": "say", "pattern": "say (?<v>[^\\\\n]+)", "action": "print", "parameters": ["v"]},
                 {"name": "let", "pattern": "let (?<a>[^\\\\n]+)", "action": "assignment", "parameters": ["a"]}
                ]}
                """);
        Files.writeString(home.resolve("prog.txt"), "let $x = 2 + 3\nsay $x\nsay $args[1]\n");
        String trained = ZPEChildJvm.run(home, "", "-m", "greet.zlang", "--train");
        assertTrue(trained.contains("Trained syntax installed: " + home.resolve(".zpe/syntaxes/Greet.zsyntax")), trained);
        String run = ZPEChildJvm.run(home, "", "-m", "prog.txt", "Greet", "-args", "a", "b");
        assertTrue(run.startsWith("0\n") && run.endsWith("5\nb\n"), run);
    }

    @Test
    void concatenationsAndStringsOfOneSymbolPrintInFull() throws Exception {
        String run = runSay("say \"a\" & \"b\" & \"c\"\nsay (\"a\" & \"b\")\nsay \"a\" & \"-\" & \"b\"\nsay \"!\"\n");
        assertTrue(run.startsWith("0\n") && run.endsWith("abc\nab\na-b\n!\n"), run);
    }

    @Test
    void productsAndQuotientsAfterASumFollowPrecedence() throws Exception {
        String run = runSay("say 2 + 3 * 4\nsay 8 - 6 / 3\nsay (2 + 3) * 4\nsay 1 + 2 * 3 - 4\nsay 2 * 3 + 4 * 5\n");
        assertTrue(run.startsWith("0\n") && run.endsWith("14\n6\n20\n3\n26\n"), run);
    }

    /** Trains the one-rule Say language and runs <code>program</code> in it. */
    private String runSay(String program) throws Exception {
        Files.writeString(home.resolve("say.zlang"), """
                {"name": "Say", "rules": [{"name": "say", "pattern": "say (?<v>[^\\\\n]+)", "action": "print", "parameters": ["v"]}]}
                """);
        Files.writeString(home.resolve("prog.txt"), program);
        ZPEChildJvm.run(home, "", "-m", "say.zlang", "--train");
        return ZPEChildJvm.run(home, "", "-m", "prog.txt", "Say");
    }
}
