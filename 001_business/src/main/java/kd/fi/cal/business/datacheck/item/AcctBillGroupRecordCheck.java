/*
 * Data check and repair item for account-level bill group records, active only when the old group
 * model is in use. Collecting runs under a cluster-wide lock. It first repairs group records for
 * enabled cost accounts, then counts group bill entries that still lack an account group record.
 * It reports that count, plus any cost accounts with no current period, as exception objects. The
 * repair entry point ignores the reported list and refreshes group records in a new transaction.
 */
package kd.fi.cal.business.datacheck.item;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.billgroup.CostAccountGroupRecordHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 修复并重算组账表
 */
public class AcctBillGroupRecordCheck implements IDataRepair, IDataCheck {


    /**
     * A single fixed key, so at most one collection of this check holds the lock at a time.
     */
    private static final String DLOCK_KEY = "cal_CheckAcctBillGrouploc#";

    /**
     * 修复数据
     */
    @Override
    public void dealExceptionObj(List<ExceptionObj> exceptionList) {
        // The refresh runs in its own new transaction, separate from any transaction the caller
        // has open.
        try (TXHandle h = TX.requiresNew()) {
            CostAccountGroupRecordHelper.refreshGroupRecordByTime();
        }
    }

    /**
     * 采集异常对象
     *
     * @param paramList 参数
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
        // Results from all params are merged, and exceptions whose description was already seen
        // are dropped, keeping the first. A param whose collection returns null contributes
        // nothing.
        List<ExceptionObj> finalExceptionList = new ArrayList<>(16);

        if (AcctGroupModelHelper.isNewGroupModel()) {
            return finalExceptionList;
        }

        for (DataCheckParam param : paramList) {
            List<ExceptionObj> exceptionObjList = new ArrayList<>(16);
            List<ExceptionObj> exceptionObj = collectExceptionObj(param);
            if (exceptionObj != null && !exceptionObj.isEmpty()) {
                exceptionObjList.addAll(exceptionObj);
            }
            Set<String> descSet = new HashSet<>(16);
            for (ExceptionObj obj : exceptionObjList) {
                String desc = obj.getDescription();
                if (descSet.contains(desc)) {
                    continue;
                }
                descSet.add(desc);
                finalExceptionList.add(obj);
            }
        }
        return finalExceptionList;
    }

    /**
     * Returns null when the new group model is active or when another run holds the lock.
     * Otherwise it returns null or a list of at most two exceptions, or one exception built from a
     * caught error.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        DLock lock = null;
        List<ExceptionObj> exceptions = null;
        if (AcctGroupModelHelper.isNewGroupModel()) {
            return exceptions;
        }
        try {
            lock = DLock.create(DLOCK_KEY);
            if (!lock.tryLock()) {
                return exceptions;
            }
            // The repair runs before the check query, so the count below reflects what the repair
            // could not fix.
            repairGroupRecord(param.getCostAccount());
            Map<Long, String> costAccoutNameMap = new HashMap<>(16);
            Set<Long> costAccountIds = param.getCostAccount();
            Set<Long> calorgIds = param.getCalorg();
            QFilter filter = new QFilter("enable", "=", "1");
            if (costAccountIds != null && !costAccountIds.isEmpty()) {
                filter.and("id", QCP.in, costAccountIds);
            }
            if (calorgIds != null && calorgIds.size() > 0) {
                filter.and("calorg", QCP.in, calorgIds);
            }
            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,number", filter.toArray());
            costAccountIds = new HashSet<>(costAccounts.size());
            for (DynamicObject costaccount : costAccounts) {
                costAccountIds.add(costaccount.getLong("id"));
                costAccoutNameMap.put(costaccount.getLong("id"), costaccount.getString("number"));
            }
            // Builds a comma-joined list of the numeric account ids, which is spliced into the SQL
            // IN clause.
            StringBuilder strCostAccountIds = new StringBuilder();
            int mark = 1;
            for (Long costAccountId : costAccountIds) {
                if (mark == 1) {
                    strCostAccountIds.append(costAccountId);
                } else {
                    strCostAccountIds.append(",").append(costAccountId);
                }
                mark++;
            }
            // Both bounds start at the current time, so the range is at least [min(now, earliest
            // begin), max(now, latest end)]. Accounts without a current period are listed as not
            // initialized and do not widen the range.
            Date beginDate = new Date();
            Date endDate = new Date();
            Object[] dates = new Object[2];
            Set<String> notInitCostAccounts = new HashSet<>(16);
            for (Long costAccountId : costAccountIds) {
                DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
                if (period == null) {
                    notInitCostAccounts.add(costAccoutNameMap.get(costAccountId));
                    continue;
                }
                if (period.getDate("begindate").before(beginDate)) {
                    beginDate = period.getDate("begindate");
                }
                if (period.getDate("enddate").after(endDate)) {
                    endDate = period.getDate("enddate");
                }
            }
            dates[0] = beginDate;
            dates[1] = endDate;
            int errorCount = 0;
            // Counts group bill entries with no matching account group record, a booking date in
            // [beginDate, endDate), a cost record in status "C", and a cost account in the
            // selected list.
            String checkSql = "select count(1) as fcount from t_cal_groupbillrecord g inner join t_cal_grouprecordentry ge on g.fid = ge.fid left join t_cal_accountgrouprecord ag "
                    + " on ag.fbizgrouprecordid = g.fid left join t_cal_calcostrecord cr on ge.fbillid = cr.fcalbillid where ag.fid is null and ge.fbookdate >= ? and ge.fbookdate < ? and cr.fbillstatus = 'C' and cr.fcostaccountid in (" + strCostAccountIds
                    + ")";
            try (DataSet errorData = DB.queryDataSet("", CommonUtils.getCalDBRouteKey(), checkSql, dates)) {
                if (!errorData.isEmpty()) {
                    // The count query yields one row, and its fcount becomes errorCount.
                    for (Row row : errorData) {
                        errorCount = row.getInteger("fcount");
                    }
                }
            }
            if (errorCount != 0) {
                String errorMsg = String.format(ResManager.loadKDString("存在%1$s条账簿级成组关系有问题，请联系研发人员进行修复。", "AcctBillGroupRecordCheck_3", "fi-cal-business", new Object[0]), errorCount);
                ExceptionObj exception = new ExceptionObj(0L, "cal_account_grouprecord");
                exception.setDescription(errorMsg);
                exceptions = new ArrayList<>(2);
                exceptions.add(exception);
            }
            if (!notInitCostAccounts.isEmpty()) {
                if (exceptions == null) {
                    exceptions = new ArrayList<>(2);
                }
                String errorMsg = ResManager.loadKDString("成本账簿：【{0}】未结束初始化。", "AcctBillGroupRecordCheck_1", "fi-cal-business", new Object[0]);
                // The names are joined with "】,【" so that, inside the template's brackets, names A
                // and B read 【A】,【B】. Their order follows the HashSet.
                errorMsg = MessageFormat.format(errorMsg, String.join("】,【", notInitCostAccounts));
                ExceptionObj exception = new ExceptionObj(0L, "cal_account_grouprecord");
                exception.setDescription(errorMsg);
                exceptions.add(exception);
            }
        } catch (Throwable e) {
            String msg = CommonUtils.getLogMessage(e, 160);
            exceptions = new ArrayList<>(1);
            ExceptionObj exception = new ExceptionObj(0L, "cal_account_grouprecord");
            exception.setDescription(msg);
            exceptions.add(exception);
        } finally {
            // Closing in finally releases the lock on every path, including the early return after
            // a failed tryLock.
            if (lock != null) {
                lock.close();
            }
        }

        return exceptions;
    }

    /**
     * 组账关系数据修复
     */
    private void repairGroupRecord(Set<Long> costAccounts) {

        // Reads system-control entries whose cost account is enabled and whose entry is enabled,
        // optionally limited to the given accounts. Account ids and current period ids are
        // collected as strings.
        QFilter filter = new QFilter("entry.costaccount.enable", "=", "1");
        filter.and("entry.isenabled", "=", true);
        if (costAccounts != null && !costAccounts.isEmpty()) {
            filter.and("entry.costaccount.id", QCP.in, costAccounts);
        }
        Set<String> costAccountIds = new HashSet<>(16);
        Set<String> periodIdStr = new HashSet<>(16);
        Date mindate = null;
        Date maxdate = null;
        //所有已开启成本账簿最早和最新的期间
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity",
                "entry.costaccount,entry.currentperiod.enddate,entry.currentperiod.begindate,entry.currentperiod",
                filter.toArray(), null)) {
            for (Row row : ds) {
                costAccountIds.add(row.getString("entry.costaccount"));
                periodIdStr.add(row.getString("entry.currentperiod"));

                Date begindate = row.getDate("entry.currentperiod.begindate");
                Date enddate = row.getDate("entry.currentperiod.enddate");

                if (mindate == null || mindate.after(begindate)) {
                    mindate = begindate;
                }
                if (maxdate == null || maxdate.before(enddate)) {
                    maxdate = enddate;
                }
            }
        }

        //修复起点取最早时间
        mindate = new Date(0L);
        // Repairs and refreshes group records for the collected accounts and periods, from time 0
        // up to the latest current-period end date found. When no rows match, maxdate stays null.
        CostAccountGroupRecordHelper.repairAndRefreshGroupRecordByTime(costAccountIds, periodIdStr, mindate, maxdate);
    }

}
