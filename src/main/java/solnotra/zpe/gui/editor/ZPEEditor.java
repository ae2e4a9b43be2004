package solnotra.zpe.gui.editor;

import solnotra.ui.windows.BalfSplashScreen;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Starts the ZPE Editor: a short splash screen, then the editor window.
 */
public class ZPEEditor {

    private ZPEEditor() {
    }

    /**
     * Starts the editor with an empty program.
     *
     * @param basicUI true for the simple layout, whose runs open in a console window
     * @throws InvocationTargetException when the window could not be built
     * @throws InterruptedException      when the start was interrupted
     */
    public static void StartEditor(boolean basicUI) throws InterruptedException, InvocationTargetException {
        StartEditor(null, basicUI);
    }

    /**
     * Starts the editor with a file open.
     *
     * @param file    the file to open; a path that does not exist yet becomes the file to save to
     * @param basicUI true for the simple layout, whose runs open in a console window
     * @throws InvocationTargetException when the window could not be built
     * @throws InterruptedException      when the start was interrupted
     */
    public static void StartEditor(String file, boolean basicUI) throws InterruptedException, InvocationTargetException {
        URL logoPath = ZPEEditor.class.getResource("/files/ZPELogoLighter.png");
        ImageIcon logo = logoPath == null ? null : new ImageIcon(logoPath);
        new BalfSplashScreen("ZPE Editor", "ZPE Editor", "© Alex Example 2015 – 2026", "Loading",
                logo, new Color(126, 76, 152), logo).showFor(1200);
        SwingUtilities.invokeAndWait(() -> new ZPEEditorMain(file, basicUI).setVisible(true));
    }
}
