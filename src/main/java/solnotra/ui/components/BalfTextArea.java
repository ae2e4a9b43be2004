package solnotra.ui.components;

public class BalfTextArea extends javax.swing.JTextArea {
    public BalfTextArea(String a0, java.awt.Color a1) { }
    public BalfTextArea(int a0, int a1, java.awt.Color a2) { }
    public void disableDarkMode() { throw new UnsupportedOperationException(); }
    public void setPlaceholder(String a0) { throw new UnsupportedOperationException(); }
}
