package solnotra.zpe.gui.editor;

import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.utilities.RecentFilesManager;
import solnotra.zpe.core.ZPEDebugger;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEOnline;
import solnotra.zpe.core.ZPEProcessLauncher;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.interfaces.GenericEditor;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.gui.YASSCodeEditor;
import solnotra.zpe.gui.ZPEConsole;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The ZPE Editor window: a YASS code editor with file handling (new, open, recent files, save,
 * save as, open from ZPE Online), running and debugging the code in a separate ZPE process whose
 * output shows below the code, validation, the function generator and the AI assistant.
 * <p>
 * In the simple layout the output pane is left out and runs open in a {@link ZPEConsole} window
 * instead. The window keeps its geometry and the console's in {@code gui.properties} under the
 * install path, and the recent files in {@code recent_files.properties} beside it.
 */
public class ZPEEditorMain extends JFrame implements GenericEditor {

    private static final FileNameExtensionFilter YASS_FILES = new FileNameExtensionFilter("YASS files (*.yas)", "yas");
    private static final String TITLE = "ZPE Editor";

    private final boolean basicUI;
    private final String guiSettingsPath = ZPEInstance.getInstallPath() + "gui.properties";
    private final Properties guiSettings = new Properties();
    private final RecentFilesManager recentFiles;
    private final YASSCodeEditor editor;
    private final ConsoleOutputTextArea output;
    private final JLabel status = new JLabel(" ");
    private final BalfMenuBar menuBar = new BalfMenuBar(new Color(252, 252, 253), Color.black);
    private final BalfMenuBar.Menu recentMenu = new BalfMenuBar.Menu("Open Recent", menuBar);
    private ZPEConsole console;
    private File currentFile;
    private boolean modified;

    /**
     * Builds the editor window; it is shown by the caller.
     *
     * @param file    a file to open at once, or null for an empty editor
     * @param basicUI true for the simple layout
     */
    public ZPEEditorMain(String file, boolean basicUI) {
        super(TITLE);
        this.basicUI = basicUI;
        if (new File(guiSettingsPath).exists()) {
            try {
                guiSettings.putAll(HelperFunctions.readProperties(guiSettingsPath));
            } catch (IOException e) {
                status.setText("The GUI settings could not be read: " + e.getMessage());
            }
        }
        BalfLafManager.getInstance().setDarkModeEnabled("true".equals(guiSettings.getProperty("DARK_MODE")));
        recentFiles = new RecentFilesManager(ZPEInstance.getInstallPath() + "recent_files.properties", TITLE);

        editor = new YASSCodeEditor(false);
        BalfScrollbarPane editorScroll = new BalfScrollbarPane();
        editor.setWrapper(editorScroll);
        editor.setFont(new Font(HelperFunctions.getBestAvailableFont(false), Font.PLAIN, 14));
        editor.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        editorScroll.setBorder(BorderFactory.createEmptyBorder());
        editor.getEditorPane().getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                setModified(true);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                setModified(true);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });

        BalfPanel content = new BalfPanel(new BorderLayout());
        content.add(createToolBar(), BorderLayout.NORTH);
        if (basicUI) {
            output = null;
            content.add(editorScroll, BorderLayout.CENTER);
        } else {
            output = new ConsoleOutputTextArea("", Color.white);
            BalfScrollbarPane outputScroll = new BalfScrollbarPane(output);
            outputScroll.setDarkColour(Color.black);
            outputScroll.setLightColour(Color.black);
            outputScroll.setBorder(BorderFactory.createEmptyBorder());
            JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, editorScroll, outputScroll);
            split.setResizeWeight(0.7);
            split.setDividerSize(4);
            split.setBorder(BorderFactory.createEmptyBorder());
            content.add(split, BorderLayout.CENTER);
        }
        status.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
        content.add(status, BorderLayout.SOUTH);
        setContentPane(content);
        createMenus();
        setJMenuBar(menuBar);
        ZPEDebugger.addBreakPointReachedListener((breakPoint, vars) -> SwingUtilities.invokeLater(() -> {
            // The debugger's listeners outlive windows; a closed editor leaves the stop to others.
            if (isDisplayable()) {
                showBreakPoint(breakPoint, vars);
            }
        }));

        URL logo = getClass().getResource("/files/ZPELogoLighter.png");
        if (logo != null) {
            setIconImage(new ImageIcon(logo).getImage().getScaledInstance(60, 60, Image.SCALE_SMOOTH));
        }
        setSize(intSetting("EDITOR_WIDTH", 1000), intSetting("EDITOR_HEIGHT", 720));
        if (guiSettings.containsKey("EDITOR_XPOS")) {
            setLocation(intSetting("EDITOR_XPOS", 0), intSetting("EDITOR_YPOS", 0));
        } else {
            setLocationRelativeTo(null);
        }
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (confirmDiscard()) {
                    close();
                    System.exit(0);
                }
            }
        });

        if (file != null) {
            File f = new File(file);
            if (f.exists()) {
                open(f);
            } else {
                currentFile = f.getAbsoluteFile();
                setModified(false);
                status.setText("New file " + currentFile);
            }
        } else {
            setModified(false);
        }
    }

    private int intSetting(String key, int fallback) {
        return guiSettings.containsKey(key) ? HelperFunctions.stringToInteger(guiSettings.getProperty(key)) : fallback;
    }

    private BalfPanel createToolBar() {
        BalfPanel bar = new BalfPanel(new FlowLayout(FlowLayout.LEFT, 6, 6));
        bar.add(toolButton("▶ Run", "Run the program (F5)", () -> run(false)));
        bar.add(toolButton("Debug", "Run the program with the debugger (Shift+F5)", () -> run(true)));
        bar.add(toolButton("■ Stop", "Stop the running program", this::stop));
        bar.add(toolButton("✓ Validate", "Check the code for compile errors", this::validateCode));
        return bar;
    }

    private BalfButton toolButton(String text, String tip, Runnable action) {
        BalfButton button = new BalfButton(text, 10);
        button.setToolTipText(tip);
        button.addActionListener(e -> action.run());
        return button;
    }

    private void createMenus() {
        int modifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        BalfMenuBar.Menu file = new BalfMenuBar.Menu("File", menuBar);
        file.add(item("New", KeyStroke.getKeyStroke(KeyEvent.VK_N, modifier), this::newFile));
        file.add(item("Open…", KeyStroke.getKeyStroke(KeyEvent.VK_O, modifier), this::openDialog));
        file.add(recentMenu);
        file.add(item("Open from ZPE Online…", null, () -> openOnline(false)));
        file.add(item("Open my ZPE Online project…", null, () -> openOnline(true)));
        file.add(new BalfMenuBar.Separator(menuBar));
        file.add(item("Save", KeyStroke.getKeyStroke(KeyEvent.VK_S, modifier), this::save));
        file.add(item("Save As…", KeyStroke.getKeyStroke(KeyEvent.VK_S, modifier | InputEvent.SHIFT_DOWN_MASK), this::saveAs));
        file.add(new BalfMenuBar.Separator(menuBar));
        file.add(item("Exit", null, () -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING))));
        menuBar.add(file);
        refreshRecentMenu();

        BalfMenuBar.Menu edit = new BalfMenuBar.Menu("Edit", menuBar);
        edit.add(item("Undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, modifier), editor::undo));
        edit.add(item("Redo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, modifier | InputEvent.SHIFT_DOWN_MASK), editor::redo));
        edit.add(new BalfMenuBar.Separator(menuBar));
        edit.add(item("Cut", KeyStroke.getKeyStroke(KeyEvent.VK_X, modifier), editor::cut));
        edit.add(item("Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, modifier), editor::copy));
        edit.add(item("Paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, modifier), editor::paste));
        edit.add(item("Select All", KeyStroke.getKeyStroke(KeyEvent.VK_A, modifier), editor::selectAll));
        menuBar.add(edit);

        BalfMenuBar.Menu program = new BalfMenuBar.Menu("Run", menuBar);
        program.add(item("Run", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), () -> run(false)));
        program.add(item("Debug", KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.SHIFT_DOWN_MASK), () -> run(true)));
        program.add(item("Stop", null, this::stop));
        program.add(new BalfMenuBar.Separator(menuBar));
        program.add(item("Validate", null, this::validateCode));
        menuBar.add(program);

        BalfMenuBar.Menu tools = new BalfMenuBar.Menu("Tools", menuBar);
        tools.add(item("Function Generator…", KeyStroke.getKeyStroke(KeyEvent.VK_G, modifier), this::functionGenerator));
        tools.add(item("AI Assistant…", null, this::aiAssistant));
        menuBar.add(tools);
    }

    private BalfMenuBar.MenuItem item(String text, KeyStroke accelerator, Runnable action) {
        BalfMenuBar.MenuItem item = new BalfMenuBar.MenuItem(text, menuBar);
        if (accelerator != null) {
            item.setAccelerator(accelerator);
        }
        item.addActionListener(e -> action.run());
        return item;
    }

    private void refreshRecentMenu() {
        recentMenu.removeAll();
        for (String path : recentFiles.getRecentFiles()) {
            recentMenu.add(item(path, null, () -> {
                if (confirmDiscard()) {
                    open(new File(path));
                }
            }));
        }
        recentMenu.setEnabled(recentMenu.getItemCount() > 0);
    }

    private void setModified(boolean changed) {
        modified = changed;
        String name = currentFile == null ? "Untitled" : currentFile.getName();
        setTitle((changed ? "*" : "") + name + " - " + TITLE);
    }

    /**
     * Asks whether unsaved changes may be dropped, saving them first if the user says so.
     *
     * @return true when the caller may go on
     */
    private boolean confirmDiscard() {
        if (!modified) {
            return true;
        }
        int answer = JOptionPane.showConfirmDialog(this, "Save the changes to " + (currentFile == null ? "this program" : currentFile.getName()) + "?",
                TITLE, JOptionPane.YES_NO_CANCEL_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
            return save();
        }
        return answer == JOptionPane.NO_OPTION;
    }

    private void newFile() {
        if (confirmDiscard()) {
            editor.setText("");
            currentFile = null;
            setModified(false);
        }
    }

    private void openDialog() {
        if (!confirmDiscard()) {
            return;
        }
        JFileChooser chooser = new JFileChooser(currentFile == null ? null : currentFile.getParentFile());
        chooser.addChoosableFileFilter(YASS_FILES);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            open(chooser.getSelectedFile());
        }
    }

    /**
     * Loads a file into the editor and puts it at the top of the recent files.
     */
    void open(File file) {
        try {
            editor.setText(FileHelperFunctions.readFileAsString(file.getAbsolutePath()));
            editor.setCaretPosition(0);
            currentFile = file.getAbsoluteFile();
            setModified(false);
            recentFiles.addRecentFile(currentFile.getPath());
            refreshRecentMenu();
            status.setText("Opened " + currentFile);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "The file could not be opened: " + e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Saves to the current file, asking for one when there is none.
     *
     * @return true when the code was saved
     */
    boolean save() {
        if (currentFile == null) {
            return saveAs();
        }
        try {
            FileHelperFunctions.writeFile(currentFile.getPath(), editor.getText(), false);
            setModified(false);
            recentFiles.addRecentFile(currentFile.getPath());
            refreshRecentMenu();
            status.setText("Saved " + currentFile);
            return true;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "The file could not be saved: " + e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private boolean saveAs() {
        JFileChooser chooser = new JFileChooser(currentFile == null ? null : currentFile.getParentFile());
        chooser.addChoosableFileFilter(YASS_FILES);
        chooser.setFileFilter(YASS_FILES);
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        String path = chooser.getSelectedFile().getAbsolutePath();
        if (chooser.getFileFilter() == YASS_FILES && !path.toLowerCase().endsWith(".yas")) {
            path += ".yas";
        }
        currentFile = new File(path);
        return save();
    }

    /**
     * Runs the code in a new ZPE process: the saved file itself when there are no unsaved
     * changes, otherwise a temporary copy of the editor's text. Files beside the saved file are
     * the program's resources. With debug, breakpoints stop the program and open the breakpoint
     * dialog.
     */
    void run(boolean debug) {
        Path source;
        Path resourceRoot = currentFile == null ? null : currentFile.getParentFile().toPath();
        try {
            if (currentFile != null && !modified) {
                source = currentFile.toPath();
            } else {
                source = Files.createTempFile("zpe-editor", ".yas");
                source.toFile().deleteOnExit();
                FileHelperFunctions.writeFile(source.toString(), editor.getText(), false);
            }
        } catch (IOException e) {
            status.setText("The code could not be written for the run: " + e.getMessage());
            return;
        }
        if (basicUI) {
            if (console == null) {
                console = new ZPEConsole(this, "ZPE Console", new Font(Font.MONOSPACED, Font.PLAIN, 14), 5);
            }
            console.toFront();
            console.runCode(source, resourceRoot, debug, new ZPEString[0], false);
            return;
        }
        output.destroyCurrentProcess();
        try {
            ZPEProcessLauncher.Launch launch = ZPEProcessLauncher.prepare(source, resourceRoot, debug, false, "");
            ProcessBuilder builder = launch.getProcessBuilder();
            output.runCommand(builder.command(), builder.directory(), launch.getRuntimeDescription(), true);
            if (output.getProcess() != null) {
                launch.processStarted(output.getProcess());
            } else {
                launch.close();
            }
            status.setText((debug ? "Debugging " : "Running ") + (currentFile == null ? "the program" : currentFile.getName()));
        } catch (IOException e) {
            status.setText("The program could not be started: " + e.getMessage());
        }
    }

    private void stop() {
        if (output != null) {
            output.destroyCurrentProcess();
        }
        if (console != null) {
            console.destroyCurrentProcess();
        }
        status.setText("Stopped");
    }

    private void showBreakPoint(ZPEDebugger.BreakPoint breakPoint, ZPEMap vars) {
        StringBuilder text = new StringBuilder();
        if (vars != null) {
            // Each variable comes as a map of its details; its value is what the user wants.
            for (Map.Entry<ZPEType, ZPEType> variable : vars.entrySet()) {
                ZPEType details = variable.getValue();
                ZPEType value = details instanceof ZPEMap map && map.containsKey("value") ? map.get(new ZPEString("value")) : details;
                text.append(variable.getKey()).append(" = ").append(value).append('\n');
            }
        }
        JTextArea variables = new JTextArea(text.toString(), 8, 40);
        variables.setEditable(false);
        Object[] options = {"Continue", "Step", "Stop"};
        int choice = JOptionPane.showOptionDialog(this, new BalfScrollbarPane(variables), "Breakpoint reached",
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
        if (choice == 1) {
            breakPoint.stepOver();
        } else if (choice == 2) {
            breakPoint.stopExecution();
        } else {
            breakPoint.resume();
        }
    }

    private void validateCode() {
        try {
            if (ZPEKit.validateCode(editor.getText())) {
                JOptionPane.showMessageDialog(this, "Your code is valid", "ZPE Code Validation", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            JOptionPane.showMessageDialog(this, "Your code is invalid", "ZPE Code Validation", JOptionPane.ERROR_MESSAGE);
        } catch (CompileException e) {
            JOptionPane.showMessageDialog(this, "Your code is invalid: " + e.getMessage(), "ZPE Code Validation", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void functionGenerator() {
        List<String> names = new ArrayList<>(ZPEKit.getAllFunctions());
        Collections.sort(names);
        Object chosen = JOptionPane.showInputDialog(this, "Built-in function:", "ZPE Function Machine",
                JOptionPane.PLAIN_MESSAGE, null, names.toArray(), names.isEmpty() ? null : names.get(0));
        if (chosen == null) {
            return;
        }
        String name = chosen.toString();
        new ZPEFunctionGenerator(name, ZPEKit.getFunctionCategory(name), ZPEKit.getFunctionManualHeader(name), this).setVisible(true);
    }

    /**
     * Puts the text in place of the editor's selection (or at the caret).
     */
    public void doReplacement(String text) {
        editor.replaceSelection(text);
        editor.getEditorPane().requestFocusInWindow();
    }

    private void aiAssistant() {
        AIAssistant assistant = new AIAssistant(this, editor);
        assistant.setSize(new Dimension(560, 380));
        assistant.setLocationRelativeTo(this);
        assistant.setVisible(true);
    }

    /**
     * Lists the public ZPE Online files, or after a login the user's own, and opens the picker.
     */
    private void openOnline(boolean own) {
        Map<String, String> login = null;
        if (own) {
            login = new ZPEOnlineLoginPanel(this).display();
            if (login.isEmpty()) {
                return;
            }
        }
        ZPEMap files;
        try {
            files = ZPEOnline.listFiles(login);
        } catch (IOException | MalformedJSONException | RuntimeException e) {
            BalfLafManager.showAlert(this, "ZPE Online could not be reached: " + e.getMessage(), "ZPE Online");
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        for (ZPEType name : files.keySet()) {
            names.add(name.toString());
        }
        Collections.sort(names);
        new ZPEOnlineFileChooser(this, login, files, names, !own);
    }

    /**
     * Downloads a file chosen in the ZPE Online picker into the editor.
     *
     * @param name             the file's name
     * @param arguments        the login, for a user's own files
     * @param filelist         the file names mapped to their hashes
     * @param publicRepository whether the file is in the public repository
     */
    public void loadFromCloudFile(String name, Map<String, String> arguments, ZPEMap filelist, boolean publicRepository) {
        if (!confirmDiscard()) {
            return;
        }
        String hash = filelist.get(new ZPEString(name)).toString();
        try {
            Map<String, String> file = ZPEOnline.downloadFile(hash, publicRepository ? null : arguments);
            editor.setText(file.get("code"));
            editor.setCaretPosition(0);
            currentFile = null;
            setModified(false);
            status.setText("Opened " + name + " from ZPE Online");
        } catch (IOException | MalformedJSONException | RuntimeException e) {
            BalfLafManager.showAlert(this, "The file could not be downloaded: " + e.getMessage(), "ZPE Online");
        }
    }

    /**
     * Gets the code editor.
     */
    YASSCodeEditor getEditor() {
        return editor;
    }

    /**
     * Stops what runs, keeps the window's geometry in the GUI settings and closes the window.
     */
    void close() {
        stop();
        destroyConsole();
        guiSettings.setProperty("EDITOR_WIDTH", String.valueOf(getWidth()));
        guiSettings.setProperty("EDITOR_HEIGHT", String.valueOf(getHeight()));
        guiSettings.setProperty("EDITOR_XPOS", String.valueOf(getX()));
        guiSettings.setProperty("EDITOR_YPOS", String.valueOf(getY()));
        saveGUISettings(guiSettings);
        dispose();
    }

    @Override
    public void setProperty(String key, String value) {
        guiSettings.setProperty(key, value);
    }

    @Override
    public Properties getProperties() {
        return guiSettings;
    }

    @Override
    public void destroyConsole() {
        if (console != null) {
            console.destroyCurrentProcess();
            console.dispose();
            console = null;
        }
    }

    @Override
    public void saveGUISettings(Properties settings) {
        HelperFunctions.saveProperties(settings, guiSettingsPath, "ZPE Editor GUI settings");
    }
}
