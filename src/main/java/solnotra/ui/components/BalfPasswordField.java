package solnotra.ui.components;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPasswordField;

/**
 * A password field in the Balf look that shows a grey hint while it is empty.
 */
public class BalfPasswordField extends JPasswordField implements PlaceholderField {

    /**
     * @param columns    the width in columns
     * @param foreground the text colour in light mode
     */
    public BalfPasswordField(int columns, Color foreground) {
        super(columns);
        TextStyle.outline(this, foreground);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintPlaceholder(g);
    }
}
