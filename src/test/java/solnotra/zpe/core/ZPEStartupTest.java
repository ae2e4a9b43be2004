package solnotra.zpe.core;

import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.helpers.HelperFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZPEStartupTest {

    @TempDir
    Path home;

    @BeforeEach
    void useTemporaryHome() {
        System.setProperty("user.home", home.toString());
        ZPEInstance.locateInstallPath();
    }

    @AfterEach
    void restoreTheDefaultLevel() {
        ZPEInstance.USER_DEFINED_PERMISSION_LEVEL = 3;
    }

    private static String serialID() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(ZPEInstance.BASE_SETTINGS_PATH))) {
            return ((ZPESettingsFile) in.readObject()).serialID;
        }
    }

    @Test
    void firstRunCreatesTheInstallTreeAndASecondRunKeepsIt() throws Exception {
        ZPEStartup.loadSettings();
        Path install = home.resolve(".zpe");
        for (String entry : Set.of("tmp", "libraries", "transpilers", "sandbox", "plugins", "native-plugins", ".cache",
                "zpe.properties", "zpe.settings", "constants.properties", "aliases.properties")) {
            assertTrue(Files.exists(install.resolve(entry)), entry);
        }
        assertEquals(256, serialID().length());
        assertEquals(3, ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);

        Properties p = HelperFunctions.readProperties(ZPEInstance.CONFIGURATION_PATH);
        p.setProperty("DEFAULT_PERMISSION_LEVEL", "1");
        HelperFunctions.saveProperties(p, ZPEInstance.CONFIGURATION_PATH, null);
        String id = serialID();

        ZPEInstance.locateInstallPath();
        ZPEStartup.loadSettings();
        assertEquals(1, ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);
        assertEquals(id, serialID());
    }

    @Test
    void logRotatesAboveTwoMegabytes() throws IOException {
        Files.createDirectories(home.resolve(".zpe"));
        Path log = home.resolve(".zpe/log.txt");
        Files.write(log, new byte[2_000_001]);
        ZPE.log("after rotation");
        assertEquals("after rotation" + System.lineSeparator(), Files.readString(log));
        File[] rotated = new File(ZPEInstance.getLogPath()).listFiles();
        assertEquals(1, rotated.length);
        assertEquals(2_000_001, rotated[0].length());
    }

    @Test
    void historyIsSavedInTheInstallPathAndReadBack() throws IOException {
        Files.createDirectories(home.resolve(".zpe"));
        Terminal terminal = TerminalBuilder.builder().dumb(true).build();
        LineReader first = LineReaderBuilder.builder().terminal(terminal).build();
        ZPEHelperFunctions.readHistory(first, "history.txt");
        first.getHistory().add("print(1)");
        ZPEHelperFunctions.saveHistory(first, "history.txt");
        LineReader second = LineReaderBuilder.builder().terminal(terminal).build();
        ZPEHelperFunctions.readHistory(second, "history.txt");
        assertEquals("print(1)", second.getHistory().get(0));
    }

    @Test
    void lockdownFileIsOutsideTheHome() {
        assertFalse(ZPEHelperFunctions.getPlatformSpecificLockdownFile().toPath().startsWith(home));
    }
}
