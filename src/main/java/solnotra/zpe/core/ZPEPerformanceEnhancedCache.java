package solnotra.zpe.core;

import java.util.List;

public class ZPEPerformanceEnhancedCache {
    private static ZPEPerformanceEnhancedCache cache;

    /**
     * Gets the cache that createPECache made, or null when USE_ZPEC is off.
     */
    public static ZPEPerformanceEnhancedCache getCache() {
        return cache;
    }
    public IAST get(String a0) { throw new UnsupportedOperationException(); }
    public void add(String a0, IAST a1) { throw new UnsupportedOperationException(); }
    public static List<String> listCaches() { throw new UnsupportedOperationException(); }
    public static void purge() { throw new UnsupportedOperationException(); }

    /**
     * Makes the process-wide cache, once; ZPEStartup calls it when USE_ZPEC is on.
     */
    public static void createPECache() {
        if (cache == null) {
            cache = new ZPEPerformanceEnhancedCache();
        }
    }
}
