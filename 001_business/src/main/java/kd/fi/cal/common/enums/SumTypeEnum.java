/*
 * Five summary methods coded A to E: by owner, storage org, warehouse, location, or HUAFENYIJU.
 */
package kd.fi.cal.common.enums;

/**
 * 汇总方式
 */
public enum SumTypeEnum {

    OWNER("A"),
    STORAGEORG("B"),
    WAREHOUSE("C"),
    LOCATION("D"),
    /** 按划分依据 */
    HUAFENYIJU("E");

    private final String value;

    SumTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
