/*
 * Uses only the write-off ids from the batch to load the A cost records of matching calBillType.
 * It checks those records and fills the child ids, child entry ids and business bill ids. Then it
 * moves the A amounts back into B records, adds missing B records, deletes the A records, and
 * restores the ancestor records. The ancestor steps run only when ancestors were found, and all
 * four share the same ancestor and bill id sets.
 */
package kd.fi.cal.business.process.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;

/**
 * 采购反核销（PURUNWRITEOFF）：业务单据为应付核销记录（可以只有 id，如核销记录已删除）。
 * 删除这些核销记录拆出的 A 记录（A 记录或其期间有凭证、核销日期早于当前期间的不能反核销），
 * A 的数量和成本加回 A 所在期间及以后的 B 记录，同期没有 A 的 B 记录删除；
 * 上游记录清空核销截止期间，当期没有子记录的恢复为 B 状态，没有子记录的恢复为未拆分。
 */
public class PurUnWriteOffServiceProcess extends AbstractWriteOffServiceProcess {

    /**
     * calBillType is left as inherited here; the sale subclass sets it to OUT.
     */
    public PurUnWriteOffServiceProcess() {
        actionName = ActionEnum.PUR_UN_WRITEOFF.getValue();
    }

    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        writeOffInfos = bizBills;
        // Only the id of each bill is read, so bills that carry nothing but an id are enough.
        Set<Long> wfIds = new HashSet<>(bizBills.length);
        for (DynamicObject wfInfo : bizBills) {
            wfIds.add(wfInfo.getLong("id"));
        }
        QFilter filter = new QFilter("entry.writeoffid", "in", wfIds);
        filter.and("writeoffstatus", "=", "A");
        filter.and("issplitcreate", "=", Boolean.TRUE);
        filter.and("calbilltype", "=", calBillType);
        DynamicObject[] recordAs = BusinessDataServiceHelper.load("cal_costrecord", getCostReorcdField(), filter.toArray());
        // With no A records there is nothing to reverse, so the ancestor steps are skipped as
        // well.
        if (recordAs.length == 0) {
            return;
        }
        ArrayList<Long> childIds = new ArrayList<>(recordAs.length);
        ArrayList<Long> childEntryIds = new ArrayList<>(16);
        Set<Long> bizbillIds = new HashSet<>(16);
        // The three lists start empty and are filled here. They are used afterwards for ancestors,
        // new B entries, the delete and the ancestor steps.
        checkUnWriteOff(recordAs, childIds, childEntryIds, bizbillIds);
        // Ancestors are gathered from the child ids before those A records are deleted below.
        Set<Long> ancestorIds = getAllAncestorBillId(childIds);

        addBackToRecordB(recordAs);
        // 缺 B 记录的期间新建 B，B 记录上没有的分录加上
        addNewRecordB(recordAs, new HashSet<>(childEntryIds));
        DeleteServiceHelper.delete("cal_costrecord_subentity", new QFilter("id", "in", childIds).toArray());
        // Without ancestors there is no upstream state to restore.
        if (ancestorIds == null || ancestorIds.isEmpty()) {
            return;
        }
        clearWriteOffEndPeriod(ancestorIds, bizbillIds);
        deleteRecordB(ancestorIds, bizbillIds);
        setFatherRecordUnWriteoff(ancestorIds, bizbillIds);
        writeBackAncestorBillVerifyField(ancestorIds, bizbillIds);
    }

    /**
     * A 记录的数量和成本加回 A 所在期间及以后已有的 B 记录的对应分录（同一源分录）
     */
    private void addBackToRecordB(DynamicObject[] recordAs) {
        for (DynamicObject recordA : recordAs) {
            DynamicObjectCollection entryAs = recordA.getDynamicObjectCollection("entry");
            // Finds B records of the same business bill and account from A's write-off period
            // onward, matched on the ancestor bill of A's first entry.
            QFilter q = new QFilter("writeoffperiod", ">=", recordA.getLong("writeoffperiod_id"));
            q.and("bizbillid", "=", recordA.getLong("bizbillid"));
            q.and("costaccount", "=", recordA.getLong("costaccount_id"));
            q.and("writeoffstatus", "=", "B");
            q.and("issplitcreate", "=", Boolean.TRUE);
            q.and("calbilltype", "=", calBillType);
            q.and("entry.ancestorbillid", "=", entryAs.get(0).getLong("ancestorbillid"));
            DynamicObject[] recordBs = BusinessDataServiceHelper.load("cal_costrecord", getCostReorcdField(), q.toArray());
            Map<Long, String> recordBMap = new HashMap<>(8);
            for (DynamicObject recordB : recordBs) {
                recordBMap.put(recordB.getLong("id"), recordB.getString("billno"));
                for (DynamicObject entryB : recordB.getDynamicObjectCollection("entry")) {
                    for (DynamicObject entryA : entryAs) {
                        // Entries pair on ancestor entry id, and each matching A entry is added
                        // with sign +1. For example, a B entry with qty 6 and an A entry with qty
                        // 4 give qty 10, and the cost fields add the same way.
                        if (entryB.getLong("ancestorentryid") == entryA.getLong("ancestorentryid")) {
                            WriteOffAmountHelper.add(entryB, entryA, 1);
                        }
                    }
                }
            }
            // The voucher check runs before saving, so if it throws, this A record's B records are
            // not saved.
            checkVoucher(recordBMap);
            SaveServiceHelper.save(recordBs);
        }
    }
}
