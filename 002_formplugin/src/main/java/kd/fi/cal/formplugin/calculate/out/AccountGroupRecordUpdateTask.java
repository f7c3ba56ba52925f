/*
 * Background job that moves cost accounting to the new grouping model. It sets the new-model
 * parameter to true, then refreshes and upgrades account-level group records. With business bill
 * sync stopped for every calculation organization of an enabled cost account, it rebuilds
 * cost-domain groups and the automatic sort results, logging each step's duration in seconds. On
 * any runtime exception or error the parameter is reset to false and the failure is rethrown. In
 * the finally block sync is switched back on in every case.
 */
package kd.fi.cal.formplugin.calculate.out;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.business.calculate.billgroup.AccGroupUpdateHelper;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.business.calculate.billgroup.CostAccountGroupRecordHelper;
import kd.fi.cal.business.calculate.billgroup.CostDomainGroupHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;

/**
 * 升级成组关系
 */
public class AccountGroupRecordUpdateTask extends AbstractTask {

    private static Log log = LogFactory.getLog(AccountGroupRecordUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //所有核算组织
        Set<Long> calOrgIds = getAllCalOrgIds();
        try {
            log.info("升级成组关系-开始");
            Long starTime;
            Long allStarTime = System.currentTimeMillis();
            starTime = allStarTime;
            AcctGroupModelHelper.isNewGroupModel();

            // Set to true before any upgrade step runs; the catch block reverts it if a later step
            // fails.
            CalDbParamServiceHelper.updateParam(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL, "true", null);
            CostAccountGroupRecordHelper.refreshGroupRecordByTime();

            AccGroupUpdateHelper.updateCostAccountGroupRecord();
            long endTime = System.currentTimeMillis();
            log.info("升级成组关系-1.升级账簿级成组关系完成,用时:" + (endTime - starTime) / 1000 + "s");
            starTime = endTime;

            // Stops sync for the collected organizations before the rebuilds; the finally block
            // re-enables it even if this call or a rebuild throws.
            modifyStopSyncBizBill(calOrgIds, true);
            try (TXHandle handler = TX.requiresNew()){
                CostDomainGroupHelper costDomainGroupHelper = new CostDomainGroupHelper();
                costDomainGroupHelper.rebuildCostDomainGroup();
            }
            endTime = System.currentTimeMillis();
            log.info("升级成组关系-2.重建成本域成组关系完成,用时:" + (endTime - starTime) / 1000 + "s");
            starTime = endTime;

            // The sort runs in its own new transaction, separate from the cost-domain rebuild
            // above.
            try (TXHandle handler = TX.requiresNew()){
                AutoSortServic autoSortServic = new AutoSortServic();
                autoSortServic.sort();
            }
            endTime = System.currentTimeMillis();
            log.info("升级成组关系-3.重建智能排序结果完成,用时:" + (endTime - starTime) / 1000 + "s");

            endTime = System.currentTimeMillis();
            log.info("升级成组关系-4.修改启用新模型参数完成,用时:" + (endTime - starTime) / 1000 + "s");
            log.info("升级成组关系-完成,总用时:" + (endTime - allStarTime) / 1000 + "s");
        } catch (RuntimeException | Error e) {
            try {
                // Wrapped so a failure while reverting is only logged and the original exception
                // is still rethrown.
                CalDbParamServiceHelper.updateParam(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL, "false", null);
            } catch (Throwable ex) {
                log.error("升级成组关系-恢复新模型参数异常", ex);
            }
            throw e;
        } finally {
            try {
                //恢复同步设置
                modifyStopSyncBizBill(calOrgIds, false);
            } catch (Throwable e) {
                log.error("重建成本域维度成组关系启动服务异常", e);
            }
        }
    }

    /**
     * 停止或者开启同步数据
     */
    private void modifyStopSyncBizBill(Set<Long> calOrgIds, boolean disable) {
        StopSyncSettingModifyHelper helper = new StopSyncSettingModifyHelper();
        // Only the organization set, the stop flag and the current server time are supplied; all
        // other criteria are passed as null.
        helper.modifySetting(calOrgIds, null, null, null, null, null, disable, TimeServiceHelper.now());
    }

    /**
     * 获取所有启用的成本账簿的核算组织
     */
    private Set<Long> getAllCalOrgIds() {
        Set<Long> orgIds = new HashSet<>(16);
        QFilter filter = new QFilter("enable", "=", "1");
        // Uses try-with-resources so the DataSet is closed even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                "calorg", filter.toArray(), null)) {
            for (Row row : dataSet) {
                // Several cost accounts may share one calculation organization; the set keeps each
                // organization id once.
                orgIds.add(row.getLong("calorg"));
            }
        }
        return orgIds;
    }
}
