// Stand-in of the host platform: the String field type.
package kd.bos.algo.datatype;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class StringType extends DataType {

    public StringType() {
        super("String");
    }

    @Override
    public Object convert(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        return v;
    }
}
