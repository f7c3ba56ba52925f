/*
 * Builds minimal bill objects that carry only an id and a bill number for the bill sync service.
 * They are built either from cost records, when the bills may already be gone, or by loading the
 * bills themselves.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 构造传给核算单据同步服务的简单业务单据对象（只含 id、单据编号）。
 */
public class SyncSimpleDycHelper {

    private static final String SIMPLE_FIELDS = "id,billno";

    /**
     * 按成本记录构造业务单据对象，用于删除/反审核同步：业务单据本身可能已不存在，
     * id 取成本记录的业务单据id，单据编号取成本记录记下的业务单据编号，每张业务单据一个对象
     *
     * @param bizEntityNumber 业务单据实体
     * @param bizBillIds 业务单据id
     */
    public List<DynamicObject> buildDelBizBillDycsByCostRecord(String bizEntityNumber, Set<Long> bizBillIds) {
        List<DynamicObject> bizBillDycs = new ArrayList<>(16);
        if (bizBillIds == null || bizBillIds.isEmpty()) {
            return bizBillDycs;
        }
        QFilter filter = new QFilter("bizbillid", "in", bizBillIds);
        // Cost records of other entities that carry the same bill id are excluded.
        filter.and("bizentityobject", "=", bizEntityNumber);
        DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord", "bizbillid,billnumber",
                filter.toArray(), "bizbillid");
        Set<Long> builtIds = new HashSet<>(16);
        for (DynamicObject costRecord : costRecords) {
            Long bizBillId = costRecord.getLong("bizbillid");
            // Several cost records can point to one bill; a false return from add skips repeats,
            // so the bill number comes from the first record read.
            if (!builtIds.add(bizBillId)) {
                continue;
            }
            // The object is only built in memory and is not saved; it carries just the id and
            // number.
            DynamicObject bizBill = BusinessDataServiceHelper.newDynamicObject(bizEntityNumber);
            bizBill.set("id", bizBillId);
            bizBill.set("billno", costRecord.getString("billnumber"));
            bizBillDycs.add(bizBill);
        }
        return bizBillDycs;
    }

    /**
     * 业务单据的简单对象（id、单据编号）
     */
    public DynamicObject[] getSimpleBillDycs(String bizEntityNumber, Set<Long> bizBillIds) {
        if (bizBillIds == null || bizBillIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // Only id and billno are loaded, and bills that no longer exist are absent from the array.
        return BusinessDataServiceHelper.load(bizEntityNumber, SIMPLE_FIELDS,
                new QFilter("id", "in", bizBillIds).toArray());
    }
}
