/*
 * Narrows write-off records to main bills that have cost records, then re-executes them in batches
 * through CalProcessReExcuteHandle. removeNotSyncCalWfIds edits the caller's maps in place.
 * invokeWfByBatch batches by bill count, not record count, and calls the handle once per batch in
 * order.
 */
package kd.fi.cal.business.wf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.service.CalProcessReExcuteHandle;

/**
 * 核销记录（应付/应收核销记录）与核算的同步：剔除不同步核算的单据的核销记录，分批把核销记录发给核算服务。
 */
public class WfHelper {

    /**
     * 每批发送的主方单据数
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * 剔除主方单据没有同步到核算（没有核算成本记录）的核销记录
     *
     * @param mainBillEntityBillIdsMap 主方单据实体 -> 主方单据id
     * @param mainBillIdWfIdsMaps      主方单据id -> 核销记录id，就地剔除
     */
    public void removeNotSyncCalWfIds(Map<String, Set<Long>> mainBillEntityBillIdsMap, Map[] mainBillIdWfIdsMaps) {
        // One set is pooled over all entities, and every map is filtered against it.
        Set<Long> syncBillIds = new HashSet<>(16);
        for (Map.Entry<String, Set<Long>> entry : mainBillEntityBillIdsMap.entrySet()) {
            // Empty id sets are skipped, so no query runs with an empty in-list.
            if (entry.getValue().isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("bizentityobject", "=", entry.getKey());
            filter.and("bizbillid", "in", entry.getValue());
            for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "bizbillid", filter.toArray())) {
                syncBillIds.add(row.getLong("bizbillid"));
            }
        }
        for (Map mainBillIdWfIdsMap : mainBillIdWfIdsMaps) {
            // Removing through keySet drops the whole entry, write-off ids included, from the
            // caller's map.
            mainBillIdWfIdsMap.keySet().retainAll(syncBillIds);
        }
    }

    /**
     * 分批发送核销记录：每批至多 BATCH_SIZE 张主方单据的核销记录，按单据和核销序号重新执行核销
     *
     * @param mainBillIdWfIdsMap 主方单据id -> 核销记录id
     * @param actionName         核销操作（PURWRITEOFF、SALEWRITEOFF）
     * @param verifyEntity       核销记录实体
     */
    public void invokeWfByBatch(Map<Long, Set<Long>> mainBillIdWfIdsMap, String actionName, String verifyEntity) {
        CalProcessReExcuteHandle handle = new CalProcessReExcuteHandle();
        List<Set<Long>> batches = new ArrayList<>(16);
        Set<Long> batch = new HashSet<>(16);
        int billCount = 0;
        for (Set<Long> wfIds : mainBillIdWfIdsMap.values()) {
            batch.addAll(wfIds);
            // A batch closes after every 1000th bill, so 2500 bills give batches of 1000, 1000 and
            // 500 bills. Ids are merged into a set, so the number of ids per batch varies.
            if (++billCount % BATCH_SIZE == 0) {
                batches.add(batch);
                batch = new HashSet<>(16);
            }
        }
        // Only the remainder is checked for emptiness: exactly 2000 bills give two batches, and an
        // empty map gives no call.
        if (!batch.isEmpty()) {
            batches.add(batch);
        }
        for (Set<Long> wfIds : batches) {
            handle.writeOffBillReExcuter(verifyEntity, wfIds, actionName);
        }
    }
}
