/*
 * Seven valuation methods, each with a one-letter code from A to G, a default Chinese name and a
 * resource key in fi-cal-common for the localized name.
 */
package kd.fi.cal.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计价方法
 */
public enum AccountTypeEnum {

    ADD_AVERAGE("A", "月加权平均法", "AccountTypeEnum_0"),
    MOVE_ADD_AVERAGE("B", "移动加权平均法", "AccountTypeEnum_1"),
    FIN_FOUT("C", "先进先出法", "AccountTypeEnum_2"),
    STANDARDCOST("D", "标准成本法", "AccountTypeEnum_3"),
    SPECIAL_ACCT("E", "个别计价法", "AccountTypeEnum_4"),
    FIN_FOUT_PERIOD("F", "期间先进先出法", "AccountTypeEnum_5"),
    MOVE_WEIGHTED_AVERAGE("G", "期间移动加权平均法", "AccountTypeEnum_6");

    private final String value;
    private final String desc;
    private final String resKey;

    AccountTypeEnum(String value, String desc, String resKey) {
        this.value = value;
        this.desc = desc;
        this.resKey = resKey;
    }

    /**
     * Returns only the code; this enum has no lookup from a code back to a constant.
     */
    public String getValue() {
        return value;
    }

    /**
     * 每次调用按当前语言取名称
     */
    public String getDesEveryTime() {
        return ResManager.loadKDString(desc, resKey, "fi-cal-common", new Object[0]);
    }
}
