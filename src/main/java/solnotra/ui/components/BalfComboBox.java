package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;

import javax.swing.JComboBox;

/**
 * A drop-down list in the Balf colours.
 *
 * @param <E> the type of the items
 */
public class BalfComboBox<E> extends JComboBox<E> {

    /**
     * Creates an empty drop-down list in the colours of the current mode.
     */
    public BalfComboBox() {
        setFont(BalfLafManager.getBalfLafFont());
        disableDarkMode(false);
    }

    /**
     * Chooses whether this list ignores dark mode.
     *
     * @param disable true keeps the light colours whatever the dark-mode setting
     */
    public void disableDarkMode(boolean disable) {
        setBackground(disable ? Color.white : BalfLafManager.getInstance().background(false));
        setForeground(BalfLafManager.getInstance().foreground(Color.black, disable));
    }
}
