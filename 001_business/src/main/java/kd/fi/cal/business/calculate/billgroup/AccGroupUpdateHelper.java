/*
 * Backfills account-level bill group records from cost records in three passes that share one
 * batch size and run in a fixed order. First, entries not flagged as before-period are joined to
 * their cost record entries by cost record entry id. They then receive the bill ids, bill number,
 * book date, owner, base quantity and last-entry flag. Second, each group record's destination
 * book date is set to the latest book date among its type "1" entries, which relies on the dates
 * written in the first pass. Third, records whose group value is a single space copy the value
 * from their business group record. Any failure is logged and rethrown, and Algo data sets are
 * closed at the end.
 */
package kd.fi.cal.business.calculate.billgroup;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;

public class AccGroupUpdateHelper {
    private static Log log = LogFactory.getLog(AccGroupUpdateHelper.class);
    /**
     * Only cost accounts that still have entries outside the opening period with no book date are
     * returned, so entries already backfilled no longer pull their cost account in.
     */
    private final static String QUERY_NOTBEFOREPERIOD_COSTACCOUNT_SQL =
            "select distinct fcostaccountid from t_cal_atgrouprecord_entry where fisbeforeperiod = '0' and fbookdate is null";
    private final static String GROUP_ENTRY_UPDATESQL = "update t_cal_atgrouprecord_entry set fbizbillid = ?,fcalbillid=?,fbillno=?,fbookdate=?,fownerid=?,fbaseqty=?,fislastentry=? where fentryid = ?";
    private final static String DESTBOOKDATE_UPDATESQL = "update t_cal_accountgrouprecord set fdestbookdate = ? where fid = ?";
    private final static String GROUP_VALUE_UPDATESQL = "update t_cal_accountgrouprecord set fgroupvalue = ? where fid = ?";

    /**
     * Row limit per executeBatch call and per id set in one query filter; for example 250,000
     * update rows go out as batches of 100,000, 100,000 and 50,000.
     */
    private static final int BATCH_SIZE = 100000;

    public static void updateCostAccountGroupRecord() {
        try {
            Set<Long> costAccountIds = new HashSet<>(16);
            DataSet groupRecordPeriodDS = DB.queryDataSet(AccGroupUpdateHelper.class.getName(), CommonUtils.getCalDBRouteKey(),
                    QUERY_NOTBEFOREPERIOD_COSTACCOUNT_SQL);
            try (DataSet tmpDS = groupRecordPeriodDS) {
                for (Row row : tmpDS) {
                    costAccountIds.add(row.getLong("fcostaccountid"));
                }
            }
            // No candidate cost account means the method returns here, so the destination date and
            // group value passes are skipped as well.
            if (costAccountIds.isEmpty()) {
                return;
            }
            List<Input> costRecordList = new ArrayList<>(16);
            // Periods keyed by cost account id; a null value means no period was found for that
            // account.
            Map<Long, DynamicObject> currentPeriods = PeriodHelper.getSysPeriods(costAccountIds);
            for (Map.Entry<Long, DynamicObject> entry : currentPeriods.entrySet()) {
                QFilter filter = new QFilter("costaccount", "=", entry.getKey());
                // Without a period the first query has no date bound and reads every cost record
                // of the account; with one, only records booked on or after the period's begin
                // date are read.
                if (entry.getValue() != null) {
                    //期初
                    filter.and("bookdate", ">=", entry.getValue().getDate("begindate"));
                }
                Input input = new OrmInput(AccGroupUpdateHelper.class.getName(), "cal_costrecord", "bizbillid,calbillid,billno,bookdate,entry.id as costrecordentryid,entry.owner as owner,entry.baseqty as baseqty,entry.islastentry as islastentry", filter.toArray());
                costRecordList.add(input);
                // A second query per account adds the initial bills regardless of book date, so
                // initial records dated before the period begin can still be matched.
                QFilter filter2 = new QFilter("costaccount", "=", entry.getKey());
                filter2.and("isinitbill", "=", true);
                Input input2 = new OrmInput(AccGroupUpdateHelper.class.getName(), "cal_costrecord", "bizbillid,calbillid,billno,bookdate,entry.id as costrecordentryid,entry.owner as owner,entry.baseqty as baseqty,entry.islastentry as islastentry", filter2.toArray());
                costRecordList.add(input2);
            }
            // All per-account queries are read together as one data set, which is why both inputs
            // select identical fields and aliases.
            DataSet costRecordDS = Algo.create(AccGroupUpdateHelper.class.getName()).createDataSet(costRecordList.toArray(new Input[costRecordList.size()]));
            QFilter gFilter = new QFilter("entryentity.isbeforeperiod", "=", "0");
            DataSet groupBillRecordDS = QueryServiceHelper.queryDataSet(AccGroupUpdateHelper.class.getName(), "cal_account_grouprecord", "entryentity.id as entryid,entryentity.costrecordentryid as costrecordentryid", gFilter.toArray(), null);
            // Inner join: a group entry whose cost record entry is not among the queried records
            // gets no row and keeps its null book date.
            DataSet dataSet = groupBillRecordDS.join(costRecordDS, JoinType.INNER).on("costrecordentryid", "costrecordentryid")
                    .select(new String[]{"entryid"}, new String[]{"bizbillid", "calbillid", "billno", "bookdate", "owner", "baseqty", "islastentry"}).finish();
            List<Object[]> updateParamsList = new ArrayList<>(BATCH_SIZE);
            for (Row row : dataSet) {
                Long entryid = row.getLong("entryid");
                Long bizbillid = row.getLong("bizbillid");
                Long calbillid = row.getLong("calbillid");
                String billno = row.getString("billno");
                Date bookdate = row.getDate("bookdate");
                Long owner = row.getLong("owner");
                BigDecimal baseqty = row.getBigDecimal("baseqty");
                boolean islastentry = row.getBoolean("islastentry");
                // Parameter order must match the placeholders of the entry update statement, with
                // the entry id last for the where clause.
                updateParamsList.add(new Object[]{bizbillid, calbillid, billno, bookdate, owner, baseqty, islastentry, entryid});
            }

            Lists.partition(updateParamsList, BATCH_SIZE).forEach(list -> {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), GROUP_ENTRY_UPDATESQL, list);
            });
            // Group record id mapped to the latest non-null book date among its target-type
            // entries outside the opening period.
            Map<Long, Date> id2DestDateMap = new HashMap<>(16);
            QFilter filter = new QFilter("entryentity.isbeforeperiod", "=", "0");
            filter.and("entryentity.type", "=", "1");
            DataSet groupDS = QueryServiceHelper.queryDataSet(AccGroupUpdateHelper.class.getName(), "cal_account_grouprecord", "id,entryentity.bookdate", filter.toArray(), null);
            try (DataSet tmpDS = groupDS) {
                for (Row row : tmpDS) {
                    Long id = row.getLong("id");
                    Date bookdate = row.getDate("entryentity.bookdate");
                    if (bookdate == null) {
                        continue;
                    }
                    Date date = id2DestDateMap.get(id);
                    // Keeps the maximum: if the map holds a date on the 10th and a row brings the
                    // 5th, the row is skipped, while a row on the 12th replaces it.
                    if (date != null && !date.before(bookdate)) {
                        continue;
                    }
                    id2DestDateMap.put(id, bookdate);
                }
            }
            // The list is reused for the second statement, whose parameters are the date followed
            // by the record id.
            updateParamsList.clear();
            for (Map.Entry<Long, Date> entry : id2DestDateMap.entrySet()) {
                updateParamsList.add(new Object[]{entry.getValue(), entry.getKey()});
            }
            Lists.partition(updateParamsList, BATCH_SIZE).forEach(list -> {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), DESTBOOKDATE_UPDATESQL, list);
            });
            //更新成组字段
            QFilter atFilter = new QFilter("groupvalue", "=", " ");
            Map<Long, Set<Long>> biz2AtMap = new HashMap<>(16);
            Set<Long> bizIds = new HashSet<>(16);
            List<Input> inputs = new ArrayList<>(16);
            // Only records whose group value is a single space are read; they are grouped by
            // business group record id so one source row can fill several account-level records.
            DataSet ds = QueryServiceHelper.queryDataSet(AccGroupUpdateHelper.class.getName(), "cal_account_grouprecord", "id,bizgrouprecordid", atFilter.toArray(), null);
            try (DataSet tmpDS = ds) {
                for (Row row : tmpDS) {
                    Long id = row.getLong("id");
                    Long bizgrouprecordid = row.getLong("bizgrouprecordid");
                    Set<Long> ids = biz2AtMap.computeIfAbsent(bizgrouprecordid, k -> new HashSet<>(4));
                    ids.add(id);
                    bizIds.add(bizgrouprecordid);
                    // Once 100,000 distinct ids are collected they become one query input and a
                    // fresh set starts, keeping each in-filter bounded; 230,000 ids give inputs of
                    // 100,000, 100,000 and 30,000, the last one made after the loop.
                    if (bizIds.size() >= BATCH_SIZE) {
                        QFilter bizFilter = new QFilter("id", "in", bizIds);
                        Input input = new OrmInput(AccGroupUpdateHelper.class.getName(), "cal_groupbillrecord", "id,groupvalue", bizFilter.toArray());
                        inputs.add(input);
                        bizIds = new HashSet<>(BATCH_SIZE);
                    }
                }
            }
            if (!bizIds.isEmpty()) {
                QFilter bizFilter = new QFilter("id", "in", bizIds);
                Input input = new OrmInput(AccGroupUpdateHelper.class.getName(), "cal_groupbillrecord", "id,groupvalue", bizFilter.toArray());
                inputs.add(input);
            }
            // No record with a blank group value means there is nothing to copy.
            if (inputs.isEmpty()) {
                return;
            }
            List<Object[]> params = new ArrayList<>(BATCH_SIZE);
            DataSet ds1 = Algo.create(AccGroupUpdateHelper.class.getName()).createDataSet(inputs.toArray(new Input[]{}));
            try (DataSet tmpDS = ds1) {
                for (Row row : tmpDS) {
                    Long bizId = row.getLong("id");
                    String groupvalue = row.getString("groupvalue");
                    Set<Long> atIds = biz2AtMap.get(bizId);
                    if (atIds == null || atIds.isEmpty()) {
                        continue;
                    }
                    // Every account-level record that shares this business group record receives
                    // the same group value.
                    for (Long atId : atIds) {
                        params.add(new Object[]{groupvalue, atId});
                    }
                }
            }
            Lists.partition(params, BATCH_SIZE).forEach(list -> {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), GROUP_VALUE_UPDATESQL, list);
            });
        } catch (Throwable ex) {
            // Logged and rethrown so the caller still sees the failure.
            log.error("升级账簿级成组关系出现异常", ex);
            throw ex;
        } finally {
            // Closes Algo data sets left open, including the joined and combined ones that are not
            // wrapped in try blocks.
            Algo.closeAllDataSet();
        }
    }
}
