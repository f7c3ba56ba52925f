// Stand-in of the host platform: a field stored in a column (the base of the *Prop field classes).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    protected Object defValue;

    public FieldProp(String name) {
        super(name);
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = normalize(defValue);
    }

    @Override
    public Object getDefaultValue() {
        return defValue;
    }

    /** SQL type of the column. */
    public String getSqlType() {
        return "VARCHAR";
    }

    /** SQL default of the column (null: none). */
    public String getSqlDefault() {
        return "''";
    }

    /** The value to write to the column. */
    public Object toDbValue(Object value) {
        return value;
    }

    /** The object value of a column value. */
    public Object fromDbValue(Object value) {
        return normalize(value);
    }
}
