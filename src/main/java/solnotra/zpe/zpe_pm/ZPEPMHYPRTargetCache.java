/*
 * Keeps, for each real file path, a HYPR entry point built from that file, so repeated "yas"
 * requests skip compiling and lowering. An entry is reused while the file's size, modification
 * time and the portable flag all match; otherwise it is rebuilt. Reads are lock-free; a rebuild
 * takes one of 32 striped locks chosen by path hash, checks again, compiles and stores. After a
 * store, the oldest-inserted paths are evicted beyond 256 entries. Scripts HYPR cannot lower are
 * stored with a null target and a reason, so later lookups do not try again.
 */
package solnotra.zpe.zpe_pm;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEPerformanceEnhancedCache;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.hypr.HYPR;
import solnotra.zpe.hypr.HYPRPlanCache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread-safe LRU-less resident cache for lowered target-local HYPR entry points.
 */
final class ZPEPMHYPRTargetCache {

    private static final int MAX_ENTRIES = 256;
    private static final int LOCK_COUNT = 32;

    private static final ConcurrentHashMap<Path, Entry> TARGETS = new ConcurrentHashMap<>();
    /**
     * Paths in first-insertion order; rebuilding an existing path does not queue it again, so
     * eviction follows first insertion, not recent use.
     */
    private static final ConcurrentLinkedQueue<Path> INSERTION_ORDER = new ConcurrentLinkedQueue<>();
    /**
     * Striped locks: one path always maps to the same lock, while different paths on other stripes
     * can build at the same time.
     */
    private static final Object[] LOCKS = new Object[LOCK_COUNT];

    static {
        for (int index = 0; index < LOCKS.length; index++) {
            LOCKS[index] = new Object();
        }
    }

    private ZPEPMHYPRTargetCache() {}

    static Lookup get(Path requestedPath, boolean portable) throws IOException, CompileException {
        // Resolving the real path makes different spellings of one file share an entry; a missing
        // file throws IOException to the caller.
        Path path = requestedPath.toRealPath();
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);

        Entry existing = TARGETS.get(path);
        if (existing != null && existing.matches(attributes, portable)) {
            return existing.lookup(true);
        }

        // Masking clears the sign bit so the index is never negative; for example, a hash of -7
        // becomes 2147483641, and 2147483641 % 32 = 25.
        Object lock = LOCKS[(path.hashCode() & Integer.MAX_VALUE) % LOCK_COUNT];
        synchronized (lock) {
            // Attributes and the entry are read again under the lock, because another thread may
            // have rebuilt this path while this one waited.
            attributes = Files.readAttributes(path, BasicFileAttributes.class);
            existing = TARGETS.get(path);
            if (existing != null && existing.matches(attributes, portable)) {
                return existing.lookup(true);
            }

            HYPR.HYPRCallTarget target = null;
            String unsupportedReason = null;
            try {
                ZPEPerformanceEnhancedCache cache = ZPEPerformanceEnhancedCache.getCache();
                IAST compiled = cache.get(path.toString());
                if (compiled == null) {
                    String source = Files.readString(path, StandardCharsets.UTF_8);
                    compiled = ZPEKit.compile(source);
                    cache.add(path.toString(), compiled);
                }

                Map<String, HYPR.HYPRExecutionPlan> plans = HYPRPlanCache.get(path.toString());
                if (plans == null) {
                    plans = HYPR.lowerCacheablePlans(compiled);
                    HYPRPlanCache.put(path.toString(), plans);
                }
                // The portable flag chooses between the portable and JIT entry points built from
                // the same plans.
                target = portable ? HYPR.portableEntryPoint(compiled, plans) : HYPR.jitEntryPoint(compiled, plans);
            } catch (HYPR.HYPRUnsupportedNodeException unsupported) {
                unsupportedReason = unsupported.getMessage();
            }

            Entry replacement = new Entry(
                    attributes.lastModifiedTime(),
                    attributes.size(),
                    portable,
                    target,
                    unsupportedReason
            );
            // Only a path not already present is queued, which keeps one queue slot per cached
            // path.
            if (TARGETS.put(path, replacement) == null) {
                INSERTION_ORDER.add(path);
            }
            evictOldestEntries();
            // Freshly built results are reported with cacheHit false.
            return replacement.lookup(false);
        }
    }

    static int size() {
        return TARGETS.size();
    }

    static void clear() {
        TARGETS.clear();
        INSERTION_ORDER.clear();
    }

    private static void evictOldestEntries() {
        // Removes from the head of the queue until the map is back at 256 or the queue is empty.
        while (TARGETS.size() > MAX_ENTRIES) {
            Path oldest = INSERTION_ORDER.poll();
            if (oldest == null) {
                break;
            }
            TARGETS.remove(oldest);
        }
    }

    static final class Lookup {
        final HYPR.HYPRCallTarget target;
        final String unsupportedReason;
        final boolean cacheHit;

        private Lookup(HYPR.HYPRCallTarget target, String unsupportedReason, boolean cacheHit) {
            this.target = target;
            this.unsupportedReason = unsupportedReason;
            this.cacheHit = cacheHit;
        }
    }

    private static final class Entry {
        private final FileTime modifiedTime;
        private final long size;
        private final boolean portable;
        private final HYPR.HYPRCallTarget target;
        private final String unsupportedReason;

        private Entry(FileTime modifiedTime,
                      long size,
                      boolean portable,
                      HYPR.HYPRCallTarget target,
                      String unsupportedReason) {
            this.modifiedTime = modifiedTime;
            this.size = size;
            this.portable = portable;
            this.target = target;
            this.unsupportedReason = unsupportedReason;
        }

        /**
         * All three must agree; a file touched without a change in size still forces a rebuild
         * because its modification time differs.
         */
        private boolean matches(BasicFileAttributes attributes, boolean requestedPortable) {
            return portable == requestedPortable
                    && size == attributes.size()
                    && modifiedTime.equals(attributes.lastModifiedTime());
        }

        private Lookup lookup(boolean cacheHit) {
            return new Lookup(target, unsupportedReason, cacheHit);
        }
    }
}
