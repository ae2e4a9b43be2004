package solnotra.zpe.gui;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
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
            Process zpe = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                    "solnotra.zpe.core.ZPE", zac).redirectErrorStream(true).start();
            String output = new String(zpe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(1, zpe.waitFor(), output);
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
