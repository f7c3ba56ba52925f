/*
 * Two bill calculation results with letter codes: SUCESS is A and ERROR is B.
 */
package kd.fi.cal.common.enums;

/**
 * 单据计算状态
 */
public enum CalStatusEnum {

    SUCESS("A"),
    ERROR("B");

    private final String value;

    CalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
