/*
 * Turns completed group records into per-entry group costs for one cost account and period.
 * calculateCostByCostRecordEntry maps cost record entries to their account, period and accounting
 * entry ids, then calls calculateCost once per account and period. calculateCost finds the groups
 * whose target rows match and loads every row of those groups. It reads source costs through
 * getSrcCost, sums them per group and column, and splits each sum over the group's target rows by
 * getWeight. getCostColumns decides which columns or sub-elements a group carries.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;

/**
 * 成组关系成本：账簿级成组记录（cal_account_grouprecord）中，目标单（type 1）的成本等于同组源单（type 0）的成本，
 * 按目标分录的权重（权重为 0 时取基本数量的绝对值）分摊到各目标分录，尾差计入最后一个目标分录。
 * 只取已完成的成组记录。按成本要素核算的账簿按成组记录的成本子要素（costfields）取子要素成本，
 * 键为 账簿id|核算分录id|子要素id；否则按成本列（costcolumn，如 materialcost,fee）取分录成本，键为 账簿id|核算分录id|成本列。
 */
public class GroupRelationCostCalculator {

    private static final String GROUP_RECORD = "cal_account_grouprecord";

    private static final String SPLIT = "|";

    /**
     * 成本账簿在某期间的目标核算分录取得的成组成本
     * @param costAccount 成本账簿id
     * @param period 目标分录所在期间id
     * @param calEntryIds 目标核算分录id
     */
    public static Map<String, BigDecimal> calculateCost(String costAccount, long period, Set<Long> calEntryIds) {
        Map<String, BigDecimal> groupCost = new HashMap<>(16);
        // Null or empty input yields an empty map without querying.
        if (calEntryIds == null || calEntryIds.isEmpty()) {
            return groupCost;
        }
        Long costAccountId = Long.valueOf(costAccount);
        // This query only finds group ids: a group qualifies when the group is completed and any
        // of its target rows matches the entry ids, account and period.
        QFilter targetFilter = new QFilter("entryentity.type", "=", "1");
        targetFilter.and("entryentity.calentryid", "in", calEntryIds);
        targetFilter.and("entryentity.costaccount", "=", costAccountId);
        targetFilter.and("entryentity.period", "=", period);
        targetFilter.and("iscompleted", "=", Boolean.TRUE);
        Set<Long> groupIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(GROUP_RECORD, "id", targetFilter.toArray())) {
            groupIds.add(row.getLong("id"));
        }
        if (groupIds.isEmpty()) {
            return groupCost;
        }
        // All rows of the qualifying groups are reloaded, including targets outside calEntryIds;
        // sorting by group id and entry seq fixes which target comes last and takes the remainder.
        DynamicObjectCollection groupRows = QueryServiceHelper.query(GROUP_RECORD,
                "id,costcolumn,costfields,entryentity.type as type,entryentity.calentryid as calentryid,"
                        + "entryentity.costrecordentryid as costrecordentryid,entryentity.costaccount as costaccount,"
                        + "entryentity.weight as weight,entryentity.baseqty as baseqty",
                new QFilter("id", "in", groupIds).toArray(), "id,entryentity.seq");
        // The flag chooses both the source cost query and whether keys come from costfields or
        // costcolumn, so the two always agree.
        boolean isCalByCostElement = ParamsHelper.getCostElementByCostAccount(costAccountId);

        // Source entry ids are collected from every account here; only rows whose account equals
        // costAccountId are summed below.
        Set<Long> srcEntryIds = new HashSet<>(16);
        for (DynamicObject row : groupRows) {
            if ("0".equals(row.getString("type"))) {
                srcEntryIds.add(row.getLong("costrecordentryid"));
            }
        }
        Map<Long, Map<String, BigDecimal>> srcCostMap = getSrcCost(srcEntryIds, isCalByCostElement);

        // 按组汇总源单成本，收集目标分录
        Map<Long, Map<String, BigDecimal>> groupSrcCostMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> groupTargetMap = new HashMap<>(16);
        Map<Long, Set<String>> groupColumnMap = new HashMap<>(16);
        for (DynamicObject row : groupRows) {
            long groupId = row.getLong("id");
            // Columns are taken from the first row seen for each group, since each row of a group
            // carries the same header fields.
            groupColumnMap.computeIfAbsent(groupId, k -> getCostColumns(row, isCalByCostElement));
            if ("0".equals(row.getString("type")) && costAccountId.equals(row.getLong("costaccount"))) {
                Map<String, BigDecimal> srcCost = srcCostMap.get(row.getLong("costrecordentryid"));
                // A source row whose cost record entry returned no cost adds nothing to its group.
                if (srcCost == null) {
                    continue;
                }
                Map<String, BigDecimal> sumCost = groupSrcCostMap.computeIfAbsent(groupId, k -> new HashMap<>(16));
                for (Map.Entry<String, BigDecimal> cost : srcCost.entrySet()) {
                    // Source costs are added as absolute values: sources of -30 and 50 in one
                    // column give 80.
                    sumCost.merge(cost.getKey(), cost.getValue().abs(), BigDecimal::add);
                }
            } else if ("1".equals(row.getString("type")) && costAccountId.equals(row.getLong("costaccount"))) {
                groupTargetMap.computeIfAbsent(groupId, k -> new ArrayList<>(16)).add(row);
            }
        }

        for (Map.Entry<Long, List<DynamicObject>> groupTarget : groupTargetMap.entrySet()) {
            // A group with targets but no summed source cost hands out zero for every column.
            Map<String, BigDecimal> sumCost = groupSrcCostMap.getOrDefault(groupTarget.getKey(), new HashMap<>(0));
            List<DynamicObject> targets = groupTarget.getValue();
            BigDecimal totalWeight = BigDecimal.ZERO;
            for (DynamicObject target : targets) {
                totalWeight = totalWeight.add(getWeight(target));
            }
            for (String column : groupColumnMap.get(groupTarget.getKey())) {
                BigDecimal cost = sumCost.getOrDefault(column, BigDecimal.ZERO);
                BigDecimal leftCost = cost;
                // Every target but the last gets cost times its weight over the total weight, at
                // scale 10; the last gets what is left. Cost 100 over three weights of 1 gives
                // 33.3333333333, 33.3333333333, then 33.3333333334. With zero total weight the
                // earlier targets get 0 and the last gets the whole cost.
                for (int i = 0; i < targets.size(); i++) {
                    DynamicObject target = targets.get(i);
                    BigDecimal share = leftCost;
                    if (i < targets.size() - 1) {
                        share = totalWeight.signum() == 0 ? BigDecimal.ZERO
                                : cost.multiply(getWeight(target)).divide(totalWeight, 10, RoundingMode.HALF_UP);
                        leftCost = leftCost.subtract(share);
                    }
                    long calEntryId = target.getLong("calentryid");
                    // 只返回本次计算的分录
                    if (calEntryIds.contains(calEntryId)) {
                        groupCost.put(costAccount + SPLIT + calEntryId + SPLIT + column, share);
                    }
                }
            }
        }
        return groupCost;
    }

    /**
     * 成本记录分录取得的成组成本：按分录所在的成本账簿和期间分别计算后合并
     */
    public static Map<String, BigDecimal> calculateCostByCostRecordEntry(Set<Long> costRecordEntryIds) {
        Map<String, BigDecimal> groupCost = new HashMap<>(16);
        if (costRecordEntryIds == null || costRecordEntryIds.isEmpty()) {
            return groupCost;
        }
        Map<String, Set<Long>> acctPeriodCalEntryIdsMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "costaccount,period,entry.calentryid as calentryid",
                new QFilter("entry.id", "in", costRecordEntryIds).toArray())) {
            // The grouping key is account id|period id; each set holds the accounting entry ids of
            // that account and period.
            acctPeriodCalEntryIdsMap.computeIfAbsent(row.getLong("costaccount") + SPLIT + row.getLong("period"),
                    k -> new HashSet<>(16)).add(row.getLong("calentryid"));
        }
        for (Map.Entry<String, Set<Long>> entry : acctPeriodCalEntryIdsMap.entrySet()) {
            // split takes a regular expression, so the pipe must be escaped.
            String[] keys = entry.getKey().split("\\|");
            groupCost.putAll(calculateCost(keys[0], Long.parseLong(keys[1]), entry.getValue()));
        }
        return groupCost;
    }

    /**
     * 源单成本记录分录的成本：按成本列（分录成本）或按成本子要素（明细成本）
     */
    private static Map<Long, Map<String, BigDecimal>> getSrcCost(Set<Long> srcEntryIds, boolean isCalByCostElement) {
        Map<Long, Map<String, BigDecimal>> srcCostMap = new HashMap<>(16);
        if (srcEntryIds.isEmpty()) {
            return srcCostMap;
        }
        QFilter filter = new QFilter("entry.id", "in", srcEntryIds);
        if (isCalByCostElement) {
            for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id as entryid,"
                    + "entry.subentrycostelement.costsubelement as costsubelement,entry.subentrycostelement.sub_actualcost as cost",
                    filter.toArray())) {
                // Several detail rows with the same sub-element in one entry are added together;
                // the key is the sub-element id as text, the form costfields lists.
                srcCostMap.computeIfAbsent(row.getLong("entryid"), k -> new HashMap<>(8))
                        .merge(String.valueOf(row.getLong("costsubelement")), row.getBigDecimal("cost"), BigDecimal::add);
            }
        } else {
            // Each entry gets all five columns, the names a group record's costcolumn may list.
            String[] columns = {"materialcost", "fee", "processcost", "manufacturecost", "resource"};
            for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id as entryid,entry.materialcost as materialcost,"
                    + "entry.fee as fee,entry.processcost as processcost,entry.manufacturecost as manufacturecost,entry.resource as resource",
                    filter.toArray())) {
                Map<String, BigDecimal> cost = new HashMap<>(8);
                for (String column : columns) {
                    cost.put(column, row.getBigDecimal(column));
                }
                srcCostMap.put(row.getLong("entryid"), cost);
            }
        }
        return srcCostMap;
    }

    /**
     * 成组记录携带的成本列或成本子要素，逗号分隔
     */
    private static Set<String> getCostColumns(DynamicObject row, boolean isCalByCostElement) {
        String columns = isCalByCostElement ? row.getString("costfields") : row.getString("costcolumn");
        Set<String> columnSet = new HashSet<>(8);
        // A null field gives an empty set, so the group yields no keys; blank pieces between
        // commas are dropped.
        if (columns != null) {
            for (String column : columns.split(",")) {
                if (!column.trim().isEmpty()) {
                    columnSet.add(column.trim());
                }
            }
        }
        return columnSet;
    }

    private static BigDecimal getWeight(DynamicObject target) {
        // Weight is taken as an absolute value and falls back to the absolute base quantity when
        // zero: weight 0 and base quantity -5 give 5.
        BigDecimal weight = target.getBigDecimal("weight").abs();
        return weight.signum() == 0 ? target.getBigDecimal("baseqty").abs() : weight;
    }
}
