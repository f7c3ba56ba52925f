/*
 * Loads the given cost adjustment bills and fills the queue type and sign number on entries that
 * lack a queue type. Only bills where at least one entry changed are saved.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 成本调整单审核后、参与出库核算前的处理：给还没有计价队列的调整分录补上队列。
 * 入库调整（业务类型 A）进收入队列（'0'），出库调整进发出队列（'1'），队列影响因子为 1。
 */
public class PrevCostAdjustProcessHelper {

    private static final String COST_ADJUST_BILL = "cal_costadjustbill";

    /**
     * @param costAdjustIds 已审核的成本调整单id
     */
    public void dealOutAdjustSet(Set<Long> costAdjustIds) {
        if (costAdjustIds == null || costAdjustIds.isEmpty()) {
            return;
        }
        // Only the fields read and written here are loaded, and these partial objects are what
        // gets saved.
        DynamicObject[] bills = BusinessDataServiceHelper.load(COST_ADJUST_BILL,
                "id,biztype,entryentity.queuetype,entryentity.signnum", new QFilter("id", "in", costAdjustIds).toArray());
        List<DynamicObject> changed = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // Any business type other than A, including an empty one, gives queue type 1.
            String queueType = "A".equals(bill.getString("biztype")) ? "0" : "1";
            boolean isChanged = false;
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Entries that already have a queue type keep it and their sign number, so a
                // second run changes nothing.
                if (StringUtils.isEmpty(entry.getString("queuetype"))) {
                    entry.set("queuetype", queueType);
                    entry.set("signnum", 1);
                    isChanged = true;
                }
            }
            if (isChanged) {
                changed.add(bill);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
