package solnotra.codeeditor;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class CodeEditorViewFXTest {

    @Test
    void theEditorShowsInAJavaFXWindow() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Another test started the toolkit.
        }
        CompletableFuture<String> shown = new CompletableFuture<>();
        Platform.runLater(() -> {
            CodeEditorViewFX view = new CodeEditorViewFX();
            view.addKeyword("print", CodeSyntaxModel.Style.FUNCTION);
            view.setText("print(1) // one");
            Stage stage = new Stage();
            stage.setScene(new Scene((Parent) view.getView(), 400, 200));
            stage.show();
            shown.complete(stage.isShowing() + " " + view.getText());
            stage.close();
        });
        assertEquals("true print(1) // one", shown.get(10, TimeUnit.SECONDS));
    }
}
