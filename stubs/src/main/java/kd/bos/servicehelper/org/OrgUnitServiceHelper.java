// Stand-in of the host platform: org structure look-ups, read from bos_org_structure (view, org, parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /**
     * The orgs of the target view that lie below the org (its descendants in that view's tree,
     * following parent links), after the org itself when includeSelf and it is in that view.
     * The source view is the view the caller names the org in; all views share the org ids.
     */
    public static List<Long> getAllToOrg(Object fromViewType, Object toViewType, Long orgId, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        if (orgId == null) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org_structure", "org,parent",
                new QFilter("view", "=", String.valueOf(toViewType)).toArray());
        if (includeSelf) {
            for (DynamicObject row : rows) {
                if (row.getLong("org") == orgId) {
                    result.add(orgId);
                    break;
                }
            }
        }
        Set<Long> level = new HashSet<>();
        level.add(orgId);
        Set<Long> seen = new HashSet<>(level);
        while (!level.isEmpty()) {
            Set<Long> next = new HashSet<>();
            for (DynamicObject row : rows) {
                long org = row.getLong("org");
                if (level.contains(row.getLong("parent")) && seen.add(org)) {
                    next.add(org);
                    result.add(org);
                }
            }
            level = next;
        }
        return result;
    }
}
