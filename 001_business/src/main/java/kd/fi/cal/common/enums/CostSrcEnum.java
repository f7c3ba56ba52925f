/*
 * Holds one cost source code, D, for the EXPBILL source.
 */
package kd.fi.cal.common.enums;

/**
 * 成本记录分录的成本来源（fcostsrc）
 */
public enum CostSrcEnum {

    EXPBILL("D");

    private final String value;

    CostSrcEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
