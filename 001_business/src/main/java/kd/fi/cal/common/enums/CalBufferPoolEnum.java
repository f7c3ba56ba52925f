/*
 * Four buffer-pool calculation states with codes 0 to 3: calculating, success, error and
 * cancelled.
 */
package kd.fi.cal.common.enums;

/**
 * 即时核算缓冲池的计算状态（fissucess）
 */
public enum CalBufferPoolEnum {

    CALING("0"),
    SUCESS("1"),
    ERROR("2"),
    CANCEL("3");

    private final String value;

    CalBufferPoolEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
