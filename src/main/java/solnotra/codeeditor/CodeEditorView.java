package solnotra.codeeditor;

import solnotra.ui.BalfLafManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * A Swing code editor: a text pane highlighted by a {@link CodeSyntaxModel}, a line-number gutter
 * that marks the caret's line, undo and redo of typing (not of highlighting), and a completion
 * popup that offers the known words starting with the word being typed (Enter or Tab takes one,
 * Escape closes it).
 * <p>
 * The editor is not a component itself: {@link #setWrapper(JScrollPane)} puts the text pane and
 * the gutter into a scroll pane, which the window lays out.
 */
public class CodeEditorView {

    /** Colours a kind of word can be given through {@link #setAttributeColor}. */
    public enum ATTR_TYPE {
        Normal, Comment, Quote, Keyword, Function, Var, Bool, Type, Doc, Special;
    }

    /** Styles the completion popup's window, for example with native window effects. */
    public static interface PopupWindowStyler {
        /**
         * Styles the popup window once, after it is created.
         */
        void style(JWindow window, boolean darkMode);

        /**
         * Whether {@link #style} gives the window a native opaque look, so the editor adds no
         * outline of its own.
         */
        boolean usesNativeOpaqueWindow();
    }

    public SimpleAttributeSet DEFAULT_NORMAL = new SimpleAttributeSet();
    public SimpleAttributeSet DEFAULT_COMMENT = new SimpleAttributeSet();
    public SimpleAttributeSet DEFAULT_QUOTE = new SimpleAttributeSet();
    public SimpleAttributeSet DEFAULT_TYPE = new SimpleAttributeSet();
    public SimpleAttributeSet DEFAULT_KEYWORD = new SimpleAttributeSet();
    public SimpleAttributeSet DEFAULT_NULL = new SimpleAttributeSet();
    public SimpleAttributeSet DEFAULT_SPECIAL = new SimpleAttributeSet();
    public SimpleAttributeSet DEFAULT_BOOLEAN = new SimpleAttributeSet();
    public SimpleAttributeSet DEFAULT_VAR = new SimpleAttributeSet();
    public SimpleAttributeSet DEFAULT_DOC = new SimpleAttributeSet();
    public SimpleAttributeSet DEFAULT_PREDEFINED_FUNCTION = new SimpleAttributeSet();

    /** The highlighting rules; subclasses add their language's words. */
    protected final CodeSyntaxModel syntax = new CodeSyntaxModel();

    private final JTextPane pane = new JTextPane();
    private final LineNumbers gutter = new LineNumbers();
    private final UndoManager undo = new UndoManager();
    private final Map<CodeSyntaxModel.Style, SimpleAttributeSet> styles = new EnumMap<>(CodeSyntaxModel.Style.class);
    private final TreeSet<String> completions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final DefaultListModel<String> suggestions = new DefaultListModel<>();
    private final JList<String> suggestionList = new JList<>(suggestions);
    private JWindow popup;
    private PopupWindowStyler popupStyler;
    private boolean highlightQueued;
    private boolean darkMode;

    /**
     * Creates an empty editor in the colours of the current mode (see {@link BalfLafManager}).
     */
    public CodeEditorView() {
        styles.put(CodeSyntaxModel.Style.PLAIN, DEFAULT_NORMAL);
        styles.put(CodeSyntaxModel.Style.COMMENT, DEFAULT_COMMENT);
        styles.put(CodeSyntaxModel.Style.STRING, DEFAULT_QUOTE);
        styles.put(CodeSyntaxModel.Style.KEYWORD, DEFAULT_KEYWORD);
        styles.put(CodeSyntaxModel.Style.FUNCTION, DEFAULT_PREDEFINED_FUNCTION);
        styles.put(CodeSyntaxModel.Style.VARIABLE, DEFAULT_VAR);
        styles.put(CodeSyntaxModel.Style.BOOLEAN, DEFAULT_BOOLEAN);
        styles.put(CodeSyntaxModel.Style.NULL, DEFAULT_NULL);
        styles.put(CodeSyntaxModel.Style.DOC, DEFAULT_DOC);
        styles.put(CodeSyntaxModel.Style.TYPE, DEFAULT_TYPE);
        styles.put(CodeSyntaxModel.Style.SPECIAL, DEFAULT_SPECIAL);
        StyleConstants.setBold(DEFAULT_KEYWORD, true);
        StyleConstants.setItalic(DEFAULT_COMMENT, true);
        syntax.setLineCommentMarkers("//");
        syntax.setBlockCommentMarkers("/*", "*/");
        applyPalette(BalfLafManager.getInstance().isDarkModeEnabled());

        pane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        pane.getDocument().addUndoableEditListener(e -> {
            // Highlighting only changes attributes; those edits are not the user's and are not
            // undone.
            if (!(e.getEdit() instanceof AbstractDocument.DefaultDocumentEvent event)
                    || event.getType() != DocumentEvent.EventType.CHANGE) {
                undo.addEdit(e.getEdit());
            }
        });
        pane.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        pane.addCaretListener(e -> gutter.repaint());
        pane.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                completionKey(e);
            }
        });
        suggestionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        suggestionList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                acceptSuggestion();
            }
        });
    }

    private void textChanged() {
        gutter.revalidate();
        gutter.repaint();
        if (!highlightQueued) {
            // The document is locked while its listeners run, so restyling waits for the event
            // queue; several edits in a row share one pass.
            highlightQueued = true;
            SwingUtilities.invokeLater(this::highlight);
        }
        SwingUtilities.invokeLater(this::updateSuggestions);
    }

    private void highlight() {
        highlightQueued = false;
        StyledDocument doc = pane.getStyledDocument();
        String text;
        try {
            text = doc.getText(0, doc.getLength());
        } catch (BadLocationException e) {
            return;
        }
        List<CodeSyntaxModel.Span> spans = syntax.tokenize(text);
        for (CodeSyntaxModel.Span span : spans) {
            doc.setCharacterAttributes(span.getStart(), span.getLength(), styles.get(span.getStyle()), true);
        }
    }

    private void applyPalette(boolean dark) {
        darkMode = dark;
        color(DEFAULT_NORMAL, dark ? "#e6edf3" : "#24292f");
        color(DEFAULT_COMMENT, dark ? "#8b949e" : "#6e7781");
        color(DEFAULT_QUOTE, dark ? "#98c379" : "#0a3069");
        color(DEFAULT_KEYWORD, dark ? "#ff7b72" : "#cf222e");
        color(DEFAULT_PREDEFINED_FUNCTION, dark ? "#61afef" : "#0550ae");
        color(DEFAULT_VAR, dark ? "#ffa657" : "#953800");
        color(DEFAULT_BOOLEAN, dark ? "#bd93f9" : "#8250df");
        color(DEFAULT_NULL, dark ? "#bd93f9" : "#8250df");
        color(DEFAULT_DOC, dark ? "#56b6c2" : "#6f42c1");
        color(DEFAULT_TYPE, dark ? "#e5c07b" : "#795e26");
        color(DEFAULT_SPECIAL, dark ? "#00c800" : "#116329");
        pane.setBackground(Color.decode(dark ? "#282d37" : "#ffffff"));
        pane.setCaretColor(Color.decode(dark ? "#e6edf3" : "#24292f"));
        gutter.setBackground(pane.getBackground());
        gutter.normal = Color.decode(dark ? "#858585" : "#8c959f");
        gutter.current = Color.decode(dark ? "#ffc66d" : "#24292f");
        rehighlight();
    }

    private static void color(SimpleAttributeSet set, String hex) {
        StyleConstants.setForeground(set, Color.decode(hex));
    }

    /** Restyles the whole text, after the rules or colours changed. */
    protected void rehighlight() {
        if (!highlightQueued) {
            highlightQueued = true;
            SwingUtilities.invokeLater(this::highlight);
        }
    }

    /**
     * Offers the word in the completion popup.
     */
    protected void addCompletion(String word) {
        completions.add(word);
    }

    /**
     * Puts the text pane into the scroll pane's view and the line numbers into its row header.
     */
    public void setWrapper(JScrollPane wrapper) {
        wrapper.setViewportView(pane);
        wrapper.setRowHeaderView(gutter);
        // Blitting asks the viewport for its Graphics, which a pane embedded in JavaFX (SwingNode)
        // does not have; simple scrolling repaints instead.
        wrapper.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        wrapper.getRowHeader().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    }

    /**
     * Gets the line-number gutter, the component that goes in the wrapper's row header.
     */
    public Component getEditor() {
        return gutter;
    }

    /**
     * Gets the text pane that holds the code.
     */
    public JTextPane getEditorPane() {
        return pane;
    }

    public String getText() {
        return pane.getText();
    }

    /**
     * Replaces the whole text; the replacement can be undone.
     */
    public void setText(String text) {
        pane.setText(text == null ? "" : text);
    }

    /**
     * Sets the code font; the gutter follows it.
     */
    public void setFont(Font font) {
        pane.setFont(font);
        gutter.setFont(font);
        gutter.revalidate();
    }

    /**
     * Keeps the font family and changes its size.
     */
    public void setFontSize(int size) {
        setFont(pane.getFont().deriveFont((float) size));
    }

    public void setBorder(Border border) {
        pane.setBorder(border);
    }

    public void setBackground(Color colour) {
        pane.setBackground(colour);
        gutter.setBackground(colour);
    }

    /**
     * Sets the colour of text that no rule styles.
     */
    public void setForeground(Color colour) {
        setAttributeColor(ATTR_TYPE.Normal, colour);
    }

    public void setCaretColor(Color colour) {
        pane.setCaretColor(colour);
    }

    /**
     * Colours one kind of word and restyles the text.
     */
    public void setAttributeColor(ATTR_TYPE type, Color colour) {
        SimpleAttributeSet set = switch (type) {
            case Normal -> DEFAULT_NORMAL;
            case Comment -> DEFAULT_COMMENT;
            case Quote -> DEFAULT_QUOTE;
            case Keyword -> DEFAULT_KEYWORD;
            case Function -> DEFAULT_PREDEFINED_FUNCTION;
            case Var -> DEFAULT_VAR;
            case Bool -> DEFAULT_BOOLEAN;
            case Type -> DEFAULT_TYPE;
            case Doc -> DEFAULT_DOC;
            case Special -> DEFAULT_SPECIAL;
        };
        StyleConstants.setForeground(set, colour);
        if (type == ATTR_TYPE.Bool) {
            StyleConstants.setForeground(DEFAULT_NULL, colour);
        }
        rehighlight();
    }

    public void setUnhighlightedLineNumberColour(Color colour) {
        gutter.normal = colour;
        gutter.repaint();
    }

    public void setHighlightedLineNumberColour(Color colour) {
        gutter.current = colour;
        gutter.repaint();
    }

    /**
     * Gives this editor the light colours whatever the dark-mode setting.
     */
    public void disableDarkMode() {
        applyPalette(false);
    }

    /**
     * Gives this editor the dark colours whatever the dark-mode setting.
     */
    protected void setDarkPalette() {
        applyPalette(true);
    }

    public void setPopupWindowStyler(PopupWindowStyler styler) {
        popupStyler = styler;
    }

    public void repaint() {
        pane.repaint();
        gutter.repaint();
    }

    public void setEditable(boolean editable) {
        pane.setEditable(editable);
    }

    public void cut() {
        pane.cut();
    }

    public void copy() {
        pane.copy();
    }

    public void paste() {
        pane.paste();
    }

    /**
     * Undoes the last change of the text, if any.
     */
    public void undo() {
        try {
            undo.undo();
        } catch (CannotUndoException ignored) {
            // Nothing left to undo.
        }
    }

    /**
     * Redoes the last undone change, if any.
     */
    public void redo() {
        try {
            undo.redo();
        } catch (CannotRedoException ignored) {
            // Nothing left to redo.
        }
    }

    public void selectAll() {
        pane.selectAll();
        pane.requestFocusInWindow();
    }

    public void replaceSelection(String text) {
        pane.replaceSelection(text);
    }

    public String getSelectedText() {
        return pane.getSelectedText();
    }

    public int getCaretPosition() {
        return pane.getCaretPosition();
    }

    public void setCaretPosition(int position) {
        pane.setCaretPosition(Math.max(0, Math.min(position, pane.getDocument().getLength())));
    }

    /** The document's text, with the same offsets as the caret. */
    private String documentText() {
        try {
            return pane.getDocument().getText(0, pane.getDocument().getLength());
        } catch (BadLocationException e) {
            return "";
        }
    }

    /** The start of the word that ends at the caret. */
    private int wordStart() {
        String text = documentText();
        int start = Math.min(pane.getCaretPosition(), text.length());
        while (start > 0 && (Character.isLetterOrDigit(text.charAt(start - 1)) || text.charAt(start - 1) == '_')) {
            start--;
        }
        return start;
    }

    private void updateSuggestions() {
        if (!pane.isShowing() || !pane.isEditable()) {
            return;
        }
        int start = wordStart();
        String text = documentText();
        String prefix = text.substring(start, Math.min(pane.getCaretPosition(), text.length()));
        suggestions.clear();
        if (prefix.length() >= 2) {
            for (String word : completions.tailSet(prefix)) {
                if (!word.regionMatches(true, 0, prefix, 0, prefix.length()) || suggestions.size() == 12) {
                    break;
                }
                if (!word.equals(prefix)) {
                    suggestions.addElement(word);
                }
            }
        }
        if (suggestions.isEmpty()) {
            hidePopup();
            return;
        }
        showPopup(start);
    }

    private void showPopup(int wordStart) {
        if (popup == null) {
            popup = new JWindow(SwingUtilities.getWindowAncestor(pane));
            popup.setFocusableWindowState(false);
            suggestionList.setFont(pane.getFont());
            suggestionList.setBackground(pane.getBackground());
            suggestionList.setForeground(StyleConstants.getForeground(DEFAULT_NORMAL));
            JScrollPane scroll = new JScrollPane(suggestionList);
            popup.getContentPane().add(scroll, BorderLayout.CENTER);
            if (popupStyler != null) {
                popupStyler.style(popup, darkMode);
            }
            if (popupStyler == null || !popupStyler.usesNativeOpaqueWindow()) {
                scroll.setBorder(BorderFactory.createLineBorder(Color.gray));
            }
        }
        suggestionList.setSelectedIndex(0);
        try {
            Rectangle2D at = pane.modelToView2D(wordStart);
            Point point = new Point((int) at.getX(), (int) at.getMaxY());
            SwingUtilities.convertPointToScreen(point, pane);
            popup.setSize(260, Math.min(200, suggestionList.getPreferredSize().height + 6));
            popup.setLocation(point);
            popup.setVisible(true);
        } catch (BadLocationException e) {
            hidePopup();
        }
    }

    private void hidePopup() {
        if (popup != null) {
            popup.setVisible(false);
        }
    }

    private void completionKey(KeyEvent e) {
        if (popup == null || !popup.isVisible()) {
            return;
        }
        int index = suggestionList.getSelectedIndex();
        switch (e.getKeyCode()) {
            case KeyEvent.VK_DOWN -> suggestionList.setSelectedIndex(Math.min(index + 1, suggestions.size() - 1));
            case KeyEvent.VK_UP -> suggestionList.setSelectedIndex(Math.max(index - 1, 0));
            case KeyEvent.VK_ENTER, KeyEvent.VK_TAB -> acceptSuggestion();
            case KeyEvent.VK_ESCAPE -> hidePopup();
            default -> {
                return;
            }
        }
        suggestionList.ensureIndexIsVisible(suggestionList.getSelectedIndex());
        e.consume();
    }

    private void acceptSuggestion() {
        String word = suggestionList.getSelectedValue();
        hidePopup();
        if (word == null) {
            return;
        }
        pane.select(wordStart(), pane.getCaretPosition());
        pane.replaceSelection(word);
        SwingUtilities.invokeLater(this::hidePopup);
    }

    /**
     * The gutter: one number per line, level with the line, the caret's line in its own colour.
     */
    private final class LineNumbers extends JComponent {
        Color normal = Color.gray;
        Color current = Color.black;

        LineNumbers() {
            setOpaque(true);
            setFont(pane.getFont());
        }

        @Override
        public Dimension getPreferredSize() {
            int lines = pane.getDocument().getDefaultRootElement().getElementCount();
            FontMetrics metrics = getFontMetrics(getFont());
            int width = metrics.stringWidth(String.valueOf(Math.max(lines, 99))) + 20;
            return new Dimension(width, pane.getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(getBackground());
            Rectangle clip = g.getClipBounds();
            g2.fillRect(clip.x, clip.y, clip.width, clip.height);
            g2.setFont(getFont());
            FontMetrics metrics = g2.getFontMetrics();
            Element root = pane.getDocument().getDefaultRootElement();
            int caretLine = root.getElementIndex(pane.getCaretPosition());
            for (int line = 0; line < root.getElementCount(); line++) {
                try {
                    Rectangle2D at = pane.modelToView2D(root.getElement(line).getStartOffset());
                    if (at == null || at.getMaxY() < clip.y || at.getY() > clip.y + clip.height) {
                        continue;
                    }
                    String number = String.valueOf(line + 1);
                    g2.setColor(line == caretLine ? current : normal);
                    int baseline = (int) (at.getY() + (at.getHeight() + metrics.getAscent() - metrics.getDescent()) / 2);
                    g2.drawString(number, getWidth() - metrics.stringWidth(number) - 10, baseline);
                } catch (BadLocationException ignored) {
                    // A line that went away while painting is skipped.
                }
            }
            g2.dispose();
        }
    }
}
