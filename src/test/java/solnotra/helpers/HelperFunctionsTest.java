package solnotra.helpers;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HelperFunctionsTest {

    @Test
    void argumentMapPairsOptionsWithValuesAndStopsAtArgs() throws Exception {
        HashMap<String, String> map = HelperFunctions.generateArgumentMap(new String[]{
                "-h", "--silent", "-level", "2", "-error", "-1", "-clear", "--version", "--json",
                "-args", "-k", "x"});
        assertNull(map.get("-h"));
        assertTrue(map.containsKey("--silent"));
        assertEquals("2", map.get("-level"));
        assertEquals("-1", map.get("-error"));
        assertTrue(map.containsKey("-clear"));
        assertTrue(map.containsKey("--json"));
        assertFalse(map.containsKey("-k"));
        assertEquals("list", HelperFunctions.generateArgumentMap(new String[]{"--zpec", "list"}).get("--zpec"));
        assertFalse(HelperFunctions.generateArgumentMap(new String[]{"file.yas", "a", "b"}).containsKey("a"));
    }

    @Test
    void optionWithoutValueIsRefused() {
        HelperFunctions.NoArgumentValueProvided atEnd = assertThrows(HelperFunctions.NoArgumentValueProvided.class,
                () -> HelperFunctions.generateArgumentMap(new String[]{"--properties", "-k"}));
        assertTrue(atEnd.getMessage().contains("-k"));
        assertThrows(HelperFunctions.NoArgumentValueProvided.class,
                () -> HelperFunctions.generateArgumentMap(new String[]{"-h", "-level", "--silent"}));
    }

    @Test
    void propertiesRoundTripAndFailures(@TempDir Path dir) throws IOException {
        Properties p = new Properties();
        p.setProperty("KEY", "a value");
        String file = dir.resolve("x.properties").toString();
        HelperFunctions.saveProperties(p, file, "comment");
        assertEquals("a value", HelperFunctions.readProperties(file).getProperty("KEY"));
        assertThrows(IOException.class, () -> HelperFunctions.readProperties(dir.resolve("missing").toString()));
        assertThrows(UncheckedIOException.class,
                () -> HelperFunctions.saveProperties(p, dir.resolve("no/such/dir.properties").toString(), null));
    }

    @Test
    void resourcesComeFromTheClasspath() {
        assertTrue(HelperFunctions.getResource("/files/zpe_copyright.txt").contains("Copyright"));
        assertThrows(UncheckedIOException.class, () -> HelperFunctions.getResource("/files/none.txt"));
    }

    @Test
    void padStringFillsToWholeBlocks() {
        assertEquals(16, HelperFunctions.padString("", 16).length());
        assertEquals(16, HelperFunctions.padString("abc", 16).length());
        assertEquals("0123456789abcdef", HelperFunctions.padString("0123456789abcdef", 16));
        assertEquals(32, HelperFunctions.padString("0123456789abcdefX", 16).length());
    }

    @Test
    void digestsAndHex() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HelperFunctions.sha1("abc"));
        assertEquals("00FF7F", HelperFunctions.getHexString(new byte[]{0, -1, 127}));
    }
}
