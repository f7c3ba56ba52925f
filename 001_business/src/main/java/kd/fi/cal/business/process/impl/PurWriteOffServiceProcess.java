/*
 * Handles each write-off record whose main bill is in getInvBillEntities. It splits the main
 * bill's cost records for the written-off entry, saves the originals, and keeps each account's
 * write-off date from the new A record. Then it splits the red bills' records using that date.
 * curWfId holds the current write-off record's id, which dealRecordA reads, so it is only
 * meaningful inside the loop. After the loop, the end period is set if any ancestor was noted.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;

/**
 * 采购核销（PURWRITEOFF）：业务单据为应付核销记录。核销记录的主方单据是入库单时，按主方核销数量把该分录的
 * 成本记录拆成已核销的 A 记录和剩余的 B 记录，A 记录分录记下核销记录id（writeoffid）；
 * 辅方是红字入库单时（同类单据互相核销），红单的成本记录按辅方核销数量同样拆分，核销日期取主方单据的核销日期。
 * 核销记录中的库存单据都要有已审核的成本记录，否则稍后重新执行。
 */
public class PurWriteOffServiceProcess extends AbstractWriteOffServiceProcess {

    /**
     * The inbound bill entities that are split; the sale subclass returns its own set instead.
     */
    private static final Set<String> PUR_BILLS = new HashSet<>(Arrays.asList("im_purinbill", "im_mdc_ominbill", "im_ospurinbill"));

    /**
     * 正在拆分的核销记录id
     */
    private long curWfId;

    public PurWriteOffServiceProcess() {
        actionName = ActionEnum.PUR_WRITEOFF.getValue();
    }

    /**
     * @return 本核销拆分成本记录的库存单据实体
     */
    protected Set<String> getInvBillEntities() {
        return PUR_BILLS;
    }

    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        writeOffInfos = bizBills;
        // Runs once for the whole batch, before any record is split.
        checkBillAudit();
        Set<String> invBills = getInvBillEntities();
        for (DynamicObject wfInfo : writeOffInfos) {
            // A write-off record whose main bill is not a handled bill is skipped entirely,
            // including its red entries.
            if (!invBills.contains(wfInfo.getString(billtype))) {
                continue;
            }
            curWfId = wfInfo.getLong("id");
            long mainBillId = wfInfo.getLong(vbillID);
            // Only the main bill entry named on the write-off record is split. The map's value is
            // the write-off record, whose quantity dealRecordA reads.
            Map<Long, DynamicObject> groupMap = Collections.singletonMap(wfInfo.getLong(vbillEntryID), wfInfo);
            // 主方单据 + 账簿 -> 核销日期
            Map<String, Date> dateMap = new HashMap<>(4);
            for (DynamicObject record : getAllCostRecordByBizBillID(mainBillId, groupMap.keySet())) {
                // isRedBill is false, so dealRecordA reads the main write-off quantity. The
                // returned A record gives the account and the write-off date.
                DynamicObject recordA = splitCostRecord(record, groupMap, false, false, null, null);
                saveOriginal(record);
                // The key is the main bill id and the account id, for example "1001_7", so red
                // records in account 7 later take this account's date.
                dateMap.put(mainBillId + "_" + recordA.getLong("costaccount.id"), recordA.getDate("writeoffdate"));
            }
            // 红单id -> 红单分录id -> 核销记录分录
            Map<Long, Map<Long, DynamicObject>> redGroupMaps = new HashMap<>(4);
            Map<Long, Long> billIdMap = new HashMap<>(4);
            for (DynamicObject wfEntry : wfInfo.getDynamicObjectCollection(vEntry)) {
                // Only red entries whose bill type is also a handled bill are split. They are
                // grouped by red bill id, then by red entry id.
                if (invBills.contains(wfEntry.getString(vapTypeValue))) {
                    long redBillId = wfEntry.getLong(vassBillIdKey);
                    redGroupMaps.computeIfAbsent(redBillId, k -> new HashMap<>(4)).put(wfEntry.getLong("e_billentryid"), wfEntry);
                    // Maps each red bill back to the main bill, so its date can be found in
                    // dateMap.
                    billIdMap.put(redBillId, mainBillId);
                }
            }
            for (Map.Entry<Long, Map<Long, DynamicObject>> red : redGroupMaps.entrySet()) {
                for (DynamicObject record : getAllCostRecordByBizBillID(red.getKey(), red.getValue().keySet())) {
                    // isRedBill is true, so dealRecordA reads the auxiliary write-off quantity for
                    // these entries.
                    splitCostRecord(record, red.getValue(), false, true, dateMap, billIdMap);
                    saveOriginal(record);
                }
            }
        }
        // The end period is set only when the splits noted ancestor end periods.
        if (!ancesBillIdWriteoffEndPeriodMap.isEmpty()) {
            setWriteOffEndPeriod();
        }
    }

    /**
     * 拆分的原记录（非拆单生成）保存已拆分标识和核销状态（同期拆分时清空）；拆单生成的 B 记录由拆单保存或删除
     */
    private void saveOriginal(DynamicObject record) {
        // Records that were themselves created by an earlier split are not saved here.
        if (!record.getBoolean("issplitcreate")) {
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    /**
     * A 记录只留核销的分录，数量取核销数量（正负随原分录），成本按比例折算
     */
    @Override
    protected void dealRecordA(DynamicObject newRecordA, Map<Long, DynamicObject> groupMap, boolean writeBack, boolean isRedBill) {
        DynamicObjectCollection entries = newRecordA.getDynamicObjectCollection("entry");
        // Walks backwards so that removing an entry does not shift the entries still to be
        // visited.
        for (int i = entries.size() - 1; i >= 0; i--) {
            DynamicObject entry = entries.get(i);
            DynamicObject wfInfo = groupMap.get(entry.getLong("bizbillentryid"));
            if (wfInfo == null) {
                entries.remove(i);
                continue;
            }
            // Uses the absolute write-off quantity and gives it the original entry's sign. For
            // example, baseqty -10 with a write-off of 4 gives -4, and scale then prorates the
            // costs by -4/-10.
            BigDecimal wfQty = wfInfo.getBigDecimal(isRedBill ? assitVerifyBaseQty : verifybaseqty).abs();
            WriteOffAmountHelper.scale(entry, entry.getBigDecimal("baseqty").signum() < 0 ? wfQty.negate() : wfQty);
            entry.set("writeoffid", curWfId);
        }
    }

    /**
     * B 记录减去 A 记录，减完的分录删除
     */
    @Override
    protected void dealRecordB(DynamicObject newRecordA, DynamicObject newRecordB, Map<Long, DynamicObject> groupMap, boolean isRedBill) {
        DynamicObjectCollection entriesB = newRecordB.getDynamicObjectCollection("entry");
        for (DynamicObject entryA : newRecordA.getDynamicObjectCollection("entry")) {
            // For each A entry, subtracts it from the B entries of the same business bill entry,
            // walking backwards so removals are safe. For example, B qty 10 minus A qty 4 leaves
            // 6, while B qty 4 minus 4 leaves 0 and that entry is removed.
            for (int i = entriesB.size() - 1; i >= 0; i--) {
                DynamicObject entryB = entriesB.get(i);
                if (entryB.getLong("bizbillentryid") != entryA.getLong("bizbillentryid")) {
                    continue;
                }
                WriteOffAmountHelper.add(entryB, entryA, -1);
                if (entryB.getBigDecimal("baseqty").signum() == 0) {
                    entriesB.remove(i);
                }
            }
        }
    }
}
