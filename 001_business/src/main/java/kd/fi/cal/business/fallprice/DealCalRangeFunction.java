/*
 * Maps each row to a row with the same columns, rewriting division and calculation dimension
 * fields according to the row's range and dimension string. Field lists are parsed once in the
 * constructor, and the input's column names are stored in lower case, so every presence check
 * ignores case. The result RowMeta is built lazily and cached; setBakDivDimField clears the cache,
 * so the mode must be chosen before the meta is read. map lays out the source columns first and,
 * in backup mode, adds one extra column per division or dimension field in the same order as the
 * meta.
 */
package kd.fi.cal.business.fallprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.common.helper.StandardCostHelper;

/**
 * 按计算域整理数据行的划分依据和核算维度字段。
 * <ul>
 * <li>核算范围有范围分录的（不在空范围id中），该范围本身就是计算域，行上的划分依据字段置为空值；
 * 核算范围没有范围分录的，按划分依据字段的值区分计算域，保留原值；</li>
 * <li>核算维度只保留行上核算维度串（默认字段 caldimensionstr）中列出的维度，其余置为空值；没有该字段时全部保留；</li>
 * <li>例外字段（用户选作汇总维度的）保留原值。</li>
 * </ul>
 * 备份模式（setBakDivDimField(true)）下原字段不变，整理后的值写入新增的“字段名+bak”列（每个划分依据和核算维度各一列）；
 * 否则直接改写原字段。空值按字段类型取：数值为 0，文本为空串。
 */
public class DealCalRangeFunction extends MapFunction {

    private static final String BAK = "bak";

    private final Set<Long> emptyEntryRangeIds;

    private final Set<String> divFields;

    private final Set<String> calDimFields;

    /** 备份模式下新增列对应的字段：划分依据和核算维度 */
    private final Set<String> bakFields;

    private final RowMeta srcRowMeta;

    private final Set<String> srcFields;

    private boolean bakDivDimField;

    private String calDimensionStrKey = "caldimensionstr";

    private Set<String> exclusion = new HashSet<>(16);

    private RowMeta resultRowMeta;

    /**
     * @param emptyEntryRangeIds 没有范围分录的核算范围id
     * @param divStr             划分依据字段，逗号分隔
     * @param calDimStr          核算维度字段，逗号分隔
     * @param rowMeta            输入行的 RowMeta
     */
    public DealCalRangeFunction(Set<Long> emptyEntryRangeIds, String divStr, String calDimStr, RowMeta rowMeta) {
        // A null set counts as no empty ranges, so every row with a range id has its division
        // fields emptied unless they are excluded.
        this.emptyEntryRangeIds = emptyEntryRangeIds == null ? new HashSet<>(0) : emptyEntryRangeIds;
        this.divFields = StandardCostHelper.getCalDimensionSet(divStr);
        this.calDimFields = StandardCostHelper.getCalDimensionSet(calDimStr);
        // Division fields come first, and a field in both lists appears once, which fixes the
        // order of the backup columns.
        this.bakFields = new LinkedHashSet<>(divFields);
        bakFields.addAll(calDimFields);
        this.srcRowMeta = rowMeta;
        this.srcFields = new HashSet<>(16);
        for (String name : rowMeta.getFieldNames()) {
            srcFields.add(name.toLowerCase());
        }
    }

    /**
     * 是否把整理后的值写入“字段名+bak”新列
     */
    public void setBakDivDimField(boolean bakDivDimField) {
        this.bakDivDimField = bakDivDimField;
        this.resultRowMeta = null;
    }

    /**
     * 行上核算维度串的字段名
     */
    public void setCalDimensionStrKey(String calDimensionStrKey) {
        this.calDimensionStrKey = calDimensionStrKey;
    }

    /**
     * 保留原值的字段
     */
    public void setExclusion(Set<String> exclusion) {
        this.exclusion = exclusion == null ? new HashSet<>(0) : exclusion;
    }

    /**
     * @return 行上实际参与区分计算域的划分依据和核算维度字段（可修改的新集合）
     */
    public Set<String> getRealGroupCols() {
        Set<String> cols = new LinkedHashSet<>(16);
        for (String field : bakFields) {
            if (has(field)) {
                cols.add(field);
            }
        }
        return cols;
    }

    private boolean has(String field) {
        return srcFields.contains(field.toLowerCase());
    }

    @Override
    public RowMeta getResultRowMeta() {
        if (resultRowMeta == null) {
            String[] names = srcRowMeta.getFieldNames();
            List<Field> fields = new ArrayList<>(names.length + bakFields.size());
            for (String name : names) {
                fields.add(new Field(name, srcRowMeta.getField(name).getDataType()));
            }
            if (bakDivDimField) {
                for (String field : bakFields) {
                    // A field the input lacks gets a Long column, matching the 0L that emptyValue
                    // returns for it.
                    DataType type = has(field) ? srcRowMeta.getField(field).getDataType() : DataType.LongType;
                    fields.add(new Field(field + BAK, type));
                }
            }
            resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
        }
        return resultRowMeta;
    }

    @Override
    public Object[] map(Row row) {
        RowMeta meta = getResultRowMeta();
        String[] names = srcRowMeta.getFieldNames();
        Object[] values = new Object[meta.getFieldNames().length];
        for (int i = 0; i < names.length; i++) {
            values[i] = row.get(names[i]);
        }
        // 整理后的值：字段 -> 值
        Map<String, Object> dealt = new HashMap<>(16);
        Long calRange = has("calrange") ? row.getLong("calrange") : null;
        // Without a calrange column or value, the row is treated as an empty range and keeps its
        // division values.
        boolean isEmptyRange = calRange == null || emptyEntryRangeIds.contains(calRange);
        for (String field : divFields) {
            // For range 7, which has entries, a text division field becomes an empty string and a
            // numeric one becomes 0, unless the field is in exclusion.
            dealt.put(field, isEmptyRange || exclusion.contains(field) ? value(row, field) : emptyValue(field));
        }
        Set<String> rowCalDims = null;
        // Without the dimension string column, every calculation dimension is kept.
        if (has(calDimensionStrKey)) {
            rowCalDims = StandardCostHelper.getCalDimensionSet(row.getString(calDimensionStrKey));
        }
        for (String field : calDimFields) {
            // With dimensions project and lot and a row string listing only project, lot is
            // emptied.
            boolean keep = rowCalDims == null || rowCalDims.contains(field) || exclusion.contains(field);
            dealt.put(field, keep ? value(row, field) : emptyValue(field));
        }
        if (bakDivDimField) {
            int index = names.length;
            for (String field : bakFields) {
                // Relies on bakFields iterating in the same order as when the result meta was
                // built.
                values[index++] = dealt.get(field);
            }
        } else {
            for (int i = 0; i < names.length; i++) {
                for (Map.Entry<String, Object> item : dealt.entrySet()) {
                    // Names are matched ignoring case; computed values for fields the input lacks
                    // are not written anywhere.
                    if (item.getKey().equalsIgnoreCase(names[i])) {
                        values[i] = item.getValue();
                    }
                }
            }
        }
        return values;
    }

    private Object value(Row row, String field) {
        return has(field) ? row.get(field) : emptyValue(field);
    }

    private Object emptyValue(String field) {
        // A field the input lacks is always 0L.
        if (!has(field)) {
            return 0L;
        }
        Object type = srcRowMeta.getField(field).getDataType();
        if (type == DataType.StringType) {
            return "";
        }
        if (type == DataType.IntegerType) {
            return 0;
        }
        if (type == DataType.BigDecimalType) {
            return BigDecimal.ZERO;
        }
        if (type == DataType.BooleanType) {
            return Boolean.FALSE;
        }
        if (type == DataType.LongType) {
            return 0L;
        }
        // Other data types get null.
        return null;
    }
}
