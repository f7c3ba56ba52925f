/*
 * Holds a cost account's id, calculation org and currency, read once from its query row. It also
 * memoizes the account's period per calendar day, so repeated lookups for the same book date skip
 * PeriodHelper.
 */
package kd.fi.cal.business.builder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 生成成本记录时按成本账簿缓存的数据：核算组织、本位币、按日期查到的会计期间。
 */
public class CostAccountCache {

    private final long costAccountId;

    private final long calOrgId;

    private final long currencyId;

    /** 日期(yyyy-MM-dd) -> 期间 */
    private final Map<String, DynamicObject> periodMap = new HashMap<>(8);

    /**
     * @param costAccount 成本账簿查询行，含 id、calorg、calpolicy.currency
     */
    CostAccountCache(DynamicObject costAccount) {
        this.costAccountId = costAccount.getLong("id");
        this.calOrgId = costAccount.getLong("calorg");
        this.currencyId = costAccount.getLong("calpolicy.currency");
    }

    long getCostAccountId() {
        return costAccountId;
    }

    long getCalOrgId() {
        return calOrgId;
    }

    long getCurrencyId() {
        return currencyId;
    }

    /**
     * @return 日期所在的成本账簿会计期间，没有时为 null
     */
    DynamicObject getPeriod(Date date) {
        // The time of day is dropped, so two dates on the same day share one entry. containsKey
        // also keeps a null result, so a day with no period is not looked up again.
        String key = new SimpleDateFormat("yyyy-MM-dd").format(date);
        if (!periodMap.containsKey(key)) {
            periodMap.put(key, PeriodHelper.getPeriodByDate(date, costAccountId));
        }
        return periodMap.get(key);
    }
}
