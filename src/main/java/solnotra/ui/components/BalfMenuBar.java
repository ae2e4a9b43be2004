package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A flat menu bar whose menus, items and separators take its colours: the bar's background and
 * text colour, and a pane colour for the open menus.
 */
public class BalfMenuBar extends JMenuBar {

    private final Color lightBackground;
    private final Color lightForeground;
    private Color paneColour;
    private boolean darkModeDisabled;

    /**
     * @param background the bar's colour in light mode
     * @param foreground the text colour in light mode
     */
    public BalfMenuBar(Color background, Color foreground) {
        lightBackground = background;
        lightForeground = foreground;
        paneColour = background;
        setBorder(BorderFactory.createEmptyBorder());
        setBackground(background());
    }

    /**
     * Keeps the bar and its menus in the light colours whatever the dark-mode setting.
     */
    public void disableDarkMode() {
        darkModeDisabled = true;
        setBackground(lightBackground);
    }

    /**
     * Sets the colour of the open menus' panes.
     */
    public void setPaneColour(Color colour) {
        paneColour = colour;
    }

    private boolean dark() {
        return BalfLafManager.getInstance().isDarkModeEnabled() && !darkModeDisabled;
    }

    private Color background() {
        return dark() ? BalfLafManager.DARK_BACKGROUND : lightBackground;
    }

    private Color foreground() {
        return dark() ? BalfLafManager.DARK_FOREGROUND : lightForeground;
    }

    /**
     * A menu on a Balf menu bar; its pane takes the bar's pane colour when it opens.
     */
    public static class Menu extends JMenu {

        /**
         * @param text the menu's title
         * @param bar  the bar whose colours it takes
         */
        public Menu(String text, BalfMenuBar bar) {
            super(text);
            setFont(BalfLafManager.getBalfLafFont());
            setForeground(bar.foreground());
            getPopupMenu().setBorder(BorderFactory.createLineBorder(Color.lightGray));
            addMenuListener(new MenuListener() {
                @Override
                public void menuSelected(MenuEvent e) {
                    getPopupMenu().setBackground(bar.dark() ? BalfLafManager.DARK_BACKGROUND : bar.paneColour);
                    setForeground(bar.foreground());
                }

                @Override
                public void menuDeselected(MenuEvent e) {
                }

                @Override
                public void menuCanceled(MenuEvent e) {
                }
            });
        }
    }

    /**
     * An item of a Balf menu, drawn on the menu's pane.
     */
    public static class MenuItem extends JMenuItem {

        /**
         * @param text the item's label
         * @param bar  the bar whose colours it takes
         */
        public MenuItem(String text, BalfMenuBar bar) {
            super(text);
            setFont(BalfLafManager.getBalfLafFont());
            setOpaque(false);
            setForeground(bar.foreground());
        }
    }

    /**
     * A line between groups of items of a Balf menu.
     */
    public static class Separator extends JSeparator {

        /**
         * @param bar the bar whose colours it takes
         */
        public Separator(BalfMenuBar bar) {
            setForeground(bar.dark() ? new Color(70, 70, 70) : new Color(200, 200, 200));
        }
    }
}
