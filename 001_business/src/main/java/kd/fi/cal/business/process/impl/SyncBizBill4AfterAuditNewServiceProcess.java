/*
 * Handles the follow-up work after business bills pass audit. It skips empty input and
 * opening-balance bills. It gathers the audited bill ids, leaving out any id the process context
 * lists as created through the buffer pool. It then queries the cost records generated from those
 * bills. Local sets built from that one query feed every later step in a fixed order: order price
 * difference adjustment bills, smart accounting tasks, status updates, the queue-state reset,
 * group timestamps, cost domain groups, the balance update, and finally the cost-record post-audit
 * invoker. Maps placed in the process context by earlier stages supply the adjustment-bill
 * grouping data.
 */
package kd.fi.cal.business.process.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.business.adjbill.OrderDiffAdjBillCreateHelper;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.billgroup.CostDomainGroupHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.CostRecordAuditInvoker;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DBUtil;
import kd.fi.cal.common.util.DateUtils;

/**
 * <p>业务单据审核后同步核算的后处理插件。<br>
 * <br>
 * 实现功能：<br>
 * （1）更新核算单、成本记录单的单据状态与处理状态<br>
 * （2）写成本余额表<br>
 * （3）生成订单价差成本调整单<br>
 * （4）生成智能核算任务<br>
 */
public class SyncBizBill4AfterAuditNewServiceProcess extends AbstractBizProcessor {

    private static final Log logger = LogFactory.getLog(SyncBizBill4AfterAuditNewServiceProcess.class);

    /**
     * Every step after the id collection works only on the ids that survive the filtering. If no
     * bill survives, the method returns before any query or update runs.
     */
    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        logger.info("SyncBizBill4AfterAuditServiceProcess-开始插件："+System.currentTimeMillis());
    	//期初核算单不走该流程
    	if (bizBills.length == 0 || "im_initbill".equals(bizBills[0].getDataEntityType().getName())) {
            return;
        }

        //获取缓冲池中成本记录生成的业务单据id
        @SuppressWarnings("unchecked")
        Set<Long> bufferPoolBizBills = (Set<Long>) calProcessContext.getCustomerParams("bufferPoolBizBills");
        // balSet holds cost record entry ids and balIdSet holds cost record header ids; both only
        // receive records that qualify for a balance update.
        Set<Long> balSet = new HashSet<Long>(bizBills.length);
        Set<Long> balIdSet = new HashSet<Long>(bizBills.length);
        Set<Long> costRecordSet = new HashSet<Long>(bizBills.length);
        Set<Long> idSet = new HashSet<Long>(bizBills.length);

        //核算单审核需要更新单据状态
        for (DynamicObject info : bizBills) {
            if (info == null) {//防止单据为空的情况
                continue;
            }

            // Bills whose cost records came from the buffer pool are left out of every later step.
            if (null != bufferPoolBizBills && bufferPoolBizBills.contains(info.getLong("id"))) {
                continue;
            }

            long id = info.getLong("id");

            idSet.add(id);
        }

        if (idSet.isEmpty()) {
            return;
        }
        QFilter qf = new QFilter("bizbillid", "in", idSet);

        logger.info("SyncBizBill4AfterAuditServiceProcess-开始获取不更新核算余额的业务类型id集合："+System.currentTimeMillis());
        // Cost records with a business type in this set still get their status updated but never
        // reach the balance update.
        Set<Long> bizTypeIdSet = CommonSettingHelper.getNotUpdBalBizType();
        Set<Long> calBillIds = new HashSet<>(16);
        Map<Long,Long> costRecIdBizBillIdMap = new HashMap<>(16);
        // The query returns one row per cost record entry, so a record with three entries yields
        // three rows; the sets deduplicate its header id and calc bill id, and the map entry is
        // rewritten with the same bizbill id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord", "id,isinitbill,entry.id,biztype,bizbillid,calbillid", qf.toArray(),
                null)) {
            for (Row row : dataSet) {
                long id = row.getLong("id");
                calBillIds.add(row.getLong("calbillid"));
                Long bizbillid = row.getLong("bizbillid");
                costRecordSet.add(id);

                long entryId = row.getLong("entry.id");
                boolean isInitBill = row.getBoolean("isinitbill");

                // For example, a non-opening record whose biztype is in the excluded set adds
                // neither its entry id nor its header id, so it is skipped by the balance update
                // and by the post-audit invoker.
                if (!isInitBill && !bizTypeIdSet.contains(row.getLong("biztype"))) {
                    balSet.add(entryId);
                    balIdSet.add(id);
                }
                costRecIdBizBillIdMap.put(id,bizbillid);

            }
        }

        // Full cost record objects are loaded because the adjustment bill helper works on entities
        // rather than on query rows.
        DynamicObject[] infos = BusinessDataServiceHelper.load(costRecordSet.toArray(),
                MetadataServiceHelper.getDataEntityType("cal_costrecord"));

        logger.info("SyncBizBill4AfterAuditServiceProcess-开始生成订单价差成本调整单："+System.currentTimeMillis());
        Map<Long,String> tgCalentryIdGroupIdMap = new HashMap<>(16);
        tgCalentryIdGroupIdMap = (Map)calProcessContext.getCustomerParams("tgCalentryIdGroupIdMap");
        logger.info("SyncBizBill4AfterAuditNewServiceProcess doProcessor tgCalentryIdGroupIdMap="+tgCalentryIdGroupIdMap);

        Map<String, String> groupIdSrcBillValueStrMap = new HashMap<>(16);
        groupIdSrcBillValueStrMap = (Map)calProcessContext.getCustomerParams("groupIdSrcBillValueStrMap");
        logger.info("SyncBizBill4AfterAuditNewServiceProcess doProcessor groupIdSrcBillValueStrMap="+groupIdSrcBillValueStrMap);

      //处理订单价差成本调整单
        OrderDiffAdjBillCreateHelper adjBillHelper = new OrderDiffAdjBillCreateHelper(true, infos);
        //返回需要更新队列状态的分录id
        Set<Long> needUpdateQueuetypeEntryids = adjBillHelper.createCostAdjustBill(tgCalentryIdGroupIdMap,groupIdSrcBillValueStrMap);
        logger.info("SyncBizBill4AfterAuditServiceProcess-结束生成订单价差成本调整单："+System.currentTimeMillis());
        //生成智能核算单
        logger.info("SyncBizBill4AfterAuditServiceProcess-开始生成智能核算单："+System.currentTimeMillis());
        // One smart accounting task is created per cost record collected above.
        createIepBusinesstask(costRecordSet);
        logger.info("SyncBizBill4AfterAuditServiceProcess-结束生成智能核算单："+System.currentTimeMillis());
        // 更新计算单的单据状态
        updateCalBillStatus(idSet);

        updateBillStatus(costRecordSet);

        //更新成本记录单分录的队列状态
        updateBillQueuetype(needUpdateQueuetypeEntryids);

        //更新分组记录时间
        handleGroupUpdateTime(idSet);

        // Under the business group model, groups are keyed by the first bill's entity name
        // together with all audited bill ids; under the new group model they are built from the
        // calc bill ids read from the cost records.
        if(AcctGroupModelHelper.isBizGroupModel()){
            //初始化业务组记录信息
            CostDomainGroupHelper costDomainGroupHelper = new CostDomainGroupHelper();
            Map<String, Set<Long>> bizTypeGroup = Collections.singletonMap(
                    bizBills[0].getDataEntityType().getName(),
                    idSet
            );
            costDomainGroupHelper.insertAndUpdateCostDomainGroupByBizBill(bizTypeGroup);
        }else if(AcctGroupModelHelper.isNewGroupModel()){
            CostDomainGroupHelper costDomainGroupHelper = new CostDomainGroupHelper();
            costDomainGroupHelper.insertAndUpdateCostDomainGroup(calBillIds);
        }

        //更新余额表
        try (TraceSpan ignored = Tracer.create("SyncBizBill4AfterAuditNewServiceProcess.updateCalBal", "updateCalBal")) {
            // The balance is touched only when at least one entry qualified; the configured
            // balance model decides between the operation-based update and the locked calculator
            // update.
            if (!balSet.isEmpty()) {
                boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                if (isNewBalance) {
                    updateNewBalance(balIdSet, params);
                } else {
                    updateBalance(balSet, balIdSet);
                }
            }
        }

        String entityNmae = bizBills[0].getDataEntityType().getName();
        //这两类单据不做成本记录审核后处理
        if(!"im_mdc_ominbill".equals(entityNmae) && !"im_ospurinbill".equals(entityNmae)){
            // 推进下一环节
            CostRecordAuditInvoker costRecordAuditInvoker = new CostRecordAuditInvoker();
            costRecordAuditInvoker.setCostRecIdBizBillIdMap(costRecIdBizBillIdMap);
            // Only cost records that qualified for the balance update are pushed on, while the id
            // map passed in covers every queried record.
            costRecordAuditInvoker.invoke(balIdSet);
        }
        logger.info("SyncBizBill4AfterAuditServiceProcess-结束更新余额表updateBalance："+System.currentTimeMillis());

        logger.info("SyncBizBill4AfterAuditServiceProcess-退出插件："+System.currentTimeMillis());
    }

    /**
     * 更新包含这些业务单据的分组记录的更新时间
     *
     * @param allBizBillId 业务单据Id
     */
    private void handleGroupUpdateTime(Set<Long> allBizBillId) {
        // An empty set would produce an empty IN list, so it returns first.
        if (allBizBillId.isEmpty()) {
            return;
        }

        StringBuilder sql = new StringBuilder();
        // The subquery selects every group record holding at least one entry for these business
        // bills, and all of them get the same current timestamp as the parameter.
        sql.append("update t_cal_groupbillrecord set fupdatetime = ? where fid in ( select fid from t_cal_grouprecordentry where fbizbillid in ");
        sql.append(DBUtil.getInStringFromSet2(allBizBillId));
        sql.append(")");

        DB.execute(CommonUtils.getCalDBRouteKey(), sql.toString(), new Object[]{TimeServiceHelper.now()});
    }

    /**
     * 新余额表更新余额
     * @param balIdSet 成本记录单id
     * @param params   提交融合核算时的参数
     */
    private void updateNewBalance(Set<Long> balIdSet, Map params) {
        //融合时提交生成的核算单来新增余额表记录
        if (params != null
                && params.get("type") != null
                && params.get("billStatus") != null
                && BalanceSourceEnum.DEAL_ABNORMAL_COST.getValue().equals(params.get("type").toString())) {


            // This branch runs only when params carries both a type equal to DEAL_ABNORMAL_COST
            // and a billStatus. Any other call, including a null params, writes the balance as
            // COSTRECORD_CREATE.
            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();

            balanceOpInvoker.setBillStatus(params.get("billStatus").toString());
            balanceOpInvoker.invokeCostRecordUpdateBalOp(balIdSet, BalanceSourceEnum.DEAL_ABNORMAL_COST);
        } else {
            //新增余额表
            new BalanceOpInvoker().invokeCostRecordUpdateBalOp(balIdSet, BalanceSourceEnum.COSTRECORD_CREATE);
        }
    }


    /**
     * 将未成功更新余额的核算单存入队列
     *
     * @param failBillMap 未成功的核算单
     */
    private void addQueue(Map<Long, DynamicObject> failBillMap) {
        if (failBillMap.size() == 0) {
            return;
        }

        Map param = new HashMap();
        param.put("retry", "1");
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                                               new Object[]{"AUDIT", param, failBillMap.values().toArray(new DynamicObject[0])});
        throw new KDBizException(ResManager.loadKDString("核算单同步未完成，请稍候！", "SyncBizBill4AfterAuditServiceProcess_1", "fi-cal-business", new Object[0]));
    }

    /**
     * 批量更新成本记录单表头及分录的单据状态和处理状态.
     *
     * @param costRecordIds 成本记录单Id集合
     */
    private void updateBillStatus(Set costRecordIds) {
        // The set is raw-typed and rendered straight into an IN list of ids.
        if (costRecordIds.size() < 1) {
            return;
        }
        ////更新成本记录单状态 ，更新处理状态
        String ids = DBUtil.getInStringFromSet2(costRecordIds);
        // Headers are set to bill status C and calc status A with the current time as a timestamp
        // literal. Entries are then set to status C in a separate statement using the same id
        // list.
        String updateSql = "update t_cal_calcostrecord set fbillstatus = 'C',fcalstatus='A',fcostupdatetime = {ts'"+DateUtils.getNowTimeStr()+"'} where fid in " + ids;
        DB.execute(CommonUtils.getCalDBRouteKey(), updateSql);
        //更新成本记录单分录状态
        String updateEntryStatusSql = "update t_cal_calcostrecordentry set fentrystatus = 'C' where fid in " + ids;
        DB.execute(CommonUtils.getCalDBRouteKey(), updateEntryStatusSql);
    }

    /**
     * 批量更新计算单表的单据状态.
     *
     * @param bizBillIds 业务单据Id
     */
    private void updateCalBillStatus(Set<Long> bizBillIds) {
        if (bizBillIds.size() < 1) {
            return;
        }
        String ids = DBUtil.getInStringFromSet2(bizBillIds);
        // The inbound and outbound calculation bill tables are both updated with the same business
        // bill ids, and rows that match in neither table are left unchanged.
        String inCalBillUpdateSql = "update t_cal_incalbill set fbillstatus = 'C' where fbizbillid in " + ids;
        DB.execute(CommonUtils.getCalDBRouteKey(), inCalBillUpdateSql);
        String outCalBillUpdateSql = "update t_cal_outcalbill set fbillstatus = 'C' where fbizbillid in " + ids;
        DB.execute(CommonUtils.getCalDBRouteKey(), outCalBillUpdateSql);

    }

    /**
     * 更新余额表
     */
    private void updateBalance(Set<Long> balSet, Set<Long> ids) {
        // The lock key includes the current account id, so balance updates for one account are
        // serialized. The reentrant lock is registered through addLock before it is acquired.
        String acctId = CacheKeyUtil.getAcctId();
        String lockKey = "fi-cal-billsynclock_updatebal" + acctId;
        DLock dlock =  DLock.createReentrant(lockKey, "fi-cal-billsynclock_updatebal");
        addLock(lockKey, dlock);
        try {
            dlock.lock();
            BalanceCalculator services = new BalanceCalculator();
            services.updateBalance4CostRecord(balSet, ids);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("更新余额报错：%1$s", "SyncBizBill4AuditServiceProcess_8", "fi-cal-business", new Object[0]),
                    getErrorMsg(e));
            throw new KDBizException(msg);
        }
    }

    /**
     * 发布智能核算
     *
     * @param costRecordSet 成本记录单集合
     */
    private void createIepBusinesstask(Set<Long> costRecordSet) {
        // Each task targets the cost record subentity with the buildvoucher operation. An empty
        // set results in saving an empty array.
        List<DynamicObject> taskList = new ArrayList<>(costRecordSet.size());
        for (long id : costRecordSet) {
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("iep_businesstask");
            task.set("business", "cal_costrecord_subentity");
            task.set("oper", "buildvoucher");
            task.set("entityid", id);
            taskList.add(task);
        }
        // The tasks are saved in a new transaction of their own rather than inside any caller
        // transaction.
        try (TXHandle handler = TX.requiresNew()) {
            SaveServiceHelper.save(taskList.toArray(new DynamicObject[taskList.size()]));
        }
    }

    /**
     * The listed cost record entries get a queue type of '0' and a sign number of -1. A null or
     * empty set makes no database call beyond the log line.
     */
    private void updateBillQueuetype(Set<Long> needUpdateQueuetypeEntryids){
        logger.info("SyncBizBill4AfterAuditNewServiceProcess updateBillQueuetype needUpdateQueuetypeEntryids ="+needUpdateQueuetypeEntryids);
        if (null == needUpdateQueuetypeEntryids || needUpdateQueuetypeEntryids.size() < 1) {
            return;
        }
        ////更新成本记录单分录的队列状态
        String entryids = DBUtil.getInStringFromSet2(needUpdateQueuetypeEntryids);
        //更新成本记录单分录Entry队列状态为可处理
        String updateEntryStatusSql = "update t_cal_calcostrecordentry set fqueuetype = '0',fsignnum=-1 where fentryid in " + entryids;
        DB.execute(CommonUtils.getCalDBRouteKey(), updateEntryStatusSql);
    }
}
