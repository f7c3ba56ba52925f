/*
 * Gathers the cost adjustment and standard cost difference entries produced while fees are shared,
 * then saves them in bulk. Entries go to one FeeShareResultHolder per bill kind and per
 * actual-or-estimated flag; holders are created on first use, so there are at most four. Each
 * added entry also marks its fee bill entry and cost record as succeeded in the prepare data,
 * which the fee bill update depends on. The share records map is the instance owned by
 * FeeShareCommonAlgo and is read by share record id.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.business.calculate.in.FeeShareConfigHelper;
import kd.fi.cal.business.calculate.in.FeeShareResultHolder;

/**
 * 费用分摊要生成的成本调整单和标准成本差异单：按分摊记录的费用单据行和成本记录分录归集成单（FeeShareResultHolder），
 * 实际费用分摊和预估费用分摊各自归集。
 */
public class FeeShareUpdateParams {

    /** 分摊记录id -> 分摊记录 */
    private final Map<Long, DynamicObject> shareRecords;
    /**
     * Keyed by the actual flag normalized to TRUE or FALSE, so each map holds at most two holders.
     */
    private final Map<Boolean, FeeShareResultHolder> costAdjustHolders = new HashMap<>(2);
    private final Map<Boolean, FeeShareResultHolder> stdCostDiffHolders = new HashMap<>(2);

    public FeeShareUpdateParams(Map<Long, DynamicObject> shareRecords) {
        this.shareRecords = shareRecords;
    }

    /**
     * 成本记录分录分到的费用生成成本调整单分录
     *
     * @param feeShareRelation 费用单据分录与当前成本记录分录
     * @param asstshareCost    分到的费用（本位币）
     * @param shareId          分摊记录id
     * @param supplierId       供应商id（即分摊记录费用单据行的往来户，单据从该行取）
     * @param feeSharePrepare  分摊的准备数据，记下成功处理的费用单据分录和成本记录
     * @param isActual         是否实际费用分摊
     * @param diffType         差异类型
     */
    public void createCostAdjustBill(FeeShareRelation feeShareRelation, BigDecimal asstshareCost, long shareId, long supplierId,
                                     FeeSharePrepare feeSharePrepare, Boolean isActual, String diffType) {
        addBillEntry(false, feeShareRelation, asstshareCost, shareId, feeSharePrepare, isActual, diffType);
    }

    /**
     * 标准成本的成本记录分录分到的费用生成标准成本差异单分录，参数同 createCostAdjustBill
     */
    public void createStdCostDiffBill(FeeShareRelation feeShareRelation, BigDecimal asstshareCost, long shareId, long supplierId,
                                      FeeSharePrepare feeSharePrepare, Boolean isActual, String diffType) {
        addBillEntry(true, feeShareRelation, asstshareCost, shareId, feeSharePrepare, isActual, diffType);
    }

    /**
     * 保存并审核归集的成本调整单
     */
    public void saveCostAdjustBills() {
        for (FeeShareResultHolder holder : costAdjustHolders.values()) {
            holder.saveToDB();
        }
    }

    /**
     * 保存并审核归集的标准成本差异单
     */
    public void saveStdCostDiffBills() {
        for (FeeShareResultHolder holder : stdCostDiffHolders.values()) {
            holder.saveToDB();
        }
    }

    private void addBillEntry(boolean isStdCostDiff, FeeShareRelation feeShareRelation, BigDecimal asstshareCost, long shareId,
                              FeeSharePrepare feeSharePrepare, Boolean isActual, String diffType) {
        // The share record must already be in the map under shareId; its first row supplies the
        // fee bill entry data the holder builds the bill from.
        DynamicObject mainEntryRow = FeeShareCommonAlgo.getMainRow(shareRecords.get(shareId));
        // The sequence map holds a single pair: the fee bill entry id and that entry's line
        // sequence.
        Map<Long, Integer> seqMap = Collections.singletonMap(mainEntryRow.getLong("billentryid"), mainEntryRow.getInt("billentryseq"));
        boolean isAdjustBusApBill = mainEntryRow.getBoolean("isadjustbill");
        if (isStdCostDiff) {
            getHolder(stdCostDiffHolders, isActual).addStdDiffBill(mainEntryRow, feeShareRelation.getAsstBill(), asstshareCost,
                    shareId, diffType, seqMap, isAdjustBusApBill);
        } else {
            getHolder(costAdjustHolders, isActual).addCostAdjustBill(mainEntryRow, feeShareRelation.getAsstBill(), asstshareCost,
                    shareId, diffType, seqMap, isAdjustBusApBill);
        }
        // Success is recorded per fee bill entry and per cost record (the parent's id) only after
        // the entry has been handed to a holder; updaetFinapBill updates only the fee bill entries
        // listed here.
        feeSharePrepare.getSuccMainBillEntryIds().add(feeShareRelation.getMainBill().getPkValue());
        feeSharePrepare.getSuccAssBillIds().add(feeShareRelation.getAsstParentObj().getLong("id"));
    }

    private FeeShareResultHolder getHolder(Map<Boolean, FeeShareResultHolder> holders, Boolean isActual) {
        // A null or false isActual counts as estimated. The holder is built on a copy of the share
        // records present at its first use, so records added after that are not in its list.
        return holders.computeIfAbsent(Boolean.TRUE.equals(isActual),
                actual -> new FeeShareResultHolder(new FeeShareConfigHelper(new ArrayList<>(shareRecords.values()), actual)));
    }
}
