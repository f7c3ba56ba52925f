/*
 * Reduces one group of outgoing difference rows, as grouped by the caller, and emits each row's
 * groupid as a single-column row. From the first row it builds a key from the allocation
 * dimensions' values, in the order given and joined with @. That key is added to the caller-owned
 * allGroupDims set only when every row in the group has a nonzero groupid.
 */
package kd.fi.cal.business.datacheck.funtion;

import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 差异分摊维度下的出库差异分录都在成组关系中（有组id）时，把维度 key（各维度值按分摊维度的顺序用 @ 连接）
 * 收集到 allGroupDims：整组关联的维度由组内单据平衡差异，不按分摊比例校验。每个输入行输出它的组id。
 */
public class DiffActCostIsAllGroupFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 1L;

    private final String[] dims;

    private final Set<String> allGroupDims;

    public DiffActCostIsAllGroupFunction(String diffAllocDims, RowMeta rowMeta, Set<String> allGroupDims) {
        this.dims = diffAllocDims.split(",");
        this.sourceRowMeta = rowMeta;
        this.allGroupDims = allGroupDims;
    }

    @Override
    public void reduce(Iterator<Row> rows, Collector collector) {
        String dimsKey = null;
        boolean allGroup = true;
        while (rows.hasNext()) {
            Row row = rows.next();
            if (dimsKey == null) {
                StringBuilder key = new StringBuilder();
                for (String field : dims) {
                    key.append(row.getString(field)).append("@");
                }
                // Drops the trailing @, so dims "a,b" with values 1 and 2 give "1@2@" and then
                // "1@2".
                dimsKey = key.substring(0, key.length() - 1);
            }
            Long groupId = row.getLong("groupid");
            // A null or zero groupid marks an ungrouped entry, and one such row keeps the whole
            // key out of allGroupDims.
            if (groupId == null || groupId == 0L) {
                allGroup = false;
            }
            collector.collect(new Object[]{groupId});
        }
        if (dimsKey != null && allGroup) {
            allGroupDims.add(dimsKey);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return new RowMeta(new Field[]{new Field("groupid", DataType.LongType)});
    }
}
