/*
 * Applies fee-share records to cost record entries. The constructor builds a FeeShareDataHolder
 * from the records, takes its config helper to build a FeeShareResultHolder, and fixes whether
 * this run is actual or estimated fee sharing. execute walks each record's non-main-bill rows,
 * finds the matching main-unit and other-unit cost record entries by calentryid, and passes each
 * one to shareCostRecord. That method only queues results in the result holder, which execute
 * writes once at the end.
 */
package kd.fi.cal.business.calculate.in;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;

/**
 * @Description 费用分摊策略
 *
 **/
public class CalFeeShareStrategy {

    private FeeShareDataHolder feeShareDataHolder;
    private FeeShareConfigHelper feeShareConfigHelper;
    private FeeShareResultHolder feeShareResultHolder;
    /**
     * Read once from the config; every branch in shareCostRecord uses it to separate actual from
     * estimated sharing.
     */
    private boolean isActualFeeShare;

    public CalFeeShareStrategy(List<DynamicObject> feeShareRecords) {
        this.feeShareDataHolder = new FeeShareDataHolder(feeShareRecords);
        this.feeShareConfigHelper = feeShareDataHolder.getFeeShareConfigHelper();
        this.feeShareResultHolder = new FeeShareResultHolder(feeShareConfigHelper);
        this.isActualFeeShare = feeShareConfigHelper.isActualFeeShare();
    }

    /**
     * 循环分摊记录集合
     */
    public void execute() {
        List<DynamicObject> feeShareRecords = feeShareDataHolder.getFeeShareRecords();
        Map<Long, DynamicObject> recordId2FeeShareRecMainEntryMap = feeShareDataHolder.getRecordId2FeeShareRecMainEntryMap();
        Map<Long, DynamicObject> mainCostRecordEntryMap = feeShareDataHolder.getMainCostRecordEntryMap();
        Map<Long, List<DynamicObject>> notMainCostRecordEntryMap = feeShareDataHolder.getNotMainCostRecordEntryMap();
        Set<Long> feeSharedIds = feeShareDataHolder.getFeeSharedIds();
        // 循环分摊单集合
        for (int i = 0; i < feeShareRecords.size(); i++) {
            DynamicObject feeShareRecord = feeShareRecords.get(i);
            Long feeShareRecordId = feeShareRecord.getLong("id");
            // Records whose ids are in feeSharedIds are skipped entirely.
            if (feeSharedIds.contains(feeShareRecordId)) {
                continue;
            }
            // 分摊单主计量分录
            DynamicObject mainEntryRow = recordId2FeeShareRecMainEntryMap.get(feeShareRecordId);
            // 分摊单明细分录
            DynamicObjectCollection feeShareRecordEntry = feeShareRecord.getDynamicObjectCollection("entry");
            // 循环取每条分摊单分录
            for (DynamicObject feeShareRecordEntryRow : feeShareRecordEntry) {
                // Rows flagged ismianbill receive no share; only the other rows are applied to
                // cost records.
                boolean isMainBill = feeShareRecordEntryRow.getBoolean("ismianbill");
                if (isMainBill) {
                    continue;
                }
                Long calBillEntryId = feeShareRecordEntryRow.getLong("calentryid");
                // 1.主计量成本记录分录
                DynamicObject mainCostRecordEntryRow = mainCostRecordEntryMap.get(calBillEntryId);
                shareCostRecord(mainEntryRow, mainCostRecordEntryRow, feeShareRecordEntryRow);
                // 2.非主计量成本记录分录
                List<DynamicObject> notMainCostRecordEntryRows = notMainCostRecordEntryMap.get(calBillEntryId);
                // Only the main-unit entry is shared when a row has no other-unit cost entries.
                if (notMainCostRecordEntryRows == null || notMainCostRecordEntryRows.isEmpty()) {
                    continue;
                }
                for (DynamicObject notMainCostRecordEntryRow : notMainCostRecordEntryRows) {
                	shareCostRecord(mainEntryRow, notMainCostRecordEntryRow, feeShareRecordEntryRow);
                }
            }
        }
        // Nothing is written until every record has been processed, because all results go to the
        // database in this single call.
        feeShareResultHolder.saveToDB();
    }

    /**
     * 根据分摊基准将费用分摊到每个单据
     */
    private void shareCostRecord(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow, DynamicObject feeShareRecordEntryRow) {
        Map<Long, Integer> apBillEntryId2SeqMap = feeShareDataHolder.getApBillEntryId2SeqMap();
        Map<Long, Date> apBillEntryId2ExratedateMap = feeShareDataHolder.getApBillEntryId2ExratedateMap();
        Set<Long> adjustBusApBillIds = feeShareDataHolder.getAdjustBusApBillIds();
        // The cost record header supplies the local currency, the head id and the cost account
        // used below.
        DynamicObject asstBillParent = (DynamicObject) costRecordEntryRow.getParent();
        DynamicObject billCurrency = asstBillParent.getDynamicObject("localcurrency");
        boolean isExpenseItemFeeShare = feeShareConfigHelper.isExpenseItemFeeShare(mainEntryRow);
        long asstBillHeadId = asstBillParent.getLong("id");
        long asstBillEntryId = costRecordEntryRow.getLong("id");
        long apBillHeadId = mainEntryRow.getLong("billid");
        long apBillEntryId = mainEntryRow.getLong("billentryid");
        long shareId = ((DynamicObject) feeShareRecordEntryRow.getParent()).getLong("id");
        String accountType = costRecordEntryRow.getString("accounttype");
        boolean enablestandardcost = asstBillParent.getDynamicObject("costaccount").getBoolean("enablestandardcost");
        BigDecimal shareBaseAmount = feeShareRecordEntryRow.getBigDecimal("shareamount");
        // 分摊金额转本位币
        BigDecimal shareBillAmount = feeShareConfigHelper.getToSourceAmt(shareId, shareBaseAmount, billCurrency, apBillEntryId2ExratedateMap.get(apBillEntryId));
        // 预估费用分摊时，是否为执行调整业务后生成的应付单
        boolean isAdjustBusApBill = !isActualFeeShare && adjustBusApBillIds.contains(apBillHeadId);
        /*
         1、如果是标准成本，计入差异
         2、启用标准成本法的核算账簿，计入核算差异
         3、不写回成本：生成成本调整单；否则更新成本记录金额并记录分摊明细
         */
        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
            // A standard-cost entry gets only a fee-difference bill and never a cost amount
            // write-back.
            feeShareResultHolder.addStdDiffBill(mainEntryRow, costRecordEntryRow, shareBillAmount, shareId, CostAdjustBillDiffTypeEnum.FEE_DIFF.getValue(), apBillEntryId2SeqMap, isAdjustBusApBill);
            if (isActualFeeShare && isExpenseItemFeeShare) {
                feeShareResultHolder.addTotalShareFeeRecord(shareId, asstBillEntryId, shareBillAmount);
            }
        } else {
            // 启用标准成本法的核算账簿，计入核算差异
            if (enablestandardcost) {
                // This difference bill is added in addition to the adjustment bill or write-back
                // below, so both can be produced for one entry.
                feeShareResultHolder.addStdDiffBill(mainEntryRow, costRecordEntryRow, shareBillAmount, shareId, CostAdjustBillDiffTypeEnum.FEE_DIFF.getValue(), apBillEntryId2SeqMap, isAdjustBusApBill);
            }
            // 不需要写回成本的情况
            if (feeShareConfigHelper.isNoWriteBack(costRecordEntryRow, mainEntryRow, isExpenseItemFeeShare)) {
                feeShareResultHolder.addCostAdjustBill(mainEntryRow, costRecordEntryRow, shareBillAmount, shareId, CostAdjustBillDiffTypeEnum.ACT_COST.getValue(), apBillEntryId2SeqMap, isAdjustBusApBill);
                // 费用分摊实际费用汇总单中置已分摊费用
                if (isActualFeeShare && isExpenseItemFeeShare) {
                    feeShareResultHolder.addTotalShareFeeRecord(shareId, asstBillEntryId, shareBillAmount);
                }
            } else {
                // 需要写回成本的情况
                feeShareResultHolder.addCostRecordAmtUpdateParams(costRecordEntryRow, shareBillAmount, mainEntryRow);
                if (isActualFeeShare) {
                    // 实际费用分摊，分摊金额原币与实际金额原币取同一值
                    feeShareResultHolder.addFeeShareDetaiRecord(mainEntryRow, costRecordEntryRow, shareBillAmount, shareBillAmount, shareId);
                } else {
                    feeShareResultHolder.addEstFeeShareDetaiRecord(mainEntryRow, costRecordEntryRow, shareBillAmount, shareBaseAmount, shareId, apBillEntryId2SeqMap);
                }
            }
        }
        // This runs on every branch and uses the unconverted share amount, whereas the detail and
        // adjustment records above use the converted amount.
        if (isActualFeeShare && isExpenseItemFeeShare) {
            // 更新实际费用汇总单中已分摊金额
            feeShareResultHolder.addCostRecordTotalFeeIsAllocateUpdateParams(shareBaseAmount, asstBillEntryId, asstBillHeadId);
        }
    }
}
