// Stand-in of the host platform: the Boolean field type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {

    public BooleanType() {
        super("Boolean");
    }

    @Override
    public Object convert(Object v) {
        if (v instanceof String) {
            String s = ((String) v).trim();
            if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
                return Boolean.TRUE;
            }
            if ("0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) {
                return Boolean.FALSE;
            }
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v;
    }
}
