// Stand-in of the host platform: a check box field (column '1'/'0').
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name) {
        super(name);
        defValue = Boolean.FALSE;
    }

    @Override
    public Object normalize(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String getSqlType() {
        return "CHAR(1)";
    }

    @Override
    public String getSqlDefault() {
        return "'0'";
    }

    @Override
    public Object toDbValue(Object value) {
        return Boolean.TRUE.equals(normalize(value)) ? "1" : "0";
    }
}
