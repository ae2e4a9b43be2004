package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A flat button with rounded corners that paints its own background: darker while pressed,
 * lighter while the mouse is over it, faded when disabled.
 */
public class BalfButton extends JButton {

    private final int radius;
    private boolean darkModeDisabled;

    /**
     * @param text   the label
     * @param radius the corner radius in pixels (0 for square corners)
     */
    public BalfButton(String text, int radius) {
        super(text);
        this.radius = radius;
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
        setFont(BalfLafManager.getBalfLafFont());
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setRolloverEnabled(true);
        applyTheme();
    }

    /**
     * Keeps this button in the light colours whatever the dark-mode setting.
     */
    public void disableDarkMode() {
        darkModeDisabled = true;
        applyTheme();
    }

    private void applyTheme() {
        boolean dark = BalfLafManager.getInstance().isDarkModeEnabled() && !darkModeDisabled;
        setBackground(dark ? new Color(60, 60, 60) : new Color(226, 226, 230));
        setForeground(dark ? BalfLafManager.DARK_FOREGROUND : Color.black);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color fill = getBackground();
        if (!isEnabled()) {
            fill = new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), 110);
        } else if (getModel().isPressed()) {
            fill = fill.darker();
        } else if (getModel().isRollover()) {
            fill = fill.brighter();
        }
        g2.setColor(fill);
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), radius, radius);
        g2.dispose();
        super.paintComponent(g);
    }
}
