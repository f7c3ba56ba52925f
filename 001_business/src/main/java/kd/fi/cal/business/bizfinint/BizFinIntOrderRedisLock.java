/*
 * Removes request ids from per-dimension queues held in a distributed cache region as
 * comma-separated strings. Each queue's read-modify-write runs under a distributed lock named
 * after the region and key, and a key is deleted once its queue is empty.
 */
package kd.fi.cal.business.bizfinint;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributedCache;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业财一体化的排队锁（redis）：每个维度锁名（见 CalLockKeyHelper）下按先后顺序记着占用它的请求id，逗号分隔。
 * 库存协同时加入请求，核算处理完请求后释放。
 */
public class BizFinIntOrderRedisLock {

    private static final Log logger = LogFactory.getLog(BizFinIntOrderRedisLock.class);

    /**
     * 排队锁所在的缓存区域
     */
    public static final String CACHE_REGION = "fi-cal-bizfinint-orderlock";

    private static final String SPLIT = ",";

    /**
     * 从各维度锁的队列中移除这些请求，队列空了则删除该锁
     *
     * @param lockKeys 维度锁名
     * @param reqIds   请求id
     */
    public void releaseLock(HashSet<String> lockKeys, Set<String> reqIds) {
        DistributedCache cache = CacheFactory.getCommonCacheFactory().getDistributedCache(CACHE_REGION);
        for (String lockKey : lockKeys) {
            // 同一个锁的读改写不能与加入请求交错
            try (DLock lock = DLock.create(CACHE_REGION + "/" + lockKey)) {
                lock.lock();
                String value = cache.get(lockKey);
                // A missing key means nothing is queued; continue still leaves the try block,
                // which closes the lock.
                if (value == null) {
                    continue;
                }
                // LinkedHashSet keeps the queue order and drops repeats. Empty parts left by stray
                // commas, as in "r1,,r2", are removed on the next line.
                Set<String> queue = new LinkedHashSet<>(Arrays.asList(value.split(SPLIT)));
                queue.remove("");
                queue.removeAll(reqIds);
                if (queue.isEmpty()) {
                    cache.remove(lockKey);
                } else {
                    cache.put(lockKey, String.join(SPLIT, queue));
                }
            }
        }
        logger.info("业财一体化释放排队锁：" + lockKeys + "，请求：" + reqIds);
    }
}
