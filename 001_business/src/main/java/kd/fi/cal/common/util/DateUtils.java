/*
 * Provides static date helpers that use Calendar with the default time zone. getDateSplitFilters
 * builds on getDateSpitFilters, which splits a date range into non-overlapping slices, and turns
 * each slice into a QFilter. This keeps a long date range in a set of 30-day queries.
 */
package kd.fi.cal.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 日期工具
 */
public class DateUtils {

    /** getDateSplitFilters 每段的天数 */
    private static final int SPLIT_FILTER_DAYS = 30;

    private DateUtils() {
    }

    /**
     * 日期按 Calendar 的字段加减，如 field 为 5（Calendar.DATE）时按天
     */
    public static Date addDateTime(Date date, int field, int amount) {
        // Calendar.getInstance uses the default time zone and locale, so the same Date can land on
        // a different day boundary on another server.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * 当天 00:00:00.000
     */
    public static Date getDayStartTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 当天 23:59:59.999
     */
    public static Date getDayEndTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDayStartTime(date));
        // Moving to the next day's start and stepping back 1 ms gives the last millisecond of the
        // day, which also works on a day that is not 24 hours long.
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getNowTimeStr() {
        // A new SimpleDateFormat is created on each call, and the time comes from
        // TimeServiceHelper.now() rather than the local clock.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TimeServiceHelper.now());
    }

    /**
     * 把 [startDate, endDate] 按 days 天分段，每段为 {段开始, 段结束}，两端都包含、段与段不重叠；
     * 最后一段止于 endDate。开始晚于结束时没有分段。
     */
    public static List<Object[]> getDateSpitFilters(Date startDate, Date endDate, int days) {
        // Worked example with start Jan 1 00:00, end Feb 15 and days 30: the first slice is Jan 1
        // to Jan 30 23:59:59.999, the second is Jan 31 to Feb 15 (capped at the end), and the next
        // start, Mar 2, stops the loop.
        List<Object[]> ranges = new ArrayList<>(16);
        if (startDate == null || endDate == null || startDate.after(endDate)) {
            return ranges;
        }
        // This branch is needed because with days 0 nextStart would equal curStart and the loop
        // would never end.
        if (days <= 0) {
            ranges.add(new Object[]{startDate, endDate});
            return ranges;
        }
        Date curStart = startDate;
        while (!curStart.after(endDate)) {
            Date nextStart = addDateTime(curStart, Calendar.DATE, days);
            // Stopping 1 ms before the next start lets both bounds be inclusive without two slices
            // sharing an instant.
            Date curEnd = new Date(nextStart.getTime() - 1);
            if (curEnd.after(endDate)) {
                curEnd = endDate;
            }
            ranges.add(new Object[]{curStart, curEnd});
            curStart = nextStart;
        }
        return ranges;
    }

    /**
     * 把 [startDate, endDate] 分段，每段一个 field 的过滤条件（field >= 段开始 and field <= 段结束）。
     * 只有一端时只按这一端过滤，两端都没有时不分段。
     */
    public static List<QFilter> getDateSplitFilters(Date startDate, Date endDate, String field) {
        // A start later than the end gives an empty list, because getDateSpitFilters returns no
        // slices in that case.
        List<QFilter> filters = new ArrayList<>(16);
        if (startDate == null || endDate == null) {
            if (startDate != null) {
                filters.add(new QFilter(field, ">=", startDate));
            } else if (endDate != null) {
                filters.add(new QFilter(field, "<=", endDate));
            }
            return filters;
        }
        // Each slice becomes one filter, so a 46-day range gives two filters with the 30-day
        // split.
        for (Object[] range : getDateSpitFilters(startDate, endDate, SPLIT_FILTER_DAYS)) {
            QFilter filter = new QFilter(field, ">=", range[0]);
            filter.and(field, "<=", range[1]);
            filters.add(filter);
        }
        return filters;
    }
}
