// Stand-in of the host platform: the BigDecimal field type.
package kd.bos.algo.datatype;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {

    public BigDecimalType() {
        super("BigDecimal");
    }

    @Override
    public Object convert(Object v) {
        if (v instanceof BigDecimal || v == null) {
            return v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && NumberText.is((String) v)) {
            return new BigDecimal(((String) v).trim());
        }
        return v;
    }
}
