/*
 * Ways a cost adjustment bill is created, each with a code, a default Chinese name and a resource
 * key. getEnumDesc turns a code into its localized name in one step.
 */
package kd.fi.cal.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成本调整单生成方式
 */
public enum CostAdjustBilCreateTypeEnum {

    HAND("A", "手工新增", "CostAdjustBilCreateTypeEnum_0"),
    HAND_IMPORT("B", "手工引入", "CostAdjustBilCreateTypeEnum_1"),
    CAL_OUT_TAILING("C", "出库核算尾差", "CostAdjustBilCreateTypeEnum_2"),
    /**
     * C1 is a separate code, and matching compares whole strings, so C and C1 never match each
     * other.
     */
    STAND_CHANGE("C1", "标准成本变更", "CostAdjustBilCreateTypeEnum_3"),
    FEE_SHARE("D", "费用分摊", "CostAdjustBilCreateTypeEnum_4"),
    FEE_SHARE_RUSH_BACK("E", "费用分摊回冲", "CostAdjustBilCreateTypeEnum_5"),
    FEE_ESTIMATE("F", "费用预估", "CostAdjustBilCreateTypeEnum_6"),
    CAL_OUT_GROUP("G", "出库组团", "CostAdjustBilCreateTypeEnum_7"),
    DIFF_SHARE("W", "差异分摊", "CostAdjustBilCreateTypeEnum_8");

    private final String value;
    private final String desc;
    private final String resKey;

    CostAdjustBilCreateTypeEnum(String value, String desc, String resKey) {
        this.value = value;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "fi-cal-common", new Object[0]);
    }

    /**
     * 按生成方式的值取名称，没有对应的返回 null
     */
    public static String getEnumDesc(String value) {
        // This is a case-sensitive scan: null or an unknown code gives null, and a match loads the
        // name afresh.
        for (CostAdjustBilCreateTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.getDesc();
            }
        }
        return null;
    }
}
