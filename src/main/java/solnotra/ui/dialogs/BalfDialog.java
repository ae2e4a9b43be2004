package solnotra.ui.dialogs;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;

/**
 * A dialog with its own title bar in the colours its subclass picks, closed by the × on that bar
 * or by Escape; Enter presses the submit button.
 */
public class BalfDialog extends JDialog {

    private final JMenuBar titleBar = new JMenuBar();
    private final JLabel titleLabel;
    private final JButton closeButton = new JButton("×");

    /**
     * Creates the dialog over its owner, 480 by 360 until the subclass sizes it.
     *
     * @param owner the owner window, or null
     * @param title the title shown on the title bar
     * @param modal whether the dialog blocks its owner
     */
    public BalfDialog(JFrame owner, String title, boolean modal) {
        super(owner, title, modal);
        setUndecorated(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getRootPane().setBorder(BorderFactory.createLineBorder(new Color(150, 150, 150)));

        titleLabel = new JLabel(title);
        titleLabel.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
        closeButton.setFocusable(false);
        closeButton.setBorderPainted(false);
        closeButton.setContentAreaFilled(false);
        closeButton.setFont(closeButton.getFont().deriveFont(Font.BOLD, 16f));
        closeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        closeButton.addActionListener(e -> dispose());

        // The title bar sits in the root pane's menu-bar slot, so content panes that subclasses set
        // or fill always stay below it.
        titleBar.setLayout(new BorderLayout());
        titleBar.setPreferredSize(new Dimension(0, 34));
        titleBar.setBorder(BorderFactory.createEmptyBorder());
        titleBar.add(titleLabel, BorderLayout.CENTER);
        titleBar.add(closeButton, BorderLayout.EAST);
        MouseAdapter drag = new MouseAdapter() {
            private Point grab;

            @Override
            public void mousePressed(MouseEvent e) {
                grab = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                Point screen = e.getLocationOnScreen();
                setLocation(screen.x - grab.x, screen.y - grab.y);
            }
        };
        titleBar.addMouseListener(drag);
        titleBar.addMouseMotionListener(drag);
        setJMenuBar(titleBar);
        setTitleBarColours(BalfLafManager.getInstance().background(false), Color.black);

        getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        setSize(480, 360);
    }

    /**
     * Colours the title bar.
     *
     * @param background the bar's colour
     * @param foreground the colour of the title and the close button
     */
    public void setTitleBarColours(Color background, Color foreground) {
        titleBar.setBackground(background);
        titleBar.setOpaque(true);
        titleLabel.setForeground(foreground);
        closeButton.setForeground(foreground);
    }

    /**
     * Makes the button the one Enter presses.
     */
    public void setSubmitButton(BalfButton button) {
        getRootPane().setDefaultButton(button);
    }
}
