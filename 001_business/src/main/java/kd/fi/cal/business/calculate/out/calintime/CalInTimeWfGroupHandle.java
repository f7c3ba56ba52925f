/*
 * Holds the cost record entry ids set by the caller and, on handle, merges the group costs
 * computed for those entries into a map that accumulates across calls. Callers read that live map
 * through getTotalAddedGroupCost; only the keys of the id map are used here.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;

/**
 * 即时核算-物料核销：核销入库（委外、生产入库）分录按成组关系从核销出库的源单取得的成本，
 * 键与成组成本相同（账簿id|核算分录id|成本列或子要素id），供各计算器作为成组成本使用。
 */
public class CalInTimeWfGroupHandle {

    //核销入库分录id -> 成本记录id
    private Map<Long, Long> omInEidBillIdMap = new HashMap<>(16);
    //核销增加的成组成本
    private final Map<String, BigDecimal> totalAddedGroupCost = new HashMap<>(16);

    public void setOmInEidBillIdMap(Map<Long, Long> omInEidBillIdMap) {
        this.omInEidBillIdMap = omInEidBillIdMap;
    }

    public void handle() {
        totalAddedGroupCost.putAll(GroupRelationCostCalculator.calculateCostByCostRecordEntry(omInEidBillIdMap.keySet()));
    }

    public Map<String, BigDecimal> getTotalAddedGroupCost() {
        return totalAddedGroupCost;
    }
}
