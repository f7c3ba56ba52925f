/*
 * Locks a set of string keys as a unit. setLockKeys chooses the keys, lock tries each key once
 * without waiting and records each failure with a message, and close releases every lock taken.
 * Held locks survive across lock calls, so one instance can retry after changing its keys, and
 * try-with-resources releases everything at the end.
 */
package kd.fi.cal.common.lock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;

/**
 * 批量锁：一次锁住一批 key，锁不上的 key 记在 lockFailIdMsgMap 中，已锁住的 key 在 close 时一起释放。
 * 每个 key 用一个分布式锁 DLock（锁名为 lockType + "/" + key，不等待）。
 * DLock 没有超时设置，锁由 close 释放，expireTime 不起作用。
 */
public class RedisBatchLock implements AutoCloseable {

    private final String lockType;

    private final String description;

    private Set<String> lockKeys = new HashSet<>(16);

    /** 已锁住的 key 及其锁 */
    private final Map<String, DLock> heldLocks = new LinkedHashMap<>(16);

    /** 本次 lock 未锁住的 key 及原因 */
    private final Map<String, String> lockFailIdMsgMap = new HashMap<>(16);

    public RedisBatchLock(String lockType, int expireTime, String description) {
        this.lockType = lockType;
        this.description = description;
    }

    public void setLockKeys(Set<String> lockKeys) {
        // The given set is kept as is, not copied; null becomes an empty set.
        this.lockKeys = lockKeys == null ? new HashSet<>(16) : lockKeys;
    }

    /**
     * 逐个尝试锁住当前的 key；本锁已持有的 key 不再加锁
     */
    public void lock() {
        // Failures are cleared on each call, so the map describes only the latest lock attempt.
        lockFailIdMsgMap.clear();
        for (String key : lockKeys) {
            // Keys already held are skipped rather than locked again, and they are not reported as
            // failures.
            if (heldLocks.containsKey(key)) {
                continue;
            }
            DLock lock = DLock.create(lockType + "/" + key, description);
            if (lock.tryLock()) {
                heldLocks.put(key, lock);
            } else {
                // The localized message has the failing key put in place of %s.
                lockFailIdMsgMap.put(key, String.format(ResManager.loadKDString("%s正在被其他操作锁定。",
                        "RedisBatchLock_0", "fi-cal-common", new Object[0]), key));
            }
        }
    }

    public Map<?, ?> getLockFailIdMsgMap() {
        return lockFailIdMsgMap;
    }

    /**
     * 释放本锁持有的全部 key
     */
    @Override
    public void close() {
        for (DLock lock : heldLocks.values()) {
            lock.close();
        }
        // Clearing the map makes a second close do nothing and lets the instance lock again.
        heldLocks.clear();
    }
}
