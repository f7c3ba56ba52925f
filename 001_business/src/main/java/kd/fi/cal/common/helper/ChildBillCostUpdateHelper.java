/*
 * Carries a parent cost-record entry's new unit actual cost down to the child entries created from
 * it by splitting. It reads the parents' unit costs, loads the split-created children by ancestor
 * entry id, and computes each child's new actual and material cost and the change to its cost
 * detail. It then runs batched SQL in a fixed order: entry costs, detail cost change, detail unit
 * cost, price source, and the cost source when one applies. The element map, default element pair
 * and by-element flag come from the constructor and are used on every call.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 拆单生成的子成本记录随原单更新成本：子单分录（entry.ancestorentryid 为原单分录）按原单分录的单位实际成本重算
 * 实际成本和材料成本，成本明细累加差额，成本价来源记为入库核算（costSrc 为 "calculate"）或异常成本处理。
 */
public class ChildBillCostUpdateHelper {

    private static final String CALCULATE = "calculate";

    /**
     * Parameter order matches each entryParams array: unit actual, actual, unit material,
     * material, entry id.
     */
    private static final String ENTRY_UPDATE_SQL = "update t_cal_calcostrecordentry set funitactualcost = ?,factualcost = ?,"
            + "funitmaterialcost = ?,fmaterialcost = ? where fentryid = ?";
    /**
     * Adds a change rather than setting a value, so the detail row moves by exactly the change in
     * the entry's actual cost.
     */
    private static final String DETAIL_UPDATE_SQL = "update t_cal_costrecord_detail set factualcost = factualcost + ? "
            + "where fentryid = ? and fcostsubelementid = ?";
    /**
     * Must run after the change is added; rows with zero quantity are skipped to avoid dividing by
     * zero.
     */
    private static final String DETAIL_UNITCOST_SQL = "update t_cal_costrecord_detail set funitactualcost = factualcost/fbaseqty "
            + "where fentryid = ? and fbaseqty <> 0";
    private static final String COSTSRC_SQL = "update t_cal_calcostrecordentry set fcostsrc = ? where fentryid = ?";

    private final Map<String, Long[]> cosTypeMaterialMap;
    private final Long[] defaultElementIds;
    private final boolean isCostRecordDetail;

    /**
     * @param cosTypeMaterialMap "成本类型id|物料id" -> 材料要素对
     * @param defaultElementIds 默认材料要素对
     * @param isCostRecordDetail 账簿是否按成本要素核算
     */
    public ChildBillCostUpdateHelper(Map<String, Long[]> cosTypeMaterialMap, Long[] defaultElementIds,
            boolean isCostRecordDetail) {
        this.cosTypeMaterialMap = cosTypeMaterialMap;
        this.defaultElementIds = defaultElementIds;
        this.isCostRecordDetail = isCostRecordDetail;
    }

    /**
     * @param parentEntryIds 已更新成本的拆分原单分录id
     * @param costSrc 成本来源："calculate" 为入库核算，其他为异常成本处理的成本来源值
     */
    public void updateChildBillCost(Set<Long> parentEntryIds, String costSrc) {
        if (parentEntryIds == null || parentEntryIds.isEmpty()) {
            return;
        }
        Map<Long, BigDecimal> parentUnitCostMap = new HashMap<>(parentEntryIds.size());
        DynamicObjectCollection parents = QueryServiceHelper.query("cal_costrecord",
                "entry.id as entryid,entry.unitactualcost as unitactualcost",
                new QFilter("entry.id", "in", parentEntryIds).toArray());
        // A parent entry the query does not return has no map entry, so its children are skipped
        // below.
        for (DynamicObject parent : parents) {
            parentUnitCostMap.put(parent.getLong("entryid"), parent.getBigDecimal("unitactualcost"));
        }

        QFilter childFilter = new QFilter("entry.ancestorentryid", "in", parentEntryIds);
        // Only split-created records count, even if others carry the same ancestor entry id.
        childFilter.and("issplitcreate", "=", true);
        DynamicObjectCollection children = QueryServiceHelper.query("cal_costrecord",
                "costaccount.costtype as costtype,localcurrency.amtprecision as amtprecision,entry.id as entryid,"
                        + "entry.ancestorentryid as ancestorentryid,entry.material as material,entry.baseqty as baseqty,"
                        + "entry.actualcost as actualcost,entry.fee as fee,entry.processcost as processcost,"
                        + "entry.manufacturecost as manufacturecost,entry.resource as resource,"
                        + "entry.costpricesource as costpricesource",
                childFilter.toArray());
        if (children.isEmpty()) {
            return;
        }

        // Any costSrc other than "calculate", null included, takes the exception-bill price
        // source.
        boolean isCalculate = CALCULATE.equals(costSrc);
        CostPriceSourceTypeEnum priceSource = isCalculate ? CostPriceSourceTypeEnum.CALCULATE_IN_SPECIFICATION
                : CostPriceSourceTypeEnum.EXP_BILL_SPECIFICATION;
        List<Object[]> entryParams = new ArrayList<>(children.size());
        List<Object[]> detailParams = new ArrayList<>(children.size());
        List<Object[]> detailUnitParams = new ArrayList<>(children.size());
        List<Object[]> priceSourceParams = new ArrayList<>(children.size());
        List<Object[]> costSrcParams = new ArrayList<>(children.size());
        for (DynamicObject child : children) {
            BigDecimal unitActualCost = parentUnitCostMap.get(child.getLong("ancestorentryid"));
            if (unitActualCost == null) {
                continue;
            }
            Long entryId = child.getLong("entryid");
            BigDecimal baseQty = child.getBigDecimal("baseqty");
            // Actual cost is quantity times the parent's unit cost, rounded to the currency
            // precision: 3 × 2.345 = 7.035, which becomes 7.04 at 2 decimals.
            BigDecimal actualCost = baseQty.multiply(unitActualCost).setScale(child.getInt("amtprecision"),
                    RoundingMode.HALF_UP);
            // Material cost is what remains after fee, processing, manufacturing and resource:
            // 7.04 − 1.00 − 0.50 − 0 − 0 = 5.54.
            BigDecimal materialCost = actualCost.subtract(child.getBigDecimal("fee"))
                    .subtract(child.getBigDecimal("processcost")).subtract(child.getBigDecimal("manufacturecost"))
                    .subtract(child.getBigDecimal("resource"));
            // With zero quantity the unit material cost is 0; otherwise 5.54 / 3 gives
            // 1.8466666667.
            BigDecimal unitMaterialCost = baseQty.signum() == 0 ? BigDecimal.ZERO
                    : materialCost.divide(baseQty, 10, RoundingMode.HALF_UP);
            // The unit actual cost is the parent's, unrounded, so quantity times unit cost can
            // differ from the rounded actual cost.
            entryParams.add(new Object[] { unitActualCost, actualCost, unitMaterialCost, materialCost, entryId });

            // The default pair's sub-element is used unless the account is costed by element and
            // the material has its own pair.
            Long subElementId = defaultElementIds[0];
            // The key has the same "costtype|material" form as
            // CostElementHelper.getCostElementsByMaterial.
            Long[] elementIds = cosTypeMaterialMap.get(child.getLong("costtype") + "|" + child.getLong("material"));
            if (isCostRecordDetail && elementIds != null) {
                subElementId = elementIds[0];
            }
            // The change is the new actual cost minus the stored one: from 6.00 to 7.04 adds 1.04
            // to that sub-element's detail row. If no row has that sub-element, the update changes
            // nothing.
            detailParams.add(new Object[] { actualCost.subtract(child.getBigDecimal("actualcost")), entryId, subElementId });
            detailUnitParams.add(new Object[] { entryId });

            // The new value is built by CostPriceSourceTypeEnum from the child's current price
            // source and the chosen type.
            String newPriceSource = CostPriceSourceTypeEnum.getCostPriceSourceValue(child.getString("costpricesource"),
                    priceSource.getValue());
            priceSourceParams.add(new Object[] { newPriceSource, priceSource.getDesignated(), entryId });
            // The cost source column is written only for a non-empty value other than "calculate".
            if (!isCalculate && costSrc != null && !costSrc.isEmpty()) {
                costSrcParams.add(new Object[] { costSrc, entryId });
            }
        }
        // If every child was skipped, no SQL runs.
        if (entryParams.isEmpty()) {
            return;
        }
        // Order matters: the detail change must land before DETAIL_UNITCOST_SQL divides the
        // updated cost by the quantity.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), ENTRY_UPDATE_SQL, entryParams);
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), DETAIL_UPDATE_SQL, detailParams);
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), DETAIL_UNITCOST_SQL, detailUnitParams);
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostPriceSourceTypeEnum.getCostpriceSourceSql(), priceSourceParams);
        if (!costSrcParams.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), COSTSRC_SQL, costSrcParams);
        }
    }
}
