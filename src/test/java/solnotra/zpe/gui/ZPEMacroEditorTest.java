package solnotra.zpe.gui;

import javafx.application.Platform;
import org.junit.jupiter.api.Test;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfTextArea;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.types.ZPEString;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class ZPEMacroEditorTest {

    private static ZPEObject linkedObject(ZPERuntimeEnvironment runtime) throws Exception {
        ZPEObject app = new ZPEObject(runtime, null, "$app");
        app.addPropertyByName("title");
        app.setProperty("title", new ZPEString("Demo"));
        return app;
    }

    private static <T extends Component> T find(Container in, Class<T> type, String text) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && (text == null || c instanceof BalfButton b && text.equals(b.getText()))) {
                return type.cast(c);
            }
            T inside = c instanceof Container inner ? find(inner, type, text) : null;
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }

    @Test
    void theSwingMacroEditorRunsAMacroWithItsLinkedObject() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        HashMap<String, String> macros = new HashMap<>();
        macros.put("greet", "print(\"stale copy\")");
        ZPEMacroEditor.Handle handle = ZPEMacroEditor.create(runtime, new ZPEObject[]{linkedObject(runtime)}, macros);
        // The code handed to open wins over the copy the picker holds under the same name.
        SwingUtilities.invokeAndWait(() -> handle.open(null, "greet", "print(\"Title: \" & $app->title)"));
        ZPEMacroInterface window = (ZPEMacroInterface) handle.getDialogOwner();
        assertTrue(window.isShowing());
        SwingUtilities.invokeAndWait(() -> find(window.getContentPane(), BalfButton.class, "▶  Run").doClick());
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("Title: Demo\n", find(window.getContentPane(), BalfTextArea.class, null).getText());
        SwingUtilities.invokeAndWait(handle::dispose);
    }

    @Test
    void theJavaFXMacroEditorOpens() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        ZPEMacroEditor.Handle handle = ZPEMacroEditor.createJavaFX(runtime, new ZPEObject[]{linkedObject(runtime)}, new HashMap<>());
        handle.open(null, "greet", "print(1)");
        boolean showing = false;
        for (int i = 0; i < 60 && !showing; i++) {
            Thread.sleep(100);
            CompletableFuture<Boolean> stage = new CompletableFuture<>();
            Platform.runLater(() -> stage.complete(javafx.stage.Window.getWindows().stream()
                    .anyMatch(w -> w.isShowing() && w instanceof javafx.stage.Stage s && s.getTitle().startsWith("ZPE Macro"))));
            showing = stage.get(5, TimeUnit.SECONDS);
        }
        assertTrue(showing);
        handle.dispose();
    }
}
