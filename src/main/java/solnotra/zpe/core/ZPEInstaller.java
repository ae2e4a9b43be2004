package solnotra.zpe.core;

public class ZPEInstaller {
    public static void installZPEXIfMissing() { throw new UnsupportedOperationException(); }
    public static void installStandardLibrary() { throw new UnsupportedOperationException(); }
    public static void installZPE() { throw new UnsupportedOperationException(); }
    public static void installZPE(String a0) { throw new UnsupportedOperationException(); }
    public static String nativeBridgeName() { throw new UnsupportedOperationException(); }
    public static java.nio.file.Path installNativeBridgeIfMissing(java.nio.file.Path a0) throws java.io.IOException { throw new UnsupportedOperationException(); }
}
