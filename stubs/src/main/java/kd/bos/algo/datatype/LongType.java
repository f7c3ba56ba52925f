// Stand-in of the host platform: the Long field type.
package kd.bos.algo.datatype;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class LongType extends DataType {

    public LongType() {
        super("Long");
    }

    @Override
    public Object convert(Object v) {
        if (v instanceof Long || v == null) {
            return v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && NumberText.is((String) v)) {
            return new BigDecimal(((String) v).trim()).longValue();
        }
        return v;
    }
}
