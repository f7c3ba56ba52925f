/*
 * A reduce step that passes every input row through with the same fields, blanking the fields
 * listed in that row's noupdatecalfields value.
 */
package kd.fi.cal.business.datacheck.funtion;

import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按分录的不更新核算维度（noupdatecalfields，逗号分隔的字段名）清空这些维度：
 * 这些维度不更新余额，清空后才能和余额、其它单据按维度汇总关联。基础资料清为 0，文本清为空串。
 * 输出行的字段与输入相同。
 */
public class DealAlgoNoUpdateCalFields extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 1L;

    public DealAlgoNoUpdateCalFields(RowMeta rowMeta) {
        // The source row meta serves both as the read layout and as the result layout.
        this.sourceRowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterator<Row> rows, Collector collector) {
        Field[] fields = sourceRowMeta.getFields();
        while (rows.hasNext()) {
            Row row = rows.next();
            Object[] values = new Object[fields.length];
            // Values are copied by field name in row meta order, so the collected array matches
            // getResultRowMeta.
            for (int i = 0; i < fields.length; i++) {
                values[i] = row.get(fields[i].getName());
            }
            String noUpdateCalFields = row.getString("noupdatecalfields");
            // A row with a null list passes unchanged; names are trimmed before matching, so "lot,
            // owner" blanks both, and names with no matching field are ignored.
            if (noUpdateCalFields != null) {
                for (String noUpdateField : noUpdateCalFields.split(",")) {
                    for (int i = 0; i < fields.length; i++) {
                        if (fields[i].getName().equals(noUpdateField.trim())) {
                            values[i] = getEmptyValue(fields[i].getDataType());
                        }
                    }
                }
            }
            collector.collect(values);
        }
    }

    /**
     * Types other than long, integer and string, such as decimals or dates, are blanked to null.
     */
    private Object getEmptyValue(DataType dataType) {
        if (dataType == DataType.LongType) {
            return 0L;
        }
        if (dataType == DataType.IntegerType) {
            return 0;
        }
        if (dataType == DataType.StringType) {
            return "";
        }
        return null;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
