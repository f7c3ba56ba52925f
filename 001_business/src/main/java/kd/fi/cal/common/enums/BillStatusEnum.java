/*
 * Two bill statuses with one-letter codes: SAVE is A and AUDIT is C, and no code B is defined
 * here.
 */
package kd.fi.cal.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    SAVE("A"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
