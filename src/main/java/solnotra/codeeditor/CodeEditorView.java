package solnotra.codeeditor;

public class CodeEditorView {
    public String getText() { throw new UnsupportedOperationException(); }
    public void setText(String a0) { throw new UnsupportedOperationException(); }
    public javax.swing.text.SimpleAttributeSet DEFAULT_TYPE;
    public javax.swing.text.SimpleAttributeSet DEFAULT_KEYWORD;
    public javax.swing.text.SimpleAttributeSet DEFAULT_NULL;
    public javax.swing.text.SimpleAttributeSet DEFAULT_SPECIAL;
    public javax.swing.text.SimpleAttributeSet DEFAULT_BOOLEAN;
    public javax.swing.text.SimpleAttributeSet DEFAULT_VAR;
    public javax.swing.text.SimpleAttributeSet DEFAULT_DOC;
    public javax.swing.text.SimpleAttributeSet DEFAULT_PREDEFINED_FUNCTION;
    public enum ATTR_TYPE {
        Normal, Comment, Quote, Keyword, Function, Var, Bool, Type, Doc, Special;
    }
    public static interface PopupWindowStyler {
        void style(javax.swing.JWindow window, boolean darkMode);
        boolean usesNativeOpaqueWindow();
    }
}
