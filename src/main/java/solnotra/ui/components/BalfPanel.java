package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel in the background colour of the current mode.
 */
public class BalfPanel extends JPanel {

    /**
     * Creates a panel with a flow layout.
     */
    public BalfPanel() {
        this(new FlowLayout());
    }

    /**
     * Creates a panel with the given layout.
     */
    public BalfPanel(LayoutManager layout) {
        super(layout);
        setBackground(BalfLafManager.getInstance().background(false));
    }
}
