// Stand-in of the host platform: the balance models; their key and dimension fields, read from the store.
package kd.bos.servicehelper.balance;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.balance.BizDataType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceServiceHelper {

    /**
     * The fields of the balance model (entity bal_balancemodel, by number) of the asked kinds:
     * kind to field names. A kind with no field is left out.
     */
    public static Map<BizDataType, Set<String>> loadBizData(String modelNumber, Set<BizDataType> types) {
        Map<BizDataType, Set<String>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bal_balancemodel", "entryentity.fieldname,entryentity.datatype",
                new QFilter("number", "=", modelNumber).toArray(), "entryentity.seq")) {
            String field = row.getString("entryentity.fieldname");
            String kind = row.getString("entryentity.datatype");
            if (field == null || field.isEmpty() || kind == null || kind.isEmpty()) {
                continue;
            }
            BizDataType type = BizDataType.valueOf(kind);
            if (types.contains(type)) {
                result.computeIfAbsent(type, k -> new LinkedHashSet<>()).add(field);
            }
        }
        return result;
    }
}
