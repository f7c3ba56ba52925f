// Stand-in of the host platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.expr.Expr;

/** Values are read by field name (case-insensitive) and converted to the field's type. */
public class Row {

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return meta.value(values, meta.require(field));
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : (Long) DataType.LongType.convert(v);
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : (Integer) DataType.IntegerType.convert(v);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : (BigDecimal) DataType.BigDecimalType.convert(v);
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : Expr.text(v);
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : (Boolean) DataType.BooleanType.convert(v);
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        String[] names = meta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(names[i]).append('=').append(meta.value(values, i));
        }
        return sb.append('}').toString();
    }
}
