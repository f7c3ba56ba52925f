// Stand-in of the host platform: user look-ups; the current user and the user's departments (bos_user).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /**
     * The departments of the user (entry "entryentity", field "dpt" of bos_user), in entry order.
     * Our callers ask without sub-departments, which is what this gives.
     */
    public static List<Long> getUserDepartment(long userId, boolean includeSub) {
        List<Long> depts = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt",
                new QFilter("id", "=", userId).toArray(), "entryentity.seq")) {
            long dept = row.getLong("entryentity.dpt");
            if (dept != 0L && !depts.contains(dept)) {
                depts.add(dept);
            }
        }
        return depts;
    }
}
