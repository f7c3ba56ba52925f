/*
 * Collects the lookup data for spreading fees over cost records, and answers two related
 * questions: how much provisional estimate is already adjusted on a receipt entry, and which cost
 * record entries are already allocated. getElementMap collects expense items from the main bills
 * and flattens all linked cost record entries. It then resolves cost elements through
 * getCostTypeMaterialElements, which groups the entries by cost account and then by calculation
 * organisation. The other two public methods each run one query, and each returns an empty result
 * when it gets no entry ids.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 费用分摊的准备数据。
 * 主表单据为费用单据分录（expenseitem 费用项目），关联的是核算成本记录分录（父对象为成本记录）。
 */
public class FeeShareHelper {

    /**
     * 汇总费用分摊要用的数据：
     * exitemElementMap：费用项目id -> 带该费用项目的主表单据id；
     * cosTypeMaterialMap："成本类型id|物料id" -> 成本要素（同 CostElementHelper.getCostElementsByMaterial）；
     * exitemAndEntryIdList：[0] 费用项目id，[1] 关联的成本记录分录id；
     * defaultId：没有费用项目的费用归集到的默认（材料）成本子要素。
     *
     * @param mainCostRecordCollection 各主表单据关联的成本记录分录
     * @param asstUnMainAccount 非主账簿的成本记录分录
     * @param mainBills 主表单据
     */
    public static Map<String, Object> getElementMap(Collection<List<DynamicObject>> mainCostRecordCollection,
            List<DynamicObject> asstUnMainAccount, Set<DynamicObject> mainBills) {
        // Bills with expense item id 0 are skipped, so they appear neither in the id list nor in
        // the map. The linked sets keep ids in the order they were first met.
        Map<String, Set<Long>> exitemBillIds = new HashMap<>(16);
        Set<Long> exitemIds = new LinkedHashSet<>(16);
        for (DynamicObject mainBill : mainBills) {
            long exitemId = mainBill.getLong("expenseitem_id");
            if (exitemId == 0L) {
                continue;
            }
            exitemIds.add(exitemId);
            exitemBillIds.computeIfAbsent(String.valueOf(exitemId), k -> new LinkedHashSet<>(16))
                    .add(mainBill.getLong("id"));
        }
        // Each set becomes an array keyed by the item id as text. For example, item 7 carried by
        // bills 11 and 12 gives "7" -> [11, 12].
        Map<String, Long[]> exitemElementMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : exitemBillIds.entrySet()) {
            exitemElementMap.put(entry.getKey(), entry.getValue().toArray(new Long[0]));
        }

        List<DynamicObject> costRecordEntries = new ArrayList<>(16);
        for (List<DynamicObject> entries : mainCostRecordCollection) {
            costRecordEntries.addAll(entries);
        }
        // Entries of non-main accounts join the same list, so they also feed the entry id set and
        // the cost element lookup. An id reached twice still counts once in the set below.
        if (asstUnMainAccount != null) {
            costRecordEntries.addAll(asstUnMainAccount);
        }
        Set<Long> entryIds = new LinkedHashSet<>(16);
        for (DynamicObject costRecordEntry : costRecordEntries) {
            entryIds.add(costRecordEntry.getLong("id"));
        }
        List<Set<Long>> exitemAndEntryIdList = new ArrayList<>(2);
        exitemAndEntryIdList.add(exitemIds);
        exitemAndEntryIdList.add(entryIds);

        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put("exitemElementMap", exitemElementMap);
        returnMap.put("cosTypeMaterialMap", getCostTypeMaterialElements(costRecordEntries));
        returnMap.put("exitemAndEntryIdList", exitemAndEntryIdList);
        returnMap.put("defaultId", CostElementHelper.getDefalutMaterialId());
        return returnMap;
    }

    /**
     * 入库单分录已首开的暂估金额：每个分录取最早的一张来自暂估单的成本调整单（同费用项目、同供应商）上的调整金额。
     * 键为 分录id + 供应商id（直接拼接，与费用分摊准备数据中其他按分录的键相同）。
     */
    public static Map<String, BigDecimal> getFirstCostEstCostMap(Set<Long> entryIdSet, Long exitemId, Long supplierId) {
        Map<String, BigDecimal> result = new HashMap<>(16);
        if (entryIdSet == null || entryIdSet.isEmpty()) {
            return result;
        }
        // All four conditions must hold: the same expense item, one of the given receipt entries,
        // a cost estimate bill as the source, and the given supplier.
        QFilter filter = new QFilter("entryentity.feeprojectid", "=", exitemId);
        filter.and("entryentity.invbillentryid", "in", entryIdSet);
        filter.and("entryentity.srcbizentityobject", "=", "cal_costestimatebill");
        filter.and("custsupplier", "=", supplierId);
        // Sorting by bookdate and then id puts the earliest adjustment bill first for each entry,
        // and the loop below depends on that order.
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_costadjust_subentity",
                "id,bookdate,entryentity.invbillentryid,entryentity.adjustamt", filter.toArray(), "bookdate,id");
        Map<String, Long> firstBillIds = new HashMap<>(16);
        for (DynamicObject row : rows) {
            String key = row.getLong("entryentity.invbillentryid") + String.valueOf(supplierId);
            Long billId = row.getLong("id");
            // The first bill id seen for a key wins, and later rows are added only when they
            // belong to that same bill. For example, for entry 501 the earliest bill has rows of
            // 30 and 20, which gives 50, and any later bill for that entry is ignored. A missing
            // amount counts as zero.
            Long firstBillId = firstBillIds.putIfAbsent(key, billId);
            if (firstBillId != null && !firstBillId.equals(billId)) {
                continue;
            }
            BigDecimal amount = row.getBigDecimal("entryentity.adjustamt");
            result.merge(key, amount == null ? BigDecimal.ZERO : amount, BigDecimal::add);
        }
        return result;
    }

    /**
     * 已经分摊过费用的成本记录分录（分录的已分摊标记 fisallocate 为 '1'）
     */
    public static Set<Long> queryIsFeeShare(Set<Long> entryIdSet) {
        Set<Long> result = new HashSet<>(16);
        if (entryIdSet == null || entryIdSet.isEmpty()) {
            return result;
        }
        StringBuilder sql = new StringBuilder("select fentryid from t_cal_calcostrecordentry where fisallocate = '1' and fentryid in (");
        // One placeholder is added per id, so three ids give "in (?,?,?)". The ids are bound as
        // parameters in the same order.
        Object[] params = entryIdSet.toArray();
        for (int i = 0; i < params.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        // The query runs on the cost calculation route key. Try-with-resources closes the data set
        // even when reading a row fails.
        try (DataSet ds = DB.queryDataSet(FeeShareHelper.class.getName(), CommonUtils.getCalDBRouteKey(), sql.toString(), params)) {
            for (Row row : ds) {
                result.add(row.getLong("fentryid"));
            }
        }
        return result;
    }

    /**
     * 成本记录分录按核算组织汇总成本类型和物料，取物料的成本要素
     */
    private static Map<String, Long[]> getCostTypeMaterialElements(List<DynamicObject> costRecordEntries) {
        Map<Long, Set<Long>> costAccountMaterials = new HashMap<>(16);
        for (DynamicObject costRecordEntry : costRecordEntries) {
            // The cost account sits on the parent cost record, so entries without a parent are
            // skipped. Entries whose account or material resolves to 0 are skipped too.
            DynamicObject costRecord = (DynamicObject) costRecordEntry.getParent();
            if (costRecord == null) {
                continue;
            }
            long costAccountId = toId(costRecord.get("costaccount"));
            long materialId = toId(costRecordEntry.get("material"));
            if (costAccountId != 0L && materialId != 0L) {
                costAccountMaterials.computeIfAbsent(costAccountId, k -> new HashSet<>(16)).add(materialId);
            }
        }
        Map<String, Long[]> result = new HashMap<>(16);
        if (costAccountMaterials.isEmpty()) {
            return result;
        }
        // Only accounts that carry materials are queried. Each account adds its cost type to its
        // organisation and merges its materials into that organisation's set. For example, two
        // accounts of one organisation, with types 1 and 2 and materials {A} and {B}, lead to one
        // lookup with types [1,2] and materials [A,B].
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg,costtype",
                new QFilter("id", "in", costAccountMaterials.keySet()).toArray());
        Map<Long, Set<Long>> calOrgCostTypes = new HashMap<>(16);
        Map<Long, Set<Long>> calOrgMaterials = new HashMap<>(16);
        for (DynamicObject costAccount : costAccounts) {
            Long calOrgId = costAccount.getLong("calorg");
            calOrgCostTypes.computeIfAbsent(calOrgId, k -> new HashSet<>(16)).add(costAccount.getLong("costtype"));
            calOrgMaterials.computeIfAbsent(calOrgId, k -> new HashSet<>(16))
                    .addAll(costAccountMaterials.get(costAccount.getLong("id")));
        }
        // One cost element lookup runs per organisation, and the results are merged with putAll. A
        // key returned for two organisations keeps the value from the organisation processed last.
        for (Map.Entry<Long, Set<Long>> entry : calOrgCostTypes.entrySet()) {
            Set<Long> materialIds = calOrgMaterials.get(entry.getKey());
            result.putAll(CostElementHelper.getCostElementsByMaterial(entry.getKey(),
                    entry.getValue().toArray(new Long[0]), materialIds.toArray(new Long[0])));
        }
        return result;
    }

    /**
     * 基础资料值的id：DynamicObject 取主键，数值取其值，空为 0
     */
    private static long toId(Object value) {
        // A reference object is reduced to its primary key. Anything that is then not a number,
        // including null, gives 0, which the caller treats as absent.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
