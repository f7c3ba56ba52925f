/*
 * Runs the purchase write-off split with its own action name, cost records of calBillType OUT, and
 * sale outbound bills as the only handled bill type.
 */
package kd.fi.cal.business.process.impl;

import java.util.Collections;
import java.util.Set;

import kd.fi.cal.common.enums.ActionEnum;

/**
 * 销售核销（SALEWRITEOFF）：业务单据为应收核销记录，按核销数量拆分销售出库单的出库成本记录，规则同采购核销。
 */
public class SaleWriteOffServiceProcess extends PurWriteOffServiceProcess {

    public SaleWriteOffServiceProcess() {
        actionName = ActionEnum.SALE_WRITEOFF.getValue();
        calBillType = "OUT";
    }

    @Override
    protected Set<String> getInvBillEntities() {
        // With a single entity, both main bills and red entries must be sale outbound bills to be
        // split.
        return Collections.singleton("im_saloutbill");
    }
}
