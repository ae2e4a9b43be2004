/*
 * Modal preview of generated YASS code in a read-only YASSCodeEditor, with two ways to move the
 * code into the CodeEditorView passed in. "Insert code" appends the code after the editor's
 * existing text. "Replace code" overwrites the editor's whole content. Either action disposes the
 * dialog.
 */
package solnotra.zpe.gui.editor;

import solnotra.codeeditor.CodeEditorView;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.zpe.gui.YASSCodeEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

public class AIAssistantResult extends BalfDialog {

  YASSCodeEditor mainEditor;

  public AIAssistantResult(JFrame _parent, String code, CodeEditorView edit) {
    super(_parent, "AI Generated Code", true);

    setTitleBarColours(new Color(0x7E4C98), Color.white);
    setSize(new Dimension(600, 400));
    setLocationRelativeTo(_parent);

    BalfPanel mainPanel = new BalfPanel(new BorderLayout(0, 12));
    mainPanel.setBorder(new EmptyBorder(14, 14, 14, 14));

    setContentPane(mainPanel);

    mainEditor = new YASSCodeEditor(true);
    mainEditor.setText(code);
    // The preview is read-only, so the code that gets copied out is exactly the code that was
    // passed in.
    mainEditor.setEditable(false);
    // Puts the caret at the start so the view opens at the first line of the code.
    mainEditor.setCaretPosition(0);
    mainEditor.setFontSize(13);

    BalfScrollbarPane scrollPane = new BalfScrollbarPane();
    // The scroll pane is built empty, and the editor attaches itself to it through setWrapper.
    mainEditor.setWrapper(scrollPane);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    mainPanel.add(scrollPane, BorderLayout.CENTER);

    var addBtn = new BalfButton("Insert code", 0);

    addBtn.addActionListener(e -> {
      // Appended on a line of its own after the existing code.
      String text = edit.getText();
      // Worked cases: existing "a" gives "a\nb", existing "a\n" gives "a\nb", and empty text gives
      // "b", so no blank line or leading newline is added.
      edit.setText(text.isEmpty() || text.endsWith("\n") ? text + mainEditor.getText() : text + "\n" + mainEditor.getText());
      dispose();
    });

    var replaceBtn = new BalfButton("Replace code", 0);
    replaceBtn.addActionListener(e -> {
      // Discards whatever the target editor held before.
      edit.setText(mainEditor.getText());
      dispose();
    });

    BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
    buttonPanel.add(addBtn);
    buttonPanel.add(replaceBtn);

    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    // Insert, not Replace, is the submit action, so the default action keeps the user's existing
    // code.
    setSubmitButton(addBtn);
  }
}
