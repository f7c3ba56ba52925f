/*
 * Five difference types coded B to F, each with a default Chinese name and a resource key. There
 * is no code A and no lookup by code here.
 */
package kd.fi.cal.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成本调整单差异类型
 */
public enum CostAdjustBillDiffTypeEnum {

    ACT_COST("B", "实际成本", "CostAdjustBillDiffTypeEnum_0"),
    FEE_DIFF("C", "费用差异", "CostAdjustBillDiffTypeEnum_1"),
    STAND_CHANGE_DIFF("D", "标准成本变更差异", "CostAdjustBillDiffTypeEnum_2"),
    ORDER_DIFF("E", "订单价差", "CostAdjustBillDiffTypeEnum_3"),
    OTHER_DIFF("F", "其他差异", "CostAdjustBillDiffTypeEnum_4");

    private final String value;
    private final String desc;
    private final String resKey;

    CostAdjustBillDiffTypeEnum(String value, String desc, String resKey) {
        this.value = value;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * Loads the name on every call, with desc as the default text.
     */
    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "fi-cal-common", new Object[0]);
    }
}
