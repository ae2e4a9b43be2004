package solnotra.zpe.core;

import java.util.List;

public class ZPEPerformanceEnhancedCache {
    public static ZPEPerformanceEnhancedCache getCache() { throw new UnsupportedOperationException(); }
    public IAST get(String a0) { throw new UnsupportedOperationException(); }
    public void add(String a0, IAST a1) { throw new UnsupportedOperationException(); }
    public static List<String> listCaches() { throw new UnsupportedOperationException(); }
    public static void purge() { throw new UnsupportedOperationException(); }
    public static void createPECache() { throw new UnsupportedOperationException(); }
}
