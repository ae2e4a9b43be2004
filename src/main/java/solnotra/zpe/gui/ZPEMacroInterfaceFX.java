/*
 * Provides a window for writing, running, validating and saving macro scripts against a shared ZPE
 * runtime. The code panel is a Swing editor embedded through a SwingNode. The Swing thread owns
 * that editor, and the JavaFX side reads only volatile snapshots of its text, caret and selection,
 * which document and caret listeners keep current. Script output is routed into a read-only
 * TextArea by redirecting the runtime's output stream. getView builds the layout lazily, and open
 * builds a stage around it. Saving never writes a macro store directly: it passes the code to
 * registered listeners, with a name when an existing macro is loaded and without one for a new
 * script.
 */
package solnotra.zpe.gui;

import solnotra.ui.components.BalfScrollbarPane;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.css.PseudoClass;
import javafx.embed.swing.SwingNode;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Serves as a macro editor backend. Every UI change is marshalled to the correct toolkit thread
 * through onFX or runOnSwing, because state is split between a JavaFX scene and an embedded Swing
 * component.
 */
final class ZPEMacroInterfaceFX implements ZPEMacroEditor.Backend {
    /**
     * Process-wide flag, so only the first instance constructed tries to start the JavaFX toolkit;
     * later instances skip straight past.
     */
    private static final AtomicBoolean FX_STARTED = new AtomicBoolean();
    /**
     * Toggled on the picker, its popup list and each popup cell, so stylesheets can select dark
     * variants with the :dark pseudo-class.
     */
    private static final PseudoClass DARK = PseudoClass.getPseudoClass("dark");
    /**
     * Seeds both the editor and editorSnapshot, so editorText() returns a sensible value even
     * before the Swing editor exists; newScript restores it.
     */
    private static final String INITIAL_TEXT = "// ZPE Macro Scripting Interface\n\n";
    private static final String ACCENT = "#634894";

    /**
     * When true, the editor applies its own inline styles; otherwise it relies
     * on the style classes alone.
     */
    private final boolean selfStyle;

    private final ZPERuntimeEnvironment environment;
    private final ZPEObject[] linkedObjects;
    private final HashMap<String, String> availableMacros;
    private final List<Consumer<String>> saveAsNewListeners = new ArrayList<>();
    private final List<BiConsumer<String, String>> saveListeners = new ArrayList<>();

    private Stage stage;
    private BorderPane view;
    private YASSCodeEditor editor;
    private SwingNode editorNode;
    private StackPane editorHost;
    /**
     * Volatile because these three snapshots are written on the Swing event thread and read on the
     * JavaFX thread.
     */
    private volatile String editorSnapshot = INITIAL_TEXT;
    private volatile String selectionSnapshot = "";
    private volatile int caretSnapshot;
    /** Refuses a second run while one is in flight. */
    private final AtomicBoolean executionRunning = new AtomicBoolean();
    private TextArea output;
    private ComboBox<String> macroPicker;
    private ListView<String> macroPickerPopupList;
    /**
     * Null means an unnamed script, and publishMacro then notifies the save-as-new listeners
     * instead of the save-existing ones.
     */
    private String currentMacro;
    /**
     * Set on dispose and never cleared, so isDisplayable stays false afterwards.
     */
    private volatile boolean disposed;
    private volatile boolean darkMode;

    /**
     * Copies the object array and the macro map, so later edits by the caller do not change what
     * this editor shows. Null arrays and maps become empty, while a null environment throws
     * NullPointerException with the message "runtime".
     */
    ZPEMacroInterfaceFX(ZPERuntimeEnvironment environment, ZPEObject[] linkedObjects,
                        HashMap<String, String> existingMacros, boolean selfStyle) {
        this.selfStyle = selfStyle;
        this.environment = Objects.requireNonNull(environment, "runtime");
        this.linkedObjects = linkedObjects == null ? new ZPEObject[0] : linkedObjects.clone();
        this.availableMacros = existingMacros == null ? new HashMap<>() : new HashMap<>(existingMacros);
        ensureJavaFX();
    }

    /**
     * compareAndSet makes startup a one-time attempt per process. If the toolkit was already
     * started elsewhere, Platform.startup throws IllegalStateException, and the catch still
     * applies the implicit-exit setting.
     */
    private static void ensureJavaFX() {
        if (!FX_STARTED.compareAndSet(false, true)) return;
        try {
            // Turning implicit exit off keeps the toolkit alive when the last JavaFX window hides,
            // which matters because closing the stage only hides it.
            Platform.startup(() -> Platform.setImplicitExit(false));
        } catch (IllegalStateException alreadyStarted) {
            Platform.setImplicitExit(false);
        }
    }

    /**
     * Runs inline when already on the JavaFX thread, so callers there see the change immediately;
     * from any other thread the action is queued.
     */
    private static void onFX(Runnable action) {
        if (Platform.isFxApplicationThread()) action.run();
        else Platform.runLater(action);
    }

    /**
     * Null listeners are ignored; duplicates are kept and would be called once per registration.
     */
    @Override public void onSaveAsNew(Consumer<String> listener) {
        if (listener != null) saveAsNewListeners.add(listener);
    }

    @Override public void onSaveExisting(BiConsumer<String, String> listener) {
        if (listener != null) saveListeners.add(listener);
    }

    @Override public void setTraverseAction(Runnable action) {
        environment.setTraverseAction(action);
    }

    /**
     * darkMode is stored before the queued work runs, so cells and popups created later read the
     * new value in their initializer or updateItem.
     */
    @Override public void setDarkMode(boolean enabled) {
        darkMode = enabled;
        onFX(() -> {
            if (macroPicker != null) macroPicker.pseudoClassStateChanged(DARK, enabled);
            if (macroPickerPopupList != null) {
                macroPickerPopupList.pseudoClassStateChanged(DARK, enabled);
                // lookupAll reaches only cells currently in the popup's scene graph; cells created
                // afterwards pick up darkMode themselves.
                for (Node cell : macroPickerPopupList.lookupAll(".balf-combo-popup-cell")) {
                    cell.pseudoClassStateChanged(DARK, enabled);
                }
            }
        });
        // The code panel is Swing, so it is retinted separately on the Swing thread.
        runOnSwing(() -> {
            // editor stays null until the Swing half of createCodeEditor has run, hence the guard.
            if (editor != null) applyCodeEditorTheme(enabled);
        });
    }

    /**
     * Always returns null for this JavaFX backend.
     */
    @Override public java.awt.Window getDialogOwner() {
        return null;
    }

    /**
     * Builds the layout on first request and returns the same BorderPane on every later call.
     */
    @Override public Node getView() {
        if (view == null) buildView();
        return view;
    }

    /**
     * On first use this creates the stage. When an AWT owner is given, the stage is centred over
     * it, and the offset is clamped at zero. Example: owner width 800 and stage width 1120 give
     * (800 − 1120) / 2 = −160, clamped to 0, so the stage aligns with the owner's left edge.
     */
    @Override public void open(java.awt.Window owner, String macroName, String macroCode) {
        onFX(() -> {
            if (stage == null) buildStage();
            if (macroName != null) openMacro(macroName, macroCode);
            if (owner != null) {
                stage.setX(owner.getX() + Math.max(0, (owner.getWidth() - stage.getWidth()) / 2));
                stage.setY(owner.getY() + Math.max(0, (owner.getHeight() - stage.getHeight()) / 2));
            }
            stage.show();
            // De-iconifying, raising and focusing after show brings back a stage that was
            // minimised or behind other windows.
            stage.setIconified(false);
            stage.toFront();
            stage.requestFocus();
            focusEditor();
        });
    }

    /**
     * The flag flips immediately on the calling thread, so isDisplayable reports false before the
     * queued close has run.
     */
    @Override public void dispose() {
        disposed = true;
        onFX(() -> {
            if (stage != null) stage.close();
            stage = null;
        });
    }

    @Override public boolean isDisplayable() {
        return !disposed;
    }

    /**
     * The close request is consumed and the stage only hidden, so the stage and its view, editor
     * text included, survive and are reused by the next open.
     */
    private void buildStage() {
        stage = new Stage();
        stage.setTitle("ZPE Macro Interface Editor — JavaFX");
        stage.setMinWidth(900);
        stage.setMinHeight(620);
        stage.setWidth(1120);
        stage.setHeight(760);
        stage.setOnCloseRequest(event -> {
            event.consume();
            stage.hide();
        });
        // Reuses a view already built by getView rather than building a second one.
        if (view == null) buildView();
        Scene scene = new Scene(view);
        stage.setScene(scene);
    }

    /**
     * The code editor and output area must exist before createWorkspace, which places editorHost
     * and output into the split panes.
     */
    private void buildView() {
        createCodeEditor();
        output = new TextArea();
        output.getStyleClass().add("macro-output");
        output.setEditable(false);
        output.setWrapText(true);
        if (selfStyle) output.setStyle("-fx-font-family: 'SF Mono','Consolas','Courier New'; -fx-font-size: 12px;"
                + "-fx-control-inner-background: white;");
        // Autoflush PrintStream, so println output reaches the TextArea without an explicit flush.
        environment.setOut(new PrintStream(new FXOutputStream(output), true));

        view = new BorderPane();
        view.getStyleClass().add("macro-editor-root");
        if (selfStyle) view.setStyle("-fx-background-color: #f5f5f7; -fx-font-family: system;");
        VBox top = new VBox(createMenuBar(), createHeader());
        view.setTop(top);
        view.setCenter(createWorkspace());
        Label footer = new Label("© Sample Author 2015 – 2026");
        footer.setMaxWidth(Double.MAX_VALUE);
        footer.setAlignment(Pos.CENTER);
        footer.getStyleClass().add("macro-footer");
        if (selfStyle) footer.setStyle("-fx-text-fill: #77777f; -fx-padding: 8 4 9 4; -fx-font-size: 11px;");
        view.setBottom(footer);
    }

    /**
     * The JavaFX host is created synchronously, but the Swing content is built later on the event
     * thread, so editor is null until that queued task runs.
     */
    private void createCodeEditor() {
        editorNode = new SwingNode();
        editorHost = new StackPane(editorNode);
        editorHost.setMinSize(320, 240);
        editorHost.setPrefSize(840, 480);
        editorHost.getStyleClass().add("macro-code-editor-host");
        if (selfStyle) editorHost.setStyle("-fx-background-color: white;");

        SwingUtilities.invokeLater(() -> {
            BalfScrollbarPane pane = new BalfScrollbarPane();
            pane.setBorder(BorderFactory.createEmptyBorder());
            pane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            pane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            pane.setPreferredSize(new Dimension(840, 480));
            pane.setMinimumSize(new Dimension(320, 240));

            // From here on, only the Swing thread touches editor.
            editor = new YASSCodeEditor(false, environment);
            editor.setWrapper(pane);
            editor.setFontSize(14);
            editor.setText(INITIAL_TEXT);
            if (!selfStyle) editor.getEditorPane().setBorder(BorderFactory.createEmptyBorder());
            // Each linked object is registered with the editor, and the runtime's structures are
            // added next.
            for (ZPEObject object : linkedObjects) editor.addLinkedObjectVariable(object);
            editor.addRuntimeStructures(environment);

            // Mirror the editor's text, caret and selection into snapshots the
            // FX thread reads; the Swing side is the sole writer.
            editor.getEditorPane().getDocument().addDocumentListener(
                    new javax.swing.event.DocumentListener() {
                private void changed() { editorSnapshot = editor.getText(); }
                @Override public void insertUpdate(javax.swing.event.DocumentEvent event) { changed(); }
                @Override public void removeUpdate(javax.swing.event.DocumentEvent event) { changed(); }
                @Override public void changedUpdate(javax.swing.event.DocumentEvent event) { changed(); }
            });
            // The dot is the caret offset. A missing selection is stored as "", so find and
            // replace prefill from a string that is never null.
            editor.getEditorPane().addCaretListener(event -> {
                caretSnapshot = event.getDot();
                String selected = editor.getSelectedText();
                selectionSnapshot = selected == null ? "" : selected;
            });

            // Swing wrapper hosted by the SwingNode; opaque and white only when self-styled.
            JPanel swingHost = new JPanel(new BorderLayout());
            // Left transparent when not self-styled, so the surrounding stylesheet shows through.
            swingHost.setOpaque(selfStyle);
            if (selfStyle) swingHost.setBackground(java.awt.Color.WHITE);
            swingHost.setPreferredSize(new Dimension(840, 480));
            swingHost.setMinimumSize(new Dimension(320, 240));
            swingHost.add(pane, BorderLayout.CENTER);
            swingHost.revalidate();
            editorNode.setContent(swingHost);
            // Once the Swing content is attached, the JavaFX host is asked to re-lay out and the
            // code panel is focused.
            Platform.runLater(() -> { editorHost.requestLayout(); focusEditor(); });
        });
    }

    /**
     * Mirrors onFX for the Swing event thread: inline when already there, queued otherwise.
     */
    private static void runOnSwing(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) action.run();
        else SwingUtilities.invokeLater(action);
    }

    /**
     * Retints the embedded Swing code editor with the light or dark palette.
     */
    private void applyCodeEditorTheme(boolean dark) {
        // Dark mode is disabled first, then every colour is set explicitly. Each syntax attribute
        // takes its first value in dark mode and its second in light mode.
        if (editor == null) return;
        editor.disableDarkMode();
        java.awt.Color foreground = java.awt.Color.decode(dark ? "#e6edf3" : "#24292f");
        editor.setBackground(java.awt.Color.decode(dark ? "#282d37" : "#ffffff"));
        editor.setForeground(foreground);
        editor.setCaretColor(foreground);
        editor.setAttributeColor(solnotra.codeeditor.CodeEditorView.ATTR_TYPE.Normal, foreground);
        editor.setAttributeColor(solnotra.codeeditor.CodeEditorView.ATTR_TYPE.Comment, java.awt.Color.decode(dark ? "#8b949e" : "#6e7781"));
        editor.setAttributeColor(solnotra.codeeditor.CodeEditorView.ATTR_TYPE.Quote, java.awt.Color.decode(dark ? "#98c379" : "#116329"));
        editor.setAttributeColor(solnotra.codeeditor.CodeEditorView.ATTR_TYPE.Keyword, java.awt.Color.decode(dark ? "#ff5572" : "#cf222e"));
        editor.setAttributeColor(solnotra.codeeditor.CodeEditorView.ATTR_TYPE.Function, java.awt.Color.decode(dark ? "#61afef" : "#0550ae"));
        editor.setAttributeColor(solnotra.codeeditor.CodeEditorView.ATTR_TYPE.Var, java.awt.Color.decode(dark ? "#66d9ef" : "#953800"));
        editor.setAttributeColor(solnotra.codeeditor.CodeEditorView.ATTR_TYPE.Bool, java.awt.Color.decode(dark ? "#bd93f9" : "#8250df"));
        editor.setAttributeColor(solnotra.codeeditor.CodeEditorView.ATTR_TYPE.Type, java.awt.Color.decode(dark ? "#e5c07b" : "#795e26"));
        editor.setAttributeColor(solnotra.codeeditor.CodeEditorView.ATTR_TYPE.Doc, java.awt.Color.decode(dark ? "#56b6c2" : "#6f42c1"));
        editor.setAttributeColor(solnotra.codeeditor.CodeEditorView.ATTR_TYPE.Special, java.awt.Color.decode(dark ? "#00c800" : "#116329"));
        // Gutter line number colours.
        editor.setUnhighlightedLineNumberColour(java.awt.Color.decode(dark ? "#858585" : "#6e7781"));
        editor.setHighlightedLineNumberColour(java.awt.Color.decode(dark ? "#ffc66d" : "#cf222e"));
    }

    /**
     * Returns the last snapshot. After setEditorText it still returns the old text until the
     * queued Swing setText has run and fired the document listener.
     */
    private String editorText() { return editorSnapshot; }

    private String selectedEditorText() { return selectionSnapshot; }

    private int editorCaret() { return caretSnapshot; }

    /**
     * Asynchronous, and it assumes the Swing editor has been created.
     */
    private void setEditorText(String text) {
        runOnSwing(() -> editor.setText(text));
    }

    private void focusEditor() {
        runOnSwing(() -> {
            if (editor != null) editor.getEditorPane().requestFocusInWindow();
        });
    }

    /**
     * Accelerators use the SHORTCUT modifier, so they map to the platform's usual command key.
     * Redo is Shortcut+Shift+Z. Edit actions are forwarded to the Swing editor on its own thread.
     */
    private MenuBar createMenuBar() {
        MenuBar bar = new MenuBar();
        bar.getStyleClass().add("macro-menu-bar");
        Menu file = new Menu("File");
        MenuItem fresh = item("New", KeyCode.N, this::newScript);
        MenuItem open = item("Open…", KeyCode.O, this::openFile);
        MenuItem saveFile = item("Save As…", KeyCode.S, this::saveFile);
        file.getItems().addAll(fresh, new SeparatorMenuItem(), open, saveFile);

        Menu edit = new Menu("Edit");
        edit.getItems().addAll(
                item("Undo", KeyCode.Z, () -> runOnSwing(() -> editor.undo())),
                item("Redo", new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN,
                        KeyCombination.SHIFT_DOWN), () -> runOnSwing(() -> editor.redo())),
                new SeparatorMenuItem(),
                item("Cut", KeyCode.X, () -> runOnSwing(() -> editor.cut())),
                item("Copy", KeyCode.C, () -> runOnSwing(() -> editor.copy())),
                item("Paste", KeyCode.V, () -> runOnSwing(() -> editor.paste())),
                new SeparatorMenuItem(),
                item("Find…", KeyCode.F, this::find),
                item("Replace…", KeyCode.H, this::replace),
                item("Select All", KeyCode.A, () -> runOnSwing(() -> editor.selectAll())));

        Menu macros = new Menu("Macros");
        MenuItem saveMacro = new MenuItem("Save Macro");
        saveMacro.setOnAction(event -> publishMacro());
        Menu existing = new Menu("Open Existing Macro");
        // The submenu is filled once, from the macro names sorted alphabetically. It does not
        // track later changes and is disabled when there are no macros.
        availableMacros.keySet().stream().sorted().forEach(name -> {
            MenuItem macro = new MenuItem(name);
            macro.setOnAction(event -> openMacro(name, availableMacros.get(name)));
            existing.getItems().add(macro);
        });
        macros.getItems().addAll(saveMacro, existing);
        existing.setDisable(existing.getItems().isEmpty());

        Menu script = new Menu("Script");
        script.getItems().addAll(item("Execute", KeyCode.F5, this::executeCode),
                new SeparatorMenuItem(), new MenuItem("Validate Script"));
        script.getItems().get(2).setOnAction(event -> validateScript());
        // Without self-styling, each menu's showing handler defers styling to a later pulse, by
        // which time the popup window exists and can be found.
        if (!selfStyle) for (Menu menu : List.of(file, edit, macros, script)) {
            menu.setOnShowing(event -> Platform.runLater(this::styleVisibleMenuPopups));
        }
        bar.getMenus().addAll(file, edit, macros, script);
        return bar;
    }

    /**
     * Adds the glass menu style classes, and the stylesheet when available, to
     * every showing context-menu popup.
     */
    private void styleVisibleMenuPopups() {
        // Resolves the stylesheet URL, or null when the resource is not on the classpath; in that
        // case only style classes are added.
        String stylesheet = getClass().getResource("/solnotra/balflaf_fx/balflaf_fx.css") == null
                ? null : getClass().getResource("/solnotra/balflaf_fx/balflaf_fx.css").toExternalForm();
        for (javafx.stage.Window window : javafx.stage.Window.getWindows()) {
            // Skips any window that is not a showing popup with a scene.
            if (!(window instanceof PopupWindow popup) || !popup.isShowing() || popup.getScene() == null) continue;
            Parent root = popup.getScene().getRoot();
            for (Node node : root.lookupAll(".context-menu")) {
                if (!node.getStyleClass().contains("jb-glass-menu")) node.getStyleClass().add("jb-glass-menu");
                // The dark class is removed and then re-added only in dark mode, so a popup shown
                // again after a mode change flips correctly. The contains check keeps the glass
                // class from being added twice.
                node.getStyleClass().remove("jb-glass-menu-dark");
                if (darkMode) node.getStyleClass().add("jb-glass-menu-dark");
                if (stylesheet != null && !popup.getScene().getStylesheets().contains(stylesheet)) {
                    popup.getScene().getStylesheets().add(stylesheet);
                }
            }
        }
    }

    /**
     * Convenience overload that pairs the key with the platform shortcut modifier.
     */
    private MenuItem item(String name, KeyCode key, Runnable action) {
        return item(name, new KeyCodeCombination(key, KeyCombination.SHORTCUT_DOWN), action);
    }

    private MenuItem item(String name, KeyCodeCombination accelerator, Runnable action) {
        MenuItem item = new MenuItem(name);
        item.setAccelerator(accelerator);
        item.setOnAction(event -> action.run());
        return item;
    }

    /**
     * Without self-styling, the title block is hidden and unmanaged so it takes no room in the
     * header. The picker is likewise hidden when there are no macros.
     */
    private HBox createHeader() {
        Label title = new Label("Macro Script");
        title.getStyleClass().add("macro-title");
        if (selfStyle) title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #333338;");
        Label subtitle = new Label("Write, test and save this application's automation");
        subtitle.getStyleClass().add("macro-subtitle");
        if (selfStyle) subtitle.setStyle("-fx-font-size: 12px; -fx-text-fill: #707078;");
        VBox titles = new VBox(2, title, subtitle);
        titles.setVisible(selfStyle);
        titles.setManaged(selfStyle);

        macroPicker = new ComboBox<>();
        macroPicker.getStyleClass().addAll("balf-macro-picker", "balf-combo-box");
        macroPicker.pseudoClassStateChanged(DARK, darkMode);
        // Styled popup list and cells that follow the dark-mode pseudo-class.
        macroPicker.setCellFactory(list -> {
            macroPickerPopupList = list;
            if (!list.getStyleClass().contains("balf-combo-popup-list")) {
                list.getStyleClass().add("balf-combo-popup-list");
            }
            list.pseudoClassStateChanged(DARK, darkMode);
            return new ListCell<>() {
                {
                    getStyleClass().add("balf-combo-popup-cell");
                    pseudoClassStateChanged(DARK, darkMode);
                }

                @Override protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Clears text for empty cells so recycled cells do not show stale names.
                    setText(empty || item == null ? null : item);
                    setGraphic(null);
                    pseudoClassStateChanged(DARK, darkMode);
                }
            };
        });
        macroPicker.setPromptText("Open existing macro…");
        // Same sorted names as the Macros submenu, taken once at build time.
        macroPicker.setItems(FXCollections.observableArrayList(availableMacros.keySet().stream().sorted().collect(
                Collectors.toList())));
        // Fires on user picks and on setValue calls from openMacro. Selecting the macro from the
        // menu loads it once, setValue loads it again, and the equality check in openMacro then
        // stops the chain.
        macroPicker.setOnAction(event -> {
            String selected = macroPicker.getValue();
            if (selected != null) openMacro(selected, availableMacros.get(selected));
        });
        macroPicker.setVisible(!availableMacros.isEmpty());
        macroPicker.setManaged(!availableMacros.isEmpty());

        // The colour argument is applied only when self-styled; otherwise the style classes decide
        // the look.
        Button run = actionButton("▶  Run", "#238050", this::executeCode);
        Button validate = actionButton("✓  Validate", "#e8e7ec", this::validateScript);
        // The validate background is light, so its white text from actionButton is overridden with
        // a dark fill.
        if (selfStyle) validate.setTextFill(javafx.scene.paint.Color.web("#333338"));
        Button save = actionButton("Save Macro", ACCENT, this::publishMacro);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(8, titles, spacer, macroPicker, run, validate, save);
        header.getStyleClass().add("macro-header");
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(12, 14, 12, 16));
        if (selfStyle) header.setStyle("-fx-background-color: #faf9fc;"
                + " -fx-border-color: #e0e0e4;-fx-border-width: 0 0 1 0;");
        return header;
    }

    /**
     * The extra style class is chosen from the label text, checking "Run", then "Validate", then
     * "Save", so renaming a button changes its class.
     */
    private Button actionButton(String text, String colour, Runnable action) {
        Button button = new Button(text);
        button.getStyleClass().add("macro-action-button");
        if (text.contains("Run")) button.getStyleClass().add("macro-run-button");
        else if (text.contains("Validate")) button.getStyleClass().add("macro-validate-button");
        else if (text.contains("Save")) button.getStyleClass().add("macro-save-button");
        if (selfStyle) button.setStyle("-fx-background-color: " + colour + "; -fx-text-fill: white;"
                + "-fx-font-weight: bold; -fx-background-radius: 8; -fx-padding: 8 14;");
        button.setOnAction(event -> action.run());
        return button;
    }

    /**
     * The object explorer takes the left 22%. The right side splits vertically, giving the script
     * 76% and the output the rest.
     */
    private SplitPane createWorkspace() {
        SplitPane vertical = new SplitPane();
        vertical.setOrientation(Orientation.VERTICAL);
        VBox editorCard = labelled("SCRIPT", editorHost);
        VBox outputCard = labelled("IMMEDIATE OUTPUT", output);
        vertical.getItems().addAll(editorCard, outputCard);
        // Give the script the large share of the editor pane, leaving the output
        // pane compact but always readable.
        vertical.setDividerPositions(0.76);
        SplitPane workspace = new SplitPane(createObjectExplorer(), vertical);
        workspace.setDividerPositions(0.22);
        return workspace;
    }

    /**
     * Wraps a control under a small caption and lets the control take all spare vertical space.
     */
    private VBox labelled(String title, Node control) {
        Label label = new Label(title);
        label.getStyleClass().add("macro-panel-title");
        if (selfStyle) label.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #707078;");
        VBox box = new VBox(6, label, control);
        box.getStyleClass().add("macro-panel");
        box.setPadding(new Insets(10));
        if (selfStyle) box.setStyle("-fx-background-color: #f5f5f7;");
        VBox.setVgrow(control, Priority.ALWAYS);
        return box;
    }

    /**
     * Lists the linked objects by id. Selecting one fills the methods list with its sorted
     * property names, and double-clicking a name inserts a call to it at the editor's selection.
     */
    private VBox createObjectExplorer() {
        Label heading = new Label("OBJECTS IN THIS MACRO");
        if (selfStyle) heading.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #707078;");
        ListView<ZPEObject> objects = new ListView<>(FXCollections.observableArrayList(linkedObjects));
        objects.getStyleClass().add("macro-object-list");
        objects.setCellFactory(list -> new ListCell<>() {
            @Override protected void updateItem(ZPEObject object, boolean empty) {
                super.updateItem(object, empty);
                setText(empty || object == null ? null : object.getId());
            }
        });

        Label methodsTitle = new Label("METHODS");
        methodsTitle.getStyleClass().add("macro-panel-title");
        if (selfStyle) methodsTitle.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #707078;");
        ListView<String> methods = new ListView<>();
        methods.getStyleClass().add("macro-method-list");
        objects.getSelectionModel().selectedItemProperty().addListener((selectionObservable, old, object) -> {
            // A cleared selection leaves the previous methods list in place.
            if (object == null) return;
            ArrayList<String> names = new ArrayList<>();
            for (String name : object.getProperties()) names.add(name);
            names.sort(String::compareTo);
            methods.setItems(FXCollections.observableArrayList(names));
        });
        methods.setOnMouseClicked(event -> {
            if (event.getClickCount() != 2) return;
            ZPEObject object = objects.getSelectionModel().getSelectedItem();
            String methodName = methods.getSelectionModel().getSelectedItem();
            if (object == null || methodName == null) return;
            // Replaces the current selection with id->call. Example: an object with id "doc" and a
            // native method "save" with parameters path and mode inserts "doc->save(path, mode)";
            // a property that is not a native method inserts "doc->save()".
            runOnSwing(() -> editor.replaceSelection(object.getId() + "->" + callFor(object, methodName)));
            focusEditor();
        });
        // Preselecting the first object fills the methods list straight away.
        if (linkedObjects.length > 0) objects.getSelectionModel().selectFirst();

        VBox explorer = new VBox(7, heading, objects, methodsTitle, methods);
        explorer.getStyleClass().add("macro-object-explorer");
        VBox.setVgrow(objects, Priority.SOMETIMES);
        VBox.setVgrow(methods, Priority.ALWAYS);
        explorer.setPadding(new Insets(14, 10, 10, 10));
        if (selfStyle) explorer.setStyle("-fx-background-color: #f8f8fa; -fx-border-color: #e0e0e4;"
                + "-fx-border-width: 0 1 0 0;");
        return explorer;
    }

    /**
     * Only ZPEObjectNativeMethod properties expose parameter names; any other property gets an
     * empty argument list.
     */
    private static String callFor(ZPEObject object, String methodName) {
        if (!(object.getProperty(methodName) instanceof ZPEObjectNativeMethod)) return methodName + "()";
        ZPEObjectNativeMethod method = (ZPEObjectNativeMethod) object.getProperty(methodName);
        return methodName + "(" + String.join(", ", method.getParameterNames()) + ")";
    }

    /**
     * Forgets the current macro name, so the next save goes to the save-as-new listeners.
     */
    private void newScript() {
        currentMacro = null;
        if (macroPicker != null) macroPicker.getSelectionModel().clearSelection();
        setEditorText(INITIAL_TEXT);
    }

    /**
     * A null body loads as empty text. The caret reset is queued after setText on the same Swing
     * queue, so it runs after the new text is in place.
     */
    private void openMacro(String name, String code) {
        currentMacro = name;
        setEditorText(code == null ? "" : code);
        if (macroPicker != null && !Objects.equals(macroPicker.getValue(), name)) macroPicker.setValue(name);
        runOnSwing(() -> editor.setCaretPosition(0));
    }

    /**
     * Iterates over copies of the listener lists, so a listener that registers another during
     * dispatch does not disturb the loop. The existing-macro branch reads the snapshot once per
     * listener.
     */
    private void publishMacro() {
        if (currentMacro == null) {
            String code = editorText();
            for (Consumer<String> listener : new ArrayList<>(saveAsNewListeners)) listener.accept(code);
        } else {
            for (BiConsumer<String, String> listener : new ArrayList<>(saveListeners)) {
                listener.accept(currentMacro, editorText());
            }
        }
    }

    /**
     * Runs the interpreter on the calling thread, normally the JavaFX thread from a button or
     * menu.
     */
    private void executeCode() {
        // One execution at a time on the shared runtime environment.
        if (!executionRunning.compareAndSet(false, true)) return;
        output.clear();
        Map<String, ZPEType> variables = new HashMap<>();
        // Each linked object is exposed to the script under its id; with duplicate ids, the last
        // one wins.
        for (ZPEObject object : linkedObjects) variables.put(object.getId(), object);
        try {
            // Interprets the current snapshot, so edits still queued on the Swing side are not
            // included.
            ZPEKit.interpret(environment, editorText(), new ZPEType[0], false, variables, false);
        } catch (CompileException | BreakPointHalt exception) {
            error("Macro Error", exception.getMessage());
        } catch (ExitHalt exception) {
            error("Macro Halted", "Exit Halt: " + exception.getMessage());
        } catch (Exception exception) {
            error("Macro Error", "An unexpected error occurred: " + exception.getMessage());
        } finally {
            // Cleared in finally, so a failed run never blocks later runs.
            executionRunning.set(false);
        }
        // Bring the editor back to the front and refocus the code panel after the run.
        if (stage != null) stage.toFront();
        focusEditor();
    }

    /**
     * A false result and a CompileException are both reported as invalid; only the exception adds
     * a detail message.
     */
    private void validateScript() {
        try {
            information("ZPE Code Validation", ZPEKit.validateCode(editorText())
                    ? "Your code is valid." : "Your code is invalid.");
        } catch (CompileException exception) {
            error("ZPE Code Validation", "Your code is invalid.\n\n" + exception.getMessage());
        }
    }

    /**
     * Prefilled with the current selection. Cancel or an empty query does nothing.
     */
    private void find() {
        TextInputDialog dialog = new TextInputDialog(selectedEditorText());
        dialog.initOwner(stage);
        dialog.setTitle("Find");
        dialog.setHeaderText("Find in this macro");
        dialog.showAndWait().filter(query -> !query.isEmpty()).ifPresent(this::findNext);
    }

    /**
     * Searches forward from the caret and wraps to the start. Example: in "a b a" with the caret
     * at 1, the query "a" matches at 4; with the caret at 5 there is no forward match, so the
     * search restarts and matches at 0.
     */
    private void findNext(String query) {
        int start = Math.max(0, editorCaret());
        String code = editorText();
        int match = code.indexOf(query, start);
        if (match < 0) match = code.indexOf(query);
        if (match < 0) information("Find", "No matches found for ‘" + query + "’. ");
        else {
            int selectionStart = match;
            // Selecting the match moves the caret to its end, so a repeated find continues after
            // it.
            runOnSwing(() -> editor.getEditorPane().select(selectionStart, selectionStart + query.length()));
            focusEditor();
        }
    }

    /**
     * Replacement is literal, not a regular expression, and covers every occurrence in the
     * snapshot. The whole text is then set back, which also moves the caret.
     */
    private void replace() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle("Replace");
        TextField find = new TextField(selectedEditorText());
        TextField replacement = new TextField();
        GridPane fields = new GridPane();
        fields.setHgap(8);
        fields.setVgap(8);
        fields.addRow(0, new Label("Find:"), find);
        fields.addRow(1, new Label("Replace with:"), replacement);
        dialog.getDialogPane().setContent(fields);
        ButtonType replaceAll = new ButtonType("Replace All", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(replaceAll, ButtonType.CANCEL);
        dialog.showAndWait().filter(type -> type == replaceAll).ifPresent(type -> {
            // An empty search string is ignored, since String.replace would otherwise insert the
            // replacement between every character.
            if (!find.getText().isEmpty()) setEditorText(editorText().replace(find.getText(), replacement.getText()));
        });
    }

    /**
     * Reads the file as UTF-8 into the editor. currentMacro is left unchanged, so a later Save
     * Macro still targets whichever macro was loaded.
     */
    private void openFile() {
        FileChooser chooser = yasChooser("Open YASS Script");
        File file = chooser.showOpenDialog(stage);
        if (file == null) return;
        try {
            setEditorText(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException exception) {
            error("Open Failed", "The file could not be opened.");
        }
    }

    /**
     * Writes the snapshot as UTF-8, and Files.writeString replaces an existing file by default.
     */
    private void saveFile() {
        FileChooser chooser = yasChooser("Save YASS Script");
        File file = chooser.showSaveDialog(stage);
        if (file == null) return;
        // The extension check ignores case. Example: "notes" becomes "notes.yas", while
        // "Notes.YAS" is kept as is.
        if (!file.getName().toLowerCase().endsWith(".yas")) {
            file = new File(file.getPath() + ".yas");
        }
        try {
            Files.writeString(file.toPath(), editorText(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            error("Save Failed", "The file could not be saved.");
        }
    }

    private static FileChooser yasChooser(String title) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("YASS files (*.yas)", "*.yas"));
        return chooser;
    }

    private void information(String title, String message) {
        alert(Alert.AlertType.INFORMATION, title, message);
    }

    private void error(String title, String message) {
        alert(Alert.AlertType.ERROR, title, message);
    }

    /**
     * A null message shows as empty text. The alert is owned by the stage, which may be null, and
     * blocks until dismissed.
     */
    private void alert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type, message == null ? "" : message, ButtonType.OK);
        alert.initOwner(stage);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    /**
     * Bridges the runtime's byte output into the TextArea. Array writes are decoded as UTF-8,
     * while single-byte writes map each byte directly to a char.
     */
    private static final class FXOutputStream extends OutputStream {
        private final TextArea target;

        FXOutputStream(TextArea target) { this.target = target; }

        @Override public void write(int value) {
            append(String.valueOf((char) value));
        }

        @Override public void write(byte[] bytes, int offset, int length) {
            append(new String(bytes, offset, length, StandardCharsets.UTF_8));
        }

        /**
         * Appending on the JavaFX thread and then moving the caret to the end keeps the newest
         * output in view.
         */
        private void append(String text) {
            onFX(() -> {
                target.appendText(text);
                target.positionCaret(target.getLength());
            });
        }
    }
}
