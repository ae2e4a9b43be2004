package solnotra.zpe.gui;

public class CommandWindow {
    public CommandWindow() { }
    public void setVisible(boolean a0) { throw new UnsupportedOperationException(); }
}
