/*
 * Looks up the warehouses an inventory organization may use. An organization number is first
 * resolved to an id through bos_org. The warehouse base data is then queried through the
 * platform's use-organization assignment, optionally narrowed to approved, enabled warehouses. Ids
 * keep query order in linked sets, and an unknown or null organization number gives an empty
 * array.
 */
package kd.fi.cal.common.helper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 库存组织可用的仓库。仓库是按使用组织分配的基础资料，取库存组织可使用的 bd_warehouse。
 */
public class SCMHelper {

    private static final String WAREHOUSE_ENTITY = "bd_warehouse";

    /**
     * 库存组织（按编码）可使用的全部仓库
     */
    public static Long[] getAllWarehouseIDs(String orgNumber) {
        Long orgId = getOrgIdByNumber(orgNumber);
        if (orgId == null) {
            return new Long[0];
        }
        // "1 = 1" is an always-true condition, so every warehouse assigned to the organization is
        // returned.
        return getWarehouseIds(orgId, QFilter.of("1 = 1")).toArray(new Long[0]);
    }

    /**
     * 库存组织（按编码）可使用的、在用（已审核且可用）的仓库
     */
    public static Long[] getAllInUseWarehouseIDs(String orgNumber) {
        Long orgId = getOrgIdByNumber(orgNumber);
        if (orgId == null) {
            return new Long[0];
        }
        return getWarehouseIds(orgId, getInUseFilter()).toArray(new Long[0]);
    }

    /**
     * 多个库存组织（按id）可使用的、在用的仓库
     */
    public static Collection<Long> getAllInUseWarehouseIDs(List<Object> orgIds) {
        Set<Long> warehouseIds = new LinkedHashSet<>(16);
        if (orgIds == null) {
            return warehouseIds;
        }
        for (Object orgId : orgIds) {
            if (orgId != null) {
                // Each organization is queried separately. The shared linked set removes
                // warehouses assigned to several organizations and keeps first-seen order. Ids are
                // parsed from text, so a non-numeric element throws NumberFormatException.
                warehouseIds.addAll(getWarehouseIds(Long.valueOf(orgId.toString()), getInUseFilter()));
            }
        }
        return warehouseIds;
    }

    private static QFilter getInUseFilter() {
        // Status "C" together with enable "1" is the in-use condition for both in-use variants.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        return filter;
    }

    private static Set<Long> getWarehouseIds(Long orgId, QFilter filter) {
        DynamicObjectCollection rows = BaseDataServiceHelper.queryBaseData(WAREHOUSE_ENTITY, orgId, filter, "id");
        Set<Long> ids = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static Long getOrgIdByNumber(String orgNumber) {
        if (orgNumber == null) {
            return null;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", orgNumber).toArray());
        // Null here, when no organization has this number, makes the callers return an empty
        // array.
        return org == null ? null : org.getLong("id");
    }
}
