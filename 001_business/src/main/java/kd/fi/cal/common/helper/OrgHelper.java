/*
 * Looks up calculation organisations, meaning organisations that have an enabled cost account,
 * along with their cost account and the business organisations linked to them. The first two
 * methods query cost accounts, and the third reads accounting systems.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算组织相关的查询：用户默认的核算组织、核算组织的成本账簿、核算组织下的库存组织。
 */
public class OrgHelper {

    /**
     * 组织选择框所校验的权限项，与调用方过滤核算组织时用的相同
     */
    private static final String ORG_PERM_ITEM = "47150e89000000ac";

    private static final String COSTACCOUNT_FIELDS =
            "id,number,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable";

    /**
     * 用户在表单上默认的核算组织：当前组织是用户有权的核算组织时取当前组织，
     * 否则取用户有权的第一个核算组织（按id），都没有时为 null。
     * 核算组织指有已启用成本账簿的组织。
     */
    public static Long getCalOrgByUserOrg(long userId, long userOrgId, String entityNum) {
        // Returns null at once when the user has no permitted organisation, which skips the cost
        // account query.
        List<Long> permOrgIds = PermissionHelper.getUserPermOrgs(userId, entityNum, ORG_PERM_ITEM);
        if (permOrgIds.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("calorg", "in", permOrgIds);
        filter.and("enable", "=", "1");
        // Results are sorted by organisation id, so the fallback kept below is the smallest
        // permitted id. An organisation appears once for each enabled cost account it has.
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_costaccount", "calorg", filter.toArray(), "calorg");
        Long first = null;
        for (DynamicObject row : rows) {
            long calOrgId = row.getLong("calorg");
            if (calOrgId == 0L) {
                continue;
            }
            // The current organisation wins as soon as it is met. For example, with permitted 10
            // and 20, a current organisation of 20 gives 20, while a current organisation of 30
            // gives 10.
            if (calOrgId == userOrgId) {
                return calOrgId;
            }
            if (first == null) {
                first = calOrgId;
            }
        }
        return first;
    }

    /**
     * 核算组织的有效（已启用）成本账簿，有多个时取主账簿，没有时为 null
     */
    public static DynamicObject getCostAccountByCalOrg(long calOrgId) {
        QFilter filter = new QFilter("calorg", "=", calOrgId);
        filter.and("enable", "=", "1");
        // Results are sorted by id, so when there is no main account, the enabled account with the
        // smallest id is returned.
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_costaccount", COSTACCOUNT_FIELDS,
                filter.toArray(), "id");
        DynamicObject costAccount = null;
        for (DynamicObject row : rows) {
            if (Boolean.TRUE.equals(row.getBoolean("ismainaccount"))) {
                return row;
            }
            if (costAccount == null) {
                costAccount = row;
            }
        }
        return costAccount;
    }

    /**
     * 核算组织下的库存组织：以该组织为核算组织的核算体系中的业务组织
     */
    public static List<Long> getStorageOrgUnitByCalOrg(Long calOrgId) {
        List<Long> storageOrgIds = new ArrayList<>(16);
        // A null organisation gives an empty list without running a query.
        if (calOrgId == null) {
            return storageOrgIds;
        }
        DynamicObjectCollection rows = AccountingSysHelper.getAccountingSysColls(Collections.singletonList(calOrgId),
                "bizorgentry.bizorg");
        for (DynamicObject row : rows) {
            long orgId = row.getLong("bizorgentry.bizorg");
            // Id 0 is dropped and repeats are skipped, which keeps organisations in first-seen
            // order.
            if (orgId != 0L && !storageOrgIds.contains(orgId)) {
                storageOrgIds.add(orgId);
            }
        }
        return storageOrgIds;
    }
}
