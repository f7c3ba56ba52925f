// Stand-in of the host platform: a date or date-time field.
package kd.bos.entity.property;

import java.sql.Timestamp;
import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp(String name) {
        super(name);
    }

    @Override
    public Object normalize(Object value) {
        if (value instanceof Date && value.getClass() != Date.class) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    @Override
    public String getSqlType() {
        return "TIMESTAMP";
    }

    @Override
    public String getSqlDefault() {
        return null;
    }

    @Override
    public Object toDbValue(Object value) {
        return value == null ? null : new Timestamp(((Date) value).getTime());
    }
}
