/*
 * Allocates fees at the material level, reusing the shared preparation of FeeShareCommonAlgo and
 * choosing which adjustment bills each share record produces. Under standard-cost accounting it
 * creates a standard cost difference bill of fee-difference type. Otherwise it creates an
 * actual-cost adjustment bill, plus a fee-difference adjustment bill when the cost account has
 * standard cost enabled. updateSqlOp then writes the collected results in a fixed order.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;

/**
 * 物料维度费用分摊
 */
public class MaterialFeeShare extends FeeShareCommonAlgo{
    @Override
    public void prepareFeeShare(FeeSharePrepare feeSharePrepare, Map<String, Object> matchAndAsstAccountMap, FeeShareRelation feeShareRelation, List<DynamicObject> asstBills) {
        super.prepareFeeShare(feeSharePrepare,matchAndAsstAccountMap, feeShareRelation, asstBills);
    }

    @Override
    public void shareCostRecord(BigDecimal asstshareCost, BigDecimal mainShareCost, BigDecimal pageShareCost, DynamicObject shareRecord) {
        long shareId = shareRecord.getLong("id");
        // The supplier is taken from the first entry row's asstact, so the share record must have
        // at least one entry.
        long supplierId = shareRecord.getDynamicObjectCollection("entry").get(0).getLong("asstact.id");
        String accountType = feeShareRelation.getAsstBill().getString("accounttype");

        // 按核算模式区分：标准成本与其他核算模式
        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)){
            // 生成标准成本差异单-费用差异
            updateParams.createStdCostDiffBill(feeShareRelation,asstshareCost,shareId,supplierId,feeSharePrepare, Boolean.TRUE, CostAdjustBillDiffTypeEnum.FEE_DIFF.getValue());
        }else{
            // 生成成本调整单-实际成本
            updateParams.createCostAdjustBill(feeShareRelation,asstshareCost,shareId,supplierId,feeSharePrepare, Boolean.TRUE, CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
            // This flag comes from the parent object's cost account and is read only in the
            // non-standard-cost branch.
            boolean enablestandardcost = feeShareRelation.getAsstParentObj().getDynamicObject("costaccount").getBoolean("enablestandardcost");
            if (enablestandardcost){
                // 生成成本调整单-费用差异
                updateParams.createCostAdjustBill(feeShareRelation,asstshareCost,shareId,supplierId,feeSharePrepare, Boolean.TRUE, CostAdjustBillDiffTypeEnum.FEE_DIFF.getValue());
            }
        }
    }

    @Override
    public void updateSqlOp(FeeSharePrepare feeSharePrepare) {

        // Adjustment bills and standard cost difference bills are created first, then the share
        // records are inserted, and the payable bills are updated last.
        createCostAdjust();
        createStdCostDiffBill();
        // 插入分摊记录
        createShareRecoerd();
        // 更新应付单
        updaetFinapBill(feeSharePrepare);

    }
}
