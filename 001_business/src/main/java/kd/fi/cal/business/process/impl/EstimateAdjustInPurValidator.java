/*
 * Collects the record ids from a copy of the dataset and queries which of them are flagged as
 * split. It then filters out those whose write-off period is at or before the given period. If
 * nothing qualifies, the dataset passed in is returned as it is.
 */
package kd.fi.cal.business.process.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 暂估调整的采购入库：采购入库核算成本记录被核销拆分（暂估调整）后，原记录由拆出的 A/B 记录代替。
 * 查询某期间的核算成本记录时，去掉在该期间或以前已被拆分的原记录。
 */
public class EstimateAdjustInPurValidator {

    /**
     * @param dataSet   核算成本记录数据集，含成本记录id列 id
     * @param yearMonth 期间（年*100+期间号）
     * @return 去掉已拆分原记录后的数据集
     */
    public DataSet filterQueryData(DataSet dataSet, int yearMonth) {
        Set<Long> ids = new HashSet<>(16);
        // Iterates over a copy, so the original dataset can still be filtered and returned
        // afterwards.
        for (Row row : dataSet.copy()) {
            ids.add(row.getLong("id"));
        }
        if (ids.isEmpty()) {
            return dataSet;
        }
        QFilter filter = new QFilter("id", "in", ids);
        filter.and("issplit", "=", Boolean.TRUE);
        Set<Long> splitIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord",
                "id,writeoffperiod.periodyear,writeoffperiod.periodnumber", filter.toArray())) {
            int year = row.getInt("writeoffperiod.periodyear");
            int splitYearMonth = year * 100 + row.getInt("writeoffperiod.periodnumber");
            // Rows whose write-off year reads as 0 are kept. For example, with yearMonth 1205, a
            // write-off period of year 12 number 5 gives 1205 and is removed, while year 12 number
            // 6 gives 1206 and is kept.
            if (year != 0 && splitYearMonth <= yearMonth) {
                splitIds.add(row.getLong("id"));
            }
        }
        if (splitIds.isEmpty()) {
            return dataSet;
        }
        // Keeps every row whose id is not in the split set.
        return dataSet.filter(new QFilter("id", "not in", splitIds).toString());
    }
}
