/*
 * Shows a modal list of ZPE Online project names, lets the user pick one, and asks the editor to
 * load it. The constructor builds one ProjectCard per name through addFiles and displays the
 * dialog itself at the end. A click on a card goes to selectCard, which keeps a single selection
 * and enables Open. openSelected passes the chosen name, together with the arguments, the map and
 * the public flag given to the constructor, to ZPEEditorMain.loadFromCloudFile and closes the
 * dialog.
 */
package solnotra.zpe.gui.editor;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.zpe.core.types.ZPEMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ZPEOnlineFileChooser extends BalfDialog {

    private static final long serialVersionUID = -1652914532483459930L;
    private final ZPEEditorMain parent;
    /**
     * The arguments, the selections map and publicrepo are only stored here to be passed on when a
     * project is opened; publicrepo also picks each card's subtitle.
     */
    private final Map<String, String> arguments;
    private final ZPEMap selections;
    private final boolean publicrepo;
    /**
     * Set together with selectedCard in selectCard, and read by openSelected.
     */
    private String selectedFile;
    private ProjectCard selectedCard;
    private BalfButton openButton;

    public ZPEOnlineFileChooser(ZPEEditorMain parentWindow, Map<String, String> arguments, ZPEMap filelist, ArrayList<String> file_list, boolean publicRepository) {
        super(parentWindow, "ZPE Online file picker", true);
        this.parent = parentWindow;
        this.arguments = arguments;
        this.selections = filelist;
        this.publicrepo = publicRepository;

        setTitleBarColours(new Color(126, 76, 152), Color.white);

        BalfPanel rootPanel = new BalfPanel(new BorderLayout(0, 12));
        rootPanel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        setContentPane(rootPanel);

        BalfLabel titleLabel = new BalfLabel("Choose a ZPE Online project", Color.black);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 18f));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
        rootPanel.add(titleLabel, BorderLayout.NORTH);

        BalfPanel projectListPanel = new BalfPanel();
        projectListPanel.setLayout(new BoxLayout(projectListPanel, BoxLayout.Y_AXIS));
        projectListPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        addFiles(projectListPanel, file_list);

        BalfScrollbarPane scrollPane = new BalfScrollbarPane(projectListPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setPreferredSize(new Dimension(520, 380));
        rootPanel.add(scrollPane, BorderLayout.CENTER);

        BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        BalfButton cancelButton = new BalfButton("Cancel", 12);
        cancelButton.addActionListener(e -> dispose());

        openButton = new BalfButton("Open", 12);
        // Stays disabled until a card is clicked, so Open cannot run with nothing selected.
        openButton.setEnabled(false);
        openButton.addActionListener(e -> openSelected());

        buttonPanel.add(cancelButton);
        buttonPanel.add(openButton);
        rootPanel.add(buttonPanel, BorderLayout.SOUTH);

        setSize(new Dimension(620, 520));
        setMinimumSize(new Dimension(500, 420));
        setLocationRelativeTo(parentWindow);
        // The dialog is made visible as the last step of the constructor, after all content and
        // sizing are in place.
        setVisible(true);
    }

    /**
     * A null or empty list puts a single centred message in place of cards, and Open then stays
     * disabled.
     */
    private void addFiles(BalfPanel projectListPanel, ArrayList<String> file_list) {
        if (file_list == null || file_list.isEmpty()) {
            BalfLabel emptyLabel = new BalfLabel("No online projects were found.", Color.black);
            emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
            emptyLabel.setBorder(BorderFactory.createEmptyBorder(30, 10, 30, 10));
            projectListPanel.add(emptyLabel);
            return;
        }

        for (String file : file_list) {
            ProjectCard card = new ProjectCard(file);
            card.setAlignmentX(Component.LEFT_ALIGNMENT);
            projectListPanel.add(card);
            // Adds an 8-pixel gap after every card, including the last one.
            projectListPanel.add(Box.createVerticalStrut(8));
        }
    }

    /**
     * Clears the mark on the previous card before marking the new one, so at most one card shows
     * as selected.
     */
    private void selectCard(ProjectCard card) {
        if (selectedCard != null) {
            selectedCard.setSelected(false);
        }

        selectedCard = card;
        selectedFile = card.getProjectName();
        selectedCard.setSelected(true);

        // The cards are built in addFiles before openButton is assigned, so the button can still
        // be null while they are being set up.
        if (openButton != null) {
            openButton.setEnabled(true);
        }
    }

    private void openSelected() {
        // With no usable name the click does nothing and the dialog stays open.
        if (selectedFile == null || selectedFile.trim().isEmpty()) {

            return;
        }

        parent.loadFromCloudFile(selectedFile, arguments, selections, publicrepo);
        dispose();
    }

    /**
     * A clickable row for one project that paints its own rounded background, which changes for
     * hover and selection.
     */
    private class ProjectCard extends JPanel {

        private final String projectName;
        private boolean selected;
        private boolean hovered;

        ProjectCard(String projectName) {
            super(new BorderLayout(8, 0));
            this.projectName = projectName;
            // Not opaque, so the rounded shape drawn in paintComponent is not painted over by a
            // square background.
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
            // The height is capped at 64 so the vertical BoxLayout does not stretch cards to fill
            // spare space, while the width can still grow to the full list.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));
            setPreferredSize(new Dimension(460, 64));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            JLabel nameLabel = new JLabel(projectName);
            nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 14f));
            nameLabel.setOpaque(false);

            JLabel detailLabel = new JLabel(publicrepo ? "Public ZPE Online project" : "ZPE Online project");
            detailLabel.setFont(detailLabel.getFont().deriveFont(Font.PLAIN, 12f));
            detailLabel.setForeground(new Color(120, 120, 120));
            detailLabel.setOpaque(false);

            JPanel textPanel = new JPanel();
            textPanel.setOpaque(false);
            textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
            textPanel.add(nameLabel);
            textPanel.add(Box.createVerticalStrut(3));
            textPanel.add(detailLabel);

            add(textPanel, BorderLayout.CENTER);

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hovered = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hovered = false;
                    repaint();
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Goes through the outer dialog so the selection state and the Open button are
                    // updated in one place.
                    ZPEOnlineFileChooser.this.selectCard(ProjectCard.this);
                }
            });
        }

        String getProjectName() {
            return projectName;
        }

        /**
         * Repaints so the orange border appears or goes away at once.
         */
        void setSelected(boolean selected) {
            this.selected = selected;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Draws on a copy of the graphics so the antialiasing hint and colours do not carry
            // over to g, which is used again by super.paintComponent.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Color fill = Color.white;
            Color border = new Color(204, 210, 214);

            if (BalfLafManager.getInstance().isDarkModeEnabled()) {
                fill = new Color(31, 31, 31);
                border = new Color(40, 40, 40);
            }

            // Selection wins over hover: a selected card keeps its normal fill and only gets the
            // orange border.
            if (selected) {
                border = new Color(255, 128, 0);
            } else if (hovered) {
                fill = new Color(161, 167, 174);

                if (BalfLafManager.getInstance().isDarkModeEnabled()) {
                    fill = new Color(70, 70, 70);
                }
            }

            g2.setColor(fill);
            // The fill is inset by one pixel and the outline uses width and height minus three, so
            // the whole stroke stays inside the card's bounds.
            g2.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 10, 10);
            g2.setColor(border);
            g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 10, 10);
            g2.dispose();

            // Called after the custom drawing; since the card is not opaque, it does not fill over
            // the rounded shape.
            super.paintComponent(g);
        }
    }
}
