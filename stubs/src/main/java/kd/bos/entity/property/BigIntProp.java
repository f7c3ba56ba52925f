// Stand-in of the host platform: a big integer field (a long in a BIGINT column).
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
    public BigIntProp(String name) {
        super(name);
        defValue = 0L;
    }

    @Override
    public Object normalize(Object value) {
        return LongProp.toLong(value);
    }

    @Override
    public String getSqlType() {
        return "BIGINT";
    }

    @Override
    public String getSqlDefault() {
        return "0";
    }
}
