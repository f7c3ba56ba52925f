/*
 * Reads and writes the new_balance parameter that selects the balance model; a missing parameter
 * reads as false, which is the old model.
 */
package kd.fi.cal.common.helper;

/**
 * 余额取数模型：新模型（cal_bal，余额框架更新）或旧模型（cal_balance）。由核算数据库参数决定。
 */
public class CalBalanceModelHelper {

    /** 新余额模型的参数名 */
    private static final String NEW_BALANCE = "new_balance";

    /**
     * 是否启用新余额模型
     */
    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean(NEW_BALANCE).booleanValue();
    }

    /**
     * 切换余额模型：true 启用新余额模型，false 用旧余额模型
     */
    public static void setNewBalance(boolean isNew) {
        // Stores "true" or "false", which getBoolean parses back, and creates the parameter if it
        // is absent.
        CalDbParamServiceHelper.updateParam(NEW_BALANCE, String.valueOf(isNew), "是否启用新余额模型");
    }
}
