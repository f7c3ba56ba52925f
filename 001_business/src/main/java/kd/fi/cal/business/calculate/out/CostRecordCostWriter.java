/*
 * Static helpers shared by cost calculators. getGroupCost reads group cost keys in the form
 * GroupRelationCostCalculator builds, for one detail row. write stores detail costs, recomputes
 * entry totals, then updates the price source and the calculated flag, in that order.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 移动加权平均、标准成本计算共用：成组成本的取数，以及成本记录明细成本的回写
 * （明细成本、分录各成本项目及单位成本、成本价格来源、已计算标记）。
 */
class CostRecordCostWriter {

    private static final String[] COST_COLUMNS = {"materialcost", "fee", "processcost", "manufacturecost", "resource"};

    /**
     * Parameters in order: actual cost, unit actual cost, entry id, sub-element id.
     */
    private static final String DETAIL_SQL = "update t_cal_costrecord_detail set factualcost = ?,funitactualcost = ? where fentryid = ? and fcostsubelementid = ?";

    private static final String ISCAL_SQL = "update t_cal_calcostrecordentry set fiscalculated = ? where fentryid = ?";

    private CostRecordCostWriter() {
    }

    /**
     * 成本记录明细取得的成组成本，没有成组成本时为 null。
     * 按成本要素核算的键为 账簿id|核算分录id|子要素id；按成本列的键为 账簿id|核算分录id|成本列，
     * 成本列合计计入默认材料子要素，同一分录的其他子要素为 0。
     */
    static BigDecimal getGroupCost(Map<String, BigDecimal> billGroupMap, long costAccountId, long calEntryId, long subElementId) {
        String entryKey = costAccountId + "|" + calEntryId + "|";
        // A direct sub-element key is returned with its sign as stored.
        BigDecimal cost = billGroupMap.get(entryKey + subElementId);
        if (cost != null) {
            return cost;
        }
        BigDecimal columnCost = null;
        // Column keys are added as absolute values: materialcost 30 and fee -10 give 40 for the
        // default material sub-element and 0 for any other sub-element of that entry. With no key
        // at all the result is null.
        for (String column : COST_COLUMNS) {
            BigDecimal value = billGroupMap.get(entryKey + column);
            if (value != null) {
                columnCost = columnCost == null ? value.abs() : columnCost.add(value.abs());
            }
        }
        if (columnCost == null || subElementId == CostElementHelper.getDefalutMaterialId()) {
            return columnCost;
        }
        return BigDecimal.ZERO;
    }

    /**
     * 回写明细成本 {实际成本, 单位实际成本, 分录id, 子要素id}，重算分录成本，记录成本价格来源（分录id -> 来源值）
     * 并按 isCalculated 设置已计算标记
     */
    static void write(List<Object[]> detailParams, Map<Long, Set<String>> entrySourceMap, boolean isCalculated) {
        // An empty source map skips all writes, including detailParams, so each written entry must
        // also appear in the map.
        if (entrySourceMap.isEmpty()) {
            return;
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), DETAIL_SQL, detailParams);
        // Entry totals are recomputed only after the detail batch, so they reflect the new detail
        // costs.
        CostElementHelper.calCostRecordAllCost(entrySourceMap.keySet().toArray(new Long[0]));
        List<Object[]> sourceParams = new ArrayList<>(entrySourceMap.size());
        List<Object[]> isCalParams = new ArrayList<>(entrySourceMap.size());
        for (Map.Entry<Long, Set<String>> entrySource : entrySourceMap.entrySet()) {
            // Every entry gets the flag, even one with no source.
            isCalParams.add(new Object[]{isCalculated ? "1" : "0", entrySource.getKey()});
            if (entrySource.getValue().isEmpty()) {
                continue;
            }
            String sources = String.join(",", entrySource.getValue());
            // Entries with sources store the combined source value and the designated value of the
            // last source, or 0 when it maps to no enum.
            CostPriceSourceTypeEnum lastSource = CostPriceSourceTypeEnum.getEnumByValue(CostPriceSourceTypeEnum.getLastByCostPriceSource(sources));
            sourceParams.add(new Object[]{CostPriceSourceTypeEnum.getCostPriceSourceValue(sources),
                    lastSource == null ? "0" : lastSource.getDesignated(), entrySource.getKey()});
        }
        if (!sourceParams.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostPriceSourceTypeEnum.getCostpriceSourceSql(), sourceParams);
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), ISCAL_SQL, isCalParams);
    }
}
