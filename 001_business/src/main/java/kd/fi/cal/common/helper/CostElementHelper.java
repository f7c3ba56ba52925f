/*
 * Looks up cost sub-elements by their element type and keeps the cost columns of cost-record
 * entries consistent with them. Lookups return the default material pair, all pairs, or pairs set
 * per material. addCostRecElements builds detail rows for each entry on in-memory records, and
 * calCostRecordAllCost re-sums stored detail into the entry columns through batched SQL. The
 * material-cost and processing-cost methods set one column as the remainder of actual cost.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本要素：成本子要素（cad_subelement）属于成本要素（cad_costelement），成本要素的 type 决定它计入成本记录分录的哪一项：
 * 1 材料成本、2 费用、3 加工费、4 制造费用、5 资源。默认材料子要素是 isdefault 的材料子要素。
 * 物料的材料子要素按核算组织、成本类型、物料设置在 cal_bd_matcostelement 上。
 * 要素对统一写成 Long[]{子要素id, 要素id}。
 */
public class CostElementHelper {

    private static final String SUBELEMENT = "cad_subelement";

    private static final String TYPE_MATERIAL = "1";
    private static final String TYPE_FEE = "2";
    private static final String TYPE_PROCESS = "3";
    private static final String TYPE_MANUFACTURE = "4";
    private static final String TYPE_RESOURCE = "5";

    /**
     * Parameter order matches costParams: total, then cost array indexes 1 to 5, then entry id.
     */
    private static final String ENTRY_COST_SQL = "update t_cal_calcostrecordentry set factualcost = ?,fmaterialcost = ?,"
            + "ffee = ?,fprocesscost = ?,fmanufacturecost = ?,fresource = ? where fentryid = ?";
    /**
     * Reads the columns ENTRY_COST_SQL just wrote, so it must run after it; entries with zero
     * quantity keep their old unit costs.
     */
    private static final String ENTRY_UNITCOST_SQL = "update t_cal_calcostrecordentry set funitactualcost = factualcost / fbaseqty,"
            + "funitmaterialcost = fmaterialcost / fbaseqty,funitfee = ffee / fbaseqty,funitprocesscost = fprocesscost / fbaseqty,"
            + "funitmanufacturecost = fmanufacturecost / fbaseqty,funitresource = fresource / fbaseqty "
            + "where fentryid = ? and fbaseqty <> 0";
    private static final String MATERIAL_COST_SQL = "update t_cal_calcostrecordentry set "
            + "fmaterialcost = factualcost - ffee - fprocesscost - fmanufacturecost - fresource where fentryid = ?";
    private static final String UNIT_MATERIAL_COST_SQL = "update t_cal_calcostrecordentry set "
            + "funitmaterialcost = fmaterialcost / fbaseqty where fentryid = ? and fbaseqty <> 0";
    private static final String PROCESS_COST_SQL = "update t_cal_calcostrecordentry set "
            + "fprocesscost = factualcost - fmaterialcost - ffee - fmanufacturecost - fresource where fentryid = ?";
    private static final String UNIT_PROCESS_COST_SQL = "update t_cal_calcostrecordentry set "
            + "funitprocesscost = fprocesscost / fbaseqty where fentryid = ? and fbaseqty <> 0";

    /**
     * 默认材料子要素id
     */
    public static Long getDefalutMaterialId() {
        // Queries again on each call and throws when no default is set.
        return getDefaultMaterialElements()[0];
    }

    /**
     * 默认材料要素对 {子要素id, 要素id}
     */
    public static Long[] getDefaultMaterialElements() {
        QFilter filter = new QFilter("isdefault", "=", true);
        filter.and("costelement.type", "=", TYPE_MATERIAL);
        DynamicObject subElement = QueryServiceHelper.queryOne(SUBELEMENT, "id,costelement", filter.toArray());
        if (subElement == null) {
            throw new KDBizException(ResManager.loadKDString("没有设置默认的材料成本子要素。", "CostElementHelper_0",
                    "fi-cal-common", new Object[0]));
        }
        return new Long[] { subElement.getLong("id"), subElement.getLong("costelement") };
    }

    /**
     * 所有成本要素对 {子要素id, 要素id}，按子要素编码排序
     */
    public static List<Long[]> getAllCostEle4InitBill() {
        List<Long[]> elements = new ArrayList<>(16);
        // An empty filter returns every sub-element; ordering by number puts detail rows in code
        // order.
        for (DynamicObject row : QueryServiceHelper.query(SUBELEMENT, "id,costelement", new QFilter[0], "number")) {
            elements.add(new Long[] { row.getLong("id"), row.getLong("costelement") });
        }
        return elements;
    }

    /**
     * 物料的材料要素对：键为 "成本类型id|物料id"，值为 {子要素id, 要素id}；没有设置的物料不在结果中
     */
    public static Map<String, Long[]> getCostElementsByMaterial(long calOrgId, Long[] costTypeIds, Long[] materialIds) {
        Map<String, Long[]> result = new HashMap<>(16);
        QFilter filter = new QFilter("calorg", "=", calOrgId);
        filter.and("costtype", "in", costTypeIds);
        filter.and("material", "in", materialIds);
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_matcostelement",
                "costtype,material,costsubelement,costsubelement.costelement as costelement", filter.toArray());
        for (DynamicObject row : rows) {
            // If two rows share cost type and material, the later one overwrites the earlier.
            result.put(row.getLong("costtype") + "|" + row.getLong("material"),
                    new Long[] { row.getLong("costsubelement"), row.getLong("costelement") });
        }
        return result;
    }

    /**
     * 给新建的成本记录的分录加成本子要素明细（分录子分录 subentrycostelement）：按要素核算的账簿每个子要素一行，
     * 否则只有材料子要素一行。分录的实际成本记在材料子要素（物料设置的，没有时取默认）上。
     */
    public static void addCostRecElements(DynamicObject[] costRecords) {
        // Loaded at most once per call, and only when some account is costed by element.
        List<Long[]> allElements = null;
        // Queried up front, so this throws when no default is set, even if every material has its
        // own pair.
        Long[] defaultElements = getDefaultMaterialElements();
        Map<Long, Boolean> byElementMap = new HashMap<>(4);
        Map<Long, Long> costTypeMap = new HashMap<>(4);
        for (DynamicObject costRecord : costRecords) {
            Long costAccountId = (Long) costRecord.get("costaccount_id");
            Long calOrgId = (Long) costRecord.get("calorg_id");
            // Caches per cost account within this call so records of the same account do not
            // repeat the lookups.
            Boolean byElement = byElementMap.computeIfAbsent(costAccountId,
                    id -> ParamsHelper.getCostElementByCostAccount(id));
            // An unknown account gives cost type 0, which no material setting row matches, so the
            // default pair is used.
            Long costTypeId = costTypeMap.computeIfAbsent(costAccountId, id -> getCostTypeId(id));
            DynamicObjectCollection entries = costRecord.getDynamicObjectCollection("entry");
            Set<Long> materialIds = new HashSet<>(16);
            for (DynamicObject entry : entries) {
                materialIds.add((Long) entry.get("material_id"));
            }
            // One material-setting query per record, covering all of its entries' materials.
            Map<String, Long[]> matElements = getCostElementsByMaterial(calOrgId, new Long[] { costTypeId },
                    materialIds.toArray(new Long[0]));
            for (DynamicObject entry : entries) {
                Long[] materialElements = matElements.get(costTypeId + "|" + entry.get("material_id"));
                if (materialElements == null) {
                    materialElements = defaultElements;
                }
                List<Long[]> elements;
                if (byElement) {
                    if (allElements == null) {
                        allElements = getAllCostEle4InitBill();
                    }
                    elements = allElements;
                } else {
                    elements = Arrays.<Long[]>asList(materialElements);
                }
                DynamicObjectCollection details = entry.getDynamicObjectCollection("subentrycostelement");
                // Cleared first, so running this again replaces the detail rows instead of adding
                // more.
                details.clear();
                for (Long[] element : elements) {
                    // Only the row whose sub-element equals the material pair's carries the
                    // entry's costs; with five sub-elements and the material one second, rows 1,
                    // 3, 4 and 5 get zero.
                    boolean isMaterial = element[0].equals(materialElements[0]);
                    DynamicObject detail = details.addNew();
                    detail.set("costsubelement", element[0]);
                    detail.set("costelement", element[1]);
                    detail.set("sub_baseqty", entry.getBigDecimal("baseqty"));
                    detail.set("sub_unitactualcost", isMaterial ? entry.getBigDecimal("unitactualcost") : BigDecimal.ZERO);
                    detail.set("sub_actualcost", isMaterial ? entry.getBigDecimal("actualcost") : BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * 按成本明细（t_cal_costrecord_detail）重算分录的实际成本和各成本项目，数量不为 0 时重算单位成本
     */
    public static void calCostRecordAllCost(Long[] entryIds) {
        if (entryIds == null || entryIds.length == 0) {
            return;
        }
        Map<Long, String> subElementTypes = new HashMap<>(16);
        // Every sub-element id is mapped to its element type so each detail row can be sorted into
        // a cost item.
        for (DynamicObject row : QueryServiceHelper.query(SUBELEMENT, "id,costelement.type as type", new QFilter[0])) {
            subElementTypes.put(row.getLong("id"), row.getString("type"));
        }
        // 分录id -> 实际成本、材料、费用、加工费、制造费用、资源
        Map<Long, BigDecimal[]> entryCosts = new HashMap<>(entryIds.length);
        // Pre-filled with zeros, so an entry without detail rows is written with all costs at 0.
        for (Long entryId : entryIds) {
            BigDecimal[] costs = new BigDecimal[6];
            Arrays.fill(costs, BigDecimal.ZERO);
            entryCosts.put(entryId, costs);
        }
        DynamicObjectCollection details = QueryServiceHelper.query("cal_costrecord",
                "entry.id as entryid,entry.subentrycostelement.costsubelement as costsubelement,"
                        + "entry.subentrycostelement.sub_actualcost as actualcost",
                new QFilter("entry.id", "in", entryIds).toArray());
        for (DynamicObject detail : details) {
            BigDecimal[] costs = entryCosts.get(detail.getLong("entryid"));
            BigDecimal actualCost = detail.getBigDecimal("actualcost");
            // Skips null costs, as when an entry has no detail rows.
            if (costs == null || actualCost == null) {
                continue;
            }
            costs[0] = costs[0].add(actualCost);
            // The total and one item both grow. Fee 10 (type 2) plus material 90 (type 1) give
            // [100, 90, 10, 0, 0, 0].
            int index = getCostIndex(subElementTypes.get(detail.getLong("costsubelement")));
            costs[index] = costs[index].add(actualCost);
        }
        List<Object[]> costParams = new ArrayList<>(entryIds.length);
        List<Object[]> unitParams = new ArrayList<>(entryIds.length);
        for (Map.Entry<Long, BigDecimal[]> entry : entryCosts.entrySet()) {
            BigDecimal[] costs = entry.getValue();
            costParams.add(new Object[] { costs[0], costs[1], costs[2], costs[3], costs[4], costs[5], entry.getKey() });
            unitParams.add(new Object[] { entry.getKey() });
        }
        // Costs are written before the unit-cost pass, which divides them by quantity.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), ENTRY_COST_SQL, costParams);
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), ENTRY_UNITCOST_SQL, unitParams);
    }

    /**
     * 材料成本 = 实际成本 - 费用 - 加工费 - 制造费用 - 资源
     */
    public static void calCostRecordMaterialCost(Long[] entryIds) {
        // Material cost must be set before its unit cost is derived from it.
        executeByEntry(MATERIAL_COST_SQL, entryIds);
        executeByEntry(UNIT_MATERIAL_COST_SQL, entryIds);
    }

    /**
     * 委外入库：加工费 = 实际成本 - 材料成本 - 费用 - 制造费用 - 资源
     */
    public static void calCostRecordProcessCost(Long[] entryIds) {
        executeByEntry(PROCESS_COST_SQL, entryIds);
        executeByEntry(UNIT_PROCESS_COST_SQL, entryIds);
    }

    private static void executeByEntry(String sql, Long[] entryIds) {
        // An empty or null id array runs no SQL.
        if (entryIds == null || entryIds.length == 0) {
            return;
        }
        List<Object[]> params = new ArrayList<>(entryIds.length);
        for (Long entryId : entryIds) {
            params.add(new Object[] { entryId });
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, params);
    }

    /**
     * 要素类型在成本数组中的位置，未知类型计入材料
     */
    private static int getCostIndex(String type) {
        if (TYPE_FEE.equals(type)) {
            return 2;
        } else if (TYPE_PROCESS.equals(type)) {
            return 3;
        } else if (TYPE_MANUFACTURE.equals(type)) {
            return 4;
        } else if (TYPE_RESOURCE.equals(type)) {
            return 5;
        }
        // Type 1, an unknown type and a null type (a sub-element missing from the map) all count
        // as material.
        return 1;
    }

    private static Long getCostTypeId(Long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "costtype",
                new QFilter("id", "=", costAccountId).toArray());
        // A missing account gives cost type 0.
        return costAccount == null ? 0L : costAccount.getLong("costtype");
    }
}
