/*
 * Holds a single discharge mode, BILLCOMECLEAR, coded A.
 */
package kd.fi.cal.common.enums;

/**
 * 暂估冲回方式
 */
public enum DischargeTypeEnum {

    /** 单到冲回 */
    BILLCOMECLEAR("A");

    private final String value;

    DischargeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
