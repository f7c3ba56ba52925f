/*
 * Operation names of the calculation service. Values differ from constant names, such as UN_SUBMIT
 * with value UNSUBMIT, so resolve a name with getEnum, not valueOf.
 */
package kd.fi.cal.common.enums;

/**
 * 核算服务的操作名称（业务链 cal_actionchain、缓冲池、业务日志的 actionname）
 */
public enum ActionEnum {

    SUBMIT("SUBMIT"),
    UN_SUBMIT("UNSUBMIT"),
    AUDIT("AUDIT"),
    UN_AUDIT("UNAUDIT"),
    RESYNC("RESYNC"),
    PUR_WRITEOFF("PURWRITEOFF"),
    PUR_UN_WRITEOFF("PURUNWRITEOFF"),
    SALE_WRITEOFF("SALEWRITEOFF"),
    SALE_UN_WRITEOFF("SALEUNWRITEOFF"),
    MATERIALWRITEOFF("MATERIALWRITEOFF"),
    REESTIMATE("REESTIMATE"),
    COSTESTIMATECREATE("COSTESTIMATECREATE"),
    COSTESTIMATEDELETE("COSTESTIMATEDELETE");

    private final String value;

    ActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按操作名称取枚举，没有对应的返回 null
     */
    public static ActionEnum getEnum(String value) {
        // This is a case-sensitive linear scan, so a null or lower-case name such as audit gives
        // null.
        for (ActionEnum action : values()) {
            if (action.value.equals(value)) {
                return action;
            }
        }
        return null;
    }
}
