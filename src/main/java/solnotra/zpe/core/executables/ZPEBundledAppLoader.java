package solnotra.zpe.core.executables;

public class ZPEBundledAppLoader {
    public static byte[] loadBundledPayload(java.nio.file.Path a0) { throw new UnsupportedOperationException(); }
}
