/*
 * Builds a Swing window where a user writes, runs, validates and saves script macros against
 * objects supplied by a host application. The constructor redirects the runtime's output into an
 * output text area, then assembles a menu bar, a header with action buttons, an object explorer on
 * the left, and the editor stacked above that output area. Linked objects show up as editor
 * variables and as explorer entries, and are handed to the interpreter by id on each run. The host
 * registers listeners and receives either an add event or a save event. Which event fires depends
 * on currentMacro, which is null for a new script and set whenever an existing macro is opened.
 */
package solnotra.zpe.gui;

import solnotra.codeeditor.CodeEditorView;
import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfComboBox;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfMenuBar.Menu;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.os.windows.WindowsEffects;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Each path that sets currentMacro also switches which of addAsNewMacroButton and
 * saveCurrentMacroItem is visible. A named macro shows the save item, and a new script shows the
 * add item.
 */
final class ZPEMacroInterface extends JFrame {

    private static final long serialVersionUID = 4508802298090684343L;
    /**
     * Shared palette for the panels, header, explorer and output area, kept light because each
     * component has dark mode switched off.
     */
    private static final Color WINDOW_BACKGROUND = new Color(245, 245, 247);
    private static final Color PANEL_BACKGROUND = Color.WHITE;
    private static final Color BORDER_COLOR = new Color(224, 224, 228);
    private static final Color SUBTLE_TEXT = new Color(110, 110, 115);
    private static final Color TITLE_TEXT = new Color(55, 55, 60);
    private static final Color ACCENT = new Color(99, 72, 148);
    private static final Color RUN_GREEN = new Color(35, 128, 80);
    /**
     * Static and shared by both file dialogs. The save dialog offers only this filter, because the
     * accept-all filter is turned off there; the open dialog keeps the accept-all choice as well.
     */
    static FileNameExtensionFilter filter1 = new FileNameExtensionFilter("YASS files (*.yas)", "yas");
    /**
     * Text the New command resets the editor to. The constructor builds it as a single newline, so
     * New clears the header comment shown on first display.
     */
    final String initialText;
    /**
     * Lets lambdas and the anonymous MouseAdapter refer to the frame, since inside an anonymous
     * class `this` would mean the adapter instead.
     */
    private final ZPEMacroInterface _this = this;
    /**
     * Target of the runtime's redirected output; executeCode clears it before each run.
     */
    private final BalfTextArea outputBox;
    /**
     * Notified in registration order when the script should be added as a new macro, with the
     * editor text as the argument; there is no way to remove a listener.
     */
    private final List<AddAsMacroButtonClickedListener> addMacroButtonClickedListeners = new ArrayList<>();
    /**
     * Notified when the macro named by currentMacro should be saved, with its name and the editor
     * text.
     */
    private final List<SaveMacroButtonClickedListener> saveMacroButtonClickedListeners = new ArrayList<>();
    /**
     * Private copy of the macros passed to the constructor, or an empty map when none were passed.
     * The header picker and its loading read this copy, while the Macros menu reads the caller's
     * map directly.
     */
    private final HashMap<String, String> availableMacros;
    YASSCodeEditor mainSyntax;
    ZPERuntimeEnvironment environment;
    /**
     * Name of the macro being edited, or null for a new script; publishMacro uses it to choose
     * between the add and save listeners.
     */
    String currentMacro = null;
    BalfMenuBar.MenuItem addAsNewMacroButton;
    BalfMenuBar.MenuItem saveCurrentMacroItem;
    /**
     * Stays null when there are no macros to pick from, which is why openMacro checks it before
     * selecting.
     */
    private BalfComboBox<String> macroPicker;
    ImageIcon lighterLogoFull;
    ImageIcon lighterLogo;

    /**
     * Creates the macro editor window for the given runtime environment and linked objects.
     */
    public ZPEMacroInterface(ZPERuntimeEnvironment runtimeEnvironment, ZPEObject[] linkedObjects, HashMap<String, String> currentMacros) {
        // Set before any menu is built, so on macOS the menu bar stays inside this window instead
        // of moving to the system menu bar.
        if (HelperFunctions.isMac()) {
            System.setProperty("apple.laf.useScreenMenuBar", "false");
        }
        outputBox = new BalfTextArea(4, 40, Color.black);
        ZPE.IGNORE_STARTUP = true;
        // The redirect happens first so that anything the runtime prints reaches outputBox; each
        // write is queued onto the event thread by JTextAreaOutputStream.
        JTextAreaOutputStream outStream = new JTextAreaOutputStream(outputBox);
        runtimeEnvironment.setOut(new PrintStream(outStream));

        // Platform menu shortcut mask (Command on macOS, Control elsewhere), used by every
        // accelerator in createMenuBar.
        int modifierKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        // Closing disposes the frame rather than only hiding it, and does not end the application.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                e.getWindow().dispose();
            }
        });


        // If the system look and feel cannot be set, the current one stays in place. The divider
        // border is emptied so the 1-pixel split dividers set later show no extra edge.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            UIManager.put("SplitPaneDivider.border", BorderFactory.createEmptyBorder());
        } catch (Exception ignored) {

        }
        // On macOS, content extends under a transparent title bar. This is why the menu bar later
        // gets a 78-pixel left inset and the title is left blank.
        if (HelperFunctions.isMac()) {
            getRootPane().putClientProperty("apple.awt.fullWindowContent", true);
            getRootPane().putClientProperty("apple.awt.transparentTitleBar", true);
        }

        environment = runtimeEnvironment;

        // A null map becomes empty here, so createWorkspaceHeader builds no macro picker.
        availableMacros = (currentMacros == null ? new HashMap<>() : new HashMap<>(currentMacros));

        JPanel mainPanel = new JPanel(new BorderLayout(0, 0));
        mainPanel.setBackground(WINDOW_BACKGROUND);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 8, 2));
        getContentPane().add(mainPanel);
        BalfScrollbarPane scrollPane = new BalfScrollbarPane();
        scrollPane.disableDarkMode();
        scrollPane.setBackground(PANEL_BACKGROUND);
        scrollPane.getViewport().setBackground(PANEL_BACKGROUND);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
        // Vertical scroll bar always shown and horizontal never, so the editor width tracks the
        // viewport.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        mainSyntax = new YASSCodeEditor(false, runtimeEnvironment);
        // Native Windows 11 popup effects are applied only when both the OS check and the effects
        // library pass; otherwise style leaves the popup window untouched.
        mainSyntax.setPopupWindowStyler(new CodeEditorView.PopupWindowStyler() {
            @Override
            public boolean usesNativeOpaqueWindow() {
                return HelperFunctions.isWindows11() && WindowsEffects.nativeEffectsAvailable();
            }

            @Override
            public void style(JWindow window, boolean darkMode) {
                if (usesNativeOpaqueWindow()) {
                    WindowsEffects.applyModernWindowsEffects(window, darkMode);
                    WindowsEffects.setCornerPreference(window, 3);
                }
            }
        });
        // Holds a single newline. It is used both as initialText and as the tail of the first text
        // shown, so New keeps the same trailing line but drops the header comment.
        StringBuilder editorComment = new StringBuilder();
        editorComment.append("\n");

        initialText = editorComment.toString();
        mainSyntax.setBorder(BorderFactory.createEmptyBorder(12, 8, 8, 8));
        mainSyntax.setWrapper(scrollPane);
        if (HelperFunctions.isMac()) {
            mainSyntax.setFont(new Font("Consolas", Font.PLAIN, 14));
        } else {
            mainSyntax.setFont(new Font("Courier New", Font.PLAIN, 14));
        }
        scrollPane.setRowHeaderView(mainSyntax.getEditor());
        mainSyntax.setFontSize(14);
        mainSyntax.repaint();

        mainSyntax.setText("// ZPE Macro Scripting Interface\n" + editorComment);
        mainSyntax.disableDarkMode();

        // Linked objects are used in three places: as editor variables here, as explorer list
        // entries, and as interpreter variables keyed by id in executeCode.
        for (ZPEObject o : linkedObjects) {
            mainSyntax.addLinkedObjectVariable(o);
        }

        // createMenuBar assigns addAsNewMacroButton and saveCurrentMacroItem, so it must run
        // before openMacro or the header picker's listener can toggle them.
        BalfMenuBar menuBar = createMenuBar(modifierKey, linkedObjects, currentMacros, scrollPane);
        // JFrame.add forwards to the content pane, so the menu bar takes its NORTH slot while
        // mainPanel, added earlier without a constraint, fills CENTER.
        add(menuBar, BorderLayout.NORTH);
        menuBar.disableDarkMode();
        if (HelperFunctions.isMac()) {
            menuBar.setBorder(BorderFactory.createEmptyBorder(0, 78, 0, 10));
        }
        menuBar.setPaneColour(new Color(210, 210, 210));
        // Initial size 1080x700; only macOS also gets a 900x620 minimum and a fixed 30-pixel menu
        // bar height.
        setSize(new Dimension(1080, 700));

        if (HelperFunctions.isMac()) {
            menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width, 30));
            menuBar.setMinimumSize(new Dimension(0, 30));
            setMinimumSize(new Dimension(900, 620));
        }

        JPanel bottomPanel = createOutputPanel();

        // Editor on top, output below. The divider starts 440 pixels down, and a resize weight of
        // 0.84 gives the editor most of any size change: if the window grows by 100 pixels, the
        // editor gains 84 and the output gains 16.
        JSplitPane editorOutputSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        editorOutputSplitPane.setTopComponent(wrapEditor(scrollPane));
        editorOutputSplitPane.setBottomComponent(bottomPanel);
        editorOutputSplitPane.setDividerLocation(440);
        editorOutputSplitPane.setResizeWeight(0.84);
        editorOutputSplitPane.setContinuousLayout(true);
        editorOutputSplitPane.setBorder(BorderFactory.createEmptyBorder());
        editorOutputSplitPane.setBackground(WINDOW_BACKGROUND);
        editorOutputSplitPane.setDividerSize(1);

        JPanel rightContainer = new JPanel(new BorderLayout());
        rightContainer.setBackground(PANEL_BACKGROUND);
        rightContainer.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        rightContainer.add(editorOutputSplitPane, BorderLayout.CENTER);

        // The explorer starts 220 pixels wide, and a resize weight of 0 sends all extra width to
        // the editor side.
        JSplitPane workspaceSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, createObjectExplorer(linkedObjects), rightContainer);
        workspaceSplitPane.setDividerLocation(220);
        workspaceSplitPane.setResizeWeight(0.0);
        workspaceSplitPane.setDividerSize(1);
        workspaceSplitPane.setBorder(BorderFactory.createEmptyBorder());
        workspaceSplitPane.setBackground(WINDOW_BACKGROUND);

        JPanel workspace = new JPanel(new BorderLayout(0, 0));
        workspace.setOpaque(false);
        workspace.add(createWorkspaceHeader(linkedObjects), BorderLayout.NORTH);
        workspace.add(workspaceSplitPane, BorderLayout.CENTER);
        mainPanel.add(workspace, BorderLayout.CENTER);

        JLabel footerLabel = new JLabel("© Alex Example 2015 – 2026", SwingConstants.CENTER);
        footerLabel.setBorder(BorderFactory.createEmptyBorder(8, 4, 0, 4));
        footerLabel.setOpaque(false);
        footerLabel.setForeground(SUBTLE_TEXT);
        footerLabel.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 11));
        mainPanel.add(footerLabel, BorderLayout.SOUTH);


        // The logo is loaded from the classpath and scaled to 60x60 for the window icon, keeping
        // the full-size icon in lighterLogoFull. A failure from setIconImage is ignored.
        java.net.URL imagePath = getClass().getResource("/files/ZPELogoLighter.png");
        assert imagePath != null;
        lighterLogoFull = new ImageIcon(imagePath);
        Image newimg = lighterLogoFull.getImage().getScaledInstance(60, 60, java.awt.Image.SCALE_SMOOTH);
        lighterLogo = new ImageIcon(newimg);
        try {
            this.setIconImage(lighterLogo.getImage());
        } catch (Exception ignored) {
        }

        // The title stays blank on macOS because the title bar was made transparent above and
        // would otherwise overlap the menu.
        if (HelperFunctions.isMac()) {
            this.setTitle("");
        } else {
            this.setTitle("ZPE Macro Interface Editor");
        }
    }

    /**
     * Builds File, Edit, Script and Help menus, plus a Macros menu only when currentMacros is
     * non-null. Both macro items are created whether or not that menu exists, because New, the
     * header picker and openMacro toggle their visibility.
     */
    private BalfMenuBar createMenuBar(int modifierKey, ZPEObject[] linkedObjects, HashMap<String, String> currentMacros, JScrollPane scrollPane) {
        BalfMenuBar menuBar = new BalfMenuBar(Color.white, Color.black);
        addAsNewMacroButton = new BalfMenuBar.MenuItem("Save as New Macro…", menuBar);
        saveCurrentMacroItem = new BalfMenuBar.MenuItem("Save current macro", menuBar);
        menuBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        menuBar.setBackground(new Color(252, 252, 253));
        menuBar.setOpaque(true);
        Menu fileMenu = new Menu("File", menuBar);
        menuBar.add(fileMenu);


        // Resets the editor to initialText and switches to new-macro mode, so publishMacro will
        // fire the add listeners.
        BalfMenuBar.MenuItem newMenuItem = new BalfMenuBar.MenuItem("New", menuBar);
        newMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, modifierKey));
        newMenuItem.addActionListener(e -> {
            mainSyntax.setText(initialText);
            currentMacro = null;
            addAsNewMacroButton.setVisible(true);
            saveCurrentMacroItem.setVisible(false);
        });
        fileMenu.add(newMenuItem);


        BalfMenuBar.MenuItem saveAsMenuItem = new BalfMenuBar.MenuItem("Save As", menuBar);
        saveAsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifierKey));
        saveAsMenuItem.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.addChoosableFileFilter(filter1);
            fc.setAcceptAllFileFilterUsed(false);
            int returnVal = fc.showSaveDialog(getContentPane());
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                // For example, "report" is saved as "report.yas" and "Report.YAS" is kept as
                // typed, because the check is case-insensitive.
                String path = file.getAbsolutePath();
                // Only add the extension when the user did not type it
                if (!path.toLowerCase().endsWith(".yas")) {
                    path = path + ".yas";
                }
                try {
                    // A failed write only shows an error dialog; the editor text and macro state
                    // are unchanged.
                    FileHelperFunctions.writeFile(path, mainSyntax.getText(), false);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, "The file could not be saved.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

        });
        fileMenu.add(saveAsMenuItem);
        fileMenu.add(new BalfMenuBar.Separator(menuBar));

        BalfMenuBar.MenuItem openMenuItem = new BalfMenuBar.MenuItem("Open", menuBar);
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, modifierKey));
        // Loading a file replaces the editor text without touching currentMacro, so a later Save
        // Macro still targets whichever macro was open before.
        openMenuItem.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.addChoosableFileFilter(filter1);
            int returnVal = fc.showOpenDialog(getContentPane());
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                try {
                    mainSyntax.setText(FileHelperFunctions.readFileAsString(file.getAbsolutePath()));
                    // Queued on the event thread so it runs after events already pending from
                    // loading the text, leaving the caret and the view at the top.
                    SwingUtilities.invokeLater(() -> {
                        mainSyntax.setCaretPosition(0);
                        scrollPane.getVerticalScrollBar().setValue(0);
                    });
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(getContentPane(), "The file could not be opened.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        fileMenu.add(openMenuItem);

        Menu editMenu = new Menu("Edit", menuBar);
        menuBar.add(editMenu);

        BalfMenuBar.MenuItem cutMenuItem = new BalfMenuBar.MenuItem("Cut", menuBar);
        cutMenuItem.addActionListener(e -> mainSyntax.cut());
        cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, modifierKey));
        editMenu.add(cutMenuItem);

        BalfMenuBar.MenuItem copyMenuItem = new BalfMenuBar.MenuItem("Copy", menuBar);
        copyMenuItem.addActionListener(e -> mainSyntax.copy());
        copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, modifierKey));
        editMenu.add(copyMenuItem);

        BalfMenuBar.MenuItem pasteMenuItem = new BalfMenuBar.MenuItem("Paste", menuBar);
        pasteMenuItem.addActionListener(e -> mainSyntax.paste());
        pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, modifierKey));
        editMenu.add(pasteMenuItem);

        editMenu.add(new BalfMenuBar.Separator(menuBar));
        BalfMenuBar.MenuItem undoMenuItem = new BalfMenuBar.MenuItem("Undo", menuBar);
        undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, modifierKey));
        undoMenuItem.addActionListener(e -> mainSyntax.undo());
        editMenu.add(undoMenuItem);
        BalfMenuBar.MenuItem redoMenuItem = new BalfMenuBar.MenuItem("Redo", menuBar);
        // Redo uses the same modifier and Z as Undo, with Shift added.
        redoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, modifierKey | InputEvent.SHIFT_DOWN_MASK));
        redoMenuItem.addActionListener(e -> mainSyntax.redo());
        editMenu.add(redoMenuItem);

        editMenu.add(new BalfMenuBar.Separator(menuBar));
        BalfMenuBar.MenuItem findMenuItem = new BalfMenuBar.MenuItem("Find", menuBar);
        findMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, modifierKey));
        findMenuItem.addActionListener(e -> showFindDialog(false));
        editMenu.add(findMenuItem);
        BalfMenuBar.MenuItem replaceMenuItem = new BalfMenuBar.MenuItem("Replace", menuBar);
        replaceMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, modifierKey));
        replaceMenuItem.addActionListener(e -> showFindDialog(true));
        editMenu.add(replaceMenuItem);
        editMenu.add(new BalfMenuBar.Separator(menuBar));
        BalfMenuBar.MenuItem selectAllMenuItem = new BalfMenuBar.MenuItem("Select All", menuBar);
        selectAllMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, modifierKey));
        selectAllMenuItem.addActionListener(e -> mainSyntax.selectAll());
        editMenu.add(selectAllMenuItem);

        // A non-null but empty map still gives a Macros menu holding only the two save items,
        // without the separator or the Open Existing Macro submenu.
        if (currentMacros != null) {
            Menu macroMenu = new Menu("Macros", menuBar);

            macroMenu.add(addAsNewMacroButton);
            // Passes the current editor text to every add listener. currentMacro is not changed
            // here, so the window stays in new-macro mode unless the host calls openMacro.
            addAsNewMacroButton.addActionListener(e -> {
                for (AddAsMacroButtonClickedListener listener : addMacroButtonClickedListeners) {
                    listener.onAddAsMacroButtonClicked(mainSyntax.getText());
                }
            });

            // Starts hidden and is shown once an existing macro is opened; clicking it goes
            // through publishMacro.
            saveCurrentMacroItem = new BalfMenuBar.MenuItem("Save macro", menuBar);
            macroMenu.add(saveCurrentMacroItem);
            saveCurrentMacroItem.setVisible(false);

            saveCurrentMacroItem.addActionListener(e -> publishMacro());

            if (!currentMacros.isEmpty()) {
                macroMenu.add(new BalfMenuBar.Separator(menuBar));

                Menu openMacroMenu = new Menu("Open Existing Macro", menuBar);
                // Entries follow the HashMap's key order, unlike the sorted header picker. Each
                // listener captures its own name and reads that name's code from the caller's map
                // when clicked.
                for (String macro : currentMacros.keySet()) {
                    BalfMenuBar.MenuItem menuItem = new BalfMenuBar.MenuItem(macro, menuBar);
                    menuItem.addActionListener(e -> {
                        saveCurrentMacroItem.setVisible(true);
                        addAsNewMacroButton.setVisible(false);
                        currentMacro = macro;
                        mainSyntax.setText(currentMacros.get(macro));
                    });
                    openMacroMenu.add(menuItem);
                }
                macroMenu.add(openMacroMenu);
            }

            menuBar.add(macroMenu);
        }

        Menu scriptMenu = new Menu("Script", menuBar);
        menuBar.add(scriptMenu);


        BalfMenuBar.MenuItem executeMenuItem = new BalfMenuBar.MenuItem("Execute", menuBar);
        // Modifier plus F5 runs the script with the same linked objects the window was built with.
        executeMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, modifierKey));
        executeMenuItem.addActionListener(e -> executeCode(linkedObjects));
        scriptMenu.add(executeMenuItem);


        scriptMenu.add(new BalfMenuBar.Separator(menuBar));

        BalfMenuBar.MenuItem validateScriptMenuItem = new BalfMenuBar.MenuItem("Validate Script", menuBar);
        validateScriptMenuItem.addActionListener(e -> validateCurrentScript());
        scriptMenu.add(validateScriptMenuItem);


        Menu helpMenu = new Menu("Help", menuBar);
        menuBar.add(helpMenu);


        BalfMenuBar.MenuItem aboutMenuItem = new BalfMenuBar.MenuItem("About ZPE", menuBar);
        aboutMenuItem.addActionListener(e -> showAboutDialog());
        helpMenu.add(aboutMenuItem);

        helpMenu.add(new BalfMenuBar.Separator(menuBar));
        BalfMenuBar.MenuItem websiteItem = new BalfMenuBar.MenuItem("Visit the ZPE website", menuBar);
        // A failure to open the browser is reported in a dialog and otherwise ignored.
        websiteItem.addActionListener(e -> {
            try {
                HelperFunctions.openWebsite("https://www.zpe-project.example/projects/zpe/");
            } catch (URISyntaxException | IOException ex) {
                JOptionPane.showMessageDialog(_this, "Could not load the website.", "Failure", JOptionPane.ERROR_MESSAGE);
            }
        });
        helpMenu.add(websiteItem);

        return menuBar;
    }

    /**
     * Title and subtitle sit on the left, and Run, Validate and Save Macro buttons on the right. A
     * macro picker precedes the buttons only when availableMacros is non-empty.
     */
    private JPanel createWorkspaceHeader(ZPEObject[] linkedObjects) {
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setBackground(new Color(250, 249, 252));
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
                BorderFactory.createEmptyBorder(12, 16, 12, 14)));

        JPanel titleBlock = new JPanel();
        titleBlock.setOpaque(false);
        titleBlock.setLayout(new BoxLayout(titleBlock, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("Macro Script");
        title.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 17));
        title.setForeground(TITLE_TEXT);
        JLabel subtitle = new JLabel("Write, test and save this application's automation");
        subtitle.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 12));
        subtitle.setForeground(SUBTLE_TEXT);
        titleBlock.add(title);
        titleBlock.add(Box.createVerticalStrut(2));
        titleBlock.add(subtitle);
        header.add(titleBlock, BorderLayout.WEST);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 0));
        actions.setOpaque(false);
        BalfButton run = createHeaderButton("▶  Run", RUN_GREEN, Color.WHITE);
        run.setToolTipText("Run this macro (F5)");
        run.addActionListener(event -> executeCode(linkedObjects));
        BalfButton validate = createHeaderButton("✓  Validate", new Color(238, 237, 242), TITLE_TEXT);
        validate.setToolTipText("Check the script for syntax errors");
        validate.addActionListener(event -> validateCurrentScript());
        BalfButton save = createHeaderButton("Save Macro", ACCENT, Color.WHITE);
        save.setToolTipText("Save this macro to the host application");
        save.addActionListener(event -> publishMacro());
        // The first entry is a placeholder, followed by the macro names in alphabetical order.
        // Selecting the placeholder, or getting a null selection, loads nothing.
        if (!availableMacros.isEmpty()) {
            macroPicker = new BalfComboBox<>();
            macroPicker.disableDarkMode(true);
            macroPicker.addItem("Open existing macro…");
            availableMacros.keySet().stream().sorted().forEach(macroPicker::addItem);
            macroPicker.setToolTipText("Open an existing macro");
            macroPicker.addActionListener(event -> {
                String selected = (String) macroPicker.getSelectedItem();
                if (selected == null || selected.equals("Open existing macro…")) {
                    return;
                }
                // Loads the code from the private copy and switches to save mode, so Save Macro
                // then fires the save listeners with this name.
                currentMacro = selected;
                mainSyntax.setText(availableMacros.get(selected));
                saveCurrentMacroItem.setVisible(true);
                addAsNewMacroButton.setVisible(false);
            });
            actions.add(macroPicker);
        }
        actions.add(run);
        actions.add(validate);
        actions.add(save);
        header.add(actions, BorderLayout.EAST);
        return header;
    }

    /**
     * Pill button with dark mode off. Labels starting with "Save" get 112 pixels of width and
     * others 100, all 32 high: "Save Macro" is 112 wide, "▶  Run" is 100.
     */
    private BalfButton createHeaderButton(String text, Color background, Color foreground) {
        BalfButton button = new BalfButton(text, 10);
        button.disableDarkMode();
        button.setBackground(background);
        button.setForeground(foreground);
        button.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 12));
        button.setPreferredSize(new Dimension(text.startsWith("Save") ? 112 : 100, 32));
        return button;
    }

    /**
     * Lists linked objects by id. Clicking one opens a viewer whose callback inserts the text it
     * produces at the caret, replacing any selection, and returns focus to the editor.
     */
    private JPanel createObjectExplorer(ZPEObject[] linkedObjects) {
        JPanel explorer = new JPanel(new BorderLayout(0, 10));
        explorer.setBackground(new Color(248, 248, 250));
        explorer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 0, 1, BORDER_COLOR),
                BorderFactory.createEmptyBorder(16, 12, 12, 12)));

        JPanel heading = new JPanel();
        heading.setOpaque(false);
        heading.setLayout(new BoxLayout(heading, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("OBJECTS IN THIS MACRO");
        title.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 11));
        title.setForeground(SUBTLE_TEXT);
        JLabel hint = new JLabel("Click to inspect");
        hint.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 11));
        hint.setForeground(SUBTLE_TEXT);
        heading.add(title);
        heading.add(Box.createVerticalStrut(5));
        heading.add(hint);
        explorer.add(heading, BorderLayout.NORTH);

        DefaultListModel<ZPEObject> model = new DefaultListModel<>();
        for (ZPEObject object : linkedObjects) {
            model.addElement(object);
        }
        JList<ZPEObject> objects = new JList<>(model);
        objects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        objects.setBackground(new Color(248, 248, 250));
        objects.setBorder(BorderFactory.createEmptyBorder());
        // A fresh label is built for each cell. The two-space prefix indents the id, and selection
        // changes only the background and text colours; focus is not shown.
        objects.setCellRenderer((list, value, index, selected, focused) -> {
            JLabel item = new JLabel("  " + value.getId());
            item.setOpaque(true);
            item.setBorder(BorderFactory.createEmptyBorder(9, 6, 9, 6));
            item.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 13));
            item.setBackground(selected ? new Color(231, 224, 244) : new Color(248, 248, 250));
            item.setForeground(selected ? ACCENT : TITLE_TEXT);
            return item;
        });
        objects.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Uses the selection left after the click and does nothing when no item is
                // selected.
                ZPEObject object = objects.getSelectedValue();
                if (object == null) {
                    return;
                }
                ZPEMacroInterfaceObjectViewer viewer = new ZPEMacroInterfaceObjectViewer(object, call -> {
                    mainSyntax.replaceSelection(call);
                    mainSyntax.getEditorPane().requestFocusInWindow();
                });
                viewer.setLocationRelativeTo(_this);
                viewer.setVisible(true);
            }
        });
        explorer.add(new JScrollPane(objects), BorderLayout.CENTER);

        JPanel quickStart = new JPanel();
        quickStart.setOpaque(false);
        quickStart.setLayout(new BoxLayout(quickStart, BoxLayout.Y_AXIS));
        JLabel label = new JLabel("QUICK INSERT");
        label.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 11));
        label.setForeground(SUBTLE_TEXT);
        BalfButton comment = createHeaderButton("// Comment", new Color(238, 237, 242), TITLE_TEXT);
        // The unbounded maximum width lets the vertical BoxLayout stretch this button across the
        // explorer, while the height stays at 30.
        comment.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        // Inserts a line-comment marker at the caret, replacing any selection.
        comment.addActionListener(event -> mainSyntax.replaceSelection("// "));
        quickStart.add(label);
        quickStart.add(Box.createVerticalStrut(7));
        quickStart.add(comment);
        explorer.add(quickStart, BorderLayout.SOUTH);
        return explorer;
    }

    /**
     * A null currentMacro sends the editor text to the add listeners; otherwise the save listeners
     * get the macro name and text. With no listeners registered, nothing happens.
     */
    private void publishMacro() {
        if (currentMacro == null) {
            for (AddAsMacroButtonClickedListener listener : addMacroButtonClickedListeners) {
                listener.onAddAsMacroButtonClicked(mainSyntax.getText());
            }
        } else {
            for (SaveMacroButtonClickedListener listener : saveMacroButtonClickedListeners) {
                listener.onSaveMacroButtonClicked(currentMacro, mainSyntax.getText());
            }
        }
    }

    /**
     * A false result and a CompileException produce the same "invalid" dialog, so no error detail
     * reaches the user.
     */
    private void validateCurrentScript() {
        try {
            if (ZPEKit.validateCode(mainSyntax.getText())) {
                JOptionPane.showMessageDialog(_this, "Your code is valid", "ZPE Code Validation", JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(_this, "Your code is invalid", "ZPE Code Validation", JOptionPane.ERROR_MESSAGE);
            }
        } catch (CompileException ex) {
            JOptionPane.showMessageDialog(_this, "Your code is invalid", "ZPE Code Validation", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Shows a modal Find or Replace form and acts on the chosen button, pre-filling the search
     * with the current selection. Find offers Find Next or Cancel, and Replace offers Replace
     * Next, Replace All or Cancel.
     */
    private void showFindDialog(boolean replace) {
        JTextField findField = new JTextField();
        String selected = mainSyntax.getSelectedText();
        if (selected != null && !selected.isEmpty()) {
            findField.setText(selected);
        }
        JTextField replacementField = new JTextField();
        JPanel fields = new JPanel(new GridLayout(replace ? 2 : 1, 2, 8, 8));
        fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        fields.add(new JLabel("Find:"));
        fields.add(findField);
        if (replace) {
            fields.add(new JLabel("Replace with:"));
            fields.add(replacementField);
        }
        Object[] options = replace
                ? new Object[]{"Replace Next", "Replace All", "Cancel"}
                : new Object[]{"Find Next", "Cancel"};
        int choice = JOptionPane.showOptionDialog(this, fields, replace ? "Replace" : "Find",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        String query = findField.getText();
        // A choice of -1 means the dialog was closed, and the last index is always Cancel. With
        // Replace's three options, choice 2 returns here, 0 is Replace Next and 1 is Replace All.
        // An empty query also does nothing.
        if (choice < 0 || query.isEmpty() || choice == options.length - 1) {
            return;
        }
        // Find Next, and Replace Next, select the next match. Only when a match was found does
        // Replace Next overwrite that selection with the replacement text.
        if (!replace || choice == 0) {
            int match = findNext(query);
            if (match >= 0 && replace) {
                mainSyntax.replaceSelection(replacementField.getText());
            }
            return;
        }
        // Counts non-overlapping matches by stepping past each one, the same way String.replace
        // scans. For example, "aa" in "aaaa" matches at positions 0 and 2, giving a count of 2 and
        // two replacements.
        String text = mainSyntax.getText();
        int count = 0;
        for (int position = text.indexOf(query); position >= 0;
             position = text.indexOf(query, position + query.length())) {
            count++;
        }
        // With no matches, the text is left alone and no message is shown.
        if (count == 0) {
            return;
        }
        // Replaces the whole document in one setText, then reports the count, using the singular
        // form when it is 1.
        mainSyntax.setText(text.replace(query, replacementField.getText()));
        JOptionPane.showMessageDialog(this, count + " replacement" + (count == 1 ? "" : "s") + " made.",
                "Replace All", JOptionPane.INFORMATION_MESSAGE);
    }

    private int findNext(String query) {
        // The pane's text gives Windows line breaks two characters; the caret and the selection
        // count each line break as one.
        String text = mainSyntax.getText().replaceAll("\r\n?", "\n");
        // Searches from the caret and wraps to the start when nothing follows it. For example, in
        // "ab ab" with the caret at 4, a search for "ab" finds nothing after the caret and wraps
        // to 0.
        int match = text.indexOf(query, mainSyntax.getCaretPosition());
        if (match < 0) {
            match = text.indexOf(query);
        }
        if (match < 0) {
            JOptionPane.showMessageDialog(this, "No matches found for ‘" + query + "’.",
                    "Find", JOptionPane.INFORMATION_MESSAGE);
            return -1;
        }
        // Selecting the match leaves the caret at its end, so calling Find Next again moves on to
        // the following occurrence.
        mainSyntax.getEditorPane().select(match, match + query.length());
        mainSyntax.getEditorPane().requestFocusInWindow();
        return match;
    }

    /**
     * Wraps the editor's scroll pane with a 1-pixel bottom line that separates it from the output
     * area.
     */
    private JPanel wrapEditor(JScrollPane scrollPane) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(PANEL_BACKGROUND);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)));
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Builds the read-only, word-wrapping "Immediate Output" area that the redirected runtime
     * stream writes into.
     */
    private JPanel createOutputPanel() {
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setBackground(WINDOW_BACKGROUND);
        bottomPanel.setBorder(new EmptyBorder(8, 0, 0, 0));


        JLabel outputLabel = new JLabel("Immediate Output");
        outputLabel.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 12));
        outputLabel.setForeground(TITLE_TEXT);
        outputLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 10));


        outputBox.setEditable(false);
        outputBox.setLineWrap(true);
        outputBox.setWrapStyleWord(true);
        outputBox.setBackground(PANEL_BACKGROUND);
        outputBox.setForeground(new Color(20, 20, 22));
        outputBox.disableDarkMode();
        outputBox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        if (HelperFunctions.isMac()) {
            outputBox.setFont(new Font("SF Mono", Font.PLAIN, 13));
        } else {
            outputBox.setFont(new Font("Courier New", Font.PLAIN, 13));
        }

        BalfScrollbarPane outputScroll = new BalfScrollbarPane(outputBox);
        outputScroll.disableDarkMode();
        outputScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        outputScroll.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        outputScroll.setViewportBorder(BorderFactory.createEmptyBorder());
        outputScroll.getViewport().setBackground(PANEL_BACKGROUND);

        JPanel outputCard = new JPanel(new BorderLayout());
        outputCard.setBackground(WINDOW_BACKGROUND);
        outputCard.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
        outputCard.add(outputLabel, BorderLayout.NORTH);
        outputCard.add(outputScroll, BorderLayout.CENTER);

        bottomPanel.add(outputCard, BorderLayout.CENTER);
        return bottomPanel;
    }


    /**
     * Displays about application window
     */
    private void showAboutDialog() {
        // Builds the message line by line from fixed version text and the build number, date and
        // time that ZPE reports.
        String msg = "";
        msg += "ZPE version 1.14.10." + ZPE.getBuildVersion() + " [Ousegate]" + "\n";
        msg += "Built on: " + ZPE.getBuildDate() + " at " + ZPE.getBuildTime() + "\n";
        msg += "Copyright Alex Example 2011 - 2012, 2015 - 2026";
        msg += "\n\n";
        msg += "Powered by Zenith Parsing Engine version 1.6";
        msg += "\n\nFor more information visit\nhttps://www.zpe-project.example/projects/zpe/";

        BalfButton btnVisitWebsiteButton = new BalfButton("More", 15);

        btnVisitWebsiteButton.addActionListener(event -> {
            try {
                HelperFunctions.openWebsite("https://www.zpe-project.example/projects/zpe/");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(getContentPane(), "Could not open the ZPE website", "Failure", JOptionPane.ERROR_MESSAGE);
            }
        });

        JOptionPane.showMessageDialog(this, msg, "About ZPE & YASS", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Executes the code within the editor
     */
    private void executeCode(ZPEObject[] modifiableObjects) {
        // Cleared directly, before the script starts, so only output from this run is appended
        // afterwards.
        outputBox.setText("");

        Map<String, ZPEType> vars = new HashMap<>();

        // Each object is keyed by its id, so if two objects share an id the later one replaces the
        // earlier in the map.
        for (ZPEObject o : modifiableObjects) {
            vars.put(o.getId(), o);
        }

        String code = mainSyntax.getText();

        try {
            // Runs with no arguments and the id-keyed variables. Called from action listeners,
            // this runs on the event thread, so stream appends queued during the run are applied
            // only after it returns, in write order.
            ZPEKit.interpret(environment, code, new ZPEType[0], false, vars, false);
        } catch (CompileException | BreakPointHalt ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage());
        } catch (ExitHalt ex) {
            JOptionPane.showMessageDialog(this, "Exit Halt: " + ex.getMessage());
            throw new RuntimeException(ex);
        } catch (Exception ex) {
            // Catch unexpected ZPE exceptions
            JOptionPane.showMessageDialog(this, "An unexpected error occurred: " + ex.getMessage());
        }

        // Queued after any output appends. It is skipped if the window has been disposed; toggling
        // always-on-top on and off raises the window where toFront alone may not.
        SwingUtilities.invokeLater(() -> {
            if (!isDisplayable()) {
                return;
            }
            setAlwaysOnTop(true);
            setAlwaysOnTop(false);
            toFront();
            requestFocus();
        });

    }

    /**
     * No duplicate check: a listener added twice is called twice.
     */
    public void addAddNewMacroButtonListener(AddAsMacroButtonClickedListener listener) {
        addMacroButtonClickedListeners.add(listener);
    }

    public void addSaveMacroButtonListener(SaveMacroButtonClickedListener listener) {
        saveMacroButtonClickedListeners.add(listener);
    }

    /**
     * Puts the window in save mode for the named macro, with the given code in the editor. A null
     * code shows an empty editor.
     */
    public void openMacro(String name, String code) {
        currentMacro = name;
        // Selecting an item in the picker fires its listener, which loads that name's code from
        // availableMacros, so the code given here is set after it.
        if (macroPicker != null && name != null) {
            macroPicker.setSelectedItem(name);
        }
        mainSyntax.setText(code == null ? "" : code);
        addAsNewMacroButton.setVisible(false);
        saveCurrentMacroItem.setVisible(true);
    }

    /**
     * Passes the action straight to the runtime environment this window was built with.
     */
    public void setTraverseAction(Runnable action) {
        environment.setTraverseAction(action);
    }

    /**
     * Returns fixed HTML for a help panel, with grey text inviting the user to hover over an
     * object.
     */
    private String getEmptyApiHtml() {
        return "<html><body style='font-family:sans-serif; padding:14px; color:#999999;'>" +
                "<h3 style='margin-top:0;'>Macro Help</h3>" +
                "<p>Hover over a built-in or application object to view help.</p>" +
                "</body></html>";
    }

    /**
     * Receives the editor text to be stored as a new macro.
     */
    public interface AddAsMacroButtonClickedListener {
        void onAddAsMacroButtonClicked(String code);
    }

    /**
     * Receives the name of the macro being edited and its new code.
     */
    public interface SaveMacroButtonClickedListener {
        void onSaveMacroButtonClicked(String macroName, String code);
    }

    /**
     * OutputStream that appends into a text area. Each write queues its append on the event thread
     * and moves the caret to the end so the view follows new output.
     */
    static class JTextAreaOutputStream extends java.io.OutputStream {
        private final JTextArea textArea;

        public JTextAreaOutputStream(JTextArea textArea) {
            this.textArea = textArea;
        }

        @Override
        public void write(int b) {
            // A single byte is taken as one char in the range 0 to 255 and appended by itself.
            SwingUtilities.invokeLater(() -> {
                textArea.append(String.valueOf((char) b));
                // Scroll to the end
                textArea.setCaretPosition(textArea.getDocument().getLength());
            });
        }

        @Override
        public void write(byte[] b, int off, int len) {
            // Decoded with the platform default charset into a String before queuing, so the
            // caller may reuse the array once write returns.
            String text = new String(b, off, len);
            SwingUtilities.invokeLater(() -> {
                textArea.append(text);
                // Scroll to the end
                textArea.setCaretPosition(textArea.getDocument().getLength());
            });
        }
    }

}
