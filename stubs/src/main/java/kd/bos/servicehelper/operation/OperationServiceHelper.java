// Stand-in of the host platform: runs a bill operation: save, submit, audit, unaudit, delete, or one the entity's metadata names plug-ins for; a voucher's antipost, a bill's deletefivoucher.
package kd.bos.servicehelper.operation;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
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
     * unaudit set the bill status and save the bills; delete deletes them; an operation that the
     * entity's metadata names ("operations": {"key": ["plug-in class", ...]}) runs those plug-ins on
     * the loaded bills in one transaction. A bill that does not exist, a plug-in's failure and any
     * other operation are reported as errors of the result.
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
        List<String> plugIns = status == null ? plugIns(entityNumber, operationKey) : new ArrayList<>();
        if (status == null && !"delete".equals(operationKey) && plugIns.isEmpty()) {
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
            if (!plugIns.isEmpty()) {
                runPlugIns(plugIns, operationKey, loaded, option, result);
            } else if (status == null) {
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

    private static List<String> plugIns(String entityNumber, String operationKey) {
        List<String> list = new ArrayList<>();
        JSONObject json = EntityMetadataCache.getMetadataJson(entityNumber);
        JSONObject operations = json == null ? null : json.getJSONObject("operations");
        JSONArray classes = operations == null ? null : operations.getJSONArray(operationKey);
        if (classes != null) {
            for (int i = 0; i < classes.size(); i++) {
                list.add(classes.getString(i));
            }
        }
        return list;
    }

    private static void runPlugIns(List<String> plugIns, String operationKey, DynamicObject[] bills,
            OperateOption option, OperationResult result) {
        try (TXHandle tx = TX.required()) {
            try {
                for (String cls : plugIns) {
                    AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(cls)
                            .getDeclaredConstructor().newInstance();
                    plugIn.setOption(option == null ? OperateOption.create() : option);
                    plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, bills));
                }
            } catch (Exception e) {
                tx.markRollback();
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                result.addErrorInfo(new OperateInfo(String.valueOf(cause.getMessage())));
            }
        }
    }
}
