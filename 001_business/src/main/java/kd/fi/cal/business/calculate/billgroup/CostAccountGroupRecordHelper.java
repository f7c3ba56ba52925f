/*
 * Builds and maintains account-level group records (cal_account_grouprecord) from business group
 * records (cal_groupbillrecord) by joining each business record's entries to the audited cost
 * record entries they point at. Most entry points end in createAccountRecordByBizRecord, which
 * loads business records in partitions, joins them to cost record data, groups rows per business
 * record and book type in GroupRecord, and then saves the valid records or hands them to
 * AutoSortHelperNew for re-sorting. The time-based refresh finds business records that have no
 * matching account record within recent day windows. The repair path first deletes account records
 * whose cost entries are no longer audited and then rebuilds them. A per-account distributed lock
 * keeps non-delete rebuilds from running at the same time.
 */
package kd.fi.cal.business.calculate.billgroup;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.hint.ShardingHintContext.ShardingHintCondition;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.autosort.AutoSortHelperNew;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * description: 维护账簿级成组关系记录帮助类。
 *
 */
public class CostAccountGroupRecordHelper {

    /**
     * 更新现在期间之前的单据
     */
    private static final String UPDATE_ISBEFOREPERIOD =
            "update t_cal_atgrouprecord_entry set fisbeforeperiod = '1' where fcostaccountid = ? and fperiodid < ?";

    /**
     * 更新其他单据为当前期间或之后的单据
     */
    private static final String UPDATE_NOTISBEFOREPERIOD =
            "update t_cal_atgrouprecord_entry set fisbeforeperiod = '0' where fcostaccountid = ? and fperiodid >= ?";

    /**
     * 批处理的数量
     */
    public static final int BATCH_SIZE = 100000;

    /**
     * 查询没有生成成组关系的业务分组关系单据。
     */
    private static final String QUERY_NOTCREATED_GROUPRECORD = "select fid from t_cal_groupbillrecord where fid not in (select fbizgrouprecordid from t_cal_accountgrouprecord)";

    /**
     * 根据时间查询没有生成成组关系的业务分组关系单据。
     */
    private static final String QUERY_NOTCREATED_GROUPRECORD_BYTIME_SQL = "select a.fid "
            + "from t_cal_groupbillrecord  a left join t_cal_accountgrouprecord b on a.fid = b.fbizgrouprecordid and a.fupdatetime = b.fupdatetime "
            + "and b.fupdatetime >= ? and b.fupdatetime <= ? " + "where  a.fupdatetime >= ? and a.fupdatetime <= ? "
            + "and b.fid is null;";

    /**
     * Shared logger; the public transactional methods log the failure here before marking rollback
     * and rethrowing.
     */
    private static Log log = LogFactory.getLog(CostAccountGroupRecordHelper.class);

    /**
     * Prefix of the distributed lock key; the current account id from CacheKeyUtil is appended, so
     * only one non-delete rebuild per account can hold it.
     */
    private static final String DLOCK_KEY = "cal_refreshGroupLock#";

    /**
     * 根据最小时间刷新成组关系
     *
     */
    public static void refreshGroupRecordByTime() {
        // Joins a surrounding transaction or opens one; the catch marks it for rollback and the
        // finally closes it on every path, including the early return.
        TXHandle handle = TX.required();
        try {
            // A set removes duplicate ids, which can occur when a business record's update time
            // falls on the boundary shared by two adjacent day windows.
            Set<Long> bizRecordIdSet = new HashSet<Long>(16);
            // 使用算法查询
            log.info("查询业务成组关系开始");
            // Each input covers one day window, so a long lookback is split into several smaller
            // anti-join queries instead of one large one.
            List<DbInput> inputs = getDbInputs();
            // Algo merges the rows of all window inputs into a single stream of business record
            // ids.
            DataSet splitDataSet = Algo.create(CostAccountGroupRecordHelper.class.getName())
                    .createDataSet(inputs.toArray(new DbInput[inputs.size()]));
            for (Row row : splitDataSet) {
                bizRecordIdSet.add(row.getLong("fid"));
            }
            log.info("获取待生成账簿级成组关系的id完成");
            // Nothing is missing in the lookback range, so no lock is taken and no rebuild is
            // started.
            if (bizRecordIdSet.isEmpty()) {
                return;
            }
            // Regenerates the missing records with sorting enabled, through the same path that is
            // used when business data changes.
            refreshGroupRecordByBiz(bizRecordIdSet);
        } catch (Throwable e) {
            // Any failure, including a lock conflict raised further down, rolls back the whole
            // refresh before the exception goes on to the caller.
            handle.markRollback();
            log.error("刷新账簿级成组关系出现异常", e);
            throw e;
        } finally {
            if (handle != null) {
                handle.close();
            }
        }
    }

    /**
     * 按指定的天数分割查询账簿存在于单据分组关系，但不存在于账簿级成组关系的成本数据
     */
    private static List<DbInput> getDbInputs() {
        // Builds consecutive windows from (now - beforeDay) up to now, one DbInput per window.
        List<DbInput> inputs = new ArrayList<>(16);
        // Both values come from calculation parameters; splitDay is used as a divisor, so it must
        // be non-zero.
        Integer splitDay = CalDbParamServiceHelper.getInteger("gen_group_split_day");
        Integer beforeDay = CalDbParamServiceHelper.getInteger("gen_group_start_before_day");
        // 5：按天偏移
        Date startDate = DateUtils.addDateTime(TimeServiceHelper.now(), 5, 0 - beforeDay);
        // The end of the last window is pinned to this instant, so windows always reach the
        // present even when the range does not divide evenly.
        Date nowDate = TimeServiceHelper.now();
        int diffDay = getDateDiffDay(startDate, nowDate);
        // Example: beforeDay 30 and splitDay 7 give diffDay 30 and batch 4, so the windows are
        // days 0-7, 7-14, 14-21 and 21-now (9 days). The integer division pushes the remainder
        // into the last window.
        int batch = diffDay / splitDay;
        // A range shorter than splitDay gives 0 batches; forcing 1 still queries once, from start
        // to now.
        batch = batch == 0 ? 1 : batch;
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("fid", DataType.LongType)});
        // startDate moves forward to each window's end, so consecutive windows share their
        // boundary instant and leave no gap.
        for (int i = 0; i < batch; i++) {
            Date curEndDate = DateUtils.addDateTime(startDate, 5, splitDay);
            if (i == batch - 1) {
                curEndDate = nowDate;
            }
            // The SQL binds the account-record window first and the business-record window second,
            // so the same pair is passed twice.
            Object[] params = new Object[] {startDate, curEndDate, startDate, curEndDate};
            DbInput input = new DbInput(CostAccountGroupRecordHelper.class.getName(), "cal",
                    QUERY_NOTCREATED_GROUPRECORD_BYTIME_SQL, params, rowMeta);
            inputs.add(input);
            startDate = curEndDate;
        }
        return inputs;
    }

    /**
     * 修复并刷新指定账簿和期间范围内的成组关系
     */
    public static void repairAndRefreshGroupRecordByTime(Set<String> costAccountIds, Set<String> periodIdStr,
            Date mindate, Date maxdate) {
        // 删除已经作废的成本单据的成组关系
        SqlBuilder sql = new SqlBuilder();
        // Selects account group record entries in the given accounts and periods whose cost record
        // entry is not found among audited ('C') entries of those accounts booked on or before
        // maxdate; the fid returned is the owning account group record.
        sql.append(
                "select fid from (select fid,fcostrecordentryid from t_cal_atgrouprecord_entry where fcostaccountid in (",
                new Object[0]);
        // The account and period ids are spliced into the text as comma-separated lists, so each
        // set must hold at least one numeric id string.
        sql.append(String.join(",", costAccountIds), new Object[0]);
        sql.append(") and fperiodid in (", new Object[0]);
        sql.append(String.join(",", periodIdStr), new Object[0]);
        sql.append(
                ")) t1 left join (select e.fentryid fentryid from t_cal_calcostrecord b join t_cal_calcostrecordentry e on b.fid=e.fid where b.fcostaccountid in (",
                new Object[0]);
        sql.append(String.join(",", costAccountIds), new Object[0]);
        sql.append(") ", new Object[0]);
        // maxdate is the only bound value; it is converted to a Timestamp for the JDBC parameter.
        sql.append(" and b.fbookdate <= ? ", new Object[] {new Timestamp(maxdate.getTime())});
        sql.append(" and e.fentrystatus = 'C') t2 on t1.fcostrecordentryid = t2.fentryid where t2.fentryid is null",
                new Object[0]);
        Set<Long> errIds = new HashSet<>(16);
        Set<Long> errBizIds = new HashSet<>(16);
        // try-with-resources closes the dataset after the stale record ids have been collected.
        try (DataSet dataSet = DB.queryDataSet(CostAccountGroupRecordHelper.class.getName(), new DBRoute("cal"), sql)) {
            for (Row row : dataSet) {
                errIds.add(row.getLong("fid"));
            }
        }
        // The business record ids are read before the delete below, because the deleted rows are
        // the only place they are stored.
        if (!errIds.isEmpty()) {
            // Maps each stale account record id to its business group record id.
            try (DataSet bizSet = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(),
                    "cal_account_grouprecord", "bizgrouprecordid", new QFilter("id", QCP.in, errIds).toArray(), null)) {
                for (Row row : bizSet) {
                    errBizIds.add(row.getLong("bizgrouprecordid"));
                }
            }
            // The stale account group records are deleted and then regenerated from their
            // business group records, whatever their period.
            DeleteServiceHelper.delete("cal_account_grouprecord", new QFilter("id", QCP.in, errIds).toArray());
        }
        // Rebuilds the deleted records from their business records with sorting enabled; entries
        // that still lack an audited cost entry are dropped by the inner join during the rebuild.
        if (!errBizIds.isEmpty()) {
            refreshGroupRecordByBiz(errBizIds);
        }

        // Runs afterwards to pick up business records in the recent window that still have no
        // account record.
        refreshGroupRecordByTime();
    }

    /**
     * 按业务分组关系单据刷新账簿级成组关系单据
     */
    @Deprecated
    public static void refreshGroupRecordByBizRecord() {
        // Uses the unbounded anti-join that covers every business record id not referenced by any
        // account record.
        DataSet dataSet = DB.queryDataSet(CostAccountGroupRecordHelper.class.getName(), new DBRoute("cal"),
                QUERY_NOTCREATED_GROUPRECORD);
        // An empty result skips all batching.
        if (dataSet.isEmpty()) {
            return;
        }
        // Splits the ids into sets of at most 10000, for example 25000 ids give sets of 10000,
        // 10000 and 5000; the first set is registered before the loop, so the list is never empty.
        List<Set<Long>> setList = new ArrayList<>(1024);
        int i = 0;
        int max = 10000;
        Set<Long> bizRecordIdSet = new HashSet<>(1024);
        setList.add(bizRecordIdSet);
        for (Row row : dataSet) {
            // The size check runs before each add, so a new set starts only when the current one
            // already holds max ids.
            if (i >= max) {
                // 超过每批数量，开始新的一批
                bizRecordIdSet = new HashSet<>(1024);
                i = 0;
                setList.add(bizRecordIdSet);
            }
            bizRecordIdSet.add(row.getLong("fid"));
            i++;
        }
        // Each set commits in its own new transaction, so earlier batches stay committed even if a
        // later batch fails.
        for (Set<Long> set : setList) {
            // 为防止数据量太大导致一个事务的数据过大，进行分批处理
            try (TXHandle tx = TX.requiresNew()) {
                refreshGroupRecordByBiz(set);
            }
        }
    }

    /**
     * 根据核算账簿刷新成组关系
     */
    public static void refreshGroupRecordByCostAccount(Set<Long> costAccountIdSet) {
        // A null or empty account set returns without opening a transaction.
        if (costAccountIdSet == null || costAccountIdSet.isEmpty()) {
            return;
        }
        TXHandle handle = TX.required();
        try {
            // One current period per account; each becomes a parameter pair [account id, current
            // period id] for both update statements.
            Map<Long, DynamicObject> map = PeriodHelper.getCurrentPeriods(costAccountIdSet);
            List<Object[]> paramList = new ArrayList<>(map.size());
            for (Entry<Long, DynamicObject> entry : map.entrySet()) {
                paramList.add(new Object[] {entry.getKey(), entry.getValue().getLong("id")});
            }
            if (!paramList.isEmpty()) {
                // 先更新小于当前期间的期间
                DBRoute route = new DBRoute("cal");
                // Entries whose period id is below the account's current period id are flagged as
                // before-period ('1'); this relies on period ids following period order.
                DB.executeBatch(route, UPDATE_ISBEFOREPERIOD, paramList);
                // 更新现在期间或之后的期间
                DB.executeBatch(route, UPDATE_NOTISBEFOREPERIOD, paramList);
                // Under the old group model the sort results depend on the flags, so every sort
                // result is rebuilt after the flags are updated.
                if (!AcctGroupModelHelper.isNewGroupModel()) {
                    AutoSortHelperNew autoSortHelper = new AutoSortHelperNew();
                    autoSortHelper.rebuildAllSortResult();
                }
            }
        } catch (Throwable e) {
            handle.markRollback();
            log.error("刷新账簿级成组关系出现异常", e);
            throw e;
        } finally {
            if (handle != null) {
                handle.close();
            }
        }
    }

    /**
     * 重建所有的成组关系
     */
    public static void rebuildAllGroupRecord() {
        TXHandle handle = TX.required();
        try {
            // A null filter deletes every account group record before the rebuild, within the same
            // transaction.
            DeleteServiceHelper.delete("cal_account_grouprecord", null);
            // Loads the id of every business group record; all of them are regenerated in one
            // call.
            DataSet bizDataSet = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(),
                    "cal_groupbillrecord", "id", null, null);
            Set<Long> bizRecordIdSet = new HashSet<Long>(16);
            while (bizDataSet.hasNext()) {
                bizRecordIdSet.add(bizDataSet.next().getLong("id"));
            }
            // 重建成组关系，不排序
            createAccountRecordByBizRecord(false, bizRecordIdSet, false, null);
            // Sorting is skipped during creation and done once for everything afterwards under the
            // old model, instead of once per partition.
            if (!AcctGroupModelHelper.isNewGroupModel()) {
                AutoSortHelperNew autoSortHelper = new AutoSortHelperNew();
                autoSortHelper.rebuildAllSortResult();
            }
        } catch (KDBizException kde) {
            handle.markRollback();
            log.error("CostAccountGroupRecordHelper rebuildAllGroupRecord", kde);
            throw kde;
        } catch (Throwable e) {
            handle.markRollback();
            log.error("刷新账簿级成组关系出现异常", e);
            throw e;
        } finally {
            if (handle != null) {
                handle.close();
            }
        }
    }

    /**
     * Saves the records in chunks of BATCH_SIZE, each in its own new transaction; for example,
     * 250000 records save as 100000, 100000 and 50000. It returns the same list it received, and a
     * null or empty list returns at once.
     */
    private static List<DynamicObject> saveCostGroupRecord(List<DynamicObject> recordObjList) {
        if (recordObjList == null || recordObjList.isEmpty()) {
            return recordObjList;
        }
        // The buffer is sized to one full chunk, so adding records never grows it.
        List<DynamicObject> saveList = new ArrayList<DynamicObject>(BATCH_SIZE);
        for (DynamicObject obj : recordObjList) {
            // The full chunk is flushed before the current object is added, so the object opens
            // the next chunk.
            if (saveList.size() >= BATCH_SIZE) {
                try (TXHandle h = TX.requiresNew()) {
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
                }
                saveList.clear();
            }
            saveList.add(obj);
        }
        // Saves the remainder, which is smaller than BATCH_SIZE.
        if (!saveList.isEmpty()) {
            try (TXHandle h = TX.requiresNew()) {
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
            }
        }
        return recordObjList;
    }

    /**
     * 业务数据发生变化，刷新成组关系。此方法处理新增和修改。
     */
    public static void refreshGroupRecordByBiz(boolean isDelete, Set<Long> bizRecordIdSet) {
        // Passes no ids to ignore, so every valid record built is kept.
        refreshGroupRecordByBiz(isDelete, bizRecordIdSet, null);
    }

    /**
     * 业务数据发生变化，同时merge和删除的情况下，如果接着存在核算成本计算单以及重算的场景下，传递需要忽略的成组关系id[即删除的成组关系id与重建成组关系过程产生的合并]，避免成本单据重算时因需要忽略的合并成组关系单据还在数据库中，导致重算已经更新的成本没有被更新，即忽略的成组关系单据不应该影响核算成本计算单的关键
     * 
     * @param deleteRecordIds 需忽略的成组关系id
     */
    public static void refreshGroupRecordByBiz(boolean isDelete, Set<Long> bizRecordIdSet, Set<Long> deleteRecordIds) {
        // Always sorts: under the old group model, results go to AutoSortHelperNew rather than a
        // plain save.
        createAccountRecordByBizRecord(isDelete, bizRecordIdSet, true, deleteRecordIds);
    }

    /**
     * 业务数据发生变化，刷新成组关系。此方法处理新增和修改。
     */
    public static void refreshGroupRecordByBiz(Set<Long> bizRecordIdSet) {
        // Non-delete refresh: it takes the per-account lock and fails fast if another rebuild
        // holds it.
        refreshGroupRecordByBiz(false, bizRecordIdSet);
    }

    /**
     * 业务数据发生变化，删除并重建成组关系，不排序。
     */
    public static void refreshGroupRecordByBizWithOutSort(boolean isDelete, Set<Long> bizRecordIdSet) {
        // Removes existing account records for these business records first, because this path
        // only saves and would otherwise add duplicates beside them.
        QFilter deleteFilter = new QFilter("bizgrouprecordid", QCP.in, bizRecordIdSet);
        DeleteServiceHelper.delete("cal_account_grouprecord", deleteFilter.toArray());
        // Uses isSort false, so records are saved directly under either group model.
        createAccountRecordByBizRecord(isDelete, bizRecordIdSet, false, null);
    }

    /**
     * 根据业务分组关系信息，生成账簿的成组关系。注意，传进来的业务分组关系单一定是前端保存后才传过来的，不能出现传过来的时候前端还没有保存的情况下。
     */
    private static void createAccountRecordByBizRecord(boolean isDelete, Set<Long> bizRecordIdSet, Boolean isSort,
            Set<Long> deleteRecordIds) {
        // Returns before reading parameters or taking the lock.
        if (bizRecordIdSet.isEmpty()) {
            return;
        }
        log.info("createAccountRecordByBizRecord.bizRecordIds.size:" + bizRecordIdSet.size());
        // The new group model takes its partition size from a calculation parameter; the old model
        // uses 999999999, so in practice all ids fit in one partition.
        int batchSize = AcctGroupModelHelper.isNewGroupModel()
                ? CalDbParamServiceHelper.getInteger(CalDbParamConstant.GENACTGROUP_BATCHSIZE) : 999999999;
        // Stays null on the delete path, which takes no lock; the finally only releases a lock
        // that was created.
        DLock lock = null;
        try {
            if (!isDelete) {
                // The key is scoped per account, so rebuilds in different accounts do not block
                // each other.
                lock = DLock.create(DLOCK_KEY + CacheKeyUtil.getAcctId());
                // tryLock does not wait: a concurrent rebuild makes this call fail at once with
                // the "refresh running" business error.
                if (!lock.tryLock()) {
                    ErrorCode errorCode = new ErrorCode("refresActGroupRunning",
                            ResManager.loadKDString("后台正在刷新成组关系数据，请稍后再试。",
                                    "CostAccountGroupRecordHelper_2", "fi-cal-business", new Object[0]));
                    throw new KDBizException(errorCode);
                }
            }
            // Row metadata for the OrmInput path, built from the same field list that the ORM
            // inputs select.
            RowMeta rowMeta = ORM.create().createRowMeta("cal_groupbillrecord",
                    "id,groupsettingtype,groupsetting,costcolumn,costfields,iscompleted,updatetime,entryentity.type as type,"
                            + "entryentity.billentryid as calentryid,entryentity.bizbillid as bizbillid,entryentity.occupiedqty as occupiedqty,entryentity.weight as weight,entryentity.groupno as groupno");
            // 使用批处理进行查询
            Lists.partition(new ArrayList<Long>(bizRecordIdSet), batchSize).forEach(list -> {
                // The business record rows for this partition come from one of two query paths,
                // depending on how many ids the partition holds.
                DataSet bizDataSet = null;
                // Partitions of 500000 ids or more are split into several OrmInputs, each filtered
                // on at most 500000 ids, and then merged through Algo.
                if (list.size() >= 500000) {
                    Set<Long> partIds = new HashSet<Long>(16);
                    List<Input> inputs = new ArrayList<Input>(16);
                    for (Long bizRecordId : list) {
                        partIds.add(bizRecordId);
                        // Example: 1200000 ids give inputs of 500000, 500000 and 200000; the last
                        // one is added after the loop.
                        if (partIds.size() >= 500000) {
                            Input input = new OrmInput(CostAccountGroupRecordHelper.class.getName(),
                                    "cal_groupbillrecord",
                                    "id,groupsettingtype,groupsetting,costcolumn,costfields,iscompleted,updatetime,entryentity.type as type,"
                                            + "entryentity.billentryid as calentryid,entryentity.bizbillid as bizbillid,entryentity.occupiedqty as occupiedqty,entryentity.weight as weight,entryentity.groupno as groupno",
                                    new QFilter("id", QCP.in, partIds).toArray(), rowMeta);
                            inputs.add(input);
                            partIds = new HashSet<>(500000);
                        }
                    }
                    if (!partIds.isEmpty()) {
                        Input input = new OrmInput(CostAccountGroupRecordHelper.class.getName(),
                                "cal_groupbillrecord",
                                "id,groupsettingtype,groupsetting,costcolumn,costfields,iscompleted,updatetime,entryentity.type as type,"
                                        + "entryentity.billentryid as calentryid,entryentity.bizbillid as bizbillid,entryentity.occupiedqty as occupiedqty,entryentity.weight as weight,entryentity.groupno as groupno",
                                new QFilter("id", QCP.in, partIds).toArray(), rowMeta);
                        inputs.add(input);
                    }
                    bizDataSet = Algo.create(CostAccountGroupRecordHelper.class.getName()).createDataSet(inputs.toArray(new Input[inputs.size()]));
                } else {
                    // Smaller partitions are read with a single filtered query.
                    bizDataSet = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(),
                            "cal_groupbillrecord",
                            "id,groupsettingtype,groupsetting,costcolumn,costfields,iscompleted,updatetime,entryentity.type as type,"
                                    + "entryentity.billentryid as calentryid,entryentity.bizbillid as bizbillid,entryentity.occupiedqty as occupiedqty,entryentity.weight as weight,entryentity.groupno as groupno",
                            new QFilter("id", QCP.in, list).toArray(), null);
                }
                // A DataSet can be iterated only once, so the copy is used to collect the ids and
                // the original is kept for the join.
                DataSet bizDataSetCopy = bizDataSet.copy();
                // 获得分录id，用于查询成本计算单
                Set<Long> calEntryIdSet = new HashSet<Long>(16);
                // Business bill ids of the current chunk only; they narrow each cost record query
                // together with the entry ids.
                Set<Long> bizBillIdSet = new HashSet<Long>(16);
                // Every business bill id in the partition, used later as the sharding hint range
                // for the cost record table.
                Set<Long> bizBillAllIdSet = new HashSet<Long>(16);
                // 查询成本计算单
                DataSet costRecordSet = null;
                // Excludes split-created cost records; getCostRecordDataSet also adds the
                // audited-status condition.
                QFilter recordFilter = new QFilter("issplitcreate", QCP.equals, false);
                while (bizDataSetCopy.hasNext()) {
                    Row row = bizDataSetCopy.next();
                    // Cost records are queried in chunks of BATCH_SIZE entry ids, and the partial
                    // datasets are unioned together.
                    if (calEntryIdSet.size() >= BATCH_SIZE) {
                        costRecordSet = getCostRecordDataSet(calEntryIdSet, costRecordSet, recordFilter, bizBillIdSet);
                        calEntryIdSet = new HashSet<Long>(BATCH_SIZE);
                        bizBillIdSet = new HashSet<Long>(BATCH_SIZE);
                    }
                    calEntryIdSet.add(row.getLong("calentryid"));
                    bizBillIdSet.add(row.getLong("bizbillid"));
                    bizBillAllIdSet.add(row.getLong("bizbillid"));
                }
                // Queries the final partial chunk.
                if (!calEntryIdSet.isEmpty()) {
                    costRecordSet = getCostRecordDataSet(calEntryIdSet, costRecordSet, recordFilter, bizBillIdSet);
                }
                // No entry ids means no cost data to join; this return only leaves the lambda, so
                // the next partition still runs.
                if (costRecordSet == null) {
                    return;
                }
                // 将计算单与本批次之间关联
                DataSet accountGroupRecordSet = bizDataSet.join(costRecordSet, JoinType.INNER)
                        .on("calentryid", "calentryid").select(new String[] {"id", "groupsettingtype", "groupsetting",
                                "costfields", "costcolumn", "iscompleted", "updatetime", "type", "calentryid", "weight", "occupiedqty", "groupno"},
                                new String[] {"costaccount", "booktype", "isingroup", "period", "entryid", "materialid", "accounttype"})
                        .finish().orderBy(new String[] {"id", "booktype"});
                // 按成组关系单/成本账户类型分组
                Map<String, GroupRecord> recordMap = new HashMap<String, GroupRecord>();
                // 缓存当前期间
                Map<Long, Long> currentPeriodCache = new HashMap<>();
                // 获得不发起调整过滤成组信息的调整单设置
                Set<Long> isReturnBillSetting = getIsReturnBillGroupBillSetting();
                // Rows come ordered by business record id and book type, and each row adds one
                // entry to its record.
                while (accountGroupRecordSet.hasNext()) {
                    Row row = accountGroupRecordSet.next();
                    Long bizGroupId = row.getLong("id");
                    Long booktype = row.getLong("booktype");
                    Long materialid = row.getLong("materialid");
                    // One account record is built per business record and book type, for example
                    // key "1001&2".
                    String key = bizGroupId + "&" + booktype;
                    GroupRecord record = recordMap.get(key);
                    // The header fields come from the first row seen for the key; later rows for
                    // that key only add entries.
                    if (record == null) {
                        record = new GroupRecord(bizGroupId, booktype, row.getString("groupsettingtype"),
                                row.getLong("groupsetting"), row.getDate("updatetime"), row.getBoolean("iscompleted"),
                                row.getBoolean("isingroup"), row.getString("costcolumn"), row.getString("costfields"));
                        recordMap.put(key, record);
                    }
                    // 获取当前期间
                    Long costAccountId = row.getLong("costaccount");
                    // Period ids are compared with the current period id, so an entry counts as
                    // before-period when its period id is lower.
                    Long period = row.getLong("period");
                    Long currentPeriod = currentPeriodCache.get(costAccountId);
                    // Each cost account's current period is looked up once per partition and then
                    // reused from the cache.
                    if (currentPeriod == null) {
                        DynamicObject currentPeriodObj = PeriodHelper.getCurrentPeriod(costAccountId);
                        // With no current period the value 0 is cached, so no positive period id
                        // counts as before it.
                        if (currentPeriodObj == null) {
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
                    BigDecimal weight = row.getBigDecimal("weight");
                    BigDecimal occupiedqty = row.getBigDecimal("occupiedqty");
                    Long groupno = row.getLong("groupno");
                    String accounttype = row.getString("accounttype");
                    Long groupSettingId = row.getLong("groupsetting");
                    // Type "0" marks a source entry; every other type is added as a target.
                    if ("0".equals(type)) {
                        record.addSrcEntry(costAccountId, calentryid, entryid, period, materialid,
                                period.compareTo(currentPeriod) < 0, weight, occupiedqty, groupno);
                    } else {
                        // 若为调整单同时又设置了 ”调整单不发起成本调整“ 的情况，不需要建立该单据的成组关系
                        if ("D".equals(accounttype) && isReturnBillSetting.contains(groupSettingId)) {
                            // Only targets are filtered: a type-D target is skipped when its group
                            // setting is marked as not starting a cost adjustment.
                            continue;
                        }
                        record.addTargetEntry(costAccountId, calentryid, entryid, period, materialid,
                                period.compareTo(currentPeriod) < 0, weight, occupiedqty, groupno);
                    }
                }
                // Collects only the records that pass isValid and are not in the ignore set.
                List<DynamicObject> recordObjList = new ArrayList<DynamicObject>(recordMap.size());
                for (GroupRecord record : recordMap.values()) {
                    // The ignore set is matched against each record's business group record id; a
                    // null set ignores nothing.
                    boolean isNotDel = deleteRecordIds == null
                            || !deleteRecordIds.contains(record.obj.getLong("bizgrouprecordid"));
                    if (record.isValid() && isNotDel) {
                        recordObjList.add(record.obj);
                    }
                }
                // 保存单据
                // 重新排序
                Set<Long> ids = new HashSet<Long>(16);
                // The partition's business record ids are copied into a set for the sort call.
                for (Long id : list) {
                    ids.add(id);
                }
                if (isSort) {
                    if (!AcctGroupModelHelper.isNewGroupModel()) {
                        // The hint narrows the t_cal_calcostrecord shards to the partition's
                        // business bill ids while the sort reads cost records.
                        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                                new ShardingHintCondition[] {new ShardingHintCondition("fbizbillid",
                                        FilterType.in_range, bizBillAllIdSet)})) {
                            ctx.set();
                            AutoSortHelperNew autoSortHelper = new AutoSortHelperNew();
                            // Under the old model the built records are handed to the sort helper
                            // together with the business record ids, and saveCostGroupRecord is
                            // not called.
                            autoSortHelper.refreshSortResult(ids, recordObjList);
                        }
                    } else {
                        // 新成组模型只保存成组关系
                        saveCostGroupRecord(recordObjList);
                    }
                } else {
                    // Without sorting, the records are saved in BATCH_SIZE chunks through separate
                    // new transactions.
                    saveCostGroupRecord(recordObjList);
                }

            });
        } finally {
            // The lock is released even when a partition throws, so a later refresh can take it
            // again.
            if (lock != null) {
                lock.close();
            }
        }

    }

    /**
     * 获得设置为不发起调整的单据设置
     */
    public static Set<Long> getIsReturnBillGroupBillSetting() {
        // Collects the ids of the group bill settings whose isreturnbill flag is true; target
        // entries of type-D cost records under these settings get no group relation.
        Set<Long> isReturnBillSettings = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(),
                "cal_billgroupsetting", "id", new QFilter("isreturnbill", QCP.equals, true).toArray(), null)) {
            for (Row row : dataSet) {
                isReturnBillSettings.add(row.getLong("id"));
            }
        }
        return isReturnBillSettings;
    }

    /**
     * Queries audited, non-split cost record entries for one chunk of entry ids and business bill
     * ids, and unions the result into the running dataset; the first call, with a null
     * costRecordSet, starts the dataset.
     */
    private static DataSet getCostRecordDataSet(Set<Long> calEntryIdSet, DataSet costRecordSet, QFilter recordFilter, Set<Long> bizBillIdSet) {
        QFilter billStatusf = new QFilter("billstatus", QCP.equals, "C");
        recordFilter.and(billStatusf);
        // The chunk's id conditions go on a copy, so the shared filter does not carry one chunk's
        // id lists into the next call.
        DataSet tempSet = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(),
                "cal_costrecord",
                "costaccount,costaccount.booktype as booktype,costaccount.booktype.isingroup as isingroup,period,entry.id as entryid,entry.calentryid as calentryid,"
                        + "entry.material as materialid,entry.accounttype as accounttype",
                recordFilter.copy().and("entry.calentryid", QCP.in, calEntryIdSet).and("bizbillid", QCP.in, bizBillIdSet).toArray(), null);
        if (costRecordSet == null) {
            costRecordSet = tempSet;
        } else {
            // A union keeps the results of all chunks as a single dataset for the later join.
            costRecordSet = costRecordSet.union(tempSet);
        }
        return costRecordSet;
    }

    /**
     * description:成组关系的组合信息。
     *
     */
    private static class GroupRecord {

        /**
         * Distinct cost accounts among the added entries; isValid uses it to reject cross-account
         * records for book types that do not allow grouping.
         */
        private Set<Long> costaccountIds = new HashSet<>();

        // 核算表单据，在cal_account_grouprecord
        private DynamicObject obj;

        /**
         * Taken from the book type of the row that created this record; it allows entries from
         * several cost accounts in one record.
         */
        private boolean isingroup;

        // 保证源单分录不重复
        private Set<String> srcBill = new HashSet<>();

        // 保证目标单分录不重复
        private Set<String> targetBill = new HashSet<>();

        /**
         * description: 构造函数
         */
        private GroupRecord(Long bizGroupId, Long booktypeid, String groupsettingtype, Long groupsetting,
                Date updatetime, boolean iscompleted, boolean isingroup, String costcolumn, String costfields) {
            // The new entity gets its header fields from the business record row; entries are
            // added later through addSrcEntry and addTargetEntry.
            this.obj = BusinessDataServiceHelper.newDynamicObject("cal_account_grouprecord");
            this.obj.set("bizgrouprecordid", bizGroupId);
            this.obj.set("costaccounttype", booktypeid);
            this.obj.set("groupsettingtype", groupsettingtype);
            this.obj.set("groupsetting", groupsetting);
            this.obj.set("updatetime", updatetime);
            this.obj.set("iscompleted", iscompleted);
            // Creation time is the local clock at build time, separate from the business record's
            // update time.
            this.obj.set("createtime", new Date());
            this.obj.set("costcolumn", costcolumn);
            this.obj.set("costfields", costfields);
            this.isingroup = isingroup;
        }

        /**
         * description: 添加源单分录。
         */
        private void addSrcEntry(long costaccountid, long calentryid, long entryid, long period, long materialid,
                boolean isbeforeperiod, BigDecimal weight, BigDecimal occupiedqty, Long groupno) {
            // Deduplicates source entries by cost record entry id and group number, for example
            // "5001@3", so one cost entry can appear once per group number.
            String key = entryid + "@" + groupno;
            // A repeated key is ignored completely, so it adds no entry and no cost account.
            if (this.srcBill.contains(key)) {
                return;
            }
            this.srcBill.add(key);
            this.costaccountIds.add(costaccountid);
            DynamicObject entry = createEntry(costaccountid, calentryid, entryid, period, materialid, isbeforeperiod,
                    weight, occupiedqty, groupno);
            // Marks the entry as a source entry, the same "0" type code that the business record
            // entries use.
            entry.set("type", "0");
        }

        /**
         * description: 添加目标单分录。
         */
        private void addTargetEntry(long costaccountid, long calentryid, long entryid, long period, long materialid,
                boolean isbeforeperiod, BigDecimal weight, BigDecimal occupiedqty, Long groupno) {
            // Targets use their own key set, so the same cost entry can be both source and target.
            String key = entryid + "@" + groupno;
            if (this.targetBill.contains(key)) {
                return;
            }
            this.targetBill.add(key);
            this.costaccountIds.add(costaccountid);
            DynamicObject entry = createEntry(costaccountid, calentryid, entryid, period, materialid, isbeforeperiod,
                    weight, occupiedqty, groupno);
            // Marks the entry as a target entry.
            entry.set("type", "1");
        }

        /**
         * description: 创建分录。
         */
        private DynamicObject createEntry(long costaccountid, long calentryid, long entryid, long period,
                long materialId, boolean isbeforeperiod, BigDecimal weight, BigDecimal occupiedqty, Long groupno) {
            // Appends the new row directly to the record's entryentity collection; the caller then
            // sets its type.
            DynamicObject entry = this.obj.getDynamicObjectCollection("entryentity").addNew();
            entry.set("calentryid", calentryid);
            entry.set("costrecordentryid", entryid);
            entry.set("costaccount", costaccountid);
            entry.set("period", period);
            entry.set("isbeforeperiod", isbeforeperiod);
            entry.set("material", materialId);
            entry.set("weight", weight);
            entry.set("occupiedqty", occupiedqty);
            entry.set("groupno", groupno);
            return entry;
        }

        /**
         * description: 是否有效，即有源单和目标单分录。
         */
        private boolean isValid() {
            // A record needs at least one source and at least one target entry.
            if (this.srcBill.isEmpty() || this.targetBill.isEmpty()) {
                return false;
            }
            // For a book type without grouping, entries from two or more cost accounts make the
            // record invalid.
            if (!this.isingroup && this.costaccountIds.size() > 1) { // 账户类型不支持合计
                return false;
            }
            return true;
        }

    }


    /**
     * Whole 24-hour days between the two dates; the remainder is truncated, for example 30.5 days
     * give 30, and a start after now gives a negative value.
     */
    private static int getDateDiffDay(Date minPeriodStartDate, Date nowDate) {
        return (int) ((nowDate.getTime() - minPeriodStartDate.getTime()) / (1000 * 60 * 60 * 24));
    }

}
