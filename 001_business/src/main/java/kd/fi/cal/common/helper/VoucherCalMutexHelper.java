/*
 * Takes and releases distributed locks that keep voucher and cost operations on the same bill from
 * running at the same time. Each request is turned into a key from its group, entity, operation
 * and bill id. Acquired locks are kept in a static map, so a later release with the same
 * parameters can find and close them. That map lives in this JVM, so a release only closes locks
 * acquired in the same process.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 凭证与核算的网络互斥：按 分组/实体/操作/单据 加分布式锁，加锁成功的锁保留到释放。
 * 参数为 Map：dataObjId 单据id，groupId 互斥分组，entityKey 实体，operationKey 操作。
 */
public class VoucherCalMutexHelper {

    private static final Log log = LogFactory.getLog(VoucherCalMutexHelper.class);

    private static final String SUCCESS = "success";
    private static final String ERROR = "error";

    /**
     * 已加上的互斥锁，按互斥键
     */
    private static final Map<String, DLock> HELD_LOCKS = new ConcurrentHashMap<>(16);

    /**
     * 批量加互斥。没有对应数据实体的单据、锁已被占用的单据都算失败。
     *
     * @param requireParams 加互斥参数
     * @param entityMap 单据id -> 加互斥的数据实体
     * @return success：加上互斥的单据id；error：加互斥失败的单据id
     */
    public static Map<String, Set<Long>> batchRequireVoucherCalMutex(List<Map<String, Object>> requireParams,
            Map<Long, Set<ExtendedDataEntity>> entityMap) {
        Set<Long> successIds = new HashSet<>(16);
        Set<Long> errorIds = new HashSet<>(16);
        for (Map<String, Object> param : requireParams) {
            // dataObjId is parsed from its text, so a missing value becomes "null" and throws
            // NumberFormatException.
            Long billId = Long.valueOf(String.valueOf(param.get("dataObjId")));
            Set<ExtendedDataEntity> entities = entityMap == null ? null : entityMap.get(billId);
            // A bill without data entities is marked as failed without any lock being taken.
            if (entities == null || entities.isEmpty()) {
                errorIds.add(billId);
                continue;
            }
            String key = getMutexKey(param);
            DLock lock = DLock.create(key);
            // 已经加上（未释放）的互斥也算占用
            if (!HELD_LOCKS.containsKey(key) && lock.tryLock()) {
                HELD_LOCKS.put(key, lock);
                // Results are kept per bill id; if two parameters in one list name the same bill
                // and key, the second fails, so that id ends up in both sets.
                successIds.add(billId);
            } else {
                errorIds.add(billId);
            }
        }
        Map<String, Set<Long>> result = new HashMap<>(2);
        result.put(SUCCESS, successIds);
        result.put(ERROR, errorIds);
        return result;
    }

    /**
     * 批量释放互斥，未加上的互斥跳过
     */
    public static void batchReleaseVoucherCalMutex(List<Map<String, Object>> releaseParams) {
        for (Map<String, Object> param : releaseParams) {
            // The key is removed before close, so a close that throws still drops it from the map;
            // the error is only logged.
            DLock lock = HELD_LOCKS.remove(getMutexKey(param));
            if (lock == null) {
                continue;
            }
            try {
                lock.close();
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    private static String getMutexKey(Map<String, Object> param) {
        // For example, group g1, entity e, operation audit and bill 5 give
        // "fi-cal-mutex/g1/e/audit/5"; null values appear as "null".
        return "fi-cal-mutex/" + param.get("groupId") + "/" + param.get("entityKey") + "/"
                + param.get("operationKey") + "/" + param.get("dataObjId");
    }
}
