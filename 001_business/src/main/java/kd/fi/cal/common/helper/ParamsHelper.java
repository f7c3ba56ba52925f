/*
 * Reads inventory calculation settings: an application parameter for a calculation organisation,
 * and the cost element flag on a cost account's calculation policy.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 存货核算的参数。
 */
public class ParamsHelper {

    /**
     * 存货核算应用的应用id与组织视图，与其他读取核算组织应用参数的地方相同
     */
    private static final String CAL_APP_ID = "/KIUHEXROK3D";
    private static final String ORG_VIEW_TYPE = "10";

    /**
     * 核算组织的存货核算应用参数，未设置时为 null
     */
    public static Object getAppParam(long calOrgId, String paramKey) {
        // The value is returned as a plain object, so the caller must cast it to the type the
        // parameter holds.
        return SystemParamServiceHelper.getAppParameter(CAL_APP_ID, ORG_VIEW_TYPE, calOrgId, 0L, paramKey);
    }

    /**
     * 成本账簿的核算策略是否按成本要素核算
     */
    public static boolean getCostElementByCostAccount(long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement",
                new QFilter("id", "=", costAccountId).toArray());
        // Returns false when the account does not exist or the flag is not true, so the caller
        // never has to handle null.
        return costAccount != null && Boolean.TRUE.equals(costAccount.getBoolean("calpolicy.calbycostelement"));
    }
}
