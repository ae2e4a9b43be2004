package solnotra.ui.components;

public class BalfScrollbarPane extends javax.swing.JScrollPane {
    public BalfScrollbarPane() { }
    public BalfScrollbarPane(javax.swing.JComponent a0) { }
    public BalfScrollbarPane(BalfTextArea a0, int a1) { }
    public void setLightColour(java.awt.Color a0) { throw new UnsupportedOperationException(); }
    public void setDarkColour(java.awt.Color a0) { throw new UnsupportedOperationException(); }
    public void disableDarkMode() { throw new UnsupportedOperationException(); }
}
