/*
 * Generates accounting bills and the cost records that hang off them for a batch of submitted
 * business bills. doProcessor is the entry point. It calls init with the first bill, drops bills
 * that fail the operation check, and deletes stale status-B records. It then builds accounting
 * bills from the enabled mapping rules in createCalBill, and builds one cost record per accounting
 * bill and cost account in createCostRecord. errMap and cantDelSet collect per-bill failures
 * across all stages. The finally block reports those failures, then deletes the records and
 * accounting bills of failed bills that are not protected by cantDelSet.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.builder.CostAccountCache;
import kd.fi.cal.business.builder.CostRecordBuilder;
import kd.fi.cal.business.builder.IBillNoGenerator;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.CalBillInfo;
import kd.fi.cal.business.process.inner.CostRecordCostHandle;
import kd.fi.cal.business.process.inner.Field;
import kd.fi.cal.business.process.inner.FieldMappingResult;
import kd.fi.cal.business.process.inner.FilterInfoChecker;
import kd.fi.cal.business.process.inner.QueueTypeHelper;
import kd.fi.cal.business.process.inner.SyncOpLegalChecker;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.AccountTypeHelperNew;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.MulCalBillSyncRuleHelper;
import kd.fi.cal.common.helper.StopSyncBizBillHelper;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DBUtil;

/**
 * 生成核算单与核算成本记录
 */
public class CreateCostRecordProcess extends AbstractBizProcessor {

    /**
     * Also used for the stage-timing messages that createCostRecord and createCalBill write out.
     */
    private static final Log logger = LogFactory.getLog(CreateCostRecordProcess.class);

    /**
     * Selector used by getCalBillRules when loading mapping rules: rule header, target accounting
     * bill, field-map entries, the serialized filter and the error tip.
     */
    private static final String CALRULEFIELDS = "id,number,calbill.id,calbill.number,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,filter,filter_tag,fieldmap.isextendfield,errortip";

    /**
     * Caches cost accounts per owner id for the life of this processor, so each owner is queried
     * at most once. Empty results are cached as well.
     */
    private Map<Long, DynamicObjectCollection> costAccountMap = new HashMap<>(32);

    /**
     * Selector for cost-account queries in getAllCostAccount. It pulls the calculation policy,
     * currency precisions and accounting org that the record builder may need.
     */
    private static final String COSTACCOUNTFIELDS = "id,name,number,calpolicy,calpolicy.currency,calpolicy.currency.amtprecision,calpolicy.currency.priceprecision,dividebasis,"
            + "calpolicy.currency.number,calpolicy.currency.name,calpolicy.convertmode,calpolicy.exratetable,calpolicy.calbycostelement,calpolicy.supporttaxamt,calorg,calorg.name,calorg.number";

    /**
     * 记录参与存货核算的库存事务
     */
    private Set<Long> isCalInvSchemeIds = new HashSet<>(16);

    /**
     * 记录参与存货核算的库存类型
     */
    private Set<Long> isCalInvTypeIds = new HashSet<>(16);

    /**
     * 核算单据类型缓存
     */
    private Map<String, CalBillInfo> calbilltypemap;

    /**
     * 业务单据实体类型
     */
    private MainEntityType bizbillentitytype;

    /**
     * 业务单据实体名称
     */
    private String bizbillentityname;

    /**
     * 分录标识
     */
    private String bizbillentrykey;


    /**
     * The bos_entityobject row for the business entity, loaded in init. It is stamped on every
     * accounting bill as bizentityobject.
     */
    private DynamicObject bizEntityObject;

    /**
     * 核算单ID对应的扩展字段名集合
     */
    private Map<Long, Set<String>> exFieldMap = new HashMap<>(32);

    /**
     * Per business bill id, the error to report. Each stage adds to it, a later entry for the same
     * bill replaces an earlier one, and the finally block in doProcessor reports all of them.
     */
    private Map<Long, SynBillErrInfo> errMap = new HashMap<>(32);

    /**
     * Business bill ids whose existing accounting data must survive the cleanup in doProcessor's
     * finally block, even though they appear in errMap.
     */
    private Set<Long> cantDelSet = new HashSet<>(16);

    /**
     * Only bizBills[0] drives init, so every bill in the batch is expected to share its entity
     * type. Returns silently on null or empty input.
     */
    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        try {
            if (bizBills == null || bizBills.length < 1) {
                return;
            }
            DynamicObject bizBill = bizBills[0];

            // A null first element is a hard failure rather than a per-bill error. The finally
            // block still runs, but errMap is empty at that point.
            if (bizBill == null) {
                throw new KDBizException(ResManager.loadKDString("业务单据不存在，可能已经被删除了",
                        "SyncBizBill4AuditServiceProcess_0", "fi-cal-business", new Object[0]));
            }
            // init must run before anything else, because every later step reads
            // bizbillentityname, bizbillentrykey and the cached entity object.
            init(bizBill);


            // Initial-balance bills produce no cost records through this processor.
            if ("im_initbill".equals(bizbillentityname)) {
                return;
            }


            // Bills that fail the submit check are recorded in errMap and also in cantDelSet.
            // Their existing accounting data is therefore kept, and only the bills that passed
            // continue.
            SyncOpLegalChecker opCheck = new SyncOpLegalChecker(bizBills,
                    ActionEnum.SUBMIT.getValue());
            opCheck.doCheck();
            errMap.putAll(opCheck.getErrMap());
            cantDelSet.addAll(opCheck.getErrMap().keySet());
            // From here on, bizBills holds only the bills that passed the check.
            bizBills = opCheck.getSuccessOpBizBillDycs().values().toArray(new DynamicObject[0]);

            // 业务单据修改时间晚于已有暂存成本记录时，删除旧的核算记录
            reSycnCalRecord(opCheck.getSucessBizBillIdDBCostRecordMap(), opCheck.getSucessDbBizBillIdDycsMap().values());

            // Keys are "bizBillId,ownerId". An empty map means no accounting bill was built, so
            // the bill-status update is skipped.
            Map<String, List<DynamicObject>> calBillMap = createCalBill(bizBills);
            if (calBillMap.isEmpty()) {
                return;
            }
            // String.valueOf turns a missing "type" parameter into the string "null". The value is
            // passed on to price-source and cost handling.
            String type = String.valueOf(params.get("type"));
            // Returns the cost records grouped by business bill id, holding only bills that got
            // through every check.
            Map<Long, Set<DynamicObject>> costRecordMap = createCostRecord(calBillMap, type);

            if (costRecordMap.isEmpty()) {
                return;
            }

            // 停用校验及标记
            Map<Long, SynBillErrInfo> stopSyncBizBillMap = new StopSyncBizBillHelper().doStopSync(costRecordMap);
            if (stopSyncBizBillMap != null && !stopSyncBizBillMap.isEmpty()) {
                errMap.putAll(stopSyncBizBillMap);
            }


            // Charge-off flags are written only after the cost records have been saved inside
            // createCostRecord.
            setChargeOffInfo(costRecordMap);
            // Passes the "bizBillId,ownerId" keys; updateBillStatus uses only the business bill id
            // part.
            updateBillStatus(calBillMap.keySet());
        } finally {
            // Runs even when an exception escapes, so partial results of a failed run are cleaned
            // up.
            if (!errMap.isEmpty()) {
                for (Map.Entry<Long, SynBillErrInfo> entry : errMap.entrySet()) {
                    addErrorMsg(entry.getKey(), entry.getValue());
                }

                // 不在cantDelSet中的出错单据，删除其成本记录和核算单
                Set<Long> idSet = errMap.keySet();
                // idSet is a view of errMap's keys, so this removal also drops those bills from
                // errMap. Their messages were already reported in the loop above.
                idSet.removeAll(cantDelSet);
                if (!idSet.isEmpty()) {
                    QFilter q1 = new QFilter("bizbillid", QCP.in, idSet);

                    // Only status A and B rows are deleted, so records that moved past those
                    // statuses stay in place.
                    q1.and(new QFilter("billstatus", QCP.in, Arrays.asList("A", "B")));

                    DeleteServiceHelper.delete("cal_costrecord_subentity", q1.toArray());
                    logger.info("CreateCostRecordProcess-成本记录删除：");

                    DeleteServiceHelper.delete("cal_incalbill", q1.toArray());
                    DeleteServiceHelper.delete("cal_outcalbill", q1.toArray());
                    logger.info("CreateCostRecordProcess-核算单删除：");
                }
            }
        }
    }

    /**
     * Deletes existing cost records that the business bill has outdated, so they can be rebuilt.
     * lastupdatetime is compared when the entity defines it and the value is present, otherwise
     * modifytime. For example, a bill changed at 10:05 with a status-B record stamped 10:00 is
     * reloaded; a record stamped 10:10 is kept.
     */
    private void reSycnCalRecord(Map<Long, DynamicObject> bizBillIdCostRecordMap, Collection<DynamicObject> dbBizBills) {
        if (bizBillIdCostRecordMap.size() == 0) {
            return;
        }
        Set<Long> reLoadIds = new HashSet<>(16);
        // The property check is made once per call, against the entity metadata rather than each
        // row.
        boolean containsLastupdatetimeField = EntityMetadataCache.getDataEntityType(bizbillentityname).getProperties().containsKey("lastupdatetime");
        for (DynamicObject bizInfo : dbBizBills) {
            long id = bizInfo.getLong("id");
            DynamicObject costRecordDyc = bizBillIdCostRecordMap.get(id);
            if (costRecordDyc == null) {
                continue;
            }
            Date bizBillMdiTime = null;
            Date costMdiTime = null;
            if (containsLastupdatetimeField) {
                bizBillMdiTime = bizInfo.getDate("lastupdatetime");
                costMdiTime = costRecordDyc.getDate("lastupdatetime");
            }

            // The fallback to modifytime assumes that field is filled whenever lastupdatetime is
            // absent.
            long time = null == bizBillMdiTime ? bizInfo.getDate("modifytime").getTime() : bizBillMdiTime.getTime();
            long bizTime = null == costMdiTime ? costRecordDyc.getDate("modifytime").getTime() : costMdiTime.getTime();
            // Only status B records are rebuilt. Records in any other status are left alone even
            // if they are older than the bill.
            if (bizTime < time && "B".equals(costRecordDyc.getString("billstatus"))) {
                reLoadIds.add(id);
            }
        }

        if (reLoadIds.size() == 0) {
            return;
        }


        // Deletes the group relations first, then the records and accounting bills.
        deleteCostRecord(reLoadIds);
    }


    /**
     * Group relations are removed before the rows they refer to are deleted.
     */
    private void deleteCostRecord(Set<Long> reLoadIds) {
        QFilter qs = new QFilter("bizbillid", "in", reLoadIds);

        // 删除关联关系
        new BillGroupRelationHelper().getAndRemoveRelations(qs, false);
        // 删除所有的记录
        removeAllRecord(reLoadIds);
    }

    /**
     * Deletes every cost record, cost-record detail and in/out accounting bill tied to the given
     * business bill ids.
     */
    private void removeAllRecord(Set<Long> reLoadIds) {
        QFilter qs = new QFilter("bizbillid", "in", reLoadIds);

        QFilter[] filter = qs.toArray();
        Set<Object> recordIds = new HashSet<>(8);
        Set<Long> entryIds = new HashSet<>(256);
        // One row per record entry, so the id set collapses the repeated record ids while entryIds
        // gathers every entry.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id,billno,isinitbill,entry.id,biztype", filter, null)) {
            for (Row row : dataSet) {
                recordIds.add(row.getLong("id"));
                entryIds.add(row.getLong("entry.id"));
            }
        }

        DeleteServiceHelper.delete("cal_costrecord", new QFilter("id", QCP.in, recordIds).toArray());
        // The detail delete runs under a sharding hint on t_cal_calcostrecord limited to the
        // collected record ids, so the lookup is routed by those ids.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, recordIds)})) {
            ctx.set();
            DeleteServiceHelper.delete("cal_costrecord_detail", new QFilter("entryid", QCP.in, entryIds).toArray());
        }
        // Both accounting-bill types are removed by the same bizbillid filter.
        DeleteServiceHelper.delete("cal_incalbill", filter);
        DeleteServiceHelper.delete("cal_outcalbill", filter);
    }


    /**
     * 设置被冲销的业务单据为已被冲销状态
     *
     * @param costRecordMap
     */
    private void setChargeOffInfo(Map<Long, Set<DynamicObject>> costRecordMap) {
        // Exits unless the business entity defines an ischargeoff field with a non-empty alias.
        // Entities without the field never mark anything.
        MainEntityType bizBillEntity = MetadataServiceHelper.getDataEntityType(this.bizbillentityname);
        IDataEntityProperty extFieldProperty = bizBillEntity.findProperty("ischargeoff");
        if (extFieldProperty == null ||
                "".equals(extFieldProperty.getAlias())) {
            return;
        }
        Set<Long> bizBillIds = new HashSet<>(16);
        // Gathers the business bill ids from every new cost record, across all accounting bills
        // and cost accounts.
        for (Map.Entry<Long, Set<DynamicObject>> entry : costRecordMap.entrySet()) {
            for (DynamicObject info : entry.getValue()) {
                bizBillIds.add(info.getLong("bizbillid"));
            }
        }


        if (bizBillIds.size() == 0) {
            return;
        }


        // Each statement takes the parameter tuple ("1", entity name, original bill id), so
        // charge-off bills flag the accounting data of the bills they reverse.
        String updateInCalBillSql = "update t_cal_incalbill set fischargeoffed = ? where fbizentityobjectid = ? and fbizbillid = ?";
        String updateOutCalBillSql = "update t_cal_outcalbill set fischargeoffed = ? where fbizentityobjectid = ? and fbizbillid = ?";
        // Cost records created by splitting (fissplitcreate other than '0') keep their flag
        // unchanged.
        String updateCostRecordSql = "update t_cal_calcostrecord set fischargeoffed = ? where fbizentityobjectid = ? and fbizbillid = ? "
                + "and fissplitcreate = '0'";
        Set<Long> chargeOffedIdSet = new HashSet<>(16);
        List<Object[]> updateParams = new ArrayList<>(16);


        // Only bills that are themselves charge-offs matter. The source bill id on each of their
        // entries names the bill being reversed.
        QFilter chargeOffQ = new QFilter("id", QCP.in, bizBillIds);
        chargeOffQ.and("ischargeoff", QCP.equals, "1");
        try (DataSet chargeOffInfos = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.bizbillentityname, "billentry.srcbillid", chargeOffQ.toArray(), null)) {
            if (chargeOffInfos.isEmpty()) {
                return;
            }
            for (Row row : chargeOffInfos) {
                chargeOffedIdSet.add(row.getLong("billentry.srcbillid"));
            }
        }
        // The set removes duplicates, so a source bill referenced by several entries is updated
        // only once.
        for (Long chargeOffedId : chargeOffedIdSet) {
            updateParams.add(new Object[]{"1", this.bizbillentityname, chargeOffedId});
        }
        // The same parameter list is applied to in-bills, out-bills and cost records, in that
        // order.
        if (updateParams.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateInCalBillSql, updateParams);
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateOutCalBillSql, updateParams);
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostRecordSql, updateParams);
        }

    }

    /**
     * The incoming strings are "bizBillId,ownerId" keys, so every cost record of those business
     * bills is moved to status B in one statement. For example, "1001,55" contributes 1001.
     */
    private void updateBillStatus(Set<String> calBillIds) {
        Set<Long> calBillIdsNew = new HashSet<>(16);
        for (String item : calBillIds) {
            String calBillId = item.split(",")[0];
            calBillIdsNew.add(Long.valueOf(calBillId));
        }

        // The helper builds the SQL IN list that is concatenated straight into the update
        // statement.
        String ids = DBUtil.getInStringFromSet2(calBillIdsNew);

        String updateSql = "update t_cal_calcostrecord set fbillstatus = 'B' where fbizbillid in " + ids;
        DB.execute(CommonUtils.getCalDBRouteKey(), updateSql);

    }

    /**
     * @param calBillMap key-bizbillid,accid(owner), value-calbilList
     */
    private Map<Long, Set<DynamicObject>> createCostRecord(Map<String, List<DynamicObject>> calBillMap, String type) {
        // Builds cost records for every accounting bill against every usable cost account of the
        // bill's owner, then filters, enriches and saves them. If any bill or account fails, the
        // whole business bill is dropped from the result. beginTime and currtime only feed timing
        // messages.
        long beginTime = System.currentTimeMillis();
        Long currtime = System.currentTimeMillis();
        Collection<DynamicObject> costAccounts = null;
        // key-bizbillid;value-cosrecset
        Map<Long, Set<DynamicObject>> costRecordMap = new HashMap<>();
        Set<DynamicObject> costRecordAllSet = new HashSet<>(16);
        Map<Long, CostAccountCache> costAccountCache = new HashMap<>();

        // Caches owner names for error messages, so repeated owners without cost accounts are
        // looked up only once.
        Map<Long, DynamicObject> ownerMap = new HashMap<Long, DynamicObject>();
        // A single id generator for all new cost records in this call.
        IDGenerator cosRecIdGen = new IDGenerator("t_cal_calcostrecord");
        for (Map.Entry<String, List<DynamicObject>> mapEntry : calBillMap.entrySet()) {
            // 当前业务单据与货主下各核算单、各成本账簿生成的成本记录
            Set<DynamicObject> costRecordSet = new HashSet<>(16);

            String key = mapEntry.getKey();

            // 业务单据的id
            long billId = Long.parseLong(key.split(",")[0]);
            Long ownerId = Long.valueOf(key.split(",")[1]);
            // Cost accounts are cached per owner in costAccountMap.
            costAccounts = getAllCostAccount(ownerId);
            // With no cost account, the owner is looked up as an org, then as a supplier, then as
            // a customer, only to name it in the message. An unknown owner shows as an empty name.
            if (costAccounts.isEmpty()) {
                DynamicObject owner = ownerMap.get(ownerId);
                if (owner == null) {
                    owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org", "id,number,name");
                }
                if (owner == null) {
                    owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bd_supplier", "id,number,name");
                }
                if (owner == null) {
                    owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bd_customer", "id,number,name");
                }

                if (owner != null) {
                    ownerMap.put(ownerId, owner);
                }
                String msg = String.format(
                        ResManager.loadKDString("货主【%1$s】没有找到可用的成本账簿", "SyncBizBill4AuditServiceProcess_27",
                                "fi-cal-business", new Object[0]),
                        owner == null ? "" : owner.getString("number") + "（" + owner.getString("name") + "）");
                errMap.put(billId, new SynBillErrInfo("3", msg));
                continue;
            }
            int size = costAccounts.size();
            DynamicObject calBill = null;
            if (size > 0) {
                List<DynamicObject> calBillList = mapEntry.getValue();
                int listSize = calBillList.size();
                // With a single accounting bill, the record number equals the bill number; with
                // several, a sequence suffix is appended.
                boolean isSingle = (listSize == 1 ? true : false);
                if (listSize > 1) {
                    // 出库在前，入库在后
                    Collections.sort(calBillList, new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject o1, DynamicObject o2) {
                            if ("cal_outcalbill".equals(o1.getDataEntityType().getName())) {
                                return -1;
                            } else if ("cal_incalbill".equals(o1.getDataEntityType().getName())) {
                                return 1;
                            }
                            return 0;
                        }
                    });
                }
                // The first failure for any accounting bill or cost account stops all further
                // records for this business bill. Records already built are discarded, because the
                // set is never added to costRecordMap.
                boolean isErr = false;
                currtime = System.currentTimeMillis();
                for (int i = 0; i < listSize; i++) {
                    calBill = calBillList.get(i);
                    String calNo = calBill.getString("billNo");
                    for (DynamicObject costAccount : costAccounts) {

                        // Every cost account's record for the same accounting bill gets the same
                        // number. For example, with two bills the second is numbered "calNo-2".
                        IBillNoGenerator generator = new CostRecordNoGenerator(calNo, isSingle, i + 1);
                        // Extension field names were registered per accounting bill id by
                        // createCalBill.
                        Set<String> exFieldSet = exFieldMap.get(calBill.getLong("id"));
                        try {
                            CostRecordBuilder builder = new CostRecordBuilder(calBill, costAccount, exFieldSet, costAccountCache);
                            DynamicObject record = builder.createCostRecord(generator, costAccountCache);
                            // The builder's id is replaced so that every record gets an id from
                            // the shared generator.
                            record.set("id", cosRecIdGen.getId());
                            costRecordSet.add(record);
                            continue;
                        } catch (KDBizException e) {
                            logger.error("CreateCostRecordProcess-异常", e);
                            // Business exceptions are recorded with code "3" and any other
                            // exception with code "4". Both end the loop through the break below.
                            errMap.put(billId, new SynBillErrInfo("3", e.getMessage()));
                            isErr = true;
                        } catch (Exception e) {
                            logger.error("CreateCostRecordProcess-异常", e);
                            errMap.put(billId, new SynBillErrInfo("4", e.getMessage()));
                            isErr = true;
                        }
                        break;
                    }

                    if (isErr) {
                        break;
                    }
                }
                logger.info("CreateCostRecordProcess-成本账簿:构造成本记录：" + (currtime - System.currentTimeMillis()));
                currtime = System.currentTimeMillis();
                // Records are merged under the business bill id, so several owners of the same
                // bill share one set.
                if (!isErr) {
                    Set<DynamicObject> set = costRecordMap.get(Long.valueOf(billId));
                    if (set == null) {
                        set = new HashSet<>(16);
                        costRecordMap.put(Long.valueOf(billId), set);
                    }
                    set.addAll(costRecordSet);
                }

            }
        }

        // Drops every bill already in errMap, including failures from earlier stages such as the
        // filter and multi-rule checks in createCalBill.
        for (long id : errMap.keySet()) {
            costRecordMap.remove(Long.valueOf(id));
        }
        if (costRecordMap.isEmpty()) {
            return costRecordMap;
        }
        // Flattens the records into one array for the batch helpers below.
        for (Map.Entry<Long, Set<DynamicObject>> entry : costRecordMap.entrySet()) {
            for (DynamicObject info : entry.getValue()) {
                costRecordAllSet.add(info);
            }
        }

        cacheInvSchemeAndInvTypeInfos();
        logger.info("CreateCostRecordProcess-缓存参与存货核算的库存事务和库存类型：" + (currtime - System.currentTimeMillis()));
        currtime = System.currentTimeMillis();

        DynamicObject[] infos = costRecordAllSet.toArray(new DynamicObject[costRecordAllSet.size()]);
        logger.info("CreateCostRecordProcess-开始处理核算成本记录分录的计价方法与核算范围：" + System.currentTimeMillis());

        // Fills each entry's accounting range and valuation method. The check below relies on
        // calrange having been set here.
        new AccountTypeHelperNew(infos).handleCalRangeAccountType();// 处理分录的核算范围与计价方法

        logger.info("CreateCostRecordProcess-不更新核算余额的业务类型id集合：" + (currtime - System.currentTimeMillis()));
        currtime = System.currentTimeMillis();

        // An iterator is used so that failing bills can be removed during the scan.
        Iterator<Map.Entry<Long, Set<DynamicObject>>> it = costRecordMap.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<Long, Set<DynamicObject>> entry = it.next();
            long billId = entry.getKey();
            Set<DynamicObject> set = entry.getValue();
            boolean isErr = false;
            for (DynamicObject info : set) {
                Object costAccountId = info.get("costaccount_id");
                DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
                for (DynamicObject entryInfo : coll) {
                    // A missing or zero accounting range fails the whole business bill with code
                    // "3". The message names the record's cost account.
                    if (entryInfo.get("calrange") == null || Long.parseLong(entryInfo.get("calrange").toString()) == 0) {
                        DynamicObject costAccountInfo = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount", "id,number,name");
                        String msg = String.format(
                                ResManager.loadKDString("成本账簿【%1$s）】没有找到可用的核算范围", "SyncBizBill4AuditServiceProcess_28",
                                        "fi-cal-business", new Object[0]),
                                costAccountInfo.getString("number") + "（" + costAccountInfo.getString("name"));
                        errMap.put(billId, new SynBillErrInfo("3", msg));
                        isErr = true;
                        break;
                    }
                }
                if (isErr) {
                    break;
                }
            }

            if (isErr) {
                it.remove();
            }
        }

        if (costRecordMap.isEmpty()) {
            return costRecordMap;
        }

        logger.info("CreateCostRecordProcess-结束处理核算成本记录分录的计价方法与核算范围：" + (currtime - System.currentTimeMillis()));
        currtime = System.currentTimeMillis();

        // Rebuilt after the removals above, so bills without an accounting range are not saved.
        costRecordAllSet.clear();
        for (Map.Entry<Long, Set<DynamicObject>> entry : costRecordMap.entrySet()) {
            for (DynamicObject info : entry.getValue()) {
                costRecordAllSet.add(info);
            }
        }


        infos = costRecordAllSet.toArray(new DynamicObject[costRecordAllSet.size()]);
        logger.info("CreateCostRecordProcess-不更新核算余额的业务类型id集合(产品委外)：" + (currtime - System.currentTimeMillis()));
        currtime = System.currentTimeMillis();
        if (infos.length < 1) {
            return costRecordMap;
        }

        // Steps run in this order: cost elements, price source, cost handling, save, queue type.
        // The cost handler sees the adjusted price source.
        CostElementHelper.addCostRecElements(infos);
        // Runs before CostRecordCostHandle so that entries with an explicit unit cost are treated
        // as document-specified.
        updateBeforeCostPriceSource(infos, type);
        CostRecordCostHandle costHandle = new CostRecordCostHandle(infos, type);
        costHandle.setBizBillEntityName(this.bizbillentityname);
        costHandle.setBizBillEntryKey(this.bizbillentrykey);
        costHandle.setSyncPrice(Boolean.TRUE);
        // The handler returns the array that is saved, replacing the earlier one.
        infos = costHandle.handle();
        Map<Long, SynBillErrInfo> noCostTypeErrMap = costHandle.getNoCostTypeErrMap();
        errMap.putAll(noCostTypeErrMap);
        calProcessContext.putCustomerParams("ifromsubmit", "true");

        // Bills with cost-handling or missing-cost-type errors go into cantDelSet. Their records
        // are still saved below and are not deleted by the cleanup in doProcessor.
        errMap.putAll(costHandle.getErrMap());
        cantDelSet.addAll(costHandle.getErrMap().keySet());
        cantDelSet.addAll(noCostTypeErrMap.keySet());
        // Saves every handled record, including those whose bills just received a cost-handling
        // error.
        SaveServiceHelper.save(infos);

        logger.info("CreateCostRecordProcess-插入成本结转明细表：" + (currtime - System.currentTimeMillis()));
        currtime = System.currentTimeMillis();

        logger.info("CreateCostRecordProcess-构造账簿是否分项结转：" + (currtime - System.currentTimeMillis()));
        currtime = System.currentTimeMillis();

        logger.info("CreateCostRecordProcess-设置子要素：" + (currtime - System.currentTimeMillis()));

        logger.info("CreateCostRecordProcess-保存核算记录：" + (currtime - System.currentTimeMillis()));
        currtime = System.currentTimeMillis();

        // Queue types are assigned after saving, using the same array.
        QueueTypeHelper.assignQueueType4CostRecord(infos);

        logger.info("CreateCostRecordProcess-赋值成本记录序列类型：" + (currtime - System.currentTimeMillis()));
        logger.info("CreateCostRecordProcess-结束创建核算成本记录：" + (beginTime - System.currentTimeMillis()));
        return costRecordMap;
    }

    /**
     * Marks an entry as document-specified when its price source is not one that expense
     * calculation updates for this type, and its unit actual cost is non-zero. For example, a unit
     * actual cost of 12.5 makes the entry DOCUMENT_SPECIFICATION; a cost of 0 or null leaves it
     * unchanged.
     */
    private void updateBeforeCostPriceSource(DynamicObject[] infos, String type) {
        for (DynamicObject costRecord : infos) {
            DynamicObjectCollection entrys = costRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                String costpricesource = entry.getString("costpricesource");
                // Entries whose price source is refreshed by expense calculation for this type
                // keep their current source.
                boolean isUpdateFromExpCalcute = CostPriceSourceTypeEnum.isUpdateFromExpCalcute(type, costpricesource);
                if (isUpdateFromExpCalcute) {
                    continue;
                }
                BigDecimal unitactualcost = entry.getBigDecimal("unitactualcost");
                if (unitactualcost == null || unitactualcost.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // Sets both the source value and its matching designated flag from the same enum
                // constant.
                entry.set("costpricesource", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
                entry.set("designatedcost", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
            }
        }
    }

    /**
     * 缓存参与存货核算的库存事务和库存类型
     */
    private void cacheInvSchemeAndInvTypeInfos() {
        // Adds the ids of inventory schemes and inventory types with isforwardamount true into the
        // instance sets. The sets grow across calls and are never cleared.
        QFilter invSchemeFilter = new QFilter("isforwardamount", "=", true);
        DynamicObjectCollection invSchemes = QueryServiceHelper.query("im_invscheme", "id", invSchemeFilter.toArray());
        for (DynamicObject dynamicObject : invSchemes) {
            this.isCalInvSchemeIds.add(dynamicObject.getLong("id"));
        }

        QFilter invTypeFilter = new QFilter("isforwardamount", "=", true);
        DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", "id", invTypeFilter.toArray());
        for (DynamicObject dynamicObject : invTypes) {
            this.isCalInvTypeIds.add(dynamicObject.getLong("id"));
        }
    }

    /**
     * @return key=bizbillid,accid(owner); value= calbill
     */
    private Map<String, List<DynamicObject>> createCalBill(DynamicObject[] bizBills) {
        // Builds accounting bills from every enabled mapping rule. For each business bill it
        // merges the entries that pass the rule's filter into one accounting bill per owner, then
        // saves each accounting bill type. Returns "bizBillId,ownerId" mapped to the accounting
        // bills of all types.
        long currtime = System.currentTimeMillis();
        Map<String, List<DynamicObject>> costBillMap = new HashMap<>(128);

        // With no enabled rule, every bill fails with code "5" and an empty map is returned.
        Collection<DynamicObject> rules = getCalBillRules();
        if (rules == null || rules.isEmpty()) {
            String msg = ResManager.loadKDString("业务单据没有配置映射关系", "SyncBizBill4AuditServiceProcess_1",
                    "fi-cal-business", new Object[0]);
            for (DynamicObject info : bizBills) {
                errMap.put(info.getLong("id"), new SynBillErrInfo("5", msg));
            }
            return costBillMap;
        }



        // idSet is the working set of bills still eligible. It shrinks as bills are found to
        // already have accounting bills.
        Set<Long> idSet = new HashSet<>(bizBills.length);
        for (DynamicObject info : bizBills) {
            idSet.add(info.getLong("id"));
        }

        if (idSet.isEmpty()) {
            return costBillMap;
        }

        // Keyed by CalBillInfo. getCalBillInfo returns one cached instance per accounting bill
        // number, so rules that target the same bill type share and extend the same accounting
        // bills.
        Map<CalBillInfo, Map<String, DynamicObject>> calBillMap = new HashMap<>(128);

        //业务单过滤失败的
        Map<Long, String> unValidIdMap = new HashMap<>(16);

        // 过滤条件
        FilterInfoChecker checker = new FilterInfoChecker(this.bizbillentityname, idSet);

        // idSet is checked again after the checker loads the bills.
        checker.loadSyncBillsByID();

        if (idSet.isEmpty()) {
            return costBillMap;
        }

        // 用以规则校验已经生成核算单的实体以及单据id
        Set<String> genCalEntityBizBillIdStrs = new HashSet<>(16);

        // 一单多规则的业务单据ID
        Set<Long> mulRuleBillIds = new HashSet<>(16);

        String filter;
        String calBillNumber;
        CalBillInfo calBillInfo;
        DynamicObjectCollection coll;
        // Rules are processed one by one, and each rule's checks use the idSet that earlier rules
        // left behind.
        for (DynamicObject rule : rules) {
            calBillNumber = rule.getDynamicObject("calbill").getString("number");
            calBillInfo = getCalBillInfo(calBillNumber);


            // Finds bills that already have an accounting bill of this rule's type.
            coll = QueryServiceHelper.query(calBillNumber, "id,bizbillid",
                    new QFilter("bizbillid", "in", idSet).toArray());

            // 已经生成过核算单的业务单据ID集合
            Set<Long> existCalIdSet = new HashSet<>(16);
            for (DynamicObject info : coll) {
                existCalIdSet.add(info.getLong("bizbillid"));
            }

            // Such bills fail with "already generated", are protected from cleanup, leave idSet,
            // and are dispatched again as a submit retry through addQueue.
            if (!existCalIdSet.isEmpty()) {
                List<DynamicObject> retryBizBillDycs = new ArrayList<>(16);
                for (DynamicObject bizBill : bizBills) {
                    if (existCalIdSet.contains(bizBill.getLong("id"))) {
                        String msg = String.format(
                                ResManager.loadKDString("%1$s 生成失败：核算单已经生成",
                                        "SyncBizBill4AuditServiceProcess_29", "fi-cal-business", new Object[0]),
                                calBillInfo.getType().getDisplayName());
                        errMap.put(bizBill.getLong("id"), new SynBillErrInfo("5", msg));
                        cantDelSet.add(bizBill.getLong("id"));
                        idSet.remove(bizBill.getLong("id"));

                        retryBizBillDycs.add(bizBill);
                    }
                }
                addQueue(retryBizBillDycs);
            }
            if (idSet.isEmpty()) {
                return costBillMap;
            }

            String calBillEntryKey = calBillInfo.getEntrykey();

            FieldMappingResult mappingResult = getFieldMapping(rule, calBillNumber);
            // For example, an owner key of "billentry.owner" becomes "billentry.id", so the query
            // also returns the business entry id used as bizbillentryid.
            String ownerkey = mappingResult.getOwnerField().getTotalkey();
            Field calorgField = mappingResult.getCalOrgField();

            StringBuilder bizEntryKey = new StringBuilder();
            String[] entryOwners = ownerkey.split("\\.");
            entryOwners[entryOwners.length - 1] = "id";
            for (String name : entryOwners) {
                bizEntryKey.append(name).append('.');
            }
            String bizEntryKeyStr = bizEntryKey.toString().substring(0, bizEntryKey.length() - 1);
            // The entry-id column is appended when the mapped fields do not already include it.
            String bizSelector = getBizBillSelector(mappingResult.getBizFieldSet());

            if (!bizSelector.contains(bizEntryKeyStr)) {
                bizSelector += "," + bizEntryKeyStr;
            }

            // 过滤条件
            filter = rule.getString("filter_tag");
            checker.setBizSelector(bizSelector);
            checker.setFilterStr(filter);
            // The checker reports per-bill messages for this rule's filter. Messages from several
            // rules are concatenated per bill. They become errors only if no rule produces an
            // accounting bill for that bill.
            Map<Long, String> checkErrorInfo = checker.doCheckErrorInfo();
            for (Map.Entry<Long, String> e : checkErrorInfo.entrySet()) {
                long id = e.getKey();
                String msg = e.getValue();
                String errorMsg = unValidIdMap.get(id);
                if (errorMsg != null) {
                    errorMsg += msg;
                } else {
                    errorMsg = msg;
                }
                unValidIdMap.put(id, errorMsg);
            }


            // 过滤业务单分录
            Map<Long, DynamicObjectCollection> validEntryMaps = getValidEntrys(rule, idSet, bizSelector, bizEntryKeyStr);

            Set<String> exFieldSet = null;
            for (Map.Entry<Long, DynamicObjectCollection> entry : validEntryMaps.entrySet()) {
                long billId = entry.getKey();
                DynamicObjectCollection bizBillColl = entry.getValue();
                if (bizBillColl.isEmpty()) {
                    continue;
                }
                // 是否此次规则校验已经会生成这张核算单记录
                boolean isAddBillIdSucess = genCalEntityBizBillIdStrs.add(calBillNumber + billId);
                if (!isAddBillIdSucess) {
                    mulRuleBillIds.add(billId);
                }

                // Records which accounting fields are extension fields. The set is later attached
                // to each accounting bill id through exFieldMap.
                exFieldSet = new HashSet<>();
                for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
                    boolean isExtendField = ruleEntry.getBoolean("isextendfield");
                    if (isExtendField) {
                        String calFieldName = ruleEntry.getString("calfield");
                        exFieldSet.add(calFieldName);
                    }
                }
                Map<String, DynamicObject> ownerMapCalBill = calBillMap.get(calBillInfo);
                if (ownerMapCalBill == null) {
                    ownerMapCalBill = new HashMap<>(16);
                    calBillMap.put(calBillInfo, ownerMapCalBill);
                }
                Map<Field, Field> headMapping = mappingResult.getHeadmap();
                Map<Field, Field> entryMapping = mappingResult.getEntrymap();
                int billCollSize = bizBillColl.size();
                // Generators are sized to the bill's row count, which is an upper bound on the
                // accounting bills created from it.
                IDGenerator inIdGenerator = new IDGenerator("t_cal_incalbill", billCollSize);
                IDGenerator outIdGenerator = new IDGenerator("t_cal_outcalbill", billCollSize);
                for (DynamicObject billentry : bizBillColl) {
                    Long ownerid = billentry.getLong(ownerkey);
                    // 针对采购入库的货主和核算组织两种情况
                    boolean isPurRecBill = "im_purreceivebill".equals(bizbillentityname);
                    // For purchase receipts, a non-zero value in the field mapped to companyorg
                    // replaces the owner. Grouping and cost-account lookup then use that value.
                    if (isPurRecBill && calorgField != null && StringUtils.isNotEmpty(calorgField.getTotalkey()) && billentry.getLong(calorgField.getTotalkey()) != 0) {
                        ownerid = billentry.getLong(calorgField.getTotalkey());
                    }
                    // One accounting bill per business bill and owner. For example, rows owned by
                    // 55 and 66 on bill 1001 yield bills keyed "1001,55" and "1001,66".
                    DynamicObject calBill = ownerMapCalBill.get(billId + "," + ownerid);
                    if (calBill == null) {
                        long id = 0;

                        // Out-bills and in-bills draw ids from separate generators.
                        calBill = BusinessDataServiceHelper.newDynamicObject(calBillNumber);

                        if ("cal_outcalbill".equals(calBillNumber)) {
                            id = outIdGenerator.getId();
                        } else {
                            id = inIdGenerator.getId();
                        }
                        calBill.set("id", id);
                        // Header values come from the first row that creates the accounting bill.
                        // Later rows with the same key only add entries.
                        for (Map.Entry<Field, Field> mapEntry : headMapping.entrySet()) {
                            calBill.set(mapEntry.getKey().getProperty(), billentry.get(mapEntry.getValue().getTotalkey()));
                        }
                        for (Map.Entry<Field, Field> mapEntry : headMapping.entrySet()) {
                            calBill.set(mapEntry.getKey().getProperty(), billentry.get(mapEntry.getValue().getTotalkey()));
                        }
                        // bizbillid is taken from the row's id column, which is the business bill
                        // id.
                        calBill.set("bizbillid", billentry.get("id"));
                        calBill.set("bizentityobject", bizEntityObject);
                        //核算单直接生成B状态
                        calBill.set("billstatus", "B");
                        ownerMapCalBill.put(billId + "," + ownerid, calBill);
                    }

                    // Each business entry row becomes one accounting-bill entry. Mapped entry
                    // fields are copied from the same row.
                    DynamicObjectCollection entryCol = calBill.getDynamicObjectCollection(calBillEntryKey);

                    DynamicObject costBillEntry = entryCol.addNew();
                    // seq is the collection size after addNew, so the entries are numbered from 1.
                    costBillEntry.set("seq", entryCol.size());
                    for (Map.Entry<Field, Field> entryMap : entryMapping.entrySet()) {
                        costBillEntry.set(entryMap.getKey().getProperty(), billentry.get(entryMap.getValue().getTotalkey()));
                    }

                    if (StringUtils.isEmpty(bizEntryKeyStr)) {
                        costBillEntry.set("bizbillentryid", billentry.get(bizbillentrykey + ".id"));
                    } else {
                        costBillEntry.set("bizbillentryid", billentry.get(bizEntryKeyStr));
                    }
                    // Overwritten with the same set for every row of the accounting bill; the last
                    // rule that writes it wins.
                    exFieldMap.put(calBill.getLong("id"), exFieldSet);
                }
            }

        }


        // Saves one accounting bill type at a time, after the multi-rule check and result merging.
        for (Map.Entry<CalBillInfo, Map<String, DynamicObject>> mapEntry : calBillMap.entrySet()) {
            CalBillInfo calInfo = mapEntry.getKey();
            Map<String, DynamicObject> map = mapEntry.getValue();

            // 一单多规则校验
            Map<Long, SynBillErrInfo> billIdErrMap = new MulCalBillSyncRuleHelper().removeMulRuleCalBill(mulRuleBillIds, map);
            // 验证失败的业务单据，可能会生成多张核算单，移除此次操作
            for (Long mulRuleBillId : billIdErrMap.keySet()) {
                unValidIdMap.remove(mulRuleBillId);
            }
            errMap.putAll(billIdErrMap);


            // Any bill that still has an accounting bill of this type is cleared of filter errors
            // from other rules, and its accounting bills are merged under the shared key.
            for (Map.Entry<String, DynamicObject> mapEntry1 : map.entrySet()) {
                String key = mapEntry1.getKey();
                long billId = Long.parseLong(key.split(",")[0]);
                unValidIdMap.remove(Long.valueOf(billId));
                List<DynamicObject> billList = costBillMap.get(key);
                if (billList == null) {
                    billList = new ArrayList<>(16);
                    costBillMap.put(key, billList);
                }
                billList.add(mapEntry1.getValue());
            }
            Collection<DynamicObject> billcol = calBillMap.get(calInfo).values();
            DynamicObject[] billarr = billcol.toArray(new DynamicObject[0]);
            logger.info("CreateCostRecordProcess-开始保存核算单：" + System.currentTimeMillis());
            if (billarr.length > 0) {
                try {
                    SaveServiceHelper.save(billarr);
                } catch (Exception e) {
                    String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
                    logger.info("kd.fi.cal.business.process.impl.CreateCostRecordProcess-保存核算单异常" + exceptionStackTraceMessage);

                    // A unique-key violation in the stack trace is turned into the "already
                    // generated" error. Any other exception is rethrown unchanged, and both leave
                    // doProcessor through its finally block.
                    if (exceptionStackTraceMessage.contains("SQLIntegrityConstraintViolationException")
                            || exceptionStackTraceMessage.contains("duplicate key")
                    ) {
                        String msg = String.format(
                                ResManager.loadKDString("%1$s 生成失败：核算单已经生成",
                                        "SyncBizBill4AuditServiceProcess_29", "fi-cal-business", new Object[0]),
                                calInfo.getType().getDisplayName());
                        throw new KDBizException(msg);
                    } else {
                        throw e;
                    }
                }
            }
            logger.info("CreateCostRecordProcess-结束保存核算单：" + System.currentTimeMillis());
        }
        // Bills that matched no rule's filter fail with code "5" and the concatenated filter
        // messages.
        if (!unValidIdMap.isEmpty()) {
            for (Map.Entry<Long, String> entry : unValidIdMap.entrySet()) {
                errMap.put(entry.getKey(), new SynBillErrInfo("5", entry.getValue()));
                idSet.remove(entry.getKey());
            }
        }

        logger.info("CreateCostRecordProcess-结束创建核算单createCalBill：" + (currtime - System.currentTimeMillis()));
        return costBillMap;
    }

    /**
     * Resets the per-run entity context, including a fresh accounting-bill type cache. It has to
     * run before any rule or field mapping is read.
     */
    protected void init(DynamicObject bizBill) {
        Long currtime = System.currentTimeMillis();
        logger.info("CreateCostRecordProcess-进入插件-" + bizBill.getString("billno") + ":" + System.currentTimeMillis());
        this.bizbillentityname = bizBill.getDataEntityType().getName();
        this.bizbillentitytype = (MainEntityType) EntityMetadataCache.getDataEntityType(this.bizbillentityname);

        // May be null when the entity has no plain entry; see getEntryKey.
        this.bizbillentrykey = getEntryKey(this.bizbillentityname);
        this.calbilltypemap = new HashMap<>();
        // Looks up the entity object by number. It is later stamped on every accounting bill.
        this.bizEntityObject = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject", "id,number,name",
                new QFilter("number", QCP.equals, bizbillentityname).toArray());
        logger.info("CreateCostRecordProcess-结束初始化方法init：" + (currtime - System.currentTimeMillis()));

    }

    /**
     * Returns one CalBillInfo per accounting bill number, cached in calbilltypemap.
     * createCalBill's grouping map depends on getting the same instance each time.
     */
    private CalBillInfo getCalBillInfo(String calBillNo) {
        CalBillInfo info = calbilltypemap.get(calBillNo);
        if (info == null) {
            info = new CalBillInfo(calBillNo);
            calbilltypemap.put(calBillNo, info);
        }
        return info;
    }

    /**
     * @return 逗号分隔的查询字段
     */
    private String getBizBillSelector(Collection<Field> bizFields) {
        // Joins the mapped business field keys with commas, then prepends the entry id and bill id
        // when they are missing. For example, fields {billentry.material, billno} with entry key
        // billentry give "id,billentry.id,billentry.material,billno".
        StringBuilder bizSelectorsSb = new StringBuilder();

        for (Field bizField : bizFields) {
            bizSelectorsSb.append(bizField.getTotalkey()).append(',');
        }
        // Strips the trailing comma added by the loop.
        bizSelectorsSb.setLength(bizSelectorsSb.length() - 1);
        String fields = bizSelectorsSb.toString();

        // The containment check is a substring test on the joined string.
        if (!fields.contains(bizbillentrykey + ".id")) {
            fields = bizbillentrykey + ".id," + fields;
        }

        // id is added for every entity except im_initbill.
        if (!"im_initbill".equals(this.bizbillentityname)) {
            fields = "id," + fields;
        }

        return fields;
    }

    /**
     * Pairs each rule row's accounting field with its business field, skipping blank sources,
     * unknown properties and link-entry fields. The business property is resolved by the first
     * segment of the source path only. Throws when no accounting field maps to the entry's owner.
     */
    private FieldMappingResult getFieldMapping(DynamicObject rule, String calBillNumber) {
        FieldMappingResult result = new FieldMappingResult();
        for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
            String bizFieldName = ruleEntry.getString("sourcefield");
            // 如果业务字段为空则忽略对应
            if (StringUtils.isEmpty(bizFieldName)) {
                continue;
            }
            String calFieldName = ruleEntry.getString("calfield");

            CalBillInfo calBillInfo = getCalBillInfo(calBillNumber);
            IDataEntityProperty calEntity = calBillInfo.getType().findProperty(calFieldName);

            IDataEntityProperty bizEntity = this.bizbillentitytype.findProperty(bizFieldName.split("\\.")[0]);
            if (calEntity == null || bizEntity == null) {
                continue;
            }
            IDataEntityType parentyCalEntity = calEntity.getParent();
            IDataEntityType parentBizEntity = bizEntity.getParent();

            // 忽略关联分录上的字段
            if (parentyCalEntity instanceof LinkEntryType || parentBizEntity instanceof LinkEntryType) {
                continue;
            }
            Field bizField = null;
            Field calField;

            // Accounting fields under an entry are placed under the accounting bill's entry key;
            // all others are header fields.
            if (parentyCalEntity instanceof EntryType) {
                calField = new Field(calFieldName, true, calBillInfo.getEntrykey(), calEntity);
            } else {
                calField = new Field(calFieldName, false, null, calEntity);
            }

            // Business fields are classified as sub-entry fields (the main entry key plus the
            // sub-entry name), main-entry fields, or header fields.
            if (parentBizEntity instanceof SubEntryType) {
                bizField = new Field(bizFieldName, true, this.bizbillentrykey + "." + parentBizEntity.getName(), bizEntity);
            } else if (parentBizEntity instanceof EntryType) {
                bizField = new Field(bizFieldName, true, this.bizbillentrykey, bizEntity);
            } else {
                bizField = new Field(bizFieldName, false, null, bizEntity);
            }

            // The mapping that targets the entry's owner field defines the grouping owner. The
            // companyorg mapping feeds the purchase-receipt override.
            if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".owner")) {
                result.setOwnerField(bizField);
            }
            if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".companyorg")) {
                result.setCalOrgField(bizField);
            }
            result.addMapping(calField, bizField);
        }

        // Without an owner mapping, accounting bills cannot be grouped, so the whole run aborts.
        if (!result.hasOwnerField()) {
            String msg = String.format(
                    ResManager.loadKDString("%1$s映射规则没有配置货主字段", "SyncBizBill4AuditServiceProcess_5",
                            "fi-cal-business", new Object[0]),
                    calBillNumber);
            throw new KDBizException(msg);
        }

        return result;
    }

    /**
     * 过滤出业务单需要生成单据的分录
     *
     * @return map = bizbillid, bizbill.entry
     */
    protected Map<Long, DynamicObjectCollection> getValidEntrys(DynamicObject rule, Object bizBillID,
                                                                String selectors, String bizEntryKey) {
        logger.info("CreateCostRecordProcess-开始过滤符合条件的分录：" + System.currentTimeMillis());
        // The rule's serialized filter is parsed against the business entity and combined with the
        // id filter. A blank filter selects all the given bills.
        String filter = rule.getString("filter_tag");

        QFilter[] qs = null;
        if (StringUtils.isNotEmpty(filter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(this.bizbillentitytype, filterCondition);
            filterBuilder.buildFilter();

            QFilter qf = new QFilter("id", "in", bizBillID);
            qs = qf.and(filterBuilder.getQFilter()).toArray();
        } else {
            qs = new QFilter[]{new QFilter("id", "in", bizBillID)};
        }
        // The query returns one row per entry (or sub-entry) combination, so a bill id repeats
        // across rows.
        DynamicObjectCollection bizBillColl = QueryServiceHelper.query(this.bizbillentityname, selectors, qs);

        Map<Long, DynamicObjectCollection> map = new HashMap<>();
        // The entry-id set is shared across all bills. A repeated entry id, for example from
        // sub-entry rows, is added only once. The first row of each bill is always kept.
        Set<Long> hasEntryIds = new HashSet<>(16);
        for (DynamicObject info : bizBillColl) {
            long id = info.getLong("id");
            DynamicObjectCollection coll = map.get(id);
            if (coll != null) {
                //分录ID避免重复
                boolean isExist = false;
                if (!hasEntryIds.add(info.getLong(bizEntryKey))) {
                    isExist = true;
                }
                if (!isExist) {
                    coll.add(info);
                }
                continue;
            }
            // The first row for a bill starts its collection and records its entry id.
            coll = new DynamicObjectCollection();
            coll.add(info);
            map.put(id, coll);
            hasEntryIds.add(info.getLong(bizEntryKey));
        }

        logger.info("CreateCostRecordProcess-结束过滤符合条件的分录：" + System.currentTimeMillis());
        return map;
    }

    /**
     * Returns the name of the first entity type that is an entry and not a link or sub-entry, in
     * the order getAllEntities yields them. Returns null when there is none.
     */
    private String getEntryKey(String entityname) {

        MainEntityType bizEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityname);
        for (Map.Entry<String, EntityType> entryItem : bizEntityType.getAllEntities().entrySet()) {
            EntityType entityType = entryItem.getValue();
            if (entityType instanceof EntryType) {
                if (!(entityType instanceof LinkEntryType) && !(entityType instanceof SubEntryType)) {
                    return entityType.getName();
                }
            }
        }
        return null;
    }

    /**
     * Loads the enabled rules whose source bill is the current business entity.
     */
    private Collection<DynamicObject> getCalBillRules() {
        QFilter filter = new QFilter("sourcebill.number", "=", this.bizbillentityname);
        filter.and(new QFilter("enable", "=", "1"));

        DynamicObject[] billRules = BusinessDataServiceHelper.load("cal_calbillrule", CALRULEFIELDS,
                filter.toArray());

        // Null elements from the load are dropped.
        Set<DynamicObject> billRuleSet = new HashSet<>(billRules.length);

        for (DynamicObject rull : billRules) {
            if (rull != null) {
                billRuleSet.add(rull);
            }
        }
        return billRuleSet;
    }

    /**
     * Builds an OR of (accounting system, accounting org) pairs from the owner's accounting
     * systems, starting from the always-false "1 <> 1". An owner with no system therefore matches
     * no account. The status C and enable 1 conditions are added after the OR chain.
     */
    private DynamicObjectCollection getAllCostAccount(long ownerId) {
        DynamicObjectCollection accountcoll = costAccountMap.get(ownerId);
        if (accountcoll == null) {
            DynamicObjectCollection coll = AccountingSysHelper.getAccountingSysCollsByOwner(ownerId, null);
            QFilter q = QFilter.of("1 <> 1");
            for (DynamicObject info : coll) {
                long calSystemId = info.getLong("id");
                long calOrgId = info.getLong("calorgid");
                QFilter q1 = new QFilter("calsystem", "=", calSystemId);
                q1.and("calorg", QCP.equals, calOrgId);
                q.or(q1);
            }
            q.and("status", QCP.equals, "C");
            q.and("enable", QCP.equals, "1");

            accountcoll = QueryServiceHelper.query("cal_bd_costaccount", COSTACCOUNTFIELDS, q.toArray());
            // Cached even when empty, so an owner without accounts is not queried again.
            costAccountMap.put(ownerId, accountcoll);
        }
        return accountcoll;
    }

    /**
     * Single-bill entry point; it defers to the base class.
     */
    @Override
    public void doProcessor(Map params, DynamicObject bill) {
        super.doProcessor(params, bill);
    }

    /**
     * Supplies cost-record numbers. The bare accounting bill number is used when the business bill
     * has one accounting bill for this owner. Otherwise the number is the accounting bill number
     * plus "-" and its 1-based position after sorting, e.g. "calNo-2".
     */
    private static class CostRecordNoGenerator implements IBillNoGenerator {

        private String calNo;
        private boolean isSingle;
        private int seq;

        CostRecordNoGenerator(String calNo, boolean isSingle, int seq) {
            this.calNo = calNo;
            this.isSingle = isSingle;
            this.seq = seq;
        }

        @Override
        public String getNumber() {
            String number = null;
            if (isSingle) {
                number = calNo;
            } else {
                number = calNo + "-" + this.seq;
            }
            return number;
        }
    }

    /**
     * Sends the bills back through the cal business service as a submit action with retry set to
     * "1". The call happens while createCalBill is still running.
     */
    private void addQueue(List<DynamicObject> bizBills) {
        if (bizBills == null || bizBills.isEmpty()) {
            return;
        }
        Map param = new HashMap(16);
        param.put("retry", "1");
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                new Object[]{ActionEnum.SUBMIT.getValue(), param, bizBills.toArray(new DynamicObject[0])});
    }

}
