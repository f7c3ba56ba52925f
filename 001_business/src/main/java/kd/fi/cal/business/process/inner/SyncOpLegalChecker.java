/*
 * Validates business bills before a synchronous operation. doCheck reads the bills' ids and
 * entity, queries their current database rows and their cost records, and then puts each bill
 * either into the error map or into the success maps. Every passing bill appears in the bill map
 * and the database map, and in the cost record map only if it has a cost record. The getters
 * return meaningful data only after doCheck.
 */
package kd.fi.cal.business.process.inner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 检查业务单据能否执行同步操作。
 * 库中已不存在的单据不能处理；提交时，已有审核状态核算成本记录的单据不能再提交。
 * 通过检查的单据同时给出库中的单据（修改时间）和已有的成本记录，供调用方判断是否重建成本记录。
 */
public class SyncOpLegalChecker {

    private static final String ERR_TYPE = "3";

    private final DynamicObject[] bizBills;

    private final String actionName;

    private final Map<Long, SynBillErrInfo> errMap = new HashMap<>(16);

    /**
     * Insertion-ordered, so passing bills come out in the order they were given.
     */
    private final Map<Long, DynamicObject> successOpBizBillDycs = new LinkedHashMap<>(16);

    private final Map<Long, DynamicObject> sucessBizBillIdDBCostRecordMap = new HashMap<>(16);

    private final Map<Long, DynamicObject> sucessDbBizBillIdDycsMap = new HashMap<>(16);

    public SyncOpLegalChecker(DynamicObject[] bizBills, String actionName) {
        this.bizBills = bizBills;
        this.actionName = actionName;
    }

    public void doCheck() {
        Set<Long> ids = new HashSet<>(16);
        String entityName = null;
        // Null slots are ignored. The entity name comes from the last non-null bill, so all bills
        // must share one entity.
        for (DynamicObject bizBill : bizBills) {
            if (bizBill != null) {
                ids.add(bizBill.getLong("id"));
                entityName = bizBill.getDataEntityType().getName();
            }
        }
        // If every slot is null, nothing is checked and all maps stay empty.
        if (ids.isEmpty()) {
            return;
        }
        boolean hasLastUpdateTime = EntityMetadataCache.getDataEntityType(entityName).findProperty("lastupdatetime") != null;
        // lastupdatetime is queried only when the bill entity defines it. The same time fields are
        // also selected from the cost records.
        String timeFields = hasLastUpdateTime ? "modifytime,lastupdatetime" : "modifytime";

        Map<Long, DynamicObject> dbBills = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id," + timeFields,
                new QFilter("id", "in", ids).toArray())) {
            dbBills.put(row.getLong("id"), row);
        }

        Map<Long, DynamicObject> costRecords = new HashMap<>(16);
        Set<Long> auditedBillIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "id,bizbillid,billstatus," + timeFields,
                new QFilter("bizbillid", "in", ids).toArray())) {
            long bizBillId = row.getLong("bizbillid");
            // Status C marks an audited cost record; one such record is enough to block a submit
            // for that bill.
            if ("C".equals(row.getString("billstatus"))) {
                auditedBillIds.add(bizBillId);
            }
            // 同一单据有多条成本记录时优先取提交状态的记录
            DynamicObject old = costRecords.get(bizBillId);
            // Example: for rows with statuses A, B, C in that order, A is stored, then replaced by
            // B, and B is kept, so C does not overwrite it. Without any B row, the last row read
            // wins.
            if (old == null || !"B".equals(old.getString("billstatus"))) {
                costRecords.put(bizBillId, row);
            }
        }

        for (DynamicObject bizBill : bizBills) {
            if (bizBill == null) {
                continue;
            }
            long id = bizBill.getLong("id");
            DynamicObject dbBill = dbBills.get(id);
            if (dbBill == null) {
                errMap.put(id, new SynBillErrInfo(ERR_TYPE, ResManager.loadKDString("业务单据不存在，可能已经被删除了",
                        "SyncOpLegalChecker_0", "fi-cal-business", new Object[0])));
                continue;
            }
            // Only the submit action is blocked by an audited cost record; other actions pass this
            // check.
            if (ActionEnum.SUBMIT.getValue().equals(actionName) && auditedBillIds.contains(id)) {
                errMap.put(id, new SynBillErrInfo(ERR_TYPE, ResManager.loadKDString("业务单据的核算成本记录已审核，不能重复提交",
                        "SyncOpLegalChecker_1", "fi-cal-business", new Object[0])));
                continue;
            }
            successOpBizBillDycs.put(id, bizBill);
            sucessDbBizBillIdDycsMap.put(id, dbBill);
            DynamicObject costRecord = costRecords.get(id);
            if (costRecord != null) {
                sucessBizBillIdDBCostRecordMap.put(id, costRecord);
            }
        }
    }

    /**
     * @return 不能执行操作的业务单据id -> 错误信息
     */
    public Map<Long, SynBillErrInfo> getErrMap() {
        return errMap;
    }

    /**
     * @return 通过检查的业务单据id -> 传入的业务单据
     */
    public Map<Long, DynamicObject> getSuccessOpBizBillDycs() {
        return successOpBizBillDycs;
    }

    /**
     * @return 通过检查的业务单据id -> 库中已有的核算成本记录（id、bizbillid、billstatus、修改时间）
     */
    public Map<Long, DynamicObject> getSucessBizBillIdDBCostRecordMap() {
        return sucessBizBillIdDBCostRecordMap;
    }

    /**
     * @return 通过检查的业务单据id -> 库中的业务单据（id、修改时间）
     */
    public Map<Long, DynamicObject> getSucessDbBizBillIdDycsMap() {
        return sucessDbBizBillIdDycsMap;
    }
}
