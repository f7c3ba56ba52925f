// Stand-in of the host platform: an integer field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class IntegerProp extends FieldProp {
    public IntegerProp(String name) {
        super(name);
        defValue = 0;
    }

    @Override
    public Object normalize(Object value) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
    }

    @Override
    public String getSqlType() {
        return "INT";
    }

    @Override
    public String getSqlDefault() {
        return "0";
    }
}
