package solnotra.zpe.core;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import solnotra.helpers.HelperFunctions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start-up ZACs, tried through ZPE.main: in this JVM when the ZAC returns, in a child JVM
 * when it ends the process with System.exit.
 */
class ZPECommandLineTest {

    @TempDir
    Path home;

    @BeforeEach
    void installInTemporaryHome() throws Exception {
        ZPEChildJvm.useHome(home);
        // The banner's update check goes to a closed loopback port.
        ZPEChildJvm.setting("UPDATE_PATH", "http://127.0.0.1:9/");
    }

    @AfterEach
    void restoreTheDefaultsForLaterTests() throws InterruptedException {
        // The banner's background update check may still be logging into the temporary home.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("ZPE update check")) {
                t.join(5000);
            }
        }
        ZPEInstance.SILENT = false;
        ZPEInstance.USE_COLOR = false;
        ZPEInstance.FORCE_DISABLE_COLOUR = false;
        ZPEInstance.PERMISSION_LEVEL_LOCKED = false;
        ZPEInstance.ERROR_LEVEL = 2;
        ZPEInstance.USER_DEFINED_PERMISSION_LEVEL = 3;
    }

    /** Runs ZPE.main here and returns what it printed on both streams. */
    private static String main(String... args) throws Exception {
        return ZPEChildJvm.main(true, args);
    }

    /** Runs ZPE in a child JVM and returns its exit code, a newline, then its output. */
    private String run(String... args) throws Exception {
        return ZPEChildJvm.run(home, "", ZPEChildJvm.HEADLESS, args);
    }

    @Test
    void noArgumentsListsTheZacsAndTheLogo() throws Exception {
        String result = run();
        assertTrue(result.startsWith("0\n"), result);
        assertTrue(result.contains("You must specify a run command."));
        assertTrue(result.contains("--version [--verbose | --json | --short | --major | --minor]"));
        assertTrue(result.contains("|___  /"));
    }

    @Test
    void bannerIsPrintedBeforeAZacUnlessClearOrSilent() throws Exception {
        String banner = "ZPE Programming Environment (ZPE)";
        String output = main("--copyright");
        assertTrue(output.indexOf(banner) >= 0 && output.indexOf(banner) < output.indexOf("All rights reserved"), output);
        assertFalse(main("--copyright", "-clear").contains(banner));
        output = main("--copyright", "--silent");
        assertFalse(output.contains(banner));
        assertTrue(output.contains("All rights reserved") && ZPEInstance.SILENT);
    }

    @Test
    void colourFollowsColorAndColorless() throws Exception {
        assertTrue(main("-h", "config", "--color", "--silent").contains("\u001B[32mERROR_LEVEL"));
        ZPEChildJvm.setting("FORCE_CLI_COLOUR", "true");
        assertFalse(main("--copyright", "--colorless").contains("\u001B["));
    }

    @Test
    void errorAndLevelOptionsAndTheLockedLevel() throws Exception {
        main("-h", "-error", "0", "-level", "5", "--silent");
        assertEquals(0, ZPEInstance.ERROR_LEVEL);
        assertEquals(5, ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);

        ZPEChildJvm.setting("PERMISSION_LEVEL", "1");
        assertTrue(main("-h", "-level", "5", "--silent").contains("The permission level is locked."));
        assertEquals(1, ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "--copyright|All rights reserved",
            "-h|\"-h log\"",
            "-h changes|ZPE Ousegate",
            "-h log|a logged line",
            "--log|a logged line",
            "-h config|DEFAULT_PERMISSION_LEVEL",
            "-h keywords|function, structure"})
    void informationZacs(String zac, String expected) throws Exception {
        ZPE.log("a logged line");
        List<String> args = new ArrayList<>(List.of(zac.split(" ")));
        args.add("--silent");
        assertTrue(main(args.toArray(new String[0])).contains(expected), zac);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "|\"Ousegate\" October 2026",
            "--verbose|ZPE CLI version                        : 1.8.1",
            "--short|1.14.10.",
            "--major|1.14",
            "--minor|10",
            "--json|\"major_version\" : \"1.14\""})
    void versionZac(String flag, String expected) throws Exception {
        String result = flag == null ? run("--version") : run("--version", flag);
        assertTrue(result.startsWith("0\n") && result.contains(expected), result);
    }

    @Test
    void configureWritesTheDefaultsAgain() throws Exception {
        ZPEChildJvm.setting("ERROR_LEVEL", "0");
        main("--configure", "--silent");
        assertEquals("2", HelperFunctions.readProperties(ZPEInstance.CONFIGURATION_PATH).getProperty("ERROR_LEVEL"));
    }

    @Test
    void propertiesListSetAndRefuseUnknownKeys() throws Exception {
        String result = run("--properties", "--silent");
        assertTrue(result.startsWith("0\n") && result.contains(ZPEInstance.CONFIGURATION_PATH), result);
        assertTrue(run("--properties", "-k", "ERROR_LEVEL", "-v", "1").contains("Value for ERROR_LEVEL is set to 1"));
        assertEquals("1", HelperFunctions.readProperties(ZPEInstance.CONFIGURATION_PATH).getProperty("ERROR_LEVEL"));
        result = run("--properties", "-k", "NO_SUCH_KEY", "-v", "1", "--silent");
        assertTrue(result.startsWith("1\n") && result.contains("Property NO_SUCH_KEY does not exist"), result);
        result = run("--properties", "-t", "gui", "--silent");
        assertTrue(result.startsWith("0\n") && result.contains("All set properties:"), result);
    }
}
