/*
 * Shows a modal form for building a call to one ZPE function from its signature text, then hands
 * the finished call text to the editor. The constructor splits the signature into a name and a
 * parameter list, and getParams turns that list into param records. It then adds one label and one
 * text field per record to unitPanel. The Insert code handler walks unitPanel in the same order
 * and joins the non-empty fields into "name(a, b)". It stops instead if a required field is empty;
 * otherwise it hides the dialog and passes the text to ZPEEditorMain.doReplacement. The second
 * button opens the function's documentation page.
 */
package solnotra.zpe.gui.editor;

import solnotra.helpers.HelperFunctions;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

public class ZPEFunctionGenerator extends BalfDialog {

    private static final long serialVersionUID = -1057101846395915703L;

    /**
     * One parsed parameter: its name, the type text found between braces, and whether it lay
     * inside a square-bracket group.
     */
    private static class param {

        private String paramName;
        private String dataType;
        private boolean optional;

        public String getParam() {
            return paramName;
        }

        public void setParam(String value) {
            paramName = value;
        }

        public String getDataType() {
            return dataType;
        }

        public void setDataType(String value) {
            dataType = value;
        }

        public boolean getOptional() {
            return optional;
        }

        public void setOptional(boolean value) {
            optional = value;
        }
    }

    /**
     * Holds one child panel per parameter, each with its label first and its text field second;
     * the insert handler reads the values back in this order.
     */
    BalfPanel unitPanel;
    BalfLabel lblFunctionNameLabel;
    /**
     * Gives the button lambdas a plain reference to the dialog, used as the parent of the
     * required-parameter message.
     */
    ZPEFunctionGenerator dialog = this;

    /**
     * fName and fGroup only form the documentation URL. fHeader is the signature: the text before its
     * first space becomes the function name, and the rest is parsed by getParams.
     */
    ZPEFunctionGenerator(String fName, String fGroup, String fHeader, ZPEEditorMain parentWin) {

        super(parentWin, "ZPE Function Machine", true);
        setTitleBarColours(new Color(126, 76, 152), Color.white);
        ZPEEditorMain parent = parentWin;
        Font paramFont = new Font("Courier New", Font.PLAIN, 13);
        BalfPanel formShell = new BalfPanel(new java.awt.BorderLayout(0, 0));
        formShell.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
        setContentPane(formShell);

        lblFunctionNameLabel = new BalfLabel("New label", Color.black);
        lblFunctionNameLabel.setFont(new Font("Courier New", Font.PLAIN, 18));
        lblFunctionNameLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 10, 0));
        formShell.add(lblFunctionNameLabel, java.awt.BorderLayout.NORTH);

        BalfScrollbarPane contentScroll = new BalfScrollbarPane();
        formShell.add(contentScroll, java.awt.BorderLayout.CENTER);

        BalfPanel actions = new BalfPanel();
        actions.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 0, 0));
        formShell.add(actions, java.awt.BorderLayout.SOUTH);

        BalfButton btnViewDocumentation = new BalfButton("Read documentation", JToggleButton.CENTER);
        // Lower-cases both parts and turns spaces into underscores, so group "Math Tools" with
        // name "Abs" gives the path "math_tools/abs".
        String urlForFunction = (fGroup.toLowerCase() + "/" + fName.toLowerCase()).replace(" ", "_");
        btnViewDocumentation.addActionListener(arg0 -> {
            try {
                HelperFunctions.openWebsite("https://www.zpe-docs.example/projects/zpe/documentation/functions/" + urlForFunction);
            }
            catch (Exception exc) {
                // Any exception from opening the browser is shown in a message box, so it does not
                // escape the listener.
                JOptionPane.showMessageDialog(getContentPane(), "Could not open the ZPE website", "Failure", JOptionPane.ERROR_MESSAGE);
            }
        });

        BalfButton btnDone = new BalfButton("Insert code", JToggleButton.CENTER);
        setSubmitButton(btnDone);
        btnDone.addActionListener(arg0 -> {
            // Starts from the label text, which the constructor has set to the function name taken
            // from the header.
            StringBuilder result = new StringBuilder(lblFunctionNameLabel.getText() + "(");
            ArrayList<String> params = new ArrayList<>();
            for (Component componentPanel : unitPanel.getComponents()) {
                if (componentPanel instanceof BalfPanel) {

                    BalfLabel label = null;

                    BalfPanel panel = (BalfPanel) componentPanel;

                    // Relies on each panel adding its label before its field, so label already
                    // refers to this field's parameter when the field is reached.
                    for (Component component : panel.getComponents()) {

                        if (component instanceof BalfLabel) {
                            label = (BalfLabel) component;
                        }

                        if (component instanceof BalfTextField) {

                            BalfTextField textField = (BalfTextField) component;

                            String text = textField.getText();

                            // A trailing "*" marks a required parameter. Empty fields are left out
                            // of the call; an empty required one shows a message, naming it
                            // without the "*", and leaves the dialog open with nothing inserted.
                            if (text.isEmpty() && Objects.requireNonNull(label).getText().endsWith("*")) {
                                JOptionPane.showMessageDialog(dialog, "Required parameter " + label.getText().substring(0, label.getText().length() - 1) + " is empty.");
                                return;
                            } else if (!text.isEmpty()) {
                                params.add(text);
                            }
                        }
                    }
                }
            }
            // Puts ", " only between items: fields holding "x" and "5" give "f(x, 5)", and with no
            // filled fields the result is "f()".
            int i = 0;
            for (String p : params) {
                result.append(p);
                if (i < params.size() - 1) {
                    result.append(", ");
                }
                i++;
            }
            result.append(")");

            // The window is only hidden, not disposed, and this happens before the text is handed
            // to the editor.
            Window windowAncestor = javax.swing.SwingUtilities.getWindowAncestor(btnDone);
            if (windowAncestor != null) {
                windowAncestor.setVisible(false);
            }

            parent.doReplacement(result.toString());
        });

        actions.add(btnViewDocumentation);
        actions.add(btnDone);

        unitPanel = new BalfPanel();
        contentScroll.setViewportView(unitPanel);
        contentScroll.setPreferredSize(new Dimension(300, 300));

        // Starts with one row and zero columns; each parameter adds a row, so the column count
        // stays at one and the parameter panels stack vertically.
        java.awt.GridLayout unitLayout = new java.awt.GridLayout(1, 0, 0, 0);
        unitPanel.setLayout(unitLayout);

        StringBuilder fN = new StringBuilder();
        int i;
        // Copies characters up to the first space. With no space the whole header becomes the
        // name, i ends at its length, getParams gets an empty string and no fields are made.
        for (i = 0; i < fHeader.length(); i++) {

            if (fHeader.charAt(i) == ' ') {
                break;
            }

            fN.append(fHeader.charAt(i));

        }

        ArrayList<param> params = getParams(fHeader.substring(i));

        lblFunctionNameLabel.setText(fN.toString());
        for (param p : params) {

            BalfPanel balfPanel = new BalfPanel();
            balfPanel.setLayout(new java.awt.GridLayout(2, 0, 0, 0));
            balfPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 0, 6, 0));

            BalfLabel lblParamDT = new BalfLabel("", Color.black);
            lblParamDT.setFont(paramFont);

            String opt = "";
            // Required parameters get a trailing "*", which the insert handler checks for and
            // strips when naming an empty field.
            if (!p.getOptional()) {
                opt = "*";
            }

            // A required number parameter n shows as "{number} n*".
            lblParamDT.setText("{" + p.getDataType() + "} " + p.getParam() + opt);

            balfPanel.add(lblParamDT);

            BalfTextField paramField = new BalfTextField(Color.black);
            paramField.setPreferredSize(new Dimension(200, 34));
            paramField.setPlaceholder(p.getParam());

            // The field starts with a pair of quotes, so it is not empty and the required check
            // only fires if the user clears it.
            if (p.dataType.equals("string")) {
                paramField.setText("\"\"");
            }

            balfPanel.add(paramField);

            unitLayout.setRows(unitLayout.getRows() + 1);

            unitPanel.add(balfPanel);

        }

        setSize(new Dimension(430, 520));
        setMinimumSize(new Dimension(360, 420));
        setLocationRelativeTo(parent);
    }

    /**
     * Reads the text after the first "(" up to ")" and returns one param per "{type} name" pair,
     * in order. Square brackets mark optional ones: "({string} s, [{number} n])" gives s as
     * required and n as optional.
     */
    private ArrayList<param> getParams(String f) {

        ArrayList<param> params = new ArrayList<>();
        //get the params
        int i;
        // Leaves i just past the first "("; with no "(" i ends at the length, the next loop never
        // runs and the list is empty.
        for (i = 0; i < f.length(); i++) {
            if (f.charAt(i) == '(') {
                i++;
                break;
            }
        }

        // Set on "[" and cleared only on "]", so every parameter inside one bracket group is
        // optional, as in "[{a} x, {b} y]".
        boolean optional = false;

        for (; i < f.length(); i++) {
            if (f.charAt(i) == ')') {
                break;
            }

            if (f.charAt(i) == '[') {
                optional = true;
                i++;
            }

            // Only "{" starts a parameter; commas, spaces and other characters are stepped over by
            // the outer loop's increment.
            if (f.charAt(i) == '{') {

                StringBuilder dT = new StringBuilder();
                StringBuilder pName = new StringBuilder();

                i++;
                for (; i < f.length(); i++) {

                    if (f.charAt(i) == '}') {
                        break;
                    }

                    dT.append(f.charAt(i));
                }

                // Steps past the closing "}" and then over any spaces before the name.
                i++;
                for (; i < f.length(); i++) {
                    if (f.charAt(i) != ' ') {
                        break;
                    }
                }

                // The name ends at a comma, ")", "[", "]" or ".".
                for (; i < f.length(); i++) {
                    if (f.charAt(i) == ',' || f.charAt(i) == ')' || f.charAt(i) == '[' || f.charAt(i) == ']' || f.charAt(i) == '.') {
                        break;
                    }

                    pName.append(f.charAt(i));
                }
                // Skips a run of dots after the name, such as "...", so they are kept out of the
                // name.
                while (i < f.length()) {
                    if (f.charAt(i) != '.') {
                        break;
                    }
                    i++;
                }

                // Steps back one so the outer loop's increment lands on this "[" and marks the
                // following parameter optional.
                if (f.charAt(i) == '[') {
                    i--;
                }

                param p = new param();
                p.setParam(pName.toString());
                p.setDataType(dT.toString());
                p.setOptional(optional);
                params.add(p);

                // A "]" right after a name ends the optional group; i moves past it before the
                // outer increment.
                if (f.charAt(i) == ']') {
                    optional = false;
                    i++;
                }
            }
        }

        return params;
    }
}
