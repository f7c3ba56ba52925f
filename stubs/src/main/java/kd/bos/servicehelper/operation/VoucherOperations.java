// Stand-in of the host platform: the voucher operations that OperationServiceHelper runs: un-post a voucher, delete a bill's vouchers.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class VoucherOperations {

    /** antipost: the vouchers (gl_voucher ids) are no longer posted. */
    static OperationResult unpost(Object[] voucherIds) {
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(voucherIds, EntityMetadataCache.getDataEntityType("gl_voucher"));
        for (DynamicObject voucher : vouchers) {
            voucher.set("ispost", Boolean.FALSE);
        }
        SaveServiceHelper.save(vouchers);
        return new OperationResult();
    }

    /**
     * deletefivoucher: deletes the vouchers made from the bills (ai_daptracker: source bill id -> voucher
     * id) and their tracker rows; a bill with no voucher left gets its "isvoucher" flag cleared. A voucher
     * that is audited or posted is kept, as an error of the result.
     */
    static OperationResult deleteVouchers(String entityNumber, Object[] billIds) {
        OperationResult result = new OperationResult();
        Set<Object> voucherIds = new HashSet<>();
        for (DynamicObject track : QueryServiceHelper.query("ai_daptracker", "voucherid",
                new QFilter("sourcebillid", "in", billIds).toArray())) {
            voucherIds.add(track.getLong("voucherid"));
        }
        List<Object> deleted = new ArrayList<>();
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id,billno,billstatus,ispost",
                new QFilter("id", "in", voucherIds).toArray())) {
            if ("C".equals(voucher.getString("billstatus")) || voucher.getBoolean("ispost")) {
                result.addErrorInfo(new OperateInfo("voucher " + voucher.getString("billno") + " is audited or posted"));
            } else {
                deleted.add(voucher.getLong("id"));
            }
        }
        if (!deleted.isEmpty()) {
            DeleteServiceHelper.delete("ai_daptracker", new QFilter("voucherid", "in", deleted).toArray());
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("gl_voucher"), deleted.toArray());
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (type.findProperty("isvoucher") != null) {
            Set<Long> stillVouchered = new HashSet<>();
            for (DynamicObject track : QueryServiceHelper.query("ai_daptracker", "sourcebillid",
                    new QFilter("sourcebillid", "in", billIds).toArray())) {
                stillVouchered.add(track.getLong("sourcebillid"));
            }
            List<DynamicObject> cleared = new ArrayList<>();
            for (DynamicObject bill : BusinessDataServiceHelper.load(billIds, type)) {
                if (!stillVouchered.contains(bill.getLong("id"))) {
                    bill.set("isvoucher", Boolean.FALSE);
                    cleared.add(bill);
                }
            }
            SaveServiceHelper.save(cleared.toArray(new DynamicObject[0]));
        }
        if (!result.isSuccess()) {
            result.setMessage("deletefivoucher failed: ");
        }
        return result;
    }
}
