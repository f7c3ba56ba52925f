/*
 * Collects in memory what one fee-sharing run produces, then writes it all out in one transaction.
 * Callers pass rows in through the add methods. Cost adjustment bills and standard cost difference
 * bills are grouped into heads by a composite key, with one entry added per call. Cost record
 * amount changes, allocation totals and estimate detail rows are queued as batch SQL parameters,
 * and share detail records as unsaved objects. Nothing reaches the database until saveToDB, which
 * saves and audits the bills in batches, saves the total share fee records, runs the queued cost
 * record statements and then refreshes the balance. The collections are never cleared by this
 * class, so a second saveToDB call would replay the same work.
 */
package kd.fi.cal.business.calculate.in;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.process.inner.PrevCostAdjustProcessHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * 费用分摊结果
 */
public class FeeShareResultHolder {
    /**
     * Supplies the mode flag, the fee sub-element for each cost record entry, the cost element
     * lists and the dates used for bill heads and grouping keys.
     */
    private FeeShareConfigHelper feeShareConfigHelper;
    /**
     * Read once in the constructor. True means sharing by actual bill: FEE_SHARE create type, the
     * key ends in the book date, and the fee-share price source is used. False means estimate
     * sharing: the key ends in the cost record entry id, and the temporary price source is used.
     */
    private boolean isActualFeeShare;
    /**
     * Cost adjustment bill heads keyed by the string built in addCostAdjustBill. A later row with
     * the same key adds an entry to the existing head instead of creating another bill.
     */
    private Map<String, DynamicObject> costAdjustBillMap = new HashMap<>(16);
    /**
     * Same grouping as costAdjustBillMap, but for standard cost difference bills built by
     * addStdDiffBill; the two maps are separate, so equal keys never collide across bill kinds.
     */
    private Map<String, DynamicObject> stdDiffBillMap = new HashMap<>(16);
    /**
     * Per-element amounts for every standard difference entry created so far. Each item carries
     * the entry id fixed in createStdDiffBillEntry, and the whole list is serialized into the
     * audit option of each standard difference batch.
     */
    private List<CostAdjustDetailParams> stdDiffBillDetailParams = new ArrayList<>(16);

    /**
     * Unsaved cal_fee_totalsharefee objects; saveToDB stores them after the bills and before any
     * cost record statement.
     */
    private List<DynamicObject> totalShareFeeRecords = new ArrayList<>(16);
    /**
     * Cost record header ids whose amounts change. They feed the sharding hint for the update
     * block and the new-model balance operation; as a set, several entries of one header count
     * once.
     */
    private Set<Long> costRecordAmtUpdateIds = new HashSet<>(16);
    /**
     * Entry ids of the same changes, passed to the old-model BalanceCalculator, which takes entry
     * ids rather than header ids.
     */
    private Set<Long> costRecordAmtUpdateEntryIds = new HashSet<>(16);
    /**
     * Entries calculated by element; their totals are recomputed through CostElementHelper instead
     * of COSTRECORD_ENTRY_UPDATESQL.
     */
    private Set<Long> needCalCostRecordAmtEntryIds = new HashSet<>(16);
    /**
     * Each item is {amount, entry id, sub-element id}. Lists are not deduplicated, so two calls
     * for one entry and sub-element add the amount twice.
     */
    private List<Object[]> costRecordDetailUpdateParams = new ArrayList<>(16);
    /**
     * {entry id, sub-element id} pairs queued alongside costRecordDetailUpdateParams, for
     * recomputing the detail unit cost after the amounts are raised.
     */
    private List<Object[]> costRecordDetailUnitCostUpdateParams = new ArrayList<>(16);
    /**
     * Seven-value rows for COSTRECORD_ENTRY_UPDATESQL, queued only for entries not calculated by
     * element.
     */
    private List<Object[]> costRecordEntryCostUpdateParams = new ArrayList<>(16);
    /**
     * {entry id} rows, one for each row in costRecordEntryCostUpdateParams.
     */
    private List<Object[]> costRecordEntryUnitCostUpdateParams = new ArrayList<>(16);
    private List<DynamicObject> feeShareDetails = new ArrayList<>(16); // 费用分摊记录明细

    /**
     * for 预估分摊
     */
    private List<Object[]> insertEstFeeShareDetailParams = new ArrayList<>(16);
    /**
     * {amount, entry id} rows for COSTRECORD_TOTALFEE_UPDATESQL.
     */
    private List<Object[]> costRecordTotalFeeParams = new ArrayList<>(16);
    /**
     * Header ids that serve only as the sharding hint for the total fee update.
     */
    private Set<Long> costRecordTotalFeeIds = new HashSet<>(16);
    /**
     * {cost price source, designated flag, entry id} rows for the statement from
     * CostPriceSourceTypeEnum, queued only for by-element entries.
     */
    private List<Object[]> costRecordCostPriceSourceUpdateParams = new ArrayList<>(16);
    /**
     * One route for every batch statement here, so all of them run against the cal database.
     */
    private DBRoute calRoute = new DBRoute("cal");


    /**
     * Adds the amount to the entry's running shared fee total and marks it allocated; the
     * parameters are the amount, then the entry id. Because it adds rather than sets, each run
     * raises the total again.
     */
    private static final String COSTRECORD_TOTALFEE_UPDATESQL = "update t_cal_calcostrecordentry set ftotalsharefee = "
            + "ftotalsharefee + ?,fisallocate = '1'  where fentryid = ?";
    /**
     * Raises one detail row, found by entry id and cost sub-element id. A pair with no matching
     * row changes nothing.
     */
    private static final String COSTRECORD_DETAIL_UPDATESQL =
            "update t_cal_costrecord_detail set factualcost = factualcost + ? "
                    + "  where fentryid = ? and fcostsubelementid = ?";
    /**
     * Must run after COSTRECORD_DETAIL_UPDATESQL, since it divides the already raised factualcost
     * by the quantity. For example, 300 plus 100 over a quantity of 8 gives 50.
     */
    private static final String COSTRECORD_DETAILUNITCOST_UPDATESQL =
            "update t_cal_costrecord_detail set funitactualcost = factualcost/fbaseqty where fentryid = ? and fcostsubelementid = ?";
    /**
     * Parameter order: actual, material, fee and processing deltas, then cost price source,
     * designated flag and entry id. The four amounts are added; the source and flag are
     * overwritten.
     */
    private static final String COSTRECORD_ENTRY_UPDATESQL = "update t_cal_calcostrecordentry set factualcost = "
            + "factualcost+?, fmaterialcost=fmaterialcost+?, ffee=ffee+?, fprocesscost=fprocesscost+?, fcostpricesource = ?,fdesignatedcost = ?  where fentryid = ?";
    /**
     * Recomputes the four unit costs from the totals just raised by COSTRECORD_ENTRY_UPDATESQL.
     * Running it first would compute them from the old amounts.
     */
    private static final String COSTRECORD_ENTRYUNITCOST_UPDATESQL = "update t_cal_calcostrecordentry set funitactualcost = factualcost/fbaseqty,"
            + "funitmaterialcost = fmaterialcost/fbaseqty,funitfee=ffee/fbaseqty,funitprocesscost=fprocesscost/fbaseqty where fentryid = ?";
    /**
     * The nine placeholders are filled in column order by addEstFeeShareDetaiRecord.
     */
    private static final String COSTRECORD_ESTFEEDETAIL_INSERT =
            "insert into t_cal_esbilldetailentry(fdetailid,fentryid,festimatebillid,fsharedetailexitemid,fexitemseq"
                    + ",fsharedetailatype,fsharedetailasstactid,fsharedetailamt,fsharedetailamount)"
                    + "values(?,?,?,?,?,?,?,?,?)";

    /**
     * ID生成器，循环中要使用
     */
    private IDGenerator esBillDetailIdGenerator = new IDGenerator("t_cal_esbilldetailentry");
    /**
     * 标准差异调整单的ID生成器，循环中要使用
     */
    private IDGenerator stdBillEntryIdGenerator = new IDGenerator("t_cal_stdcostdiffentry");

    /**
     * Caches the mode flag once. The helper is kept for the lookups each added row needs.
     */
    public FeeShareResultHolder(FeeShareConfigHelper feeShareConfigHelper) {
        this.feeShareConfigHelper = feeShareConfigHelper;
        this.isActualFeeShare = feeShareConfigHelper.isActualFeeShare();
    }

    /**
     * Runs inside TX.required. On any exception it marks the transaction for rollback and
     * rethrows, so writes already made in it, including earlier bill batches, are undone with the
     * failing step. The order is bills, then total share fee records, then cost record statements
     * and the balance refresh.
     */
    public void saveToDB() {
        try (TXHandle h = TX.required()) {
            try {
                saveToDB4CostAdjustBill(costAdjustBillMap.values(), "cal_costadjust_subentity");
                // Both bill kinds go through the same batch-save-and-audit routine. The entity
                // name decides the extra audit option and the post-audit step.
                saveToDB4CostAdjustBill(stdDiffBillMap.values(), "cal_stdcostdiffbill");
                // 保存总的费用分摊记录
                if (!totalShareFeeRecords.isEmpty()) {
                    SaveServiceHelper.save(totalShareFeeRecords.toArray(new DynamicObject[0]));
                }
                // 修改核算成本之类的
                saveToDB4CostRecord();
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 修改核算成本记录
     */
    private void saveToDB4CostRecord() {
        // Each update group runs under its own sharding hint on t_cal_calcostrecord.fid, built
        // from the header ids queued with that group's parameters. The hint is removed when its
        // try block closes.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_calcostrecord",
                new HintCondition("fid", FilterType.in_range, costRecordTotalFeeIds))) {
            // 修改总的分摊金额及分摊标志
            if (!costRecordTotalFeeParams.isEmpty()) {
                DB.executeBatch(calRoute, COSTRECORD_TOTALFEE_UPDATESQL, costRecordTotalFeeParams);
            }
        }

        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_calcostrecord",
                new HintCondition("fid", FilterType.in_range, costRecordAmtUpdateIds))) {
            // 分摊成本记录更新
            if (!costRecordDetailUpdateParams.isEmpty()) {
                // The amount batch must come first, because the unit cost batch on the next line
                // reads the raised factualcost. Both lists are filled together, so checking one is
                // enough.
                DB.executeBatch(calRoute, COSTRECORD_DETAIL_UPDATESQL, costRecordDetailUpdateParams);
                DB.executeBatch(calRoute, COSTRECORD_DETAILUNITCOST_UPDATESQL, costRecordDetailUnitCostUpdateParams);
            }
            if (!needCalCostRecordAmtEntryIds.isEmpty()) {
                // Handles by-element entries, whose amounts were only added to detail rows above.
                // It runs after that detail batch.
                CostElementHelper.calCostRecordAllCost(needCalCostRecordAmtEntryIds.toArray(new Long[0]));
            }
            if (!costRecordCostPriceSourceUpdateParams.isEmpty()) {
                // Writes the price source and designated flag for by-element entries. Other
                // entries get them through COSTRECORD_ENTRY_UPDATESQL.
                DB.executeBatch(calRoute, CostPriceSourceTypeEnum.getCostpriceSourceSql(), costRecordCostPriceSourceUpdateParams);
            }
            if (!costRecordEntryCostUpdateParams.isEmpty()) {
                // Amounts first, then unit costs, for the same reason as the detail pair above.
                DB.executeBatch(calRoute, COSTRECORD_ENTRY_UPDATESQL, costRecordEntryCostUpdateParams);
                DB.executeBatch(calRoute, COSTRECORD_ENTRYUNITCOST_UPDATESQL, costRecordEntryUnitCostUpdateParams);
            }
            // 预估分摊明细
            if (!insertEstFeeShareDetailParams.isEmpty()) {
                // Detail ids were already assigned when the rows were queued, so this is a plain
                // insert.
                DB.executeBatch(calRoute, COSTRECORD_ESTFEEDETAIL_INSERT, insertEstFeeShareDetailParams);
            }
            // Share detail records are saved here, under the same sharding hint and transaction as
            // the amount updates.
            if (!feeShareDetails.isEmpty()) {
                // 保存明细
                SaveServiceHelper.save(feeShareDetails.toArray(new DynamicObject[0]));
            }

            // The balance refresh happens only when some cost record amount changed. The new model
            // receives header ids and the old calculator receives entry ids; both are tagged
            // FEE_DIVIDE.
            if (!costRecordAmtUpdateIds.isEmpty()) {
                // 刷新余额表
                if (CalBalanceModelHelper.isNewBalance()) {
                    new BalanceOpInvoker().invokeCostRecordUpdateBalOp(costRecordAmtUpdateIds, BalanceSourceEnum.FEE_DIVIDE);
                } else {
                    BalanceCalculator calculator = new BalanceCalculator();
                    calculator.updateBalance4Others(costRecordAmtUpdateEntryIds.toArray(new Object[costRecordAmtUpdateEntryIds.size()]),
                            BalanceSourceEnum.FEE_DIVIDE);
                }
            }

        }
    }


    /**
     * Copies the map values into a List because Lists.partition needs one. Each batch is saved,
     * then audited by id. Cost adjustment bills then get their outbound adjustment handling;
     * standard difference bills get the detail parameters in their audit option.
     */
    private void saveToDB4CostAdjustBill(Collection<DynamicObject> values, String billEntity) {
        List<DynamicObject> costAdjustBills = new ArrayList<>(16);
        costAdjustBills.addAll(values);
        if (costAdjustBills.isEmpty()) {
            return;
        }
        // The batch size comes from a database parameter, and Lists.partition throws if it is not
        // positive. For example, 250 bills with size 100 gives batches of 100, 100 and 50, each
        // saved and audited before the next.
        int batchsize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.NEW_FEESHARE_ADJ_BATCHSIZE);
        List<List<DynamicObject>> insertLists = Lists.partition(costAdjustBills, batchsize);
        // 分批保存并审核
        insertLists.forEach(list -> {
            // Saved before its audit, because the audit operation below is addressed by these
            // bills' ids.
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            // 审核
            Set<Long> costAdjustIds = new HashSet<>(16);
            for (DynamicObject info : list) {
                costAdjustIds.add(info.getLong("id"));
            }

            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");// 免权限
            option.setVariableValue("ignoreValidation", "true");// 忽略页面校验
            if ("cal_stdcostdiffbill".equals(billEntity)) {
                // The full accumulated list goes to every standard difference batch, not just the
                // part for this batch's entries.
                option.setVariableValue("CostAdjustDetailParms", SerializationUtils.toJsonString(stdDiffBillDetailParams));
            }
            OperationResult result = OperationServiceHelper.executeOperate("audit", billEntity,
                    costAdjustIds.toArray(), option);
            // A KDBizException raised here propagates to saveToDB, which marks the transaction for
            // rollback. The message joins a localized prefix, each error's text and the result's
            // overall message.
            if (!result.isSuccess()) { // 审核失败
                // 获取失败信息
                StringBuilder errorInfo = new StringBuilder();
                errorInfo.append(ResManager.loadKDString("成本调整单审核失败：", "FeeShareVerifyTask_11",
                        "fi-cal-formplugin", new Object[0]));
                List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                if (errors != null && !errors.isEmpty()) {
                    for (IOperateInfo error : errors) {
                        OperateInfo operror = (OperateInfo) error;
                        errorInfo.append(operror.getMessage()); // 可以获取到的操作错误信息
                    }
                    errorInfo.append(result.getMessage());
                    throw new KDBizException(errorInfo.toString());
                }
            }

            // Only cost adjustment bills get this step, and only after their batch's audit has
            // returned.
            if ("cal_costadjust_subentity".equals(billEntity)) {
                PrevCostAdjustProcessHelper prevCostAdjustProcessHelper = new PrevCostAdjustProcessHelper();
                prevCostAdjustProcessHelper.dealOutAdjustSet(costAdjustIds);
            }
        });
    }

    /**
     * Builds an unsaved cal_fee_sharedetail record. substractAmt goes to shareamount and
     * asstshareCost to realshareamount; the expense item and counterpart come from the fee row. It
     * is saved in the cost record update block.
     */
    public void addFeeShareDetaiRecord(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow,
                                       BigDecimal substractAmt, BigDecimal asstshareCost, long shareId) {
        DynamicObject recordDetailObj = BusinessDataServiceHelper.newDynamicObject("cal_fee_sharedetail");
        // The entry row's parent is the cost record header. The cost account, header id and local
        // currency are read from it.
        DynamicObject asstParent = (DynamicObject) costRecordEntryRow.getParent();
        recordDetailObj.set("costaccount", asstParent.getLong("costaccount.id"));
        recordDetailObj.set("sharercdid", shareId);
        recordDetailObj.set("costrecordid", asstParent.getLong("id"));
        recordDetailObj.set("entryid", costRecordEntryRow.getLong("id"));
        recordDetailObj.set("expenseitem", mainEntryRow.getLong("expenseitem.id"));
        recordDetailObj.set("sharedetailcurrency", asstParent.getLong("localcurrency.id"));
        recordDetailObj.set("shareamount", substractAmt);
        recordDetailObj.set("realshareamount", asstshareCost);
        recordDetailObj.set("asstacttype", mainEntryRow.getString("asstacttype"));
        recordDetailObj.set("asstact", mainEntryRow.getLong("asstact.id"));
        feeShareDetails.add(recordDetailObj);
    }

    /**
     * Queues one total fee update for entry asstBillId. headid is used only in the sharding hint,
     * so it must be the header that owns that entry for the update to reach the right shard.
     */
    public void addCostRecordTotalFeeIsAllocateUpdateParams(BigDecimal asstshareCost, long asstBillId, long headid) {
        Object[] recordParam = new Object[2];
        // 总的分摊金额
        recordParam[0] = asstshareCost;
        recordParam[1] = asstBillId;
        costRecordTotalFeeParams.add(recordParam);
        costRecordTotalFeeIds.add(headid);
    }


    /**
     * A zero amount returns before any lookup, so no head or entry is created for it. Otherwise
     * the row joins the bill that matches its grouping key, and a bill is created if none matches
     * yet.
     */
    public void addCostAdjustBill(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow, BigDecimal asstshareCost,
                                  long shareId, String diffType, Map<Long, Integer> apBillEntryId2SeqMap, boolean isAdjustBusApBill) {
        BigDecimal adjustCost = asstshareCost;
        // 核算记录分录ID
        String asstBillId = costRecordEntryRow.get("id").toString();
        if (adjustCost.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        DynamicObject asstParentBill = (DynamicObject) costRecordEntryRow.getParent();
        // 对象名称
        Long custsupplierid = mainEntryRow.getLong("asstact.id");
        // 单据类型
        Long billtypeid = asstParentBill.getLong("billtype.id");
        // 成本账簿
        Object costaccountid = asstParentBill.getDynamicObject("costaccount").getPkValue();
        // 创建类型
        Object createtype;
        // Rush-back and estimate get different create types in estimate mode, so rows for the two
        // cases never share a key or a bill.
        if (this.isActualFeeShare) {
            createtype = CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue(); // 费用分摊
        } else {
            // 调整业务应付单
            if (isAdjustBusApBill) {
                createtype = CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue(); // 费用分摊回冲
            } else {
                createtype = CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue(); // 费用预估
            }
        }
        // The key joins the counterpart id, bill type id, cost account id, create type, diff type
        // and share id. In actual mode it then adds the date in milliseconds, so rows with
        // matching fields and date fall into one bill. In estimate mode it adds the entry id
        // instead, so each cost record entry gets its own bill.
        StringBuilder key = new StringBuilder();
        key.append(custsupplierid);
        key.append(billtypeid);
        key.append(costaccountid);
        key.append(createtype);
        key.append(diffType);
        key.append(shareId);
        // 按单分摊
        if (isActualFeeShare) {
            // 取核算记录最晚的入账日期
            Date date = feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill, "bookdate");
            key.append(date.getTime());
        } else {
            key.append(asstBillId);
        }
        DynamicObject costadjustBill = costAdjustBillMap.get(key.toString());
        // 没有才新增
        if (costadjustBill == null) {
            // The head is built from the first row seen for a key. Later rows with the same key
            // reuse its dates, counterpart and organisations.
            costadjustBill = getCostAdjustBillHead(shareId, diffType, mainEntryRow, asstParentBill);
            costAdjustBillMap.put(key.toString(), costadjustBill);
        }
        // Each call appends one entry, whether the head is new or reused.
        createCostAdjustBillEntry(mainEntryRow, costRecordEntryRow, adjustCost, asstBillId, costadjustBill, apBillEntryId2SeqMap);
    }

    /**
     * Copies inventory dimensions from the cost record entry and its header, and source references
     * from the fee row, into one new entry. Then it adds sub-entry rows that spread the amount
     * across cost elements.
     */
    private void createCostAdjustBillEntry(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow,
                                           BigDecimal adjustCost, String asstBillId, DynamicObject costadjustBill,
                                           Map<Long, Integer> apBillEntryId2SeqMap) {
        DynamicObject asstParentBill = (DynamicObject) costRecordEntryRow.getParent();
        DynamicObject entry = costadjustBill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("storageorgunit", asstParentBill.getDynamicObject("storageorgunit"));
        entry.set("material", costRecordEntryRow.getDynamicObject("material"));
        entry.set("lot", costRecordEntryRow.get("lot"));
        entry.set("adjustamt", adjustCost);
        entry.set("warehouse", costRecordEntryRow.getDynamicObject("warehouse"));
        entry.set("location", costRecordEntryRow.getDynamicObject("location"));
        // 货主类型
        entry.set("ownertype", costRecordEntryRow.getString("ownertype"));
        entry.set("owner", costRecordEntryRow.getDynamicObject("owner"));
        entry.set("ecostcenter", costRecordEntryRow.getDynamicObject("ecostcenter"));
        entry.set("assist", costRecordEntryRow.getDynamicObject("assist"));
        entry.set("invbilltype", asstParentBill.getDynamicObject("billtype"));
        entry.set("invbillid", asstParentBill.getLong("id"));
        entry.set("invtype", costRecordEntryRow.getDynamicObject("invtype"));
        entry.set("invstatus", costRecordEntryRow.getDynamicObject("invstatus"));
        entry.set("baseunit", costRecordEntryRow.getDynamicObject("baseunit"));
        entry.set("invbillentryid", asstBillId);
        entry.set("invbillnum", asstParentBill.getString("billno"));
        entry.set("inventryseq", costRecordEntryRow.getInt("seq"));
        entry.set("invbizentityobject", "cal_costrecord_subentity");
        entry.set("srcbilltype", mainEntryRow.getLong("billtypeid.id"));
        entry.set("srcbillnum", mainEntryRow.getString("billno"));
        // 源单分录行号
        entry.set("srcentryseq", apBillEntryId2SeqMap.get(mainEntryRow.getLong("billentryid")));
        entry.set("feeprojectid", mainEntryRow.getLong("expenseitem.id"));
        // 来自主表【主表对象编号】
        entry.set("srcbizentityobject", mainEntryRow.getString("billtype.id"));
        entry.set("srcbillId", mainEntryRow.getLong("billid"));
        entry.set("srcbillentryId", mainEntryRow.getLong("billentryid"));
        entry.set("mversion", costRecordEntryRow.getDynamicObject("mversion"));
        entry.set("project", costRecordEntryRow.getDynamicObject("project"));
        entry.set("tracknumber", costRecordEntryRow.get("tracknumber"));
        // 配置码
        entry.set("configuredcode", costRecordEntryRow.get("configuredcode"));
        // 产品线
        entry.set("productline", costRecordEntryRow.get("productline"));
        // 不更新成本字段
        entry.set("noupdatecalfields", costRecordEntryRow.get("noupdatecalfields"));
        // Cost sub-element id that receives the fee for this pair of rows.
        Long feeSubElementId = feeShareConfigHelper.getFeeSubElementId(costRecordEntryRow, mainEntryRow);
        // By-element entries get one sub row per configured pair, where index 0 is the sub-element
        // and index 1 is the element. Only the sub-element matching feeSubElementId carries the
        // amount. For example, pairs {11,1}, {12,1}, {21,2} with sub-element 12 and amount 50 give
        // sub rows of 0, 50 and 0.
        if (feeShareConfigHelper.isCalByElement(costRecordEntryRow)) {
            List<Long[]> allCostElements = feeShareConfigHelper.getAllCostElements();
            for (Long[] allCostElement : allCostElements) {
                DynamicObject subEntryRow = entry.getDynamicObjectCollection("subentryentity").addNew();
                subEntryRow.set("costelement", allCostElement[1]);
                subEntryRow.set("costsubelement", allCostElement[0]);
                subEntryRow.set("sub_material", costRecordEntryRow.getDynamicObject("material"));
                subEntryRow.set("sub_currency", asstParentBill.getDynamicObject("localcurrency"));
                if (feeSubElementId.compareTo(allCostElement[0]) == 0) {
                    subEntryRow.set("sub_adjustamt", adjustCost);
                } else {
                    subEntryRow.set("sub_adjustamt", BigDecimal.ZERO);
                }
            }
        } else {
            // Entries not calculated by element get a single sub row on the default material
            // element with the full amount.
            Long[] defaMaterialElements = feeShareConfigHelper.getDefaMaterialElements();

            DynamicObject subEntryRow = entry.getDynamicObjectCollection("subentryentity").addNew();
            subEntryRow.set("costelement", defaMaterialElements[1]);
            subEntryRow.set("costsubelement", defaMaterialElements[0]);
            subEntryRow.set("sub_material", costRecordEntryRow.getDynamicObject("material"));
            subEntryRow.set("sub_currency", asstParentBill.getDynamicObject("localcurrency"));
            subEntryRow.set("sub_adjustamt", adjustCost);
        }
    }

    /**
     * Creates an unsaved cost adjustment head. Its dates come from the config helper and its
     * organisations, currency, account and bill type come from the cost record header. Creator and
     * modifier are the current request user.
     */
    private DynamicObject getCostAdjustBillHead(long shareId, String diffType, DynamicObject mainEntryRow,
                                                DynamicObject asstParentBill) {
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        costAdjustBill.set("cstype", mainEntryRow.get("asstacttype")); // 类型
        costAdjustBill.set("custsupplier", mainEntryRow.getDynamicObject("asstact")); // 对象名称
        costAdjustBill.set("currency", asstParentBill.getDynamicObject("localcurrency")); // 核算币
        costAdjustBill.set("bizdate", feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill,
                "bizdate")); // 业务日期
        costAdjustBill.set("bookdate", feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill,
                "bookdate")); // 入账日期
        costAdjustBill.set("biztype", "A"); // 业务类型
        costAdjustBill.set("billstatus", "B"); // 单据状态
        costAdjustBill.set("billtype", asstParentBill.getDynamicObject("billtype")); // 单据类型
        costAdjustBill.set("difftype", diffType);
        String createType;
        if (this.isActualFeeShare) {
            createType = CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue(); // 费用分摊
        } else {
            createType = CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue(); // 费用预估
        }

        costAdjustBill.set("createtype", createType);
        costAdjustBill.set("costaccount", asstParentBill.getDynamicObject("costaccount")); // 成本账簿
        costAdjustBill.set("calorg", asstParentBill.getDynamicObject("calorg")); // 核算组织
        costAdjustBill.set("adminorg", asstParentBill.getDynamicObject("adminorg")); // 管理组织

        costAdjustBill.set("feeshareflag", shareId);
        costAdjustBill.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        costAdjustBill.set("createtime", new Date());

        // The bill number is generated with the calculation organisation's primary key, so the
        // cost record header must carry calorg.
        String billNo = BillNoHelper.getBillNo("cal_costadjust_subentity", costAdjustBill,
                costAdjustBill.getDynamicObject("calorg").getPkValue().toString());
        costAdjustBill.set("billno", billNo);

        costAdjustBill.set("modifytime", new Date());
        costAdjustBill.set("modifier", RequestContext.get().getUserId());
        return costAdjustBill;
    }

    /**
     * Follows the same zero check, create type choice and key construction as addCostAdjustBill,
     * but heads and entries go to the standard difference map.
     */
    public void addStdDiffBill(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow, BigDecimal asstshareCost,
                        long shareId, String diffType, Map<Long, Integer> apBillEntryId2SeqMap, boolean isAdjustBusApBill) {
        BigDecimal adjustCost = asstshareCost;
        // 核算记录分录ID
        String asstBillId = costRecordEntryRow.get("id").toString();
        if (adjustCost.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        DynamicObject asstParentBill = (DynamicObject) costRecordEntryRow.getParent();
        // 对象名称
        Long custsupplierid = mainEntryRow.getLong("asstact.id");
        // 单据类型
        Long billtypeid = asstParentBill.getLong("billtype.id");
        // 成本账簿
        Object costaccountid = asstParentBill.getDynamicObject("costaccount").getPkValue();
        // 创建类型
        Object createtype;
        if (this.isActualFeeShare) {
            createtype = CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue(); // 费用分摊
        } else {
            // 调整业务应付单
            if (isAdjustBusApBill) {
                createtype = CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue(); // 费用分摊回冲
            } else {
                createtype = CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue(); // 费用预估
            }
        }
        StringBuilder key = new StringBuilder();
        key.append(custsupplierid);
        key.append(billtypeid);
        key.append(costaccountid);
        key.append(createtype);
        key.append(diffType);
        key.append(shareId);
        if (isActualFeeShare) { // 按单分摊，入账日期
            // 取核算记录最晚的入账日期
            Date date = feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill, "bookdate");
            key.append(date.getTime());
        } else { // 暂估回冲
            key.append(asstBillId);
        }
        // Looked up only in stdDiffBillMap, so a cost adjustment bill with an equal key does not
        // stand in for it.
        DynamicObject costadjustBill = stdDiffBillMap.get(key.toString());
        // 没有才新增
        if (costadjustBill == null) {
            costadjustBill = getStdDiffBillHead(shareId, diffType, mainEntryRow, asstParentBill);
            stdDiffBillMap.put(key.toString(), costadjustBill);
        }
        createStdDiffBillEntry(mainEntryRow, costRecordEntryRow, adjustCost, asstBillId, costadjustBill,
                apBillEntryId2SeqMap);
    }

    /**
     * 创建标准差异调整单分录
     */
    private void createStdDiffBillEntry(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow,
                                        BigDecimal adjustCost, String asstBillId, DynamicObject costadjustBill,
                                        Map<Long, Integer> apBillEntryId2SeqMap) {
        // Builds the standard difference entry. Its per-element amounts go into
        // stdDiffBillDetailParams rather than sub-entry rows.
        DynamicObject asstParentBill = (DynamicObject) costRecordEntryRow.getParent();
        DynamicObject entry = costadjustBill.getDynamicObjectCollection("entryentity").addNew();
        // 预先生成分录ID，供成本明细参数关联
        Long entryid = this.stdBillEntryIdGenerator.getId();
        entry.set("id", entryid);
        entry.set("storageorgunit", asstParentBill.getDynamicObject("storageorgunit"));
        entry.set("material", costRecordEntryRow.getDynamicObject("material"));
        entry.set("lot", costRecordEntryRow.get("lot"));
        entry.set("adjustamt", adjustCost);
        // K（标准差异）
        entry.set("diff_k", adjustCost);
        entry.set("warehouse", costRecordEntryRow.getDynamicObject("warehouse"));
        entry.set("location", costRecordEntryRow.getDynamicObject("location"));
        // 货主类型
        entry.set("ownertype", costRecordEntryRow.getString("ownertype"));
        entry.set("owner", costRecordEntryRow.getDynamicObject("owner"));
        entry.set("ecostcenter", costRecordEntryRow.getDynamicObject("ecostcenter"));
        entry.set("assist", costRecordEntryRow.getDynamicObject("assist"));
        entry.set("invbilltype", asstParentBill.getDynamicObject("billtype"));
        entry.set("invbillid", asstParentBill.getLong("id"));
        entry.set("invtype", costRecordEntryRow.getDynamicObject("invtype"));
        entry.set("invstatus", costRecordEntryRow.getDynamicObject("invstatus"));
        entry.set("baseunit", costRecordEntryRow.getDynamicObject("baseunit"));
        entry.set("invbillentryid", asstBillId);
        entry.set("invbillnum", asstParentBill.getString("billno"));
        entry.set("inventryseq", costRecordEntryRow.getInt("seq"));
        entry.set("invbizentityobject", "cal_costrecord_subentity");
        entry.set("srcbilltype", mainEntryRow.getLong("billtypeid.id"));
        entry.set("srcbillnum", mainEntryRow.getString("billno"));
        // 源单分录行号
        entry.set("srcentryseq", apBillEntryId2SeqMap.get(mainEntryRow.getLong("billentryid")));
        entry.set("feeprojectid", mainEntryRow.getLong("expenseitem.id"));
        // 来自主表【主表对象编号】
        entry.set("srcbizentityobject", mainEntryRow.getString("billtype.id"));
        entry.set("srcbillId", mainEntryRow.getLong("billid"));
        entry.set("srcbillentryId", mainEntryRow.getLong("billentryid"));
        entry.set("mversion", costRecordEntryRow.getDynamicObject("mversion"));
        entry.set("project", costRecordEntryRow.getDynamicObject("project"));
        entry.set("tracknumber", costRecordEntryRow.get("tracknumber"));
        // 配置码
        entry.set("configuredcode", costRecordEntryRow.get("configuredcode"));
        // 产品线
        entry.set("productline", costRecordEntryRow.get("productline"));
        // 不更新成本字段
        entry.set("noupdatecalfields", costRecordEntryRow.get("noupdatecalfields"));
        Long feeSubElementId = feeShareConfigHelper.getFeeSubElementId(costRecordEntryRow, mainEntryRow);
        if (feeShareConfigHelper.isCalByElement(costRecordEntryRow)) {
            List<Long[]> allCostElements = feeShareConfigHelper.getAllCostElements();
            // One parameter per configured pair. The second and third arguments are the element
            // (index 1) and sub-element (index 0). The matching sub-element puts adjustCost in the
            // fourth and seventh arguments; every other slot, and every other pair, is zero.
            for (Long[] allCostElement : allCostElements) {
                // 构建单据体明细
                if (feeSubElementId.compareTo(allCostElement[0]) == 0) {
                    this.stdDiffBillDetailParams.add(new CostAdjustDetailParams(entryid, allCostElement[1], allCostElement[0],
                            adjustCost, BigDecimal.ZERO, BigDecimal.ZERO, adjustCost, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
                } else {
                    this.stdDiffBillDetailParams.add(new CostAdjustDetailParams(entryid, allCostElement[1], allCostElement[0],
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
                }
            }
        } else {
            // Without element calculation, one parameter is queued on the default material
            // element, with adjustCost in the same two slots.
            Long[] defaMaterialElements = feeShareConfigHelper.getDefaMaterialElements();

            this.stdDiffBillDetailParams.add(new CostAdjustDetailParams(entryid, defaMaterialElements[1], defaMaterialElements[0],
                    adjustCost, BigDecimal.ZERO, BigDecimal.ZERO, adjustCost, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO));
        }
    }

    /**
     * 创建标准成本差异调整单
     */
    private DynamicObject getStdDiffBillHead(long shareId, String diffType, DynamicObject mainEntryRow,
                                             DynamicObject asstParentBill) {
        // Sets the same header fields as getCostAdjustBillHead on a cal_stdcostdiffbill object and
        // numbers it under that entity.
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        costAdjustBill.set("cstype", mainEntryRow.get("asstacttype")); // 类型
        costAdjustBill.set("custsupplier", mainEntryRow.getDynamicObject("asstact")); // 对象名称
        costAdjustBill.set("currency", asstParentBill.getDynamicObject("localcurrency")); // 核算币
        costAdjustBill.set("bizdate", feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill,
                "bizdate")); // 业务日期
        costAdjustBill.set("bookdate", feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill,
                "bookdate")); // 入账日期
        costAdjustBill.set("biztype", "A"); // 业务类型
        costAdjustBill.set("billstatus", "B"); // 单据状态
        costAdjustBill.set("billtype", asstParentBill.getDynamicObject("billtype")); // 单据类型
        String createType;
        if (this.isActualFeeShare) {
            createType = CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue(); // 费用分摊
        } else {
            createType = CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue(); // 费用预估
        }
        costAdjustBill.set("createtype", createType);
        costAdjustBill.set("costaccount", asstParentBill.getDynamicObject("costaccount")); // 成本账簿
        costAdjustBill.set("calorg", asstParentBill.getDynamicObject("calorg")); // 核算组织
        costAdjustBill.set("adminorg", asstParentBill.getDynamicObject("adminorg")); // 管理组织

        costAdjustBill.set("feeshareflag", shareId);
        costAdjustBill.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        costAdjustBill.set("createtime", new Date());

        String billNo = BillNoHelper.getBillNo("cal_stdcostdiffbill", costAdjustBill,
                costAdjustBill.getDynamicObject("calorg").getPkValue().toString());
        costAdjustBill.set("billno", billNo);

        costAdjustBill.set("modifytime", new Date());
        costAdjustBill.set("modifier", RequestContext.get().getUserId());
        return costAdjustBill;
    }

    /**
     * Queued only; saveToDB stores the record before the cost record statements run.
     */
    public void addTotalShareFeeRecord(long shareId, long asstBillId, BigDecimal shareBillAmount) {
        DynamicObject totalShareFee = BusinessDataServiceHelper.newDynamicObject("cal_fee_totalsharefee");
        totalShareFee.set("feeshareid", shareId);
        totalShareFee.set("costrecordentryid", asstBillId);
        totalShareFee.set("totalfee", shareBillAmount);
        totalShareFeeRecords.add(totalShareFee);
    }


    /**
     * Queues the cost record changes for one shared amount. The detail row is always raised.
     * By-element entries are then marked for CostElementHelper and a price source update. Other
     * entries get a direct amount update whose target column depends on the expense item and the
     * source business object.
     */
    public void addCostRecordAmtUpdateParams(DynamicObject costRecordEntryRow, BigDecimal substractAmt,
                                             DynamicObject mainEntryRow) {
        DynamicObject asstBillParent = (DynamicObject) costRecordEntryRow.getParent();
        // 获取核算记录ID
        Long costRecordId = asstBillParent.getLong("id");
        // 获取核算分录ID
        Long costRecordEntryId = costRecordEntryRow.getLong("id");

        Long expenseItemId = mainEntryRow.getLong("expenseitem.id");
        String costpricesource = costRecordEntryRow.getString("costpricesource");
        String designated = "0";
        // 按单分摊
        if (this.isActualFeeShare) {
            // getCostPriceSourceValue receives the entry's current source and the fee-share value.
            // Its result and the enum's designated flag are written back by whichever update path
            // the entry takes.
            costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource, CostPriceSourceTypeEnum.FEE_SHARE_SPECIFICATION.getValue());
            designated = CostPriceSourceTypeEnum.FEE_SHARE_SPECIFICATION.getDesignated();
        } else {
            costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource, CostPriceSourceTypeEnum.FEE_TEMP_SPECIFICATION.getValue());
            designated = CostPriceSourceTypeEnum.FEE_TEMP_SPECIFICATION.getDesignated();
        }
        // 分配到的成本子要素
        Long subElementId = feeShareConfigHelper.getFeeSubElementId(costRecordEntryRow, mainEntryRow);
        // The detail update and its unit cost recompute are queued in both branches below.
        costRecordDetailUpdateParams.add(new Object[]{ substractAmt, costRecordEntryId, subElementId});
        costRecordDetailUnitCostUpdateParams.add(new Object[]{costRecordEntryId, subElementId});
        costRecordAmtUpdateIds.add(costRecordId);
        costRecordAmtUpdateEntryIds.add(costRecordEntryId);
        // By-element entries get no direct entry amount update; their totals come from
        // CostElementHelper.
        if (feeShareConfigHelper.isCalByElement(costRecordEntryRow)) {
            needCalCostRecordAmtEntryIds.add(costRecordEntryId);
            costRecordCostPriceSourceUpdateParams.add(new Object[]{ costpricesource,
                    designated, costRecordEntryId});
        } else {
            // 表示 ap 的时候有传费用项目
            if (expenseItemId != null && expenseItemId != 0) {
                costRecordEntryCostUpdateParams.add(new Object[]{ substractAmt,
                        BigDecimal.ZERO, substractAmt, BigDecimal.ZERO, costpricesource, designated, costRecordEntryId});
            } else {
                String bizentityobject = asstBillParent.getString("bizentityobject.id");

                // im_mdc_ominbill、im_ospurinbill 叠加到加工费，其余叠加到材料费
                if ("im_mdc_ominbill".equals(bizentityobject) || "im_ospurinbill".equals(bizentityobject)) {
                    costRecordEntryCostUpdateParams
                            .add(new Object[]{ substractAmt, BigDecimal.ZERO, BigDecimal.ZERO, substractAmt, costpricesource, designated, costRecordEntryId});
                } else {
                    costRecordEntryCostUpdateParams
                            .add(new Object[]{ substractAmt, substractAmt, BigDecimal.ZERO, BigDecimal.ZERO, costpricesource, designated, costRecordEntryId});
                }
            }
            // One unit cost recompute for each direct amount update queued above.
            costRecordEntryUnitCostUpdateParams.add(new Object[]{costRecordEntryId});
        }
    }

    /**
     * Queues one estimate detail row with a fresh generated id. shareId fills festimatebillid, and
     * exitemseq is null when the map lacks the fee row's bill entry id.
     */
    public void addEstFeeShareDetaiRecord(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow,
                                          BigDecimal shareBillAmount, BigDecimal shareBaseAmount, long shareId,
                                          Map<Long, Integer> apBillEntryId2SeqMap) {
        Long expenseItemId = mainEntryRow.getLong("expenseitem.id");
        Integer exitemseq = apBillEntryId2SeqMap.get(mainEntryRow.getLong("billentryid"));
        String asstacttype = mainEntryRow.getString("asstacttype");
        Long asstact = mainEntryRow.getLong("asstact.id");
        Long entryid = costRecordEntryRow.getLong("id");

        this.insertEstFeeShareDetailParams.add(new Object[]{
                this.esBillDetailIdGenerator.getId(), entryid, shareId, expenseItemId, exitemseq,
                asstacttype, asstact, shareBillAmount, shareBaseAmount});
    }

}
