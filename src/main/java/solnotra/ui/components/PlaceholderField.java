package solnotra.ui.components;

import solnotra.ui.UIUtils;

import java.awt.Graphics;

import javax.swing.text.JTextComponent;

/**
 * A Balf text component that shows a grey hint while it is empty. The hint is kept as a client
 * property of the component.
 */
public interface PlaceholderField {

    /**
     * Sets the hint shown while the component is empty.
     */
    default void setPlaceholder(String placeholder) {
        JTextComponent field = (JTextComponent) this;
        field.putClientProperty(PlaceholderField.class, placeholder);
        field.repaint();
    }

    /**
     * Paints the hint over the empty component; its paintComponent calls this after its own.
     */
    default void paintPlaceholder(Graphics g) {
        JTextComponent field = (JTextComponent) this;
        UIUtils.paintPlaceholder(field, g, (String) field.getClientProperty(PlaceholderField.class));
    }
}
