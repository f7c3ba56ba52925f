/*
 * Chooses between the group-record models from accounting database parameters, so callers get the
 * record entity and the entry-id field name without reading the parameter themselves.
 */
package kd.fi.cal.common.helper;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * 成组关系模型：业务成组模型、账簿级成组新模型（cal_account_grouprecord）或旧模型（cal_groupbillrecord）。
 * 由核算数据库参数决定。
 */
public class AcctGroupModelHelper {

    /**
     * 是否启用账簿级成组新模型
     */
    public static Boolean isNewGroupModel() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL);
    }

    /**
     * 是否启用业务成组模型
     */
    public static boolean isBizGroupModel() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BIZGROUP_MODEL).booleanValue();
    }

    /**
     * 当前模型的成组记录实体
     */
    public static String getGroupRecKey() {
        // The parameter is read again on each call. If it is missing, getBoolean yields false,
        // which selects the old model here and in getCalEntryIdKey, so the two keys always agree
        // with each other.
        return isNewGroupModel() ? "cal_account_grouprecord" : "cal_groupbillrecord";
    }

    /**
     * 成组记录分录上核算单分录id的字段
     */
    public static String getCalEntryIdKey() {
        return isNewGroupModel() ? "calentryid" : "billentryid";
    }
}
