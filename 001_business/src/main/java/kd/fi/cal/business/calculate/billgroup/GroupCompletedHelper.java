/*
 * Keeps the "last entry" flags on cost calculation bill entries and on group record entries in
 * step, and recomputes each group record's completion state from them. The updateCalBill overloads
 * mark calculation-bill entries by business bill entry ID, save the bills, and return the
 * calculation entry IDs they touched. updateGroupRecord takes two sets of such calculation entry
 * IDs, to be flagged true or false. It loads the group records that hold them, copies the flags
 * onto the record entries and derives a completed flag per record. It then saves the records and
 * writes that flag through SQL batches to tables chosen by the group model. removeUnAuditBill
 * filters the bills before marking when status checking is on.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;

public class GroupCompletedHelper {
    private static final Log logger = LogFactory.getLog(GroupCompletedHelper.class);

    /**
     * Each statement takes parameters in the order (flag, id), matching the Object[] rows built in
     * updateGroupRecord; they differ only in table and in the id column matched.
     */
    private static final String REFRESH_ACCOUNTGROUPRECORD =
        "update t_cal_accountgrouprecord set fiscompleted = ? where fbizgrouprecordid = ?";
    private static final String REFRESH_ACCOUNTGROUPRECORD_BYFID =
            "update t_cal_accountgrouprecord set fiscompleted = ? where fid = ?";
    private static final String REFRESH_GROUPRECORD =
            "update t_cal_groupbillrecord set fiscompleted = ? where fid = ?";

    /**
     * 更新分组记录的完结状态
     *
     * @param trueCalEntryIds 设置 isLastEntry=true 的成本计算单分录ID集合
     * @param falseCalEntryIds 设置isLastEntry=false的成本计算单分录ID集合
     */
    public static void updateGroupRecord(Set<Long> trueCalEntryIds, Set<Long> falseCalEntryIds) {
        // Either set may be null on its own; only when both are null or empty does the method
        // return without touching the database.
        if ((trueCalEntryIds == null || trueCalEntryIds.isEmpty())
            && (falseCalEntryIds == null || falseCalEntryIds.isEmpty())) {
            return;
        }
        // The union serves only as the load filter; an ID present in both sets appears once here.
        Set<Long> calEntryIdSet =
            new HashSet<>((trueCalEntryIds == null ? 0 : trueCalEntryIds.size())
                + (falseCalEntryIds == null ? 0 : falseCalEntryIds.size()));
        if (trueCalEntryIds != null)
            calEntryIdSet.addAll(trueCalEntryIds);
        if (falseCalEntryIds != null)
            calEntryIdSet.addAll(falseCalEntryIds);
        // Loads only the completion flag and the entry fields the loop below reads, for every
        // group record having an entry whose calculation entry ID is in the union.
        DynamicObject[] groupRecordCol = BusinessDataServiceHelper.load(AcctGroupModelHelper.getGroupRecKey(),
            "iscompleted,entryentity." + AcctGroupModelHelper.getCalEntryIdKey() + ",entryentity.bizbillid,entryentity.islastentry,entryentity.type,entryentity.baseqty",
            new QFilter("entryentity." + AcctGroupModelHelper.getCalEntryIdKey(), "in", calEntryIdSet).toArray());
        if (groupRecordCol == null || groupRecordCol.length == 0) {
            return;
        }
        List<Object[]> updateObjs = new ArrayList<>(groupRecordCol.length);
        for (DynamicObject groupRecord : groupRecordCol) {
            boolean hasLastEntry = false;
            DynamicObjectCollection recordEntryCol = groupRecord.getDynamicObjectCollection("entryentity");
            // 是否存在多个源单据
            Set<Long> bizBillIdSet = new HashSet<>(recordEntryCol.size());
            // 目标数量
            BigDecimal destQty = BigDecimal.ZERO;
            // 源单数量
            BigDecimal srcQty = BigDecimal.ZERO;
            for (DynamicObject recordEntry : recordEntryCol) {
                bizBillIdSet.add(recordEntry.getLong("bizbillid"));

                // 设置是否结束
                Long billEntryId = recordEntry.getLong(AcctGroupModelHelper.getCalEntryIdKey());
                if (trueCalEntryIds != null && trueCalEntryIds.contains(billEntryId))
                    recordEntry.set("islastentry", true);
                // Checked after the true set, so an ID present in both sets ends up false.
                if (falseCalEntryIds != null && falseCalEntryIds.contains(billEntryId))
                    recordEntry.set("islastentry", false);

                // Entries in neither set keep their stored flag, so one already-flagged entry
                // makes hasLastEntry true even if this call flags nothing true.
                if (!hasLastEntry)
                    hasLastEntry = recordEntry.getBoolean("islastentry");

                // Type "1" marks a target entry and anything else a source entry, matching the "1"
                // and "0" that GroupRecord writes.
                BigDecimal qty = recordEntry.getBigDecimal("baseqty");
                if (recordEntry.getString("type").equals("1"))
                    destQty = destQty.add(qty);
                else
                    srcQty = srcQty.add(qty);
            }
            // 完结的条件：1.hasLastEntry = true ；2.destQty.abs().compareTo(srcQty.abs()) >= 0; 3.bizBillIdSet.size() <=1
            boolean iscompleted = hasLastEntry || (destQty.abs().compareTo(srcQty.abs()) >= 0) || bizBillIdSet.size() <= 1;
            logger.info("iscompleted："+iscompleted+"hasLastEntry："+hasLastEntry+"destQty："+destQty+"srcQty："+srcQty+"bizBillIdSet.size()："+bizBillIdSet.size());
            // For example, with no last entry, destQty -3, srcQty 5 and two distinct bizbillid
            // values, |-3| < 5 and the size is 2, so "0" is written; a record with no entries gets
            // "1" because 0 >= 0.
            updateObjs.add(new Object[] { iscompleted ? "1" : "0", groupRecord.getLong("id") });
        }

        // The save stores the entry flag changes; the computed completion flag is never set on
        // these objects and is written only by the batches below.
        SaveServiceHelper.save(groupRecordCol);
        // In the old model the record id is matched against both the bill group table's fid and
        // the account group table's fbizgrouprecordid; in the new model it is the account group
        // record's own fid.
        if (!AcctGroupModelHelper.isNewGroupModel()) {
            DB.executeBatch(new DBRoute("cal"), REFRESH_GROUPRECORD, updateObjs);
            DB.executeBatch(new DBRoute("cal"), REFRESH_ACCOUNTGROUPRECORD, updateObjs);
        } else {
            DB.executeBatch(new DBRoute("cal"), REFRESH_ACCOUNTGROUPRECORD_BYFID, updateObjs);
        }

    }

    /**
     * 更新成本计算单的完结状态
     *
     * @param bizEntryId 单据行ID
     * @param isCompleted 是否结完
     * @param calBillArr
     * @return 更新的成本计算单分录ID集合
     */
    public static Set<Long> updateCalBill(Long bizEntryId, boolean isCompleted, DynamicObject[] calBillArr) {
        // An empty or null array returns an empty set and saves nothing; otherwise all bills are
        // saved even when no entry matched.
        Set<Long> calBillEntryIdSet = new HashSet<>();
        if (calBillArr == null || calBillArr.length == 0) {
            return calBillEntryIdSet;
        }
        for (DynamicObject calBill : calBillArr) {
            for (DynamicObject calEntry : calBill.getDynamicObjectCollection("entry")) {
                // Compares the stored value with equals, so the stored bizbillentryid must be a
                // Long equal to bizEntryId to match.
                if (calEntry.get("bizbillentryid").equals(bizEntryId)) {
                    calBillEntryIdSet.add(calEntry.getLong("id"));
                    calEntry.set("islastentry", isCompleted);
                }
            }
        }
        SaveServiceHelper.save(calBillArr);
        return calBillEntryIdSet;
    }

    /**
     * 根据单据行ID集合，批量更新成本计算单的完结状态
     *
     * @param bizEntryIds
     * @param isComplete
     * @param calBillArr
     * @return
     */
    public static Set<Long> updateCalBill(Set<Long> bizEntryIds, boolean isComplete, DynamicObject[] calBillArr) {
        // Delegates with the bill status check turned on.
        return updateCalBill(bizEntryIds, isComplete, calBillArr, true);
    }

    public static Set<Long> updateCalBill(Set<Long> bizEntryIds, boolean isComplete, DynamicObject[] calBillArr, boolean isCheckBillStatus) {
        if (isCheckBillStatus) {
            // Bills dropped here are neither marked nor saved, and their entry IDs are absent from
            // the result.
            calBillArr = removeUnAuditBill(calBillArr);
        }
        Set<Long> calBillEntryIdSet = new HashSet<>();
        if (calBillArr == null || calBillArr.length == 0) {
            return calBillEntryIdSet;
        }
        for (DynamicObject calBill : calBillArr) {
            for (DynamicObject calEntry : calBill.getDynamicObjectCollection("entry")) {
                // bizEntryIds must not be null; entries are matched by containment of the stored
                // bizbillentryid.
                if (bizEntryIds.contains(calEntry.get("bizbillentryid"))) {
                    calBillEntryIdSet.add(calEntry.getLong("id"));
                    calEntry.set("islastentry", isComplete);
                }
            }
        }
        SaveServiceHelper.save(calBillArr);
        return calBillEntryIdSet;
    }

    /**
     * Drops every calculation bill whose id appears as calbillid in a cost record of the same
     * business bills with a billstatus other than "C". Bills are keyed by id, so duplicates
     * collapse, and the result follows HashMap order rather than input order.
     */
    public static DynamicObject[] removeUnAuditBill(DynamicObject[] calBillArr) {
        // 剔除未审核单据
        Map<Long, DynamicObject> calBillIdDycMap = new HashMap(16);
        Set<Long> bizBillIds = new HashSet<>(16);
        for (DynamicObject calBillDyc : calBillArr) {
            bizBillIds.add(calBillDyc.getLong("bizbillid"));
            calBillIdDycMap.put(calBillDyc.getLong("id"), calBillDyc);
        }
        QFilter bizBillIdFilter = new QFilter("bizbillid", "in", bizBillIds);
        QFilter billStatusFilter = new QFilter("billstatus", "!=", "C");
        try (DataSet costRecordDs = QueryServiceHelper.queryDataSet(GroupCompletedHelper.class.getName(),
                "cal_costrecord", "calbillid,bizbillid,billstatus", new QFilter[] { bizBillIdFilter, billStatusFilter }, null)) {
            for (Row row : costRecordDs) {
                calBillIdDycMap.remove(row.getLong("calbillid"));
            }
        }
        calBillArr = calBillIdDycMap.values()
                .toArray(new DynamicObject[0]);
        return calBillArr;
    }
}
