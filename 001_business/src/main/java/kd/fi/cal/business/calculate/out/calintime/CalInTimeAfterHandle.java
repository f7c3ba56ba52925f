/*
 * Runs after an in-time calculation and branches on the context's current entity. For cost records
 * with posted ids, a single SQL update stamps the current time as the cost update time. For cost
 * adjustment bills, it deletes the ones the context lists for deletion that are also among the
 * reversed ids.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 即时核算完成后的处理：核算完成的成本记录记下成本更新时间；
 * 反审核时要求删除的成本调整单（缓冲池 isdeletebill），反审核核算完成后删除。
 */
public class CalInTimeAfterHandle {

    private final CalInTimeContext calInTimeContext;

    public CalInTimeAfterHandle(CalInTimeContext calInTimeContext) {
        this.calInTimeContext = calInTimeContext;
    }

    public void afterCalInTime(Set<Long> posIds, Set<Long> revIds) {
        String curEntity = calInTimeContext.getCurEntity();
        if ("cal_costrecord".equals(curEntity) && !posIds.isEmpty()) {
            SqlBuilder sqlSB = new SqlBuilder();
            sqlSB.append("update t_cal_calcostrecord set fcostupdatetime = ? where ", new Timestamp(TimeServiceHelper.now().getTime()));
            sqlSB.appendIn("fid", posIds.toArray());
            DB.execute(new DBRoute("cal"), sqlSB);
        } else if ("cal_costadjustbill".equals(curEntity)) {
            // Copying keeps the context's own set unchanged while it is intersected with the
            // reversed ids.
            Set<Long> delIds = new HashSet<>(calInTimeContext.getNeedDelCostAdjustIds());
            delIds.retainAll(revIds);
            if (!delIds.isEmpty()) {
                DeleteServiceHelper.delete("cal_costadjustbill", new QFilter("id", "in", delIds).toArray());
            }
        }
    }
}
