/*
 * Switches the business group model on, then rebuilds cost-domain group relations and re-sorts
 * them, each step in its own new transaction. Throughout, bill sync is stopped for the accounting
 * orgs of enabled cost accounts. Any failure turns the model parameter back off and rethrows, and
 * sync is resumed afterwards whether the steps succeed or fail.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.business.calculate.billgroup.CostDomainGroupHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;

/**
 * 升级业务成组关系：启用业务成组模型，按业务成组记录重建成本域维度成组关系和排序结果。
 * 重建期间停止启用账簿所在核算组织的业务单据同步，结束后恢复。
 */
public class BizGroupRecordUpdateTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(BizGroupRecordUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Collects the accounting orgs of enabled cost accounts; the same set is used to stop and
        // later resume sync.
        Set<Long> calOrgIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "calorg",
                new QFilter("enable", "=", "1").toArray())) {
            calOrgIds.add(row.getLong("calorg"));
        }
        StopSyncSettingModifyHelper stopSyncHelper = new StopSyncSettingModifyHelper();
        log.info("升级业务成组关系-开始");
        // The model flag is set before the rebuild runs and is reset to false in the catch below.
        CalDbParamServiceHelper.updateParam(CalDbParamConstant.BIZGROUP_MODEL, "true", null);
        stopSyncHelper.modifySetting(calOrgIds, null, null, null, null, null, true, TimeServiceHelper.now());
        try {
            try (TXHandle handle = TX.requiresNew()) {
                new CostDomainGroupHelper().rebuildCostDomainGroup();
            }
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    new AutoSortServic().sort();
                } catch (Throwable e) {
                    // Marks the sort transaction for rollback before the error reaches the outer
                    // catch.
                    handle.markRollback();
                    throw e;
                }
            }
            log.info("升级业务成组关系-完成");
        } catch (Throwable e) {
            CalDbParamServiceHelper.updateParam(CalDbParamConstant.BIZGROUP_MODEL, "false", null);
            throw e;
        } finally {
            // Runs on success and failure alike to resume sync for the same orgs.
            stopSyncHelper.modifySetting(calOrgIds, null, null, null, null, null, false, TimeServiceHelper.now());
        }
    }
}
