/*
 * Holds one field of a rule mapping and derives its full query path from the entry path. Equality,
 * hashing and toString all use only that full path.
 */
package kd.fi.cal.business.process.inner;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 核算单生成规则中映射的一个字段：属性名、是否分录字段、所在分录的路径。
 * 全路径（totalkey）是查询业务单据时用的字段路径，例如 billentry.material。
 */
public class Field {

    private final String property;

    private final String totalkey;

    /**
     * @param property     字段名（可带点，例如 material.number）
     * @param isEntryField 是否分录（或子分录）上的字段
     * @param entryKey     分录路径，表头字段为 null
     * @param prop         字段的元数据
     */
    public Field(String property, boolean isEntryField, String entryKey, IDataEntityProperty prop) {
        this.property = property;
        // Example: property material with entry key billentry gives billentry.material. A header
        // field, or one with an empty or null entry key, keeps just material.
        this.totalkey = isEntryField && entryKey != null && !entryKey.isEmpty() ? entryKey + "." + property : property;
    }

    /**
     * @return 字段名，用于给单据或分录赋值
     */
    public String getProperty() {
        return property;
    }

    /**
     * @return 带分录路径的字段全路径
     */
    public String getTotalkey() {
        return totalkey;
    }

    @Override
    public boolean equals(Object obj) {
        // Two fields with the same path are equal even if they were built from different metadata.
        return obj instanceof Field && totalkey.equals(((Field) obj).totalkey);
    }

    @Override
    public int hashCode() {
        return totalkey.hashCode();
    }

    @Override
    public String toString() {
        return totalkey;
    }
}
