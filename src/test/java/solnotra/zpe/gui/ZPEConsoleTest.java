package solnotra.zpe.gui;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEInstance;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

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
}
