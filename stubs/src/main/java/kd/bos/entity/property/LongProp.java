// Stand-in of the host platform: a long field (also the id of entities and entries).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class LongProp extends FieldProp {
    public LongProp(String name) {
        super(name);
        defValue = 0L;
    }

    @Override
    public Object normalize(Object value) {
        return toLong(value);
    }

    @Override
    public String getSqlType() {
        return "BIGINT";
    }

    @Override
    public String getSqlDefault() {
        return "0";
    }

    static Long toLong(Object value) {
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String s = value.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }
}
