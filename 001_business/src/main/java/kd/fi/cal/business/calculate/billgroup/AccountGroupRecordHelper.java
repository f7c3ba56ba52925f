/*
 * Builds account-level bill group records from business-level bill group records and saves them in
 * place of the old ones. The constructor takes the business bill ids to consider and the group
 * bill records, and it loads the ids of group settings marked as return bills. save runs a fixed
 * sequence: it flattens the records' entries into an in-memory data set, queries matching cost
 * records and joins the two on the calculation entry id. It then folds the joined rows into one
 * GroupRecord per business group record and book type. Finally it deletes the existing
 * account-level records for the input's business group records and stores the valid new ones in
 * batches.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

public class AccountGroupRecordHelper {

    private Set<Long> allValidBizBillids;
    /**
     * Group bill records whose entries are flattened for the join; their bizgrouprecordid values
     * also decide which account-level records are deleted before saving.
     */
    private List<DynamicObject> groupBillRecords;
    /**
     * Ids of return-bill group settings, loaded once in the constructor and used to drop direct
     * return entries from the target side.
     */
    private Set<Long> isReturnBillSetting = null;
    /**
     * Number of records passed to a single save call.
     */
    public static final int BATCH_SIZE = 100000;

    public AccountGroupRecordHelper(Set<Long> allValidBizBillids, List<DynamicObject> groupBillRecords) {
        this.allValidBizBillids = allValidBizBillids;
        this.groupBillRecords = groupBillRecords;
        isReturnBillSetting = getIsReturnBillGroupBillSetting();
    }

    public void save() {
        DataSet groupBillRecordDS = getGroupBillRecordDS(groupBillRecords);
        DataSet costRecordDS = getCostRecordDS(allValidBizBillids);
        List<DynamicObject> recordObjList = createCostAccountGroupRecord(groupBillRecordDS, costRecordDS);
        saveCostGroupRecord(recordObjList);
    }

    public static Set<Long> getIsReturnBillGroupBillSetting() {
        Set<Long> isReturnBillSettings = new HashSet<>(16);
        // Loads the id of every bill group setting with the return-bill flag; an empty set means
        // no target entry is ever dropped for that reason.
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(), "cal_billgroupsetting", "id", new QFilter("isreturnbill", "=", true).toArray(), null);
        try (DataSet tmpDS = dataSet) {
            for (Row row : tmpDS) {
                isReturnBillSettings.add(row.getLong("id"));
            }
        }
        return isReturnBillSettings;
    }

    /**
     * Produces one row per entry, repeating the header fields of its record on each row; a record
     * with no entries adds no rows and so never reaches the join.
     */
    private DataSet getGroupBillRecordDS(List<DynamicObject> groupBillRecords) {
        DataSet groupBillRecordDS;
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DateType.LongType),
                new Field("groupsettingtype", DateType.StringType),
                new Field("groupsetting", DateType.LongType),
                new Field("costcolumn", DateType.StringType),
                new Field("costfields", DateType.StringType),
                new Field("groupvalue", DateType.StringType),
                new Field("iscompleted", DateType.BooleanType),
                new Field("updatetime", DateType.DateType),
                new Field("type", DateType.StringType),
                new Field("calentryid", DateType.LongType),
                new Field("baseqty", DateType.BigDecimalType),
                new Field("occupiedqty", DateType.BigDecimalType),
                new Field("weight", DateType.BigDecimalType),
                new Field("groupno", DateType.LongType)
        });
        DataSetBuilder groupBillRecordBuilder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
        for (DynamicObject record : groupBillRecords) {
            Long groupBillId = record.getLong("id");
            String groupsettingtype = record.getString("groupsettingtype");
            Long groupsetting = record.getLong("groupsetting_id");
            String costcolumn = record.getString("costcolumn");
            String costfields = record.getString("costfields");
            String groupvalue = record.getString("groupvalue");
            boolean iscompleted = record.getBoolean("iscompleted");
            java.util.Date updatetime = record.getDate("updatetime");
            DynamicObjectCollection entryCols = record.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCols) {
                String type = entry.getString("type");
                Long calEntryid = entry.getLong("calentryid");
                BigDecimal baseqty = entry.getBigDecimal("baseqty");
                BigDecimal occupiedqty = entry.getBigDecimal("occupiedqty");
                BigDecimal weight = entry.getBigDecimal("weight");
                Long groupno = entry.getLong("groupno");
                // Values must follow the field order of the row meta above, since the builder
                // appends them by position.
                groupBillRecordBuilder.append(new Object[]{groupBillId, groupsettingtype, groupsetting,
                        costcolumn, costfields, groupvalue, iscompleted, updatetime, type, calEntryid, baseqty, occupiedqty, weight, groupno});
            }
        }
        groupBillRecordDS = groupBillRecordBuilder.build();
        return groupBillRecordDS;
    }

    private DataSet getCostRecordDS(Set<Long> allValidBizBillids) {
        // Reads only cost records not created by splitting, from enabled cost accounts with status
        // 'C', for the given business bills; entry columns are aliased so the join and grouping
        // can address them by name.
        QFilter recordFilter = new QFilter("issplitcreate", "=", false);
        recordFilter.and("costaccount.status", "=", 'C');
        recordFilter.and("costaccount.enable", "=", true);
        recordFilter.and("bizbillid", "in", allValidBizBillids);

        DataSet costRecordDS = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(), "cal_costrecord", "costaccount,billno,costaccount.booktype as booktype,costaccount.booktype.isingroup as isingroup,bookdate,period,bizbillid,calbillid,entry.id as entryid,entry.calentryid as calentryid,entry.material as materialid," +
                "entry.accounttype as accounttype,entry.owner as owner,entry.islastentry as islastentry", recordFilter.toArray(), null);
        return costRecordDS;
    }

    private List<DynamicObject> createCostAccountGroupRecord(DataSet groupBillRecordDS, DataSet costRecordDS) {
        // The inner join drops group entries without a matching cost record entry, and ordering by
        // id then book type keeps the rows of one group record together.
        DataSet accountGroupRecordSet = groupBillRecordDS
                .join(costRecordDS, JoinType.INNER)
                .on("calentryid", "calentryid")
                .select(new String[]{"id", "groupsettingtype", "groupsetting", "costfields", "costcolumn", "iscompleted", "updatetime", "groupvalue",
                        "type", "calentryid", "baseqty", "weight", "occupiedqty", "groupno"},
                        new String[]{"costaccount", "billno", "booktype", "isingroup", "bookdate", "period", "bizbillid", "calbillid", "entryid", "materialid", "accounttype", "owner", "islastentry"}).finish()
                .orderBy(new String[]{"id", "booktype"});
        Map<String, GroupRecord> recordMap = new HashMap<>();
        Map<Long, Long> currentPeriodCache = new HashMap<>();
        while (accountGroupRecordSet.hasNext()) {
            Row row = accountGroupRecordSet.next();
            Long bizGroupId = row.getLong("id");
            Long booktype = row.getLong("booktype");
            Long materialid = row.getLong("materialid");
            String groupvalue = row.getString("groupvalue");
            // The key combines the business group id and book type, so group 101 under book types
            // 1 and 2 gives keys 101&1 and 101&2 and two account-level records; header values come
            // from the first row seen.
            String key = bizGroupId + "&" + booktype;
            GroupRecord record = recordMap.get(key);
            if (record == null) {
                record = new GroupRecord(bizGroupId, booktype, row.getString("groupsettingtype"), row.getLong("groupsetting"),
                        row.getDate("updatetime"), row.getBoolean("iscompleted"), row.getBoolean("isingroup"), row.getString("costcolumn"), row.getString("costfields"), groupvalue);
                recordMap.put(key, record);
            }
            Long costAccountId = row.getLong("costaccount");
            Long period = row.getLong("period");
            // Current period ids are cached per cost account so the period lookup runs once per
            // account.
            Long currentPeriod = currentPeriodCache.get(costAccountId);
            if (currentPeriod == null) {
                DynamicObject currentPeriodObj = PeriodHelper.getCurrentPeriod(costAccountId);
                if (currentPeriodObj == null) {
                    //异常
                    currentPeriod = 0L;
                    currentPeriodCache.put(costAccountId, currentPeriod);
                } else {
                    currentPeriod = currentPeriodObj.getLong("id");
                    currentPeriodCache.put(costAccountId, currentPeriod);
                }
            }
            Long calentryid = row.getLong("calentryid");
            Long entryid = row.getLong("entryid");
            String type = row.getString("type");
            BigDecimal baseqty = row.getBigDecimal("baseqty");
            BigDecimal weight = row.getBigDecimal("weight");
            BigDecimal occupiedqty = row.getBigDecimal("occupiedqty");
            Long groupno = row.getLong("groupno");
            String accounttype = row.getString("accounttype");
            Long groupSettingId = row.getLong("groupsetting");
            Long bizBillId = row.getLong("bizbillid");
            Long calBillid = row.getLong("calbillid");
            String billno = row.getString("billno");
            Date bookdate = row.getDate("bookdate");
            String islastentry = row.getString("islastentry");
            Long owner = row.getLong("owner");
            // Type "0" entries go to the source side and every other type to the target side; the
            // before-period flag compares period ids, so period 5 against current period 7 gives
            // true and period 7 gives false.
            if ("0".equals(type)) {
                record.addSrcEntry(costAccountId, calentryid, entryid, period, materialid, period.compareTo(currentPeriod) < 0, baseqty, weight, occupiedqty, groupno, bizBillId, calBillid, billno, bookdate, islastentry, owner);
            } else {
                if ("D".equals(accounttype) && isReturnBillSetting.contains(groupSettingId)) {
                    continue;//直接退库退库单不算入目标单据
                }
                // The destination book date is updated only for target rows that survive the
                // return-bill check above.
                record.setDestBookDate(bookdate);
                record.addTargetEntry(costAccountId, calentryid, entryid, period, materialid, period.compareTo(currentPeriod) < 0, baseqty, weight, occupiedqty, groupno, bizBillId, calBillid, billno, bookdate, islastentry, owner);
            }
        }
        List<DynamicObject> recordObjList = new ArrayList<>(recordMap.size());
        for (GroupRecord record : recordMap.values()) {
            // Only records reporting themselves valid are returned; the others are discarded
            // without being saved.
            if (record.isValid()) {
                recordObjList.add(record.obj);
            }
        }
        return recordObjList;
    }

    private List<DynamicObject> saveCostGroupRecord(List<DynamicObject> recordObjList) {
        // With nothing to save, the method returns before deleting, so existing account-level
        // records stay untouched.
        if (recordObjList == null || recordObjList.isEmpty()) {
            return recordObjList;
        }
        // Ids come from the input group bill records, not from the records about to be saved, so
        // old rows are removed even for a group that produced no valid record this time.
        Set<Long> bizGroupIds = new HashSet<>(16);
        for (DynamicObject groupBillRecord : groupBillRecords) {
            bizGroupIds.add(groupBillRecord.getLong("bizgrouprecordid"));
        }
        QFilter deleteFilter = new QFilter("bizgrouprecordid", "in", bizGroupIds);
        // Deleting first and saving afterwards replaces the account-level records of these
        // business groups instead of adding a second copy.
        DeleteServiceHelper.delete("cal_account_grouprecord", deleteFilter.toArray());
        List<DynamicObject> saveList = new ArrayList<>(BATCH_SIZE);
        Iterator<DynamicObject> it = recordObjList.iterator();
        while (it.hasNext()) {
            // The size check runs before adding the next record, so 250,001 records are saved as
            // 100,000, 100,000 and then 50,001.
            if (saveList.size() >= BATCH_SIZE) {
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
                saveList.clear();
            }
            saveList.add(it.next());
        }
        if (!saveList.isEmpty()) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
        }
        return recordObjList;
    }


    /**
     * Collects the distinct calculation bill ids across all entry rows of the given records; a
     * bill shared by several entries appears once.
     */
    private Set<Long> getAllGroupCalBillIds(List<DynamicObject> recordObjList) {
        Set<Long> allGroupCalBillIds = new HashSet<>(16);
        for (DynamicObject record : recordObjList) {
            DynamicObjectCollection entryCols = record.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryCol : entryCols) {
                allGroupCalBillIds.add(entryCol.getLong("calbillid"));
            }
        }
        return allGroupCalBillIds;
    }


}
