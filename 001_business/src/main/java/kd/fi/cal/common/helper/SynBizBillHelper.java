/*
 * Removes from a caller's set the write-off record ids that are already stored on cost record
 * entries of the given business bills.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务单据同步的公共处理。
 */
public class SynBizBillHelper {

    /**
     * 剔除已经核销过的核销记录：业务单据的成本记录分录上已记有该核销记录id（writeoffid）的，从 wfRecordIds 中移除
     *
     * @param wfRecordIds 核销记录id，就地修改
     * @param bizBillIds 核销记录对应的业务单据id
     */
    public static void removeHasWfIds(Set<Object> wfRecordIds, Set<Long> bizBillIds) {
        if (wfRecordIds == null || wfRecordIds.isEmpty() || bizBillIds == null || bizBillIds.isEmpty()) {
            return;
        }
        Set<Long> recordIds = new HashSet<>(wfRecordIds.size());
        for (Object wfRecordId : wfRecordIds) {
            // Ids arrive as Objects and are parsed through their text, so numeric text or numbers
            // both work; anything else throws NumberFormatException.
            recordIds.add(Long.valueOf(wfRecordId.toString()));
        }
        QFilter filter = new QFilter("bizbillid", "in", bizBillIds);
        // Both conditions narrow the query to cost records of the given bills whose entries carry
        // one of these ids.
        filter.and("entry.writeoffid", "in", recordIds);
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_costrecord", "entry.writeoffid", filter.toArray());
        Set<Long> hasWfIds = new HashSet<>(16);
        for (DynamicObject row : rows) {
            hasWfIds.add(row.getLong("entry.writeoffid"));
        }
        // Each element is parsed again for the comparison, so the caller's set keeps its original
        // element type.
        wfRecordIds.removeIf(wfRecordId -> hasWfIds.contains(Long.valueOf(wfRecordId.toString())));
    }
}
