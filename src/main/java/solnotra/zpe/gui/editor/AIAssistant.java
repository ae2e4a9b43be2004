/*
 * Modal dialog that turns a plain-text task description into YASS code through ChatGPT. Pressing
 * Generate builds a system message from the AI rules and a user message from the typed task, sends
 * both, and pulls the code out of the reply with ChatGPT.parseResultsToMessage.
 * ZPEKit.validateCode then checks the code, and the model is asked to repair it up to two more
 * times. Code that passes opens an AIAssistantResult tied to the caller's editor and closes this
 * dialog. Code that still fails is kept in failedCode, and the hidden "Show failed code" button
 * appears so the user can open it anyway.
 */
package solnotra.zpe.gui.editor;

import solnotra.codeeditor.CodeEditorView;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ai.ChatGPT;
import solnotra.zpe.core.exceptions.CompileException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

public class AIAssistant extends BalfDialog {

  BalfTextArea mainEditor;
  /**
   * Refers to the dialog itself, so the button lambdas can position the result dialog against it
   * and dispose it.
   */
  AIAssistant _this = this;
  JFrame _frame;
  /**
   * Stays null until a generation fails validation; while it is null, the failed-code button does
   * nothing.
   */
  String failedCode = null;
  /**
   * Assigned later in the constructor than the Generate listener is registered; the listener reads
   * it only on a click, by which time it is set.
   */
  BalfButton failedButton;

  public AIAssistant(JFrame _parent, CodeEditorView edit) {
    super(_parent, "AI Assistant", true);

    setTitleBarColours(new Color(0x7E4C98), Color.white);

    BalfPanel mainPanel = new BalfPanel(new BorderLayout(0, 12));
    mainPanel.setBorder(new EmptyBorder(14, 14, 14, 14));

    setContentPane(mainPanel);

    _frame = _parent;

    mainEditor = new BalfTextArea("", Color.black);
    mainEditor.setLineWrap(true);
    mainEditor.setWrapStyleWord(true);
    mainEditor.setPlaceholder("Describe the YASS program you want to generate...");

    BalfScrollbarPane scrollPane = new BalfScrollbarPane(
        mainEditor,
        0
    );
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    mainPanel.add(scrollPane, BorderLayout.CENTER);

    var generateBtn = new BalfButton("Generate", 0);
    generateBtn.addActionListener(e -> {
      ChatGPT c = null;

      // If getInstance throws, c stays null, so the message is shown and the whole request block
      // below is skipped.
      try {
        c = ChatGPT.getInstance();
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(this, "ChatGPT is not configured correctly.");
      }

      // Declared outside the try so the malformed-JSON handler can log the raw reply; it only ever
      // holds the first reply, not any repair reply.
      String result = "";
      if (c != null) {
        try {
          String systemMsg = "Write a program in the YASS (Yet Another Scripting Syntax) language used in the ZPE Programming Environment.\n\n"
              + ZPEHelperFunctions.getAIRules();
          String userMsg =
              "Task:\n" + mainEditor.getText();

          result = c.sendMessage(systemMsg, userMsg, ZPEInstance.getChatGPTModel());

          String results = ChatGPT.parseResultsToMessage(result);

          try {
            // Each failed validation costs one try and sends the broken code back to the model, so
            // at most three requests go out in total. Example: the first and second answers fail
            // and the third passes; the loop ends with tries at 0, and the recheck below lets the
            // code through.
            int tries = 2;
            while (tries > 0 && !ZPEKit.validateCode(results)) {
              results = c.sendMessage(
                  systemMsg,
                  "\n\nThe previous code failed to compile. Fix it and return CODE ONLY:\n"
                      + results, ZPEInstance.getChatGPTModel());
              results = ChatGPT.parseResultsToMessage(results);
              --tries;
            }
            // Validation runs again because tries reaching 0 alone does not show whether the last
            // repair still fails.
            if (tries == 0 && !ZPEKit.validateCode(results)) {
              BalfLafManager.showAlert(_parent, "ChatGPT failed to generate valid code.",
                  "ChatGPT error");
              failedCode = results;
              failedButton.setVisible(true);
              return;
            }
          } catch (CompileException ex) {
            BalfLafManager.showAlert(_parent, "ChatGPT failed to generate valid code.",
                "ChatGPT error");
            failedCode = results;
            failedButton.setVisible(true);
            return;
          }

          AIAssistantResult aiRes = new AIAssistantResult(_frame, results, edit);

          aiRes.setVisible(true);
          aiRes.setLocationRelativeTo(_this);
          _this.dispose();

        } catch (IOException ex) {
          BalfLafManager.showAlert(_parent, "Error generating code using ChatGPT.",
              "ChatGPT error");
        } catch (MalformedJSONException ex) {
          ZPE.log(result);
          BalfLafManager.showAlert(_parent, "The result sent back was the wrong format.",
              "ChatGPT error");
        }
      }

    });

    // Zero horizontal and vertical gaps; the Generate button and the failed-code button share this
    // row, right aligned.
    BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    buttonPanel.add(generateBtn);

    failedButton = new BalfButton("Show failed code", 0);
    failedButton.addActionListener(e -> {
      if (failedCode != null) {
        AIAssistantResult aiRes = new AIAssistantResult(_frame, failedCode, edit);
        aiRes.setVisible(true);
        aiRes.setLocationRelativeTo(_this);
        _this.dispose();
      }
    });
    // Hidden until a generation fails; after that it stays visible for the life of this dialog.
    failedButton.setVisible(false);
    buttonPanel.add(failedButton);

    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    setSubmitButton(generateBtn);
  }
}
