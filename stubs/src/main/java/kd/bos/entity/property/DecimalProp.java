// Stand-in of the host platform: a decimal field (quantity, amount, price).
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name) {
        super(name);
        defValue = BigDecimal.ZERO;
    }

    @Override
    public Object normalize(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        if (value instanceof Number || value instanceof String) {
            String s = value.toString().trim();
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        }
        throw new IllegalArgumentException(name + " takes a number, not " + value);
    }

    @Override
    public String getSqlType() {
        return "DECIMAL(38,10)";
    }

    @Override
    public String getSqlDefault() {
        return "0";
    }

    @Override
    public Object fromDbValue(Object value) {
        // Columns hold 10 decimals; the object holds the value without trailing zeros.
        BigDecimal d = (BigDecimal) normalize(value);
        if (d == null || d.signum() == 0) {
            return d == null ? null : BigDecimal.ZERO;
        }
        d = d.stripTrailingZeros();
        return d.scale() < 0 ? d.setScale(0) : d;
    }
}
