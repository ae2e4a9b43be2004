package solnotra.zpe.gui;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEChildJvm;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class CommandWindowTest {

    @Test
    void aLineShowsWhatItPrintedAndAnErrorShowsItsMessage() {
        assertEquals("6\n", CommandWindow.run("print(2 * 3)"));
        assertTrue(CommandWindow.run("print(").startsWith("Error: "));
    }

    @Test
    void withoutADisplayTheEditorAndQuickfireRefuseToStart(@TempDir Path home) throws Exception {
        for (String zac : List.of("-g", "-q")) {
            String output = ZPEChildJvm.run(home, "", ZPEChildJvm.HEADLESS, zac);
            assertTrue(output.startsWith("1\n"), output);
            assertTrue(output.contains("being run in a headless (non-GUI supporting) environment"), output);
        }
    }

    @Test
    void quickfireOpens() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        CommandWindow[] window = new CommandWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            window[0] = new CommandWindow();
            window[0].setVisible(true);
        });
        assertTrue(window[0].isShowing());
        SwingUtilities.invokeAndWait(window[0]::dispose);
    }
}
