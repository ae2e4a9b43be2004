package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.text.JTextComponent;

/**
 * The look the Balf text components share: the Balf font, the mode's colours and a padded
 * outline.
 */
final class TextStyle {

    private TextStyle() {
    }

    /**
     * Styles the component for the current mode.
     *
     * @param field            the component
     * @param foreground       its text colour in light mode
     * @param darkModeDisabled whether it keeps the light colours
     */
    static void apply(JTextComponent field, Color foreground, boolean darkModeDisabled) {
        BalfLafManager laf = BalfLafManager.getInstance();
        boolean dark = laf.isDarkModeEnabled() && !darkModeDisabled;
        field.setBackground(dark ? new Color(45, 45, 45) : Color.white);
        Color text = laf.foreground(foreground, darkModeDisabled);
        field.setForeground(text);
        field.setCaretColor(text);
    }

    /**
     * The font, outline and colours of a one-line field.
     *
     * @param field      the field
     * @param foreground its text colour in light mode
     */
    static void outline(JTextComponent field, Color foreground) {
        field.setFont(BalfLafManager.getBalfLafFont());
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(204, 210, 214)),
                BorderFactory.createEmptyBorder(6, 10, 6, 10)));
        apply(field, foreground, false);
    }
}
