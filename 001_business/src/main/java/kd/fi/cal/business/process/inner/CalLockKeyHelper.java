/*
 * Builds one lock name per cost account and material from the cost record rows of the given
 * business bills, using a single query. Duplicates are dropped and first-seen order is kept.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算成本记录的维度锁名。业财一体化按“成本账簿 + 物料”给核算成本记录加锁，
 * 锁名为 fi-cal-costrec-{成本账簿id}-{物料id}。
 */
public class CalLockKeyHelper {

    private static final String LOCK_KEY_PREFIX = "fi-cal-costrec-";

    /**
     * @param bizBillIds 业务单据id
     * @return 这些业务单据的核算成本记录分录对应的锁名（不重复）
     */
    public List<String> getCostRecBillLockKeyListByBizBill(Set<Long> bizBillIds) {
        Set<String> lockKeys = new LinkedHashSet<>(16);
        if (bizBillIds == null || bizBillIds.isEmpty()) {
            // Null or empty input returns a new empty list, never null.
            return new ArrayList<>(lockKeys);
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "costaccount,entry.material",
                new QFilter("bizbillid", "in", bizBillIds).toArray())) {
            // Each entry row adds its own key; for example, account 7 and material 42 give
            // fi-cal-costrec-7-42.
            lockKeys.add(LOCK_KEY_PREFIX + row.getLong("costaccount") + "-" + row.getLong("entry.material"));
        }
        return new ArrayList<>(lockKeys);
    }
}
