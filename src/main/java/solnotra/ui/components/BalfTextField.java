package solnotra.ui.components;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JTextField;

/**
 * A one-line text field in the Balf look that shows a grey hint while it is empty.
 */
public class BalfTextField extends JTextField implements PlaceholderField {

    /**
     * @param foreground the text colour in light mode
     */
    public BalfTextField(Color foreground) {
        this(0, foreground);
    }

    /**
     * @param columns    the width in columns
     * @param foreground the text colour in light mode
     */
    public BalfTextField(int columns, Color foreground) {
        super(columns);
        TextStyle.outline(this, foreground);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintPlaceholder(g);
    }
}
