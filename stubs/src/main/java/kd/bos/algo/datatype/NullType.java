// Stand-in of the host platform: the type of a field that only holds nulls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class NullType extends DataType {

    public NullType() {
        super("Null");
    }

    @Override
    public Object convert(Object v) {
        return v;
    }
}
