package solnotra.zpe.gui;

import org.junit.jupiter.api.Test;
import solnotra.codeeditor.CodeEditorView;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.gui.editor.AIAssistantResult;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class YASSCodeEditorTest {

    private static final String CODE = "function main()\n  $n = true\n  print(absolute_value(-2), \"end\") // for\n  $app->title\nend function";

    private static Color colourAt(YASSCodeEditor editor, String word) throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
        StyledDocument doc = editor.getEditorPane().getStyledDocument();
        return StyleConstants.getForeground(doc.getCharacterElement(CODE.indexOf(word) + 1).getAttributes());
    }

    private static Color colour(AttributeSet set) {
        return StyleConstants.getForeground(set);
    }

    @Test
    void theKeywordSetAndTheLinkedObjectsColourTheCode() throws Exception {
        YASSCodeEditor editor = new YASSCodeEditor(false);
        ZPEObject app = new ZPEObject(new ZPERuntimeEnvironment(), null, "$app");
        app.addPropertyByName("title");
        editor.addLinkedObjectVariable(app);
        editor.setText(CODE);
        assertEquals(colour(editor.DEFAULT_KEYWORD), colourAt(editor, "function"));
        assertEquals(colour(editor.DEFAULT_VAR), colourAt(editor, "$n"));
        assertEquals(colour(editor.DEFAULT_BOOLEAN), colourAt(editor, "true"));
        assertEquals(colour(editor.DEFAULT_KEYWORD), colourAt(editor, "print"));
        assertEquals(colour(editor.DEFAULT_PREDEFINED_FUNCTION), colourAt(editor, "absolute_value"));
        assertEquals(colour(editor.DEFAULT_PREDEFINED_FUNCTION), colourAt(editor, "title"));
        assertEquals(colourAt(editor, "\"end\""), colourAt(editor, "end\""));
        assertEquals(colourAt(editor, "// for"), colourAt(editor, "for"));

        editor.setAttributeColor(CodeEditorView.ATTR_TYPE.Keyword, Color.magenta);
        assertEquals(Color.magenta, colourAt(editor, "function"));
    }

    @Test
    void undoTakesBackTheTypingButNotTheColouring() throws Exception {
        YASSCodeEditor editor = new YASSCodeEditor(true);
        editor.setText(CODE);
        colourAt(editor, "function");
        editor.setCaretPosition(0);
        editor.replaceSelection("// ");
        colourAt(editor, "function");
        editor.undo();
        assertEquals(CODE, editor.getText());
        editor.redo();
        assertEquals("// " + CODE, editor.getText());
    }

    @Test
    void theAssistantsInsertCodeStartsOnALineOfItsOwn() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        YASSCodeEditor editor = new YASSCodeEditor(true);
        editor.setText("function greet()\n  print(1)\nend function");
        AIAssistantResult result = new AIAssistantResult(null, "function main()\n  greet()\nend function", editor);
        SwingUtilities.invokeAndWait(() -> result.getRootPane().getDefaultButton().doClick());
        assertEquals("function greet()\n  print(1)\nend function\nfunction main()\n  greet()\nend function", editor.getText());
        assertTrue(ZPEKit.validateCode(editor.getText()));
    }

    @Test
    void aCompletionOnALaterLineOfWindowsTextReplacesTheTypedWord() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        YASSCodeEditor editor = new YASSCodeEditor(false);
        JFrame frame = new JFrame();
        JScrollPane scroll = new JScrollPane();
        editor.setWrapper(scroll);
        JTextPane pane = editor.getEditorPane();
        SwingUtilities.invokeAndWait(() -> {
            frame.add(scroll);
            frame.setSize(400, 300);
            frame.setVisible(true);
            editor.setText("a\r\nb\r\n");
            editor.setCaretPosition(pane.getDocument().getLength());
            editor.replaceSelection("prin");
        });
        SwingUtilities.invokeAndWait(() -> pane.dispatchEvent(
                new KeyEvent(pane, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
        SwingUtilities.invokeAndWait(frame::dispose);
        assertEquals("a\r\nb\r\nprint", editor.getText());
    }
}
