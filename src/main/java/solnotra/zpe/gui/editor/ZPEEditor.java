package solnotra.zpe.gui.editor;

public class ZPEEditor {
    public static void StartEditor(boolean a0) { throw new UnsupportedOperationException(); }
    public static void StartEditor(String a0, boolean a1) { throw new UnsupportedOperationException(); }
}
