package solnotra.zpe.gui;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEInstance;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class ZPEConsoleTest {

    @Test
    void theConsoleOpens(@TempDir Path home) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        ZPEInstance.INSTALL_PATH = home.toString();
        ZPEConsole[] console = new ZPEConsole[1];
        SwingUtilities.invokeAndWait(() -> console[0] = new ZPEConsole(5));
        assertTrue(console[0].isShowing());
        SwingUtilities.invokeAndWait(console[0]::dispose);
    }

    @Test
    void theConsoleOpensAtItsSavedPosition(@TempDir Path home) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        ZPEInstance.INSTALL_PATH = home.toString();
        Files.writeString(home.resolve("gui.properties"), "CONSOLE_XPOS=37\nCONSOLE_YPOS=41\n");
        ZPEConsole[] console = new ZPEConsole[1];
        SwingUtilities.invokeAndWait(() -> console[0] = new ZPEConsole(5));
        assertEquals(new Point(37, 41), console[0].getLocation());
        SwingUtilities.invokeAndWait(console[0]::dispose);
    }
}
