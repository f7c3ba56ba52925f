/*
 * Queries the standard-cost cost-record rows of the given bills and entries, one row per entry and
 * cost sub-element, and computes each row's cost and unit cost before handing everything to
 * CostRecordCostWriter. Group costs come from putGroupCost and from those derived from the queried
 * entries, so putGroupCost only takes effect when it is called before calculate. Each entry also
 * collects the set of price sources used by its rows, and the writer receives this set alongside
 * the detail parameters.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;

/**
 * 标准成本计算（计价方法 D）：核算成本记录的实际成本取各成本子要素的标准成本；
 * 有成组成本的入库分录取成组成本。回写明细成本、分录成本及单位成本，并设为已计算。
 */
public class StandardCostCalculate {

    private final Set<Long> billIds;

    private final Set<Long> billEntryIds;

    /**
     * Group costs are looked up by CostRecordCostWriter.getGroupCost with the cost account,
     * calculation entry and cost sub-element ids; the map is filled by putGroupCost and by
     * calculate.
     */
    private final Map<String, BigDecimal> billGroupMap = new HashMap<>(16);

    public StandardCostCalculate(Set<Long> billIds, Set<Long> billEntryIds) {
        this.billIds = billIds;
        this.billEntryIds = billEntryIds;
    }

    /**
     * 已有的键被传入的值覆盖
     */
    public void putGroupCost(Map<String, BigDecimal> groupCost) {
        billGroupMap.putAll(groupCost);
    }

    public void calculate() {
        // An empty entry set returns before any query or write happens.
        if (billEntryIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", billIds);
        filter.and("entry.id", "in", billEntryIds);
        filter.and("entry.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
        filter.and("issplitcreate", "=", Boolean.FALSE);
        List<Object[]> detailParams = new ArrayList<>(16);
        Map<Long, Set<String>> entrySourceMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "costaccount,entry.id as entryid,entry.calentryid as calentryid,entry.queuetype as queuetype,entry.baseqty as baseqty,"
                        + "entry.subentrycostelement.costsubelement as costsubelement,entry.subentrycostelement.sub_standardcost as standardcost",
                filter.toArray(), null)) {
            // A first pass over a copy registers every entry id, because the group cost lookup
            // below needs all entries before any row is priced; the original data set stays unread
            // for the second pass.
            for (Row row : dataSet.copy()) {
                entrySourceMap.computeIfAbsent(row.getLong("entryid"), k -> new LinkedHashSet<>(4));
            }
            // Group costs derived from the entries are merged last, so for the same key they
            // replace values given through putGroupCost.
            billGroupMap.putAll(GroupRelationCostCalculator.calculateCostByCostRecordEntry(entrySourceMap.keySet()));
            for (Row row : dataSet) {
                long entryId = row.getLong("entryid");
                BigDecimal cost = row.getBigDecimal("standardcost");
                String source = CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue();
                // Only rows with queue type "0" look up a group cost; other rows, and rows without
                // a group cost, keep the standard cost and the standard-cost source.
                BigDecimal groupCost = "0".equals(row.getString("queuetype")) ? CostRecordCostWriter.getGroupCost(billGroupMap,
                        row.getLong("costaccount"), row.getLong("calentryid"), row.getLong("costsubelement")) : null;
                if (groupCost != null) {
                    cost = groupCost;
                    source = CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue();
                }
                BigDecimal baseQty = row.getBigDecimal("baseqty");
                // A zero base quantity gives a unit cost of zero instead of dividing by zero;
                // otherwise the result is rounded half-up to 10 decimals, e.g. cost 100 over
                // quantity 3 gives 33.3333333333.
                BigDecimal unitCost = baseQty.signum() == 0 ? BigDecimal.ZERO : cost.divide(baseQty, 10, RoundingMode.HALF_UP);
                detailParams.add(new Object[]{cost, unitCost, entryId, row.getLong("costsubelement")});
                // The entry's source set keeps insertion order and drops repeats, so two
                // sub-elements with the same source record it once.
                entrySourceMap.get(entryId).add(source);
            }
        }
        // Runs after the data set is closed, even when no rows matched, in which case both
        // collections are empty.
        CostRecordCostWriter.write(detailParams, entrySourceMap, true);
    }
}
