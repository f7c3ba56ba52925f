/*
 * Runs the purchase reversal unchanged, except for its action name and limiting cost records to
 * calBillType OUT.
 */
package kd.fi.cal.business.process.impl;

import kd.fi.cal.common.enums.ActionEnum;

/**
 * 销售反核销（SALEUNWRITEOFF）：业务单据为应收核销记录，删除其拆出的出库成本 A 记录，规则同采购反核销。
 */
public class SaleUnWriteOffServiceProcess extends PurUnWriteOffServiceProcess {

    public SaleUnWriteOffServiceProcess() {
        actionName = ActionEnum.SALE_UN_WRITEOFF.getValue();
        calBillType = "OUT";
    }
}
