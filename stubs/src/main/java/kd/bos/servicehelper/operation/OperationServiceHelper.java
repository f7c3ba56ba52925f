// Stand-in of the host platform: runs a bill operation: save, submit, audit, unaudit or delete; a voucher's antipost, a bill's deletefivoucher.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    private static final String STATUS_FIELD = "billstatus";

    /** The bill status each operation leaves ("A" saved, "B" submitted, "C" audited). */
    private static final Map<String, String> STATUS_AFTER = new HashMap<>();

    static {
        STATUS_AFTER.put("save", "A");
        STATUS_AFTER.put("submit", "B");
        STATUS_AFTER.put("audit", "C");
        STATUS_AFTER.put("unaudit", "A");
        STATUS_AFTER.put("unsubmit", "A");
    }

    /**
     * Runs the operation on the bills, given as ids or as loaded bills. Save, submit, unsubmit, audit and
     * unaudit set the bill status and save the bills; delete deletes them. A bill that does not
     * exist, and any other operation, is reported as an error of the result.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] bills,
            OperateOption option) {
        if ("antipost".equals(operationKey) && "gl_voucher".equals(entityNumber)) {
            return VoucherOperations.unpost(bills);
        }
        if ("deletefivoucher".equals(operationKey)) {
            return VoucherOperations.deleteVouchers(entityNumber, bills);
        }
        OperationResult result = new OperationResult();
        String status = STATUS_AFTER.get(operationKey);
        if (status == null && !"delete".equals(operationKey)) {
            result.setMessage("operation not supported: " + operationKey + " (" + entityNumber + ")");
            result.addErrorInfo(new OperateInfo(result.getMessage()));
            return result;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<Object> ids = new ArrayList<>(bills.length);
        for (Object bill : bills) {
            ids.add(bill instanceof DynamicObject ? ((DynamicObject) bill).getPkValue() : bill);
        }
        DynamicObject[] loaded = BusinessDataServiceHelper.load(ids.toArray(), type);
        List<Object> found = new ArrayList<>(loaded.length);
        for (DynamicObject obj : loaded) {
            found.add(String.valueOf(obj.getPkValue()));
        }
        for (Object id : ids) {
            if (!found.contains(String.valueOf(id))) {
                result.addErrorInfo(new OperateInfo(entityNumber + " " + id + " does not exist"));
            }
        }
        if (loaded.length > 0) {
            if (status == null) {
                Object[] pks = new Object[loaded.length];
                for (int i = 0; i < loaded.length; i++) {
                    pks[i] = loaded[i].getPkValue();
                }
                DeleteServiceHelper.delete(type, pks);
            } else {
                boolean hasStatus = type.findProperty(STATUS_FIELD) != null;
                for (DynamicObject obj : loaded) {
                    if (hasStatus) {
                        obj.set(STATUS_FIELD, status);
                    }
                }
                SaveServiceHelper.save(loaded);
            }
        }
        if (!result.isSuccess()) {
            result.setMessage(operationKey + " failed: ");
        }
        return result;
    }
}
