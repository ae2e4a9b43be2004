package solnotra.ui.components;

import solnotra.ui.UIUtils;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPasswordField;

/**
 * A password field in the Balf look that shows a grey hint while it is empty.
 */
public class BalfPasswordField extends JPasswordField {

    private String placeholder;

    /**
     * @param columns    the width in columns
     * @param foreground the text colour in light mode
     */
    public BalfPasswordField(int columns, Color foreground) {
        super(columns);
        TextStyle.outline(this);
        TextStyle.apply(this, foreground, false);
    }

    /**
     * Sets the hint shown while the field is empty.
     */
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        UIUtils.paintPlaceholder(this, g, placeholder);
    }
}
