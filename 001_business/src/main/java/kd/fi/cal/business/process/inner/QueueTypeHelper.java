/*
 * Assigns the queue type and sign number to cost record entries, both in memory and directly in
 * the entry table through one batch update.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 核算成本记录分录的计价队列：入库记录进收入队列（'0'），出库记录进发出队列（'1'），队列影响因子为 1。
 */
public class QueueTypeHelper {

    private static final String IN_QUEUE = "0";

    private static final String OUT_QUEUE = "1";

    private static final String UPDATE_SQL = "update t_cal_calcostrecordentry set fqueuetype = ?, fsignnum = ? where fentryid = ?";

    /**
     * 给已保存的成本记录分录写队列类型和队列影响因子
     */
    public static void assignQueueType4CostRecord(DynamicObject[] costRecords) {
        List<Object[]> params = new ArrayList<>(16);
        for (DynamicObject costRecord : costRecords) {
            // Only calbilltype OUT selects the issue queue; any other value, including null,
            // selects the receipt queue.
            String queueType = "OUT".equals(costRecord.getString("calbilltype")) ? OUT_QUEUE : IN_QUEUE;
            for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
                entry.set("queuetype", queueType);
                entry.set("signnum", 1);
                // The entry id is the update key, so the records must already be saved. The
                // in-memory values are set as well, so callers holding these objects see the same
                // values without reloading.
                params.add(new Object[]{queueType, 1, entry.getLong("id")});
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), UPDATE_SQL, params);
        }
    }
}
