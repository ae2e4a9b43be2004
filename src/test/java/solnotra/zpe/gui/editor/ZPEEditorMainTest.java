package solnotra.zpe.gui.editor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.utilities.RecentFilesManager;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class ZPEEditorMainTest {

    @TempDir
    Path home;
    ZPEEditorMain editor;

    @BeforeEach
    void openEditor() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("user.home", home.toString());
        ZPEInstance.INSTALL_PATH = home.resolve(".zpe").toString();
        new File(ZPEInstance.INSTALL_PATH).mkdirs();
    }

    /** Shows a window on the event thread (modal ones block there), checks it shows, closes it. */
    private static void opens(Class<? extends Window> type, Runnable show) throws Exception {
        SwingUtilities.invokeLater(show);
        Window found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(50);
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    found = window;
                }
            }
        }
        assertNotNull(found, type.getSimpleName());
        SwingUtilities.invokeAndWait(found::dispose);
    }

    @Test
    void theEditorOpensEditsSavesAndKeepsItsSettings() throws Exception {
        Path file = Files.writeString(home.resolve("main.yas"), "print(1)\n");
        SwingUtilities.invokeAndWait(() -> {
            editor = new ZPEEditorMain(file.toString(), false);
            editor.setVisible(true);
        });
        assertTrue(editor.isShowing());
        assertEquals("print(1)\n", editor.getEditor().getText());
        SwingUtilities.invokeAndWait(() -> {
            editor.getEditor().setCaretPosition(0);
            editor.doReplacement("absolute_value(-1)\n");
            assertTrue(editor.getTitle().startsWith("*main.yas"));
            assertTrue(editor.save());
            editor.close();
        });
        assertEquals("absolute_value(-1)\nprint(1)\n", Files.readString(file));
        assertEquals(List.of(file.toString()),
                new RecentFilesManager(ZPEInstance.getInstallPath() + "recent_files.properties", "").getRecentFiles());
        assertTrue(Files.readString(Path.of(ZPEInstance.getInstallPath() + "gui.properties")).contains("EDITOR_WIDTH"));
    }

    @Test
    void theEditorsDialogsOpen() throws Exception {
        SwingUtilities.invokeAndWait(() -> editor = new ZPEEditorMain(null, true));
        opens(ZPEFunctionGenerator.class, () -> new ZPEFunctionGenerator("absolute_value", "Math",
                "absolute_value ({number} n)", editor).setVisible(true));
        opens(AIAssistant.class, () -> new AIAssistant(editor, editor.getEditor()).setVisible(true));
        opens(AIAssistantResult.class, () -> new AIAssistantResult(editor, "print(1)", editor.getEditor()).setVisible(true));
        opens(ZPEOnlineLoginPanel.class, () -> new ZPEOnlineLoginPanel(editor).display());
        ZPEMap files = new ZPEMap();
        files.put(new ZPEString("demo"), new ZPEString("abc"));
        opens(ZPEOnlineFileChooser.class, () -> new ZPEOnlineFileChooser(editor, null, files, new ArrayList<>(List.of("demo")), true));
        SwingUtilities.invokeAndWait(editor::dispose);
    }
}
