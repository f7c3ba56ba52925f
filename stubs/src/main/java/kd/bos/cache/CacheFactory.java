// Stand-in of the host platform: the factory of the shared caches (the temp file cache, shared key-value caches by region).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final TempFileCache tempFileCache = new TempFileCache();

    private final Map<String, DistributedCache> distributedCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /** The shared key-value cache of the region; every caller of a region sees the same one. */
    public DistributedCache getDistributedCache(String region) {
        return distributedCaches.computeIfAbsent(region, k -> new DistributedCache());
    }
}
