/*
 * Writes the outcome of an in-time cost run back to the entry and head tables of the bill type
 * named by the shared context, as SQL updates on the "cal" route. updateEntryStatus handles
 * entries: entries from positive operations get audit status and entries from reversals get save
 * status, both with success calc status, and failed entries get a literal code in both columns.
 * Entries and bills listed in the context's no-calc map are dropped before any update.
 * updateHeadStatus then does the same for head rows by bill id, and afterwards sets the error calc
 * status on bills in the over-times map. For the cost record entity, entry updates run inside a
 * sharding hint on fid.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.enums.BillStatusEnum;
import kd.fi.cal.common.enums.CalStatusEnum;

public class CalInTimeBillStatusManager {

    /**
     * Shared with the run's other steps; every id set and map read here comes from it, so it must
     * be filled before either update method is called.
     */
    private final CalInTimeContext calInTimeContext;

    public CalInTimeBillStatusManager(CalInTimeContext calInTimeContext) {
        this.calInTimeContext = calInTimeContext;
    }

    /**
     * 更新即时成本核算结果单据状态
     *
     */
    public void updateEntryStatus() {
        //更新即时处理成功数据的单据状态---审核
        Map<Long, Set<Long>> posIdEidsMap = calInTimeContext.getPosIdEidsMap();
        // Keys are used as fid values and the entry-id sets as fentryid values in the update.
        Set<Long> posIds = posIdEidsMap.keySet();
        Set<Long> posEntryIds = new HashSet<>(16);
        for (Set<Long> eIds : posIdEidsMap.values()) {
            posEntryIds.addAll(eIds);
        }
        // Only entries are filtered here; a bill id stays in the fid list, but the fentryid
        // condition alone keeps the skipped rows unchanged.
        posEntryIds.removeAll(calInTimeContext.getNoCalEidBillIdMap().keySet());
        // When no entry remains, no SQL is built, so an empty IN list is never sent.
        if (posEntryIds.size() > 0) {
            String posEntryTName = getEntryTName(calInTimeContext.getCurEntity());
            SqlBuilder posSqlSB = getUpdateEntryStatusSqlSB(posIds, posEntryIds, posEntryTName,
                    BillStatusEnum.AUDIT.getValue(), CalStatusEnum.SUCESS.getValue());
            //核算结果按fid分片路由
            if ("cal_costrecord".equals(calInTimeContext.getCurEntity())) {
                // The hint routes the statement by the bill fid set; try-with-resources closes it
                // even if execute throws, so the hint does not stay on the thread.
                try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                        new ShardingHintContext.ShardingHintCondition("fid",
                                FilterType.in_range, posIds))) {
                    //注意，手动路由使用对象也需要上下文关闭 否则有线程上下文泄露
                    ctx.set();
                    DB.execute(new DBRoute("cal"), posSqlSB);
                }
            } else {
                DB.execute(new DBRoute("cal"), posSqlSB);
            }
        }

        //更新暂存数据状态
        Map<Long, Set<Long>> idEidsMap = calInTimeContext.getRevIdEidsMap();
        Set<Long> ids = new HashSet<>(idEidsMap.keySet());
        Set<Long> entryIds = new HashSet<>(16);
        for (Set<Long> eIds : idEidsMap.values()) {
            entryIds.addAll(eIds);
        }
        entryIds.removeAll(calInTimeContext.getNoCalEidBillIdMap().keySet());
        if (entryIds.size() > 0) {
            String entryTName = getEntryTName(calInTimeContext.getCurEntity());
            SqlBuilder sqlSB = getUpdateEntryStatusSqlSB(ids, entryIds, entryTName,
                    BillStatusEnum.SAVE.getValue(), CalStatusEnum.SUCESS.getValue());
            if ("cal_costrecord".equals(calInTimeContext.getCurEntity())) {
                try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                        new ShardingHintContext.ShardingHintCondition("fid",
                                FilterType.in_range, ids))) {
                    //注意，手动路由使用对象也需要上下文关闭 否则有线程上下文泄露
                    ctx.set();
                    DB.execute(new DBRoute("cal"), sqlSB);
                }
            } else {
                DB.execute(new DBRoute("cal"), sqlSB);
            }
        }
        /* 更新计算失败单据状态*/
        Map<Long, Long> errorEidBillIdMap = calInTimeContext.getErrorEidBillIdMap();
        // Failed entries are not filtered by the no-calc map.
        if (errorEidBillIdMap.size() > 0) {
            String entryTName = getEntryTName(calInTimeContext.getCurEntity());
            // Collected as a set, so several failed entries of one bill give one fid in the IN
            // list.
            Set<Long> errorIds = new HashSet<>(errorEidBillIdMap.values());
            Set<Long> errorEids = errorEidBillIdMap.keySet();
            SqlBuilder sqlSB = getUpdateEntryStatusSqlSB(errorIds, errorEids, entryTName,
                    "B", "B");
            // Unlike the two blocks above, this block opens the cost record sharding hint whatever
            // the current entity is.
            try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                    new ShardingHintContext.ShardingHintCondition("fid",
                            FilterType.in_range, errorIds))) {
                //注意，手动路由使用对象也需要上下文关闭 否则有线程上下文泄露
                ctx.set();
                DB.execute(new DBRoute("cal"), sqlSB);
            }
        }
    }


    /*更新单据审核状态*/
    public void updateHeadStatus(Set<Long> posIds, Set<Long> revIds) {
        // Positive bills become audit and reversal bills save, both with success calc status; the
        // over-times update runs last, so a bill in both groups ends with the error calc status.
        String auditStatus = BillStatusEnum.AUDIT.getValue();
        updateHeadStatus(calInTimeContext.getCurEntity(), posIds, auditStatus, CalStatusEnum.SUCESS.getValue());
        String saveStatus = BillStatusEnum.SAVE.getValue();
        updateHeadStatus(calInTimeContext.getCurEntity(), revIds, saveStatus, CalStatusEnum.SUCESS.getValue());
        updateHeadCalStatus();
    }

    /*更新计算失败单据状态*/
    private void updateHeadCalStatus() {
        Map<Long, Long> overTimesEidBillIdMap = calInTimeContext.getOverTimesEidBillIdMap();
        // Returning on empty keeps an empty IN clause out of the SQL.
        if (overTimesEidBillIdMap.isEmpty()) {
            return;
        }
        // Values are bill ids and are not deduplicated, so a bill with several over-times entries
        // appears several times in the list.
        List<Long> idList = new ArrayList<>(overTimesEidBillIdMap.values());
        String headTName = getHeadTName(calInTimeContext.getCurEntity());
        String updateHeadStatusSql = "update %s set fcalstatus='%s' where ";
        updateHeadStatusSql = String.format(updateHeadStatusSql, headTName, CalStatusEnum.ERROR.getValue());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(updateHeadStatusSql);
        //按id升序排
        Collections.sort(idList);
        sqlBuilder.appendIn("fid", idList.toArray());
        DB.execute(new DBRoute("cal"), sqlBuilder);
    }

    /**
     * Any entity other than the three listed yields null.
     */
    private String getEntryTName(String entity) {
        String entryTName = null;
        if ("cal_initbill".equals(entity)) {
            //期初
            entryTName = "t_cal_initbillentry";
        } else if ("cal_costrecord".equals(entity)) {
            //核算结果
            entryTName = "t_cal_calcostrecordentry";
        } else if ("cal_costadjustbill".equals(entity)) {
            //成本调整单
            entryTName = "t_cal_costadjustbillentry";
        }
        return entryTName;
    }

    /**
     * Builds "update <table> set fentrystatus, fecalstatus where fid in (...) and fentryid in
     * (...)"; a row changes only when both its bill id and entry id are listed. Example: ids {10},
     * entryIds {101, 102} updates entries 101 and 102 of bill 10. Status values are formatted into
     * the text, ids go through appendIn.
     */
    private SqlBuilder getUpdateEntryStatusSqlSB(Set<Long> ids, Set<Long> entryIds, String entryTName, String billStatus, String calStatus) {
        SqlBuilder sqlSB = new SqlBuilder();
        String updateSql = "update %s set fentrystatus = '%s',fecalstatus='%s' where ";
        sqlSB.append(String.format(updateSql, entryTName, billStatus, calStatus));
        sqlSB.appendIn("fid", ids.toArray());
        sqlSB.append(" and ");
        sqlSB.appendIn("fentryid", entryIds.toArray());
        return sqlSB;
    }

    /*更新单据审核状态*/
    private void updateHeadStatus(String entity, Set<Long> ids, String billStatus, String calStatus) {
        List<Long> idList = new ArrayList<>(ids);
        // Bills that are values of the no-calc map are removed, so a bill holding any skipped
        // entry keeps its head status even if its other entries were processed.
        idList.removeAll(calInTimeContext.getNoCalEidBillIdMap().values());
        if (idList.isEmpty()) {
            return;
        }
        String headTName = getHeadTName(entity);
        String updateHeadStatusSql = "update %s set fbillstatus = '%s',fcalstatus='%s' where ";
        updateHeadStatusSql = String.format(updateHeadStatusSql, headTName, billStatus, calStatus);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(updateHeadStatusSql);
        //按id升序排
        Collections.sort(idList);
        sqlBuilder.appendIn("fid", idList.toArray());
        // Rows already holding the target calc status are skipped; the status goes in as a bound
        // parameter.
        sqlBuilder.append(" and fcalstatus <> ? ", new Object[]{calStatus});
        DB.execute(new DBRoute("cal"), sqlBuilder);

    }

    /**
     * Same three entities as the entry lookup, mapped to head tables; any other name yields null.
     */
    private String getHeadTName(String entity) {
        String headTName = null;
        if ("cal_initbill".equals(entity)) {
            //期初
            headTName = "t_cal_initbill";
        } else if ("cal_costrecord".equals(entity)) {
            //核算结果
            headTName = "t_cal_calcostrecord";
        } else if ("cal_costadjustbill".equals(entity)) {
            //成本调整单
            headTName = "t_cal_costadjustbill";
        }
        return headTName;
    }


}
