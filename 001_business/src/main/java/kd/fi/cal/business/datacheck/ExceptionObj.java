/*
 * Fixes the id and entity number at construction, while the description and extra info can be set
 * later. toString joins the entity number, id and description.
 */
package kd.fi.cal.business.datacheck;

/**
 * 数据检查发现的一条异常：异常数据的主键（0 表示不对应某一行数据）、所属实体、描述和附加信息（JSON）。
 */
public class ExceptionObj {

    private final Long id;
    private final String entityNumber;
    private String description;
    /**
     * Stays null unless setExtralInfo is called, because neither constructor sets it.
     */
    private String extralInfo;

    public ExceptionObj(Long id, String entityNumber) {
        this.id = id;
        this.entityNumber = entityNumber;
    }

    public ExceptionObj(Long id, String entityNumber, String description) {
        this(id, entityNumber);
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExtralInfo() {
        return extralInfo;
    }

    public void setExtralInfo(String extralInfo) {
        this.extralInfo = extralInfo;
    }

    @Override
    public String toString() {
        // Renders as entity#id: description, e.g. "bill#5: text"; a missing description or id
        // prints as "null".
        return entityNumber + "#" + id + ": " + description;
    }
}
