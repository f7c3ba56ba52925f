/*
 * Accumulates a single log string. Each step appends its name and the milliseconds since the
 * previous step, and the context overload appends bill and entry counts.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.util.Map;
import java.util.Set;

/**
 * 即时核算过程日志：记录各步骤耗时及核算上下文的单据、分录数量，任务结束时输出。
 */
public class CalLogManager {

    private final StringBuilder info = new StringBuilder();

    /**
     * Set at construction, so the first step measures the time since the manager was created.
     */
    private long lastTime = System.currentTimeMillis();

    /**
     * 记录步骤及距上一步骤的耗时
     */
    public void appenInfo(String step) {
        long now = System.currentTimeMillis();
        info.append(step).append(':').append(now - lastTime).append("ms;");
        lastTime = now;
    }

    /**
     * 记录核算上下文：当前单据、过账和反过账的单据/分录数、出错分录数
     */
    public void appenInfo(CalInTimeContext calInTimeContext) {
        info.append('[').append(calInTimeContext.getCurEntity())
                .append(" pos=").append(getSizeInfo(calInTimeContext.getPosIdEidsMap()))
                .append(" rev=").append(getSizeInfo(calInTimeContext.getRevIdEidsMap()))
                .append(" error=").append(calInTimeContext.getErrorEidBillIdMap().size())
                .append("];");
    }

    private String getSizeInfo(Map<Long, Set<Long>> idEidsMap) {
        int eCount = 0;
        for (Set<Long> eIds : idEidsMap.values()) {
            eCount += eIds.size();
        }
        // Formatted as bills/entries, e.g. two bills with 3 and 1 entries give "2/4".
        return idEidsMap.size() + "/" + eCount;
    }

    public String getInfo() {
        return info.toString();
    }
}
