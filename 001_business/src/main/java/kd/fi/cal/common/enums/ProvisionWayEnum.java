/*
 * Three provision methods coded A, B and C: by material, material group or warehouse group.
 */
package kd.fi.cal.common.enums;

/**
 * 跌价准备计提方式
 */
public enum ProvisionWayEnum {

    MATERIAL("A"),
    MATERIALGROUP("B"),
    WAREHOUSEGROUP("C");

    private final String value;

    ProvisionWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
