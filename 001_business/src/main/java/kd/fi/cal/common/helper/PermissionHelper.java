/*
 * Lists the organizations where a user holds a given permission item on a given form. It reads
 * them from the user permission entity and returns them in ascending org id order, with zero ids
 * and duplicates removed.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户的组织权限。
 * 权限记在 perm_userperm：用户、组织、表单编码、权限项；用户在某表单某权限项上有权的组织即这些行的组织。
 */
public class PermissionHelper {

    private static final String USER_PERM_ENTITY = "perm_userperm";

    /**
     * 用户在表单的权限项上有权的组织，按组织id排序；没有权限时为空列表
     *
     * @param userId 用户
     * @param entityNum 表单编码
     * @param permItemId 权限项
     */
    public static List<Long> getUserPermOrgs(long userId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("entitynumber", "=", entityNum);
        filter.and("permitem", "=", permItemId);
        // Ordering by org in the query gives the ascending order, and the loop keeps that order.
        DynamicObjectCollection rows = QueryServiceHelper.query(USER_PERM_ENTITY, "org", filter.toArray(), "org");
        List<Long> orgIds = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long orgId = row.getLong("org");
            // Rows without an organization read as 0 and are skipped, and an id already in the
            // list is not added again.
            if (orgId != 0L && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
