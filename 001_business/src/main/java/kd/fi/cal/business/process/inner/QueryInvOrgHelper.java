/*
 * Returns the distinct, non-zero storage organization ids found on cost records of the given
 * business bills, in the order first met.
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
 * 查询业务单据对应核算成本记录的库存组织
 */
public class QueryInvOrgHelper {

    /**
     * @param bizBillIds 业务单据id
     * @return 这些单据的核算成本记录上的库存组织id（不重复，不含空值）
     */
    public List<Long> getCostRecordBillInvOrgIdListByBizBill(Set<Long> bizBillIds) {
        Set<Long> invOrgIds = new LinkedHashSet<>(16);
        // Null or empty input yields an empty list, not null.
        if (bizBillIds == null || bizBillIds.isEmpty()) {
            return new ArrayList<>(invOrgIds);
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "storageorgunit",
                new QFilter("bizbillid", "in", bizBillIds).toArray())) {
            long invOrgId = row.getLong("storageorgunit");
            // An id of 0 is treated as no storage organization and left out.
            if (invOrgId != 0L) {
                invOrgIds.add(invOrgId);
            }
        }
        return new ArrayList<>(invOrgIds);
    }
}
