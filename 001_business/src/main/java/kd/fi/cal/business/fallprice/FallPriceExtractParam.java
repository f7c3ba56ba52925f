/*
 * Reads an account's current period and start period once in the constructor and keeps the values
 * it needs for a fall-price extraction in final fields. Callers only read these values. A param
 * built before the account moves to a new period keeps the old period's id, dates and number.
 */
package kd.fi.cal.business.fallprice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 跌价计提的提取参数：成本账簿及其当前期间
 */
public class FallPriceExtractParam {

    private final long costAccountId;

    private final long currentPeriodId;

    private final Date curPeriodLastDay;

    private final Integer currentPeriodNum;

    private final Date startPeriodFirstDate;

    private final Map<String, String> entityAgeFieldMap;

    /**
     * @param entityAgeFieldMap 单据实体 -> 库龄日期字段（cal_initbill、cal_costrecord_subentity），没有配置的取默认字段
     */
    public FallPriceExtractParam(long costAccountId, Map<String, String> entityAgeFieldMap) {
        this.costAccountId = costAccountId;
        // Assumes the account has a current period, because the id, end date, year and number
        // below are all read from it.
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        this.currentPeriodId = period.getLong("id");
        this.curPeriodLastDay = period.getDate("enddate");
        // Gives year*100+number. For example, periodyear 7 and periodnumber 11 give 711, so the
        // values sort in period order while period numbers stay below 100.
        this.currentPeriodNum = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
        DynamicObject startPeriod = PeriodHelper.getStartPeriod(costAccountId);
        // Uses the current period's begin date when the account has no start period.
        this.startPeriodFirstDate = startPeriod == null ? period.getDate("begindate") : startPeriod.getDate("begindate");
        // A null map becomes an empty map, so lookups by entity never need a null check.
        this.entityAgeFieldMap = entityAgeFieldMap == null ? new HashMap<>(0) : entityAgeFieldMap;
    }

    public long getCostAccountId() {
        return costAccountId;
    }

    public long getCurrentPeriodId() {
        return currentPeriodId;
    }

    public Date getCurPeriodLastDay() {
        return curPeriodLastDay;
    }

    /**
     * 当前期间（年*100+期间号）
     */
    public Integer getCurrentPeriodNum() {
        return currentPeriodNum;
    }

    public Date getStartPeriodFirstDate() {
        return startPeriodFirstDate;
    }

    public Map<String, String> getEntityAgeFieldMap() {
        return entityAgeFieldMap;
    }
}
