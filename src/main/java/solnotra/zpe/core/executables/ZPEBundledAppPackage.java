package solnotra.zpe.core.executables;

import java.util.Map;

public class ZPEBundledAppPackage {
    public byte[] getAstBytes() { throw new UnsupportedOperationException(); }
    public String getManifestJson() { throw new UnsupportedOperationException(); }
    public Map<String,byte[]> getAssets() { throw new UnsupportedOperationException(); }
    public static ZPEBundledAppPackage fromZipBytes(byte[] a0) { throw new UnsupportedOperationException(); }
}
