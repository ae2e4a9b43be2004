package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;

/**
 * A multi-line text area in the Balf look that shows a grey hint while it is empty.
 */
public class BalfTextArea extends JTextArea implements PlaceholderField {

    private final Color lightForeground;

    /**
     * @param text       the initial text
     * @param foreground the text colour in light mode
     */
    public BalfTextArea(String text, Color foreground) {
        super(text);
        lightForeground = foreground;
        style();
    }

    /**
     * @param rows       the height in rows
     * @param columns    the width in columns
     * @param foreground the text colour in light mode
     */
    public BalfTextArea(int rows, int columns, Color foreground) {
        super(rows, columns);
        lightForeground = foreground;
        style();
    }

    private void style() {
        setFont(BalfLafManager.getBalfLafFont());
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        TextStyle.apply(this, lightForeground, false);
    }

    /**
     * Keeps this area in the light colours whatever the dark-mode setting.
     */
    public void disableDarkMode() {
        TextStyle.apply(this, lightForeground, true);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintPlaceholder(g);
    }
}
