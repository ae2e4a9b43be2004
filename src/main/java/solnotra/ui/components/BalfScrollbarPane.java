package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * A scroll pane with slim scroll bars: a rounded grey thumb on a track in the colour set for the
 * current mode, and no arrow buttons.
 */
public class BalfScrollbarPane extends JScrollPane {

    private Color lightColour = BalfLafManager.LIGHT_BACKGROUND;
    private Color darkColour = BalfLafManager.DARK_BACKGROUND;
    private boolean darkModeDisabled;

    /**
     * Creates an empty pane; the view is set later.
     */
    public BalfScrollbarPane() {
        super();
        slimBars();
    }

    /**
     * Creates a pane that scrolls the given view.
     */
    public BalfScrollbarPane(JComponent view) {
        super(view);
        slimBars();
    }

    /**
     * Creates a pane that scrolls a text area with space around it.
     *
     * @param view    the text area
     * @param padding the space in pixels between the pane's edge and the text area
     */
    public BalfScrollbarPane(BalfTextArea view, int padding) {
        super(view);
        setViewportBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
        slimBars();
    }

    private void slimBars() {
        for (JScrollBar bar : new JScrollBar[]{getVerticalScrollBar(), getHorizontalScrollBar()}) {
            bar.setUI(new SlimScrollBarUI());
            bar.setPreferredSize(new Dimension(10, 10));
            bar.setUnitIncrement(16);
        }
    }

    /**
     * Sets the track colour in light mode.
     */
    public void setLightColour(Color colour) {
        lightColour = colour;
        repaint();
    }

    /**
     * Sets the track colour in dark mode.
     */
    public void setDarkColour(Color colour) {
        darkColour = colour;
        repaint();
    }

    /**
     * Keeps the light track colour whatever the dark-mode setting.
     */
    public void disableDarkMode() {
        darkModeDisabled = true;
        repaint();
    }

    private Color trackColour() {
        return BalfLafManager.getInstance().isDarkModeEnabled() && !darkModeDisabled ? darkColour : lightColour;
    }

    /**
     * Paints the track in the pane's mode colour and the thumb as a rounded grey bar.
     */
    private final class SlimScrollBarUI extends BasicScrollBarUI {

        @Override
        protected JButton createDecreaseButton(int orientation) {
            return noButton();
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return noButton();
        }

        private JButton noButton() {
            JButton button = new JButton();
            button.setPreferredSize(new Dimension(0, 0));
            return button;
        }

        @Override
        protected void paintTrack(Graphics g, JComponent c, Rectangle bounds) {
            g.setColor(trackColour());
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }

        @Override
        protected void paintThumb(Graphics g, JComponent c, Rectangle bounds) {
            if (bounds.isEmpty()) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(isThumbRollover() ? new Color(128, 128, 128, 220) : new Color(128, 128, 128, 150));
            g2.fillRoundRect(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4, 8, 8);
            g2.dispose();
        }
    }
}
