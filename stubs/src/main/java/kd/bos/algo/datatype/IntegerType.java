// Stand-in of the host platform: the Integer field type.
package kd.bos.algo.datatype;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {

    public IntegerType() {
        super("Integer");
    }

    @Override
    public Object convert(Object v) {
        if (v instanceof Integer || v == null) {
            return v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String && NumberText.is((String) v)) {
            return new BigDecimal(((String) v).trim()).intValue();
        }
        return v;
    }
}
