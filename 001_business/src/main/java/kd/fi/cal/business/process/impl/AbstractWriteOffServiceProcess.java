/*
 * Splits cost records of the cal_costrecord entity when a business bill is written off against
 * other bills, and undoes that split on reverse write-off. On the forward path,
 * getAllCostRecordByBizBillID picks the latest B-status record per ancestor, and splitCostRecord
 * then derives from it an A record for the write-off period and a B record holding the remainder.
 * It also reduces B records of later periods, links every new entry to its ancestor record and
 * entry, and saves each record together with a voucher-building task. The reverse path checks
 * vouchers and periods, then deletes orphaned B records, resets parent status and split flags, and
 * clears end periods. Subclasses fill in quantities and costs through the empty hook methods. The
 * instance fields bizBillIds, ancesBillIdWriteoffEndPeriodMap and auditVoucherCostRecordIds build
 * up across split calls, so setWriteOffEndPeriod must run after the splits of a batch.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DynamicObjectUtils;

/**
 * 核算红蓝核销拆单逻辑基类
 */
public class AbstractWriteOffServiceProcess extends AbstractBizProcessor {

    private static final Log logger = LogFactory.getLog(AbstractWriteOffServiceProcess.class);

    /**
     *  核销唯一标识
     */
    protected String writeOffSeq = "verifyseq";

    /**
     * Field keys read from write-off info objects: billtype, billid and billno describe the main
     * bill, and the e_ prefixed keys describe each assisting bill entry. checkWriteoffIsOver reads
     * verifybaseqty for blue bills and e_verifybaseqty for red bills.
     */
    protected final String billtype = "billtype";
    protected final String vbillID = "billid";
    protected final String vbillNumber = "billno";
    protected final String vbillEntryID = "billentryid";
    protected final String verifybaseqty = "verifybaseqty";
    protected final String assitVerifyBaseQty = "e_verifybaseqty";
    protected final String vbilldate = "billdate";
    protected final String vverifyrelation = "verifyrelation";
    protected final String vEntry = "entry";
    protected final String vapTypeValue = "e_billtype";
    protected final String vamount = "e_verifyamount";
    protected final String vqty = "e_verifybaseqty";
    protected final String vasstacttype = "e_asstacttype"; // 往来主体类型
    protected final String vasstact = "e_asstact"; // 往来主体
    protected final String vcurrency = "e_currency";
    protected final String vapBilldate = "e_billdate";
    protected final String vassBillIdKey = "e_billid";
    protected final String vassBillNoKey = "e_billno";

    protected Map<Long, DynamicObject> accountPeriod = new HashMap<>(16);

    //添加到队列的key
    protected String lock_key = "cal_writeOff";
    //记录当前子单对应的上游父单id,和子单对应的核销截止期间
    protected Map<Long, Long> ancesBillIdWriteoffEndPeriodMap = new HashMap<>(16);

    /**
     * Write-off infos of the current run. addQueue resubmits them for retry and returns without
     * dispatching when this is null or empty; checkBillAudit iterates over them.
     */
    protected DynamicObject[] writeOffInfos;
    /**
     * Passed as the first argument of the CalBizService doService call when addQueue resubmits the
     * write-off infos.
     */
    protected String actionName; //操作名称

    /**
     * Business bill ids touched during this run, added by getAllCostRecordByBizBillID,
     * splitCostRecord and handleAfterCostRecordB; setWriteOffEndPeriod uses them to narrow its
     * child-record query.
     */
    protected Set<Long> bizBillIds = new HashSet<>(16);

    // 采购核销，委外核销该参数需要重新赋值
    protected String calBillType = "IN";

    /**
     * Supplies the ids of entries that addNewRecordBEntry appends to existing B records, keyed on
     * the cost record entry table.
     */
    private IDGenerator idGenerator = new IDGenerator("t_cal_calcostrecordentry");

    /**
     * Adds a detail row's quantity, actual cost and standard cost onto the detail row found by
     * entry id and cost sub-element. Parameters are bound in that order: qty, actual, standard,
     * entry id, sub-element, matching the arrays built in addNewRecordB.
     */
    private static final String detailAddSql = "update t_cal_costrecord_detail set fbaseqty = fbaseqty + ?,factualcost = factualcost + ?,fstandardcost = fstandardcost + ? where fentryid = ? and fcostsubelementid = ?";
    /**
     * Adds nine amounts onto one entry row; the bind order must match buildEntryBAddParams
     * exactly, with the target entry id last.
     */
    private static final String entryAddSql = "update t_cal_calcostrecordentry set fbaseqty = fbaseqty + ?,fmaterialcost = fmaterialcost + ?,fprocesscost = fprocesscost + ?,fstandardcost = fstandardcost + ?,ffee = ffee + ?,flocaltax = flocaltax + ?,factualcost = factualcost + ?,fmanufacturecost = fmanufacturecost + ?,fresource = fresource + ? where fentryid = ?";
    //自动审核成本记录的IDs
    protected List<Long> auditVoucherCostRecordIds = new ArrayList<>(16);


    /**
     * 获取所有成本记录实体及分录
     * @param bizBillId
     * @param bizEntryIds
     * @return
     */
    protected DynamicObject[] getAllCostRecordByBizBillID(Long bizBillId, Set<Long> bizEntryIds) {
        // Remembered so that setWriteOffEndPeriod later limits its child-record query to the bills
        // of this run.
        bizBillIds.add(bizBillId);
        // Built now but used only for the final full load; the first query reads just the few
        // columns needed to choose record ids.
        String fields = getCostReorcdField();
        // Narrows to records of this business bill that have at least one entry in bizEntryIds,
        // status C, an enabled cost account and this process's calBillType.
        QFilter filter = new QFilter("bizbillid", "=", bizBillId);
        filter.and("entry.bizbillentryid", "in", bizEntryIds);
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        filter.and(billStatusf);
        filter.and(new QFilter("costaccount.enable", "=", '1'));
        filter.and("calbilltype", "=", this.calBillType);
        // Ascending write-off period order matters: in the loop below later rows overwrite earlier
        // ones in idMap, so each ancestor keeps the B record of its latest period. For example, if
        // ancestor 10 has B records 101 in an earlier period and 103 in a later one, idMap ends
        // with 10 mapped to 103.
        DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractWriteOffServiceProcess_getAllCostRecordByBizBillID", "cal_costrecord", "id,writeoffstatus,costaccount,entry.ancestorbillid", filter.toArray(), "writeoffperiod asc");
        if(dataSet.isEmpty()) {
            // The write-off infos are queued for a retry before the error is raised, so the run
            // can be tried again once the cost records exist.
            addQueue();
            //未找到已审核的核算成本记录, 请查看核算业务处理日志或稍后重新执行
            String msg = ResManager.loadKDString(
                    "未找到已审核的核算成本记录，请查看核算业务处理日志或稍后重新执行",
                    "AbstractWriteOffServiceProcess_0", "fi-cal-business", new Object[0]);
            throw new KDBizException(msg);
        }

        Map<Long, Long> idMap = new HashMap<>();
        Set<Long> idSet = new HashSet<>(bizEntryIds.size());
        for (Row info : dataSet) {
            long ancestorbillid = info.getLong("entry.ancestorbillid");
            // An ancestor id of 0 marks a record that was not produced by splitting, so the record
            // stands as its own ancestor.
            if (ancestorbillid == 0) {
                ancestorbillid = info.getLong("id");
            }
            String writeOffStatus = info.getString("writeoffstatus");
            // Only B-status rows are candidates; rows in other statuses are read only to group
            // them by ancestor.
            if ("B".equals(writeOffStatus)) {
                idMap.put(ancestorbillid, info.getLong("id"));
            }
        }
        //每个上游单据取核销期间最晚的B记录
        for (Long id : idMap.values()) {
            idSet.add(id);
        }
        // Matching records exist but none is in B status, so every candidate is already fully
        // written off and the run is rejected as over-written-off.
        if (idSet.isEmpty()) {
            throw new KDBizException(new ErrorCode("5", ResManager.loadKDString("业务数据多核销，请检查核销记录", "AbstractWriteOffServiceProcess_2", "fi-cal-business", new Object[0])), new Object[0]);
        }

        // Full records are loaded with every metadata field, ordered by cost account id rather
        // than by period.
        DynamicObject[] costRecordArray = BusinessDataServiceHelper.load("cal_costrecord", fields, new QFilter("id","in", idSet).toArray(), "costaccount.id");
        return costRecordArray;
    }


    protected String getCostReorcdField(){
        return getCostReorcdField(false);
    }

    /**
     * Returns a comma-separated select list of every field known to the entity metadata, plus
     * cost-account policy references, the entry sequence and the sub-entry ids. Passing true
     * switches to cal_costrecord_subentity, whose metadata also carries the cost detail fields.
     */
    protected String getCostReorcdField(boolean hasCostDetail){
        String costRecordEntity = "cal_costrecord";
        if (hasCostDetail){
            costRecordEntity = "cal_costrecord_subentity";
        }
        StringBuilder fields = new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(costRecordEntity);
        // The field set comes from metadata, so fields added to the entity are selected without
        // changing this method.
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();
        for (String o : selectorsSet) {
            fields.append(o).append(',');
        }
        // 汇率类型
        fields.append("costaccount.calpolicy.convertmode,");
        fields.append("entry.seq,");
        // 汇率表
        fields.append("costaccount.calpolicy.exratetable,");
        // 核算成本子项
        fields.append("entry.subentryentity.id,entry.subentryentityest.id");
        return fields.toString();
    }


    /**
     * Empty hook; subclasses drive the split for one business bill here.
     */
    protected void splitCostRecords(Long bizBillId, DynamicObject writeOffInfo) {
    }


    /**
     * 核销拆单
     *
     * @param oldCostRecordInfo
     * @param groupMap
     * @return DynamicObject
     */
    protected DynamicObject splitCostRecord(DynamicObject oldCostRecordInfo, Map<Long, DynamicObject> groupMap,
                                            boolean writeBack, boolean isRedBill, Map<String, Date> dateMap, Map<Long, Long> billIdMap) {
        // 校验是否已核销完成或核销数量超出
        this.checkWriteoffIsOver(oldCostRecordInfo, isRedBill, groupMap);

        // The ancestor is read from the first entry only; 0 means the record itself is the
        // ancestor, as in getAllCostRecordByBizBillID.
        long ancestorbillid = ((DynamicObject)oldCostRecordInfo.getDynamicObjectCollection("entry").get(0)).getLong("ancestorbillid");

        if (ancestorbillid == 0){
            ancestorbillid = oldCostRecordInfo.getLong("id");
        }

        long costAccountId = oldCostRecordInfo.getDynamicObject("costaccount").getLong("id");
        // 如果核销日期早于当前期间，则把核销日期推迟到当前期间的第一天
        Date writeoffDate = null;
        // Red bills take the date already chosen for their blue bill. billIdMap maps this red
        // bizbillid to the main bill id, and dateMap is keyed "<main bill id>_<cost account id>";
        // for example, map 500 to 400 with account 7 gives key "400_7". A missing key leaves
        // writeoffDate null.
        if (isRedBill) {
            // 获取蓝单核销单信息
            Long bizBillId = oldCostRecordInfo.getLong("bizbillid");
            Long mainBizBillId = billIdMap.get(bizBillId);
            String key = mainBizBillId + "_" + costAccountId;
            writeoffDate = dateMap.get(key);
        } else {
            // Blue bills compute the date as the latest of bookdate, the assisting bills'
            // bookdates and the current period start.
            writeoffDate = this.getWriteOffDate(oldCostRecordInfo, groupMap);
        }
        DynamicObject writeOffPeriod = this.getPeriod(writeoffDate, costAccountId);
        long writeOffPeriodId = writeOffPeriod.getLong("id");
        Long bizBillId = oldCostRecordInfo.getLong("bizbillid");
        bizBillIds.add(bizBillId);
        // 原记录的核销期间晚于本次核销期间时，改用本次核销期间及以前最近的B记录
        boolean isCostRecordChanged = false;
        // When the chosen record belongs to a later period than this write-off, the latest B
        // record at or before this period is loaded instead. It must match the same bill, account,
        // bill type and ancestor, where the ancestor may be an entry's ancestorbillid or the
        // record's own id. isCostRecordChanged makes sure the substitute is saved further down.
        if (oldCostRecordInfo.getDynamicObject("writeoffperiod").getLong("id") > writeOffPeriodId) {
            QFilter q = new QFilter("bizbillid", "=", bizBillId);
            q.and("writeoffperiod", "<=", writeOffPeriodId);
            q.and("writeoffstatus", "in", new String[] { "B" });
            q.and("costaccount", "=", costAccountId);
            q.and("calbilltype", "=", this.calBillType);
            QFilter q1 = new QFilter("entry.ancestorbillid", "=", ancestorbillid);
            q1.or("id", "=", ancestorbillid);
            q.and(q1);

            DynamicObject[] infos = BusinessDataServiceHelper.load("cal_costrecord", this.getCostReorcdField(), q.toArray(), "writeoffperiod desc");
            if (infos != null && infos.length > 0) {
                oldCostRecordInfo = infos[0];
                isCostRecordChanged = true;
            }
        }

        // A is cloned from the record actually used, which may be the substitute loaded above.
        DynamicObject newRecordA = cloneCostRecord(oldCostRecordInfo);

        Date date = TimeServiceHelper.now();
        // The audit date is set to now and all voucher, split and charge-off flags are reset, so
        // the copy starts as a fresh record.
        newRecordA.set("auditdate", date);
        newRecordA.set("isvoucher", false);
        newRecordA.set("issubbillinvoiceverify", false);
        newRecordA.set("issplit", false);
        newRecordA.set("ischargeoff", false);
        newRecordA.set("ischargeoffed", false);
        // Sub-entry collections are emptied so that A, and B cloned from it below, carry no cost
        // sub-items copied from the source; detail hooks rebuild them later.
        for (DynamicObject entry : newRecordA.getDynamicObjectCollection("entry")){
            entry.getDynamicObjectCollection("subentryentity").clear();
            entry.getDynamicObjectCollection("subentryentityest").clear();
            //单据回写时，成本价格来源将该字段内容带出, 清除
            entry.set("costpricesource", " ");
            //单据回写时，指定成本将该字段内容带出, 清除
            entry.set("designatedcost", "0");
        }

        // B is cloned after the resets, so it inherits clean entries and flags but not A's status
        // or number, which are set next.
        DynamicObject newRecordB = this.cloneCostRecord(newRecordA);

        newRecordA.set("writeoffstatus", "A");
        newRecordA.set("issplitcreate", true);
        newRecordA.set("writeoffdate", writeoffDate);
        newRecordA.set("writeoffperiod_id", writeOffPeriodId);
        // Encodes the period as year times 100 plus period number, so period number 7 always fills
        // the last two digits as 07 after the year.
        int periodNumber = writeOffPeriod.getInt("periodyear") * 100 + writeOffPeriod.getInt("periodnumber");
        String srcBillNo = newRecordA.getString("billnumber");

        // 编号在原编号上拼接A、期间、序号
        String billNo = getCostRecordABillNo(srcBillNo, bizBillId, writeOffPeriodId, costAccountId, periodNumber, ancestorbillid);

        // The number is source number, "-A", the period number and a three-digit sequence taken
        // from the highest existing A number of the same bill, period, account and ancestor.
        newRecordA.set("billno", billNo);
        // Subclass hook that fills A's quantities and costs from the write-off infos in groupMap.
        this.dealRecordA(newRecordA, groupMap, writeBack, isRedBill);

        // 当期已存在A记录时，直接查询当期B记录并修改
        QFilter q = new QFilter("writeoffperiod", "=", writeOffPeriodId);
        q.and("bizbillid", "=", bizBillId);
        q.and("writeoffstatus", "=", "A");
        q.and("costaccount", "=", costAccountId);
        q.and("entry.ancestorbillid", "=", ancestorbillid);
        boolean hasCurPeriodB = false;
        // An existing A for this period, bill, account and ancestor means a B for the period
        // should already exist, so that B is loaded and reused instead of the fresh clone. Any
        // load failure and a missing B are both reported as the over-write-off error. The reused B
        // must also have no A- or B-sourced voucher.
        if (QueryServiceHelper.exists("cal_costrecord", q.toArray())) {
            q = new QFilter("writeoffperiod", "=", writeOffPeriodId);
            q.and("bizbillid", "=", bizBillId);
            q.and("writeoffstatus", "=", "B");
            q.and("costaccount", "=", costAccountId);
            q.and("calbilltype", "=", this.calBillType);
            q.and("entry.ancestorbillid", "=", ancestorbillid);
            try {
                newRecordB = BusinessDataServiceHelper.loadSingle("cal_costrecord", this.getCostReorcdField(false), q.toArray());
            } catch (Exception e) {
                throw new KDBizException(new ErrorCode("5", ResManager.loadKDString("业务数据多核销，请检查核销记录", "AbstractWriteOffServiceProcess_2", "fi-cal-business", new Object[0])), new Object[0]);
            }
            if (newRecordB == null) {
                throw new KDBizException(new ErrorCode("5", ResManager.loadKDString("业务数据多核销，请检查核销记录", "AbstractWriteOffServiceProcess_2", "fi-cal-business", new Object[0])), new Object[0]);
            }
            hasCurPeriodB = true;
            Map<Long, String> recordBMap = new HashMap<>(8);
            recordBMap.put(newRecordB.getLong("id"), newRecordB.getString("billno"));
            checkVoucher(recordBMap);
        }

        // 当期不存在B记录时，新建B记录
        if (!hasCurPeriodB) {
            // Only a new B gets a number, built as "<source>-B-<period number>", and its status; a
            // reused B keeps its own.
            newRecordB.set("billno", srcBillNo + "-B-" + periodNumber);
            newRecordB.set("issplitcreate", true);
            newRecordB.set("writeoffstatus", "B");
        }

        // Subclass hook that takes A's share out of B; when every B entry is consumed, the entry
        // collection ends up empty.
        this.dealRecordB(newRecordA, newRecordB, groupMap, isRedBill);

        boolean isDeleteB=false;
        // An empty B means the remaining quantity is fully written off. Each ancestor of the
        // source record, or the record id for entries without one, is mapped to this period, and
        // setWriteOffEndPeriod later stores that as its end period.
        if (newRecordB.getDynamicObjectCollection("entry").size() == 0) { // 之前核销中的数量已经完全覆盖
            isDeleteB=true;
            // 修改当前核算记录的核销截止期间，作为已经核销完成的核销记录后续不再映射核销
            Long writeoffPeriodId = newRecordA.getLong("writeoffperiod_id");
            DynamicObjectCollection entrys = oldCostRecordInfo.getDynamicObjectCollection("entry");
            long fatherBillId = oldCostRecordInfo.getLong("id");
            for (DynamicObject item : entrys) {
                Long ancestorBillId = item.getLong("ancestorbillid");
                if (ancestorBillId.equals(0L)) {
                    ancestorBillId = fatherBillId;
                }
                ancesBillIdWriteoffEndPeriodMap.put(ancestorBillId, writeoffPeriodId);
            }
        } else {// 之前核销中的数量未完全覆盖
            // A B with a remainder moves to A's period and date, so after the split the remainder
            // sits in the same period as the written-off part.
            newRecordB.set("writeoffperiod_id", newRecordA.get("writeoffperiod_id"));
            newRecordB.set("writeoffdate", newRecordA.get("writeoffdate"));
            for (DynamicObject entry : newRecordB.getDynamicObjectCollection("entry")){
                //单据回写时，成本价格来源将该字段内容带出, 清除
                entry.set("costpricesource", " ");
                //单据回写时，指定成本将该字段内容带出, 清除
                entry.set("designatedcost", "0");
            }
        }

        // 原记录非拆单生成时，标记为已拆分
        if (!oldCostRecordInfo.getBoolean("issplitcreate")) {
            // Only original records are flagged split. When the original's period equals this
            // write-off period its status is cleared, because the new A and B now stand for that
            // period.
            oldCostRecordInfo.set("issplit", true);
            //原记录核销期间与本次核销期间相同时，清空核销状态
            if (oldCostRecordInfo.getDynamicObject("writeoffperiod").getLong("id") == writeOffPeriodId){
                oldCostRecordInfo.set("writeoffstatus", " ");
            }
        }
        this.setABillVoucherFlag(newRecordA);

        // Voucher flags are set only on a newly created B; a reused B keeps the flags it was saved
        // with.
        if (!hasCurPeriodB) {
            this.setBBillVoucherFlag(newRecordB, newRecordA.getBoolean("istempvoucher"));
        }
        //上下游单据建立关联
        this.buildRelation(oldCostRecordInfo, newRecordA, newRecordB);

        // A is saved first and its id is queued for automatic voucher auditing; each save also
        // creates a voucher-building task.
        this.saveCostRecordInfo(newRecordA);
        auditVoucherCostRecordIds.add((Long)newRecordA.getPkValue());

        // The source record is saved here only when it was swapped in by the period check above.
        if(isCostRecordChanged) {
            this.saveCostRecordInfo(oldCostRecordInfo);
        }

        DynamicObject delBDyc=null;
        // An empty B is not saved. Setting newRecordB to null makes the detail hooks receive null,
        // while delBDyc keeps it for deletion after the later-period handling.
        if (isDeleteB){
            delBDyc=newRecordB;
            newRecordB=null;
        }else {
            this.saveCostRecordInfo(newRecordB);
        }

        Map<String, DynamicObject> oldCostRecordDetailMap = new HashMap<>();
        Map<String, DynamicObject> costRecordADetailMap = new HashMap<>();
        // Subclass hooks fill both maps with the detail rows of the source and of A, and then
        // build B's details from them; isNewB tells the hook whether B was created in this call.
        this.dealSalOutCostRecordDetal(oldCostRecordInfo, newRecordA, oldCostRecordDetailMap, costRecordADetailMap);
        this.buildCostRecordBDetail(oldCostRecordDetailMap, costRecordADetailMap, newRecordB, !hasCurPeriodB);
        // B records of later periods are reduced by the same A in the same way.
        this.handleAfterCostRecordB(writeOffPeriodId, bizBillId, costAccountId, newRecordA,
                oldCostRecordInfo, groupMap, isRedBill,
                oldCostRecordDetailMap, costRecordADetailMap, ancestorbillid);
        if (isDeleteB && delBDyc!= null){
            long bBillId=delBDyc.getLong("id");
            // 已存在的B记录无剩余分录时删除
            if (bBillId!=0L){
                QFilter idF = new QFilter("id", "=",bBillId);
                DeleteServiceHelper.delete("cal_costrecord_subentity", idF.toArray());
            }
        }
        return newRecordA;
    }

    /**
     * 校验成本记录是否已生成凭证
     *
     * @param updateIdsMap 成本记录id与单据编号
     */
    protected void checkVoucher(Map<Long,String> updateIdsMap){
        // One voucher query covers all ids. The first record that has a voucher sourced A or B
        // stops the operation, and the error message names its bill number.
        Map<Long,List<String>> vouSourceMap = this.getVouSourceMap(updateIdsMap.keySet());
        // 校验
        for (Map.Entry<Long, String> entry : updateIdsMap.entrySet()) {
            Long recordID = entry.getKey();
            String billNo = entry.getValue();
            if(hasVoucher(recordID, vouSourceMap)) {
                //核销拆单生成的成本记录已生成凭证。单据编号为：%1$s
                String msg = String.format(ResManager.loadKDString(
                        "核销拆单生成的成本记录已生成凭证。单据编号为：%1$s",
                        "PurUnWriteOffServiceProcess_1", "fi-cal-business", new Object[0]), billNo);
                throw new KDBizException(msg);
            }
        }
    }

    /**
     * 现存销货成本单处理 核算成本子项
     * @param oldCostRecordInfo
     * @param newRecordA
     * @param oldCostRecordDetailMap
     * @param costRecordADetailMap
     */
    protected void dealSalOutCostRecordDetal(DynamicObject oldCostRecordInfo, DynamicObject newRecordA, Map<String,DynamicObject> oldCostRecordDetailMap, Map<String, DynamicObject> costRecordADetailMap) {
        // No-op in the base class; subclasses that keep cost details fill both maps here.
        return;
    }

    /**
     * 创建B子项
     * @param oldCostRecordDetailMap
     * @param costRecordADetailMap
     * @param newRecordB
     */
    protected void buildCostRecordBDetail(Map<String, DynamicObject> oldCostRecordDetailMap, Map<String, DynamicObject> costRecordADetailMap, DynamicObject newRecordB, boolean isNewB) {
        // No-op in the base class; subclasses build B's cost detail rows from the two maps here.
        return;
    }

    /**
     *  上下游单据建立关联
     *   如果上游单据id为0那么就使用成本记录作为上游节点
     */
    private void buildRelation(DynamicObject oldCostRecordInfo, DynamicObject newRecordA, DynamicObject newRecordB) {
        // Maps each bizbillentryid of the source record to its ancestor bill and entry; a zero
        // ancestor falls back to the source record or entry itself. For example, source record 55
        // with entry 66 and no ancestors gives A and B entries ancestorbillid 55 and
        // ancestorentryid 66. A repeated bizbillentryid keeps the last entry's values.
        Map<Long, RelationIds> billRelationIds = new HashMap<>();
        DynamicObjectCollection entrys = oldCostRecordInfo.getDynamicObjectCollection("entry");
        long fatherBillId = oldCostRecordInfo.getLong("id");
        for (DynamicObject dynamic : entrys) {
            long fatherEntryId = dynamic.getLong("id");
            long bizbillEntryId = dynamic.getLong("bizbillentryid");
            long ancestorBillId = dynamic.getLong("ancestorbillid");
            long ancestorEntryId= dynamic.getLong("ancestorentryid");
            if (ancestorBillId == 0) {
                ancestorBillId = fatherBillId;
            }

            if (ancestorEntryId == 0) {
                ancestorEntryId = fatherEntryId;
            }
            RelationIds relationIds = new RelationIds();
            relationIds.setFatherBillid(fatherBillId);
            relationIds.setFatherEntryid(fatherEntryId);
            relationIds.setAncestorBillid(ancestorBillId);
            relationIds.setAncestorEntryid(ancestorEntryId);
            billRelationIds.put(bizbillEntryId,relationIds);
        }
        // relationParent changes the entries in place and returns the same object, so the
        // reassignments only update local variables.
        newRecordA = relationParent(newRecordA, billRelationIds);
        newRecordB = relationParent(newRecordB, billRelationIds);

    }

    private DynamicObject relationParent(DynamicObject newRecord, Map<Long, RelationIds> billRelationIds){
        // A null record or an empty map leaves the record unchanged. Otherwise every entry's
        // bizbillentryid is expected to have a match in the map.
        if (newRecord == null || billRelationIds.isEmpty()) return newRecord;
        DynamicObjectCollection entrys = newRecord.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            long bizbillEntryId = entry.getLong("bizbillentryid");
            RelationIds relationIds = billRelationIds.get(bizbillEntryId);
            entry.set("ancestorbillid", relationIds.getAncestorBillid());
            entry.set("ancestorentryid", relationIds.getAncestorEntryid());
        }
        return newRecord;
    }


    /**
     * Value holder for one source entry's links; relationParent reads only the ancestor pair, and
     * the father pair is stored alongside it.
     */
    private static class RelationIds {
        private long fatherBillid;
        private long fatherEntryid;
        private long ancestorBillid;
        private long ancestorEntryid;

        public long getFatherBillid() {
            return fatherBillid;
        }

        public void setFatherBillid(long fatherBillid) {
            this.fatherBillid = fatherBillid;
        }

        public long getFatherEntryid() {
            return fatherEntryid;
        }

        public void setFatherEntryid(long fatherEntryid) {
            this.fatherEntryid = fatherEntryid;
        }

        public long getAncestorBillid() {
            return ancestorBillid;
        }

        public void setAncestorBillid(long ancestorBillid) {
            this.ancestorBillid = ancestorBillid;
        }

        public long getAncestorEntryid() {
            return ancestorEntryid;
        }

        public void setAncestorEntryid(long ancestorEntryid) {
            this.ancestorEntryid = ancestorEntryid;
        }
    }


    /**
     * Empty hook for subclasses that compute an old entry's split into A and B entries.
     */
    protected void calculateEntry(DynamicObject oldEntryInfo, DynamicObject aEntry, DynamicObject bEntry, DynamicObject writeOffInvEntry){
    }

    /**
     * 复制成本记录
     *
     * @param oldCostRecordInfo
     * @return DynamicObject
     */
    protected DynamicObject cloneCostRecord(DynamicObject oldCostRecordInfo) {
        // The new object uses getCostRecordEntity, so a subclass that returns the sub-entity type
        // clones with its detail structure.
        DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject(this.getCostRecordEntity());
        DynamicObjectUtils.copy(oldCostRecordInfo, newRecord);
        return newRecord;
    }

    /**
     * 保存成本记录信息
     *
     * @param costRecords
     */
    protected void saveCostRecordInfo(DynamicObject costRecords) {
        // A null record is skipped, which covers a B that was emptied and never saved.
        if (costRecords == null){
            return;
        }
        // The ids returned by the save become voucher-building tasks, so every saved A or B is
        // queued for voucher creation.
        Object[] saveInfos = SaveServiceHelper.save(new DynamicObject[] { costRecords });
        this.createIepBusinesstask(saveInfos);
        logger.info("saveCostRecordInfo=" + costRecords.getPkValue() + "," + costRecords.getString("billno"));
    }

    /**
     * (创建A记录时)如果在原记录中确定会自动生成凭证的，则在这里设置生成凭证的标识
     *
     * @param newCostRecord
     */
    protected void setABillVoucherFlag(DynamicObject newCostRecord) {
    }

    /**
     * (创建B记录时)如果在原记录中确定会自动生成凭证的，则在这里设置生成凭证的标识
     *
     * @param newCostRecord
     */
    protected void setBBillVoucherFlag(DynamicObject newCostRecord, boolean istempvoucher) {
    }

    /**
     * 处理用来核算的核销记录
     *
     * @param newCostRecord
     * @param groupMap
     * @return void
     */
    protected void dealRecordA(DynamicObject newCostRecord, Map<Long, DynamicObject> groupMap, boolean writeBack,
                               boolean isRedBill) {
    }

    protected DynamicObject getPeriod(Date writeOffDate, Long costAccountID) {
        return PeriodHelper.getPeriodByDate(writeOffDate, costAccountID);
    }

    protected Date getWriteOffDate(DynamicObject newRecordA, Map<Long, DynamicObject> groupMap) {
        // Starts from the record's bookdate, moves it forward to the latest assisting bill
        // bookdate, and never lets it fall before the current period's begin date. For example,
        // bookdate day 5 and latest assisting bookdate day 20 of an already closed period both
        // lose to the current period start.
        Date costRecordDate = newRecordA.getDate("bookdate");
        Date arapDate = this.getWriteOffAssistMaxDate(newRecordA, groupMap);
        long costAccountID = newRecordA.getLong("costaccount.id");
        String costAcctNum = newRecordA.getString("costaccount.number");
        Date firstDate = null;
        try{
            // Any failure to read the current period is reported as the cost account not having
            // finished initialization, and the message names the account number.
            firstDate = PeriodHelper.getCurrentPeriod(costAccountID).getDate("begindate");
        }catch(Exception e){
            //成本账簿【%1$s】未结束初始化
            String acctPeriodMsg = ResManager.loadKDString(
                    "成本账簿【%1$s】未结束初始化",
                    "AbstractWriteOffServiceProcess_4", "fi-cal-business", new Object[0]);
            acctPeriodMsg = String.format(acctPeriodMsg,costAcctNum);
            throw new KDBizException(acctPeriodMsg);
        }
        Date maxDate = costRecordDate;
        // arapDate is null when no entry has write-off info in groupMap; the bookdate then
        // competes only with the period start.
        if (arapDate != null) {
            if (maxDate.before(arapDate)) {
                maxDate = arapDate;
            }
        }
        if (maxDate.before(firstDate)) {
            maxDate = firstDate;
        }
        return maxDate;
    }

    /**
     * 取核销单据中记账日期最大的一个作为核算单据的核销日期
     *
     * @param newRecordA
     * @param groupMap
     * @return Date
     */
    private Date getWriteOffAssistMaxDate(DynamicObject newRecordA, Map<Long, DynamicObject> groupMap) {
        // Returns the latest bookdate over all assisting bills referenced by write-off infos,
        // matched to the record's entries through bizbillentryid, or null when nothing matches.
        Date maxDate = null;
        DynamicObjectCollection coll = newRecordA.getDynamicObjectCollection("entry");

        // 优化查询
        Map<Long, Date> billIdBookDateMap = this.getBillIdBookDateMap(groupMap, coll);
        for (DynamicObject entry : coll) {
            DynamicObject writeOffInfo = groupMap.get(entry.getLong("bizbillentryid"));
            if (writeOffInfo == null) {
                continue;
            }
            for (DynamicObject writeOffEntry : writeOffInfo.getDynamicObjectCollection("entry")) {
                Long billId = writeOffEntry.getLong("e_billid");
                Date bookDate = billIdBookDateMap.get(billId);

                // The first bookdate seen becomes the starting maximum.
                if (maxDate == null) {
                    maxDate = bookDate;
                    continue;
                }
                if (maxDate.before(bookDate)) {
                    maxDate = bookDate;
                }
            }
        }
        return maxDate;

    }

    /**
     * Groups assisting bill ids by their e_billtype entity name and builds one ORM input per
     * entity that reads id and bookdate. Every entity named in e_billtype must therefore have a
     * bookdate field.
     */
    private Map<Long, Date> getBillIdBookDateMap(Map<Long, DynamicObject> groupMap, DynamicObjectCollection coll) {
        List<OrmInput> inputs = new ArrayList<>(16);
        Map<String, Set<Long>> entityBillIdsMap = new HashMap<>(16);
        for (DynamicObject entry : coll) {
            DynamicObject writeOffInfo = groupMap.get(entry.getLong("bizbillentryid"));
            if (writeOffInfo == null) {
                continue;
            }
            String entryBillType = "";
            for (DynamicObject writeOffEntry : writeOffInfo.getDynamicObjectCollection("entry")) {
                entryBillType = writeOffEntry.getString("e_billtype");
                Long billId = writeOffEntry.getLong("e_billid");
                Set<Long> billIds = entityBillIdsMap.computeIfAbsent(entryBillType, k -> new HashSet<>(16));
                billIds.add(billId);
            }
        }
        for (Map.Entry<String, Set<Long>> entry : entityBillIdsMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> billIds = entry.getValue();
            QFilter billIdF = new QFilter("id", "in", billIds);
            OrmInput input = new OrmInput(getClass().getName(), entity, "id,bookdate", billIdF.toArray());
            inputs.add(input);
        }
        // Rows from all entity inputs are read into a single id-to-bookdate map; an id present in
        // two entities keeps the value read last.
        DataSet assBillDs = Algo.create(getClass().getName()).createDataSet(inputs.toArray(new Input[0]));
        Map<Long, Date> billIdBookDateMap = new HashMap<>(16);
        for (Row row : assBillDs) {
            billIdBookDateMap.put(row.getLong("id"), row.getDate("bookdate"));
        }
        return billIdBookDateMap;
    }

    /**
     * 处理用来记录核销的核销记录
     * @param newRecordA
     * @param newRecordB
     * @param groupMap
     * @return void
     */
    protected void dealRecordB(DynamicObject newRecordA, DynamicObject newRecordB, Map<Long, DynamicObject> groupMap,
                               boolean isRedBill) {
    }

    /**
     * 获取成本类型
     *
     * @param entity
     * @return
     */
    protected Long getCostTypeId(DynamicObject entity) {
        DynamicObject costTypeDynamic = entity.getDynamicObject("costaccount");
        // Returns the cost type id held on the record's cost account.
        long costTypeId = costTypeDynamic.getLong("costtype_id");
        return costTypeId;
    }

    /**
     * 获取路由Key
     * @return
     */
    public DBRoute getCalDBRouteKey() {
        return new DBRoute("cal");
    }

    /**
     * 找出所有父级单据ID
     *
     * @param childIds
     * @return
     */
    public Set<Long> getAllAncestorBillId(List<Long> childIds) {
        // Returns null, not an empty set, for an empty input, so callers must handle null.
        if (childIds.isEmpty()){
            return null;
        }
        QFilter idFilter = new QFilter("id", "in", childIds);
        DynamicObject[] ancestorIdRecords = BusinessDataServiceHelper.load("cal_costrecord",
                "entry.ancestorbillid", new QFilter[]{idFilter});
        Set<Long> ancestorIds = new HashSet<>();
        for (DynamicObject record : ancestorIdRecords) {
            DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("entry");
            if (recordEntry.size() > 0) {
                // Only the first entry's ancestor is taken per record.
                ancestorIds.add(((DynamicObject) recordEntry.get(0)).getLong("ancestorbillid"));
            }
        }
        //移除上游单据ID为0的
        ancestorIds.remove(0L);

        return ancestorIds;
    }

    /**
     * 回写父级是否核销发票字段
     *
     * @param ancestorIds
     * @param bizbillIds 业务单据id，缩减查询范围
     */
    public void writeBackAncestorBillVerifyField(Set<Long> ancestorIds, Set<Long> bizbillIds) {
        // Clears issubbillinvoiceverify on ancestors that no longer have a qualifying child. The
        // passed set is modified in place: ancestors that keep such a child are removed from it.
        if (ancestorIds == null || ancestorIds.isEmpty()) {
            return;
        }
        // A qualifying child is a split-created A record with writeofftype B, in one of the given
        // business bills, and neither charge-off flag set.
        QFilter isInvoiceFilter = new QFilter("entry.ancestorbillid", "in", ancestorIds);
        isInvoiceFilter.and("writeoffstatus", "=", "A");
        isInvoiceFilter.and("writeofftype", "=", "B");
        isInvoiceFilter.and("issplitcreate", "=", '1');
        isInvoiceFilter.and("bizbillid", "in", bizbillIds);
        isInvoiceFilter.and("ischargeoff", "=", '0');
        isInvoiceFilter.and("ischargeoffed", "=", '0');
        // The sharding hint routes the query by fid within the ancestor ids; it is active only
        // inside this try block and is closed afterwards.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{
                        new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ancestorIds)
                })) {
            ctx.set();
            DynamicObject[] isInvoiceRecords = BusinessDataServiceHelper.load("cal_costrecord",
                    "entry.ancestorbillid", new QFilter[]{isInvoiceFilter});
            for (DynamicObject invoiceRecord : isInvoiceRecords) {
                DynamicObjectCollection recordEntry = invoiceRecord.getDynamicObjectCollection("entry");
                if (recordEntry.size() > 0) {
                    ancestorIds.remove(((DynamicObject) recordEntry.get(0)).getLong("ancestorbillid"));
                }
            }
        }

        // Whatever remains in ancestorIds has no qualifying child and gets the flag reset.
        QFilter writeBackIds = new QFilter("id", "in", ancestorIds);
        DynamicObject[] writeBackRecords = BusinessDataServiceHelper.load("cal_costrecord",
                "issubbillinvoiceverify", new QFilter[]{writeBackIds});
        for (DynamicObject writeBackRecord : writeBackRecords) {
            writeBackRecord.set("issubbillinvoiceverify", false);
        }
        SaveServiceHelper.save(writeBackRecords);
    }

    protected void createIepBusinesstask(Object[] saveInfos) {
        if (saveInfos == null || saveInfos.length == 0) {
            return;
        }

        // One iep_businesstask per saved cost record, asking for the buildvoucher operation on the
        // cal_costrecord_subentity business with the record's id.
        List<DynamicObject> taskList = new ArrayList<>(saveInfos.length);
        for (Object saveInfo : saveInfos) {
            DynamicObject info = (DynamicObject) saveInfo;
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("iep_businesstask");
            task.set("business", "cal_costrecord_subentity");
            task.set("oper", "buildvoucher");
            task.set("entityid", info.getPkValue());
            taskList.add(task);
        }
        // 在新事务中保存
        try (TXHandle handler = TX.requiresNew()) {
            SaveServiceHelper.save(taskList.toArray(new DynamicObject[taskList.size()]));
        }
    }

    /**
     * 设置核销截止期间
     */
    protected void setWriteOffEndPeriod() {
        // Reads the ancestors collected by splitCostRecord and handleAfterCostRecordB, and their
        // split children within this run's business bills, so it must run after those calls.
        List<DynamicObject> allCostRecordDycs = getAllCostRecordDycs(ancesBillIdWriteoffEndPeriodMap.keySet(), this.bizBillIds);
        for (DynamicObject costRecordDyc : allCostRecordDycs) {
            // The ancestor record itself gets its own mapped period.
            Long writeEndPeriod = ancesBillIdWriteoffEndPeriodMap.get(costRecordDyc.getLong("id"));
            if (writeEndPeriod != null) {
                costRecordDyc.set("writeoffendperiod", writeEndPeriod);
            }
            DynamicObjectCollection entryDycs = costRecordDyc.getDynamicObjectCollection("entry");
            // A child takes the period of the first entry whose ancestor is mapped; this overrides
            // the value set above. For example, map 55 to P3 sets P3 on record 55 and on every
            // loaded child with ancestor 55.
            for (DynamicObject entryDyc : entryDycs) {
                writeEndPeriod = ancesBillIdWriteoffEndPeriodMap.get(entryDyc.getLong("ancestorbillid"));
                if (writeEndPeriod != null) {
                    costRecordDyc.set("writeoffendperiod", writeEndPeriod);
                    break;
                }
            }
        }
        SaveServiceHelper.save(allCostRecordDycs.toArray(new DynamicObject[0]));
    }

    /**
     * 清空核销截止期间
     * @param ancestorIds
     * @param bizBillIds
     */
    protected void clearWriteOffEndPeriod(Set<Long> ancestorIds, Set<Long> bizBillIds) {
        // Resets the end period of the given ancestors and their children to 0, so
        // checkWriteoffIsOver no longer blocks them.
        List<DynamicObject> allCostRecordDycs = getAllCostRecordDycs(ancestorIds, bizBillIds);
        for (DynamicObject costRecordDyc : allCostRecordDycs) {
            costRecordDyc.set("writeoffendperiod", 0L);
        }
        SaveServiceHelper.save(allCostRecordDycs.toArray(new DynamicObject[0]));
    }

    /**
     * 当期无子单时父单置为B状态，无子单时父单置为未拆分
     *
     * @param ancestorIds
     * @param bizbillIds
     */
    protected void setFatherRecordUnWriteoff(Set<Long> ancestorIds, Set<Long> bizbillIds) {
        // Maps each ancestor id to its own write-off period.
        Map<Long, Long> writeOffPeriodMap = new HashMap<>(ancestorIds.size());
        QFilter q = new QFilter("id", "in", ancestorIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", "id,writeoffperiod", q.toArray(), null)) {
            for (Row row : dataSet) {
                writeOffPeriodMap.put(row.getLong("id"), row.getLong("writeoffperiod"));
            }
        }
        // Finds the split-created A and B children of those ancestors within the given business
        // bills.
        q = new QFilter("entry.ancestorbillid", "in", ancestorIds);
        q.and("issplitcreate", "=", Boolean.TRUE);
        q.and("writeoffstatus", "in", new String[] { "A", "B" });
        q.and("bizbillid", "in", bizbillIds);
        Set<Long> hasCurPeriodChildSet = new HashSet<>(16);
        Set<Long> hasChildSet = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", "writeoffperiod,entry.ancestorbillid", q.toArray(), null)) {
            for (Row row : dataSet) {
                // A child in the same period as its parent counts as a current-period child; any
                // child counts as a child. For example, ancestor 55 in P2 with a child only in P3
                // has a child but no current-period child.
                if (row.getLong("writeoffperiod").longValue() == writeOffPeriodMap.get(row.getLong("entry.ancestorbillid")).longValue()) {
                    hasCurPeriodChildSet.add(row.getLong("entry.ancestorbillid"));
                }
                hasChildSet.add(row.getLong("entry.ancestorbillid"));
            }
        }
        List<Object[]> paramList = new ArrayList<>(16);
        // Ancestors without a current-period child are set back to status B with a direct batch
        // update.
        for (Long id : ancestorIds) {
            if (hasCurPeriodChildSet.contains(id)) {
                continue;
            }
            paramList.add(new Object[] { id });
        }
        if (!paramList.isEmpty()) {
            String sql = "update t_cal_calcostrecord set fwriteoffstatus = 'B' where fid = ?";
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
        }

        paramList.clear();
        // Ancestors without any child at all lose their split flag.
        for (Long id : ancestorIds) {
            if (hasChildSet.contains(id)) {
                continue;
            }
            paramList.add(new Object[] { id });
        }
        if (!paramList.isEmpty()) {
            String sql = "update t_cal_calcostrecord set fissplit = '0' where fid = ?";
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
        }
    }

    /**
     * 获取核算父级及相关子级成本记录实体
     *
     * @param ancestorIds
     * @param bizBillIds
     * @return
     */
    private List<DynamicObject> getAllCostRecordDycs(Set<Long> ancestorIds, Set<Long> bizBillIds) {
        // Returns the child records first, then the ancestor records, each loaded with only the
        // id, end period and ancestor fields.
        List<DynamicObject> allCostRecordDycs = new ArrayList<>(16);

        QFilter ancestBillIdf = new QFilter("entry.ancestorbillid", "in", ancestorIds);
        // A null or empty bizBillIds set means children are not limited by business bill.
        if (bizBillIds != null && !bizBillIds.isEmpty()) {
            ancestBillIdf.and("bizbillid", "in", bizBillIds);
        }
        DynamicObject[] subCostRecordDycs = BusinessDataServiceHelper.load("cal_costrecord",
                "id,writeoffendperiod,entry.ancestorbillid", new QFilter[] { ancestBillIdf });
        allCostRecordDycs.addAll(Arrays.asList(subCostRecordDycs));

        QFilter idf = new QFilter("id", "in", ancestorIds);
        DynamicObject[] costRecordDycs = BusinessDataServiceHelper.load("cal_costrecord",
                "id,writeoffendperiod,entry.ancestorbillid", new QFilter[] { idf });
        allCostRecordDycs.addAll(Arrays.asList(costRecordDycs));
        return allCostRecordDycs;
    }

    /**
     * 删除同期不存在A记录的拆单B记录
     *
     * @param ancestorIds
     * @param bizbillIds
     */
    protected void deleteRecordB(Set<Long> ancestorIds, Set<Long> bizbillIds) {
        // Deletes split B records that have no split A record in the same period, business bill
        // and cost account.
        QFilter qb = new QFilter("entry.ancestorbillid", "in", ancestorIds);
        qb.and("issplitcreate", "=", Boolean.TRUE);
        qb.and("writeoffstatus", "=", "B");
        qb.and("bizbillid", "in", bizbillIds);
        QFilter qa = new QFilter("entry.ancestorbillid", "in", ancestorIds);
        qa.and("issplitcreate", "=", Boolean.TRUE);
        qa.and("writeoffstatus", "=", "A");
        qa.and("bizbillid", "in", bizbillIds);
        try (DataSet dataSetB = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", "id,writeoffperiod,bizbillid,costaccount", qb.toArray(), null)) {
            try (DataSet dataSetA = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", "id,writeoffperiod,bizbillid,costaccount", qa.toArray(), null)) {
                // The left join leaves aid null for a B without a matching A on those three keys.
                // For example, a B in P3 is deleted when the only A is in P2.
                try (DataSet joinSet = dataSetB.leftJoin(dataSetA).on("writeoffperiod", "writeoffperiod").on("bizbillid", "bizbillid").on("costaccount", "costaccount")
                        .select(new String[]{"id as bid"}, new String[]{"id as aid"}).finish()) {

                    Set<Long> delbid = new HashSet<>();
                    for (Row row : joinSet) {
                        Long aid = row.getLong("aid");
                        if (aid == null) {
                            delbid.add(row.getLong("bid"));
                        }
                    }
                    if (!delbid.isEmpty()) {
                        QFilter filter6 = new QFilter("id", "in", delbid);
                        // Deletion goes through the sub-entity form of the cost record, so its
                        // detail rows are removed together with the record.
                        DeleteServiceHelper.delete("cal_costrecord_subentity", filter6.toArray());
                    }
                }
            }
        }
    }

    /**
     * 核销拆单, 已核销的期间新增B单
     *
     * @param costRecords 核销拆单A
     * @param noWriteChildEntryIds 未核销分录id
     * @return void
     */
    protected void addNewRecordB(DynamicObject[] costRecords, Set<Long> noWriteChildEntryIds) {
        // addNewEntryBIds lists B entry ids created during this call. needAddEntryA2BIdMap maps A
        // entry ids to the B entry their amounts are added to. entryAddParamList collects the SQL
        // increments for those B entries.
        Set<Long> addNewEntryBIds = new HashSet<>(16);
        Map<Long, Long> needAddEntryA2BIdMap = new HashMap<>(4);     //A分录id，添加B的分录id，
        List<Object[]> entryAddParamList = new ArrayList<>(4);
        for (DynamicObject infoA : costRecords) {
            Long ancestorbillid = ((DynamicObject)infoA.getDynamicObjectCollection("entry").get(0)).getLong("ancestorbillid");
            Long writeOffPeriod = infoA.getDynamicObject("writeoffperiod").getLong("id");
            Long bizBillId = infoA.getLong("bizbillid");
            Long costAccountId = infoA.getDynamicObject("costaccount").getLong("id");
            // Looks for split A records of the same bill, account and ancestor in this A's period
            // or later.
            QFilter q = new QFilter("writeoffperiod", ">=", writeOffPeriod);
            q.and("bizbillid", "=", bizBillId);
            q.and("costaccount", "=", costAccountId);
            q.and("writeoffstatus", "=", "A");
            q.and("issplitcreate", "=", Boolean.TRUE);
            q.and("entry.ancestorbillid", "=", ancestorbillid);

            Map<Long, Date> existAPeriodDate = new HashMap<>();      //已存在A单期间
            Set<Long> existBIds = new HashSet<>();          //已存在B单ID
            // With ascending dates, a period that has several A records keeps the latest date,
            // because each later row overwrites the map value.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", "writeoffperiod,writeoffdate", q.toArray(), "writeoffdate asc")) {
                for (Row row : dataSet) {
                    existAPeriodDate.put(row.getLong("writeoffperiod"), row.getDate("writeoffdate"));
                }
            }
            // Periods that already have a split B are removed from the map, and those B ids are
            // collected so that A's entries can be merged into them.
            if (!existAPeriodDate.isEmpty()) {
                q = new QFilter("writeoffperiod", "in", existAPeriodDate.keySet());
                q.and("bizbillid", "=", bizBillId);
                q.and("costaccount", "=", costAccountId);
                q.and("writeoffstatus", "=", "B");
                q.and("issplitcreate", "=", Boolean.TRUE);
                q.and("calbilltype", "=", this.calBillType);
                q.and("entry.ancestorbillid", "=", ancestorbillid);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", "id,writeoffperiod", q.toArray(), null)) {
                    for (Row row : dataSet) {
                        existAPeriodDate.remove(row.getLong("writeoffperiod"));
                        existBIds.add(row.getLong("id"));
                    }
                }
            }
            //比对找出需要新增的B的期间和date
            if (!existAPeriodDate.isEmpty()) {
                Map<Long, Integer> periodNumberMap = new HashMap<>();
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period", "id,periodyear,periodnumber", new QFilter("id", "in", existAPeriodDate.keySet()).toArray(), null)) {
                    for (Row row : dataSet) {
                        // Encodes the period as year times 100 plus period number, for the B
                        // number suffix.
                        int period = row.getInteger("periodyear") * 100 + row.getInteger("periodnumber");
                        periodNumberMap.put(row.getLong("id"), period);
                    }
                }
                //循环创建缺少B记录的期间的B
                Set<DynamicObject> infoBs = new HashSet<>(existAPeriodDate.size());
                for (Map.Entry<Long, Date> entry : existAPeriodDate.entrySet()) {
                    Long writeOffPeriodB = entry.getKey();
                    DynamicObject infoB = this.cloneCostRecord(infoA);
                    // A's entries count as handled once a B is created for them, so they are
                    // dropped from the unwritten set.
                    for (DynamicObject entryA : infoA.getDynamicObjectCollection("entry")) {
                        noWriteChildEntryIds.remove(entryA.getLong("id"));
                    }
                    infoB.set("writeoffperiod_id", writeOffPeriodB);
                    infoB.set("writeoffdate", entry.getValue());
                    infoB.set("writeoffstatus", "B");
                    // The write-off type is cleared on the new B, which otherwise copies A's
                    // fields.
                    infoB.set("writeofftype", null);
                    // The source number is the part before "-A". For example, "S-A-P-002" gives
                    // "S", and the new B becomes "S-B-<period number>".
                    String srcBillNo = infoA.getString("billno").split("-A")[0];
                    infoB.set("billno", srcBillNo + "-B" + "-" + periodNumberMap.get(writeOffPeriodB));
                    infoBs.add(infoB);
                }
                if (!infoBs.isEmpty()) {
                    SaveServiceHelper.save(infoBs.toArray(new DynamicObject[0]));
                }
            }

            // 添加A记录的分录至对应期间已存在的B记录
            this.addNewRecordBEntry(existBIds, infoA, noWriteChildEntryIds, addNewEntryBIds, needAddEntryA2BIdMap, entryAddParamList);
        }

        //累加A分录的数量和金额至对应B分录
        if (!entryAddParamList.isEmpty()) {
            // Applies all queued entry increments in one batch after every A record has been
            // processed.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                    entryAddSql, entryAddParamList);
        }

        // The detail rows of the queued A entries are added to the mapped B entry, matched by cost
        // sub-element.
        if (!needAddEntryA2BIdMap.isEmpty()) {
            List<Object[]> detailAddParamList = new ArrayList<>(4);
            DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractWriteOffServiceProcess_addNewRecordB", "cal_costrecord_detail",
                    "id,entryid,costsubelement,actualcost,unitactualcost,baseqty,standardcost,unitstandardcost",
                    new QFilter("entryid", "in", needAddEntryA2BIdMap.keySet()).toArray(), null);
            for (Row info : dataSet) {
                detailAddParamList.add(new Object[]{info.getBigDecimal("baseqty"), info.getBigDecimal("actualcost"), info.getBigDecimal("standardcost"), needAddEntryA2BIdMap.get(info.getLong("entryid")), info.getLong("costsubelement")});
            }
            if (!detailAddParamList.isEmpty()) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                        detailAddSql,detailAddParamList);
            }
        }
    }

    /**
     * Merges the entries of one A record into existing B records, matching entries by
     * ancestorentryid.
     */
    private void addNewRecordBEntry(Set<Long> existBIds, DynamicObject infoA, Set<Long> noWriteChildEntryIds,
                                    Set<Long> addNewEntryBIds, Map<Long , Long> needAddEntryA2BIdMap, List<Object[]> entryAddParamList) {
        //添加A记录的分录至已经存在B记录
        if (!existBIds.isEmpty()) {
            Set<DynamicObject> infoBs = new HashSet<>(existBIds.size());
            // Detail fields are loaded only when the process works on the sub-entity type.
            boolean hasDetail = this.getCostRecordEntity().equals("cal_costrecord_subentity");
            DynamicObject[] existBInfos = BusinessDataServiceHelper.load(this.getCostRecordEntity(), this.getCostReorcdField(hasDetail),
                    new QFilter("id", "in", existBIds).toArray());
            DynamicObjectCollection entryAs = infoA.getDynamicObjectCollection("entry");
            for (DynamicObject infoB : existBInfos) {
                boolean needSave = false;
                DynamicObjectCollection entryBs = infoB.getDynamicObjectCollection("entry");
                for (DynamicObject entryA : entryAs) {
                    boolean hasA = false;
                    for (DynamicObject entryB : entryBs) {
                        // Entries of other ancestor entries are skipped, so each A entry matches
                        // at most the first B entry with the same ancestorentryid.
                        if (entryB.getLong("ancestorentryid") != entryA.getLong("ancestorentryid")) {
                            continue;
                        }

                        // Only B entries appended earlier in this call receive amounts through
                        // SQL; a matching entry that existed before is left as it is. A later A
                        // record of the same run therefore accumulates onto an entry appended for
                        // an earlier one.
                        if (addNewEntryBIds.contains(entryB.getLong("id"))) {
                            needAddEntryA2BIdMap.put(entryA.getLong("id"), entryB.getLong("id"));
                            this.buildEntryBAddParams(entryA, entryAddParamList, entryB.getLong("id"));
                            noWriteChildEntryIds.remove(entryA.getLong("id"));
                        }
                        hasA = true;
                        break;
                    }
                    // Without a match, a copy of the A entry is appended under a new id. The id is
                    // recorded so that later A records accumulate onto it, and this B is marked
                    // for saving.
                    if (!hasA) {
                        DynamicObject newEntry = entryBs.addNew();
                        DynamicObjectUtils.copy(entryA, newEntry);
                        Long entryid = idGenerator.getId();
                        newEntry.set("id", entryid);
                        addNewEntryBIds.add(entryid);
                        needSave = true;
                        noWriteChildEntryIds.remove(entryA.getLong("id"));
                    }
                }
                if (needSave) {
                    infoBs.add(infoB);
                }
            }
            if (!infoBs.isEmpty()) {
                Map<Long, String> recordBMap = new HashMap<>(16);
                for (DynamicObject info : infoBs) {
                    recordBMap.put(info.getLong("id"), info.getString("billno"));
                }
                // Changed B records must not already carry A- or B-sourced vouchers before they
                // are saved.
                this.checkVoucher(recordBMap);
                SaveServiceHelper.save(infoBs.toArray(new DynamicObject[0]));
            }
        }
    }

    private void buildEntryBAddParams(DynamicObject entryA, List<Object[]> entryParamList, long entryBid){
        // Values are bound in the exact column order of entryAddSql, with the B entry id last for
        // the where clause.
        entryParamList.add( new Object[] { entryA.getBigDecimal("baseqty"), entryA.getBigDecimal("materialcost"),
                entryA.getBigDecimal("processcost"), entryA.getBigDecimal("standardcost"), entryA.getBigDecimal("fee"),
                entryA.getBigDecimal("localtax"), entryA.getBigDecimal("actualcost"), entryA.getBigDecimal("manufacturecost"),
                entryA.getBigDecimal("resource"), entryBid
        });
    }

    /**
     * 核算记录实体
     *
     * @return
     */
    protected String getCostRecordEntity() {
        // Default entity for clones and loads; subclasses may return cal_costrecord_subentity,
        // which addNewRecordBEntry detects.
        return "cal_costrecord";
    }

    /**
     * 逆向核销动作校验，校验是否生成凭证，核销日期是否早于当前期间
     *
     * @param costRecords
     * @param childIds
     * @param childEntryIds
     * @return void
     */
    protected void checkUnWriteOff(DynamicObject[] costRecords, ArrayList<Long> childIds, ArrayList<Long> childEntryIds, Set<Long> bizbillIds) {
        // Fills childIds, childEntryIds and bizbillIds from the records before any check fails, so
        // callers get them filled on success. A null array returns without filling them or
        // checking.
        boolean hasVoucher = false;
        boolean lessCurrentPeriod = false;
        if(costRecords == null) {
            return;
        }
        int cSize = costRecords.length;
        Set<String> voucherbillNumber = new HashSet<>(cSize);
        Set<String> periodbillNumber = new HashSet<>(cSize);
        Set<Long> idSet = new HashSet<>(cSize);
        Set<Long> costAccountIdSet = new HashSet<>(16);
        for (DynamicObject record : costRecords) {
            idSet.add(record.getLong("id"));
            costAccountIdSet.add(record.getLong("costaccount.id"));
        }

        // Current periods and voucher sources are fetched once for all records rather than per
        // record.
        Map<Long, DynamicObject> curPeriodMap = PeriodHelper.getCurrentPeriods(costAccountIdSet);
        Map<Long,List<String>> vouSourceMap = getVouSourceMap(idSet);
        for (DynamicObject record : costRecords) {
            childIds.add(record.getLong("id"));
            bizbillIds.add(record.getLong("bizbillid"));
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                childEntryIds.add(entry.getLong("id"));
            }

            // Each flag is checked only until it first becomes true.
            if (!hasVoucher) {
                hasVoucher = this.hasVoucher(record, vouSourceMap);
            }
            if (!lessCurrentPeriod) {
                lessCurrentPeriod = this.lessCurrentPeriod(record, curPeriodMap);
            }

            if (hasVoucher) {
                voucherbillNumber.add(record.getString("billno"));
            }
            if (lessCurrentPeriod) {
                periodbillNumber.add(record.getString("billno"));
            }
        }

        // The voucher check is reported before the period check, so a batch failing both shows
        // only the voucher error.
        if (hasVoucher) {
            StringBuffer msg = new StringBuffer();
            // 核销拆单生成的成本记录已生成凭证。单据编号为：
            msg.append(ResManager.loadKDString("核销拆单生成的成本记录已生成凭证。单据编号为：",
                    "PurUnWriteOffServiceProcess_1", "fi-cal-business", new Object[0])).append(voucherbillNumber);
            throw new KDBizException(msg.toString());
        }

        if (lessCurrentPeriod) {
            StringBuffer msg = new StringBuffer();
            // 反核销失败，失败原因为：核销拆单生成的成本记录的期间或核销日期为往期。单据编号
            msg.append(ResManager.loadKDString("反核销失败，失败原因为：核销拆单生成的成本记录的期间或核销日期为往期。单据编号",
                    "PurUnWriteOffServiceProcess_2", "fi-cal-business", new Object[0])).append(periodbillNumber);
            throw new KDBizException(msg.toString());
        }
    }

    /**
     * 是否已生成A、B记录的凭证
     *
     * @param record
     * @return
     */
    protected boolean hasVoucher(DynamicObject record, Map<Long, List<String> > vouSourceMap) {
        long recordID = record.getLong("id");
        return hasVoucher(recordID, vouSourceMap);
    }

    /**
     * 是否已生成A、B记录的凭证
     *
     * @param recordID
     * @return
     */
    protected boolean hasVoucher(Long recordID, Map<Long, List<String> > vouSourceMap) {
        // A record without vouchers is absent from the map and counts as having none; only sources
        // A and B count.
        List<String> voucherSources = vouSourceMap.get(recordID);
        if(voucherSources == null) {
            return false;
        }
        for (String vouchersource : voucherSources) {
            if ("A".equals(vouchersource) || "B".equals(vouchersource)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 单据日期是否小于当前期间
     *
     * @param record
     * @return
     */
    protected boolean lessCurrentPeriod(DynamicObject record, Map<Long, DynamicObject> curPeriodMap) {
        // True when the record's write-off date falls before the begin date of its account's
        // current period; an account with no current period returns false. For example, a
        // write-off date the day before the current period starts returns true.
        long costAccountID = record.getLong("costaccount.id");
        Date witeOffDate = record.getDate("writeoffdate");

        DynamicObject curPeriod = curPeriodMap.get(costAccountID);
        if (curPeriod == null) {
            return false;
        }
        Date currentPeriodDate = curPeriod.getDate("begindate");
        if (witeOffDate.compareTo(currentPeriodDate) >= 0) {
            return false;
        }
        return true;
    }

    /**
     * 获取凭证来源与核算记录ID map
     * @param idSet
     */
    protected Map<Long,List<String>> getVouSourceMap(Set<Long> idSet) {
        // Groups the voucher sources of cal_voucher rows by cost record id; a record with several
        // vouchers gets several list items.
        Map<Long,List<String>> vouSourceMap = new HashMap<>(idSet.size());
        QFilter filter = new QFilter("costrecordid","in",idSet);
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_voucher", "costrecordid,vouchersource",new QFilter[]{filter});
        for(DynamicObject info:coll){
            List<String> list = vouSourceMap.get(info.getLong("costrecordid"));
            if (list == null){
                list = new ArrayList<>(16);
                vouSourceMap.put(info.getLong("costrecordid"),list);
            }
            list.add(info.getString("vouchersource"));
        }
        return vouSourceMap;
    }


    private String getCostRecordABillNo(String srcBillNo, Long bizBillId,
                                        Long writeOffPeriodId, Long costAccountId,
                                        int periodNumber, Long ancestorbillid) {
        // The sequence defaults to 001 and otherwise follows the highest existing non-charge-off A
        // number of the same bill, period, account and ancestor.
        String sn = "001";
        QFilter filters = new QFilter("bizbillid", "=", bizBillId);
        filters.and("writeoffperiod", "=", writeOffPeriodId);
        filters.and("writeoffstatus", "=", "A");
        filters.and("costaccount", "=", costAccountId);
        filters.and("ischargeoff", "=", Boolean.FALSE);
        filters.and("entry.ancestorbillid", "=", ancestorbillid);

        DynamicObjectCollection maxBillNoAinfos = QueryServiceHelper.query("cal_costrecord", "billno",
                filters.toArray(), "billno desc", 1);

        if (maxBillNoAinfos != null && !maxBillNoAinfos.isEmpty()) {
            String maxBillNo = ((DynamicObject) maxBillNoAinfos.get(0)).getString("billno");
            // The last dash segment plus one becomes the new sequence: "S-A-P-004" yields 5. A
            // trailing "A" from older numbering keeps 0, and a non-numeric segment is logged and
            // also keeps 0, so both fall back to 001.
            String[] billNoArrays = maxBillNo.split("-");
            int snum = 0;

            try {
                if (!"A".equals(billNoArrays[billNoArrays.length - 1])) {
                    snum = Integer.parseInt(billNoArrays[billNoArrays.length - 1]) + 1;
                }
            } catch (Exception e) {
                logger.info("子单A为历史数据:" + maxBillNo);
            }
            if (snum > 0) {
                sn = String.valueOf(snum);
                // Left-pads to three digits, so 5 becomes "005"; values of four or more digits get
                // no padding.
                int zeroCount = 3 - sn.length();
                StringBuilder zeroStr = new StringBuilder();
                for (int i = 0; i < zeroCount; i++) {
                    zeroStr.append("0");
                }
                sn = zeroStr + sn;
            }
        }

        String billNo = srcBillNo + "-A" + "-" + periodNumber + "-" + sn;
        return billNo;
    }

    private void handleAfterCostRecordB(Long writeOffPeriodId, Long bizBillId, Long costAccountId,
                                        DynamicObject newRecordA, DynamicObject oldCostRecordInfo,
                                        Map<Long, DynamicObject> groupMap, boolean isRedBill,
                                        Map<String, DynamicObject> oldCostRecordDetailMap,
                                        Map<String, DynamicObject> costRecordADetailMap,
                                        Long ancestorbillid) {
        // 处理后续已核销期间
        bizBillIds.add(bizBillId);
        // Selects this bill's B records of later periods with the same account, bill type and
        // ancestor, which must shrink by the same A.
        QFilter q = new QFilter("writeoffperiod", ">", writeOffPeriodId);
        q.and("bizbillid", "=", bizBillId);
        q.and("writeoffstatus", "=", "B");
        q.and("costaccount", "=", costAccountId);
        q.and("calbilltype", "=", this.calBillType);
        q.and("entry.ancestorbillid", "=", ancestorbillid);
        DynamicObject[] afterPeriodRecordBs = BusinessDataServiceHelper.load("cal_costrecord",
                this.getCostReorcdField(), q.toArray());
        if (afterPeriodRecordBs == null || afterPeriodRecordBs.length == 0) {
            return;
        }

        // The sharding hint routes by bizbillid for all work inside the block, including deletes
        // and saves.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{
                        new ShardingHintContext.ShardingHintCondition("bizbillid", FilterType.eq, bizBillId)
                })) {
            ctx.set();
            for (DynamicObject afterRecordB : afterPeriodRecordBs) {
                Map<Long, String> recordBMap = new HashMap<>(8);
                recordBMap.put(afterRecordB.getLong("id"), afterRecordB.getString("billno"));
                // Each later B must be free of A- or B-sourced vouchers before it is changed.
                this.checkVoucher(recordBMap);
                this.dealRecordB(newRecordA, afterRecordB, groupMap, isRedBill);
                // A later B emptied by dealRecordB is deleted, and the source's ancestors take
                // that B's period as their end period, overwriting any earlier mapping.
                if (afterRecordB.getDynamicObjectCollection("entry").size() == 0) {
                    DeleteServiceHelper.delete("cal_costrecord",
                            new QFilter("id", "=", afterRecordB.getLong("id")).toArray());
                    // 修改当前核算记录的核销截止期间，作为已经核销完成的核销记录后续不再映射核销
                    DynamicObjectCollection entrys = oldCostRecordInfo.getDynamicObjectCollection("entry");
                    long srcBillId = oldCostRecordInfo.getLong("id");
                    long writeOffPeriodB = afterRecordB.getDynamicObject("writeoffperiod").getLong("id");
                    for (DynamicObject item : entrys) {
                        Long ancestorBillId = item.getLong("ancestorbillid");
                        if (ancestorBillId == 0) {
                            ancestorBillId = srcBillId;
                        }
                        ancesBillIdWriteoffEndPeriodMap.put(ancestorBillId, writeOffPeriodB);
                    }
                } else {
                    // A B that still has entries is saved, and its details are rebuilt with isNewB
                    // false.
                    SaveServiceHelper.save(new DynamicObject[]{afterRecordB});
                    this.buildCostRecordBDetail(oldCostRecordDetailMap, costRecordADetailMap, afterRecordB, false);
                }
            }
        }
    }

    private void checkWriteoffIsOver(DynamicObject oldCostRecordInfo, boolean isRedBill,
                                     Map<Long, DynamicObject> groupMap) {
        // 已有核销截止期间的记录不可再核销
        if (oldCostRecordInfo.getDynamicObject("writeoffendperiod") != null) {
            throw new KDBizException(new ErrorCode("5",
                    ResManager.loadKDString("业务数据多核销，请检查核销记录",
                            "AbstractWriteOffServiceProcess_2", "fi-cal-business", new Object[0])),
                    new Object[0]);
        }

        DynamicObjectCollection entrys = oldCostRecordInfo.getDynamicObjectCollection("entry");
        for (int i = entrys.size() - 1;i>=0;i--) {
            DynamicObject entry = (DynamicObject)entrys.get(i);
            // 核销数量不能超过成本记录分录的数量
            Long purEntryID = entry.getLong("bizbillentryid");
            DynamicObject writeOffInfo = groupMap.get(purEntryID);
            BigDecimal writeOffqty = BigDecimal.ZERO;
            if (writeOffInfo != null) {
                String baseQtyField = this.verifybaseqty;
                if (isRedBill) {
                    baseQtyField = this.assitVerifyBaseQty;
                }
                // Red bills compare e_verifybaseqty and blue bills verifybaseqty; an entry without
                // write-off info compares zero and always passes.
                writeOffqty = writeOffInfo.getBigDecimal(baseQtyField);
            }
            BigDecimal baseqty = entry.getBigDecimal("baseqty");
            // Absolute values are compared so that negative red quantities work. For example,
            // baseqty -10 with write-off 8 passes, but 12 fails.
            if (writeOffqty.abs().compareTo(baseqty.abs()) > 0) {
                throw new KDBizException(new ErrorCode("5",
                        ResManager.loadKDString("业务数据多核销，请检查核销记录",
                                "AbstractWriteOffServiceProcess_2", "fi-cal-business", new Object[0])),
                        new Object[0]);
            }
        }
    }

    protected void addQueue(){
        if (writeOffInfos == null || writeOffInfos.length == 0) {
            return;
        }
        Map<String,String> param = new HashMap<>(16);
        // The retry flag is sent with the original action name and infos to CalBizService
        // doService.
        param.put("retry", "1");
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                new Object[] { actionName,param,writeOffInfos});
    }

    protected void checkBillAudit() {
        // 收集实例中的有效单据
        Map<Long, String> billIdNumMap = new HashMap<>(16);
        // Collects the main and assisting bills whose entity is one of the four inventory bill
        // types checked by isSynBillEntity.
        for (DynamicObject wfDyc : writeOffInfos) {
            String mainBillEntity = wfDyc.getString("billtype");
            if (isSynBillEntity(mainBillEntity)) {
                billIdNumMap.put(wfDyc.getLong("billid"), wfDyc.getString("billno"));
            }

            DynamicObjectCollection wfEntryDycs = wfDyc.getDynamicObjectCollection("entry");
            for (DynamicObject wfEntryDyc : wfEntryDycs) {
                String assBillEntity = wfEntryDyc.getString("e_billtype");
                if (isSynBillEntity(assBillEntity)) {
                    billIdNumMap.put(wfEntryDyc.getLong("e_billid"), wfEntryDyc.getString("e_billno"));
                }
            }
        }
        // 移除存在的成本记录单据
        QFilter bizBillIdFilter = new QFilter("bizbillid", "in", billIdNumMap.keySet());
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        try (DataSet costRecordDs = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", "bizbillid",
                new QFilter[] { bizBillIdFilter, billStatusFilter }, null)) {
            // Bills that already have a status C cost record are dropped; the loop stops early
            // once none remain.
            for (Row row : costRecordDs) {
                billIdNumMap.remove(row.getLong("bizbillid"));
                if (billIdNumMap.isEmpty()) {
                    break;
                }
            }
        }
        if (billIdNumMap.isEmpty()) {
            return;
        }
        // 未找到已审核的核算成本记录，请查看核算业务处理日志或稍后重新执行
        String msg = ResManager.loadKDString(
                "未找到已审核的核算成本记录，请查看核算业务处理日志或稍后重新执行",
                "AbstractWriteOffServiceProcess_0", "fi-cal-business", new Object[0]);
        // The remaining bill numbers are joined with "、" into the message, and the infos are
        // queued for retry before throwing.
        String billNo = String.join("、", billIdNumMap.values());
        msg += "："+billNo;
        addQueue();
        throw new KDBizException(msg);
    }

    protected Set<Long> getBizBillIdByWfRecord(DynamicObject[] wfRecordDycs) {
        // Returns a new set of main and assisting bill ids; the field of the same name is not
        // touched.
        Set<Long> bizBillIds = new HashSet<>(16);
        for (DynamicObject wfRecordDyc : wfRecordDycs) {
            bizBillIds.add(wfRecordDyc.getLong("billid"));
            for (DynamicObject wfEntryDyc : wfRecordDyc.getDynamicObjectCollection("entry")) {
                bizBillIds.add(wfEntryDyc.getLong("e_billid"));
            }
        }
        return bizBillIds;
    }

    private boolean isSynBillEntity(String entity) {
        // Only im_purinbill, im_saloutbill, im_mdc_ominbill and im_ospurinbill count.
        return "im_purinbill".equals(entity) || "im_saloutbill".equals(entity) || "im_mdc_ominbill".equals(entity) || "im_ospurinbill".equals(entity);
    }

    protected void writeBackIsVoucherUncheck(Set<Long> ancestorIds, Set<Long> bizbillIds) {
        // Works on a copy, so the caller's ancestor set is not changed.
        Set<Long> copyAncestorIds = new HashSet<>(ancestorIds);
        //收集不需要生成凭证的单据
        QFilter bizBillIdFilter = new QFilter("bizbillid", "in", bizbillIds);
        QFilter ancFilter = new QFilter("entry.ancestorbillid", "in", copyAncestorIds);
        DataSet ancNoVouchDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "id,issplitcreate,entry.ancestorbillid,isinitbill,dischargetype,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher",
                new QFilter[] { ancFilter,bizBillIdFilter }, null);
        QFilter filter = new QFilter("id", "in", copyAncestorIds);
        DataSet noVoucherDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "id,issplitcreate,entry.ancestorbillid,isinitbill,dischargetype,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher",
                new QFilter[] { filter, bizBillIdFilter }, null);
        // Combines split children of the ancestors with the ancestors themselves, both limited to
        // the given business bills.
        noVoucherDataSet = noVoucherDataSet.union(ancNoVouchDataSet);

        for (Row row : noVoucherDataSet) {
            // A row counts as carrying a voucher when any of five voucher flags is set. For an
            // initial bill with discharge type BILLCOMECLEAR, istempvoucher is ignored.
            boolean isVoucher = row.getBoolean("isfivoucher") || row.getBoolean("istempvoucher") || row.getBoolean("isdischargevoucher") || row.getBoolean("iscostcarryover") || row.getBoolean("isfeevoucher");
            if (row.getBoolean("isinitbill") && DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(row.getString("dischargetype"))) {
                isVoucher = row.getBoolean("isfivoucher") ||  row.getBoolean("isdischargevoucher") || row.getBoolean("iscostcarryover") || row.getBoolean("isfeevoucher");
            }
            if (isVoucher) {
                // A split child with a voucher keeps its ancestor's flag, and an original record
                // with a voucher keeps its own.
                if (row.getBoolean("issplitcreate")) {
                    copyAncestorIds.remove(row.getLong("entry.ancestorbillid"));
                } else {
                    copyAncestorIds.remove(row.getLong("id"));
                }
            }
        }
        if(!copyAncestorIds.isEmpty()) {
            // Ancestors left in the copy get fisvoucher cleared, and only rows where it is
            // currently set are updated.
            DB.execute(DBRoute.of("cal"), "update t_cal_calcostrecord set fisvoucher = '0' where fid in (" + StringUtils.join(copyAncestorIds.toArray(), ',') +") and fisvoucher = '1'");
        }
    }
}
