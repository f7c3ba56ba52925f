// Stand-in of the host platform: application parameters, read from bos_sysparameter.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /**
     * The value of an application's parameter for an org (org 0: not per org), or null when it is
     * not set. Rows hold the value as text with its type: "boolean" gives a Boolean, empty or
     * "text" the text, any other type is the entity of a base data id and gives that base data.
     * The org view and the account book id are not part of the key here (callers pass "10" and 0).
     */
    public static Object getAppParameter(String appId, String viewType, long orgId, long acctBookId, String paramKey) {
        QFilter filter = new QFilter("appid", "=", appId);
        filter.and("org", "=", orgId);
        filter.and("paramkey", "=", paramKey);
        DynamicObject row = QueryServiceHelper.queryOne("bos_sysparameter", "paramvalue,valuetype", filter.toArray());
        if (row == null) {
            return null;
        }
        String value = row.getString("paramvalue");
        String type = row.getString("valuetype");
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (type == null || type.isEmpty() || "text".equals(type)) {
            return value;
        }
        if ("boolean".equals(type)) {
            return Boolean.valueOf(value);
        }
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(value), type);
    }
}
