/*
 * Builds an in-memory target data set for pricing rows that are given as parameters rather than
 * queried. The fixed columns come first, then extra fields from the divide basis and calculation
 * dimension settings. Each extra field becomes a long id column when the cost record sub-entity
 * metadata declares it as basedata, otherwise a text column. Row values are written in the same
 * order and converted by toLong, which turns basedata objects into their ids and nulls into 0.
 */
package kd.fi.cal.business.costprice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;

/**
 * 按传入的行参数构造取价目标数据集（与核算成本记录取价的目标数据集同列：selectFields("dest")）。
 * <p>每个参数 map 是一行：rowIndex 作为分录id，其余为核算组织、成本账簿、物料及各维度的值（基础资料为 id，批号为文本）；
 * 划分依据取自成本账簿，行参数不带核算维度、业务单据和记账日期，这几列为空。
 */
public class PriceDimensionHelperNew {

    /** 目标数据集中固定的维度列（其余划分依据、核算维度字段按配置追加） */
    private static final List<String> FIX_DIMS = Arrays.asList("calorg,costaccount,material,owner,storageorgunit,warehouse,location,lot,project,assist".split(","));

    /**
     * Keyed by row index, which becomes the entry id; each value maps field names to that row's
     * values.
     */
    private final Map<Object, Map<String, Object>> paramsMap;

    public PriceDimensionHelperNew(Map<Object, Map<String, Object>> paramsMap) {
        this.paramsMap = paramsMap;
    }

    /**
     * 待取价的分录id，即各行参数的 rowIndex
     */
    public Collection<Long> getEntryids() {
        // Keys that convert to the same long collapse into one, so the result can be smaller than
        // the map; a null key becomes 0.
        Set<Long> entryIds = new HashSet<>(16);
        for (Object rowIndex : paramsMap.keySet()) {
            entryIds.add(toLong(rowIndex));
        }
        return entryIds;
    }

    /**
     * 构造目标数据集：id,bizbillid,bookdate,entryid,calorg,costaccount,material,calrange,owner,storageorgunit,
     * warehouse,location,lot,project,assist,dividebasis,caldimension，再加配置的其余划分依据、核算维度字段。
     */
    public DataSet createDestDataSet() {
        // The extra dimensions are read once, so the header and every row use the same order.
        List<String> exDims = getExDims();
        MainEntityType costRecordType = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        List<Field> fields = new ArrayList<>(32);
        fields.add(new Field("id", DataType.LongType));
        fields.add(new Field("bizbillid", DataType.LongType));
        fields.add(new Field("bookdate", DataType.DateType));
        fields.add(new Field("entryid", DataType.LongType));
        for (String dim : new String[] {"calorg", "costaccount", "material", "calrange", "owner", "storageorgunit", "warehouse", "location"}) {
            fields.add(new Field(dim, DataType.LongType));
        }
        fields.add(new Field("lot", DataType.StringType));
        fields.add(new Field("project", DataType.LongType));
        fields.add(new Field("assist", DataType.LongType));
        fields.add(new Field("dividebasis", DataType.StringType));
        fields.add(new Field("caldimension", DataType.StringType));
        for (String dim : exDims) {
            IDataEntityProperty property = costRecordType.findProperty(dim);
            // A field missing from the metadata yields null, which is not a BasedataProp, so it
            // becomes a text column.
            fields.add(new Field(dim, property instanceof BasedataProp ? DataType.LongType : DataType.StringType));
        }

        Map<Long, String> divideBasisMap = getDivideBasisMap();
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
        for (Map.Entry<Object, Map<String, Object>> param : paramsMap.entrySet()) {
            Map<String, Object> row = param.getValue();
            Long costAccountId = toLong(row.get("costaccount"));
            List<Object> values = new ArrayList<>(fields.size());
            // id and bizbillid are 0 and bookdate is null, because parameter rows carry no stored
            // record, bill or date.
            values.add(0L);
            values.add(0L);
            values.add((Date) null);
            // The row index becomes the entry id through toLong, e.g. the key "12" gives 12L.
            values.add(toLong(param.getKey()));
            // A missing fixed dimension becomes 0 through toLong.
            for (String dim : new String[] {"calorg", "costaccount", "material", "calrange", "owner", "storageorgunit", "warehouse", "location"}) {
                values.add(toLong(row.get(dim)));
            }
            // Lot stays text: null stays null, and any other value is stored as its string form.
            values.add(row.get("lot") == null ? null : row.get("lot").toString());
            values.add(toLong(row.get("project")));
            values.add(toLong(row.get("assist")));
            // The divide basis comes from the row's cost account, and an account the query did not
            // return gives null; caldimension is always null here.
            values.add(divideBasisMap.get(costAccountId));
            values.add(null);
            for (int i = 0; i < exDims.size(); i++) {
                Object value = row.get(exDims.get(i));
                // fields.size() - exDims.size() + i is the index of the i-th extra column, because
                // extra columns come last: with 17 fixed columns and 2 extras, i=0 reads index 17.
                boolean isId = DataType.LongType.equals(fields.get(fields.size() - exDims.size() + i).getDataType());
                values.add(isId ? toLong(value) : (value == null ? null : value.toString()));
            }
            // The values must match the field order built above one for one.
            builder.append(values.toArray());
        }
        return builder.build();
    }

    /**
     * 配置的划分依据、核算维度中固定列以外的字段
     */
    private List<String> getExDims() {
        List<String> exDims = new ArrayList<>(8);
        // Both setting strings are joined and split on commas, and empty pieces, fixed dimensions
        // and repeats are dropped in first-seen order; e.g. "lot,grade" and "grade,color" give
        // [grade, color].
        for (String dim : (CommonSettingHelper.getDivideBasisStr() + "," + CommonSettingHelper.getCalDimensionStr()).split(",")) {
            if (!dim.isEmpty() && !FIX_DIMS.contains(dim) && !exDims.contains(dim)) {
                exDims.add(dim);
            }
        }
        return exDims;
    }

    /**
     * 成本账簿id -> 划分依据字段串
     */
    private Map<Long, String> getDivideBasisMap() {
        Set<Long> costAccountIds = new HashSet<>(16);
        for (Map<String, Object> row : paramsMap.values()) {
            costAccountIds.add(toLong(row.get("costaccount")));
        }
        Map<Long, String> divideBasisMap = new HashMap<>(16);
        // A single query covers every cost account in the parameters; rows without a cost account
        // contribute id 0.
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id,dividebasis.dividebasis",
                new QFilter("id", "in", costAccountIds).toArray())) {
            divideBasisMap.put(account.getLong("id"), account.getString("dividebasis.dividebasis"));
        }
        return divideBasisMap;
    }

    /**
     * 基础资料值为其 id，空值为 0
     */
    private static Long toLong(Object value) {
        // Null becomes 0, a basedata object is replaced by its primary key and converted again,
        // numbers are narrowed to long, and anything else is parsed from its string form, which
        // throws NumberFormatException for non-numeric text.
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
