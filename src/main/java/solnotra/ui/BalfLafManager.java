package solnotra.ui;

import solnotra.helpers.HelperFunctions;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The Balf look and feel: the one place that holds the shared font, the dark-mode switch and the
 * colours the Balf components take in light and dark mode.
 */
public class BalfLafManager {

    /** Background of panels and dialogs in dark mode. */
    public static final Color DARK_BACKGROUND = new Color(31, 31, 31);
    /** Text colour in dark mode. */
    public static final Color DARK_FOREGROUND = new Color(230, 230, 230);
    /** Background of panels and dialogs in light mode. */
    public static final Color LIGHT_BACKGROUND = new Color(246, 246, 248);

    private static BalfLafManager instance;

    private boolean darkMode;
    private boolean experimentalFeatures;

    private BalfLafManager() {
    }

    /**
     * Gets the font the Balf components and windows use, at 13 points.
     */
    public static Font getBalfLafFont() {
        return new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 13);
    }

    /**
     * Gets the one manager of this process.
     */
    public static synchronized BalfLafManager getInstance() {
        if (instance == null) {
            instance = new BalfLafManager();
        }
        return instance;
    }

    /**
     * Shows a modal warning over the given window.
     *
     * @param parent  the owner window, or null to centre on the screen
     * @param message the text of the alert
     * @param title   the title of the alert
     */
    public static void showAlert(JFrame parent, String message, String title) {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Turns on the features marked experimental (the `--experimentalui` flag).
     */
    public void setUseExperimentalFeatures(boolean use) {
        experimentalFeatures = use;
    }

    /**
     * Whether components built from now on take the dark colours.
     */
    public boolean isDarkModeEnabled() {
        return darkMode;
    }

    /**
     * Switches dark mode for components built from now on.
     */
    public void setDarkModeEnabled(boolean dark) {
        darkMode = dark;
    }

    /**
     * The background a component takes now: dark in dark mode unless the component opted out.
     *
     * @param darkModeDisabled whether the component called its disableDarkMode
     */
    public Color background(boolean darkModeDisabled) {
        return darkMode && !darkModeDisabled ? DARK_BACKGROUND : LIGHT_BACKGROUND;
    }

    /**
     * The text colour a component takes now: the light-mode colour it was given, or the dark-mode
     * text colour.
     *
     * @param lightForeground  the colour given to the component for light mode
     * @param darkModeDisabled whether the component called its disableDarkMode
     */
    public Color foreground(Color lightForeground, boolean darkModeDisabled) {
        return darkMode && !darkModeDisabled ? DARK_FOREGROUND : lightForeground;
    }
}
