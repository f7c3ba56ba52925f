/*
 * Turns a set of cost record ids into a single BalanceCalculator.post call. For updates, it posts
 * the records' current lines against what was already posted under those bill ids, in a mode
 * chosen from the source and from billStatus. For reversal, it passes no current lines and uses
 * REVERSE. setBillStatus must be called before invokeCostRecordUpdateBalOp for the status to
 * affect the mode.
 */
package kd.fi.cal.business.balance;

import java.util.Collections;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 新余额模型（cal_bal）的余额更新：按维度和成本要素记核算成本记录的收发，期间范围和流水的处理同 {@link BalanceCalculator}。
 * <ul>
 * <li>成本记录生成（审核）时按当前金额记账；</li>
 * <li>异常成本处理时，单据原状态（setBillStatus）为已审核的只记已记账分录的金额变化，否则按当前金额记账；</li>
 * <li>入库汇总核算、费用分摊只记已记账分录的金额变化；</li>
 * <li>反向操作冲回成本记录已记的全部数量和金额。</li>
 * </ul>
 */
public class BalanceOpInvoker {

    private static final Log logger = LogFactory.getLog(BalanceOpInvoker.class);

    /**
     * Read only by invokeCostRecordUpdateBalOp, and it stays set across later calls on the same
     * instance.
     */
    private String billStatus;

    /**
     * @param billStatus 成本记录在这次操作前的单据状态
     */
    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /**
     * @param costRecordIds 核算成本记录id
     * @param source        更新来源
     */
    public void invokeCostRecordUpdateBalOp(Set<Long> costRecordIds, BalanceSourceEnum source) {
        // Null or empty ids return before logging or loading anything.
        if (costRecordIds == null || costRecordIds.isEmpty()) {
            return;
        }
        // COSTRECORD_CREATE always gets FULL, and DEAL_ABNORMAL_COST gets FULL when billStatus is
        // not "C", including null; && binds before ||. So DEAL_ABNORMAL_COST with "C", CAL_INCOST
        // and FEE_DIVIDE all stay POSTED_ONLY.
        BalanceCalculator.Mode mode = BalanceCalculator.Mode.POSTED_ONLY;
        if (source == BalanceSourceEnum.COSTRECORD_CREATE
                || source == BalanceSourceEnum.DEAL_ABNORMAL_COST && !"C".equals(billStatus)) {
            mode = BalanceCalculator.Mode.FULL;
        }
        logger.info("BalanceOpInvoker-更新余额，来源：" + source + "，成本记录数：" + costRecordIds.size());
        BalanceCalculator calculator = new BalanceCalculator();
        calculator.post(true, calculator.loadCostRecordLines(new QFilter("id", "in", costRecordIds)),
                calculator.loadPosted(BalanceCalculator.COST_RECORD, new QFilter("billid", "in", costRecordIds)), mode);
    }

    /**
     * 冲回核算成本记录记入余额的数量和金额
     *
     * @param costRecordIds 核算成本记录id
     * @param source        更新来源
     */
    public void invokeCostRecordUpdateBalReverseOp(Set<Long> costRecordIds, BalanceSourceEnum source) {
        if (costRecordIds == null || costRecordIds.isEmpty()) {
            return;
        }
        logger.info("BalanceOpInvoker-冲回余额，来源：" + source + "，成本记录数：" + costRecordIds.size());
        BalanceCalculator calculator = new BalanceCalculator();
        // An empty current-lines list means only the amounts already posted under these bill ids
        // feed the reversal.
        calculator.post(true, Collections.<BalanceCalculator.Line>emptyList(),
                calculator.loadPosted(BalanceCalculator.COST_RECORD, new QFilter("billid", "in", costRecordIds)),
                BalanceCalculator.Mode.REVERSE);
    }
}
