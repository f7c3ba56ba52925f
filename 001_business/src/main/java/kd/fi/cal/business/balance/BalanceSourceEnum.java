/*
 * Enumerates five business sources of a cost record balance change, each bound to a fixed string
 * code from getValue; BalanceOpInvoker picks its posting mode by comparing against these
 * constants.
 */
package kd.fi.cal.business.balance;

/**
 * 余额更新的来源：哪一类业务引起核算成本记录的余额变化。
 * 值也用作业务链参数 type（例如异常成本处理审核时传 DEAL_ABNORMAL_COST 的值）。
 */
public enum BalanceSourceEnum {

    /** 入库汇总核算更新了成本 */
    CAL_INCOST("1"),
    /** 异常成本处理更新了成本 */
    DEAL_ABNORMAL_COST("2"),
    /** 费用分摊更新了成本 */
    FEE_DIVIDE("3"),
    /** 核算成本记录审核生成 */
    COSTRECORD_CREATE("4"),
    /** 核算成本记录反审核删除 */
    COSTRECORD_DELETE("5");

    private final String value;

    BalanceSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
