package solnotra.ui;

public class BalfLafManager {
    public static java.awt.Font getBalfLafFont() { throw new UnsupportedOperationException(); }
    public static BalfLafManager getInstance() { throw new UnsupportedOperationException(); }
    public static void showAlert(javax.swing.JFrame a0, String a1, String a2) { throw new UnsupportedOperationException(); }
    public void setUseExperimentalFeatures(boolean a0) { throw new UnsupportedOperationException(); }
    public boolean isDarkModeEnabled() { throw new UnsupportedOperationException(); }
}
