/*
 * Maintains the real-time costing buffer pool (entity cal_bufferpool, table t_cal_bufferpool),
 * where each row is one bill entry, action name and status waiting to be costed. Read methods load
 * pending rows for a batch of materials, join them to their source bills and cost-record groups,
 * and sort them for processing. After a run, status updates, deletes and cancellation marks are
 * written back, and rows whose source bill entry no longer exists are purged. Shared state comes
 * from CalInTimeContext: the forward (pos) and reverse (rev) bill-to-entries maps, their
 * action-name lists, and the error, no-cal and over-times maps, some of which this class fills.
 * getFinishBill adds cancelled entries to the context's no-cal map, and updateBufferPoolSucess
 * leaves those entries out only if getFinishBill ran first.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CalBufferPoolEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.ArrayUtils;

/**
 * 实时核算-缓冲池
 */

public class CalInTimeBufferPoolManager {
    private static final Log logger = LogFactory.getLog(CalInTimeBufferPoolManager.class);

    /**
     * Grouping keys used in the final sort of getOrderBufferDs, placed after the date fields and
     * entityorder and before actionorder.
     */
    public static final String[] ORDER_FIELDS = new String[]{"groupid","grouptype","accounttype"};

    /**
     * Supplies the pos/rev bill-to-entry maps, action-name lists and error/no-cal maps; it is null
     * after the no-arg constructor, so updateBufferPoolSucess, clearBufferPool, getFinishBill and
     * deleteBufferDb need the other constructor.
     */
    private CalInTimeContext calInTimeContext;

    /**
     * When true, both getBufferDs variants read only rows whose caltimes is below the
     * CALINTIME_NOCALTIMES parameter; defaults to false and is changed only through
     * setFilterTimes.
     */
    private boolean filterTimes = false;

    public CalInTimeBufferPoolManager(CalInTimeContext calInTimeContext) {
        this.calInTimeContext = calInTimeContext;
    }

    /**
     * Enough for the methods that never read calInTimeContext, such as getOrderBufferDs,
     * clearNoBillData, getMatDs, markCancel, dispatchTask and the caltimes resets.
     */
    public CalInTimeBufferPoolManager(){}

    /**
     * 获取一批材料实时缓冲池的数据
     *
     * @param matIds
     * @param ids
     * @param entryIds
     * @return
     */
    public DataSet getBufferDs(Set<Long> matIds, Set<Long> ids, Set<Long> entryIds) {
        // A null matIds leaves this filter null, so no material restriction is added to the query.
        QFilter matIdFilters = null;
        if (matIds != null) {
            matIdFilters = new QFilter("material", "in", matIds);
        }
        QFilter idsFilter = new QFilter("billid", "in", ids);
        QFilter entryIdFilter = new QFilter("entryid", "in", entryIds);
        // Null unless filterTimes is set, in which case rows that have already failed the
        // configured number of times are skipped.
        QFilter timesFilter = getTimesFilter();

        String[] orderFields = getDateOrderFields();
        // Rows are returned in the order given by getDateOrderFields, so forward and reverse
        // actions of the same entry are read in booking and action time order.
        DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bufferpool", "material,billid,entryid,actionname,actiontime,ismaterialtrans,entity,isdeletebill,bookdate,issucess,bizbillid,bizbillentryid", new QFilter[]{idsFilter, entryIdFilter, matIdFilters,timesFilter}, null)
            .orderBy(orderFields);
        return billDs;
    }

    private QFilter getTimesFilter() {
        QFilter timesFilter = null;
        if(filterTimes) {
            // The limit is read from the parameter service on every call, so a parameter change
            // applies to the next query.
            Integer calInTimes = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALINTIME_NOCALTIMES);
            timesFilter = new QFilter("caltimes", "<", calInTimes);
        }
        return timesFilter;
    }

    /**
     * The default sort is bookdate then actiontime; with INTIME_CAL_ORDER set to "B" only
     * actiontime is used, so a row booked on an earlier date but triggered later is processed
     * after earlier-triggered rows.
     */
    private String[] getDateOrderFields() {
        String[] orderFields = new String[]{"bookdate","actiontime"};
        String orderModel = CalDbParamServiceHelper.getString(CalDbParamConstant.INTIME_CAL_ORDER,null);
        if("B".equals(orderModel)){
            orderFields = new String[]{"actiontime"};
        }
        return orderFields;
    }

    /**
     * 业务数据计算成功，更新一批业务缓存池状态、次数
     */
    public void updateBufferPoolSucess() {
        // Collects every bill and entry id from both the pos and rev maps; for example pos
        // {10:{101,102}} and rev {11:{111}} give ids {10,11} and entries {101,102,111}.
        Set<Long> successIds = new HashSet<>(16);
        Set<Long> successEids = new HashSet<>(16);
        Map<Long, Set<Long>> posIdEidsMap = calInTimeContext.getPosIdEidsMap();
        successIds.addAll(posIdEidsMap.keySet());
        for(Set<Long> eIds : posIdEidsMap.values()) {
            successEids.addAll(eIds);
        }
        Map<Long, Set<Long>> revIdEidsMap = calInTimeContext.getRevIdEidsMap();
        successIds.addAll(revIdEidsMap.keySet());
        for(Set<Long> eIds : revIdEidsMap.values()) {
            successEids.addAll(eIds);
        }
        // Entries in the no-cal map are removed only from the entry set and not from the bill set;
        // because the update matches on both lists, removing entry 102 is enough to keep its row
        // out of the SUCESS update.
        successEids.removeAll(calInTimeContext.getNoCalEidBillIdMap().keySet());

        // 处理更新成功的数据
        updateBufferPoolSucess(successIds,successEids);

        // Error rows are handled after the success update, using the context's error map, which is
        // separate from the success sets built above.
        updateBufferPoolError();
    }

    /**
     * 业务数据计算失败，更新一批业务缓存池状态、次数
     *
     */
    private void updateBufferPoolError() {
        // The map runs from entry id to bill id; an empty map means nothing failed, and the update
        // is skipped.
        Map<Long, Long> errorEidBillIdMap = calInTimeContext.getErrorEidBillIdMap();
        // 处理更新错误的数据
        if(errorEidBillIdMap.size() > 0) {
            SqlBuilder errorSqlSB = new SqlBuilder();
            // Sets the row to ERROR, stamps the last calculation time and increments caltimes by
            // one, so repeated failures add up toward the CALINTIME_NOCALTIMES limit.
            errorSqlSB.append("update t_cal_bufferpool set fissucess = ?,flastcaltime = ?,fcaltimes=fcaltimes+1 where ", CalBufferPoolEnum.ERROR.getValue(), new Timestamp(TimeServiceHelper.now().getTime()));
            errorSqlSB.appendIn("fbillid", errorEidBillIdMap.values().toArray());
            // Only AUDIT and MATERIALWRITEOFF rows are marked and counted, so other actions of the
            // same entries, such as UNAUDIT, keep their status and count.
            errorSqlSB.append(" and factionname in ('AUDIT','MATERIALWRITEOFF') and ");
            errorSqlSB.appendIn("fentryid", errorEidBillIdMap.keySet().toArray());
            // Unlike the success update, this statement is not wrapped in TX.requiresNew, so it
            // runs in whatever transaction the caller has open.
            DB.execute(new DBRoute("cal"), errorSqlSB);

            // Run after the increment so that rows which have just reached the limit are included.
            setOverTimesEIdBillIdMap(errorEidBillIdMap);
        }
    }

    /**
     * Finds the failed entries whose caltimes is now at or above CALINTIME_NOCALTIMES and replaces
     * the context's over-times map with entry id to bill id; for example, with a limit of 3, a row
     * whose count has just gone from 2 to 3 is included.
     */
    private void setOverTimesEIdBillIdMap(Map<Long, Long> errorEidBillIdMap) {
        Map<Long, Long> overTimesEIdBillIdMap = new HashMap<>(16);
        QFilter billIdsFilter = new QFilter("billid","in",errorEidBillIdMap.values());
        QFilter eIdsFilter = new QFilter("entryid","in",errorEidBillIdMap.keySet());
        Integer calInTimes = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALINTIME_NOCALTIMES);
        QFilter timesFilter = new QFilter("caltimes",">=",calInTimes);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bufferpool", "entryid,billid", new QFilter[]{billIdsFilter, eIdsFilter, timesFilter}, null);
        for (Row row : dataSet) {
            overTimesEIdBillIdMap.put(row.getLong("entryid"), row.getLong("billId"));
        }
        calInTimeContext.setOverTimesEidBillIdMap(overTimesEIdBillIdMap);
    }

    /**
     * 将缓冲池数据从计算中更新为计算成功
     *
     * @param successIds
     * @param successEids
     */
    private void updateBufferPoolSucess(Set<Long> successIds, Set<Long> successEids) {
        // An empty entry set means every succeeded entry was on the no-cal list, or nothing ran,
        // so no SQL is built.
        if(successEids.isEmpty()) {
            return;
        }
        // The statement is built once, and the rollback listener below works on the same two sets,
        // so the undo touches exactly the rows the update set.
        SqlBuilder sqlSB = getCalBufferPoolUpdateSqlSB(successIds,successEids,CalBufferPoolEnum.SUCESS.getValue());
        // 外部事务回滚时，在新事务中将缓冲池数据恢复为计算中
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onRollbacked() {
                if(successIds.isEmpty()) {
                    return;
                }
                SqlBuilder backSqlSB = getCalBufferPoolUpdateSqlSB(successIds,successEids,CalBufferPoolEnum.CALING.getValue());
                try (TXHandle txHandle = TX.requiresNew()) {
                    DB.execute(new DBRoute("cal"), backSqlSB);
                }
            }
        });

        // TX.requiresNew commits the status change independently of the caller's transaction; the
        // rollback listener above covers the case where the caller's work is undone.
        try (TXHandle txHandle = TX.requiresNew()) {
            if (successIds.size() > 0) {
                DB.execute(new DBRoute("cal"), sqlSB);
            }
        }
    }

    /**
     * Deletes processed rows of the context's current entity: pos bills and entries are deleted
     * with the pos action names, then rev ones with the rev action names, so each side removes
     * only its own action rows.
     */
    public void clearBufferPool(){
        // 清理缓冲池数据
        Map<Long, Set<Long>> posIdEidsMap = calInTimeContext.getPosIdEidsMap();
        Set<Long> posIds = posIdEidsMap.keySet();
        Set<Long> posEntryIds = new HashSet<>(16);
        for(Set<Long> eIds : posIdEidsMap.values()) {
            posEntryIds.addAll(eIds);
        }
        deleteBufferDb(calInTimeContext.getCurEntity(),posIds,posEntryIds,true);

        Map<Long, Set<Long>> idEidsMap = calInTimeContext.getRevIdEidsMap();
        Set<Long> ids = idEidsMap.keySet();
        Set<Long> entryIds = new HashSet<>(16);
        for(Set<Long> eIds : idEidsMap.values()) {
            entryIds.addAll(eIds);
        }
        deleteBufferDb(calInTimeContext.getCurEntity(),ids,entryIds,false);
    }

    /**
     * 已完成的业务单据中，过滤掉未完成的单据
     * @param isPos
     * @return
     */
    public Set<Long> getFinishBill(boolean isPos) {
        Set<Long> finishBillIds = new HashSet<>(16);
        Map<Long, Set<Long>> entityIdEidsMap = calInTimeContext.getPosIdEidsMap();
        List<String> actionNames = calInTimeContext.getPosOps();
        if(!isPos) {
            entityIdEidsMap = calInTimeContext.getRevIdEidsMap();
            actionNames = calInTimeContext.getRevOps();
        }
        if(entityIdEidsMap.isEmpty()) {
            return finishBillIds;
        }
        // The result starts with only the map's own bills; related bills found below widen the
        // buffer query but are never added to the result.
        finishBillIds.addAll(entityIdEidsMap.keySet());
        Set<Long> billIds = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        billIds.addAll(entityIdEidsMap.keySet());
        for(Set<Long> eIds : entityIdEidsMap.values()) {
            entryIds.addAll(eIds);
        }
        Map<Long, Set<Long>> bizBillIdIdsMap = new HashMap<>(16);
        Map<Long, Long> idBizBillIdMap = new HashMap<>(16);
        String sels = "id as billid,bizbillid,entry.id as entryid";
        QFilter idsF = new QFilter("id", "in", billIds);
        QFilter eIdsF = new QFilter("entry.id", "in", entryIds);
        DataSet curCostRecords = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_costrecord", sels, new QFilter[]{idsF,eIdsF}, null);
        Set<Long> bizBillIds = new HashSet<>(16);
        for (Row row : curCostRecords) {
            Long bizBillId = row.getLong("bizbillid");
            bizBillIds.add(bizBillId);
        }

        QFilter bizBillIdsF = new QFilter("bizbillid", "in", bizBillIds);
        // Finds every cost record sharing a bizbillid, for example bills 10 and 12 both pointing
        // to business bill 500, so their buffer rows are checked together.
        DataSet relationCostRecords = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_costrecord", sels, new QFilter[]{bizBillIdsF}, null);
        for(Row row : relationCostRecords) {
            billIds.add(row.getLong("billid"));
            Long bizBillId = row.getLong("bizbillid");
            Long billId = row.getLong("billid");
            Set<Long> curBillIds = bizBillIdIdsMap.computeIfAbsent(bizBillId, k -> new HashSet<>(16));
            curBillIds.add(billId);
            idBizBillIdMap.put(billId,bizBillId);
        }

        QFilter billIdF = new QFilter("billid", "in", billIds);
        // SUCESS rows are the only status left out, so any other listed state counts as not
        // finished.
        QFilter notSucessF = new QFilter("issucess", "in", new String[]{CalBufferPoolEnum.ERROR.getValue(),CalBufferPoolEnum.CALING.getValue(),CalBufferPoolEnum.CANCEL.getValue()});
        QFilter actionNameF = new QFilter("actionname", "in", actionNames);
        DataSet notSucessDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_bufferpool", "entity,billid,actionname,entryid,issucess", new QFilter[]{billIdF,notSucessF, actionNameF}, null);
        for(Row row: notSucessDs) {
            Long billId = row.getLong("billid");
            Long eId = row.getLong("entryid");
            // A cancelled entry does not block its bill; recording it lets updateBufferPoolSucess
            // leave that entry's row out of the SUCESS update.
            if(CalBufferPoolEnum.CANCEL.getValue().equals(row.getString("issucess"))) {
                calInTimeContext.getNoCalEidBillIdMap().put(eId,billId);
                continue;
            }
            // If bill 12 still has a CALING AUDIT row and shares business bill 500 with bill 10,
            // both 10 and 12 are removed from the result.
            Long bizBillId = idBizBillIdMap.get(billId);
            if(bizBillId != null) {
                Set<Long> curBillIds = bizBillIdIdsMap.get(bizBillId);
                if(curBillIds != null) {
                    for(Long curBillId : curBillIds) {
                        finishBillIds.remove(curBillId);
                    }
                }
            }
            // The bill itself is removed even when it has no bizbillid mapping.
            finishBillIds.remove(billId);
        }
        return finishBillIds;

    }

    /**
     * 获取将缓冲池数据更新为指定计算状态的 sql对象
     * @param successIds
     * @param successEids
     * @param isSucess 计算状态
     * @return
     */
    private SqlBuilder getCalBufferPoolUpdateSqlSB(Set<Long> successIds,Set<Long> successEids,String isSucess) {
        // Both IN lists are combined with AND, so a row matches when its bill id is in one set and
        // its entry id is in the other, without checking that the two belong to each other.
        SqlBuilder sqlSB = new SqlBuilder();
        sqlSB.append("update t_cal_bufferpool set fissucess = ? where ", isSucess);
        sqlSB.appendIn("fbillid", successIds.toArray());
        sqlSB.append(" and ");
        sqlSB.appendIn("fentryid", successEids.toArray());
        return sqlSB;
    }

    // 删除缓冲池数据
    private void deleteBufferDb(String entity, Set<Long> ids,Set<Long> entryIds,boolean isPos) {
        // With no entry ids there is nothing to delete, and the IN filters are never built.
        if(entryIds.isEmpty()) {
            return;
        }
        List<String> entitys = new ArrayList<>(16);
        entitys.add(entity);
        // 处理关联数据
        if("cal_costrecord".equals(entity)) {
            entitys.add("cal_costrecord_subentity");
        } else if("cal_costadjustbill".equals(entity)) {
            entitys.add("cal_costadjust_subentity");
        }
        QFilter clearFilter = new QFilter("billid", "in", ids);
        clearFilter.and(new QFilter("entryid", "in", entryIds));
        clearFilter.and(new QFilter("entity", "in", entitys));
        // The action-name filter limits the delete to the side that was processed; for example,
        // clearing pos rows leaves UNAUDIT rows of the same entries in place when UNAUDIT is only
        // in the rev list.
        List<String> actionNames = calInTimeContext.getPosOps();
        if(!isPos) {
            actionNames = calInTimeContext.getRevOps();
        }
        clearFilter.and(new QFilter("actionname", "in", actionNames));
        // Deletes through the entity service by filter rather than by raw SQL on t_cal_bufferpool.
        DeleteServiceHelper.delete("cal_bufferpool", clearFilter.toArray());
    }

    /**
     * 获取一批材料实时缓冲池的数据，然后根据对应的业务单(id、grouptype、accounttype)排序，业务单(id、grouptype、accounttype)排序能保证同一业务单、同一分组、
     * 同一核算维度的业务单据、新账、旧账临近计算，按照实时触发顺序计算会发生有的业务单据的新账一直在排队等待实时触发的情况
     * @param matIds
     * @return
     */
    public DataSet getOrderBufferDs(Set<Long> matIds) {
        // Loads the material's rows sorted by actiontime and then re-sorts them in
        // getOrderBufferDs after joining bill and group data.
        DataSet bufferDs = getBufferDs(matIds);
        bufferDs = getOrderBufferDs(bufferDs);
        return bufferDs;
    }

    /**
     * 获取一批材料实时缓冲池的数据
     * @param matIds
     * @return
     */
    private DataSet getBufferDs(Set<Long> matIds) {
        QFilter matIdFilters = null;
        if (matIds != null) {
            matIdFilters = new QFilter("material", "in", matIds);
        }
        QFilter timesFilter = getTimesFilter();
        // Computes entityorder as 0 for cal_initbill, 1 for both cost record entities and 2 for
        // everything else, so initial bills sort ahead of cost records, which sort ahead of other
        // bills.
        String entityorder = "case when entity = 'cal_initbill' then 0 when entity = 'cal_costrecord_subentity' then 1 when entity = 'cal_costrecord' then 1 else 2 end as entityorder";
        // actionorder is 1 for UNAUDIT and 0 for every other action, so forward actions come
        // before reversals when all earlier sort keys are equal.
        String actionorder = "case when actionname = 'UNAUDIT' then 1 else 0 end as actionorder";
        // Unlike the other getBufferDs, this one also selects the buffer row id as bufferid, which
        // clearNoBillData uses to delete rows, and caltimes.
        String selects = "id as bufferid,material,entity,billid,entryid,actionname,actiontime,ismaterialtrans,bookdate," + entityorder + "," + actionorder +",issucess,bizbillid,caltimes";
        RowMeta rowMeta = ORM.create().createRowMeta("cal_bufferpool",selects);
        rowMeta.getField("entityorder").setDataType(DataType.IntegerType);
        rowMeta.getField("actionorder").setDataType(DataType.IntegerType);
        DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bufferpool",
                selects, new QFilter[]{matIdFilters, timesFilter}, null)
                .orderBy(new String[]{"actiontime"});
        return billDs;
    }

    /**
     * 根据对应的业务单(id、grouptype、accounttype)排序，业务单(id、grouptype、accounttype)排序能保证同一业务、
     * 同一分组、同一核算维度的业务单据、新账、旧账临近计算，按照实时触发顺序计算会发生有的业务单据的新账一直在排队等待实时触发的情况
     * @param bufferDs
     * @return
     */
    private DataSet getOrderBufferDs(DataSet bufferDs) {
        // Builds the entity to bill to entries map from a copy so that bufferDs itself can still
        // be joined below.
        Map<String, Map<Long, Set<Long>>> entityIdEidsMap = getEntityIdEidsMap(bufferDs.copy());

        // 获取出入库成本记录对应的分组信息
        Map<Long, Set<Long>> idEidsMap = entityIdEidsMap.get("cal_costrecord_subentity");
        if(idEidsMap == null) {
            idEidsMap = entityIdEidsMap.get("cal_costrecord");
        }
        // Without cost-record ids this returns an empty dataset with groupid and grouptype
        // columns, so the left join below still finds those fields.
        DataSet costRecordDs = getCostRecordGroupDs(idEidsMap);

        // 获取各个业务单的分组类型(生产账簿 终盘、发料、补料、盘点)、核算维度(是否有自制、委外、个别业务)
        DataSet billDs = getBillDs(entityIdEidsMap);
        // The left join keeps bills that have no group, such as initial bills or adjustment bills;
        // their groupid and grouptype stay null.
        billDs = billDs.leftJoin(costRecordDs).on("billid","billid").on("entryid","entryid")
                .select(billDs.getRowMeta().getFieldNames(),new String[]{"groupid","grouptype"}).finish();

        // 关联业务单
        bufferDs = bufferDs.join(billDs).on("entity","entity").on("billid","billid").on("entryid","entryid")
                .select(bufferDs.getRowMeta().getFieldNames(),new String[]{"accounttype","billno","groupid","grouptype"})
                .finish()
                .orderBy(ArrayUtils.concatAll(getDateOrderFields(),new String[][]{new String[]{"entityorder"},ORDER_FIELDS,new String[]{"actionorder"}}));

        return bufferDs;
    }

    /**
     * 获取出入库成本记录关联分组信息
     * @param idEidsMap
     * @return
     */
    private DataSet getCostRecordGroupDs(Map<Long, Set<Long>> idEidsMap) {
        // Reads the cost records' calbillid/calentryid keys and attaches groupid and grouptype.
        // The group source depends on the account group model: the business-group builder, or
        // getGroupDS for the other models.
        DataSet costRecordDs = null;
        String costRecordSels = "id as billid,entry.id as entryid,calbillid,entry.calentryid as calentryid,bizentityobject,bizbillid";
        if(idEidsMap != null && idEidsMap.size() > 0) {
            Set<Long> ids = idEidsMap.keySet();
            Set<Long> entryIds = new HashSet<>(16);
            for(Set<Long> eIds : idEidsMap.values()) {
                entryIds.addAll(eIds);
            }
            QFilter idsFilter = new QFilter("id", "in", ids);
            QFilter eIdsFilter = new QFilter("entry.id", "in", entryIds);
            costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", costRecordSels,
                    new QFilter[]{idsFilter, eIdsFilter}, null);

            Set<Long> calBillIds = new HashSet<>(16);
            Set<Long> calBillEntryIds = new HashSet<>(16);
            Map<String, Set<Long>> formId2BizbillidMap = new HashMap<>(4);
            // Iterates a copy so that costRecordDs can still be joined afterwards.
            for(Row row : costRecordDs.copy()) {
                calBillIds.add(row.getLong("calbillid"));
                calBillEntryIds.add(row.getLong("calentryid"));
                String formid = row.getString("bizentityobject");
                Long bizbillid = row.getLong("bizbillid");
                // Business bill ids are grouped by their form id (bizentityobject), which is the
                // shape the business-group builder takes.
                Set<Long> bizbillids = formId2BizbillidMap.computeIfAbsent(formid,k -> new HashSet<>(16));
                bizbillids.add(bizbillid);
            }

            if(AcctGroupModelHelper.isBizGroupModel()) {
                DataSet billGroupDs = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(formId2BizbillidMap);
                // Group records are matched on calbillid and calentryid, renaming id and type to
                // groupid and grouptype; distinct then drops identical rows that the join repeats.
                costRecordDs = costRecordDs.leftJoin(billGroupDs).on("calbillid","calbillid")
                        .on("calentryid","calentryid")
                        .select(new String[]{"billid","entryid","calbillid","calentryid"},new String[]{"id as groupid","type as grouptype"})
                        .finish();
                costRecordDs = costRecordDs.distinct();
            } else {
                costRecordDs = getGroupDS(costRecordDs, calBillIds, calBillEntryIds);
            }

        } else {
            // The empty fallback dataset declares groupid as long and grouptype as string, so it
            // can be joined like a real result.
            costRecordSels = costRecordSels + ",0L as groupid,'' grouptype";
            RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord",costRecordSels);
            rowMeta.getField("groupid").setDataType(DataType.LongType);
            rowMeta.getField("grouptype").setDataType(DataType.StringType);
            costRecordDs = Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16),rowMeta);
        }
        return costRecordDs;
    }

    /**
     * The new group model reads cal_account_grouprecord keyed by calbillid/calentryid, and the old
     * one reads cal_groupbillrecord keyed by billid/billentryid, both under entryentity. In the
     * old model, for example, the select becomes "id as groupid,entryentity.billid as
     * calbillid,entryentity.billentryid as calentryid,entryentity.type as grouptype".
     */
    private DataSet getGroupDS(DataSet costRecordDs, Set<Long> calBillIds, Set<Long> calBillEntryIds) {
        boolean isNewGModel = AcctGroupModelHelper.isNewGroupModel();
        String groupRecKey = isNewGModel ? "cal_account_grouprecord" : "cal_groupbillrecord";
        String calBillIdKey = isNewGModel ? "calbillid" : "billid";
        calBillIdKey = "entryentity." + calBillIdKey;
        String calEntryIdKey = isNewGModel ? "calentryid" : "billentryid";
        calEntryIdKey = "entryentity." + calEntryIdKey;
        QFilter bizBillIdsF = new QFilter(calBillIdKey, "in", calBillIds);
        QFilter bizBillEntryIdsF = new QFilter(calEntryIdKey, "in", calBillEntryIds);
        StringBuilder groupSelSB = new StringBuilder();
        groupSelSB.append("id as groupid,");
        groupSelSB.append(calBillIdKey);
        groupSelSB.append(" as calbillid,");
        groupSelSB.append(calEntryIdKey);
        groupSelSB.append(" as calentryid,");
        groupSelSB.append("entryentity.type as grouptype");
        DataSet billGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), groupRecKey,
            groupSelSB.toString(), new QFilter[] {bizBillIdsF,bizBillEntryIdsF}, null);
        // Left join, so cost records with no group record keep null groupid and grouptype.
        costRecordDs = costRecordDs.leftJoin(billGroupDs).on("calbillid","calbillid")
                .on("calentryid","calentryid")
                .select(new String[]{"billid","entryid","calbillid","calentryid"},new String[]{"groupid","grouptype"})
                .finish();
        return costRecordDs;
    }

    /**
     * 获取不同单据类型对应的id、entryid集合，key为业务单据类型
     * @param bufferDs
     * @return
     */
    public Map<String, Map<Long, Set<Long>>> getEntityIdEidsMap(DataSet bufferDs) {
        // Groups the rows as entity, then bill id, then the set of entry ids; rows
        // (cal_costrecord,10,101) and (cal_costrecord,10,102) give
        // {cal_costrecord:{10:{101,102}}}. Iterating consumes the dataset passed in, which is why
        // the callers pass copies.
        Map<String, Map<Long, Set<Long>>> entityIdEidsMap = new HashMap<>(16);
        for(Row row : bufferDs) {
            String entity = row.getString("entity");
            Map<Long, Set<Long>> idEidsMap = entityIdEidsMap.computeIfAbsent(entity, k -> new HashMap<>(16));
            Set<Long> eIds = idEidsMap.computeIfAbsent(row.getLong("billid"),k -> new HashSet<>(16));
            eIds.add(row.getLong("entryid"));
        }
        return entityIdEidsMap;
    }

    /**
     * 获取业务单据的分录id、业务单id、分录核算维度、分录核算对象、分录业务类型
     * @param entityIdEidsMap
     * @return
     */
    public DataSet getBillDs(Map<String, Map<Long, Set<Long>>> entityIdEidsMap) {
        // %1$s is the entry name and %2$s the entity written as a literal column; for cal_initbill
        // this gives "billno,id as billid,entryentity.id as entryid,entryentity.accounttype as
        // accounttype,entryentity.costdomainkey as domainid,'cal_initbill' as entity,costaccount".
        String format = "billno,id as billid,%1$s.id as entryid,%1$s.accounttype as accounttype,%1$s.costdomainkey as domainid,'%2$s' as entity,costaccount";
        DataSet billDs;
        // With no entities an empty dataset with the cal_costrecord layout is returned, so callers
        // can still join on entity, billid and entryid.
        if(entityIdEidsMap.isEmpty()) {
            String entity = "cal_costrecord";
            String entryName = getEntryName(entity);
            RowMeta rowMeta = ORM.create().createRowMeta(entity, String.format(format,entryName,entity));
            rowMeta.getField("entity").setDataType(DataType.StringType);
            billDs = Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16), rowMeta);
            return billDs;
        }

        // One ORM input per entity, filtered by its bill ids and entry ids; all of them share the
        // same column list, so Algo can combine them into one dataset.
        List<OrmInput> inputs = new ArrayList<>(16);
        for(Map.Entry<String, Map<Long, Set<Long>>> entityIdEidsEnt : entityIdEidsMap.entrySet()) {
            String entity = entityIdEidsEnt.getKey();
            String entryName = getEntryName(entity);
            Map<Long, Set<Long>> idEidsMap = entityIdEidsEnt.getValue();
            Set<Long> entryIds = new HashSet<>(16);
            for(Set<Long> eIds : idEidsMap.values()) {
                entryIds.addAll(eIds);
            }
            QFilter idFilter = new QFilter("id", "in",idEidsMap.keySet());
            QFilter eIdFilter = new QFilter(entryName+".id", "in",entryIds);
            String sels = String.format(format,entryName,entity);
            RowMeta rowMeta = ORM.create().createRowMeta(entity, sels);
            // The literal entity column is typed as string so it can be joined against the buffer
            // pool's entity field.
            rowMeta.getField("entity").setDataType(DataType.StringType);
            OrmInput input = new OrmInput(this.getClass().getName(), entity, sels, new QFilter[]{idFilter,eIdFilter}, rowMeta);
            inputs.add(input);
        }
        Algo algo = Algo.create(this.getClass().getName());
        billDs = algo.createDataSet(inputs.toArray(new OrmInput[inputs.size()]));
        return billDs;
    }

    /**
     * Main entities and their sub-entities share one entry name; any entity not listed returns
     * null.
     */
    private String getEntryName(String entity) {
        String entryName = null;
        if("cal_initbill".equals(entity)) {
            entryName = "entryentity";
        } else if("cal_costrecord".equals(entity) || "cal_costrecord_subentity".equals(entity)) {
            entryName = "entry";
        } else if("cal_costadjustbill".equals(entity) || "cal_costadjust_subentity".equals(entity)) {
            entryName = "entryentity";
        }
        return entryName;
    }

    /**
     * 根据业务单据类型、业务单据id，关联查询业务单据，过滤出业务单据不存在的缓存池数据，然后删除
     * @param matIds null值表示不按物料过滤
     */
    public void clearNoBillData(Set<Long> matIds) {
        // Left-joins buffer rows to their bill entries by entity, billid and entryid; a null
        // billno marks a row whose bill entry was not found, and those rows are deleted by buffer
        // id.
        DataSet bufferDs = getBufferDs(matIds);
        Map<String, Map<Long, Set<Long>>> entityIdEidsMap = getEntityIdEidsMap(bufferDs.copy());
        DataSet billDs = getBillDs(entityIdEidsMap);
        if(billDs == null) {
            return;
        }
        bufferDs = bufferDs.leftJoin(billDs).on("entity","entity").on("billid","billid").on("entryid","entryid")
                .select(new String[]{"bufferid","billid"},new String[]{"accounttype","billno"})
                .finish();
        bufferDs = bufferDs.filter("billno is null");
        Set<Long> needDelBuffIds = new HashSet<>(16);
        Set<Long> needDelBillId = new HashSet<>(16);
        for(Row row : bufferDs) {
            needDelBuffIds.add(row.getLong("bufferid"));
            needDelBillId.add(row.getLong("billid"));
        }
        if(needDelBuffIds.size() > 0) {
            QFilter idsF = new QFilter("id", "in", needDelBuffIds);
            DeleteServiceHelper.delete("cal_bufferpool", idsF.toArray());
            // Logs only the affected bill ids, not the deleted buffer row ids.
            logger.info("自动清理缓冲池业务单据不存在单据id：{}",needDelBillId);
        }

    }

    /**
     * 异步清理业务单据不存在的缓冲池数据：首次执行或距上次执行超过指定小时数时执行，并记录本次执行时间
     *
     */
    public void clearAllNoBillDataAsync(int hours) {
        // The last run time is cached per account under the cal application cache, so each account
        // keeps its own interval.
        IAppCache cache = AppCache.get("cal");
        String lastClearTimeKey = CacheKeyUtil.getAcctId() + "lastclearallnobilldata";
        Long lastClearTime = (Long) cache.get(lastClearTimeKey,  Long.class);
        Long curTime = TimeServiceHelper.now().getTime();
        // The elapsed milliseconds are cut down to whole hours by integer division; with hours =
        // 24, a gap of 25 hours (90,000,000 ms) gives 25 and runs, while 23.9 hours gives 23 and
        // does not.
        boolean isTimeout = lastClearTime != null && ((curTime - lastClearTime) / 1000L / 60L / 60L) >= hours;
        // 第一次执行或距离上次超时
        if(lastClearTime == null || isTimeout) {
            // 异步执行：清理已经不存在的缓存池数据
            ThreadPools.executeOnceIncludeRequestContext(this.getClass().getName() + "clearAllNoBillData", () ->{
                logger.info("开始全量自动清理缓冲池业务单据不存在单据id");
                // The check time is stored when the task starts, before the purge, so a purge that
                // fails still delays the next attempt by the full interval.
                cache.put(lastClearTimeKey, curTime);
                // Passing null clears rows for every material.
                clearNoBillData(null);
                logger.info("结束全量自动清理缓冲池业务单据不存在单据id");
            });
        }
    }

    /**
     * 根据物料分组，获取物料下执行总数、是否有物料转储单
     *
     * @return
     */
    public DataSet[] getMatDs() {
        // Counts rows per material and takes the largest ismaterialtrans flag, so a material with
        // any transfer row reports 1.
        String sql = "select fmaterialid as material,count(1) as ecount,max(fismaterialtrans) as ismaterialtrans from t_cal_bufferpool group by fmaterialid";
        DataSet bufferDs = DB.queryDataSet(this.getClass().getName(), new DBRoute("cal"), sql);
        QFilter isMatTransF = new QFilter("ismaterialtrans", "=", "1");
        QFilter notMatTransF = new QFilter("ismaterialtrans", "=", "0");
        // 切分数据集，按照过滤规则将数据集切分成多个数据集
        DataSet[] dataSets = bufferDs.splitByFilter(new String[]{isMatTransF.toString(), notMatTransF.toString()}, false);
        return dataSets;
    }

    /**
     * 获取计算中缓存池数据的业务类型
     *
     * @return
     */
    public Map<String, Set<Long>> getCalIngActionNameBizBillIdsMap(Set<Long> bizBillIds) {
        // Maps each buffer action name to the business bill ids and workflow record ids tied to
        // the given business bills. It returns an empty map when no ids are given or the
        // ENTRY_SPLIT_INTIME_CAL parameter is off.
        Map<String, Set<Long>> actionNameBizBillIdsMap = new HashMap<>(16);
        Boolean isEntryIntimeCal = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL);
        // 入库业务是否开启实时核算:委外入库、生产入库
        if(bizBillIds.isEmpty() | !isEntryIntimeCal) {
            return actionNameBizBillIdsMap;
        }

        // Only workflow record entries whose bill type is one of the entities set for ominbiztype
        // are read.
        Set<String> omInBillEntitys = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
        // 获取委外、生产入库单对应的业务分录数据、工作流记录id
        String wfRecordSels = "id,entry.id as entryid,entry.billid as bizbillid,entry.billentryid bizbillentryid";
        QFilter bizBillIdsF = new QFilter("id", "in", bizBillIds);
        QFilter billTypeF = new QFilter("entry.billtype","in", omInBillEntitys);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"im_mdc_omwrfrecord", wfRecordSels, new QFilter[]{bizBillIdsF,billTypeF}, null);
        Map<Long,Long> bizBillEntryIdWfRecordIdMap = new HashMap<>(16);
        for(Row row : dataSet) {
            bizBillEntryIdWfRecordIdMap.put(row.getLong("bizbillentryid"),row.getLong("id"));
            // The caller's bizBillIds set is extended in place with the business bill ids found on
            // the workflow records.
            bizBillIds.add(row.getLong("bizbillid"));
        }

        // The second workflow record entity is read with the same columns and filters, and its
        // entries go into the same map.
        DataSet inOsDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"im_oswfrecord", wfRecordSels, new QFilter[]{bizBillIdsF,billTypeF}, null);
        for(Row row : inOsDataSet) {
            bizBillEntryIdWfRecordIdMap.put(row.getLong("bizbillentryid"),row.getLong("id"));
            bizBillIds.add(row.getLong("bizbillid"));
        }

        Map<Long, Long> billIdBizBillIdMap = new HashMap<>(16);
        String sels = "id as billid,bizbillid,entry.id as entryid";
        QFilter bizBillIdF = new QFilter("bizbillid", "in", bizBillIds);
        DataSet curCostRecords = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_costrecord", sels, new QFilter[]{bizBillIdF}, null);
        Set<Long> billIds = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        for (Row row : curCostRecords) {
            Long billId = row.getLong("billid");
            billIds.add(billId);
            entryIds.add(row.getLong("entryid"));
            billIdBizBillIdMap.put(billId,row.getLong("bizbillid"));
        }

        // Reads the buffer rows of the cost records found above without a material filter; the
        // caltimes filter still applies when filterTimes is set.
        DataSet bufferDs = getBufferDs(null, billIds, entryIds);
        for(Row row : bufferDs) {
            // 获取业务单据类型、对应的业务单据id
            Set<Long> curBizBillIds = actionNameBizBillIdsMap.computeIfAbsent(row.getString("actionname"),k -> new HashSet<>(16));

            // 根据业务单id关联出入库单id
            Long bizBillId = billIdBizBillIdMap.get(row.getLong("billid"));
            if(bizBillId != null) {
                curBizBillIds.add(bizBillId);
            }

            // 根据业务分录id，关联工作流记录表id
            Long bizBillEntryid = row.getLong("bizbillentryid");
            Long wfId = bizBillEntryIdWfRecordIdMap.get(bizBillEntryid);
            if(wfId != null) {
                curBizBillIds.add(wfId);
            }
        }

        return actionNameBizBillIdsMap;
    }

    /**
     * 正向、反向操作数据均未计算的分录标记为作废，并重置计算次数
     *
     * @param bufferDycs
     * @return 作废分录id与单据id的对应关系
     */
    public Map<Long, Long> markCancel(List<DynamicObject> bufferDycs) {
        // Marks entries as CANCEL when they have both an unfinished forward row and an unfinished
        // UNAUDIT row. It does this in its own transaction, then resets their caltimes to 0 in
        // another, and returns the entry id to bill id map.
        Map<Long, Long> noCalEidBillIdMap = getCancelEids(bufferDycs);
        if (noCalEidBillIdMap.size() > 0) {
            Set<Long> ids = new HashSet<>(noCalEidBillIdMap.values());
            Set<Long> eIds = noCalEidBillIdMap.keySet();
            SqlBuilder sql = getCalBufferPoolUpdateSqlSB(ids,eIds,CalBufferPoolEnum.CANCEL.getValue());
            try (TXHandle h = TX.requiresNew()){
                DB.execute(new DBRoute("cal"), sql);
            }
            updateCalInTimes(ids, eIds);
        }
        return noCalEidBillIdMap;
    }

    /**
     * Resets the failure counter so that cancelled entries are no longer held back by the caltimes
     * filter.
     */
    private void updateCalInTimes(Set<Long> ids, Set<Long> eIds) {
        if(eIds.isEmpty()) {
            return;
        }
        try(TXHandle h = TX.requiresNew()) {
            SqlBuilder sqlSB = new SqlBuilder();
            sqlSB.append("update t_cal_bufferpool set fcaltimes = 0 where ");
            sqlSB.appendIn("fbillid", ids.toArray());
            sqlSB.append(" and ");
            sqlSB.appendIn("fentryid", eIds.toArray());
            DB.execute(new DBRoute("cal"),sqlSB);
        }
    }

    /**
     * Only cost-record rows that are neither SUCESS nor CANCEL count; for example, entry 7 with a
     * CALING AUDIT row and an ERROR UNAUDIT row is cancelled, while entry 8 with only an AUDIT row
     * is not.
     */
    private Map<Long, Long> getCancelEids(List<DynamicObject> bufferDycs) {
        Map<Long,Long> noCalEidBillIdMap = new HashMap<>(16);
        Set<Long> posEids = new HashSet<>(16);
        Set<Long> revEids = new HashSet<>(16);
        Map<Long,Long> eidBillIdMap = new HashMap<>(16);
        for(DynamicObject bufferDyc : bufferDycs) {
            String entity = bufferDyc.getString("entity");
            if(!"cal_costrecord".equals(entity) && !"cal_costrecord_subentity".equals(entity)) {
                continue;
            }
            String calSucess = bufferDyc.getString("issucess");
            if(CalBufferPoolEnum.SUCESS.getValue().equals(calSucess) || CalBufferPoolEnum.CANCEL.getValue().equals(calSucess)) {
                continue;
            }
            String actionName = bufferDyc.getString("actionname");
            long billId = bufferDyc.getLong("billid");
            long entryId = bufferDyc.getLong("entryid");
            // 区分反向操作与正向操作的分录
            if(ActionEnum.UN_AUDIT.getValue().equals(actionName)) {
                revEids.add(entryId);
            } else {
                posEids.add(entryId);
            }
            // Keyed by entry id alone, so if the same entry id came with two bill ids, the last
            // row read wins.
            eidBillIdMap.put(entryId,billId);
        }
        // 正向操作数据、反向操作数据均存在
        revEids.retainAll(posEids);
        for(Long revEid : revEids) {
            noCalEidBillIdMap.put(revEid,eidBillIdMap.get(revEid));
        }
        return noCalEidBillIdMap;
    }

    /**
     * 触发实时核算任务
     *
     * @param matIds
     * @return
     */
    public String dispatchTask(Set<Long> matIds) {
        // Sends a REALTIME scheduler job for the cal app that runs CalInTimeTask in the current
        // language, with the materials passed as one comma-joined string, and returns the task id
        // from JobClient.
        Map<String, Object> jobParams = new HashMap<>(16);
        jobParams.put("batch", "100");
        jobParams.put("percent", "100");
        String matIdStrs = StringUtils.join(matIds.toArray(), ",");
        jobParams.put("matIdStrs",matIdStrs);
        JobInfo job = new JobInfo();
        job.setId("2PZF9JRK1X/+");
        job.setTaskDefineId("2PZEY192UAF2");
        job.setJobType(JobType.REALTIME);
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.formplugin.setting.CalInTimeTask");
        job.setRunByLang(Lang.get());
        String taskid = JobClient.dispatch(job);
        return taskid;
    }

    /**
     * 重置物料对应缓冲池数据的计算次数
     *
     * @param matIds
     */
    public void clearCalInTimes(Set<Long> matIds) {
        // A null or empty set does nothing, so no IN clause is built without values.
        if(matIds == null || matIds.isEmpty()) {
            return;
        }
        // Resets caltimes for every row of the materials in its own transaction, whatever the
        // rows' status.
        try(TXHandle h = TX.requiresNew()){
            SqlBuilder sqlSB = new SqlBuilder();
            sqlSB.append("update t_cal_bufferpool set fcaltimes = 0 where ");
            sqlSB.appendIn("fmaterialid", matIds.toArray());
            DB.execute(new DBRoute("cal"),sqlSB);
        }
    }

    /**
     * Must be set before calling getBufferDs or getOrderBufferDs, because getTimesFilter reads it
     * on each query.
     */
    public void setFilterTimes(boolean filterTimes) {
        this.filterTimes = filterTimes;
    }

    /**
     * 是否存在库存反审核数据
     * @param matIds
     * @return
     */
    public boolean isExistRevData(Set<Long> matIds) {
        // Checks only for UNAUDIT rows of the given materials, whatever their status.
        QFilter matIdFilter = new QFilter("material","in",matIds);
        QFilter opFilter = new QFilter("actionname","=", ActionEnum.UN_AUDIT.getValue());
        boolean existRev = QueryServiceHelper.exists("cal_bufferpool",new QFilter[]{matIdFilter,opFilter});
        return existRev;
    }


}
