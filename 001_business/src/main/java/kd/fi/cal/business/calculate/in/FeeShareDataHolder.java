/*
 * Loads, once in the constructor, everything a fee-share pass needs about a list of share records.
 * For each record it keeps the fee bill row, along with that row's bill entry sequence,
 * exchange-rate date and adjust-bill flag. It also keeps the cost record entries behind the other
 * rows, split by main account, and which records already have share results. Getters hand out the
 * internal collections themselves, so changes made by callers are seen by every later reader.
 */
package kd.fi.cal.business.calculate.in;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 费用分摊的数据：分摊记录（cal_feeshare_newrecord）和它们分摊到的核算成本记录分录。
 * <ul>
 * <li>分摊记录分录中的费用单据行（ismianbill）记费用单据（应付单）分录，其余行按核算单分录（calentryid）指向成本记录；</li>
 * <li>同一核算单分录在主账簿的成本记录分录为主分录，在其它账簿的为非主分录；</li>
 * <li>已生成分摊结果（分摊明细、汇总、预估明细、成本调整单或差异单）的分摊记录为已分摊。</li>
 * </ul>
 */
public class FeeShareDataHolder {

    private final List<DynamicObject> feeShareRecords;
    private final FeeShareConfigHelper feeShareConfigHelper;
    /**
     * Maps a record id to its fee bill row; if a record has several such rows, the last one wins.
     */
    private final Map<Long, DynamicObject> recordId2FeeShareRecMainEntryMap = new HashMap<>(16);
    /**
     * Keyed by the bill entry id (billentryid) of fee bill rows.
     */
    private final Map<Long, Integer> apBillEntryId2SeqMap = new HashMap<>(16);
    private final Map<Long, Date> apBillEntryId2ExratedateMap = new HashMap<>(16);
    /**
     * Bill ids of fee bill rows flagged isadjustbill.
     */
    private final Set<Long> adjustBusApBillIds = new HashSet<>(16);
    /**
     * Maps an accounting entry id to its cost record entry in a main account; one entry per id,
     * and the last loaded wins.
     */
    private final Map<Long, DynamicObject> mainCostRecordEntryMap = new HashMap<>(16);
    /**
     * Maps an accounting entry id to all its cost record entries in non-main accounts.
     */
    private final Map<Long, List<DynamicObject>> notMainCostRecordEntryMap = new HashMap<>(16);
    /**
     * Share record ids found in any of the result entities checked by loadFeeSharedIds.
     */
    private final Set<Long> feeSharedIds = new HashSet<>(16);

    /**
     * @param feeShareRecords 分摊记录（同一种分摊类型）
     */
    public FeeShareDataHolder(List<DynamicObject> feeShareRecords) {
        this.feeShareRecords = feeShareRecords;
        // Only the first record's sharetype is read, so the list is expected to hold one share
        // type; an empty list or any type other than B counts as actual.
        boolean isActual = feeShareRecords.isEmpty() || !"B".equals(feeShareRecords.get(0).getString("sharetype"));
        this.feeShareConfigHelper = new FeeShareConfigHelper(feeShareRecords, isActual);
        Set<Long> recordIds = new HashSet<>(16);
        Set<Long> calEntryIds = new HashSet<>(16);
        for (DynamicObject record : feeShareRecords) {
            recordIds.add(record.getLong("id"));
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                // Rows that are not fee bill rows only contribute their accounting entry id.
                if (!row.getBoolean("ismianbill")) {
                    calEntryIds.add(row.getLong("calentryid"));
                    continue;
                }
                recordId2FeeShareRecMainEntryMap.put(record.getLong("id"), row);
                long billEntryId = row.getLong("billentryid");
                apBillEntryId2SeqMap.put(billEntryId, row.getInt("billentryseq"));
                apBillEntryId2ExratedateMap.put(billEntryId, row.getDate("exratedate"));
                if (row.getBoolean("isadjustbill")) {
                    adjustBusApBillIds.add(row.getLong("billid"));
                }
            }
        }
        // Loading runs after all rows are collected, so each lookup queries all ids at once.
        loadCostRecordEntries(calEntryIds);
        loadFeeSharedIds(recordIds);
    }

    /**
     * 核算单分录对应的成本记录分录，按账簿是否主账簿分为主分录和非主分录
     */
    private void loadCostRecordEntries(Set<Long> calEntryIds) {
        if (calEntryIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection costRecordIdRows = QueryServiceHelper.query("cal_costrecord", "id",
                new QFilter("entry.calentryid", "in", calEntryIds).toArray());
        // The id query returns one row per matching entry, so ids are made distinct before
        // loading.
        Object[] costRecordIds = costRecordIdRows.stream().map(r -> r.get("id")).distinct().toArray();
        // Full objects are loaded to read the account's ismainaccount flag and all entries of each
        // record.
        DynamicObject[] costRecords = BusinessDataServiceHelper.load(costRecordIds,
                MetadataServiceHelper.getDataEntityType("cal_costrecord"));
        for (DynamicObject costRecord : costRecords) {
            boolean isMainAccount = costRecord.getBoolean("costaccount.ismainaccount");
            for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
                Long calEntryId = entry.getLong("calentryid");
                // A loaded cost record can hold entries for other accounting entries; those are
                // skipped.
                if (!calEntryIds.contains(calEntryId)) {
                    continue;
                }
                if (isMainAccount) {
                    mainCostRecordEntryMap.put(calEntryId, entry);
                } else {
                    notMainCostRecordEntryMap.computeIfAbsent(calEntryId, k -> new ArrayList<>(4)).add(entry);
                }
            }
        }
    }

    /**
     * 已有分摊结果的分摊记录
     */
    private void loadFeeSharedIds(Set<Long> recordIds) {
        if (recordIds.isEmpty()) {
            return;
        }
        // A record counts as shared when its id appears in a share detail, a total share, a cost
        // adjust bill, a standard cost difference bill or an estimate detail of a cost record.
        addIds("cal_fee_sharedetail", "sharercdid", recordIds);
        addIds("cal_fee_totalsharefee", "feeshareid", recordIds);
        addIds("cal_costadjustbill", "feeshareflag", recordIds);
        addIds("cal_stdcostdiffbill", "feeshareflag", recordIds);
        addIds("cal_costrecord", "entry.esbilldetailentry.estimatebillid", recordIds);
    }

    private void addIds(String entity, String field, Set<Long> recordIds) {
        // The field is aliased to recordid so one reader fits every entity.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, field + " as recordid",
                new QFilter(field, "in", recordIds).toArray());
        for (DynamicObject row : rows) {
            feeSharedIds.add(row.getLong("recordid"));
        }
    }

    public FeeShareConfigHelper getFeeShareConfigHelper() {
        return feeShareConfigHelper;
    }

    public List<DynamicObject> getFeeShareRecords() {
        return feeShareRecords;
    }

    public Set<Long> getFeeSharedIds() {
        return feeSharedIds;
    }

    public Map<Long, DynamicObject> getRecordId2FeeShareRecMainEntryMap() {
        return recordId2FeeShareRecMainEntryMap;
    }

    public Map<Long, DynamicObject> getMainCostRecordEntryMap() {
        return mainCostRecordEntryMap;
    }

    public Map<Long, List<DynamicObject>> getNotMainCostRecordEntryMap() {
        return notMainCostRecordEntryMap;
    }

    public Map<Long, Integer> getApBillEntryId2SeqMap() {
        return apBillEntryId2SeqMap;
    }

    public Map<Long, Date> getApBillEntryId2ExratedateMap() {
        return apBillEntryId2ExratedateMap;
    }

    public Set<Long> getAdjustBusApBillIds() {
        return adjustBusApBillIds;
    }
}
