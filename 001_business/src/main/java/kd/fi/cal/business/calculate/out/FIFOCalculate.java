package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * FIFO计算
 */
public class FIFOCalculate {

    private static final Log logger = LogFactory.getLog(FIFOCalculate.class);

    //核算单据
    private String entityName;

    //核算单据Id列表
    private Long[] billIds;

    private Long[] billEntryIds = null;

    //核算单据的分摊基础列
    private String divideStr;

    //核算单据的核算维度
    private String caldimensionStr;

    //核算单据的汇总维度
    private String totalKey;

    private String opType;

    private Map<String, BigDecimal> billGroupMap = new HashMap<>(16);
    private Map<Long, CostPriceResultInfo> billCostPriceMap = new HashMap<>(16);
    private Set<Long> costRecordEntrySet = new HashSet<>(16);
    private Set<Long> omInCostRecordEntrys = new HashSet<>(16);
    private Set<Long> notOmInCostRecordEntrys = new HashSet<>(16);
    private Set<String> omInBills = new HashSet<>(16);
    private long curPeriodId = 0L;
    private Date periodBeginDate;

    //成本核算账簿
    private long costAccountId = 0L;

    //成本核算组织
    private Long calOrgId = 0L;

    private Map<String, DynamicObject> rptMap = new HashMap<>();
    private Map<String, BigDecimal[]> recordCostMap = new HashMap<>();

    //维护计算结果需要回写的核算结果列表
    private Set<DynamicObject> insertBalSet = new HashSet<>();
    private Map<Long, Object[]> updateBalMap = new HashMap<>();
    private Set<Long> deleteBalSet = new HashSet<>(16);
    private Map<Long, Long> updateRptMap = new HashMap<>(32);
    private Map<Long, Long> costRecordChildMap = new HashMap<>(32);
    private Map<Long, DynamicObject> costAdjustMap = new HashMap<>(32);
    private Map<Long, DynamicObject> costAdjustEntryMap = new HashMap<>(32);
    private Map<Long, DynamicObject> loadBillMap = new HashMap<>(32);
    private Map<Long, DynamicObject> loadEntryMap = new HashMap<>(32);
    private String entryName = "entry";

    private DynamicObject costAdjustOutBillType;

    private boolean isCalByCostElement = false;
    private Map<Object, DynamicObject> rptCacheMap = new HashMap<>();
    private Map<String, Boolean> fieldIsBaseDateMap = new HashMap<>(16);
    private Map<Long, BigDecimal[]> materialCostMap = new HashMap<>();
    private Map<Long, BigDecimal[]> feeMap = new HashMap<>();
    private Map<Long, BigDecimal[]> processCostMap = new HashMap<>();
    private Map<Long, BigDecimal[]> manufactureCostMap = new HashMap<>();
    private Map<Long, BigDecimal[]> resourceMap = new HashMap<>();
    private Set<Long> entryIdSet = new HashSet<>(16);
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    private List<Object[]> updateCostPricesParams = new ArrayList<>(16);
    private String realTimePriceName = ResManager.loadKDString("\u5373\u65f6\u6210\u672c", "FIFOCalculate_9",
            "fi-cal-business", new Object[0]);
    private String zeroCostPriceName = ResManager.loadKDString("\u96f6\u6210\u672c", "FIFOCalculate_10",
            "fi-cal-business", new Object[0]);
    private String presentPriceName = ResManager.loadKDString("\u8d60\u54c1", "MoveAddAverageCalculate4Sync_0",
            "fi-cal-business", new Object[0]);
    private static String GROUP_PRICE = "group_price";
    private static String INVENTORY_TRANSACTION_ZEROCOST = "inventory_transaction_zerocost";
    private static String STRATEGY_SYNC_PRICE = "strategy_sync_price";
    private static String BILL_PRICE = "bill_price";
    private static String FIFO_PRICE = "fifo_price";
    private boolean enableStd;
    private boolean isSync = false;
    private Map<String, Object[]> errorMsgMap;
    private Set<Long> zeroInOutBizTypeIds = new HashSet<>(16);
    private Map<Long, String> costAcctIdNameMap = new HashMap<>(16);
    private String auditType;

    private Map<Long, Boolean> calOrgPurZeroCostMap = new HashMap<>();

    public FIFOCalculate(Long[] billIds, String entityName, String opType, long costAccountId) {
        this.entityName = entityName;
        // Cost adjust, cost adjust sub-entity and init bills keep their lines in "entryentity";
        // every other entity uses "entry". loadEntryMap is filled from this collection.
        if ("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)
                || "cal_initbill".equals(entityName)) {
            this.entryName = "entryentity";
        }
        this.billIds = billIds;

        DynamicObject calSetInfo = QueryServiceHelper.queryOne("cal_setting",
                "dividebasiscols,caldimensioncols",
                new QFilter("id", "=", Long.valueOf(683799445774680063L)).toArray());
        this.divideStr = calSetInfo.getString("dividebasiscols");
        this.caldimensionStr = calSetInfo.getString("caldimensioncols");
        // totalKey is the divide columns followed by the calc dimension columns. It is split on
        // commas for grouping and appended to the balance select lists, so both settings must hold
        // plain comma-separated field names.
        this.totalKey = CommonUtils.trimComma(this.divideStr) + ","
                + CommonUtils.trimComma(this.caldimensionStr);

        this.opType = opType;
        this.costAccountId = costAccountId;
        this.omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");

        DynamicObject costAcc = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "enablestandardcost", new QFilter[]{new QFilter("id", "=", costAccountId)});
        this.enableStd = costAcc.getBoolean("enablestandardcost");

        DynamicObject period = null;
        // Init bills are costed in the account's start period and all other bills in the current
        // period. If no period is found, curPeriodId stays 0 and periodBeginDate stays null.
        if ("cal_initbill".equals(entityName)) {
            period = PeriodHelper.getStartPeriod(this.costAccountId);
        } else {
            period = PeriodHelper.getCurrentPeriod(this.costAccountId);
        }
        if (period != null) {
            this.curPeriodId = period.getLong("id");
            this.periodBeginDate = period.getDate("begindate");
        }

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
        // The value is true only for BasedataProp fields, keyed by the property name of
        // cal_balance_fifo.
        for (IDataEntityProperty pro : entitytype.getProperties()) {
            if (pro instanceof BasedataProp) {
                fieldIsBaseDateMap.put(pro.getName(), true);
                continue;
            }
            fieldIsBaseDateMap.put(pro.getName(), false);
        }

        // Zero in/out business types are collected only when costing cost records.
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
        if (isPurZeroCost == null) {
            isPurZeroCost = (Boolean) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgId, 0L,
                    "ispurfetchzerocost");
            calOrgPurZeroCostMap.put(calOrgId, isPurZeroCost);
        }
        cacheCostAcctIdNameMap(new HashSet<>(Collections.singletonList(Long.valueOf(costAccountId))));
    }

    /**
     * Sync mode. errorMsgMap is created only by this constructor, so with the four-argument
     * constructor calculate4Sync always returns null.
     */
    public FIFOCalculate(Long[] billIds, String entityName, String opType,
                         long costAccountId, boolean isSync, String auditType) {
        this(billIds, entityName, opType, costAccountId);
        this.isSync = isSync;
        this.errorMsgMap = new HashMap<>();
        // This loads the zero in/out business types again after the delegated constructor has
        // already done so. Because the target is a set, the duplicate ids collapse.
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
     * The calculation fills the in-memory result collections first; writeToDB then persists them.
     */
    public void calculate() {
        //先做计算，再更新数据库
        calculate4NotToDB();
        //将计算的数据写入数据库中
        writeToDB();
    }

    /**
     * This returns without calculating when no bill rows are found. Results stay in memory until
     * writeToDB runs.
     */
    public void calculate4NotToDB() {
        //取得出入库单据的结果集合
        DataSet finalDataSet = getBillDataSet(billIds, entityName);
        if (null == finalDataSet || finalDataSet.isEmpty()) {
            //没有核算单据，直接计算结束
            return;
        }

        if (enableStd && "cal_initbill".equals(entityName)) {
            // With standard cost enabled, init bills fold the cost difference into actual cost.
            // unitactualcost 10, costdiff 20 and billqty 4 give a unit cost of 15, and billcost 40
            // becomes 60.
            String selects = getInitCalAliasSelects()
                    + ",(unitactualcost+costdiff/billqty) as unitactualcost,billcost+costdiff as billcost";
            finalDataSet = finalDataSet.select(selects);
        }
        // Only cost records cache bill groups and cost prices. Copies are passed so that
        // finalDataSet stays usable for the passes that follow.
        if ("cal_costrecord".equals(entityName)) {
            cacheBillGroup(finalDataSet.copy());
            cacheCostPrice(finalDataSet.copy());
        }

        //存放包含分摊维度的单据
        Set<Long> calRangeSet = new HashSet<>(16);
        //存放单据行中的物料
        Set<Long> materialSet = new HashSet<>(16);
        Set<Long> costRecordEntryIdSet = new HashSet<>(16);

        // entryIdSet is a field and keeps growing across calls. writeToDB later marks every id in
        // it as calculated.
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
        // Maps each cost record entry id to its ancestor entry id. The query runs only when some
        // row carries a cost record entry.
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

        // calRangeSet is reused: once cleared it keeps only the ranges that returned a non-zero
        // entry.id, so a range without entry rows drops out and its bill rows go down the divide
        // path below.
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
                .sum("endcost").sum("endunitcost").finish()
                .select("-1L as id,material,costaccount,endqty,endcost,endunitcost,calrptid,calrange"
                        + ",bizdate,auditdate,billno,entryseq,entryid"
                        + ",'-1' as costelement,'-1' as costsubelement,"
                        + totalKey);
        DataSet unionDataSet = balDataSet.union(groupedBalDataSet);
        // Ordering by bizdate, auditdate, billno and entryseq puts the oldest layer first.
        // costsubelement is compared as a string, so a layer's '-1' total row sorts ahead of its
        // digit-only element ids, because '-' is lower than every digit.
        unionDataSet = unionDataSet.orderBy(new String[]{"bizdate asc", "auditdate asc",
                "billno asc", "entryseq asc", "costsubelement asc"
        });

        // Rows whose range has entries are handled per range; all other rows, calrange 0 included,
        // are handled by the divide columns. The range path gets a copy of the union so the divide
        // path can still consume the original.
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
    }

    /**
     * Balances are written first, then reports. Cost record write-back and calculated flags run
     * only for cost records, and cost adjust bills come last.
     */
    public void writeToDB() {
        //更新数据库中的历史核算结果表
        writeFifoBal();

        //更新数据库中的核算报告表
        writeRpt();

        if ("cal_costrecord".equals(entityName)) {
            //回写核算成本记录
            writeCostRecord();
            writeIsCal(entryIdSet);
        }

        //回写生成成本调整单
        writeCostAdjust();
    }

    /**
     * Same steps as calculate4NotToDB, with nothing written. It returns null when there are no
     * bill rows or no errors were collected, and otherwise the collected error entries.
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

        return ((null != errorMsgMap) && !errorMsgMap.isEmpty()) ? errorMsgMap.values() : null;
    }

    /**
     * Nothing is flagged when the set is empty or opType is "0". The set is known to be non-empty
     * here, so trimming the last comma is valid: {5, 7} becomes "5,7".
     */
    private void writeIsCal(Set<Long> entryIdSet) {
        if (entryIdSet.isEmpty() || "0".equals(opType)) {
            return;
        }
        StringBuilder sb = new StringBuilder();

        for (long entryId : entryIdSet) {
            sb.append(entryId).append(",");
        }
        String ids = sb.substring(0, sb.length() - 1);
        String sql = "update t_cal_calcostrecordentry set fiscalculated = '1' where fentryid in (" + ids + ")";
        DB.execute(CommonUtils.getCalDBRouteKey(), sql);
    }
}
