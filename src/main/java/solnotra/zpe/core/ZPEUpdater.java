package solnotra.zpe.core;

public class ZPEUpdater {
    public static void checkForUpdateInBackground(boolean a0) { throw new UnsupportedOperationException(); }
    public static ZPEUpdater getInstance() { throw new UnsupportedOperationException(); }
    public boolean isUpdateAvailable() { throw new UnsupportedOperationException(); }
    public boolean runUpdate(boolean a0) { throw new UnsupportedOperationException(); }
    public void checkForUpdate(boolean a0) { throw new UnsupportedOperationException(); }
    public String getUpdateVersionName() { throw new UnsupportedOperationException(); }
    public String getUpdateVersionNumber() { throw new UnsupportedOperationException(); }
}
