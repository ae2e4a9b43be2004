package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * A label in the Balf font; its text takes the given colour in light mode.
 */
public class BalfLabel extends JLabel {

    /**
     * @param text       the text
     * @param foreground the text colour in light mode
     */
    public BalfLabel(String text, Color foreground) {
        super(text);
        setFont(BalfLafManager.getBalfLafFont());
        setForeground(BalfLafManager.getInstance().foreground(foreground, false));
    }
}
