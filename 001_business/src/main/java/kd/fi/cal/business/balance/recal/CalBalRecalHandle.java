/*
 * Clears, zeroes and recalculates the period balance tables. Each public entry point first checks
 * the table codes through models and reports progress through a Progress object, which writes
 * percentages to CalBalReCalCache. Clearing and zeroing walk each table with a Scope filter.
 * Recalculation loops per cost account: runForAccount opens one transaction around a work lambda
 * that snapshots the rows, deletes them, reopens earlier rows and reposts through
 * BalanceCalculator. Bill-based recalculation groups the bills' entries by account and material,
 * reverses entries that no longer qualify and reposts the rest. A failing account is logged and
 * recorded on its task row, and the remaining accounts still run.
 */
package kd.fi.cal.business.balance.recal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntSupplier;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 期间余额表（旧余额 cal_balance 及其成本要素明细 cal_balance_detail，新余额 cal_bal）的清除、清零和重算。
 * <p>
 * 重算按成本账簿从起始期间起进行：先新增重算节点 cal_recal_point（创建时间为重算开始时间，状态未保存）并把范围内的余额行
 * 复制到快照表（余额表编码加 _sp），再删除起始期间及以后的余额行和余额更新流水、把之前的行的结束期间延到最后，
 * 然后由 {@link BalanceCalculator} 按已审核的核算成本记录（不含期初单据和不更新余额的业务类型）重新记账，
 * 旧余额还记更新成本的已审核成本调整单（与记账时一样，新余额不记成本调整单）。
 * 每个成本账簿在任务表 cal_recal_msg 中记一行（开始时间、状态 A 成功 / B 处理中 / C 失败），进度写入 {@link CalBalReCalCache}。
 */
public class CalBalRecalHandle {

    private static final Log logger = LogFactory.getLog(CalBalRecalHandle.class);

    static final String OLD_BAL = "cal_balance";

    static final String OLD_BAL_DETAIL = "cal_balance_detail";

    static final String NEW_BAL = "cal_bal";

    /** 快照表：余额表编码加此后缀 */
    static final String SNAP_SUFFIX = "_sp";

    /**
     * Task table: one row per cost account per run, with status starting at B and ending at A or
     * C.
     */
    static final String RECAL_MSG = "cal_recal_msg";

    /**
     * Recalculation point table; every snapshot copy stores its point id in pointid.
     */
    static final String RECAL_POINT = "cal_recal_point";

    /**
     * Balance update journal; reCal deletes the in-scope rows of the reposted entities here before
     * reposting.
     */
    private static final String JOURNAL = "cal_balance_updaterecord";

    private static final String COST_RECORD = "cal_costrecord";

    private static final String COST_ADJUST = "cal_costadjustbill";

    /**
     * Task status values written by newMsg, endMsg and fail.
     */
    private static final String STATUS_SUCCESS = "A";

    private static final String STATUS_RUNNING = "B";

    private static final String STATUS_FAIL = "C";

    /**
     * 清除余额表的全部行
     */
    public static void clearBals(String[] tbs) {
        // A null account list and period 0 add no account or period condition, and reopen returns
        // at once.
        clear(tbs, new Scope(null, 0, null, null));
    }

    /**
     * 清除成本账簿从期间起的余额行（期间为 0 时全部），之前的行的结束期间延到最后
     */
    public static void periodClearByBalFs(String[] tbs, List<Long> costAccountIds, int period) {
        // Period 0 adds no period condition, so the accounts' rows are deleted in every period and
        // no earlier row is reopened.
        clear(tbs, new Scope(costAccountIds, period, null, null));
    }

    /**
     * 余额表全部行的数量和金额清零
     */
    public static void set0(String[] tbs) {
        // Only decimal fields are reset; keys and dimension fields keep their values.
        zero(tbs, new Scope(null, 0, null, null));
    }

    /**
     * 成本账簿的余额行的数量和金额清零
     */
    public static void periodSet0ByBalFs(String[] tbs, List<Long> costAccountIds) {
        zero(tbs, new Scope(costAccountIds, 0, null, null));
    }

    /**
     * 重算启停控制中已启用的所有成本账簿，各从其启用期间起
     *
     * @param start 重算开始时间，记在任务和重算节点上
     */
    public static void periodReCal(Date start, String[] tbs) {
        // TreeMap orders the accounts by id, so they run and report progress in ascending id
        // order. An account listed under several current periods is stored once.
        Map<Long, Integer> accountPeriods = new TreeMap<>();
        for (Set<Long> costAccountIds : PeriodHelper.getCurrentPeriod2EnableCostAccountMap(null).values()) {
            for (Long costAccountId : costAccountIds) {
                DynamicObject startPeriod = PeriodHelper.getStartPeriod(costAccountId);
                // A missing start period gives 0, which Scope treats as all periods; otherwise
                // toPeriod encodes it, e.g. period 3 of year N becomes N*100+3.
                accountPeriods.put(costAccountId, startPeriod == null ? 0 : toPeriod(startPeriod));
            }
        }
        // Materials and lots are null, so every material and lot of each account is recalculated.
        reCal(start, ResManager.loadKDString("重算期间余额", "CalBalRecalHandle_0", "fi-cal-business"), tbs, accountPeriods, null, null,
                CalBalReCalCache.getBatchCount());
    }

    /**
     * 重算成本账簿从期间起的余额
     */
    public static void periodReCalByBalFs(Date start, String[] tbs, List<Long> costAccountIds, int period) {
        // Every listed account gets the same start period; duplicates collapse and the given order
        // is kept.
        Map<Long, Integer> accountPeriods = new LinkedHashMap<>(costAccountIds.size());
        for (Long costAccountId : costAccountIds) {
            accountPeriods.put(costAccountId, period);
        }
        reCal(start, ResManager.loadKDString("按成本账簿重算期间余额", "CalBalRecalHandle_1", "fi-cal-business"), tbs, accountPeriods, null, null,
                CalBalReCalCache.getBatchCount());
    }

    /**
     * 按单据重算：单据实体 bill（为空时为核算成本记录）中符合过滤条件的单据
     *
     * @see #reCalByBillIds(String, String[], Set)
     */
    public static void reCalByBillFs(Date start, String[] tbs, QFilter filter, String bill) {
        // Without a bill entity, the filter is applied to cost records, and reCalByBills then
        // matches the ids as cost record ids.
        String entity = bill == null ? COST_RECORD : bill;
        List<Object> billIds = QueryServiceHelper.queryPrimaryKeys(entity, filter == null ? null : filter.toArray(), null, -1);
        reCalByBills(start, ResManager.loadKDString("按单据条件重算余额", "CalBalRecalHandle_2", "fi-cal-business"), entity, tbs, billIds);
    }

    /**
     * 按单据id重算：单据为核算成本记录、成本调整单或业务单据（按核算成本记录的业务单据id）。
     * 单据的分录按当前金额记账（已记的只记差额），已不该记余额（未审核、期初单据、不更新余额的业务类型）的分录冲回已记的金额。
     */
    public static void reCalByBillIds(String bill, String[] tbs, Set<Object> billIds) {
        // The start time comes from nowToSecond, so the task and point rows get a time without
        // milliseconds.
        reCalByBills(nowToSecond(), ResManager.loadKDString("按单据重算余额", "CalBalRecalHandle_3", "fi-cal-business"), bill, tbs, billIds);
    }

    /**
     * 删除余额表的快照数据
     */
    public static void clearSnapData(String[] tbs) {
        // Called only to reject non-balance table codes; the returned model set is not needed
        // here.
        models(tbs);
        Progress progress = new Progress(ResManager.loadKDString("清除余额快照", "CalBalRecalHandle_4", "fi-cal-business"), tbs.length);
        for (String tb : tbs) {
            // A snapshot code never equals cal_balance, so deleteRows removes no details here; the
            // detail snapshot table is cleared by the next call.
            int count = deleteRows(tb + SNAP_SUFFIX, new QFilter[0], CalBalReCalCache.getBatchCount());
            if (OLD_BAL.equals(tb)) {
                // For the old balance, the reported count includes the detail snapshot rows.
                count += deleteRows(OLD_BAL_DETAIL + SNAP_SUFFIX, new QFilter[0], CalBalReCalCache.getBatchCount());
            }
            progress.step(tb + SNAP_SUFFIX + " " + count);
        }
        progress.finish();
    }

    /**
     * 切换余额模型
     *
     * @param isNew true 新余额模型，false 旧余额模型
     */
    public static void periodChangeEngine(boolean isNew) {
        logger.info("CalBalRecalHandle-切换余额模型，新余额：" + isNew);
        CalBalanceModelHelper.setNewBalance(isNew);
    }

    /**
     * 重新读取是否启用新余额模型
     */
    public static boolean reLoadPeriodBalFlag() {
        return CalBalanceModelHelper.isNewBalance();
    }

    // ------------------------------------------------------------------ 清除、清零

    private static void clear(String[] tbs, Scope scope) {
        // Throws before any deletion if a code is not a balance table.
        models(tbs);
        Progress progress = new Progress(ResManager.loadKDString("清除期间余额", "CalBalRecalHandle_5", "fi-cal-business"), tbs.length);
        for (String tb : tbs) {
            // With period > 0, only rows from that period on are deleted; rows that started
            // earlier but span the cut are kept for reopen.
            int count = deleteRows(tb, scope.filters("", true), CalBalReCalCache.getBatchCount());
            // Must follow the delete, because reopen extends the earlier rows that the delete left
            // in place.
            reopen(tb, scope);
            progress.step(tb + " " + count);
        }
        progress.finish();
    }

    private static void zero(String[] tbs, Scope scope) {
        models(tbs);
        int batchCount = CalBalReCalCache.getBatchCount();
        Progress progress = new Progress(ResManager.loadKDString("期间余额清零", "CalBalRecalHandle_6", "fi-cal-business"), tbs.length);
        for (String tb : tbs) {
            // Callers pass period 0, so the period condition is never added here.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(tb, scope.filters("", true), null, -1);
            for (List<Object> batch : Lists.partition(ids, batchCount)) {
                // Each batch is loaded, reset and saved as one unit.
                zeroRows(tb, batch);
                if (OLD_BAL.equals(tb)) {
                    // Details are picked by the balid values of the batch just zeroed, so each
                    // balance row and its details are reset together.
                    zeroRows(OLD_BAL_DETAIL, QueryServiceHelper.queryPrimaryKeys(OLD_BAL_DETAIL,
                            new QFilter("balid", "in", batch).toArray(), null, -1));
                }
            }
            // The reported count covers balance rows only, not details.
            progress.step(tb + " " + ids.size());
        }
        progress.finish();
    }

    private static void zeroRows(String entity, List<Object> ids) {
        // An empty batch has nothing to load or save, so the method returns before fetching
        // metadata.
        if (ids.isEmpty()) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] rows = BusinessDataServiceHelper.load(ids.toArray(), type);
        for (DynamicObject row : rows) {
            // Every DecimalProp of the entity is reset, whatever its name; other property types
            // keep their values.
            for (IDataEntityProperty prop : type.getProperties()) {
                if (prop instanceof DecimalProp) {
                    row.set(prop.getName(), BigDecimal.ZERO);
                }
            }
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * 删除行（旧余额连同其成本要素明细），返回删除的行数
     */
    private static int deleteRows(String entity, QFilter[] filters, int batchCount) {
        // All ids are fetched before any delete, so the batches stay fixed. The returned count
        // covers balance rows only, not details.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (List<Object> batch : Lists.partition(ids, batchCount)) {
            if (OLD_BAL.equals(entity)) {
                // A batch's details are deleted before the balance rows they reference through
                // balid.
                DeleteServiceHelper.delete(OLD_BAL_DETAIL, new QFilter("balid", "in", batch).toArray());
            }
            DeleteServiceHelper.delete(type, batch.toArray());
        }
        return ids.size();
    }

    /**
     * 删除起始期间及以后的行后，同维度之前的最后一行（结束期间不早于起始期间）的结束期间延到最后
     */
    private static void reopen(String tb, Scope scope) {
        // With period 0 everything in scope was deleted, so there is no earlier row to extend.
        if (scope.period <= 0) {
            return;
        }
        // The period condition is left out and replaced by the two conditions below. Together they
        // select rows that started before the cut and still reached into it.
        List<QFilter> filters = Lists.newArrayList(scope.filters("", false));
        filters.add(new QFilter("period", "<", scope.period));
        // E.g. with the cut at P, a row starting before P with an end period at or after P
        // matches, and its end period becomes END_PERIOD because the later rows are gone.
        filters.add(new QFilter("endperiod", ">=", scope.period));
        DynamicObject[] rows = BusinessDataServiceHelper.load(tb, "id,endperiod", filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            row.set("endperiod", BalanceCalculator.END_PERIOD);
        }
        // The save is skipped when no row needs reopening.
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }

    // ------------------------------------------------------------------ 重算

    /**
     * 每个成本账簿从其起始期间起重算（见类说明），一个账簿一个事务
     *
     * @param accountPeriods 成本账簿 -> 起始期间（年*100+期间号，0 为全部期间）
     * @param materialIds    只重算这些物料，null 为不限
     * @param lots           只重算这些批号，null 或空为不限
     */
    static void reCal(Date start, String opName, String[] tbs, Map<Long, Integer> accountPeriods,
                      Collection<Long> materialIds, Collection<String> lots, int batchCount) {
        // An unknown table code aborts the whole run before any account is touched. The model set
        // also decides below whether adjustment bills are reposted.
        Set<Boolean> models = models(tbs);
        Progress progress = new Progress(opName, accountPeriods.size());
        for (Map.Entry<Long, Integer> account : accountPeriods.entrySet()) {
            // Each account gets a singleton scope, whose start period drives the snapshot, the
            // deletion, the journal cleanup and the repost.
            Scope scope = new Scope(Collections.singleton(account.getKey()), account.getValue(), materialIds, lots);
            // The lambda runs inside the transaction opened by runForAccount, which marks it for
            // rollback when the lambda throws. Its snapshot, deletes and reposts therefore share
            // one outcome.
            runForAccount(start, opName, tbs, account.getKey(), scope.period, progress, () -> {
                for (String tb : tbs) {
                    // The snapshot must come first, because the delete on the next line removes
                    // the rows it copies.
                    snapshot(start, tb, scope, batchCount);
                    deleteRows(tb, scope.filters("", true), batchCount);
                    reopen(tb, scope);
                }
                // Only journal rows of the entities reposted below are removed: cost records, plus
                // adjustment bills when cal_balance is in the run.
                List<QFilter> journalFilters = Lists.newArrayList(scope.filters("", true));
                journalFilters.add(new QFilter("entity", "in", models.contains(Boolean.FALSE)
                        ? new String[]{COST_RECORD, COST_ADJUST} : new String[]{COST_RECORD}));
                DeleteServiceHelper.delete(JOURNAL, journalFilters.toArray(new QFilter[0]));

                // LinkedHashSet keeps the query's entry-id order, so the batches are reposted in
                // ascending entry order.
                Set<Long> recordEntryIds = new LinkedHashSet<>(16);
                Set<Long> ineligible = new HashSet<>(16);
                // The entry. prefix puts the material and lot conditions on cost record entries.
                // No period condition is added here; rePost receives the start period instead.
                loadCostRecordEntries(scope.filters("entry.", false), recordEntryIds, ineligible);
                int count = rePost(models, COST_RECORD, recordEntryIds, scope.period, batchCount);
                // Adjustment bills feed only the old balance, so they are reposted only when
                // cal_balance is in the run, and only to that model.
                if (models.contains(Boolean.FALSE)) {
                    Set<Long> adjustEntryIds = new LinkedHashSet<>(16);
                    loadCostAdjustEntries(scope.filters("entryentity.", false), adjustEntryIds, ineligible);
                    count += rePost(Collections.singleton(Boolean.FALSE), COST_ADJUST, adjustEntryIds, scope.period, batchCount);
                }
                // Number of entries handed to rePost; it is written to the task row and the
                // progress text.
                return count;
            });
        }
        progress.finish();
    }

    /**
     * 按单据重算，见 {@link #reCalByBillIds(String, String[], Set)}；每个成本账簿记一行任务，重算前记快照
     */
    private static void reCalByBills(Date start, String opName, String bill, String[] tbs, Collection<Object> billIds) {
        Set<Boolean> models = models(tbs);
        boolean adjust = COST_ADJUST.equals(bill);
        String entity = adjust ? COST_ADJUST : COST_RECORD;
        String entryKey = adjust ? "entryentity." : "entry.";
        // Cost record and adjustment ids are matched on id; any other bill entity is matched
        // through the cost records' bizbillid.
        QFilter filter = new QFilter(adjust || COST_RECORD.equals(bill) ? "id" : "bizbillid", "in", billIds);
        // 与记账时一样：成本调整单只记旧余额
        Set<Boolean> entityModels = new LinkedHashSet<>(models);
        // If tbs holds only cal_bal, an adjustment run is left with no model: nothing is
        // snapshotted, and reverse and rePost receive an empty model set.
        if (adjust) {
            entityModels.remove(Boolean.TRUE);
        }
        // 成本账簿 -> 物料
        Map<Long, Set<Long>> materialsByAccount = new TreeMap<>();
        // Each query row is one entry. Its header cost account and entry material are collected,
        // so each account's snapshot covers only the materials the bills touch.
        for (DynamicObject row : QueryServiceHelper.query(entity, "costaccount," + entryKey + "material as material", filter.toArray())) {
            materialsByAccount.computeIfAbsent(row.getLong("costaccount"), k -> new HashSet<>(16)).add(row.getLong("material"));
        }
        int batchCount = CalBalReCalCache.getBatchCount();
        BalanceCalculator calculator = new BalanceCalculator();
        // Progress counts cost accounts, not bills.
        Progress progress = new Progress(opName, materialsByAccount.size());
        for (Map.Entry<Long, Set<Long>> account : materialsByAccount.entrySet()) {
            Long costAccountId = account.getKey();
            // Period 0: the snapshot covers every period of these materials, and rePost receives 0
            // as its start period.
            Scope scope = new Scope(Collections.singleton(costAccountId), 0, account.getValue(), null);
            runForAccount(start, opName, tbs, costAccountId, 0, progress, () -> {
                Set<Long> eligible = new LinkedHashSet<>(16);
                Set<Long> ineligible = new LinkedHashSet<>(16);
                // The extra condition limits the bills to this account, so entries of other
                // accounts are handled in their own transactions.
                QFilter[] filters = new QFilter[]{filter, new QFilter("costaccount", "=", costAccountId)};
                if (adjust) {
                    loadCostAdjustEntries(filters, eligible, ineligible);
                } else {
                    loadCostRecordEntries(filters, eligible, ineligible);
                }
                for (String tb : tbs) {
                    // Maps each table to its model flag (cal_bal is true), so only the tables this
                    // bill type posts to are snapshotted.
                    if (entityModels.contains(Boolean.valueOf(NEW_BAL.equals(tb)))) {
                        snapshot(start, tb, scope, batchCount);
                    }
                }
                // Ineligible entries are reversed first, so their earlier amounts leave the
                // balance before the eligible entries are reposted.
                for (List<Long> batch : Lists.partition(new ArrayList<>(ineligible), batchCount)) {
                    calculator.reverse(entityModels, entity, new HashSet<>(batch));
                }
                return rePost(entityModels, entity, eligible, 0, batchCount);
            });
        }
        progress.finish();
    }

    /**
     * 一个成本账簿的重算：记一行任务，在一个事务中做 work（返回记账的分录数），成功或失败记入任务和进度
     */
    private static void runForAccount(Date start, String opName, String[] tbs, Long costAccountId, int period,
                                      Progress progress, IntSupplier work) {
        // The task row is saved with status B before the transaction opens.
        DynamicObject msg = newMsg(start, opName, tbs, costAccountId, period);
        int count;
        try (TXHandle tx = TX.required()) {
            try {
                // On failure the transaction is marked for rollback and the exception is rethrown;
                // the outer catch also receives exceptions raised when the transaction closes.
                count = work.getAsInt();
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        } catch (RuntimeException e) {
            // The failure is recorded and the method returns normally, so the caller's loop goes
            // on with the next account.
            fail(msg, progress, e);
            return;
        }
        // Reached only when both the work and the closing of the transaction succeeded.
        endMsg(msg, STATUS_SUCCESS, String.format(ResManager.loadKDString("重新记账分录 %1$s 条", "CalBalRecalHandle_7", "fi-cal-business"), count));
        progress.step(costAccountId + " " + count);
    }

    /**
     * 核算成本记录的分录：已审核、非期初单据、业务类型更新余额的放入 eligible，其它放入 ineligible
     */
    private static void loadCostRecordEntries(QFilter[] filters, Set<Long> eligible, Set<Long> ineligible) {
        // The business types that don't update the balance are loaded once per call.
        Set<Long> notUpdBalBizTypes = CommonSettingHelper.getNotUpdBalBizType();
        // Ordered by entry id. The header fields repeat on every entry row, so all entries of one
        // record land in the same set.
        for (DynamicObject row : QueryServiceHelper.query(COST_RECORD, "entry.id as entryid,billstatus,isinitbill,biztype", filters, "entry.id")) {
            // Billstatus C means audited. E.g. an audited opening bill, or a record whose business
            // type is in the no-update set, goes to ineligible.
            boolean isEligible = "C".equals(row.getString("billstatus")) && !row.getBoolean("isinitbill")
                    && !notUpdBalBizTypes.contains(row.getLong("biztype"));
            (isEligible ? eligible : ineligible).add(row.getLong("entryid"));
        }
    }

    /**
     * 成本调整单的分录：已审核的放入 eligible，其它放入 ineligible（是否更新成本由记账时判断）
     */
    private static void loadCostAdjustEntries(QFilter[] filters, Set<Long> eligible, Set<Long> ineligible) {
        // Audit status is the only test applied here.
        for (DynamicObject row : QueryServiceHelper.query(COST_ADJUST, "entryentity.id as entryid,billstatus", filters, "entryentity.id")) {
            ("C".equals(row.getString("billstatus")) ? eligible : ineligible).add(row.getLong("entryid"));
        }
    }

    /**
     * 分批重新记账，返回分录数
     */
    private static int rePost(Collection<Boolean> models, String entity, Set<Long> entryIds, int fromPeriod, int batchCount) {
        // One calculator instance reposts every batch.
        BalanceCalculator calculator = new BalanceCalculator();
        for (List<Long> batch : Lists.partition(new ArrayList<>(entryIds), batchCount)) {
            calculator.rePost(models, entity, new HashSet<>(batch), fromPeriod);
        }
        // Counts every entry passed in, not batches; an empty set gives 0 and makes no repost
        // call.
        return entryIds.size();
    }

    // ------------------------------------------------------------------ 快照、任务

    /**
     * 重算前记下范围内的余额行：新增重算节点（创建时间为重算开始时间，状态 B 未保存），余额行（旧余额连同成本要素明细）复制到快照表
     */
    private static void snapshot(Date start, String tb, Scope scope, int batchCount) {
        // The point is saved first, so its generated id can be stamped on every snapshot row.
        DynamicObject point = BusinessDataServiceHelper.newDynamicObject(RECAL_POINT);
        point.set("createtime", start);
        point.set("status", "B");
        point.set("balentity", tb);
        // Only the scope's first account is recorded; reCal and reCalByBills always pass a single
        // account.
        point.set("costaccount", scope.costAccountIds == null ? null : scope.costAccountIds.iterator().next());
        point.set("period", scope.period);
        SaveServiceHelper.save(new DynamicObject[]{point});
        long pointId = point.getLong("id");

        MainEntityType type = EntityMetadataCache.getDataEntityType(tb);
        // Uses the same scope filter, period condition included, as the balance delete in reCal.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(tb, scope.filters("", true), null, -1);
        for (List<Object> batch : Lists.partition(ids, batchCount)) {
            copyToSnap(BusinessDataServiceHelper.load(batch.toArray(), type), tb + SNAP_SUFFIX, pointId, true);
            if (OLD_BAL.equals(tb)) {
                // Details are found by the balid values of the batch's balance rows and are copied
                // without srcid.
                List<Object> detailIds = QueryServiceHelper.queryPrimaryKeys(OLD_BAL_DETAIL, new QFilter("balid", "in", batch).toArray(), null, -1);
                copyToSnap(BusinessDataServiceHelper.load(detailIds.toArray(), EntityMetadataCache.getDataEntityType(OLD_BAL_DETAIL)),
                        OLD_BAL_DETAIL + SNAP_SUFFIX, pointId, false);
            }
        }
        // snapcount counts balance rows only; the second save updates the point that is already
        // stored.
        point.set("snapcount", ids.size());
        SaveServiceHelper.save(new DynamicObject[]{point});
    }

    private static void copyToSnap(DynamicObject[] rows, String snapEntity, long pointId, boolean withSrcId) {
        // An empty batch has nothing to save.
        if (rows.length == 0) {
            return;
        }
        DynamicObject[] snaps = new DynamicObject[rows.length];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject snap = BusinessDataServiceHelper.newDynamicObject(snapEntity);
            // Copies every property of the source type by name except id, so each snapshot row
            // gets a key of its own.
            for (IDataEntityProperty prop : rows[i].getDataEntityType().getProperties()) {
                String name = prop.getName();
                if (!"id".equals(name)) {
                    // 基础资料只复制id，不读取引用的资料
                    snap.set(name, prop instanceof BasedataProp ? rows[i].get(name + "_id") : rows[i].get(name));
                }
            }
            // pointid ties the copy to its recalculation point. srcid keeps the original balance
            // row id, which detail copies don't get.
            snap.set("pointid", pointId);
            if (withSrcId) {
                snap.set("srcid", rows[i].getPkValue());
            }
            snaps[i] = snap;
        }
        SaveServiceHelper.save(snaps);
    }

    private static DynamicObject newMsg(Date start, String opName, String[] tbs, Long costAccountId, int period) {
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject(RECAL_MSG);
        msg.set("start", start);
        msg.set("opname", opName);
        // The table codes are joined with commas, e.g. cal_balance,cal_bal for a run over both
        // models.
        msg.set("balentity", String.join(",", tbs));
        msg.set("costaccount", costAccountId);
        msg.set("period", period);
        msg.set("status", STATUS_RUNNING);
        SaveServiceHelper.save(new DynamicObject[]{msg});
        return msg;
    }

    /**
     * Updates the same task object with status and end time and saves it again, replacing status
     * B.
     */
    private static void endMsg(DynamicObject msg, String status, String message) {
        msg.set("status", status);
        msg.set("message", message);
        msg.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{msg});
    }

    private static void fail(DynamicObject msg, Progress progress, RuntimeException e) {
        logger.error("CalBalRecalHandle-重算失败，成本账簿：" + msg.getLong("costaccount_id"), e);
        // An exception without a message falls back to toString, so the task message is never
        // null.
        String error = e.getMessage() == null ? e.toString() : e.getMessage();
        endMsg(msg, STATUS_FAIL, error);
        // Progress.fail counts the failure and also advances the step, so the percentage keeps
        // moving.
        progress.fail(msg.getLong("costaccount_id") + " " + error);
    }

    // ------------------------------------------------------------------ 工具

    /**
     * 余额表对应的余额模型（false 旧余额，true 新余额），不是期间余额表时报错
     */
    static Set<Boolean> models(String[] tbs) {
        // The set follows the order in which each model first appears in tbs; repeats collapse,
        // and an empty array gives an empty set.
        Set<Boolean> models = new LinkedHashSet<>(2);
        for (String tb : tbs) {
            if (OLD_BAL.equals(tb)) {
                models.add(Boolean.FALSE);
            } else if (NEW_BAL.equals(tb)) {
                models.add(Boolean.TRUE);
            } else {
                String error = String.format(ResManager.loadKDString("不是期间余额表：%1$s", "CalBalRecalHandle_8", "fi-cal-business"), tb);
                // Progress is set to 100 with the error before the throw, so the progress display
                // ends on this message.
                CalBalReCalCache.setReCalPercent(100, error);
                throw new KDBizException(error);
            }
        }
        return models;
    }

    private static int toPeriod(DynamicObject period) {
        // E.g. period 12 of year N gives N*100+12. That stays below (N+1)*100+1 for period 1 of
        // the next year as long as period numbers are under 100, so integer order follows period
        // order.
        return period.getInt("periodyear") * 100 + period.getInt("periodnumber");
    }

    /**
     * 当前时间，精确到秒（与重算面板记下的开始时间一致）
     */
    static Date nowToSecond() {
        Calendar calendar = Calendar.getInstance();
        // Only the milliseconds are cleared; seconds and larger fields keep their values.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 清除、清零或重算的范围：成本账簿、起始期间、物料、批号（null 或空为不限）
     */
    static final class Scope {
        final Collection<Long> costAccountIds;
        /**
         * Encoded as year*100+period. A value of 0 or less adds no period condition and makes
         * reopen do nothing.
         */
        final int period;
        final Collection<Long> materialIds;
        final Collection<String> lots;

        Scope(Collection<Long> costAccountIds, int period, Collection<Long> materialIds, Collection<String> lots) {
            this.costAccountIds = costAccountIds;
            this.period = period;
            this.materialIds = materialIds;
            this.lots = lots;
        }

        /**
         * @param entryPrefix 物料、批号字段的前缀（余额表为空，单据为分录标识加点）
         * @param withPeriod  是否加上期间不早于起始期间
         */
        QFilter[] filters(String entryPrefix, boolean withPeriod) {
            List<QFilter> filters = new ArrayList<>(4);
            if (costAccountIds != null) {
                filters.add(new QFilter("costaccount", "in", costAccountIds));
            }
            // Balance deletes and snapshots pass withPeriod true; reopen and the entry queries
            // pass false.
            if (withPeriod && period > 0) {
                filters.add(new QFilter("period", ">=", period));
            }
            if (materialIds != null) {
                // E.g. the prefix entry. gives entry.material on cost record entries, while an
                // empty prefix targets the balance table's own material field.
                filters.add(new QFilter(entryPrefix + "material", "in", materialIds));
            }
            // Lots need a non-empty collection to add a condition; materials only need a non-null
            // one.
            if (lots != null && !lots.isEmpty()) {
                filters.add(new QFilter(entryPrefix + "lot", "in", lots));
            }
            return filters.toArray(new QFilter[0]);
        }
    }

    /**
     * 进度：按完成的工作单元计百分比，写入 {@link CalBalReCalCache}
     */
    static final class Progress {
        private final String opName;
        private final int total;
        /**
         * Counts every step, failures included, so done reaches total once every unit is handled.
         */
        private int done;
        /**
         * Number of failed steps, reported by finish.
         */
        private int failed;

        Progress(String opName, int total) {
            this.opName = opName;
            this.total = total;
            // Creating a Progress resets the displayed percentage to 0.
            CalBalReCalCache.setReCalPercent(0, "0%：" + opName);
        }

        void step(String text) {
            done++;
            // Integer division: e.g. 1 of 3 done shows 33, and a total of 0 shows 100.
            int percent = total == 0 ? 100 : done * 100 / total;
            CalBalReCalCache.setReCalPercent(percent, percent + "%：" + opName + " " + done + "/" + total + " " + text);
        }

        void fail(String text) {
            failed++;
            // The failure text goes through step, so done is incremented as well.
            step(ResManager.loadKDString("失败", "CalBalRecalHandle_9", "fi-cal-business") + " " + text);
        }

        void finish() {
            // Always shows 100, even when some steps failed, and reports the total and failed
            // counts.
            CalBalReCalCache.setReCalPercent(100, "100%：" + opName + " "
                    + String.format(ResManager.loadKDString("完成，共 %1$s 项，失败 %2$s 项", "CalBalRecalHandle_10", "fi-cal-business"), total, failed));
        }
    }
}
