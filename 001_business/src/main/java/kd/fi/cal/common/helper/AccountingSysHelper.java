/*
 * Answers ownership questions from the accounting-system entity, whose entry rows link a business
 * organization (the owner) to its accounting organization, and from cost accounts, which hang on
 * an accounting system plus an accounting organization. The methods find owners by accounting
 * organization or by cost account, find the cost accounts an owner posts to, and find
 * current-period end dates for an organization's enabled cost accounts. getOwnersByCalorgIds
 * builds on getAccountingSysColls, and getCurrentPeriodMaxDateByOrg reduces the map from
 * getCurrentPeriodsMaxDateByOrg, which relies on PeriodHelper.getCurrentPeriods. No state is kept
 * between calls.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算体系（bd_accountingsys_base）：分录 bizorgentry 记录业务组织（bizorg，即货主）和它所属的核算组织（bizacctorg）。
 * 成本账簿（cal_bd_costaccount）挂在核算体系（calsystem）和核算组织（calorg）上。
 */
public class AccountingSysHelper {

    private static final String ENTITY = "bd_accountingsys_base";

    /**
     * 核算组织所在核算体系的分录行（每个业务组织一行），selectFields 为查询字段
     */
    public static DynamicObjectCollection getAccountingSysColls(List<Long> calOrgIds, String selectFields) {
        // The filter is on an entry field, so the query returns entry rows, one per matching
        // business organization; callers read the aliases they wrote into selectFields.
        return QueryServiceHelper.query(ENTITY, selectFields,
                new QFilter("bizorgentry.bizacctorg", "in", calOrgIds).toArray());
    }

    /**
     * 货主所在的核算体系：id 为核算体系id，calorgid 为货主所属的核算组织；calOrgId 不为空时只取该核算组织
     */
    public static DynamicObjectCollection getAccountingSysCollsByOwner(long ownerId, Object calOrgId) {
        QFilter filter = new QFilter("bizorgentry.bizorg", "=", ownerId);
        // With a null calOrgId, every system the owner appears in is returned; an owner listed
        // under two accounting organizations yields two rows.
        if (calOrgId != null) {
            filter.and("bizorgentry.bizacctorg", "=", calOrgId);
        }
        return QueryServiceHelper.query(ENTITY, "id,bizorgentry.bizacctorg as calorgid", filter.toArray());
    }

    /**
     * 核算组织下的货主：核算组织id -> 货主id
     */
    public static Map<Long, Set<Long>> getOwnersByCalorgIds(Set<Long> calOrgIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // Returns a new, empty, mutable map without querying when there is nothing to look up.
        if (calOrgIds == null || calOrgIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = getAccountingSysColls(new ArrayList<>(calOrgIds),
                "bizorgentry.bizacctorg as calorgid,bizorgentry.bizorg as owner");
        for (DynamicObject row : rows) {
            // Groups owners under their accounting organization, and the set drops repeats; rows
            // (A,1), (A,2), (B,1) give {A=[1,2], B=[1]}.
            result.computeIfAbsent(row.getLong("calorgid"), k -> new HashSet<>(16)).add(row.getLong("owner"));
        }
        return result;
    }

    /**
     * 成本账簿可用的货主：账簿所在核算体系中属于账簿核算组织的业务组织
     */
    public static Long[] getOwners(Long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg,calsystem",
                new QFilter("id", "=", costAccountId).toArray());
        // An unknown cost account gives an empty array rather than null.
        if (costAccount == null) {
            return new Long[0];
        }
        // An owner must sit in the account's own system and belong to the account's accounting
        // organization; matching only on the system would also pull in owners of other
        // organizations.
        QFilter filter = new QFilter("id", "=", costAccount.getLong("calsystem"));
        filter.and("bizorgentry.bizacctorg", "=", costAccount.getLong("calorg"));
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "bizorgentry.bizorg as owner", filter.toArray());
        // LinkedHashSet keeps the first-seen query order while dropping owners that repeat across
        // rows.
        Set<Long> owners = new LinkedHashSet<>(16);
        for (DynamicObject row : rows) {
            owners.add(row.getLong("owner"));
        }
        return owners.toArray(new Long[0]);
    }

    /**
     * 货主的成本账簿：字段 owner、costaccount、booktype（账簿类型）、isingroup（账簿类型是否成组）
     */
    public static DataSet getAccountingSysCostaccountDataSetByOwners(Set<Long> ownerIds) {
        // Both data sets share the class name as their algo key.
        String algoKey = AccountingSysHelper.class.getName();
        DataSet ownerDs = QueryServiceHelper.queryDataSet(algoKey, ENTITY,
                "id as calsystem,bizorgentry.bizacctorg as calorg,bizorgentry.bizorg as owner",
                new QFilter("bizorgentry.bizorg", "in", ownerIds).toArray(), null);
        // Only accounts with status C that are enabled can join.
        QFilter accountFilter = new QFilter("status", "=", "C");
        accountFilter.and("enable", "=", "1");
        DataSet accountDs = QueryServiceHelper.queryDataSet(algoKey, "cal_bd_costaccount",
                "id as costaccount,calsystem,calorg,booktype,booktype.isingroup as isingroup", accountFilter.toArray(), null);
        // The inner join needs calsystem and calorg to be equal on both sides. An owner with no
        // such account drops out, and an owner whose system and organization carry two accounts
        // gives two rows.
        return ownerDs.join(accountDs, JoinType.INNER).on("calsystem", "calsystem").on("calorg", "calorg")
                .select(new String[] { "owner" }, "costaccount", "booktype", "isingroup").finish();
    }

    /**
     * 核算组织下启用的成本账簿当前期间结束日期的最大值，没有时为 null
     */
    public static Date getCurrentPeriodMaxDateByOrg(long calOrgId) {
        Date maxDate = null;
        for (Date endDate : getCurrentPeriodsMaxDateByOrg(calOrgId).values()) {
            // Null end dates are skipped, and after() is strict, so a tie keeps the first date
            // seen. For {10=Jan 31, 11=Feb 28} the result is Feb 28; an empty map gives null.
            if (endDate != null && (maxDate == null || endDate.after(maxDate))) {
                maxDate = endDate;
            }
        }
        return maxDate;
    }

    /**
     * 核算组织下启用的成本账簿的当前期间结束日期：成本账簿id -> 日期，只含有当前期间的账簿
     */
    public static Map<Long, Date> getCurrentPeriodsMaxDateByOrg(long calOrgId) {
        QFilter filter = new QFilter("calorg", "=", calOrgId);
        filter.and("enable", "=", "1");
        DynamicObjectCollection accounts = QueryServiceHelper.query("cal_bd_costaccount", "id", filter.toArray());
        Set<Long> accountIds = new HashSet<>(16);
        for (DynamicObject account : accounts) {
            accountIds.add(account.getLong("id"));
        }
        Map<Long, Date> result = new HashMap<>(16);
        // The map takes its keys straight from PeriodHelper, so only the accounts it returns
        // appear, each with its period's enddate.
        for (Map.Entry<Long, DynamicObject> entry : PeriodHelper.getCurrentPeriods(accountIds).entrySet()) {
            result.put(entry.getKey(), entry.getValue().getDate("enddate"));
        }
        return result;
    }
}
