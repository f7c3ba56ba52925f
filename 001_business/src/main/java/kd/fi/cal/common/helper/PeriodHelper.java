/*
 * Resolves accounting periods for cost accounts. The start and current period ids are read from
 * the enabled entries of the start/stop control entity, and the period rows are then loaded in one
 * batch by id. getCurrentPeriods and getStartPeriod both go through getCtrlPeriodIds and
 * loadPeriods, so a zero period id means "not set" on both paths, and such accounts drop out of
 * their results. getSysPeriods wraps getCurrentPeriods so that every requested account gets a key.
 * The other methods query the control entity or the period table directly, by organization, by
 * date, or by year and period number.
 */
package kd.fi.cal.common.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 成本账簿的会计期间。
 * 期间是 bd_period 的行（年度、期间号、起止日期、期间类型）；账簿的启用期间和当前期间记在
 * 启停控制 cal_sysctrlentity 的分录上（org 核算组织，entry: costaccount、startperiod、currentperiod、isenabled）。
 * 当前期间为空表示账簿还没有结束初始化。
 */
public class PeriodHelper {

    private static final String SYSCTRL_ENTITY = "cal_sysctrlentity";
    private static final String PERIOD_ENTITY = "bd_period";
    /**
     * Only these fields are loaded for every period row these methods return, so callers can rely
     * only on them.
     */
    private static final String PERIOD_FIELDS = "id,periodyear,periodnumber,begindate,enddate,periodtype";

    /**
     * 成本账簿的当前期间，账簿未结束初始化时为 null
     */
    public static DynamicObject getCurrentPeriod(long costAccountId) {
        // A singleton set keeps the single-account lookup on the batch path, so null comes back
        // both when the account has no current period and when its period row is not found.
        return getCurrentPeriods(Collections.singleton(costAccountId)).get(costAccountId);
    }

    /**
     * 成本账簿的当前期间，只含有当前期间的账簿
     */
    public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return result;
        }
        Map<Long, Long> accountPeriodIds = getCtrlPeriodIds(costAccountIds, "entry.currentperiod");
        // Several accounts can share one period id, and loadPeriods dedups the ids before
        // querying, so those accounts get the same period row object.
        Map<Long, DynamicObject> periods = loadPeriods(accountPeriodIds.values());
        for (Map.Entry<Long, Long> entry : accountPeriodIds.entrySet()) {
            DynamicObject period = periods.get(entry.getValue());
            // An account whose period row was not found is dropped, so the result can have fewer
            // keys than accountPeriodIds.
            if (period != null) {
                result.put(entry.getKey(), period);
            }
        }
        return result;
    }

    /**
     * 启停控制中的当前期间：每个传入的账簿都有一项，没有当前期间的账簿对应 null
     */
    public static Map<Long, DynamicObject> getSysPeriods(Set<Long> costAccountIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> currentPeriods = getCurrentPeriods(costAccountIds);
        for (Long costAccountId : costAccountIds) {
            // Keys come from the input rather than from the query, so an account without a current
            // period appears mapped to null, which HashMap allows.
            result.put(costAccountId, currentPeriods.get(costAccountId));
        }
        return result;
    }

    /**
     * 成本账簿的启用期间（初始化期间），没有时为 null
     */
    public static DynamicObject getStartPeriod(long costAccountId) {
        // This is the same enabled-entry query as for the current period, but it reads the
        // startperiod field.
        Map<Long, Long> accountPeriodIds = getCtrlPeriodIds(Collections.singleton(costAccountId), "entry.startperiod");
        Long periodId = accountPeriodIds.get(costAccountId);
        if (periodId == null) {
            return null;
        }
        return loadPeriods(Collections.singleton(periodId)).get(periodId);
    }

    /**
     * 已启用的成本账簿按当前期间分组：当前期间id -> 账簿id。
     * costAccountIds 为 null 时取所有已启用的账簿，为空集时结果为空。
     */
    public static Map<Long, Set<Long>> getCurrentPeriod2EnableCostAccountMap(Set<Long> costAccountIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // Null and empty mean different things here: null drops the account filter and returns all
        // enabled accounts, while an empty set returns at once.
        if (costAccountIds != null && costAccountIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("entry.isenabled", "=", true);
        // The account's own enable flag is compared as the string "1", while the entry flag is a
        // boolean.
        filter.and("entry.costaccount.enable", "=", "1");
        if (costAccountIds != null) {
            filter.and("entry.costaccount", "in", costAccountIds);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(SYSCTRL_ENTITY,
                "entry.costaccount,entry.currentperiod", filter.toArray());
        for (DynamicObject row : rows) {
            long periodId = row.getLong("entry.currentperiod");
            // Accounts that have not finished initialization have current period 0 and are left
            // out of every group.
            if (periodId == 0L) {
                continue;
            }
            // For example, accounts 11 and 12 that are both on period 7 give {7: [11, 12]}.
            result.computeIfAbsent(periodId, k -> new HashSet<>(16)).add(row.getLong("entry.costaccount"));
        }
        return result;
    }

    /**
     * 核算组织在启停控制中已启用的成本账簿，有多个时取主账簿，没有时为 null
     */
    public static Long getCostAccountByCalOrgAndSysctrlentity(Long calOrgId) {
        if (calOrgId == null) {
            return null;
        }
        QFilter filter = new QFilter("org", "=", calOrgId);
        filter.and("entry.isenabled", "=", true);
        filter.and("entry.costaccount.enable", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query(SYSCTRL_ENTITY,
                "entry.costaccount,entry.costaccount.ismainaccount", filter.toArray(), "entry.costaccount");
        Long costAccountId = null;
        for (DynamicObject row : rows) {
            long id = row.getLong("entry.costaccount");
            if (id == 0L) {
                continue;
            }
            // The first main account found is returned at once. For example, rows 5 (not main) and
            // 9 (main) return 9, and rows 5 and 9 that are both not main return 5.
            if (Boolean.TRUE.equals(row.getBoolean("entry.costaccount.ismainaccount"))) {
                return id;
            }
            if (costAccountId == null) {
                costAccountId = id;
            }
        }
        return costAccountId;
    }

    /**
     * 核算组织下已结束初始化（有当前期间）的成本账簿
     */
    public static Set<Long> getEndInitCostAccountByCalOrg(Long calOrgId) {
        Set<Long> result = new HashSet<>(16);
        if (calOrgId == null) {
            return result;
        }
        QFilter filter = new QFilter("org", "=", calOrgId);
        // Unlike getCostAccountByCalOrgAndSysctrlentity, this does not check the account's own
        // enable flag.
        filter.and("entry.isenabled", "=", true);
        DynamicObjectCollection rows = QueryServiceHelper.query(SYSCTRL_ENTITY,
                "entry.costaccount,entry.currentperiod", filter.toArray());
        for (DynamicObject row : rows) {
            if (row.getLong("entry.currentperiod") != 0L) {
                result.add(row.getLong("entry.costaccount"));
            }
        }
        return result;
    }

    /**
     * 日期所在的期间：期间类型取成本账簿核算策略的期间类型，不含调整期
     */
    public static DynamicObject getPeriodByDate(Date date, Long costAccountId) {
        if (date == null || costAccountId == null) {
            return null;
        }
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype",
                new QFilter("id", "=", costAccountId).toArray());
        // An unknown cost account gives null before the period table is queried.
        if (costAccount == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", costAccount.getLong("calpolicy.periodtype"));
        filter.and("isadjustperiod", "=", false);
        // A date matches when the period began at or before it and ends on or after its day start.
        // A time in the afternoon of a period's last day still matches, because its day start
        // equals the stored end date.
        filter.and("begindate", "<=", date);
        // 结束日期只记到日，按日比较
        filter.and("enddate", ">=", DateUtils.getDayStartTime(date));
        // Rows are ordered by begin date, and when several periods match, the earliest-starting
        // one is returned.
        DynamicObjectCollection rows = QueryServiceHelper.query(PERIOD_ENTITY, PERIOD_FIELDS, filter.toArray(),
                "begindate");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 期间类型下某年度某期间号的期间
     *
     * @param isAdjustPeriod 是否调整期，null 为普通期间
     */
    public static DynamicObject getPeriodByNumber(int year, int periodNumber, Object isAdjustPeriod, Long periodTypeId) {
        QFilter filter = new QFilter("periodtype", "=", periodTypeId);
        filter.and("periodyear", "=", year);
        filter.and("periodnumber", "=", periodNumber);
        // isAdjustPeriod may be a Boolean or text. Only a value whose text is "true", in any case,
        // selects adjustment periods; null and anything else select ordinary periods.
        filter.and("isadjustperiod", "=", isAdjustPeriod != null && Boolean.parseBoolean(isAdjustPeriod.toString()));
        DynamicObjectCollection rows = QueryServiceHelper.query(PERIOD_ENTITY, PERIOD_FIELDS, filter.toArray());
        // When several rows match, the first row returned is used.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 启停控制中已启用分录的期间字段：账簿id -> 期间id（期间为空的账簿不在结果中）
     */
    private static Map<Long, Long> getCtrlPeriodIds(Set<Long> costAccountIds, String periodField) {
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);
        filter.and("entry.isenabled", "=", true);
        DynamicObjectCollection rows = QueryServiceHelper.query(SYSCTRL_ENTITY,
                "entry.costaccount," + periodField, filter.toArray());
        Map<Long, Long> result = new HashMap<>(16);
        for (DynamicObject row : rows) {
            long periodId = row.getLong(periodField);
            // A zero period id means the field is empty, so that account gets no entry.
            if (periodId != 0L) {
                // If an account has several enabled entries, the value from the last row read
                // wins.
                result.put(row.getLong("entry.costaccount"), periodId);
            }
        }
        return result;
    }

    private static Map<Long, DynamicObject> loadPeriods(Collection<Long> periodIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // The early return avoids running a query with an empty in-list.
        if (periodIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(PERIOD_ENTITY, PERIOD_FIELDS,
                new QFilter("id", "in", new HashSet<>(periodIds)).toArray());
        for (DynamicObject row : rows) {
            result.put(row.getLong("id"), row);
        }
        return result;
    }
}
