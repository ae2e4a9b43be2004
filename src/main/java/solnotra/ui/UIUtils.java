package solnotra.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.text.JTextComponent;

/**
 * Helpers shared by the Balf windows and components.
 */
public class UIUtils {

    private UIUtils() {
    }

    /**
     * Makes a borderless window rounded: the window itself becomes transparent (where the screen
     * supports per-pixel translucency) and the returned panel paints the rounded background.
     * Everything the window shows must be added to the returned panel.
     *
     * @param window     the window to round
     * @param radius     the corner radius in pixels; 0 paints square corners
     * @param background the colour of the rounded background
     * @return the panel to use as the window's content pane
     */
    public static JPanel roundFrame(JWindow window, int radius, Color background) {
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        boolean translucent = radius > 0
                && device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
        if (translucent) {
            window.setBackground(new Color(0, 0, 0, 0));
        }
        JPanel panel = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(background);
                int arc = translucent ? radius : 0;
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
                g2.dispose();
            }
        };
        panel.setOpaque(false);
        return panel;
    }

    /**
     * Paints a grey hint inside an empty text component, where its text would start.
     *
     * @param field       the text component being painted
     * @param g           its graphics
     * @param placeholder the hint, or null for none
     */
    public static void paintPlaceholder(JTextComponent field, Graphics g, String placeholder) {
        if (placeholder == null || field.getDocument().getLength() > 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(Color.GRAY);
        g2.setFont(field.getFont());
        Insets insets = field.getInsets();
        FontMetrics metrics = g2.getFontMetrics();
        // One-line fields centre the hint like their text; areas start it on the first line.
        int baseline = field instanceof JTextField
                ? (field.getHeight() - metrics.getHeight()) / 2 + metrics.getAscent()
                : insets.top + metrics.getAscent();
        g2.drawString(placeholder, insets.left + 2, baseline);
        g2.dispose();
    }
}
