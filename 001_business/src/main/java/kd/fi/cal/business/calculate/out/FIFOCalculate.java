/*
 * Computes first-in-first-out costs for cost-record, cost-adjustment and initial-balance bills of
 * one cost account against the layered balances in cal_balance_fifo. The constructor loads
 * settings, period and bills. calculate4NotToDB or calculate4Sync then reads each entry's summary
 * row (sub-element -1) and its sub-element rows, loads the non-zero layers of the same materials,
 * and groups rows by calculation range or by divide basis and dimension. handleDetailDataSet walks
 * each group in date order, pricing rows, adding or consuming layers and building report rows.
 * Most results stay in instance maps until writeToDB persists them, so calculate runs those two
 * phases in that order.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * FIFO计算
 */
public class FIFOCalculate {

    /**
     * Used only to log the contents of the group-relation cost cache and the synchronized price
     * cache after they are filled.
     */
    private static final Log logger = LogFactory.getLog(FIFOCalculate.class);

    //核算单据
    private String entityName;

    //核算单据Id列表
    private Long[] billIds;

    /**
     * When null, every qualifying cost-record entry of billIds is calculated. When set through
     * setBillEntryIds before calculating, getBillDataSet adds an entry.id filter so only these
     * entries are read. Adjustment and initial bills ignore it.
     */
    private Long[] billEntryIds = null;

    //核算单据的分摊基础列
    private String divideStr;

    //核算单据的核算维度
    private String caldimensionStr;

    //核算单据的汇总维度
    private String totalKey;

    /**
     * 出入库：入1，出0
     */
    private String opType;

    /**
     * Keys are "costAccountId|calEntryId|subElementId" in cost-element mode, or otherwise
     * "costAccountId|calEntryId|materialcost" (and likewise fee, processcost, manufacturecost,
     * resource). Filled by cacheBillGroup and putGroupCost; read by fetchGroupPrice.
     */
    private Map<String, BigDecimal> billGroupMap = new HashMap<>(16);// 调整成本成分映射
    /**
     * Keyed by the cost-record entry id (eid). cacheCostPrice keeps only detail results that
     * succeeded, and fetchSyncPrice looks up the unit cost of a row's sub-element here.
     */
    private Map<Long, CostPriceResultInfo> billCostPriceMap = new HashMap<>(16);// 同步价取价结果映射
    /**
     * 需要回写成本的成本记录分录
     */
    private Set<Long> costRecordEntrySet = new HashSet<>(16); //写入了明细成本的核算成本记录分录ID
    private Set<Long> omInCostRecordEntrys = new HashSet<>(16); //业务单据属于omInBills的分录ID
    private Set<Long> notOmInCostRecordEntrys = new HashSet<>(16); //业务单据不属于omInBills的分录ID
    /**
     * Business entity numbers from the common setting "ominbiztype". A detail row's
     * bizentityobject is checked against this set to file its entry in omInCostRecordEntrys or
     * notOmInCostRecordEntrys, which decides which CostElementHelper roll-up writeCostRecord
     * applies to it.
     */
    private Set<String> omInBills = new HashSet<>(16);
    /**
     * Id of the start period for initial bills, or of the current period otherwise. It stays 0
     * when PeriodHelper returns no period. It is stamped on newly created reports and on
     * adjustment bills generated from initial bills.
     */
    private long curPeriodId = 0L;
    private Date periodBeginDate;

    //成本核算账簿
    private long costAccountId = 0L;

    //成本核算组织
    private Long calOrgId = 0L;

    /**
     * 报表表头
     */
    private Map<String, DynamicObject> rptMap = new HashMap<>();// 成本计算单
    /**
     * Filled only for sub-element rows that were not priced from the bill's own figures.
     * writeCostRecord writes each pair to t_cal_costrecord_detail and, outside cost-element mode,
     * also sums the pairs per entry.
     */
    private Map<String, BigDecimal[]> recordCostMap = new HashMap<>(); //分录ID|成本子要素ID -> {实际成本, 单位成本}

    //维护计算结果需要回写的核算结果列表
    private Set<DynamicObject> insertBalSet = new HashSet<>();
    /**
     * Balance id -> {endqty, endcost, endunitcost} for persisted sub-element layers changed by
     * merges or tail adjustments. A later put for the same id replaces the earlier one, so only
     * the final state of each layer is written.
     */
    private Map<Long, Object[]> updateBalMap = new HashMap<>();
    private Set<Long> deleteBalSet = new HashSet<>(16); //需要删除的期初余额ID
    /**
     * Balance id -> report id. addRptEntry maps every layer shown in a report row, so a layer ends
     * up linked to the last report that displayed it. writeFifoBal writes these ids into
     * fcalrptid.
     */
    private Map<Long, Long> updateRptMap = new HashMap<>(32);
    /**
     * key:核算记录分录id , val:关联的上级分录id
     */
    private Map<Long, Long> costRecordChildMap = new HashMap<>(32);
    /**
     * 当前核算范围成本调整单
     */
    private Map<Long, DynamicObject> costAdjustMap = new HashMap<>(32); //单据ID -> 调价单
    private Map<Long, DynamicObject> costAdjustEntryMap = new HashMap<>(32); //单据分录ID -> 调价单分录
    /**
     * Full bill objects loaded in the constructor, keyed by bill id. checkBalList passes them to
     * createCostAdjustHead as the source of currency, dates, account and administrative
     * organization for generated tail-difference adjustment bills.
     */
    private Map<Long, DynamicObject> loadBillMap = new HashMap<>(32);
    /**
     * Entries of those bills keyed by entry id. createCostAdjustEntry copies material, warehouse,
     * lot and the other inventory fields of a generated adjustment entry from them.
     */
    private Map<Long, DynamicObject> loadEntryMap = new HashMap<>(32);
    /**
     * Cost records name their entry collection "entry"; the constructor switches this to
     * "entryentity" for adjustment and initial bills. It is used only when filling loadEntryMap.
     */
    private String entryName = "entry";

    /**
     * 成本调整单-出库核算调尾差
     */
    private DynamicObject costAdjustOutBillType;

    /**
     * 当前核算范围计算类型，是否按成本要素独立批量计算，默认不是
     */
    private boolean isCalByCostElement = false; // 是否按成本项目核算
    /**
     * Reports referenced by the calrptid of the loaded balance layers, keyed by primary key.
     * cacheRpt reuses one of these for a key instead of searching for or creating a report.
     */
    private Map<Object, DynamicObject> rptCacheMap = new HashMap<>();
    /**
     * Built from the cal_balance_fifo metadata. cacheRpt converts a key part to Long before
     * filtering on fields marked true, and compares the raw text otherwise. Fields not found count
     * as not basedata.
     */
    private Map<String, Boolean> fieldIsBaseDateMap = new HashMap<>(16);
    private Map<Long, BigDecimal[]> materialCostMap = new HashMap<>(); // 材料成本
    private Map<Long, BigDecimal[]> feeMap = new HashMap<>(); // 费用
    private Map<Long, BigDecimal[]> processCostMap = new HashMap<>(); // 加工费
    private Map<Long, BigDecimal[]> manufactureCostMap = new HashMap<>(); // 制造费用
    private Map<Long, BigDecimal[]> resourceMap = new HashMap<>(); // 资源损耗
    /**
     * Collects the eid of every bill row read. writeIsCal marks these cost-record entries as
     * calculated after a normal run.
     */
    private Set<Long> entryIdSet = new HashSet<>(16);
    /**
     * 是否启用新取数模型
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * Each element is {cost price source string, designated flag, entry id}. fetchPrice queues
     * them, and one batch update at the end of writeCostRecord writes them.
     */
    private List<Object[]> updateCostPricesParams = new ArrayList<>(16);
    // 即时 成本
    private String realTimePriceName = ResManager.loadKDString("\u5373\u65f6\u6210\u672c", "FIFOCalculate_9",
            "fi-cal-business", new Object[0]);
    // 零成本
    private String zeroCostPriceName = ResManager.loadKDString("\u96f6\u6210\u672c", "FIFOCalculate_10",
            "fi-cal-business", new Object[0]);
    // 赠品
    private String presentPriceName = ResManager.loadKDString("\u8d60\u54c1", "MoveAddAverageCalculate4Sync_0",
            "fi-cal-business", new Object[0]);
    /**
     * These tags are stored in BillInfo.priceTypes to record which source priced a row. hasPrice
     * checks them to decide whether the later fallbacks in inBillFetchPrice and outBillFetchPrice
     * run, and checkBillInfo skips the zero-price check for GROUP_PRICE.
     */
    private static String GROUP_PRICE = "group_price";
    private static String INVENTORY_TRANSACTION_ZEROCOST = "inventory_transaction_zerocost";
    private static String STRATEGY_SYNC_PRICE = "strategy_sync_price";
    private static String BILL_PRICE = "bill_price";
    private static String FIFO_PRICE = "fifo_price";
    /**
     * When the cost account enables standard cost, initial-bill selects include costdiff, and the
     * calculation folds that difference into unit cost and amount.
     */
    private boolean enableStd;//是否启用标准成本
    /**
     * 同步调用
     */
    private boolean isSync = false;
    /**
     * Created only by the six-argument constructor, which is also the only place isSync becomes
     * true, so the isSync-guarded uses never meet a null map. Values are {bizBillId, message,
     * billNo, material number, cost account, bill id, bill entry id, material id}.
     */
    private Map<String, Object[]> errorMsgMap;
    /**
     * 零成本出入库的业务类型
     */
    private Set<Long> zeroInOutBizTypeIds = new HashSet<>(16);
    /**
     * Cost account id -> name. The constructor seeds it for costAccountId, and
     * setCostAcctIdNameMap can replace it. checkBillInfo adds the name to its error text when one
     * is present.
     */
    private Map<Long, String> costAcctIdNameMap = new HashMap<>(16);
    /**
     * Passed with the entry's current cost price source to
     * CostPriceSourceTypeEnum.isUpdateFromExpCalcute. When that returns true, fetchPrice leaves
     * the stored source unchanged.
     */
    private String auditType;

    /**
     * Keyed by calculation organization. inBillFetchPrice unboxes the value for calOrgId, so the
     * constructor must have cached it.
     */
    private Map<Long, Boolean> calOrgPurZeroCostMap = new HashMap<>();// 采购入库零成本生成FIFO余额表

    /**
     * Loads everything the calculation reads later: the divide-basis and dimension columns from a
     * fixed cal_setting record, the standard-cost switch, the period, the bills with their
     * entries, the calculation organization, the cost-adjust-out bill type and the cost-element
     * mode. It also loads the basedata flags of cal_balance_fifo fields, the zero-cost business
     * types, the purchase zero-cost parameter and the account name. Every lookup queries the
     * database.
     */
    public FIFOCalculate(Long[] billIds, String entityName, String opType, long costAccountId) {
        this.entityName = entityName;
        // Adjustment and initial bills keep their rows in "entryentity", so loadEntryMap is filled
        // from that collection for them.
        if ("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)
                || "cal_initbill".equals(entityName)) {
            this.entryName = "entryentity";
        }
        this.billIds = billIds;

        // totalKey becomes the extra column list selected from bills and balances and the extra
        // grouping columns of the summed layers. It is the divide-basis list and the dimension
        // list, each passed through CommonUtils.trimComma and joined by a comma.
        DynamicObject calSetInfo = QueryServiceHelper.queryOne("cal_setting",
                "dividebasiscols,caldimensioncols",
                new QFilter("id", "=", Long.valueOf(683799445774680063L)).toArray());
        this.divideStr = calSetInfo.getString("dividebasiscols");
        this.caldimensionStr = calSetInfo.getString("caldimensioncols");
        this.totalKey = CommonUtils.trimComma(this.divideStr) + ","
                + CommonUtils.trimComma(this.caldimensionStr);

        this.opType = opType;
        this.costAccountId = costAccountId;
        this.omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");

        DynamicObject costAcc = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "enablestandardcost", new QFilter[]{new QFilter("id", "=", costAccountId)});
        this.enableStd = costAcc.getBoolean("enablestandardcost");

        // Initial bills belong to the account's start period and other bills to its current
        // period. The begin date becomes the date of adjustment bills generated for initial bills.
        DynamicObject period = null;
        if ("cal_initbill".equals(entityName)) {
            period = PeriodHelper.getStartPeriod(this.costAccountId);
        } else {
            period = PeriodHelper.getCurrentPeriod(this.costAccountId);
        }
        if (period != null) {
            this.curPeriodId = period.getLong("id");
            this.periodBeginDate = period.getDate("begindate");
        }

        // Loaded once so that checkBalList can build tail-difference adjustment bills from bill
        // data without further queries.
        DynamicObject[] infos = BusinessDataServiceHelper.load(billIds,
                MetadataServiceHelper.getDataEntityType(entityName));
        for (DynamicObject info : infos) {
            loadBillMap.put(info.getLong("id"), info);
            for (DynamicObject entry : info.getDynamicObjectCollection(entryName)) {
                loadEntryMap.put(entry.getLong("id"), entry);
            }
        }

        //获取成本核算组织
        calOrgId = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                new QFilter("id", "=", costAccountId).toArray()).getLong("calorg");

        costAdjustOutBillType = CommonSettingHelper.getCostAdjustOutBillType();
        isCalByCostElement = ParamsHelper.getCostElementByCostAccount(costAccountId);

        //记录FIFO余额表各字段是否为基础资料
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_balance_fifo");
        // Records one flag per property of cal_balance_fifo, true for basedata properties, so
        // cacheRpt can compare key values using the right type.
        for (IDataEntityProperty pro : entitytype.getProperties()) {
            if (pro instanceof BasedataProp) {
                fieldIsBaseDateMap.put(pro.getName(), true);
                continue;
            }
            fieldIsBaseDateMap.put(pro.getName(), false);
        }

        // Only cost records carry a business type (buildBillInfo reads biztype only for them), so
        // the zero-cost business types are loaded only in that case.
        if ("cal_costrecord".equals(entityName)) {
            // 获取零出入库的业务类型
            DynamicObject settingObj = CommonSettingHelper.getSettingObj();
            DynamicObjectCollection bizTypes = settingObj.getDynamicObjectCollection("zeroinoutbiztype");
            for (DynamicObject bizType : bizTypes) {
                zeroInOutBizTypeIds.add(bizType.getDynamicObject("fbasedataid").getLong("id"));
            }
        }

        //缓存核算组织的采购取零成本参数
        Boolean isPurZeroCost = calOrgPurZeroCostMap.get(calOrgId);
        // The map is empty for a new instance, so this always queries the application parameter
        // once and caches it under calOrgId for inBillFetchPrice.
        if (isPurZeroCost == null) {
            isPurZeroCost = (Boolean) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgId, 0L,
                    "ispurfetchzerocost");
            calOrgPurZeroCostMap.put(calOrgId, isPurZeroCost);
        }
        // Lets checkBillInfo name the current cost account in its messages unless the caller
        // replaces the map.
        cacheCostAcctIdNameMap(new HashSet<>(Collections.singletonList(Long.valueOf(costAccountId))));
    }

    /**
     * Synchronized variant: errors are collected in errorMsgMap and returned by calculate4Sync
     * instead of being thrown. The zero-cost business types are loaded again here, which only
     * re-adds the same ids to the set.
     */
    public FIFOCalculate(Long[] billIds, String entityName, String opType,
                         long costAccountId, boolean isSync, String auditType) {
        this(billIds, entityName, opType, costAccountId);
        this.isSync = isSync;
        this.errorMsgMap = new HashMap<>();
        if ("cal_costrecord".equals(entityName)) {
            // 获取零出入库的业务类型
            DynamicObject settingObj = CommonSettingHelper.getSettingObj();
            DynamicObjectCollection bizTypes = settingObj.getDynamicObjectCollection("zeroinoutbiztype");
            for (DynamicObject bizType : bizTypes) {
                zeroInOutBizTypeIds.add(bizType.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        this.auditType = auditType;
    }

    /**
     * Computes everything in memory first, then persists it. On a fresh instance writeToDB has
     * nothing collected yet, so calling it alone writes nothing.
     */
    public void calculate() {
        //先做计算，再更新数据库
        calculate4NotToDB();
        //将计算的数据写入数据库中
        writeToDB();
    }

    /**
     * Reads the bill rows, caches group-relation and synchronized prices for cost records, and
     * gathers calculation ranges, materials and linked cost-record entries. It then loads the
     * matching balance layers and their reports, adds a summed layer per entry, and dispatches
     * rows to handleCalRangeDataSet or handleDivideDataSet. The only database write during this
     * phase is the cost price source that checkBillInfo may update.
     */
    public void calculate4NotToDB() {
        //取得出入库单据的结果集合
        DataSet finalDataSet = getBillDataSet(billIds, entityName);
        // An unknown entity name yields null and an empty bill set yields an empty data set; both
        // end the calculation with no state collected.
        if (null == finalDataSet || finalDataSet.isEmpty()) {
            //没有核算单据，直接计算结束
            return;
        }

        // With standard cost, the initial bill's cost difference is spread into the figures.
        // Example: unit cost 5, costdiff 20, quantity 10 and amount 50 give unit cost 5 + 20/10 =
        // 7 and amount 70.
        if (enableStd && "cal_initbill".equals(entityName)) {
            String selects = getInitCalAliasSelects()
                    + ",(unitactualcost+costdiff/billqty) as unitactualcost,billcost+costdiff as billcost";
            finalDataSet = finalDataSet.select(selects);
        }
        // Both caches are filled before any row is priced, because fetchGroupPrice and
        // fetchSyncPrice only read them. Each pass works on finalDataSet.copy(), so the original
        // data set stays available for the later filters and groupings.
        if ("cal_costrecord".equals(entityName)) {
            cacheBillGroup(finalDataSet.copy());
            cacheCostPrice(finalDataSet.copy());
        }

        //存放包含分摊维度的单据
        Set<Long> calRangeSet = new HashSet<>(16);
        //存放单据行中的物料
        Set<Long> materialSet = new HashSet<>(16);
        // Non-zero costrecordentryid values appear only on adjustment rows, where they come from
        // invbillentryid. Their ancestors are needed to put the linked layer first.
        Set<Long> costRecordEntryIdSet = new HashSet<>(16);

        // Single pass that collects ranges, materials, linked cost-record entries and every entry
        // id. Zero range ids and zero linked-entry ids are left out of their sets.
        for (Object item : finalDataSet.copy()) {
            Row row = (Row) item;
            long calRangeEntryId = row.getLong("calRange");
            //包含分摊维度的单据行包含在calRangeSet中
            if (calRangeEntryId != 0) {
                calRangeSet.add(calRangeEntryId);
            }
            materialSet.add(row.getLong("material"));
            if (row.getLong("costrecordentryid") != 0) {
                costRecordEntryIdSet.add(row.getLong("costrecordentryid"));
            }
            entryIdSet.add(row.getLong("eid"));
        }
        if (!costRecordEntryIdSet.isEmpty()) {
            // Maps each linked cost-record entry to its ancestor entry. The data set is closed in
            // finally even if reading fails.
            DataSet entryAncestorData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "entry.ancestorentryid,entry.id", new QFilter("entry.id", "in",
                            costRecordEntryIdSet).toArray(), null);
            try {
                for (Object o : entryAncestorData) {
                    Row row = (Row) o;
                    costRecordChildMap.put(row.getLong("entry.id"), row.getLong("entry.ancestorentryid"));
                }
            } finally {
                entryAncestorData.close();
            }
        }


        // 查询核算范围是否包含分录
        DataSet calRangeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_calrange",
                "id,entry.id",
                new QFilter("id", "in", calRangeSet).toArray(),
                null);

        // calRangeSet is reused: it is emptied and refilled with only the ranges that have at
        // least one entry row. Rows whose range has no entries therefore fall to the divide-basis
        // path.
        try {
            calRangeSet.clear();
            for (Object calRangeRow : calRangeDataSet) {
                Row calRangeRowRow = (Row) calRangeRow;
                // 只保留包含分录的核算范围
                if (calRangeRowRow.getLong("entry.id") != 0) {
                    calRangeSet.add(calRangeRowRow.getLong("id"));
                }
            }
        } finally {
            calRangeDataSet.close();
        }

        //取得核算账簿和物料相关的核算结果集合
        QFilter filterBal = new QFilter("material", "in", materialSet);
        // Layers are limited to this cost account, to the bill materials and to layers with
        // non-zero quantity or amount, so fully consumed layers are not loaded.
        filterBal.and("costaccount", "=", costAccountId);
        QFilter balFilter = new QFilter("endqty", "<>", 0);
        balFilter.or("endcost", "<>", 0);
        filterBal.and(balFilter);
        // The totalKey columns are selected so layers can be matched to bill rows on the same
        // divide-basis and dimension fields. costelement and costsubelement are read as strings to
        // line up with the '-1' markers of summary rows.
        DataSet balDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_balance_fifo",
                "id,material,costaccount,endqty,endcost,endunitcost,calrptid,calrange"
                        + ",bizdate,auditdate,billno,entryseq,billentryid as entryid"
                        + ",to_char(costelement) as costelement,to_char(costsubelement) as costsubelement,"
                        + totalKey, filterBal.toArray(), null);
        // 缓存余额对应的核算报告
        Set<Long> calRptIdSet = new HashSet<>();
        // Collects the report ids of the layers and loads those reports once, so cacheRpt can
        // attach new rows to the report that already shows a layer.
        for (Object calRpt : balDataSet.copy()) {
            Row rptRow = (Row) calRpt;
            calRptIdSet.add(rptRow.getLong("calrptid"));
        }
        DynamicObject[] calRptList = BusinessDataServiceHelper.load(calRptIdSet.toArray(),
                        MetadataServiceHelper.getDataEntityType("cal_calculateoutrpt"));
        for (DynamicObject rpt : calRptList) {
            rptCacheMap.put(rpt.getPkValue(), rpt);
        }
        // 汇总各成本要素得到总成本行，成本要素记为-1
        DataSet groupedBalDataSet = balDataSet.copy()
                .groupBy(
                        (String[]) ArrayUtils.concatAll(
                                new String[]{"material", "costaccount", "endqty", "calrptid", "calrange",
                                        "bizdate", "auditdate", "billno", "entryseq", "entryid"},
                                new String[][]{totalKey.split(",")}))
                .sum("endcost").sum("endunitcost").finish()
                .select("-1L as id,material,costaccount,endqty,endcost,endunitcost,calrptid,calrange"
                        + ",bizdate,auditdate,billno,entryseq,entryid"
                        + ",'-1' as costelement,'-1' as costsubelement,"
                        + totalKey);
        // groupedBalDataSet groups the layers by every column except the cost elements (quantity
        // included) and sums amount and unit cost, giving a summary layer with id -1 and element
        // '-1'. Example: material 30 and fee 10 on one 5-unit layer become one 5-unit summary
        // layer of 40. The union is then ordered by business date, audit date, bill number, entry
        // sequence and element.
        DataSet unionDataSet = balDataSet.union(groupedBalDataSet);
        unionDataSet = unionDataSet.orderBy(new String[]{"bizdate asc", "auditdate asc",
                "billno asc", "entryseq asc", "costsubelement asc"
        });

        // Rows whose range has entries are processed per calculation range. All other rows,
        // including those with range 0, are processed per divide basis. Without such ranges, every
        // row takes the divide-basis path.
        if (!calRangeSet.isEmpty()) {
            // The QFilter is rendered with toString and applied as a data-set filter expression.
            QFilter dynamicFilter = new QFilter("calrange", "in", calRangeSet);
            DataSet calRangeFinalDataSet = finalDataSet.copy().filter(dynamicFilter.toString());
            if (!calRangeFinalDataSet.isEmpty()) {
                // Receives a copy of the layers because the divide-basis path below receives
                // unionDataSet itself.
                handleCalRangeDataSet(finalDataSet.copy(), calRangeFinalDataSet, unionDataSet.copy());
            }
            QFilter dynamicFilter2 = new QFilter("calrange", "not in", calRangeSet);
            DataSet divideFinalDataSet = finalDataSet.copy().filter(dynamicFilter2.toString());
            if (!divideFinalDataSet.isEmpty()) {
                handleDivideDataSet(finalDataSet.copy(), divideFinalDataSet, unionDataSet);
            }
        } else {
            handleDivideDataSet(finalDataSet.copy(), finalDataSet, unionDataSet);
        }
    }

    /**
     * Persists in this order: layers, then reports, then cost-record figures and calculated flags
     * (cost records only), and finally the generated adjustment bills. The last step saves and
     * audits those bills and may throw KDBizException after the earlier writes have already run.
     */
    public void writeToDB() {
        //更新数据库中的历史核算结果表
        writeFifoBal();

        //更新数据库中的核算报告表
        writeRpt();

        if ("cal_costrecord".equals(entityName)) {
            //回写核算成本记录
            writeCostRecord();
            // Flags are set only for cost records and, inside writeIsCal, only on a normal run.
            writeIsCal(entryIdSet);
        }

        //回写生成成本调整单
        writeCostAdjust();
    }

    /**
     * Same steps as calculate4NotToDB, without writing. Returns the error rows collected for the
     * caller, or null when there were no bill rows or no errors. With the four-argument
     * constructor errorMsgMap is null, so the result is null.
     */
    public Collection<Object[]> calculate4Sync() {
        //取得出入库单据的结果集合
        DataSet finalDataSet = getBillDataSet(billIds, entityName);
        if (null == finalDataSet || finalDataSet.isEmpty()) {
            //没有核算单据，直接计算结束
            return null;
        }

        if (enableStd && "cal_initbill".equals(entityName)) {
            String selects = getInitCalAliasSelects()
                    + ",(unitactualcost+costdiff/billqty) as unitactualcost,billcost+costdiff as billcost";
            finalDataSet = finalDataSet.select(selects);
        }
        if ("cal_costrecord".equals(entityName)) {
            cacheBillGroup(finalDataSet.copy());
            cacheCostPrice(finalDataSet.copy());
        }

        //存放包含分摊维度的单据
        Set<Long> calRangeSet = new HashSet<>(16);
        //存放单据行中的物料
        Set<Long> materialSet = new HashSet<>(16);
        Set<Long> costRecordEntryIdSet = new HashSet<>(16);

        for (Object item : finalDataSet.copy()) {
            Row row = (Row) item;
            long calRangeEntryId = row.getLong("calRange");
            //包含分摊维度的单据行包含在calRangeSet中
            if (calRangeEntryId != 0) {
                calRangeSet.add(calRangeEntryId);
            }
            materialSet.add(row.getLong("material"));
            if (row.getLong("costrecordentryid") != 0) {
                costRecordEntryIdSet.add(row.getLong("costrecordentryid"));
            }
            entryIdSet.add(row.getLong("eid"));
        }
        if (!costRecordEntryIdSet.isEmpty()) {
            DataSet entryAncestorData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "entry.ancestorentryid,entry.id", new QFilter("entry.id", "in",
                            costRecordEntryIdSet).toArray(), null);
            try {
                for (Object o : entryAncestorData) {
                    Row row = (Row) o;
                    costRecordChildMap.put(row.getLong("entry.id"), row.getLong("entry.ancestorentryid"));
                }
            } finally {
                entryAncestorData.close();
            }

        }

        // 查询核算范围是否包含分录
        DataSet calRangeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_calrange",
                "id,entry.id",
                new QFilter("id", "in", calRangeSet).toArray(),
                null);
        try {
            calRangeSet.clear();
            for (Object calRangeRow : calRangeDataSet) {
                Row calRangeRowRow = (Row) calRangeRow;
                // 只保留包含分录的核算范围
                if (calRangeRowRow.getLong("entry.id") != 0) {
                    calRangeSet.add(calRangeRowRow.getLong("id"));
                }
            }
        } finally {
            calRangeDataSet.close();
        }


        //取得核算账簿和物料相关的核算结果集合
        QFilter filterBal = new QFilter("material", "in", materialSet);
        filterBal.and("costaccount", "=", costAccountId);
        QFilter balFilter = new QFilter("endqty", "<>", 0);
        balFilter.or("endcost", "<>", 0);
        filterBal.and(balFilter);

        DataSet balDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_balance_fifo",
                "id,material,costaccount,endqty,endcost,endunitcost,calrptid,calrange"
                        + ",bizdate,auditdate,billno,entryseq,billentryid as entryid"
                        + ",to_char(costelement) as costelement,to_char(costsubelement) as costsubelement,"
                        + totalKey, filterBal.toArray(), null);

        // 缓存余额对应的核算报告
        Set<Long> calRptIdSet = new HashSet<>();
        for (Object calRpt : balDataSet.copy()) {
            Row rptRow = (Row) calRpt;
            calRptIdSet.add(rptRow.getLong("calrptid"));
        }
        DynamicObject[] calRptList = BusinessDataServiceHelper.load(calRptIdSet.toArray(),
                MetadataServiceHelper.getDataEntityType("cal_calculateoutrpt"));
        for (DynamicObject rpt : calRptList) {
            rptCacheMap.put(rpt.getPkValue(), rpt);
        }

        // 汇总各成本要素得到总成本行，成本要素记为-1
        DataSet groupedBalDataSet = balDataSet.copy()
                .groupBy(
                        (String[]) ArrayUtils.concatAll(
                                new String[]{"material", "costaccount", "endqty", "calrptid", "calrange",
                                        "bizdate", "auditdate", "billno", "entryseq", "entryid"},
                                new String[][]{totalKey.split(",")}))
                .sum("endcost")
                .sum("endunitcost").finish()
                .select("-1L as id,material,costaccount,endqty,endcost,endunitcost,calrptid,calrange"
                        + ",bizdate,auditdate,billno,entryseq,entryid"
                        + ",'-1' as costelement,'-1' as costsubelement,"
                        + totalKey);

        DataSet unionDataSet = balDataSet.union(groupedBalDataSet);
        unionDataSet = unionDataSet.orderBy(new String[]{"bizdate asc", "auditdate asc",
                "billno asc", "entryseq asc", "costsubelement asc"
        });

        if (!calRangeSet.isEmpty()) {
            QFilter dynamicFilter = new QFilter("calrange", "in", calRangeSet);
            DataSet calRangeFinalDataSet = finalDataSet.copy().filter(dynamicFilter.toString());
            if (!calRangeFinalDataSet.isEmpty()) {
                handleCalRangeDataSet(finalDataSet.copy(), calRangeFinalDataSet, unionDataSet.copy());
            }
            QFilter dynamicFilter2 = new QFilter("calrange", "not in", calRangeSet);
            DataSet divideFinalDataSet = finalDataSet.copy().filter(dynamicFilter2.toString());
            if (!divideFinalDataSet.isEmpty()) {
                handleDivideDataSet(finalDataSet.copy(), divideFinalDataSet, unionDataSet);
            }
        } else {
            handleDivideDataSet(finalDataSet.copy(), finalDataSet, unionDataSet);

        }

        // Each value is the Object[] built in handleDetailDataSet for an entry whose checkBillInfo
        // message was not empty.
        return ((null != errorMsgMap) && !errorMsgMap.isEmpty()) ? errorMsgMap.values() : null;
    }

    private void writeIsCal(Set<Long> entryIdSet) {
        // A reversal (opType "0") leaves the flags untouched. An empty set returns early, because
        // trimming the trailing comma from an empty builder would fail.
        if (entryIdSet.isEmpty() || "0".equals(opType)) {
            return;
        }
        StringBuilder sb = new StringBuilder();

        for (long entryId : entryIdSet) {
            sb.append(entryId).append(",");
        }
        // Drops the trailing comma: ids 11 and 12 give "11,12" and the statement "... where
        // fentryid in (11,12)". The ids are longs, so only numeric text reaches the SQL.
        String ids = sb.substring(0, sb.length() - 1);
        String sql = "update t_cal_calcostrecordentry set fiscalculated = '1' where fentryid in (" + ids + ")";
        DB.execute(CommonUtils.getCalDBRouteKey(), sql);
    }

    /**
     * 获取单据数据集
     *
     * @param billIds
     * @param entityName
     * @return
     */
    private DataSet getBillDataSet(Long[] billIds, String entityName) {

        // Each branch queries the summary rows (sub-element '-1', whole-entry amounts) and the
        // per-sub-element rows with the same filter, then unions them. Both select lists share the
        // same aliases, so the union lines up. Any other entity name returns null.
        if ("cal_costrecord".equals(entityName)) {

            //表头过滤条件
            QFilter q = new QFilter("id", "in", billIds);
            //分录层过滤条件
            q.and("entry.accounttype", "=", AccountTypeEnum.FIN_FOUT.getValue());
            // Only entries of account type AccountTypeEnum.FIN_FOUT on non-initial, non-split
            // bills of this cost account are calculated. Both the inventory scheme and the
            // inventory type must forward amounts.
            q.and("isinitbill", "=", false);
            //非拆单子单
            q.and("issplitcreate", "=", Boolean.FALSE);
            if (null != billEntryIds) {
                //传入分录id时仅计算这些分录
                q.and("entry.id", "in", billEntryIds);
            }
            //分录拆分实时计算时只取已计算的分录
            if ("0".equals(opType) && CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
                // For a reversal with the entry-split real-time parameter on, only entries already
                // flagged as calculated are reversed. These are the entries writeIsCal flagged on
                // the normal run.
                q.and("entry.iscalculated", "=", true);
            }

            q.and("costaccount", "=", costAccountId);
            q.and("invscheme.isforwardamount", "=", Boolean.TRUE);
            q.and("entry.invtype.isforwardamount", "=", Boolean.TRUE);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
                    getCostRecordSelects(false), q.toArray(), null);

            //成本子要素明细数据
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costrecord_subentity",
                    getCostRecordSelects(true), q.toArray(), null);

            return dataSet.union(detailDataSet);

        } else if ("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)) {

            // Adjustment bills are filtered only by bill id and account type; no forwarding-amount
            // check applies.
            QFilter q = new QFilter("id", "in", billIds);
            q.and("entryentity.accounttype", "=", AccountTypeEnum.FIN_FOUT.getValue());
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
                    getCostAdjustSelects(false), q.toArray(), null);

            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity",
                    getCostAdjustSelects(true), q.toArray(), null);

            return dataSet.union(detailDataSet);
        } else if ("cal_initbill".equals(entityName)) {

            QFilter q = new QFilter("id", "in", billIds);
            q.and("entryentity.accounttype", "=", AccountTypeEnum.FIN_FOUT.getValue());
            // Initial entries with both zero quantity and zero amount are skipped.
            QFilter q1 = new QFilter("entryentity.baseqty", "!=", 0);
            q1.or("entryentity.amount", "!=", 0);
            q.and(q1);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
                    getInitBillSelects(false), q.toArray(), null);

            // Unlike the other two branches, both queries here use entityName;
            // getInitBillSelects(true) reaches the sub-entry fields itself.
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
                    getInitBillSelects(true), q.toArray(), null);

            return dataSet.union(detailDataSet);
        }
        return null;
    }

    /**
     * 按核算维度逐个处理核算范围数据
     *
     * @param finalDataSet
     * @param calRangeDataSet
     * @param balDataSet
     */
    private void handleCalRangeDataSet(DataSet finalDataSet, DataSet calRangeDataSet, DataSet balDataSet) {

        // One pass per distinct calculation dimension. The rows of each dimension are matched to
        // layers on calrange, the dimension fields, costelement and costsubelement.
        finalDataSet = finalDataSet.groupBy(new String[]{"caldimension", "caldimensionstr"}).finish().select(new String[]{"caldimension", "caldimensionstr"});

        //按核算维度分别处理
        for (Row row : finalDataSet) {
            DataSet copyCalRangeDataSet = calRangeDataSet.copy();

            long caldimensionid = row.getLong("caldimension");

            //获取当前核算维度下的数据
            copyCalRangeDataSet = copyCalRangeDataSet.filter("caldimension = " + caldimensionid);

            // Within an entry, sorting by element descending puts the '-1' summary row after its
            // sub-element rows. handleDetailDataSet relies on this when it takes the last row of
            // an entry as the parent.
            copyCalRangeDataSet = copyCalRangeDataSet.orderBy(
                    new String[]{"bizdate", "auditdate", "billno", "entryseq", "costsubelement desc"});

            String fifoKey = ("");

            String caldimension = row.getString("caldimensionstr");

            // Example: dimension fields "lot" give the key fields
            // calrange,lot,costelement,costsubelement. A dimension id of 0 gives
            // calrange,costelement,costsubelement.
            if (caldimensionid != 0) {
                fifoKey = "calrange" + "," + CommonUtils.trimComma(caldimension);
            } else {
                fifoKey = "calrange";
            }

            fifoKey += "," + "costelement";
            fifoKey += "," + "costsubelement";
            String[] onFields = fifoKey.split(",");

            DataSet copyRCDataSet = balDataSet.copy();

            copyRCDataSet = copyRCDataSet.orderBy(new String[]{"bizdate", "auditdate", "billno", "entryseq"});
            copyCalRangeDataSet = copyCalRangeDataSet.orderBy(
                    new String[]{"bizdate", "auditdate", "billno", "entryseq", "costsubelement desc"});
            // Projects the rows onto the fixed alias order of getAliasSelects, so every group has
            // the same columns whatever the entity.
            copyCalRangeDataSet = copyCalRangeDataSet.select(this.getAliasSelects().split(","));

            // Layers are matched on the key fields plus costaccount and material.
            List<String> allKeysSet = this.getAllKeys(onFields);

            //按关联键分组结存数据
            Map<String, List<SelfBalInfo>> balDataMap = new HashMap<>(16);
            // Layers are read in business-date, audit-date, bill-number and entry-sequence order,
            // so each list in balDataMap is oldest first, the order FIFO consumption walks.
            for (Row calBalRow : copyRCDataSet) {
                String joinKey = this.getJoinKey(allKeysSet, calBalRow);
                SelfBalInfo selfBalInfo = new SelfBalInfo();
                selfBalInfo.setBalid((Long) calBalRow.get("id"));
                selfBalInfo.setEndqty((BigDecimal) calBalRow.get("endqty"));
                selfBalInfo.setEndcost((BigDecimal) calBalRow.get("endcost"));
                selfBalInfo.setEndunitcost((BigDecimal) calBalRow.get("endunitcost"));
                selfBalInfo.setCalrptid((Long) calBalRow.get("calrptid"));
                selfBalInfo.setBalbizdate((Date) calBalRow.get("bizdate"));
                selfBalInfo.setBalauditdate((Date) calBalRow.get("auditdate"));
                selfBalInfo.setBalbillno((String) calBalRow.get("billno"));
                selfBalInfo.setBalentryseq((Integer) calBalRow.get("entryseq"));
                selfBalInfo.setBalentryid((Long) calBalRow.get("entryid"));

                List<SelfBalInfo> balData = balDataMap.get(joinKey);

                if (balData == null) {
                    balData = new ArrayList<>(16);
                    balData.add(selfBalInfo);
                    balDataMap.put(joinKey, balData);
                } else {
                    balData.add(selfBalInfo);
                }
            }
            // Reports must be in rptMap before handleDetailDataSet, because insertBalSet and
            // addRptEntry look them up by report key. false keeps dividebasisvalue unset on new
            // reports for range-based groups.
            this.cacheRpt(copyCalRangeDataSet.copy(), balDataMap, onFields, false);
            this.handleDetailDataSet(copyCalRangeDataSet, balDataMap, onFields);
        }
    }

    /**
     * 将核算范围内计算数据写入成本调整单
     */
    private void writeCostAdjust() {
        // Saves the generated tail-difference adjustment bills, reloads them as
        // cal_costadjust_subentity and audits them with operation and permission checks skipped.
        // Any audit error becomes a KDBizException with one message per line. Under the old
        // balance model, the audited entries are then applied to the balance through
        // BalanceCalculator.
        if (!costAdjustMap.isEmpty()) {
            Set<Long> costAdjustEntryIdSet = new HashSet<>(16);
            Set<Long> costAdjustBillIdSet = new HashSet<>(16);
            // Saved before auditing so the audit can load them by id.
            SaveServiceHelper.save(costAdjustMap.values().toArray(new DynamicObject[0]));
            for (Entry<Long, DynamicObject> entry : costAdjustMap.entrySet()) {
                DynamicObject info = entry.getValue();
                costAdjustBillIdSet.add(info.getLong("id"));
                for (DynamicObject entryInfo : info.getDynamicObjectCollection("entryentity")) {
                    costAdjustEntryIdSet.add(entryInfo.getLong("id"));
                }
            }
            //审核成本调整单

            DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(costAdjustBillIdSet.toArray(),
                    MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity"));
            OperateOption option = OperateOption.create();
            option.setVariableValue("ignoreop", "true");     //跳过操作校验
            option.setVariableValue("ishasright",
                    "true");//跳过权限校验
            OperationResult result = OperationServiceHelper.executeOperate("audit",
                    "cal_costadjust_subentity", costAdjusts, option);
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            if (!errors.isEmpty()) {

                StringBuilder msg = new StringBuilder();
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    msg.append(operror.getMessage()).append('\n');
                }
                throw new KDBizException(msg.toString());
            }
            //旧取数模型下更新成本调整对结存的影响
            if (!isNewBalance) {
                new BalanceCalculator().updateBalance4CostAdjust(costAdjustEntryIdSet.toArray());
            }
        }
    }

    /**
     * 将核算范围内计算数据写入成本记录
     */
    private void writeCostRecord() {
        // Writes the calculated costs back. Sub-element cost and unit cost go to each detail. In
        // cost-element mode, CostElementHelper then rolls everything up. Otherwise per-entry sums
        // and per-category group amounts are written, followed by the process-cost roll-up for
        // entries in omInCostRecordEntrys and the material-cost roll-up for the others. Finally
        // the queued cost price sources are written.
        if (!recordCostMap.isEmpty()) {
            String recordUpateSql = "update t_cal_costrecord_detail set factualcost = ?,funitactualcost = ? where fentryid = ? and fcostsubelementid = ?";
            List<Object[]> recordList = new ArrayList<>(recordCostMap.size());
            for (Entry<String, BigDecimal[]> entry : recordCostMap.entrySet()) {
                String key = entry.getKey();
                // Keys have the form "entryId|subElementId". The pipe is escaped because split
                // takes a regular expression.
                String[] keys = key.split("\\|");
                BigDecimal[] costs = entry.getValue();
                Long entryId = Long.valueOf(keys[0]);
                Long subElementId = Long.valueOf(keys[1]);

                BigDecimal actualCost = costs[0];
                BigDecimal unitCost = costs[1];
                Object[] param = new Object[]{
                        actualCost,
                        unitCost,
                        entryId,
                        subElementId
                };
                recordList.add(param);
            }
            //如果批量的集合不为空，则进行批量更新
            if (!recordList.isEmpty()) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), recordUpateSql, recordList);
            }
        }
        if (!costRecordEntrySet.isEmpty()) {
            //按成本要素独立批量计算
            if (isCalByCostElement) {
                CostElementHelper.calCostRecordAllCost(costRecordEntrySet.toArray(new Long[0]));
            } else {
                //更新成本记录分录的成本合计和单位成本合计
                if (!recordCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set factualcost = ? ,funitactualcost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(recordCostMap.size());
                    // Adds up the sub-element pairs per entry. Example: entry 7 with sub-elements
                    // (30, 3) and (10, 1) is written as actual cost 40 and unit cost 4.
                    Map<Long, BigDecimal[]> entryCostMap = new HashMap<>(recordCostMap.size());
                    for (Entry<String, BigDecimal[]> entry : recordCostMap.entrySet()) {
                        String key = entry.getKey();
                        String[] keys = key.split("\\|");
                        Long entryId = Long.valueOf(keys[0]);
                        BigDecimal[] costs = entry.getValue();
                        BigDecimal[] sum = entryCostMap.get(entryId);
                        if (sum == null) {
                            entryCostMap.put(entryId, new BigDecimal[]{costs[0], costs[1]});
                        } else {
                            sum[0] = sum[0].add(costs[0]);
                            sum[1] = sum[1].add(costs[1]);
                        }
                    }
                    for (Entry<Long, BigDecimal[]> entry : entryCostMap.entrySet()) {
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{
                                costs[0],
                                costs[1],
                                entry.getKey()
                        };
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                //更新原材料
                if (!materialCostMap.isEmpty()) {
                    // Each category map holds {amount, unit amount} per entry. It is filled only
                    // by fetchGroupPrice, when that category came from the group-relation cache.
                    String sql = "update t_cal_calcostrecordentry set fmaterialcost = ? ,funitmaterialcost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(materialCostMap.size());
                    for (Entry<Long, BigDecimal[]> entry : materialCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{
                                costs[0],
                                costs[1],
                                entryId
                        };
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                //更新费用
                if (!feeMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set ffee = ? ,funitfee = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(feeMap.size());
                    for (Entry<Long, BigDecimal[]> entry : feeMap.entrySet()) {
                        long entryId = entry.getKey();
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{
                                costs[0],
                                costs[1],
                                entryId
                        };
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                //更新加工费
                if (!processCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fprocesscost = ? ,funitprocesscost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(processCostMap.size());
                    for (Entry<Long, BigDecimal[]> entry : processCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{
                                costs[0],
                                costs[1],
                                entryId
                        };
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                //更新制造费用
                if (!manufactureCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fmanufacturecost = ? ,funitmanufacturecost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(manufactureCostMap.size());
                    for (Entry<Long, BigDecimal[]> entry : manufactureCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{
                                costs[0],
                                costs[1],
                                entryId
                        };
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                //更新资源
                if (!resourceMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fresource = ? ,funitresource = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(resourceMap.size());
                    for (Entry<Long, BigDecimal[]> entry : resourceMap.entrySet()) {
                        long entryId = entry.getKey();
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{
                                costs[0],
                                costs[1],
                                entryId
                        };
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }
                //加工费处理

                CostElementHelper.calCostRecordProcessCost(omInCostRecordEntrys.toArray(new Long[0]));

                //物料成本处理
                CostElementHelper.calCostRecordMaterialCost(notOmInCostRecordEntrys.toArray(new Long[0]));


            }

        }
        // Runs even when no costs were recorded, because fetchPrice queues price-source changes
        // independently.
        if (updateCostPricesParams.size() > 0) {
            String updatecostrecordentrysql = " update t_cal_calcostrecordentry set fcostpricesource = ?,fdesignatedcost = ? where fentryid = ?";
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updatecostrecordentrysql, updateCostPricesParams);
        }
    }

    /**
     * 保存出库核算报告
     */
    private void writeRpt() {

        // Saves every report in rptMap. Their ids are first looked up to split them into new and
        // existing reports, and both groups are saved through SaveServiceHelper.save.
        if (!rptMap.isEmpty()) {

            Map<Long, DynamicObject> insertMap = new HashMap<>(rptMap.size());
            Map<Long, DynamicObject> updateMap = new HashMap<>(rptMap.size());

            for (Entry<String, DynamicObject> entry : rptMap.entrySet()) {
                insertMap.put(entry.getValue().getLong("id"), entry.getValue());
            }

            //判断是否是更新
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_calculateoutrpt", "id", new QFilter("id", "in", insertMap.keySet()).toArray(), null)) {
                for (Row row : dataSet) {
                    updateMap.put(row.getLong("id"), insertMap.get(row.getLong("id")));
                    //已存在的数据从新增集合中移除
                    insertMap.remove(row.getLong("id"));
                }
            }

            if (!insertMap.isEmpty()) {
                SaveServiceHelper.save(insertMap.values().toArray(new DynamicObject[0]));
            }

            if (!updateMap.isEmpty()) {
                SaveServiceHelper.save(updateMap.values().toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 将核算范围内数据保存入先进先出取数模型表
     */
    private void writeFifoBal() {
        //插入取数模型数据
        if (!insertBalSet.isEmpty()) {
            // Persists layer changes in this order: new sub-element layers, quantity/amount/price
            // updates, report links, then deletions from initial-bill reversals. Inserting first
            // lets the fcalrptid update reach layers created in this run.
            SaveServiceHelper.save(insertBalSet.toArray(new DynamicObject[0]));
        }

        //更新取数模型数据
        if (!updateBalMap.isEmpty()) {
            // Values come from updateBalMap in the order {endqty, endcost, endunitcost}, with the
            // id last to match the placeholders.
            String sql = "update t_cal_balance_fifo set fendqty = ?,fendcost = ?,fendunitcost = ? where fid = ?";
            List<Object[]> paramList = new ArrayList<>(updateBalMap.size());
            for (Entry<Long, Object[]> entry : updateBalMap.entrySet()) {
                long id = entry.getKey();
                Object[] o = entry.getValue();
                paramList.add(new Object[]{o[0], o[1], o[2], id});
            }
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
        }
        if (!updateRptMap.isEmpty()) {
            String sql = "update t_cal_balance_fifo set fcalrptid = ? where fid = ?";

            List<Object[]> paramList = new ArrayList<>(updateRptMap.size());
            for (Entry<Long, Long> entry : updateRptMap.entrySet()) {
                paramList.add(new Object[]{entry.getValue(), entry.getKey()});
            }
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
        }
        if (!deleteBalSet.isEmpty()) {
            // Deleted through the entity service, using the ids removed by delBalList4InitBill.
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cal_balance_fifo"), deleteBalSet.toArray());
        }
    }

    /**
     * 处理明细信息
     */
    private void handleDivideDataSet(DataSet finalDataSet, DataSet divideDataSet,  DataSet balDataSet){
        // Works like handleCalRangeDataSet but loops over each distinct divide-basis and dimension
        // pair. Rows are matched to layers on the divide-basis fields, the dimension fields and
        // the cost elements.
        finalDataSet = finalDataSet.groupBy(new String[]{"dividebasis", "dividebasisstr","caldimension", "caldimensionstr"}).finish().
                select(new String[]{"dividebasis", "dividebasisstr", "caldimension", "caldimensionstr"});//核算维度

        for (Row row : finalDataSet) {
            //按照维度字段拆分数据集
            DataSet copyDivideDataSet = divideDataSet.copy();
            long dividebasisid = row.getLong("dividebasis");//维度id
            long caldimensionid = row.getLong("caldimension");//核算维度id
            String dividebasis = row.getString("dividebasisstr");
            // Example: divide basis 11 and dimension 0 select only rows whose cost account uses
            // basis 11 and whose entry has no dimension.
            copyDivideDataSet = copyDivideDataSet.filter("dividebasis = " + dividebasisid
                    + " and caldimension = "  + caldimensionid);
            copyDivideDataSet = copyDivideDataSet.orderBy(new String[]{"bizdate", "auditdate", "billno",
                    "entryseq", "costsubelement desc" });
            String calKey = "";
            String caldimension = row.getString("caldimensionstr");//核算维度
            // Example: divide fields "warehouse" and dimension fields "lot" give
            // warehouse,lot,costelement,costsubelement. With dimension id 0 the key is
            // warehouse,costelement,costsubelement.
            if (caldimensionid !=0){
                calKey = CommonUtils.trimComma(dividebasis) + "," + CommonUtils.trimComma(caldimension);
            }else {
                calKey = CommonUtils.trimComma(dividebasis);
            }
            calKey = calKey + ",costelement,costsubelement";
            String[] onFields = calKey.split(",");

            DataSet copyBalDataSet = balDataSet.copy();

            //单据按照 BIZDATE auditdate billno entryseq排序
            copyBalDataSet = copyBalDataSet.orderBy(new String[]{"bizdate", "auditdate", "billno",
                    "entryseq"});
            //按照 BIZDATE auditdate billno entryseq costsubelement排序
            copyDivideDataSet = copyDivideDataSet.orderBy(new String[]{"bizdate", "auditdate", "billno",
                    "entryseq", "costsubelement desc"});
            // Same alias projection as in the range path, so both paths hand identical columns to
            // handleDetailDataSet.
            copyDivideDataSet = copyDivideDataSet.select(getAliasSelects().split(","));
            List<String> allKeysSet = getAllKeys(onFields);
            Map<String, List<SelfBalInfo>> balDataMap = new HashMap<>(16);
            //将期初单据按每个明细单的唯一条件，分组排序
            for (Row calBalRow : copyBalDataSet) {
                String joinKey = getJoinKey(allKeysSet, calBalRow);
                SelfBalInfo selfBalInfo = new SelfBalInfo();
                selfBalInfo.setBalid((Long) calBalRow.get("id"));
                selfBalInfo.setEndqty((BigDecimal) calBalRow.get("endqty"));
                selfBalInfo.setEndcost((BigDecimal) calBalRow.get("endcost"));
                selfBalInfo.setEndunitcost((BigDecimal) calBalRow.get("endunitcost"));
                selfBalInfo.setCalrptid((Long) calBalRow.get("calrptid"));
                selfBalInfo.setBalbizdate((Date) calBalRow.get("bizdate"));
                selfBalInfo.setBalauditdate((Date) calBalRow.get("auditdate"));
                selfBalInfo.setBalbillno((String) calBalRow.get("billno"));
                selfBalInfo.setBalentryseq((Integer) calBalRow.get("entryseq"));
                selfBalInfo.setBalentryid((Long) calBalRow.get("entryid"));
                List<SelfBalInfo> balData = balDataMap.get(joinKey);
                if (balData == null) {
                    balData = new ArrayList<>(16);
                    balData.add(selfBalInfo);
                    balDataMap.put(joinKey, balData);
                } else {
                    balData.add(selfBalInfo);
                }
            }
            // true lets cacheRpt store the divide-basis value on reports created for these rows.
            cacheRpt(copyDivideDataSet.copy(), balDataMap, onFields, true);
            handleDetailDataSet(copyDivideDataSet, balDataMap, onFields);
        }

    }

    /**
     * 处理按照唯一条件分组好的单据
     */
    private void handleDetailDataSet(DataSet detailDataSet, Map<String, List<SelfBalInfo>> balData, String[] onFields){
        // Walks the ordered rows of one group, building one BillInfo per row and a layer list per
        // detail, then handles each bill entry: prices, sub-element movements, summary movement,
        // validation and report rows. cacheBalMap holds, per key including cost elements, the list
        // last used by a finished detail, so consecutive bills of one key share a list and each
        // consumes what the previous one left.
        Map<String, List<BalInfo>> cacheBalMap = new HashMap<>();
        // Detail id -> its current layer list. Several details may point at the same list object.
        Map<Long, List<BalInfo>> balMap = new HashMap<>();
        List<BillInfo> billList =  new ArrayList<>();
        // Detail id -> key including cost elements. isDetail on this key separates sub-element
        // rows from the summary row.
        Map<Long, String> detailKeyMap = new HashMap<>();
        long lastDetailId = 0;
        String lastKey = "";
        // Keyed by the row's entryid (the sub-entry id for detail rows, the entry id for summary
        // rows), so a repeated row reuses the same BillInfo and is listed once.
        Map<Long, BillInfo> cacheBillMap = new HashMap<>();
        for (Row row : detailDataSet) {
            // key identifies the layer stream including cost elements. parentKey omits them and
            // becomes the BillInfo key that errorMsgMap uses.
            String key = getGroupKey(row, onFields, true);
            String parentKey = getGroupKey(row, onFields, false);
            BillInfo billInfo = cacheBillMap.get(row.getLong("entryid"));
            if (billInfo == null) {
                billInfo = buildBillInfo(row, parentKey);
                cacheBillMap.put(row.getLong("entryid"), billInfo);
            }
            if (!detailKeyMap.containsKey(billInfo.getDetailId())) {
                billList.add(billInfo);
                detailKeyMap.put(billInfo.getDetailId(), key);
            }
            // A key already published by an earlier detail reuses that list, so the layers
            // continue from where that detail left them.
            List<BalInfo> list = cacheBalMap.get(key);
            if (list != null) {
                balMap.put(billInfo.getDetailId(), list);
            } else {
                //获取该明细单对应的期初单
                List<String> allKeys = getAllKeys(onFields);
                String joinKey = getJoinKey(allKeys, row);
                List<SelfBalInfo> selfBalInfos = balData.get(joinKey);

                list = balMap.get(billInfo.getDetailId());
                // When the same detail is seen again, the loaded layers are appended to its
                // existing list.
                if (list != null) {//该明细已有期初时，追加对应的期初
                    if (selfBalInfos != null && !selfBalInfos.isEmpty()) {
                        List<BalInfo> transfer = transferBalInfo(selfBalInfos);
                        if (transfer != null && !transfer.isEmpty()) {
                            list.addAll(transfer);
                        }
                    }
                } else {
                    list = new ArrayList<>();
                    if (selfBalInfos != null && !selfBalInfos.isEmpty()) {
                        //设置明细单子的期初BalInfo
                        List<BalInfo> transfer = transferBalInfo(selfBalInfos);
                        if (transfer != null && !transfer.isEmpty()) {
                            list.addAll(transfer);
                        }
                    }
                    balMap.put(billInfo.getDetailId(), list);
                }
            }

            // When the detail changes, the previous detail's list is published under its key. If
            // the new row has the same key, its fresh list is replaced by that published one.
            // Example: in two consecutive rows of different details with one key, the second first
            // gets fresh layers above, then is switched to the first's list.
            if (lastDetailId != 0 && lastDetailId != billInfo.getDetailId()) {
                cacheBalMap.put(lastKey, balMap.get(lastDetailId));
                if (lastKey.equals(key)) {
                    balMap.put(billInfo.getDetailId(), balMap.get(lastDetailId));
                }
            }

            lastKey = key;
            lastDetailId = billInfo.getDetailId();
        }
        // Groups the BillInfos by bill entry. entryIdList keeps the first-seen order, and because
        // of the sort order each list has its sub-element rows first and its summary row last.
        if (!billList.isEmpty()) {
            Map<Long, List<BillInfo>> map = new HashMap<>();
            List<Long> entryIdList = new ArrayList<>();
            for (BillInfo billInfo : billList) {
                long entryId = billInfo.getBillEntryId();
                if (!entryIdList.contains(entryId)) {
                    entryIdList.add(entryId);
                }
                List<BillInfo> list = map.get(entryId);
                if (list != null) {
                    list.add(billInfo);
                } else {
                    list = new ArrayList<>();
                    list.add(billInfo);
                    map.put(entryId, list);
                }
            }
            //构建核算结果
            if ("cal_costrecord".equals(entityName)) {
                for (Long entryId : entryIdList) {
                    List<BillInfo> list = map.get(entryId);
                    // The last BillInfo of an entry is its summary (sub-element -1) row and acts
                    // as the parent.
                    BillInfo parentBillInfo = list.get(list.size() - 1);
                    //如果存在错误信息,就不执行核算
                    if (isSync && errorMsgMap.containsKey(parentBillInfo.getKey())){
                        // An entry that already failed validation in this synchronized run is left
                        // out.
                        continue;
                    }
                    String queueType = parentBillInfo.getQueueType();
                    // For outbound rows, walks the summary layers until the consumed quantity
                    // reaches the entry quantity. Example: quantity 5 with layers of 3 and 4 units
                    // at zero amount stops after the second layer with 7 units and amount 0, so
                    // zero cost is allowed. Inbound rows start with zero cost allowed only for
                    // presents.
                    if(!"0".equals(queueType)) {
                        BigDecimal baseQty = parentBillInfo.getQty();
                        List<BalInfo> balList = balMap.get(parentBillInfo.getDetailId());
                        parentBillInfo.setIgnoreZeroCost(false);
                        BigDecimal sumQty = BigDecimal.ZERO;
                        BigDecimal sumCost = BigDecimal.ZERO;
                        for(BalInfo balInfo : balList) {
                            sumQty = sumQty.add(balInfo.getQty());
                            sumCost = sumCost.add(balInfo.getCost());
                            if(baseQty.compareTo(sumQty)<=0) {
                                //基本数量已经相等，就不再往后面遍历
                                break;
                            }
                        }
                        //被消耗的期初数量不为0而成本为0时，允许成本为0
                        if(sumQty.compareTo(BigDecimal.ZERO) != 0 && sumCost.compareTo(BigDecimal.ZERO) == 0) {
                            parentBillInfo.setIgnoreZeroCost(true);
                        }
                    }else{
                        //赠品允许成本为0
                        parentBillInfo.setIgnoreZeroCost(parentBillInfo.isPresent());
                    }
                    // A reversal keeps the amounts already on the bill rows. Only a normal run
                    // fetches prices, in inbound or outbound order according to the summary row's
                    // queue type.
                    if ("1".equals(opType)) {//对于正常核算，取最新的价格来核算
                        if ("0".equals(queueType)) {
                            inBillFetchPrice(list, detailKeyMap, balMap);
                        } else {
                            outBillFetchPrice(list, detailKeyMap, balMap);
                        }
                    }
                    // Sub-element results are signed and summed into the summary row. sign is the
                    // sign of the quantity times signnum, and the amount becomes |amount| x sign x
                    // signnum. Example with signnum 1: quantity -2 and amount 10 give -10. Unit
                    // costs are summed as well.
                    BigDecimal sumCost = BigDecimal.ZERO;
                    BigDecimal sumPrice = BigDecimal.ZERO;
                    //汇总父单据的金额
                    for (BillInfo billInfo : list) {
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        if (isDetail(key)) {
                            BigDecimal billQty = billInfo.getQty();
                            long subElementId = billInfo.getCostSubElementId();


                            BigDecimal queueSign = billInfo.getSignnum();//队列影响因子
                            BigDecimal sign = new BigDecimal(billQty.signum()).multiply(queueSign);
                            BigDecimal actualCost = billInfo.getCost();
                            BigDecimal unitCost = billInfo.getPrice();
                            if (actualCost == null) {
                                actualCost = BigDecimal.ZERO;
                            }
                            if (unitCost == null) {
                                unitCost = BigDecimal.ZERO;
                            }
                            actualCost = actualCost.abs().multiply(sign).multiply(queueSign);
                            billInfo.setCost(actualCost);
                            billInfo.setPrice(unitCost);
                            // The price-type tags and labels of the sub-element rows are copied to
                            // the parent, so its report row and later checks see them.
                            parentBillInfo.addAllPriceTypeNames(billInfo.getPriceTypeNames());
                            parentBillInfo.addAllPriceTypes(billInfo.getPriceTypes());
                            sumCost = sumCost.add(actualCost);
                            sumPrice = sumPrice.add(unitCost);
                            //取单据价的明细不记录明细成本
                            if (!billInfo.getPriceTypes().contains(BILL_PRICE)) {
                                // Stores the amount without the second signnum factor for
                                // t_cal_costrecord_detail, and registers the entry for the roll-up
                                // in writeCostRecord.
                                recordCostMap.put(entryId + "|" + subElementId, new BigDecimal[]{actualCost.abs().multiply(sign), unitCost});
                                costRecordEntrySet.add(entryId);
                                if (omInBills.contains(billInfo.getBizEntityObject())) {
                                    omInCostRecordEntrys.add(entryId);
                                } else {
                                    notOmInCostRecordEntrys.add(entryId);
                                }
                            }
                        }
                    }
                    parentBillInfo.setCost(sumCost);
                    parentBillInfo.setPrice(sumPrice);
                    // Id of each generated tail-adjustment detail -> the layer it clears.
                    // checkBalList fills it and addRptEntry4CostAdjust reads it.
                    Map<Long, BalInfo> detailBalMap = new HashMap<>();
                    for (BillInfo billInfo : list) {
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        List<BalInfo> balList = balMap.get(billInfo.getDetailId());
                        if (isDetail(key)) {
                            // Sub-element layers move before validation. checkBalList then looks
                            // at the last layer of each for a leftover amount.
                            calculate4CostRecordDetail(key, onFields, billInfo, balList);
                            checkBalList(billInfo, balList, detailBalMap);
                        }
                    }
                    //计算父单据信息
                    String errorMsg = checkBillInfo(parentBillInfo);
                    //批量情况下如果有错误信息,则记录错误信息,不执行calculate4CostRecord
                    if (isSync && !StringUtils.isEmpty(errorMsg)) {
                        // In synchronized mode an error row is recorded, and the summary movement,
                        // report rows and adjustments of this entry are skipped. Otherwise
                        // checkBillInfo has already thrown on an error.
                        errorMsgMap.put(parentBillInfo.getKey(), new Object[]{parentBillInfo.getBizBillId(),
                                errorMsg, parentBillInfo.getBillNo(), parentBillInfo.getMaterialNum(),
                                parentBillInfo.getCostAccountId(), parentBillInfo.getBillId(),
                                parentBillInfo.getBillEntryId(), parentBillInfo.getMaterialId()});
                    } else {
                        // Moves the summary layers by the summed amount, then takes the last
                        // summary layer as the one a tail adjustment will correct.
                        calculate4CostRecord(detailKeyMap.get(parentBillInfo.getDetailId()), parentBillInfo,
                                balMap.get(parentBillInfo.getDetailId()));
                        List<BalInfo> parentBalList = balMap.get(parentBillInfo.getDetailId());
                        String parentKey = detailKeyMap.get(parentBillInfo.getDetailId());
                        BalInfo parentBalInfo = parentBalList.get(parentBalList.size() - 1);
                        // Report rows are added with the summary row first, then each sub-element
                        // row in list order.
                        addRptEntry(parentKey, parentBillInfo, parentBalList);
                        for (int j = 0; j < list.size() - 1; j++) {
                            BillInfo billInfo = list.get(j);
                            String key = detailKeyMap.get(billInfo.getDetailId());
                            List<BalInfo> balList = balMap.get(billInfo.getDetailId());
                            addRptEntry(key, billInfo, balList);
                        }
                        //处理调价信息
                        DynamicObject costAdjustbill = costAdjustMap.get(parentBillInfo.getBillId());
                        DynamicObject costAdjustEntry = costAdjustEntryMap.get(parentBillInfo.getBillEntryId());
                        // Only entries for which checkBalList created an adjustment get the extra
                        // adjustment rows.
                        if (costAdjustbill != null && costAdjustEntry != null) {
                            addRptEntry4CostAdjust(parentKey, parentBillInfo, parentBalInfo, detailBalMap, costAdjustbill, costAdjustEntry);
                        }
                    }
                }
            } else if ("cal_costadjustbill".equals(entityName)
                    || "cal_costadjust_subentity".equals(entityName)) {
                // Adjustment bills: every row, summary included, is applied to its layers, and
                // only sub-element rows go through checkBalList.
                for (Long entryId : entryIdList) {
                    List<BillInfo> list = map.get(entryId);
                    Map<Long, BalInfo> detailBalMap = new HashMap<>();
                    for (BillInfo billInfo : list) {
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        List<BalInfo> balList = balMap.get(billInfo.getDetailId());
                        if (billInfo.getCostRecordEntryId() != 0 && !balList.isEmpty()) {
                            // When the adjustment points at a cost-record entry, that entry's
                            // layer (or its ancestor's) is moved to the front so the amount lands
                            // on it. The reordered list holds the same BalInfo objects, so merges
                            // still change the shared layers, and the non-empty check keeps
                            // addBalList off the copy.
                            List<BalInfo> copyBalList = createSortList4CostAdjust(billInfo.getCostRecordEntryId(), balList);
                            calculate4CostAdjust(key, onFields, billInfo, copyBalList);
                        } else {
                            calculate4CostAdjust(key, onFields, billInfo, balList);
                        }

                        if (isDetail(key)) {
                            checkBalList(billInfo, balList, detailBalMap);
                        }
                    }
                    BillInfo parentBillInfo = list.get(list.size() - 1);
                    List<BalInfo> parentBalList = balMap.get(parentBillInfo.getDetailId());
                    String parentKey = detailKeyMap.get(parentBillInfo.getDetailId());
                    // Taken after the summary row was applied, so this is the summary layer the
                    // adjustment rows report against.
                    BalInfo parentBalInfo = parentBalList.get(parentBalList.size() - 1);
                    addRptEntry(parentKey, parentBillInfo, parentBalList);
                    for (int j = 0; j < list.size() - 1; j++) {
                        BillInfo billInfo = list.get(j);
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        List<BalInfo> balList = balMap.get(billInfo.getDetailId());
                        addRptEntry(key, billInfo, balList);
                    }
                    DynamicObject costAdjustbill = costAdjustMap.get(parentBillInfo.getBillId());
                    DynamicObject costAdjustEntry = costAdjustEntryMap.get(parentBillInfo.getBillEntryId());
                    if (costAdjustbill != null && costAdjustEntry != null) {
                        addRptEntry4CostAdjust(parentKey, parentBillInfo, parentBalInfo, detailBalMap, costAdjustbill, costAdjustEntry);
                    }
                }
            } else if ("cal_initbill".equals(entityName)) {
                // Initial bills: every row adds its layer on a normal run or removes it on a
                // reversal. No price fetch, validation or tail adjustment applies.
                for (Long entryId : entryIdList) {
                    List<BillInfo> list = map.get(entryId);
                    for (BillInfo billInfo : list) {
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        List<BalInfo> balList = balMap.get(billInfo.getDetailId());
                        calculate4InitBill(key, onFields, billInfo, balList);
                    }
                    BillInfo parentBillInfo = list.get(list.size() - 1);
                    List<BalInfo> parentBalList = balMap.get(parentBillInfo.getDetailId());
                    String parentKey = detailKeyMap.get(parentBillInfo.getDetailId());
                    addRptEntry(parentKey, parentBillInfo, parentBalList);
                    for (int j = 0; j < list.size() - 1; j++) {
                        BillInfo billInfo = list.get(j);
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        List<BalInfo> balList = balMap.get(billInfo.getDetailId());
                        addRptEntry(key, billInfo, balList);
                    }
                }
            }
        }
    }

    /**
     * 初始化单核算：opType为1时追加期初，否则删除期初
     * @param key 核算唯一key
     * @param onFields 核算唯一条件
     * @param billInfo 单据对象
     * @param balList 期初余额
     */
    private void calculate4InitBill(String key, String[] onFields, BillInfo billInfo, List<BalInfo> balList) {
        // Only sub-element rows insert or delete cal_balance_fifo rows; summary rows change only
        // the in-memory list.
        boolean isDetail = isDetail(key);
        if ("1".equals(opType)) {
            addBalList(key, billInfo, onFields, balList, isDetail);
        } else {
            delBalList4InitBill(key, billInfo, onFields, balList, isDetail);
        }
    }

    /**
     * Finds the layer created by this initial entry with exactly the same quantity and amount, and
     * removes it. If part of the layer was consumed it no longer matches, and the reversal is
     * refused. Example: an initial 10 units of 100 reduced by an outbound to 6 units of 60 cannot
     * be reversed.
     */
    private void delBalList4InitBill(String key, BillInfo billInfo, String[] onFields, List<BalInfo> balList, boolean isDetail) {
        long entryId = billInfo.getBillEntryId();
        BigDecimal cost = billInfo.getCost();
        BigDecimal qty = billInfo.getQty();
        int removeIndex = -1;
        for (int i = 0; i < balList.size(); i++) {
            BalInfo balInfo = balList.get(i);
            if (balInfo.getBillEntryId() == entryId
                    && cost.compareTo(balInfo.getCost()) == 0
                    && qty.compareTo(balInfo.getQty()) == 0) {
                removeIndex = i;
                break;
            }
        }
        if (removeIndex != -1) {
            if (isDetail) {
                long balId = balList.get(removeIndex).getBalId();
                deleteBalSet.add(balId);
            }
            balList.remove(removeIndex);
        } else {
            throw new KDBizException(ResManager.loadKDString("初始化数据已出库，不允许反审核", "FIFOCalculate_5", "fi-cal-business", new Object[0]));
        }
    }

    /**
     * Restores FIFO order after a layer is added: ascending business date, then audit date, bill
     * number and entry sequence. Collections.sort is stable, so layers equal on all four keys keep
     * their insertion order.
     */
    private void sortBalList(List<BalInfo> balList){
        //期初单据层次期初排序
        Collections.sort(balList, new Comparator<BalInfo>(){
            @Override
            public int compare(BalInfo o1, BalInfo o2) {
                Date bizDate1 = o1.getBizDate();
                Date auditDate1 = o1.getAuditDate();
                String billNo1 = o1.getBillNo();
                int entrySeq1 = o1.getEntrySeq();


                Date bizDate2 = o2.getBizDate();
                Date auditDate2 = o2.getAuditDate();
                String billNo2 = o2.getBillNo();
                int entrySeq2 = o2.getEntrySeq();

                if (bizDate1.compareTo(bizDate2) > 0) {
                    return 1;
                }else if (bizDate1.compareTo(bizDate2) < 0){
                    return -1;
                }else if (auditDate1.compareTo(auditDate2) > 0) {
                    return 1;
                }else if (auditDate1.compareTo(auditDate2) < 0){
                    return -1;
                }else if(billNo1.compareTo(billNo2) > 0){
                    return 1;
                }else if(billNo1.compareTo(billNo2) < 0){
                    return -1;
                }else if(entrySeq1 > entrySeq2){
                    return 1;
                }else if(entrySeq1 < entrySeq2){
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * 期末数量为0而成本不为0时，生成调价明细冲掉剩余成本
     */
    private void checkBalList(BillInfo billInfo, List<BalInfo> balList, Map<Long, BalInfo> detailBalMap) {
        // Looks only at the last layer. When its quantity is zero but an amount remains, a detail
        // for that amount is added to the tail adjustment of this bill entry, and the bill and
        // entry are created the first time one is needed. Manual adjustment bills and initial
        // bills never generate one.
        BalInfo lastBalInfo = balList.get(balList.size() - 1);
        BigDecimal balQty = lastBalInfo.getQty();
        BigDecimal balCost = lastBalInfo.getCost();
        BigDecimal newCost = null;
        if (balQty.signum() == 0 && balCost.signum() != 0) {
            newCost = BigDecimal.ZERO;
        }
        if (("cal_costadjustbill".equals(entityName)
                || "cal_costadjust_subentity".equals(entityName))
                && (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(billInfo.getCreateType()))) {
            //手工调价单不生成调价明细
        } else if ("cal_initbill".equals(entityName)) {
            //初始化单不生成调价明细
        } else {
            if (newCost != null) {
                // Equals the leftover amount, since -(0 - balCost) = balCost. Example: a
                // zero-quantity layer holding 0.03 yields an adjustment of 0.03.
                BigDecimal adjustAmt = newCost.subtract(balCost).negate();
                DynamicObject costAdjustInfo = costAdjustMap.get(billInfo.getBillId());
                DynamicObject costAdjustEntry = costAdjustEntryMap.get(billInfo.getBillEntryId());
                DynamicObject loadBill = loadBillMap.get(billInfo.getBillId());
                DynamicObject loadEntry = loadEntryMap.get(billInfo.getBillEntryId());
                // One adjustment bill per source bill and one entry per source bill entry; later
                // details of the same entry reuse them.
                if (costAdjustInfo != null) {
                    if (costAdjustEntry == null) {
                        costAdjustEntry = createCostAdjustEntry(loadBill, loadEntry, costAdjustInfo);
                        costAdjustEntryMap.put(billInfo.getBillEntryId(), costAdjustEntry);
                    }
                } else {
                    costAdjustInfo = createCostAdjustHead(loadBill);
                    costAdjustEntry = createCostAdjustEntry(loadBill, loadEntry, costAdjustInfo);
                    costAdjustMap.put(billInfo.getBillId(), costAdjustInfo);
                    costAdjustEntryMap.put(billInfo.getBillEntryId(), costAdjustEntry);
                }
                DynamicObject detail = createCostAdjustDetail(costAdjustEntry, billInfo, adjustAmt);
                // Records the layer under the detail id so addRptEntry4CostAdjust can subtract the
                // adjustment from it.
                detailBalMap.put(detail.getLong("id"), lastBalInfo);
            }
        }
    }

	/**
	 * Builds the header of a generated adjustment bill: created type CAL_OUT_TAILING, status and
	 * business type code "B", and the cost-adjust-out bill type from the common setting. It is
	 * marked audited now by the current user, and its number comes from BillNoHelper for the
	 * calculation organization.
	 */
	private DynamicObject createCostAdjustHead(DynamicObject loadBill) {
		DynamicObject costAdjustInfo = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
		costAdjustInfo.set("cstype", "bd_customer");
		// Cost records hold their currency in localcurrency; the other bills hold it in currency.
		if("cal_costrecord".equals(entityName)) {
			costAdjustInfo.set("currency", loadBill.get("localcurrency_id"));
		}else {
			costAdjustInfo.set("currency", loadBill.get("currency_id"));
		}
		// The id is generated up front, so addRptEntry4CostAdjust can reference the bill in report
		// rows before writeCostAdjust saves it.
		costAdjustInfo.set("id", Long.valueOf(DB.genLongId("t_cal_costadjustbill")));
		costAdjustInfo.set("biztype", "B");
		costAdjustInfo.set("billstatus", "B");
		costAdjustInfo.set("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
		costAdjustInfo.set("createtype", CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getValue());
		costAdjustInfo.set("costaccount", Long.valueOf(loadBill.getLong("costaccount_id")));
		costAdjustInfo.set("calorg", calOrgId);
		costAdjustInfo.set("billtype", costAdjustOutBillType);
		Date date = TimeServiceHelper.now();
		costAdjustInfo.set("createtime", date);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		costAdjustInfo.set("creator_id", userId);
		costAdjustInfo.set("auditdate", date);
		costAdjustInfo.set("auditor_id", userId);
		String number = BillNoHelper.getBillNo("cal_costadjust_subentity", costAdjustInfo, calOrgId.toString());
		costAdjustInfo.set("billno", number);
		// Initial bills use the period id and the period's begin date. Other bills copy business
		// and book dates and the administrative organization from the source bill.
		if("cal_initbill".equals(entityName)) {
			costAdjustInfo.set("period", Long.valueOf(curPeriodId));
			costAdjustInfo.set("bizdate", this.periodBeginDate);//初始化的单据取期初时间
			costAdjustInfo.set("bookdate", this.periodBeginDate);
		}else {
			costAdjustInfo.set("adminorg_id", Long.valueOf(loadBill.getLong("adminorg_id")));
			costAdjustInfo.set("bizdate", loadBill.getDate("bizdate"));
			costAdjustInfo.set("bookdate", loadBill.getDate("bookdate"));
		}
		return costAdjustInfo;
	}

	/**
	 * Adds an entry to the adjustment header that points back at the source bill and entry and
	 * copies their inventory dimensions. Extension fields are copied between the two entity types
	 * by CommonSettingHelper.setExFieldValue.
	 */
	private DynamicObject createCostAdjustEntry(DynamicObject loadInfo,DynamicObject loadEntry,
			DynamicObject costAdjustInfo) {
		DynamicObject costAdjustEntry = costAdjustInfo.getDynamicObjectCollection("entryentity").addNew();
		MainEntityType billEntityType= MetadataServiceHelper.getDataEntityType(entityName);
		MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
		
		long id = DB.genLongId("t_cal_costadjustbillentry");
		costAdjustEntry.set("id",Long.valueOf(id));
		// The storage organization is a header field on cost records and an entry field on the
		// other bills.
		if("cal_costrecord".equals(entityName)) {
			costAdjustEntry.set("storageorgunit", loadInfo.get("storageorgunit_id"));
		}else {
			costAdjustEntry.set("storageorgunit", loadEntry.get("storageorgunit_id"));
		}
		costAdjustEntry.set("material", loadEntry.get("material_id"));
		costAdjustEntry.set("lot", loadEntry.get("lot"));
		costAdjustEntry.set("warehouse", loadEntry.get("warehouse_id"));
		costAdjustEntry.set("location", loadEntry.get("location_id"));
		costAdjustEntry.set("ownertype", "bos_org");
		costAdjustEntry.set("owner", loadEntry.get("owner_id"));
		costAdjustEntry.set("ecostcenter", loadEntry.get("ecostcenter_id"));
		costAdjustEntry.set("assist", loadEntry.get("assist_id"));
		costAdjustEntry.set("invbilltype", loadInfo.get("billtype_id"));
		costAdjustEntry.set("invbillnum", loadInfo.getString("billno"));
		costAdjustEntry.set("inventryseq", loadEntry.get("seq"));
		costAdjustEntry.set("invbillid", loadInfo.get("id"));
		// cal_costrecord_subentity for cost records, cal_costadjust_subentity otherwise.
		String entityObject="";
		if(entityName.equals("cal_costrecord")) {
			entityObject = "cal_costrecord_subentity";
		}else {
			entityObject = "cal_costadjust_subentity";
		}
		costAdjustEntry.set("invbizentityobject",entityObject);
		costAdjustEntry.set("invbillentryid", loadEntry.get("id"));
		costAdjustEntry.set("baseunit", loadEntry.get("baseunit_id"));
		costAdjustEntry.set("project", loadEntry.get("project_id"));
		costAdjustEntry.set("invtype", loadEntry.get("invtype_id"));
		costAdjustEntry.set("invstatus", loadEntry.get("invstatus_id"));
		costAdjustEntry.set("mversion", loadEntry.get("mversion_id"));
		costAdjustEntry.set("tracknumber", loadEntry.get("tracknumber"));
		costAdjustEntry.set("configuredcode", loadEntry.get("configuredcode"));
		costAdjustEntry.set("noupdatecalfields", loadEntry.get("noupdatecalfields"));
		CommonSettingHelper.setExFieldValue(costAdjustEntityType,billEntityType,costAdjustEntry,loadEntry);
		return costAdjustEntry;
	}

	/**
	 * Adds a sub-element detail that carries the adjustment amount (the balCost parameter), and
	 * adds the same amount to the entry's running adjustamt.
	 */
	private DynamicObject createCostAdjustDetail(DynamicObject costAdjustEntry ,BillInfo billInfo,BigDecimal balCost) {
		DynamicObject detailInfo = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
		long id = DB.genLongId("t_cal_costadjust_detail");
		detailInfo.set("id", Long.valueOf(id));
		detailInfo.set("sub_material", Long.valueOf(billInfo.getMaterialId()));
		detailInfo.set("costelement",  Long.valueOf(billInfo.getCostElementId()));
		detailInfo.set("costsubelement", Long.valueOf(billInfo.getCostSubElementId()));
		detailInfo.set("sub_currency", Long.valueOf(billInfo.getCurrencyId()));
		detailInfo.set("sub_adjustamt", balCost);
		costAdjustEntry.set("adjustamt", costAdjustEntry.getBigDecimal("adjustamt").add(balCost));
		return detailInfo;
	}

	/**
	 * 将出库行关联点作为第一条
	 * @param costRecordEntryId
	 * @param balList
	 * @return
	 */
	private List<BalInfo> createSortList4CostAdjust(long costRecordEntryId,List<BalInfo> balList){
		// Returns a copy in which the layer created by the linked cost-record entry, or by its
		// ancestor, is moved to the front, and the layers before it move back one place. Example:
		// [A, B, C, D] with C matching gives [C, A, B, D]. With no match, or a match already
		// first, the copy is returned unchanged.
		List<BalInfo> copyBalList = new ArrayList<>(balList.size());
		for(BalInfo info : balList) {
			copyBalList.add(info);
		}
		int j=-1;
		for(int i=0; i<copyBalList.size(); i++) {
			Long ancestorEntryId = costRecordChildMap.get(costRecordEntryId);
			if(costRecordEntryId == copyBalList.get(i).getBillEntryId() || (ancestorEntryId!=null && ancestorEntryId == copyBalList.get(i).getBillEntryId()) ) {//关联的情况
				j = i;
				break;
			}
		}
		if(j == -1 || j == 0) {
			return copyBalList;
		}
		BalInfo info = copyBalList.get(j);
		BalInfo lastInfo = copyBalList.get(0);
		for(int i=1; i<=j; i++) {
			BalInfo preInfo = copyBalList.get(i);
			copyBalList.set(i, lastInfo);
			lastInfo = preInfo;
		}
		copyBalList.set(0, info);
		return copyBalList;
	}

	/**
	 * Rounds the bill's quantity and amount and every layer's quantity and amount half-up, in
	 * place, to the unit and currency precisions. Layer lists are shared, so later bills of the
	 * same key continue from the rounded values.
	 */
	private void handlePrecision(BillInfo billInfo,List<BalInfo> balList){
		int amtPrecision=billInfo.getAmtPrecision();//金额精度
		int qtyPrecision=billInfo.getQtyPrecision();//数量精度
		billInfo.setQty(billInfo.getQty().setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP));
		billInfo.setCost(billInfo.getCost().setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
		for(BalInfo balInfo:balList) {
			balInfo.setQty(balInfo.getQty().setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP));
			balInfo.setCost(balInfo.getCost().setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
		}
	}

	/**
	 * 结存显示串，最多显示5条非零结存
	 * @param balList
	 * @return
	 */
	private Object getBalanceStr(List<BalInfo> balList,int pricePrecision,BillInfo billInfo) {
		// Formats the balance column as one "quantity * price = amount" line per non-zero layer,
		// at most five, then "...". When all layers are zero it shows the last layer, or zeros at
		// the given precisions for an empty list. Example: layers (2, 5, 10) and (0, 0, 0) with
		// price precision 2 give "2 * 5.00 = 10".
		int amtPrecision=billInfo.getAmtPrecision();//金额精度
		int qtyPrecision=billInfo.getQtyPrecision();//数量精度
		StringBuilder str = new StringBuilder();
		int max = 5;
		int i=0;
		for(BalInfo balInfo : balList) {
			if(balInfo.getQty().signum() == 0 && balInfo.getCost().signum() == 0) {
				continue;
			}
			if(i >= max) {
				str.append("...");
				break;
			}
			str.append(toBigDecimalString(balInfo.getQty())).append(" * ")
			.append(toBigDecimalString(balInfo.getPrice().setScale(pricePrecision, BigDecimal.ROUND_HALF_UP))).append(" = ")
			.append(toBigDecimalString(balInfo.getCost())).append("\n");
			i++;
		}
		if(str.length() <= 0) {
			if(balList.isEmpty()) {
				str.append(BigDecimal.ZERO.setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP).toPlainString()).append(" * ")
					.append(BigDecimal.ZERO.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP).toPlainString()).append(" = ")
					.append(BigDecimal.ZERO.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP).toPlainString()).append("\n");
			}else {
				BalInfo balInfo = balList.get(balList.size()-1);
				str.append(toBigDecimalString(balInfo.getQty())).append(" * ")
				.append(toBigDecimalString(balInfo.getPrice().setScale(pricePrecision, BigDecimal.ROUND_HALF_UP))).append(" = ")
				.append(toBigDecimalString(balInfo.getCost())).append("\n");
			}
		}
		return str.toString();
	}

	/**
	 * 结存单价，按传入的价格精度计算
	 * @return
	 */
	private BigDecimal getPriceStr(BalInfo balInfo,int pricePrecision) {
		// Amount divided by quantity at the given precision, half-up. Zero when the amount is null
		// or zero or the quantity is zero. Example: 10 / 4 at precision 2 gives 2.50.
		if(balInfo.getCost() == null || BigDecimal.ZERO.compareTo(balInfo.getCost()) == 0) {
			return BigDecimal.ZERO.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
		}else {
			if(balInfo.getQty().compareTo(BigDecimal.ZERO) == 0) {
				return BigDecimal.ZERO.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
			}else {
				BigDecimal price = balInfo.getCost().divide(balInfo.getQty(), pricePrecision, BigDecimal.ROUND_HALF_UP);
				return price;
			}
		}
	}

	/**
	 * 出库显示串，数量和金额按出入方向取正负号
	 * @param billInfo
	 * @param isSubEntry
	 * @return
	 */
	private Object getOutStr(BillInfo billInfo,boolean isSubEntry) {
		// Only outbound-queue rows (queue type "1") get an out text. A reversal shows negated
		// figures, and sub-element rows show only the amount. Other rows return null, so the
		// column stays empty.
		BigDecimal sign = BigDecimal.ONE;
		if("0".equals(opType)) {//出
			sign = new BigDecimal("-1");
		}
		String queueType = billInfo.getQueueType();
		if("1".equals(queueType)) {
			StringBuilder str = new StringBuilder();
			if(!isSubEntry) {
				str.append(toBigDecimalString(billInfo.getQty().multiply(sign))).append(" * ")
				.append(toBigDecimalString(getPriceStr(billInfo))).append(" = ");
			}
			str.append(toBigDecimalString(billInfo.getCost().multiply(sign)));
			return str.toString();
		}
		return null;
	}

	/**
	 * Inbound counterpart of getOutStr for queue type "0", with the same sign and sub-element
	 * rules.
	 */
	private Object getInStr(BillInfo billInfo,boolean isSubEntry) {
		BigDecimal sign = BigDecimal.ONE;
		if("0".equals(opType)) {//出
			sign = new BigDecimal("-1");
		}
		String queueType = billInfo.getQueueType();
		if("0".equals(queueType)) {
			StringBuilder str = new StringBuilder();
			if(!isSubEntry) {
				str.append(toBigDecimalString(billInfo.getQty().multiply(sign))).append(" * ")
				.append(toBigDecimalString(getPriceStr(billInfo))).append(" = ");
			}
			str.append(toBigDecimalString(billInfo.getCost().multiply(sign)));
			return str.toString();
		}
		return null;
	}

	/**
	 * 单据显示单价，按显示价格精度取值
	 * @param billInfo
	 * @return
	 */
	private BigDecimal getPriceStr(BillInfo billInfo) {
		// Prefers the stored non-zero unit price at display precision. Otherwise returns amount
		// divided by quantity, or zero for a zero amount or zero quantity.
		if(billInfo.getCost() == null || BigDecimal.ZERO.compareTo(billInfo.getCost()) == 0) {
			return BigDecimal.ZERO.setScale(billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
		}else {
			if(billInfo.getPrice() != null && BigDecimal.ZERO.compareTo(billInfo.getPrice()) != 0) {
				return billInfo.getPrice().setScale(billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
			}
			if(billInfo.getQty().compareTo(BigDecimal.ZERO) == 0) {
				return BigDecimal.ZERO.setScale(billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
			}else {
				BigDecimal price = billInfo.getCost().divide(billInfo.getQty(), billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
				return price;
			}
		}
	}

	/**
	 * 成本调整单的处理逻辑
	 */
	private void calculate4CostAdjust(String key,String[] onFields,BillInfo billInfo,List<BalInfo> balList) {
		// With no layers the adjustment becomes a new layer; otherwise it is merged into the
		// oldest layers. Adjustment rows select their quantity as 0, so only the amounts they
		// carry change the layers.
		boolean isDetail = isDetail(key);
		if(balList.isEmpty()) {
			this.addBalList(key, billInfo, onFields, balList, isDetail);
		}else {
			this.mergeBalList(billInfo, balList, isDetail);
		}
	}

	/**
	 * 核算记录按明细处理：正向加入结存，反向与结存合并
	 */
	private void calculate4CostRecordDetail(String key,String[] onFields,BillInfo billInfo,List<BalInfo> balList) {
		// Direction comes from the queue type and the sign of quantity x opType. An inbound row
		// with a positive product, or an outbound row with a negative one, adds a layer; the
		// opposite signs consume layers. Example: outbound 3 units on a normal run (opType 1)
		// consumes; the same row reversed (opType -1) adds a layer back. A zero quantity matches
		// neither branch and changes nothing.
		String queueType = billInfo.getQueueType();
		BigDecimal opType = billInfo.getOpType();
		BigDecimal qty = billInfo.getQty();
		if(("0".equals(queueType) && qty.multiply(opType).signum()>0) || ("1".equals(queueType) && qty.multiply(opType).signum()<0)) {
			this.addBalList(key, billInfo, onFields, balList, true);
		}else if(("0".equals(queueType) && qty.multiply(opType).signum()<0) || ("1".equals(queueType) && qty.multiply(opType).signum()>0)) {
			// With no layers to consume, the row itself becomes a layer. createBalInfo makes that
			// layer negative for outbound rows, recording a shortfall.
			if(balList.isEmpty()) {
				this.addBalList(key, billInfo, onFields, balList, true);
			}else if("0".equals(queueType) && qty.multiply(opType).signum()<0){
				List<BalInfo> copyBalList = createSortList4InBill(billInfo,balList);
				this.mergeBalList(billInfo, copyBalList, true);
			}else {
				this.mergeBalList(billInfo, balList, true);
			}
		}
	}

	/**
	 * 核算记录不按明细处理：正向加入结存，反向与结存合并
	 */
	private void calculate4CostRecord(String key,BillInfo billInfo,List<BalInfo> balList) {
		// Same rules for the summary row, but with isDetail false nothing reaches
		// cal_balance_fifo, so onFields is not needed.
		String queueType = billInfo.getQueueType();
		BigDecimal opType = billInfo.getOpType();
		BigDecimal qty = billInfo.getQty();
		if(("0".equals(queueType) && qty.multiply(opType).signum()>0) || ("1".equals(queueType) && qty.multiply(opType).signum()<0)) {
			this.addBalList(key, billInfo, null, balList, false);
		}else if(("0".equals(queueType) && qty.multiply(opType).signum()<0) || ("1".equals(queueType) && qty.multiply(opType).signum()>0)) {
			if(balList.isEmpty()) {
				this.addBalList(key, billInfo, null, balList, false);
			}else if("0".equals(queueType) && qty.multiply(opType).signum()<0){
				List<BalInfo> copyBalList = createSortList4InBill(billInfo,balList);
				this.mergeBalList(billInfo, copyBalList, false);
			}else {
				this.mergeBalList(billInfo, balList, false);
			}
		}
	}

	/**
	 * 将单据分录对应的结存作为第一条
	 * @param billInfo
	 * @param balList
	 * @return
	 */
	private List<BalInfo> createSortList4InBill(BillInfo billInfo,List<BalInfo> balList){
		// Same rotation as createSortList4CostAdjust, matching only the layer created by this bill
		// entry.
		List<BalInfo> copyBalList = new ArrayList<>(balList.size());
		for(BalInfo info : balList) {
			copyBalList.add(info);
		}
		int j=-1;
		for(int i=0; i<copyBalList.size(); i++) {
			long entryId = billInfo.getBillEntryId();
			if(entryId == copyBalList.get(i).getBillEntryId() ) {
				j = i;
				break;
			}
		}
		if(j == -1 || j == 0) {
			return copyBalList;
		}
		BalInfo info = copyBalList.get(j);
		BalInfo lastInfo = copyBalList.get(0);
		for(int i=1; i<=j; i++) {
			BalInfo preInfo = copyBalList.get(i);
			copyBalList.set(i, lastInfo);
			lastInfo = preInfo;
		}
		copyBalList.set(0, info);
		return copyBalList;
	}

	/**
	 * 单位成本小于等于0的校验；同步调用时返回提示信息，否则抛出异常
	 */
	private String checkBillInfo(BillInfo billInfo) {
		// Validates the unit cost of a summary row on a normal run. Returns "" or null when
		// acceptable; callers test with StringUtils.isEmpty. Zero-cost business types with zero
		// amount and group-priced rows pass. For other non-positive prices a message is built
		// unless zero cost is allowed, and outbound rows allowed zero cost get their price source
		// written to the database at once. A message is returned in synchronized mode and thrown
		// otherwise.
		if("0".equals(opType)) {//不校验出库
			return "";
		}
		if(zeroInOutBizTypeIds.contains(billInfo.getBiztypeId()) && billInfo.getCost().compareTo(BigDecimal.ZERO) == 0) {//零成本业务类型
			return null;
		}
		String queueType = billInfo.getQueueType();
		BigDecimal unitActualCost = billInfo.getPrice();
		if(unitActualCost.compareTo(BigDecimal.ZERO) == 0 || unitActualCost.signum() < 0) {
			// Rows priced from the group-relation cache are accepted whatever their unit cost.
			if(billInfo.getPriceTypes().contains(GROUP_PRICE)) {
				return "";
			}
			StringBuilder msg = new StringBuilder();
			// Inbound rows get a message only when they are neither presents nor allowed zero
			// cost; outbound rows only when zero cost is not allowed.
			if("0".equals(queueType)) {
				if(!billInfo.isPresent() && !billInfo.isIgnoreZeroCost()){//非赠品
					msg.append(ResManager.loadKDString("非赠品行入库单单位成本小于等于0，请确认。建议通过单据录入单价金额或者通过核算配置-成本取价配置单据同步取价，或者采用非即时核算算法：%3$s物料【%1$s（%2$s）】",
							"FIFOCalculate_14", "fi-cal-business", new Object[0]));
				}
			}else if("1".equals(queueType)){//出库
				if(!billInfo.isIgnoreZeroCost() ){
					msg.append(ResManager.loadKDString("单位成本小于等于0，单价异常，核算中止，请核查出库核算报告及单据，确保核算单据数量金额正确：%3$s物料【%1$s（%2$s）】",
							"FIFOCalculate_15", "fi-cal-business", new Object[0]));	
				}
			}
			// This update runs during calculation, not in writeToDB. The source is document
			// specification for inventory-scheme zero cost and calculate-cost specification
			// otherwise.
			if("1".equals(billInfo.getQueueType()) && billInfo.isIgnoreZeroCost()) {
				List<Object[]> sqlParams = new ArrayList<>(16);
				Long billEntryId = billInfo.getBillEntryId();
				if(billInfo.isInvTxZeroCost()) {
					sqlParams.add(new Object[] { CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()), CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated(), billEntryId });
					billInfo.setCostpricesource(CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
				}else {
					sqlParams.add(new Object[] { CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue()), CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getDesignated(), billEntryId });
					billInfo.setCostpricesource(CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue()));
				}
				if(sqlParams.size() > 0) {
					DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostPriceSourceTypeEnum.getCostpriceSourceSql(), sqlParams);
				}
			}
			if(msg.length() > 0) {
				String costAcctName = getCostAcctIdNameMap().get(billInfo.getCostAccountId());	
				String costAcctNameMsg="";
				if(StringUtils.isNotEmpty(costAcctName)) {
					costAcctNameMsg =ResManager.loadKDString("成本账簿【%1$s】", "CalMoveAddAverageNewProcess_3", "fi-cal-business", new Object[0]);
					costAcctNameMsg=String.format(costAcctNameMsg,costAcctName);
				}
				// The resource texts use positional placeholders: %1$s is the material number,
				// %2$s the material name, and %3$s the account label, which is empty when no name
				// is cached for the account.
				String format = String.format(msg.toString(),billInfo.getMaterialNum(),billInfo.getMaterialName(),costAcctNameMsg);
				if(isSync) {
					return format;	
				}
				throw new KDBizException(format);
			}
		}
		return "";
	}

	//写入余额表
	private void insertBalSet(String key, BillInfo billInfo, String[] onFields, long balId) {
		// Builds a new cal_balance_fifo row for a sub-element layer. It uses the id already given
		// to its BalInfo, signed amounts, the report of its report key, and one column per key
		// field.
		DynamicObject balInfo = BusinessDataServiceHelper.newDynamicObject("cal_balance_fifo");
		String[] keys = key.split(",");
		BigDecimal opType = billInfo.getOpType();
		BigDecimal sign = BigDecimal.ONE;
		String queueType = billInfo.getQueueType();
		// Outbound-queue rows are stored negated: quantity x opType x -1. Example: an outbound row
		// of -2 units on a normal run adds a layer stored as +2.
		if ("1".equals(queueType)) {
			sign = new BigDecimal("-1");
		}
		balInfo.set("id", balId);
		balInfo.set("costaccount", costAccountId);
		balInfo.set("calorg", calOrgId);
		balInfo.set("currency", billInfo.getCurrencyId());
		balInfo.set("baseunit", billInfo.getBaseUnitId());
		balInfo.set("material", billInfo.getMaterialId());
		balInfo.set("auditdate", billInfo.getAuditDate());
		balInfo.set("billno", billInfo.getBillNo());
		balInfo.set("billentryid", billInfo.getBillEntryId());
		balInfo.set("bizdate", billInfo.getBizDate());
		balInfo.set("endqty", billInfo.getQty().multiply(opType).multiply(sign)); // 数量*操作类型*符号
		balInfo.set("endcost", billInfo.getCost().multiply(opType).multiply(sign));
		balInfo.set("endunitcost", billInfo.getPrice());
		balInfo.set("entryseq", billInfo.getEntrySeq());
		String rptKey = getRptKey(key);
		balInfo.set("calrptid", rptMap.get(rptKey).get("id"));
		int i = 0;
		// Key parts start at index 1 because part 0 is the material. Example: key "1001,W1,L1,5,7"
		// with fields warehouse, lot, costelement, costsubelement stores W1, L1, 5 and 7.
		for (String field : onFields) {
			balInfo.set(field, keys[i + 1]);// 下标从1开始
			i++;
		}
		insertBalSet.add(balInfo);
	}

	/**
	 * Tries price sources for an inbound entry in this order: group relation, then
	 * inventory-scheme zero cost or present, then synchronized price, then the bill's own figures,
	 * and finally the FIFO average. Each step runs only when no row of the entry already carries
	 * the types named in its check.
	 */
	private void inBillFetchPrice(List<BillInfo> list, Map<Long, String> detailKeyMap, Map<Long, List<BalInfo>> balMap) {
		// 入库按组->零成本->同步->单据->即时
		BillInfo parentBillInfo = list.get(list.size() - 1);
		// 单据拿成本成分
		fetchPrice(list, detailKeyMap, balMap, GROUP_PRICE);

		if (!hasPrice(list, GROUP_PRICE)) {
			// 先取库存事务的零成本
			fetchPrice(list, detailKeyMap, balMap, INVENTORY_TRANSACTION_ZEROCOST);
		}

		if (!hasPrice(list, GROUP_PRICE, INVENTORY_TRANSACTION_ZEROCOST)) {
			// 同步价格策略
			fetchPrice(list, detailKeyMap, balMap, STRATEGY_SYNC_PRICE);
		}

		// Bill prices are skipped entirely once any row is zero-costed. fetchPrice also skips
		// individual rows already priced by group, sync or zero cost.
		if (!hasPrice(list, INVENTORY_TRANSACTION_ZEROCOST)) {
			// 单据价格
			fetchPrice(list, detailKeyMap, balMap, BILL_PRICE);
		}

		// Unboxes the organization parameter that the constructor cached for calOrgId.
		boolean purZeroPrice = calOrgPurZeroCostMap.get(calOrgId);
		boolean isPur =
				"im_purinbill".equals(parentBillInfo.getBizEntityObject()) || "im_mdc_ominbill".equals(parentBillInfo.getBizEntityObject())
						|| "im_ospurinbill".equals(parentBillInfo.getBizEntityObject());
		// The FIFO fallback applies only when no group, sync or bill price was found, zero cost is
		// not allowed, and the bill is not a purchase-type inbound unless the organization
		// parameter is on.
		if (!hasPrice(list, GROUP_PRICE, STRATEGY_SYNC_PRICE, BILL_PRICE) && !parentBillInfo.isIgnoreZeroCost() && (!isPur || isPur && purZeroPrice)) {
			// 缺省成本：
			//意思就是，如果是采购入库单，要判断核算组织上的【零金额入库成本为零】
			//勾上，就生成，没有勾上，就不需要生成
			fetchPrice(list, detailKeyMap, balMap, FIFO_PRICE);
		}

	}

	/**
	 * Outbound order is the same, but the FIFO fallback is skipped only when some row already has
	 * a group, sync, bill or zero-cost price; ignoreZeroCost does not block it.
	 */
	private void outBillFetchPrice(List<BillInfo> list, Map<Long, String> detailKeyMap, Map<Long, List<BalInfo>> balMap) {
		// 出库按组->零成本->同步->单据->即时
		fetchPrice(list, detailKeyMap, balMap, GROUP_PRICE);

		if (!hasPrice(list, GROUP_PRICE)) {
			// 先取库存事务的零成本
			fetchPrice(list, detailKeyMap, balMap, INVENTORY_TRANSACTION_ZEROCOST);
		}

		if (!hasPrice(list, GROUP_PRICE, INVENTORY_TRANSACTION_ZEROCOST)) {
			fetchPrice(list, detailKeyMap, balMap, STRATEGY_SYNC_PRICE);
		}

		if (!hasPrice(list, INVENTORY_TRANSACTION_ZEROCOST)) {
			fetchPrice(list, detailKeyMap, balMap, BILL_PRICE);
		}

		if (!hasPrice(list, GROUP_PRICE, STRATEGY_SYNC_PRICE, BILL_PRICE, INVENTORY_TRANSACTION_ZEROCOST)) {
			// 缺省成本：该成本等于即时成本
			fetchPrice(list, detailKeyMap, balMap, FIFO_PRICE);
		}

	}

	/**
	 * Applies one price source to every sub-element row of an entry; the summary row is skipped.
	 * Amount and price are overwritten only on rows the source tagged. The sources used are
	 * collected and reduced by CostPriceSourceTypeEnum to a stored string and a designated flag,
	 * which are queued for the entry unless isUpdateFromExpCalcute says to keep the existing
	 * source.
	 */
	private void fetchPrice(List<BillInfo> list, Map<Long, String> detailKeyMap, Map<Long, List<BalInfo>> balMap,
			String priceType) {
		StringBuilder costPriceSourceSb = new StringBuilder();
		Set<String> costPriceSourceSet = new HashSet<>(16);
		String costPriceSourceStr = null;
		// Every row of the list shares one bill entry id, so the value left after the loop is that
		// entry's id.
		long entryId = 0;
		BillInfo parentBillInfo = list.get(list.size() - 1);
		for (BillInfo billInfo : list) {
			String key = detailKeyMap.get(billInfo.getDetailId());
			entryId = billInfo.getBillEntryId();
			List<BalInfo> balList = balMap.get(billInfo.getDetailId());
			if (isDetail(key)) {
				// The zero defaults serve the zero-cost branch. The other sources return their own
				// pair, which is applied only when they tag the row.
				BigDecimal[] costs = {BigDecimal.ZERO, BigDecimal.ZERO};
				if (GROUP_PRICE.equals(priceType)) {
					costs = fetchGroupPrice(billInfo);
				} else if (INVENTORY_TRANSACTION_ZEROCOST.equals(priceType)) {
					// 库存事务零成本或赠品
					BillInfo parentBill = list.get(list.size() - 1);
					// The summary row's present flag counts only on the inbound queue. Setting
					// ignoreZeroCost on the summary row lets checkBillInfo accept the zero price.
					if (billInfo.isInvTxZeroCost() || parentBill.isPresent() && "0".equals(parentBill.getQueueType())) {
						parentBill.setIgnoreZeroCost(Boolean.TRUE);
						costs[0] = BigDecimal.ZERO;
						costs[1] = BigDecimal.ZERO;
						billInfo.addPriceType(INVENTORY_TRANSACTION_ZEROCOST);
						if (parentBill.isPresent() && "0".equals(parentBill.getQueueType())) {
							billInfo.addPriceTypeName(presentPriceName);
						} else if (billInfo.isInvTxZeroCost()) {
							billInfo.addPriceTypeName(zeroCostPriceName);
						}
					}
				} else if (STRATEGY_SYNC_PRICE.equals(priceType)) {
					costs = fetchSyncPrice(billInfo);
				} else if (BILL_PRICE.equals(priceType)) {
					// Rows already priced by group, sync or zero cost keep that price.
					if (billInfo.getPriceTypes().contains(GROUP_PRICE) || billInfo.getPriceTypes().contains(STRATEGY_SYNC_PRICE)
							|| billInfo.getPriceTypes().contains(INVENTORY_TRANSACTION_ZEROCOST)) {
						continue;
					}
					costs = fetchBillPrice(billInfo);
				} else if (FIFO_PRICE.equals(priceType)) {
					costs = fetchFIFOPrice(billInfo, balList);
				}
				if (billInfo.getPriceTypes().contains(priceType)) {
					billInfo.setCost(costs[0]);
					billInfo.setPrice(costs[1]);
					if (GROUP_PRICE.equals(priceType)) {
						costPriceSourceSet.add(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue());
					} else if (STRATEGY_SYNC_PRICE.equals(priceType)) {
						costPriceSourceSet.add(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
					} else if (BILL_PRICE.equals(priceType) || INVENTORY_TRANSACTION_ZEROCOST.equals(priceType)) {
						costPriceSourceSet.add(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
					} else if (FIFO_PRICE.equals(priceType)) {
						costPriceSourceSet.add(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
					}
				}
			}
		}

		// Joined with commas, so sources a and b give "a,b". The HashSet iteration order decides
		// the sequence.
		if (!costPriceSourceSet.isEmpty()) {
			for (String costPriceSource : costPriceSourceSet) {
				costPriceSourceSb.append(costPriceSource);
				costPriceSourceSb.append(",");
			}
		}

		if (costPriceSourceSb.length() > 0) {
			costPriceSourceStr = costPriceSourceSb.substring(0, costPriceSourceSb.length() - 1);
			// 最后的取价规范
			String designated = "0";
			// The source picked by getLastByCostPriceSource decides the designated flag, which
			// stays "0" when no enum value matches.
			String costPriceSource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costPriceSourceStr);
			CostPriceSourceTypeEnum costPriceSourceTypeEnum = CostPriceSourceTypeEnum.getEnumByValue(costPriceSource);
			if (costPriceSourceTypeEnum != null) {
				designated = costPriceSourceTypeEnum.getDesignated();
			}
			String costPriceSourceStrs = CostPriceSourceTypeEnum.getCostPriceSourceValue(costPriceSourceStr);
			if (StringUtils.isNotEmpty(costPriceSourceStrs)) {
				String costpricesource = parentBillInfo.getCostpricesource();
				// When isUpdateFromExpCalcute is true for the current auditType and source, the
				// stored source is kept and nothing is queued.
				boolean isUpdateFromExpCalcute = CostPriceSourceTypeEnum.isUpdateFromExpCalcute(auditType, costpricesource);
				if (!isUpdateFromExpCalcute) { // 不是费用调整单 重新赋值
					updateCostPricesParams.add(new Object[] {costPriceSourceStrs, designated, entryId});
					parentBillInfo.setCostpricesource(costPriceSourceStr);
				}
			}
		}
	}

	/**
	 * Looks up the group-relation cost. In cost-element mode, the row's sub-element amount comes
	 * straight from billGroupMap. Otherwise each category found in the cache replaces the row's
	 * own category amount and is recorded per entry for writeCostRecord, and the five categories
	 * are summed. The unit cost is |amount / quantity| to 10 places, and the row is tagged only
	 * when an amount was found.
	 */
	private BigDecimal[] fetchGroupPrice(BillInfo billInfo) {
		int pricePrecision = 10;
		BigDecimal billQty = billInfo.getQty();
		long subElementId = billInfo.getCostSubElementId();
		long entryId = billInfo.getBillEntryId();
		long calEntryId = billInfo.getCalEntryId();
		BigDecimal actualCost = null;
		BigDecimal unitCost = null;
		BigDecimal queueSign = billInfo.getSignnum();
		// Example: quantity -4 with signnum 1 gives sign -1. A cached material cost of 100 then
		// becomes -100 on the row and is stored as -100 with unit 25 in materialCostMap.
		BigDecimal sign = new BigDecimal(billQty.signum()).multiply(queueSign);//数量符号*调整成分金额转逻辑符号
		if (isCalByCostElement) {
			actualCost = billGroupMap.get(costAccountId + "|" + calEntryId + "|" + subElementId);
		} else {
			String costAccountKey = costAccountId + "|" + calEntryId;
			BigDecimal materialCost = billInfo.getMaterialCost();
			BigDecimal fee = billInfo.getFee();
			BigDecimal processCost = billInfo.getProcessCost();
			BigDecimal manufactureCost = billInfo.getManufactureCost();
			BigDecimal resource = billInfo.getResource();
			boolean isGroup = false;
			BigDecimal gmaterialCost = billGroupMap.get(costAccountKey + "|" + "materialcost");
			if(gmaterialCost != null){
				materialCost = gmaterialCost.abs().multiply(sign).multiply(queueSign);
				isGroup = true;
				BigDecimal unitMaterialCost = gmaterialCost.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
				materialCostMap.put(entryId,new BigDecimal[] {gmaterialCost.abs().multiply(sign), unitMaterialCost});
			}
			BigDecimal gfee = billGroupMap.get(costAccountKey + "|" + "fee");
			if(gfee != null){
				fee = gfee.abs().multiply(sign).multiply(queueSign);
				isGroup = true;
				BigDecimal unitFee = gfee.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
				feeMap.put(entryId,new BigDecimal[] {gfee.abs().multiply(sign), unitFee});
			}
			BigDecimal gprocessCost = billGroupMap.get(costAccountKey + "|" + "processcost");
			if(gprocessCost != null){
				processCost = gprocessCost.abs().multiply(sign).multiply(queueSign);
				isGroup = true;
				BigDecimal unitProcessCost = gprocessCost.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
				processCostMap.put(entryId,new BigDecimal[] {gprocessCost.abs().multiply(sign), unitProcessCost});
			}
			BigDecimal gmanufactureCost = billGroupMap.get(costAccountKey + "|" + "manufacturecost");
			if(gmanufactureCost != null){
				manufactureCost = gmanufactureCost.abs().multiply(sign).multiply(queueSign);
				isGroup = true;
				BigDecimal unitManufactureCost = gmanufactureCost.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
				manufactureCostMap.put(entryId,new BigDecimal[] {gmanufactureCost.abs().multiply(sign), unitManufactureCost});
			}
			BigDecimal gresource = billGroupMap.get(costAccountKey + "|" + "resource");
			if(gresource != null){
				resource = gresource.abs().multiply(sign).multiply(queueSign);
				isGroup = true;
				BigDecimal unitResource = gresource.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
				resourceMap.put(entryId,new BigDecimal[] {gresource.abs().multiply(sign), unitResource});
			}
			// Example: quantity 4 with cached material cost 100 and fee 20, and zero own amounts
			// for the other categories, gives 120 and a unit cost of 30.
			if(isGroup) {
				actualCost = materialCost.add(fee).add(processCost).add(manufactureCost).add(resource);
			}
		}
		if (actualCost != null) {
			unitCost = actualCost.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
			billInfo.addPriceType(GROUP_PRICE);
		}
		return new BigDecimal[] {actualCost, unitCost};
	}

	/**
	 * Uses the synchronized price result of the bill entry. A non-zero unit cost for the row's
	 * sub-element gives amount = unit x quantity, rounded half-up to the currency precision; 2.5 x
	 * 3 at precision 2 gives 7.50. The label is the source price name, followed by the source bill
	 * number when there is one.
	 */
	private BigDecimal[] fetchSyncPrice(BillInfo billInfo) {
		int amtPrecision = billInfo.getAmtPrecision();
		BigDecimal billQty = billInfo.getQty();
		long subElementId = billInfo.getCostSubElementId();
		long entryId = billInfo.getBillEntryId();
		BigDecimal actualCost = null;
		BigDecimal unitCost = null;
		CostPriceResultInfo result = billCostPriceMap.get(entryId);
		if (result != null) {
			unitCost = result.getCostSubElementUnitcostMap().get(subElementId);
			if (unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0) {
				actualCost = unitCost.multiply(billQty).setScale(amtPrecision, RoundingMode.HALF_UP);
				String srcBillno = result.getSrcBillno();
				if (StringUtils.isNotEmpty(srcBillno)) {
					billInfo.addPriceTypeName(result.getSrcPriceName() + srcBillno);// 取价名称+来源单据编号
				} else {
					billInfo.addPriceTypeName(result.getSrcPriceName());
				}
				billInfo.addPriceType(STRATEGY_SYNC_PRICE);
			}
		}
		return new BigDecimal[] {actualCost, unitCost};
	}

	private BigDecimal[] fetchBillPrice(BillInfo billInfo) {
		BigDecimal billCost = billInfo.getCost();
		BigDecimal billPrice = billInfo.getPrice();
		BigDecimal actualCost = null;
		BigDecimal unitCost = null;
		// The row's own amount and price are used when either is non-zero. When both are zero the
		// row stays untagged, so the FIFO fallback can apply.
		if (billCost.compareTo(BigDecimal.ZERO) != 0 || billPrice.compareTo(BigDecimal.ZERO) != 0) {
			actualCost = billCost;
			unitCost = billPrice;
			billInfo.addPriceType(BILL_PRICE);
		}
		return new BigDecimal[] {actualCost, unitCost};
	}

	private BigDecimal[] fetchFIFOPrice(BillInfo billInfo, List<BalInfo> balList) {
		BigDecimal actualCost = null;
		BigDecimal unitCost = null;
		List<BigDecimal> list = getFIFOPrice(billInfo, balList);
		actualCost = list.get(0);
		unitCost = list.get(1);
		// Tagged only for a non-zero amount or price, so an all-zero FIFO result does not count as
		// priced.
		if ((actualCost != null && actualCost.compareTo(BigDecimal.ZERO) != 0)
				|| (unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0)) {
			billInfo.addPriceTypeName(realTimePriceName);
			billInfo.addPriceType(FIFO_PRICE);
		}
		return new BigDecimal[] {actualCost, unitCost};
	}

	/**
	 * True when any row of the entry carries any of the given types.
	 */
	private boolean hasPrice(List<BillInfo> list, String... priceType) {
		for (BillInfo info : list) {
			for (String type : priceType) {
				if (info.getPriceTypes().contains(type)) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * 按队列计算出库的实际成本和单位成本
     * @param billInfo
     * @param balList
     * @return 实际成本、单位成本
     */
    private List<BigDecimal> getFIFOPrice(BillInfo billInfo, List<BalInfo> balList){
        // Prices a row from the layers. For outbound rows the demand is quantity x opType x -1,
        // and layers are taken oldest first until it is covered. A first pass checks whether a
        // layer with a negative price lies within that range, which selects the second algorithm.
        // Inbound rows take the average of all layers. The result is {amount, unit cost}.
        BigDecimal actualCost = null;
        BigDecimal unitCost = null;
        String queueType = billInfo.getQueueType();
        int pricePrecision = 10;
        int amtPrecision = billInfo.getAmtPrecision();
        BigDecimal opType = billInfo.getOpType();
        BigDecimal billQty = billInfo.getQty();
        BigDecimal sign = BigDecimal.ONE;

        if("1".equals(queueType)){
            sign = new BigDecimal("-1");
        }
        // Example: outbound 5 units on a normal run give a demand of 5 x 1 x -1 = -5.
        BigDecimal newCalQty = billQty.multiply(opType).multiply(sign);
        if(!"0".equals(queueType)){
            boolean isAddPrice = false;
            for(BalInfo balInfo : balList){
                BigDecimal qty = balInfo.getQty();
                BigDecimal newQty = newCalQty.add(qty);
                // Only layers up to the one that covers the demand are inspected for a negative
                // price.
                if(balInfo.getPrice().signum() < 0){
                    isAddPrice = true;
                }
                if(newQty.signum() >= 0){
                    break;
                }
                newCalQty = newQty;
            }
            BigDecimal calQty = billQty.multiply(opType).multiply(sign);
            // Example: demand 5 against layers (3 units, 6 at 2) and (4 units, 12 at 3). The first
            // layer leaves -2 and adds 3 units and 6 to the sums; the second covers the rest, so
            // amount = 6 + (5 - 3) x 3 = 12 and unit cost = 12 / 5 = 2.4. A row covered by the
            // first layer alone takes that layer's price.
            if(!isAddPrice){
                int i=0;
                BigDecimal sumQty = BigDecimal.ZERO;
                BigDecimal sumCost = BigDecimal.ZERO;
                for(BalInfo balInfo : balList){
                    BigDecimal qty = balInfo.getQty();
                    BigDecimal cost = balInfo.getCost();
                    BigDecimal newQty = calQty.add(qty);
                    if(newQty.signum() >= 0){
                        actualCost = sumCost.add(billQty.subtract(sumQty).multiply(balInfo.getPrice()).setScale(amtPrecision,BigDecimal.ROUND_HALF_UP));
                        // An exact cover takes the layers' amounts instead of recomputing them, so
                        // no rounding remainder is left behind.
                        if(newQty.signum() == 0){
                            actualCost = sumCost.add(cost);
                        }
                        // A result whose sign disagrees with the quantity is not accepted. The
                        // walk continues with the next layer without adding this one to the sums.
                        if(actualCost.signum() * billQty.signum() >= 0){
                            if(i == 0){
                                unitCost = balInfo.getPrice();
                            }else {
                                unitCost = actualCost.divide(billQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                            }
                            break;
                        }
                    }else {
                        calQty = newQty;
                        sumQty = sumQty.add(qty);
                        sumCost = sumCost.add(cost);
                    }
                    i++;
                }
                // When the walk found no usable price (too few layers, or a zero price), the
                // average of the fully consumed layers is used. If the quantities are equal, their
                // amount is taken directly; otherwise quantity x average, rounded.
                if(unitCost == null || unitCost.compareTo(BigDecimal.ZERO) == 0){
                    unitCost = sumQty.compareTo(BigDecimal.ZERO) == 0 || sumCost.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : sumCost.divide(sumQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                    if(billQty.compareTo(sumQty) == 0){
                        actualCost = sumCost;
                    }else {
                        actualCost = billQty.multiply(unitCost).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                    }
                }
            }else{
                int i = 0;
                BigDecimal sumQty = BigDecimal.ZERO;
                BigDecimal sumCost = BigDecimal.ZERO;
                for(BalInfo balInfo : balList){
                    BigDecimal qty = balInfo.getQty();
                    BigDecimal cost = balInfo.getCost();
                    BigDecimal newQty = calQty.add(qty);
                    sumCost = sumCost.add(cost);
                    sumQty = sumQty.add(qty);

                    // With negative-price layers, the sums include the current layer, and the walk
                    // stops only when the demand is covered and the summed amount and quantity
                    // have the same sign. The unit cost is then the first layer's price or the
                    // running average.
                    if(newQty.signum() < 0 || sumCost.signum()*sumQty.signum() < 0){
                        calQty = newQty;
                    }else {
                        if(i==0){
                            unitCost = balInfo.getPrice();
                        }else {
                            unitCost = sumCost.divide(sumQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                        }
                        if(newQty.signum() == 0){
                            actualCost = sumCost;
                        }else {
                            actualCost = unitCost.multiply(billQty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                        }
                        break;
                    }
                    i++;
                }
                if(unitCost == null || unitCost.compareTo(BigDecimal.ZERO) == 0){
                    unitCost = sumQty.compareTo(BigDecimal.ZERO) == 0 || sumCost.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : sumCost.divide(sumQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                    if(billQty.compareTo(sumQty) == 0){
                        actualCost = sumCost;
                    }else {
                        actualCost = billQty.multiply(unitCost).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                    }
                }
            }

        }else {
            // Inbound-queue rows take the weighted average of all layers, or, when that is not
            // positive, the price of the newest layer with a positive price. Example: layers (2,
            // 10) and (3, 20) give 30 / 5 = 6, so 4 units cost 24.
            BigDecimal sumQty = BigDecimal.ZERO;
            BigDecimal sumCost = BigDecimal.ZERO;
            for(BalInfo balInfo : balList){
                BigDecimal qty = balInfo.getQty();
                BigDecimal cost = balInfo.getCost();
                sumCost = sumCost.add(cost);
                sumQty = sumQty.add(qty);
            }
            unitCost = sumQty.compareTo(BigDecimal.ZERO) == 0 || sumCost.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : sumCost.divide(sumQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
            if(unitCost.signum() <= 0){
                for(int i=balList.size()-1; i>=0; i--){
                    BalInfo balInfo = balList.get(i);
                    if(balInfo.getPrice().signum() > 0){
                        unitCost = balInfo.getPrice();
                        break;
                    }
                }
            }

            actualCost = billQty.multiply(unitCost).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
        }
        if(unitCost == null && actualCost== null){
            billInfo.setHasRecentCost(false);
        }else {
            billInfo.setHasRecentCost(true);
        }
        List<BigDecimal> list = new ArrayList<>();
        list.add(actualCost);
        list.add(unitCost);
        return list;
    }

    /**
     * Drops the last two key parts (costelement and costsubelement) to give the report key used in
     * rptMap. Example: "1001,W1,5,7" becomes "1001,W1", the same as getGroupKey without cost
     * elements.
     */
    private String getRptKey(String key) {
        String rptkey = key.substring(0, key.lastIndexOf(','));
        rptkey = rptkey.substring(0, rptkey.lastIndexOf(','));
        return rptkey;
    }

    /**
     * Builds an in-memory layer from a bill row with signed figures (outbound queue negated, as in
     * insertBalSet) and a fresh id from the t_cal_balance_fifo sequence. insertBalSet reuses that
     * id for the database row.
     */
    private BalInfo createBalInfo(BillInfo billInfo) {
        BalInfo balInfo = new BalInfo();
        BigDecimal opType = billInfo.getOpType();
        BigDecimal qty = billInfo.getQty();
        BigDecimal cost = billInfo.getCost();
        BigDecimal sign = BigDecimal.ONE;
        String queueType = billInfo.getQueueType();
        if("1".equals(queueType)){
            sign = new BigDecimal("-1");
        }

        balInfo.setQty(qty.multiply(opType).multiply(sign));
        balInfo.setCost(cost.multiply(opType).multiply(sign));
        balInfo.setBillEntryId(billInfo.getBillEntryId());
        balInfo.setAuditDate(billInfo.getAuditDate());
        balInfo.setBillNo(billInfo.getBillNo());
        balInfo.setBizDate(billInfo.getBizDate());
        balInfo.setEntrySeq(billInfo.getEntrySeq());
        balInfo.setPrice(billInfo.getPrice());
        long balId = DB.genLongId("t_cal_balance_fifo");
        balInfo.setBalId(balId);
        return balInfo;
    }

    /**
     * Builds a layer from a row with bal-prefixed columns; returns null when the row has no balid.
     */
    private BalInfo buildBalInfo(Row row) {
        if(row.getLong("balid") == null){
            return null;
        }else {
            BalInfo info = new BalInfo();
            info.setBalId(row.getLong("balid"));
            info.setBillEntryId(row.getLong("balentryid"));
            info.setAuditDate(row.getDate("balauditdate"));
            info.setBillNo(row.getString("balbillno"));
            info.setBizDate(row.getDate("balbizdate"));
            info.setEntrySeq(row.getInteger("balentryseq"));
            info.setCost(row.getBigDecimal("endcost"));
            info.setQty(row.getBigDecimal("endqty"));
            info.setPrice(row.getBigDecimal("endunitcost"));
            return info;
        }
    }

    /**
     * Copies one bill row into a BillInfo. Quantity, amount and the five category amounts are
     * multiplied by signnum, while price and signnum are kept as read. opType becomes +1 for a
     * normal run and -1 for a reversal, and the internal price precision is fixed at 10.
     */
    private BillInfo buildBillInfo(Row row, String key){
        BillInfo info = new BillInfo();
        BigDecimal signNum = row.getBigDecimal("signnum");
        info.setBillId(row.getLong("billid"));
        info.setBillEntryId(row.getLong("eid"));
        info.setAmtPrecision(row.getInteger("amtprecision"));
        info.setAuditDate(row.getDate("auditdate"));
        // The key passed in omits cost elements, so all rows of one entry share it; errorMsgMap
        // uses it to skip the entry.
        info.setKey(key);
        if("cal_costrecord_subentity".equals(entityName) || "cal_costrecord".equals(entityName)){
            info.setBizBillId(row.getLong("bizbillid"));
        }
        if("cal_costrecord".equals(entityName)){
            info.setBiztypeId(row.getLong("biztype"));
        }
        info.setBaseUnitId(row.getLong("baseunit"));
        info.setBillNo(row.getString("billno"));
        info.setBizDate(row.getDate("bizdate"));
        info.setCost(row.getBigDecimal("billcost").multiply(signNum));
        info.setCurrencyId(row.getLong("currency"));
        info.setEntrySeq(row.getInteger("entryseq"));
        info.setOpType("1".equals(opType)?BigDecimal.ONE:new BigDecimal("-1"));
        info.setQty(row.getBigDecimal("billqty").multiply(signNum));
        info.setQtyPrecision(row.getInteger("qtyprecision"));
        info.setPrice(row.getBigDecimal("unitactualcost"));
        info.setQueueType(row.getString("queuetype"));
        info.setSignnum(row.getBigDecimal("signnum"));
        info.setMaterialId(row.getLong("material"));
        info.setDisplayPricePrecision(row.getInteger("displaypricepc"));
        info.setPricePrecision(10);
        String billTypeName = row.getString("billtypename");
        String invbillnum = row.getString("invbillnum");
        // When the row carries an inventory bill number, it is appended to the bill type name
        // through a localized pattern.
        if(StringUtils.isNotEmpty(invbillnum)){
            billTypeName = String.format(ResManager.loadKDString("%1$s(对应库存单据号：%2$s)","MoveAddAverageCalculate_13","fi-cal-business",new Object[0]),billTypeName,invbillnum);
        }

        // Adjustment bills show the description of their created type as cost price source; cost
        // records keep their stored source.
        if("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)){
            String createType = CostAdjustBilCreateTypeEnum.getEnumDesc(row.getString("createtype"));
            if(!StringUtils.isEmpty(createType)){
                info.setCostpricesource(createType);
            }
            info.setCreateType(row.getString("createtype"));
        }else if("cal_costrecord_subentity".equals(entityName) || "cal_costrecord".equals(entityName)){
            info.setCostpricesource(row.getString("costpricesource"));
        }

        info.setBillTypeName(billTypeName);
        info.setBillTypeNum(row.getString("billtypenumber"));
        info.setBizEntityObject(row.getString("bizentityobject"));
        info.setCostRecordEntryId(row.getLong("costrecordentryid"));
        info.setCalEntryId(row.getLong("calentryid"));
        // detailId is the sub-entry id for detail rows and the entry id for summary rows, while
        // billEntryId is the entry id in both cases.
        info.setDetailId(row.getLong("entryid"));
        info.setCostElementId(row.getLong("costelement"));
        info.setCostSubElementId(row.getLong("costsubelement"));
        info.setPresent(row.getBoolean("ispresent"));
        info.setMaterialName(row.getString("materialname"));
        info.setMaterialNum(row.getString("materialnum"));
        info.setFee(row.getBigDecimal("fee").multiply(signNum));
        info.setProcessCost(row.getBigDecimal("processcost").multiply(signNum));
        info.setManufactureCost(row.getBigDecimal("manufacturecost").multiply(signNum));
        info.setResource(row.getBigDecimal("resource").multiply(signNum));
        info.setMaterialCost(row.getBigDecimal("materialcost").multiply(signNum));
        info.setCostAccountId(row.getLong("costaccount"));
        info.setInvTxZeroCost(row.getBoolean("zerocost"));

        return info;
    }

    /**
     * A key ending in "-1" belongs to a summary row. Example: "1001,W1,-1,-1" is not a detail, but
     * "1001,W1,5,7" is.
     */
    private boolean isDetail(String key){
        String[] keys = key.split(",");
        String subElementId = keys[keys.length-1];
        return !"-1".equals(subElementId);
    }

    /**
     * @param key
     * @param billInfo
     * @param onFields
     * @param balList
     * @param isDetail
     */
    private void addBalList(String key, BillInfo billInfo, String[] onFields, List<BalInfo> balList, boolean isDetail) {
        // Appends the bill as a new layer, re-sorts the list into FIFO order and, for sub-element
        // rows only, queues the database insert.
        BalInfo balInfo = createBalInfo(billInfo);
        balList.add(balInfo);
        sortBalList(balList);
        if(isDetail){
            insertBalSet(key, billInfo, onFields, balInfo.getBalId());
        }
    }

    /**
     * 添加报表分录
     * @param key
     * @param billInfo
     * @param balList
     */
    private void addRptEntry(String key, BillInfo billInfo, List<BalInfo> balList){
        // Adds a report row for a bill to the report of its key, and links every shown layer to
        // that report. Sub-element rows with a zero amount and only zero-amount layers are left
        // out; summary rows are always shown. Sub-element rows use the sub-element name as number
        // and point at their bill entry as parent.
        String[] keys = key.split(",");
        String rptKey = getRptKey(key);
        DynamicObject rptInfo = rptMap.get(rptKey);
        for(BalInfo balInfo : balList){
            updateRptMap.put(balInfo.getBalId(), rptInfo.getLong("id"));
        }
        long costSubElement = Long.parseLong(keys[keys.length-1]);
        boolean isSubEntry = costSubElement != -1L;
        if(!isSubEntry || !(billInfo.getCost().compareTo(BigDecimal.ZERO) == 0 && isBalListZero(balList))) {
            DynamicObject rptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();
            int displaypricepc = billInfo.getDisplayPricePrecision();
            String billno = billInfo.getBillNo();
            String billtypenumber = billInfo.getBillTypeNum();
            String billtypename = billInfo.getBillTypeName();
            long billId = billInfo.getBillId();
            long billEntryId = billInfo.getBillEntryId();
            long eid = billInfo.getBillEntryId();
            long parentId = 0L;

            if(isSubEntry){
                // Queries the sub-element display name once per sub-element row.
                billno = QueryServiceHelper.queryOne("cad_subelement","id,name,number",new QFilter("id","=",costSubElement).toArray()).getString("name");
                parentId = eid;
                billtypename = ResManager.loadKDString("子要素","MoveAddAverageCalculate_0","fi-cal-business",new Object[0]);
            }

            Set<String> priceTypes = billInfo.getPriceTypeNames();
            StringBuilder billTypeSb = new StringBuilder();
            // Price-type labels are appended in full-width parentheses; labels x and y give
            // "type（x,y）".
            if(!priceTypes.isEmpty()){
                billTypeSb.append('（');
                for(String priceType : priceTypes){
                    billTypeSb.append(priceType).append(',');
                }
                billTypeSb = new StringBuilder(billTypeSb.substring(0, billTypeSb.length() - 1));
                billTypeSb.append('）');
                billtypename = billtypename + billTypeSb;
            }
            // Reversal rows are wrapped in a localized pattern that marks them as reversed.
            if("0".equals(opType)){
                String msg = String.format(ResManager.loadKDString("%1$s（反审核）","FIFOCalculate_13","fi-cal-business",new Object[0]),billtypename);
                billtypename = msg;
            }
            // The row sequence counter is kept on the report object under "nextSeq". 0 means none
            // was set yet, so numbering starts at 1.
            int  seq = rptInfo.getInt("nextSeq");

            if(seq == 0){
                seq = 1;
            }

            rptEntry.set("seq", seq);
            rptInfo.set("nextSeq", seq+1);

            rptEntry.set("bizbillid", billId);
            rptEntry.set("bizbillentryid", billEntryId);
            rptEntry.set("billnumber", billno);
            rptEntry.set("billtypenum", billtypenumber);
            rptEntry.set("billtype", billtypename);
            rptEntry.set("bizdate", billInfo.getBizDate());
            rptEntry.set("auditdate", billInfo.getAuditDate());

            // Rounding happens before the texts are built, so the shown figures and the shared
            // layers carry the same rounded values.
            handlePrecision(billInfo, balList);

            rptEntry.set("instr", getInStr(billInfo, isSubEntry));
            rptEntry.set("outstr", getOutStr(billInfo, isSubEntry));
            rptEntry.set("balancestr", getBalanceStr(balList, displaypricepc, billInfo));

            rptEntry.set("parententryid", parentId);
            String costpricesource = billInfo.getCostpricesource();
            if("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)){
                if(!isSubEntry) {
                    rptEntry.set("describe", costpricesource);
                }
            }else if(!isSubEntry && ("cal_costrecord_subentity".equals(entityName) || "cal_costrecord".equals(entityName))){
                // Cost-record summary rows show the names of their stored price sources when any
                // resolve. Adjustment summary rows show the created-type description instead.
                String costPriceSourceStr = CostPriceSourceTypeEnum.getAllNameByCostPriceSources(costpricesource);
                if(StringUtils.isNotEmpty(costPriceSourceStr)){
                    rptEntry.set("describe", costPriceSourceStr);
                }
            }
        }
    }

    /**
     * 添加成本调整单的报表分录及子要素分录
     * @param key
     * @param billInfo
     * @param parentBalInfo
     * @param detailBalMap
     * @param costAdjustbill
     * @param costAdjustEntry
     */
    private void addRptEntry4CostAdjust(String key, BillInfo billInfo, BalInfo parentBalInfo, Map<Long, BalInfo> detailBalMap, DynamicObject costAdjustbill, DynamicObject costAdjustEntry) {
        // Adds report rows for a generated adjustment. A header row shows zero quantity and price
        // with the entry's adjustment amount, and the summary layer with that amount subtracted.
        // Then each non-zero detail gets a row: its amount is subtracted from the recorded layer,
        // the layer price is recomputed, and the layer update is queued.
        String rptKey = getRptKey(key);
        DynamicObject rptInfo = rptMap.get(rptKey);
        DynamicObject rptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();
        int displaypricepc = billInfo.getDisplayPricePrecision();
        int amtPrecision = billInfo.getAmtPrecision();
        int qtyPrecision = billInfo.getQtyPrecision();

        // Same sequence counter as in addRptEntry.
        int  seq = rptInfo.getInt("nextSeq");
        if(seq == 0){
            seq = 1;
        }
        rptEntry.set("seq", seq);
        rptInfo.set("nextSeq", seq+1);

        rptEntry.set("bizbillid", costAdjustbill.get("id"));
        rptEntry.set("bizbillentryid", costAdjustEntry.get("id"));
        rptEntry.set("billnumber", costAdjustbill.getString("billno"));
        rptEntry.set("billtypenum", "cal_costadjustbill");
        rptEntry.set("bizdate", costAdjustbill.getDate("bookdate"));
        rptEntry.set("auditdate", costAdjustbill.getDate("auditdate"));
        String msg = ResManager.loadKDString("成本调整单","MoveAddAverageCalculate_1","fi-cal-business",new Object[0]);

        String invbillnum = costAdjustEntry.getString("invbillnum");
        if(StringUtils.isNotEmpty(invbillnum)){
            msg = String.format(ResManager.loadKDString("成本调整单(对应库存单据号：%1$s)","MoveAddAverageCalculate_13","fi-cal-business",new Object[0]),invbillnum);
        }
        rptEntry.set("describe", CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getDesc());

        rptEntry.set("billtype", msg);

        /**
         * 成本调整表头做out行，数量和单价为0，金额为调整金额。
         */
        StringBuilder str = new StringBuilder();

        // The second argument 4 of setScale is BigDecimal.ROUND_HALF_UP.
        str.append(BigDecimal.ZERO.setScale(qtyPrecision, 4).toPlainString());
        str.append(" * ").append(BigDecimal.ZERO.setScale(displaypricepc, 4).toPlainString()).append(" = ").append(costAdjustEntry.getBigDecimal("adjustamt").setScale(amtPrecision,4).toPlainString());
        rptEntry.set("outstr", str.toString());

        /**
         * 根据调整后的金额重新计算结存；
         */
        parentBalInfo.setCost(parentBalInfo.getCost().add(costAdjustEntry.getBigDecimal("adjustamt").negate()));

        // Example: a summary layer of 0 units and 0.03, with an adjustment of 0.03, is shown as 0
        // units and 0 after the subtraction.
        str.setLength(0);
        str.append(toBigDecimalString(parentBalInfo.getQty().setScale(qtyPrecision, 4))).append(" * ").append(toBigDecimalString(getPriceStr(parentBalInfo, displaypricepc).setScale(displaypricepc, 4))).append(" = ").append(toBigDecimalString(parentBalInfo.getCost().setScale(amtPrecision,4)));
        rptEntry.set("balancestr", str.toString());
        rptEntry.set("parententryid", 0L);

        for( DynamicObject detail : costAdjustEntry.getDynamicObjectCollection("subentryentity")){

            // Zero details are skipped. The others were created by checkBalList, which put their
            // layer in detailBalMap.
            if(detail.getBigDecimal("sub_adjustamt").compareTo(BigDecimal.ZERO) == 0){
                continue;
            }

            DynamicObject subRptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();
            long costSubElement = detail.getLong("costsubelement");

            /**
             * 记录添加子要素行
             */
            BalInfo detailBalInfo  = detailBalMap.get(detail.getLong("id"));

            detailBalInfo.setCost(detailBalInfo.getCost().add(detail.getBigDecimal("sub_adjustamt").negate()));
            detailBalInfo.setPrice(getPriceStr(detailBalInfo, billInfo.getPricePrecision()));
            // Only sub-element layers are persisted, so this layer's new amount and price are
            // queued for writeFifoBal.
            updateBalMap.put(detailBalInfo.getBalId(), new Object[]{detailBalInfo.getQty(), detailBalInfo.getCost(), detailBalInfo.getPrice()});

            seq = rptInfo.getInt("nextSeq");
            subRptEntry.set("seq", seq);
            rptInfo.set("nextSeq", seq+1);

            subRptEntry.set("bizbillid", costAdjustbill.get("id"));
            subRptEntry.set("bizbillentryid", detail.get("id"));
            // The sub-element name is queried per row, as in addRptEntry.
            subRptEntry.set("billnumber", QueryServiceHelper.queryOne("cad_subelement","id,name,number",new QFilter("id","=",costSubElement).toArray()).getString("name"));
            subRptEntry.set("billtypenum", "cal_costadjustbill");
            String msg1 = ResManager.loadKDString("子要素","MoveAddAverageCalculate_10","fi-cal-business",new Object[0]);
            subRptEntry.set("billtype", msg1);
            subRptEntry.set("bizdate", costAdjustbill.getDate("bookdate"));
            subRptEntry.set("auditdate", costAdjustbill.getDate("auditdate"));

            str.setLength(0);
            str.append(BigDecimal.ZERO.setScale(qtyPrecision, 4).toPlainString());
            str.append(" * ").append(BigDecimal.ZERO.setScale(displaypricepc, 4).toPlainString()).append(" = ").append(toBigDecimalString(detail.getBigDecimal("sub_adjustamt").setScale(amtPrecision,4)));
            subRptEntry.set("outstr", str.toString());

            str.setLength(0);
            str.append(toBigDecimalString(detailBalInfo.getQty().setScale(qtyPrecision, 4))).append(" * ").append(toBigDecimalString(getPriceStr(detailBalInfo, displaypricepc).setScale(displaypricepc, 4))).append(" = ").append(toBigDecimalString(detailBalInfo.getCost().setScale(amtPrecision,4)));
            subRptEntry.set("balancestr", str.toString());

            // Sub-rows hang under the adjustment entry row.
            subRptEntry.set("parententryid", costAdjustEntry.getLong("id"));

        }
    }

    //从单据中将数据凑到结存中
    private void mergeBalList(BillInfo billInfo, List<BalInfo> balList,boolean isDetail){
        //入还是出
        String queueType = billInfo.getQueueType();
        // Consumes layers with a bill row, oldest first. The row is signed like a layer (outbound
        // negated). While the running quantity stays negative, each layer is emptied and the rest
        // is carried on, except the last layer, which keeps the negative remainder. The first
        // layer that ends non-negative takes the remainder and stops the walk. Sub-element layers
        // are queued for update.
        BigDecimal opType = billInfo.getOpType();
        BigDecimal qty = billInfo.getQty();
        BigDecimal cost = billInfo.getCost();

        BigDecimal sign = BigDecimal.ONE;//正负号
        if("1".equals(queueType)){//出
            sign = sign.multiply(new BigDecimal("-1"));
        }

        // Example: outbound 5 units of 12 on a normal run give -5 and -12; layers (3, 6) and (4,
        // 12) become (0, 0) and (2, 6).
        BigDecimal billQty = qty.multiply(opType).multiply(sign);
        BigDecimal billCost = cost.multiply(opType).multiply(sign);

        boolean isLast = false;
        for (int i=0;i<balList.size();i++){
            if(i==balList.size()-1){
                isLast = true;
            }
            BalInfo balInfo = balList.get(i);
            BigDecimal balQty = balInfo.getQty();
            BigDecimal balCost = balInfo.getCost();
            //结存+本单
            BigDecimal newQty = billQty.add(balQty);
            BigDecimal newCost = billCost.add(balCost);
            // Amounts are carried along with the quantities, so an emptied layer's amount moves
            // into the remaining demand.
            if(newQty.signum()<0){
                billQty = newQty;
                billCost = newCost;
                //如果到了最后一条数据还是负数，需要将结存的金额更新
                if(!isLast){
                    balInfo.setQty(BigDecimal.ZERO);
                    balInfo.setCost(BigDecimal.ZERO);
                }else{
                    balInfo.setQty(newQty);
                    balInfo.setCost(newCost);
                }
                // The price is recomputed from the new figures at the row's internal precision of
                // 10.
                BigDecimal price = getPriceStr(balInfo,billInfo.getPricePrecision());
                balInfo.setPrice(price);
                if(isDetail){
                    updateBalMap.put(balInfo.getBalId(), new Object[]{balInfo.getQty(), balInfo.getCost(), balInfo.getPrice()});//保存单据成本计算表
                }
            }else{
                //更新数量和金额
                balInfo.setQty(newQty);
                balInfo.setCost(newCost);
                BigDecimal price = getPriceStr(balInfo,billInfo.getPricePrecision());
                balInfo.setPrice(price);
                if(isDetail){
                    updateBalMap.put(balInfo.getBalId(), new Object[]{balInfo.getQty(), balInfo.getCost(), balInfo.getPrice()});//保存单据成本计算表
                }
                break;
            }
        }
    }

    /**
     * Builds the select list for cost records: the totalKey fields (prefixed with "entry." when
     * they live on the entry), then header, entry, unit and cost fields under the common aliases.
     * Detail rows read the sub-element fields and use the sub-entry id as entryid. Summary rows
     * use '-1' elements and the entry's own amount.
     */
    private String getCostRecordSelects(boolean isDetail){
        StringBuilder selects = new StringBuilder();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        String entryName = "entry";
        String[] fields = totalKey.split(",");
        for (String field : fields) {
            String bizField = field;
            IDataEntityProperty property = entityType.findProperty(bizField);
            // findProperty looks each field up on cal_costrecord, and the parent type tells
            // whether the field belongs to the entry.
            if(property.getParent() instanceof EntryType){//如果是分录上的字段，需要加上分录前缀
                selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
            }else{
                selects.append(bizField).append(" as ").append(field).append(',');
            }
        }
        //追加单据头信息
        selects.append("id as billid,bizbillid,billno as billno,bookdate as bizdate,billtype.number as billtypenumber,billtype.name as billtypename,costaccount,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
        //追加单据体信息
        selects.append("entry.caldimension as caldimension,entry.caldimension.caldimension as caldimensionstr,auditdate,'0' as createtype,");
        //追加单据体其他信息
        selects.append("entry.baseqty as billqty,entry.material as material,entry.material.name as materialname,entry.material.number as materialnum,localcurrency as currency,10 as priceprecision,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,entry.signnum as signnum,");
        //追加其他信息
        selects.append("entry.baseunit as baseunit,entry.baseunit.precision as qtyprecision,entry.calrange as calrange,entry.calentryid as calentryid,entry.queuetype as queuetype,bizentityobject.number as bizentityobject,period as period,entry.ispresent as ispresent,entry.seq as entryseq,0 as costrecordentryid");
        //追加其他成本信息
        selects.append(",entry.fee as fee,entry.processcost as processcost,entry.manufacturecost as manufacturecost,entry.resource as resource,entry.materialcost as materialcost,biztype,costaccount.calorg as calorgid,entry.costpricesource as costpricesource,'' as invbillnum");
        //成本要素、金额
        if(isDetail){
            selects.append(",to_char(entry.subentrycostelement.costelement) as costelement,to_char(entry.subentrycostelement.costsubelement) as costsubelement,entry.subentrycostelement.sub_actualcost billcost,entry.subentrycostelement.sub_unitactualcost as unitactualcost,entry.subentrycostelement.id as entryid,entry.id as eid,invscheme.zerocost as zerocost");
        }else{
            selects.append(",'-1' as costelement,'-1' as costsubelement,entry.actualcost as billcost,entry.unitactualcost as unitactualcost,entry.id as entryid,entry.id as eid,invscheme.zerocost as zerocost");
        }
        return selects.toString();
    }

    /**
     * Adjustment variant: quantity and unit cost are selected as 0 and the amount comes from
     * adjustamt. invbillentryid becomes costrecordentryid, linking the row to the cost-record
     * layer it adjusts.
     */
    private String getCostAdjustSelects(boolean isDetail){
        StringBuilder selects = new StringBuilder();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        String entryName = "entryentity";
        String[] fields = totalKey.split(",");
        for (String field : fields) {
            String bizField = field;
            IDataEntityProperty property = entityType.findProperty(bizField);
            if(property.getParent() instanceof EntryType){
                selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
            }else{
                selects.append(bizField).append(" as ").append(field).append(',');
            }
        }
        // The localized name is placed inside single quotes as a constant column.
        String billTypeName = ResManager.loadKDString("成本调整单", "MoveAddAverageCalculate_1", "fi-cal-business");
        //追加单据头信息
        selects.append("id as billid,0L as bizbillid,billno as billno,entryentity.invbizdate as bizdate,'cal_costadjustbill' as billtypenumber,'").append(billTypeName).append("' as billtypename,costaccount,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
        //追加单据体信息
        selects.append("entryentity.caldimension as caldimension,entryentity.caldimension.caldimension as caldimensionstr,auditdate,createtype,");
        //追加单据体其他信息
        selects.append("0 as billqty,entryentity.material as material,entryentity.material.name as materialname,entryentity.material.number as materialnum,currency as currency,10 as priceprecision,currency.amtprecision as amtprecision,currency.priceprecision as displaypricepc,entryentity.signnum as signnum,");
        //追加其他信息
        selects.append("entryentity.baseunit as baseunit,entryentity.baseunit.precision as qtyprecision,entryentity.calrange as calrange,0 as calentryid,entryentity.queuetype as queuetype,'cal_costadjustbill' as bizentityobject,0 as unitactualcost,0 as period,'0' as ispresent,entryentity.seq as entryseq,entryentity.invbillentryid as costrecordentryid");
        //追加其他成本信息
        selects.append(",0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as materialcost,' ' as costpricesource,entryentity.invbillnum as invbillnum");
        //成本要素、金额
        if(isDetail){
            selects.append(",to_char(entryentity.subentryentity.costelement) as costelement,to_char(entryentity.subentryentity.costsubelement) as costsubelement,entryentity.subentryentity.sub_adjustamt billcost,entryentity.subentryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
        }else{
            selects.append(",'-1' as costelement,'-1' as costsubelement,entryentity.adjustamt as billcost,entryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
        }
        return selects.toString();
    }

    /**
     * Initial-bill variant: every row is inbound (queue type '0') with signnum 1, and the
     * standard-cost difference is selected when standard cost is enabled.
     */
    private String getInitBillSelects(boolean isDetail){
        StringBuilder selects = new StringBuilder();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
        String entryName = "entryentity";
        String[] fields = totalKey.split(",");
        for (String field : fields) {
            String bizField = field;
            IDataEntityProperty property = entityType.findProperty(bizField);
            if(property.getParent() instanceof EntryType){
                selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
            }else{
                selects.append(bizField).append(" as ").append(field).append(',');
            }
        }
        String initBillTypeName = ResManager.loadKDString("初始核算单", "FIFOCalculate_6", "fi-cal-business");
        //追加单据头信息
        selects.append("id as billid,0L as bizbillid,billno as billno,bookdate as bizdate,'cal_initbill' as billtypenumber,'").append(initBillTypeName).append("' as billtypename,costaccount,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
        //追加单据体信息
        selects.append("entryentity.caldimension as caldimension,entryentity.caldimension.caldimension as caldimensionstr,auditdate,'0' as createtype,");
        //追加单据体其他信息
        selects.append("entryentity.baseqty as billqty,entryentity.material as material,entryentity.material.name as materialname,entryentity.material.number as materialnum,localcurrency as currency,10 as priceprecision,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,1 as signnum,");
        //追加其他信息
        selects.append("entryentity.baseunit as baseunit,entryentity.baseunit.precision as qtyprecision,entryentity.calrange as calrange,0 as calentryid,'0' as queuetype,'cal_initbill' as bizentityobject,0 as period,'0' as ispresent,entryentity.seq as entryseq,'0' as costrecordentryid");
        //追加其他成本信息
        selects.append(",0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as materialcost,'' as invbillnum");
        //成本要素、金额
        if(isDetail){
            selects.append(",to_char(entryentity.subentryentity.costelement) as costelement,to_char(entryentity.subentryentity.costsubelement) as costsubelement,entryentity.subentryentity.sub_amount as billcost,entryentity.subentryentity.sub_price as unitactualcost,entryentity.subentryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
            if(enableStd){
                selects.append(",entryentity.subentryentity.sub_costdiff as costdiff");
            }
        }else{
            selects.append(",'-1' as costelement,'-1' as costsubelement,entryentity.amount as billcost,entryentity.price as unitactualcost,entryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
            if(enableStd){
                selects.append(",entryentity.costdiff as costdiff");
            }
        }
        return selects.toString();
    }

    /**
     * Column order used for every group, so rows from any entity and from both halves of the union
     * project to the same columns. Cost records add their price source, business type and
     * calculation organization.
     */
    private String getAliasSelects(){
        StringBuilder selects = new StringBuilder();
        selects.append(totalKey);
        selects.append(",billid,bizbillid,billno,bizdate,billtypenumber,billtypename,costaccount,entryid,dividebasis,dividebasisstr,");
        selects.append("caldimension,caldimensionstr,auditdate,period,ispresent,entryseq,queuetype,signnum,createtype,");
        selects.append("billqty,billcost,material,materialname,materialnum,currency,priceprecision,amtprecision,displaypricepc,baseunit,qtyprecision,costrecordentryid,");
        selects.append("fee,processcost,manufacturecost,resource,materialcost,invbillnum,");
        selects.append("calrange,calentryid,bizentityobject,unitactualcost,costelement,costsubelement,eid,zerocost");
        //仅核算成本记录带有的字段
        if("cal_costrecord".equals(entityName)){
            selects.append(",costpricesource");
            selects.append(",biztype");
            selects.append(",calorgid");
        }
        return selects.toString();
    }

    /**
     * Projection used before recalculating standard-cost initial bills. It leaves out billcost and
     * unitactualcost, which the caller appends as recalculated expressions, and adds constant
     * costpricesource and invbillnum columns.
     */
    private String getInitCalAliasSelects(){
        StringBuilder selects = new StringBuilder();
        selects.append(totalKey);
        selects.append(",billid,bizbillid,billno,bizdate,billtypenumber,billtypename,costaccount,entryid,dividebasis,dividebasisstr");
        selects.append(",caldimension,caldimensionstr,auditdate,period,ispresent,entryseq,queuetype,signnum,createtype");
        selects.append(",billqty,material,materialname,materialnum,currency,priceprecision,amtprecision");
        selects.append(",displaypricepc,baseunit,qtyprecision,costrecordentryid,costdiff");
        selects.append(",fee,processcost,manufacturecost,resource,materialcost");
        selects.append(",calrange,calentryid,bizentityobject,costelement,costsubelement,eid,zerocost,' ' as costpricesource,'' as invbillnum");
        return selects.toString();
    }

    /**
     * Makes sure rptMap holds a calculation report for every row's report key. Each row is visited
     * once per loaded layer of its join key, or once when there are none. A report is reused from
     * rptCacheMap or rptMap. Otherwise the latest report linked to any balance of the same
     * material, account and key fields is loaded, or else a new report is created. Missing
     * divide-basis and dimension values are appended.
     */
    private void cacheRpt(DataSet detailDataSet, Map<String, List<SelfBalInfo>> balData, String[] onFields, boolean isEmptyRange){

        // Field values are joined with '_', blank values become '#', and each new value set is
        // appended after '&'. Example: warehouse W1 and a blank lot give "W1_#".
        char innerSplit = '_';
        String outSplit = "&";

        //获取后续执行的id
        IDGenerator idGenerator = new IDGenerator("t_cal_caloutrpt");
        for (Row row : detailDataSet) {
            List<String> allKeys = getAllKeys(onFields);
            String joinKey = getJoinKey( allKeys,row);
            List<SelfBalInfo> selfBalInfos = balData.get(joinKey);
            String key = getGroupKey(row, onFields, false);
            int limit = balData.get(joinKey) !=null && !balData.get(joinKey).isEmpty() ? balData.get(joinKey).size() : 0;
            int index = 0;
            do {
                SelfBalInfo selfBalInfo = balData.get(joinKey) !=null && !balData.get(joinKey).isEmpty() ? selfBalInfos.get(index) : null;
                long calrptid = selfBalInfo == null ? 0 : selfBalInfo.getCalrptid();
                //逐行生成核算表
                long costaccount = row.getLong("costaccount");
                long material = row.getLong("material");
                long dividebasisid = row.getLong("dividebasis");
                long caldimensionid = row.getLong("caldimension");
                long calRangeId = row.getLong("calrange");
                String dividebasisStr = row.getString("dividebasisstr");
                String caldimensionStr = row.getString("caldimensionstr");
                String divideBasisValue = "";
                StringBuilder divideBasisValueSB = new StringBuilder();
                String caldimensionValue = "";
                StringBuilder caldimensionValueSB = new StringBuilder();

                //变更分摊纬度值,对前置纬度为空的，做空处理
                if(StringUtils.isNotEmpty(dividebasisStr)){
                    for (String dimField : dividebasisStr.split(",")) {
                        String value = row.get(dimField).toString();
                        if(value.trim().isEmpty()){
                            value = "#";
                        }
                        divideBasisValueSB.append(value).append(innerSplit);
                    }
                    divideBasisValue = divideBasisValueSB.substring(0, divideBasisValueSB.length() - 1);
                }
                //变更执行纬度值
                if(StringUtils.isNotEmpty(caldimensionStr)){
                    for (String dimField : caldimensionStr.split(",")) {
                        String value = row.get(dimField).toString();
                        if(value.trim().isEmpty()){
                            value = "#";
                        }
                        caldimensionValueSB.append(value).append(innerSplit);
                    }
                    caldimensionValue = caldimensionValueSB.substring(0, caldimensionValueSB.length() - 1);
                }

                //没有缓存核算表，需要重新生成
                if(!rptCacheMap.containsKey(calrptid) && !rptMap.containsKey(key)) {
                    // The key's first part is the material, so field i of onFields is part i + 1.
                    // Cost elements are skipped so the search covers all sub-elements.
                    String[] keys = key.split(",");
                    QFilter q = new QFilter("material", "=", Long.valueOf(keys[0]));
                    q.and("costaccount", "=", costAccountId);
                    for (int i = 0; i < onFields.length; i++) {
                        if ("costelement".equals(onFields[i]) || "costsubelement".equals(onFields[i])) {
                            continue;
                        }
                        //如果字段是基础资料型，需要转成long型
                        Boolean fieldIsBaseDate = fieldIsBaseDateMap.get(onFields[i]);
                        boolean isBaseDate = fieldIsBaseDate == null ? false : fieldIsBaseDate;
                        // Basedata fields are stored as ids, so the key text is converted to Long
                        // for them.
                        if (isBaseDate) {
                            q.and(onFields[i], "=", Long.valueOf(keys[i + 1]));
                        } else {
                            q.and(onFields[i], "=", keys[i + 1]);
                        }
                    }
                    // No quantity filter is applied, so fully consumed layers of the same key also
                    // count when looking for an earlier report.
                    DynamicObjectCollection balColl = QueryServiceHelper.query("cal_balance_fifo", "calrptid", q.toArray());
                    Set<Long> balIdSet = new HashSet<>(balColl.size());
                    for (DynamicObject balInfo : balColl) {
                        balIdSet.add(balInfo.getLong("calrptid"));
                    }
                    DynamicObject rptInfo = null;
                    if (!balIdSet.isEmpty()) {
                        // Only the report with the newest caltime is used.
                        DynamicObjectCollection rptColl = QueryServiceHelper.query("cal_calculateoutrpt", "id", new QFilter("id", "in", balIdSet).toArray(), "caltime desc", 1);
                        if (!rptColl.isEmpty()) {
                            DynamicObject[] rpts = BusinessDataServiceHelper.load(new Object[]{((DynamicObject) rptColl.get(0)).getLong("id")}, MetadataServiceHelper.getDataEntityType("cal_calculateoutrpt"));
                            if (rpts.length > 0) {
                                rptInfo = rpts[0];

                                // The value is appended only when indexOf does not find it in the
                                // current text.
                                if (rptInfo.getString("dividebasisvalue").indexOf(divideBasisValue) < 0) {
                                    rptInfo.set("dividebasisvalue", rptInfo.get("dividebasisvalue") + outSplit + divideBasisValue);
                                }

                                if (rptInfo.getString("caldimensionvalue").indexOf(caldimensionValue) < 0) {
                                    rptInfo.set("caldimensionvalue", rptInfo.get("caldimensionvalue") + outSplit + caldimensionValue);
                                }

                                rptInfo.set("caltime", TimeServiceHelper.now());
                                rptInfo.set("operationuser", RequestContext.get().getUserId());
                                rptMap.put(key, rptInfo);
                            }
                        }
                    }

                    if (rptInfo == null) {
                        rptInfo = BusinessDataServiceHelper.newDynamicObject("cal_calculateoutrpt");
                        rptInfo.set("costaccount", costaccount);
                        rptInfo.set("calorg", calOrgId);
                        rptInfo.set("material", material);
                        rptInfo.set("dividebasis", dividebasisid);
                        rptInfo.set("caldimension", caldimensionid);
                        if (isEmptyRange) {
                            rptInfo.set("dividebasisvalue", divideBasisValue);
                        }
                        rptInfo.set("caldimensionvalue", caldimensionValue);
                        rptInfo.set("accounttype", AccountTypeEnum.FIN_FOUT.getValue());
                        rptInfo.set("caltime", TimeServiceHelper.now());
                        rptInfo.set("operationuser", RequestContext.get().getUserId());
                        // New reports start with status code "A" in the current period. The id
                        // comes from IDGenerator on t_cal_caloutrpt, so layers and report rows can
                        // reference the report before writeRpt saves it.
                        rptInfo.set("calstatus", "A");//初始生成
                        rptInfo.set("period", curPeriodId);
                        rptInfo.set("id", idGenerator.getId());

                        rptInfo.set("calrange", calRangeId);//核算范围
                        rptMap.put(key, rptInfo);
                    }
                }else{
                    // The report of this layer is preferred; the one already in rptMap is used
                    // when the layer has no cached report.
                    DynamicObject rptInfo = rptCacheMap.get(calrptid);
                    if (rptInfo == null) {
                        rptInfo = rptMap.get(key);
                    }

                    if (rptInfo != null) {
                        if (isEmptyRange) {
                            if (rptInfo.getString("dividebasisvalue").indexOf(divideBasisValue) < 0) {
                                rptInfo.set("dividebasisvalue", rptInfo.get("dividebasisvalue") + outSplit + divideBasisValue);
                            }
                        }
                        if (rptInfo.getString("caldimensionvalue").indexOf(caldimensionValue) < 0) {
                            rptInfo.set("caldimensionvalue", rptInfo.get("caldimensionvalue") + outSplit + caldimensionValue);
                        }
                        rptInfo.set("caltime", TimeServiceHelper.now());
                        rptInfo.set("operationuser", RequestContext.get().getUserId());
                        rptMap.put(key, rptInfo);
                    }
                }
            }while(++index < limit);
        }
    }

    /**
     * Material first, then each key field's value, with cost elements only when asked. Empty
     * strings become a single space, so a later split(",") still yields one part per field even
     * when the last field is empty. Example: material 1001, warehouse "" and lot L1 give "1001,
     * ,L1", or "1001, ,L1,5,7" with elements 5 and 7.
     */
    private String getGroupKey(Row row,String[] onFields,boolean hasCostElement){
        StringBuilder key = new StringBuilder();
        long material = row.getLong("material");
        key.append(material).append(',');
        for (String field : onFields) {
            Object value = row.get(field);
            if ("".equals(value)) {
                value = " ";
            }
            if (!"costelement".equals(field) && !"costsubelement".equals(field)) {
                key.append(value).append(',');
            } else if (hasCostElement) {
                key.append(value).append(',');
            }
        }
        //去掉末尾的逗号
        return key.substring(0, key.length() - 1);
    }

    //按成本账簿和期间获取成组关系成本
    private void cacheBillGroup(DataSet dataSet){
        // Collects the calculation entry ids per "costAccount|period", asks
        // GroupRelationCostCalculator for their group-relation costs, and merges every result into
        // billGroupMap. Example: rows of account 88 in period 3 with entries 1 and 2 produce one
        // call for "88|3" with {1, 2}.
        if("cal_costrecord".equals(entityName)){
            Map<String,Set<Long>> costAccount_calEntryIdMap = new HashMap<>();
            for(Row row : dataSet){
                long costAccount = row.getLong("costaccount");
                long calentryId = row.getLong("calentryid");
                long period = row.getLong("period");
                //记录一下成本账簿
                if(costAccount_calEntryIdMap.containsKey(costAccount + "|" + period)){
                    costAccount_calEntryIdMap.get(costAccount + "|" + period).add(calentryId);
                }else{
                    Set<Long> set = new HashSet<>();
                    set.add(calentryId);
                    costAccount_calEntryIdMap.put(costAccount + "|" + period,set);
                }
            }
            for(Map.Entry<String,Set<Long>> entry : costAccount_calEntryIdMap.entrySet()){
                String key = entry.getKey();
                Map<String,BigDecimal> map = GroupRelationCostCalculator.calculateCost(key.split("\\|")[0],Long.parseLong(key.split("\\|")[1]),entry.getValue());
                billGroupMap.putAll(map);
                logger.info("成组关系获取：" + billGroupMap);
            }
        }
    }

    /**
     * Groups the entry ids by business entity number without duplicates, and asks CostPrice4Others
     * for prices with price object "C" and that entity number. Only detail results that succeeded
     * are kept, keyed by entry id.
     */
    private void cacheCostPrice(DataSet dataSet) {
        if ("cal_costrecord".equals(entityName)) {
            Map<String, List<Long>> entityObject_entryIdMap = new HashMap<>();
            for (Row row : dataSet) {
                long entryId = row.getLong("eid");
                String bizEntityObject = row.getString("bizentityobject");
                List<Long> list = entityObject_entryIdMap.get(bizEntityObject);
                if (list != null) {
                    if (!list.contains(entryId))
                        list.add(entryId);
                } else {
                    list = new ArrayList<>();
                    list.add(entryId);
                    entityObject_entryIdMap.put(bizEntityObject, list);
                }
            }

            for (Map.Entry<String, List<Long>> entry : entityObject_entryIdMap.entrySet()) {
                CostPrice4Others priceHelper = new CostPrice4Others();
                String bizEntityObject = entry.getKey();
                QFilter qFilter = new QFilter("priceobject", "=", "C");
                qFilter.and("entityobject", "=", bizEntityObject);

                CostPriceResultInfo[] resultList = priceHelper.getPrice4MoveAddAverage(entry.getValue(), qFilter, this.billIds);
                if (resultList != null)

                    for (CostPriceResultInfo result : resultList) {
                        if (result.isDetail() && result.isSuccess()) {


                            billCostPriceMap.put(result.getEntryId(), result);
                        }
                    }
            }

            logger.info("取价获取："+ billCostPriceMap);
        }
    }

    /**
     * Merges externally computed group costs into the cache. When this is called before
     * calculating, cacheBillGroup runs later and its values replace entries with the same key.
     */
    public void putGroupCost(Map<String, BigDecimal> groupCost) {
        billGroupMap.putAll(groupCost);
    }

    /**
     * Takes effect only if set before calculating, and only for cost records.
     */
    public void setBillEntryIds(Long[] billEntryIds) {
        this.billEntryIds = billEntryIds;
    }

    public void setCostAcctIdNameMap(Map<Long, String> costAcctIdNameMap) {
        this.costAcctIdNameMap = costAcctIdNameMap;
    }

    /**
     * Read by checkBillInfo to name the account in its messages.
     */
    public Map<Long, String> getCostAcctIdNameMap() {
        return costAcctIdNameMap;
    }

    // Negative values are shown in parentheses
    protected String toBigDecimalString(BigDecimal bigdecimal) {
        // toPlainString avoids exponent notation, and the minus sign stays inside the parentheses:
        // -12.5 gives "(-12.5)".
        String bgStr = bigdecimal.toPlainString();
        if (bigdecimal.signum() < 0) {
            bgStr = "(" + bgStr + ")";
        }
        return bgStr;
    }

    /**
     * Null or empty lists count as zero. Only amounts are checked; quantities are ignored.
     */
    private boolean isBalListZero(List<BalInfo> list) {
        if (list == null || list.isEmpty()) {
            return true;
        }

	    for (BalInfo info : list) {
            if (info.getCost().compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the id-to-name cache for the given accounts; try-with-resources closes the data set.
     */
    private void cacheCostAcctIdNameMap(Set<Long> costAcctIds) {
        QFilter costAcctIdFilter = new QFilter("id", "in", costAcctIds);
        try (DataSet costAcctDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id,name", costAcctIdFilter.toArray(), null)) {
	        for (Row row : costAcctDs) {
                costAcctIdNameMap.put(row.getLong("id"), row.getString("name"));
            }
        }
    }

    /**
     * Creates new BalInfo objects on each call, so every layer stream starts from its own copies
     * of the loaded layers.
     */
    private List<BalInfo> transferBalInfo(List<SelfBalInfo> selfBalInfos) {
        if (selfBalInfos == null || selfBalInfos.isEmpty()) {
            return new ArrayList<>();
        } else {
            List<BalInfo> result = new ArrayList<>(selfBalInfos.size());
            for (SelfBalInfo selfBalInfo : selfBalInfos) {
                result.add(buildBalInfoNew(selfBalInfo));
            }
            return result;
        }
    }

    /**
     * Maps a stored layer to a BalInfo, or returns null when it has no id. Summary layers carry
     * the id -1 from the grouped query.
     */
    private BalInfo buildBalInfoNew(SelfBalInfo row) {
        if (row.getBalid() == null) {
            return null;
        }
        BalInfo info = new BalInfo();
        info.setBalId(row.getBalid());
        info.setBillEntryId(row.getBalentryid());
        info.setAuditDate(row.getBalauditdate());
        info.setBillNo(row.getBalbillno());

        info.setBizDate(row.getBalbizdate());
        info.setEntrySeq(row.getBalentryseq());
        info.setCost(row.getEndcost());
        info.setQty(row.getEndqty());
        info.setPrice(row.getEndunitcost());
        return info;
    }

    /**
     * Values of the given fields joined with '#' plus a trailing '#'. Example: costelement,
     * costsubelement, costaccount and material with 5, 7, 88 and 1001 give "5#7#88#1001#". Bill
     * rows and layers both go through this method, so a value must print the same way in both to
     * match.
     */
    private String getJoinKey(List<String> allKeysSet, Row calBalRow) {
        StringBuilder sb = new StringBuilder();
	    for (String onField : allKeysSet) {
            Object o = calBalRow.get(onField);
            sb.append(o).append("#");
        }
        return sb.toString();
    }

    /**
     * The key fields followed by costaccount and material.
     */
    private List<String> getAllKeys(String[] onFields) {
        List<String> allKeys = new ArrayList<>(Arrays.asList(onFields));
        allKeys.add("costaccount");
        allKeys.add("material");
        return allKeys;
    }

    /**
     * In-memory FIFO layer: signed quantity and amount, unit price, the ordering fields
     * sortBalList uses, the creating bill entry and the cal_balance_fifo id.
     */
    private static class BalInfo {
        private long balId;
        private long billEntryId;
        private Date bizDate;
        private Date auditDate;
        private String billNo;
        private int entrySeq;
        private BigDecimal qty;
        private BigDecimal cost;
        private BigDecimal price;

        public long getBalId() {
            return balId;
        }

        public void setBalId(long balId) {
            this.balId = balId;
        }

        public long getBillEntryId() {
            return billEntryId;
        }

        public void setBillEntryId(long billEntryId) {
            this.billEntryId = billEntryId;
        }

        public Date getBizDate() {
            return bizDate;
        }

        public void setBizDate(Date bizDate) {
            this.bizDate = bizDate;
        }

        public Date getAuditDate() {
            return auditDate;
        }

        public void setAuditDate(Date auditDate) {
            this.auditDate = auditDate;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public int getEntrySeq() {
            return entrySeq;
        }

        public void setEntrySeq(int entrySeq) {
            this.entrySeq = entrySeq;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public void setQty(BigDecimal qty) {
            this.qty = qty;
        }

        public BigDecimal getCost() {
            return cost;
        }

        public void setCost(BigDecimal cost) {
            this.cost = cost;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public void setPrice(BigDecimal price) {
            this.price = price;
        }
    }

    /**
     * One bill row (a sub-element row or an entry's summary row) with its signed figures,
     * precisions, price tags and validation flags. Equality and hash code use only detailId.
     */
    private static class BillInfo {
        private long billId;
        private long billEntryId;
        private Date bizDate;
        private Date auditDate;
        private String billNo;
        private long calOrgId;
        private int entrySeq;
        /**
         * Quantity, amount and price default to zero.
         */
        private BigDecimal qty = BigDecimal.ZERO;
        private BigDecimal cost = BigDecimal.ZERO;
        private BigDecimal price = BigDecimal.ZERO;
        private String queueType;
        private BigDecimal signnum;
        /**
         * +1 for a normal run and -1 for a reversal, set from the outer opType.
         */
        private BigDecimal opType;
        private int qtyPrecision;
        private int amtPrecision;
        private int pricePrecision;
        private long currencyId;
        private long baseUnitId;
        private long materialId;
        private String materialName;
        private String materialNum;
        private int displayPricePrecision;

        private String billTypeNum;
        private String billTypeName;

        private long costRecordEntryId;
        private long calEntryId;
        private long detailId;
        private long costElementId;
        private long costSubElementId;

        private boolean present;


        /**
         * Read from the inventory scheme's zero-cost flag.
         */
        private boolean inventoryTx_ZeroCost;


		private BigDecimal materialCost;


		private BigDecimal fee;


		private BigDecimal processCost;


		private BigDecimal manufactureCost;


		private BigDecimal resource;

		/**
		 * Display labels of the price sources, shown in the report row.
		 */
		private Set<String> priceTypeNames = new HashSet<>(16);


		/**
		 * Price-source tags such as GROUP_PRICE, checked by hasPrice, fetchPrice and
		 * checkBillInfo.
		 */
		private Set<String> priceTypes = new HashSet<>(16);


		private String bizEntityObject;


		/**
		 * Key without cost elements, shared by all rows of a bill entry.
		 */
		private String key;


		private Long bizBillId;


		private long biztypeId;


		private long costAccountId;

        /**
         * Set on summary rows when a zero unit cost should pass checkBillInfo.
         */
        private boolean ignoreZeroCost;
        private boolean hasRecentCost;

        /**
         * Comma-joined price-source string for cost records, or a created-type description for
         * adjustment bills.
         */
        private String costpricesource;

        private String createType;

        public long getBiztypeId() {
            return biztypeId;
        }

        public void setBiztypeId(long biztypeId){
           this.biztypeId = biztypeId;
        }




        public String getQueueType() {
            return queueType;
        }

        public void setQueueType(String queueType) {
            this.queueType = queueType;
        }

        public BigDecimal getSignnum() {
            return signnum;
        }

        public void setSignnum(BigDecimal signnum) {
            this.signnum = signnum;
        }

        public BigDecimal getOpType() {
            return opType;
        }

        public void setOpType(BigDecimal opType) {
            this.opType = opType;
        }

        public int getQtyPrecision() {
            return qtyPrecision;
        }

        public void setQtyPrecision(int qtyPrecision) {
            this.qtyPrecision = qtyPrecision;
        }

        public int getAmtPrecision() {
            return amtPrecision;
        }

        public void setAmtPrecision(int amtPrecision) {
            this.amtPrecision = amtPrecision;
        }

        public long getBillId() {
            return billId;
        }

        public void setBillId(long billId) {
            this.billId = billId;
        }

        public long getBillEntryId() {
            return billEntryId;
        }

        public void setBillEntryId(long billEntryId) {
            this.billEntryId = billEntryId;
        }

        public Date getBizDate() {
            return bizDate;
        }

        public void setBizDate(Date bizDate) {
            this.bizDate = bizDate;
        }

        public Date getAuditDate() {
            return auditDate;
        }

        public void setAuditDate(Date auditDate) {
            this.auditDate = auditDate;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public int getEntrySeq() {
            return entrySeq;
        }

        public void setEntrySeq(int entrySeq) {
            this.entrySeq = entrySeq;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public void setQty(BigDecimal qty) {
            this.qty = qty;
        }

        public BigDecimal getCost() {
            return cost;
        }

        public void setCost(BigDecimal cost) {
            this.cost = cost;
        }

        public long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(long currencyId) {
            this.currencyId = currencyId;
        }

        public long getBaseUnitId() {
            return baseUnitId;
        }

        public void setBaseUnitId(long baseUnitId) {
            this.baseUnitId = baseUnitId;
        }

        public long getMaterialId() {
            return materialId;
        }

        public void setMaterialId(long materialId) {
            this.materialId = materialId;
        }

        public int getDisplayPricePrecision() {
            return displayPricePrecision;
        }

        public void setDisplayPricePrecision(int displayPricePrecision) {
            this.displayPricePrecision = displayPricePrecision;
        }

        public int getPricePrecision() {
            return pricePrecision;
        }

        public void setPricePrecision(int pricePrecision) {
            this.pricePrecision = pricePrecision;
        }

        public String getBillTypeNum() {
            return billTypeNum;
        }

        public void setBillTypeNum(String billTypeNum) {
            this.billTypeNum = billTypeNum;
        }

        public String getBillTypeName() {
            return billTypeName;
        }

        public void setBillTypeName(String billTypeName) {
            this.billTypeName = billTypeName;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public void setPrice(BigDecimal price) {
            this.price = price;
        }

        public long getCostRecordEntryId() {
            return costRecordEntryId;
        }

        public void setCostRecordEntryId(long costRecordEntryId) {
            this.costRecordEntryId = costRecordEntryId;
        }

        public long getCalEntryId() {
            return calEntryId;
        }

        public void setCalEntryId(long calEntryId) {
            this.calEntryId = calEntryId;
        }

        public long getDetailId() {
            return detailId;
        }

        public void setDetailId(long detailId) {
            this.detailId = detailId;
        }

        public long getCostElementId() {
            return costElementId;
        }

        public void setCostElementId(long costElementId) {
            this.costElementId = costElementId;
        }

        public long getCostSubElementId() {
            return costSubElementId;
        }

        public void setCostSubElementId(long costSubElementId) {
            this.costSubElementId = costSubElementId;
        }

        public boolean isInvTxZeroCost(){
            return this.inventoryTx_ZeroCost;
        }

        public void setInvTxZeroCost(boolean zeroCost){
            this.inventoryTx_ZeroCost = zeroCost;
        }

        public boolean isHasRecentCost() {
            return hasRecentCost;
        }

        public void setHasRecentCost(boolean hasRecentCost) {
            this.hasRecentCost = hasRecentCost;
        }

        public long getCalOrgId() {
            return calOrgId;
        }

        public void setCalOrgId(long calOrgId) {
            this.calOrgId = calOrgId;
        }

        public String getCostpricesource() {
            return costpricesource;
        }

        public void setCostpricesource(String costpricesource) {
            this.costpricesource = costpricesource;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            return detailId == ((BillInfo) obj).getDetailId();
        }

        @Override
        public int hashCode() {
            return Long.valueOf(detailId).hashCode();
        }

        public boolean isPresent() {
            return present;
        }

        public void setPresent(boolean present) {
            this.present = present;
        }

        public String getMaterialName() {
            return materialName;
        }

        public void setMaterialName(String materialName) {
            this.materialName = materialName;
        }

        public String getMaterialNum() {
            return materialNum;
        }

        public void setMaterialNum(String materialNum) {
            this.materialNum = materialNum;
        }


		public BigDecimal getMaterialCost() {
			return materialCost;
		}


		public void setMaterialCost(BigDecimal materialCost) {
			this.materialCost = materialCost;
		}


		public BigDecimal getFee() {
			return fee;
		}


		public void setFee(BigDecimal fee) {
			this.fee = fee;
		}


		public BigDecimal getProcessCost() {
			return processCost;
		}


		public void setProcessCost(BigDecimal processCost) {
			this.processCost = processCost;
		}


		public BigDecimal getManufactureCost() {
			return manufactureCost;
		}


		public void setManufactureCost(BigDecimal manufactureCost) {
			this.manufactureCost = manufactureCost;
		}


		public BigDecimal getResource() {
			return resource;
		}


		public void setResource(BigDecimal resource) {
			this.resource = resource;
		}


		public String getKey() {
			return key;
		}


		public void setKey(String key) {
			this.key = key;
		}


		public Long getBizBillId() {
			return bizBillId;
		}


		public void setBizBillId(Long bizBillId) {
			this.bizBillId = bizBillId;
		}


		public String getBizEntityObject() {
			return bizEntityObject;
		}


		public void setBizEntityObject(String bizEntityObject) {
			this.bizEntityObject = bizEntityObject;
		}


		public Set<String> getPriceTypes() {
			return priceTypes;
		}


		public void addAllPriceTypes(Set<String> priceTypes) {
			this.priceTypes.addAll(priceTypes);
		}


		public void addPriceType(String priceType) {
			priceTypes.add(priceType);
		}


		public boolean isIgnoreZeroCost() {
			return ignoreZeroCost;
		}


		public void setIgnoreZeroCost(boolean ignoreZeroCost) {
			this.ignoreZeroCost = ignoreZeroCost;
		}


		public Set<String> getPriceTypeNames() {
			return priceTypeNames;
		}


		public void addAllPriceTypeNames(Set<String> priceTypeNames) {
			this.priceTypeNames.addAll(priceTypeNames);
		}


		public void addPriceTypeName(String priceTypeName) {
			priceTypeNames.add(priceTypeName);
		}


		public long getCostAccountId() {
			return costAccountId;
		}


		public void setCostAccountId(long costAccountId) {
			this.costAccountId = costAccountId;
		}


		public String getCreateType() {
			return createType;
		}


		public void setCreateType(String createType) {
			this.createType = createType;
		}
	}

    /**
     * Raw copy of a loaded balance row, grouped per join key. transferBalInfo turns it into fresh
     * BalInfo objects.
     */
    private static class SelfBalInfo {
        Long balid;
        BigDecimal endqty;
        BigDecimal endcost;
        BigDecimal endunitcost;
        Long calrptid;
        Date balbizdate;
        Date balauditdate;
        String balbillno;
        int balentryseq;
        Long balentryid;
        Long costsubelement;

        public Long getBalid() {
            return balid;
        }

        public void setBalid(Long balid) {
            this.balid = balid;
        }

        public BigDecimal getEndqty() {
            return endqty;
        }

        public void setEndqty(BigDecimal endqty) {
            this.endqty = endqty;
        }

        public BigDecimal getEndcost() {
            return endcost;
        }

        public void setEndcost(BigDecimal endcost) {
            this.endcost = endcost;
        }

        public BigDecimal getEndunitcost() {
            return endunitcost;
        }

        public void setEndunitcost(BigDecimal endunitcost) {
            this.endunitcost = endunitcost;
        }

        public Long getCalrptid() {
            return calrptid;
        }

        public void setCalrptid(Long calrptid) {
            this.calrptid = calrptid;
        }

        public Date getBalbizdate() {
            return balbizdate;
        }

        public void setBalbizdate(Date balbizdate) {
            this.balbizdate = balbizdate;
        }

        public Date getBalauditdate() {
            return balauditdate;
        }

        public void setBalauditdate(Date balauditdate) {
            this.balauditdate = balauditdate;
        }

        public String getBalbillno() {
            return balbillno;
        }

        public void setBalbillno(String balbillno) {
            this.balbillno = balbillno;
        }

        public int getBalentryseq() {
            return balentryseq;
        }

        public void setBalentryseq(int balentryseq) {
            this.balentryseq = balentryseq;
        }

        public Long getBalentryid() {
            return balentryid;
        }

        public void setBalentryid(Long balentryid) {
            this.balentryid = balentryid;
        }

        public Long getCostsubelement() {
            return costsubelement;
        }

        public void setCostsubelement(Long costsubelement) {
            this.costsubelement = costsubelement;
        }
    }
}
