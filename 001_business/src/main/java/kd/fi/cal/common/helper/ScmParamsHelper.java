/*
 * Reads an on/off parameter of the inventory application without an organization and turns its
 * value into a boolean.
 */
package kd.fi.cal.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 供应链（库存）应用的参数。
 */
public class ScmParamsHelper {

    /**
     * 库存应用的应用id（与调用库存服务时的应用名相同），参数不分组织
     */
    private static final String INV_APP_ID = "im";
    private static final String ORG_VIEW_TYPE = "10";

    /**
     * 库存应用的开关参数是否开启，未设置时为否
     */
    public static boolean isEnable(String paramKey) {
        Object value = SystemParamServiceHelper.getAppParameter(INV_APP_ID, ORG_VIEW_TYPE, 0L, 0L, paramKey);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A Boolean value is returned as is; text counts as on when it is "true" in any case or
        // "1", and anything else, including null, is off.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
