package solnotra.zpe.gui.editor;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ConsoleOutputTextAreaTest {

    @Test
    void aLaunchedProcessWritesItsOutputAndItsExitIntoThePane() throws Exception {
        ConsoleOutputTextArea console = new ConsoleOutputTextArea("", Color.white);
        CountDownLatch finished = new CountDownLatch(1);
        console.addProcessFinishedListener(finished::countDown);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        console.runCommand(List.of(java, "-version"), null, "Checking Java", true);
        assertTrue(finished.await(30, TimeUnit.SECONDS));
        for (int i = 0; i < 50 && !console.getText().contains("Process exited"); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        String text = console.getText();
        assertTrue(text.startsWith("Checking Java") && text.contains("version") && text.contains("Process exited with code 0"), text);
    }
}
