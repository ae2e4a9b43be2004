/*
 * Asks for a ZPE Online username and password in a modal dialog. display shows the dialog and,
 * once setVisible returns, reads the two fields only if Submit closed it, returning them under the
 * keys "username" and "password". Cancel, or closing the window any other way, leaves submitted
 * false and gives an empty map.
 */
package solnotra.zpe.gui.editor;

import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfPasswordField;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serial;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingConstants;

public class ZPEOnlineLoginPanel extends BalfDialog {


    @Serial
    private static final long serialVersionUID = 90264984302887597L;
    /**
     * Both fields are created along with the object, so display can read them after the dialog has
     * been closed.
     */
    private final BalfTextField usernameField = new BalfTextField(18, Color.black);
    private final BalfPasswordField passwordField = new BalfPasswordField(18, Color.black);
    JFrame parent;
    /**
     * Set only by the two buttons, and reset by display before each showing.
     */
    private boolean submitted = false;

    public ZPEOnlineLoginPanel(JFrame parentWindow) {
        super(parentWindow, "ZPE Online login", true);
        parent = parentWindow;
        setTitleBarColours(new Color(126, 76, 152), Color.white);
        setSize(new Dimension(500, 300));
        setMinimumSize(new Dimension(500, 300));
        setLocationRelativeTo(parentWindow);

        BalfPanel content = new BalfPanel(new BorderLayout(18, 0));
        content.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        setLayout(new BorderLayout());
        add(content, BorderLayout.CENTER);

        BalfPanel logoPanel = new BalfPanel(new BorderLayout());
        logoPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 18));
        BalfLabel img = new BalfLabel("", Color.black);
        // Fails with a NullPointerException while building the dialog if the logo resource is not
        // on the classpath.
        img.setIcon(new ImageIcon(Objects.requireNonNull(ZPEOnlineLoginPanel.class.getResource("/files/ZPELogoLighter.png"))));
        img.setVerticalAlignment(SwingConstants.TOP);
        img.setHorizontalAlignment(SwingConstants.CENTER);
        logoPanel.add(img, BorderLayout.NORTH);

        content.add(logoPanel, BorderLayout.WEST);

        BalfPanel mainPanel = new BalfPanel(new BorderLayout(0, 16));
        content.add(mainPanel, BorderLayout.CENTER);

        BalfLabel loginLabel = new BalfLabel("Please insert your login information for ZPE Online.", Color.black);
        loginLabel.setFont(loginLabel.getFont().deriveFont(12f));
        mainPanel.add(loginLabel, BorderLayout.NORTH);

        BalfPanel formPanel = new BalfPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 6, 6, 6);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        usernameField.setPlaceholder("Username");
        passwordField.setPlaceholder("Password");
        // A light grey line border with 6 and 10 pixels of inner padding.
        passwordField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(204, 210, 214)), BorderFactory.createEmptyBorder(6, 10, 6, 10)));
        gbc.gridx = 0;
        gbc.gridy = 0;
        // Labels in column 0 get no extra width (weight 0); the fields in column 1 have weight 1
        // and horizontal fill, so they take up any spare width.
        gbc.weightx = 0;
        formPanel.add(new BalfLabel("Username:", Color.black), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1;
        formPanel.add(usernameField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0;
        formPanel.add(new BalfLabel("Password:", Color.black), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1;
        formPanel.add(passwordField, gbc);

        mainPanel.add(formPanel, BorderLayout.CENTER);

        BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        BalfButton cancelButton = new BalfButton("Cancel", 12);
        BalfButton submitButton = new BalfButton("Submit", 12);

        // Clears the flag before closing, so display returns an empty map.
        cancelButton.addActionListener(e -> {
            submitted = false;
            dispose();
        });

        // Sets the flag before closing, so display returns the field values.
        submitButton.addActionListener(e -> {
            submitted = true;
            dispose();
        });
        setSubmitButton(submitButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(submitButton);

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Makes Enter in the dialog press Submit.
        getRootPane().setDefaultButton(submitButton);


    }

    /**
     * Shows the dialog and reads the fields once setVisible returns, which for this modal dialog
     * happens after it closes.
     */
    public Map<String, String> display() {
        // Resets the flag so a Submit from an earlier showing does not count for this one.
        submitted = false;
        setLocationRelativeTo(parent);
        setVisible(true);

        Map<String, String> output = new HashMap<>();
        if (submitted) {
            output.put("username", usernameField.getText());
            // The password field gives a char array, which is turned into a String for the map.
            output.put("password", new String(passwordField.getPassword()));
        }

        // Holds both keys only after Submit; otherwise the map is empty, not null.
        return output;
    }


}
