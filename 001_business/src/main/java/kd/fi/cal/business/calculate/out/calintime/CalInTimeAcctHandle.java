/*
 * Runs in-time costing for the current entity in two phases: posting, then reversal. Posting runs
 * moving-average, FIFO (split per cost account) and standard cost over the context's posting bills
 * and entries, leaving out entries in the context's no-calculate map. Errors pass through
 * recordErrors, which fills this handle's failed-material set and bill-to-entries map and the
 * context's per-business-bill messages. If any material failed, the failed entry map is published
 * to the context and reversal is skipped. Otherwise failed entries and reversal entries sharing
 * their materials are pruned from the context maps, and then reversal runs.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.out.FIFOCalculate;
import kd.fi.cal.business.calculate.out.MoveAddAverageCalculate;
import kd.fi.cal.business.calculate.out.MoveAddAverageCalculate4Sync;
import kd.fi.cal.business.calculate.out.StandardCostCalculate;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Holds the state of one run. errorMatIds and errBillIdEidsMap grow with every recordErrors call
 * and are never cleared, so later reversal errors add to what posting recorded.
 */
public class CalInTimeAcctHandle {
    //成本计算上下文
    private final CalInTimeContext calInTimeContext;
    //计算失败的物料
    private final Set<Long> errorMatIds = new HashSet<>(16);
    //计算出错的单据
    private final Map<Long, Set<Long>> errBillIdEidsMap = new HashMap<>(16);

    public CalInTimeAcctHandle(CalInTimeContext calInTimeContext) {
        this.calInTimeContext = calInTimeContext;
    }

    /**
     * Together with getErrorMatIds, this is the only public entry; the result is reported through
     * the context and the failed-material set, not through a return value.
     */
    public void handle() {
        calInTime();
    }

    /**
     * 及时核算
     */
    private void calInTime() {
        // The entity decides which moving-average calculator posting uses, the entry field name
        // used in queries, and whether any pruning happens before reversal.
        String curEntity = calInTimeContext.getCurEntity();
        //及时核算-过账
        List<Object[]> posErrorMsgs = calPos(curEntity);
        Map<Long, Long> errorEidBillIdMap = recordErrors(posErrorMsgs);
        // Any failure in posting stops the whole run before reversal. The entry-to-bill map of
        // posting failures is published on this path, and reversal runs only when posting left no
        // failed material.
        if (errorMatIds.size() > 0) {
            calInTimeContext.setErrorEidBillIdMap(errorEidBillIdMap);
            return;
        }

        //出错单据的核算域
        DataSet errDomainDs = getBillDomainDs("cal_costrecord", "entry", errBillIdEidsMap);
        //剔除出错单据及相关的反过账分录
        removeErrorRevBill(errDomainDs);
        //及时核算-反过账
        calRev(curEntity);
    }

    private void calRev(String curEntity) {
        Map<Long, Set<Long>> revIdEidsMap = calInTimeContext.getRevIdEidsMap();
        // Keys are copied into a new set, so the arrays passed to the calculators do not depend on
        // later changes to the context map.
        Set<Long> ids = new HashSet<>(revIdEidsMap.keySet());
        Set<Long> entryIds = new HashSet<>(16);
        for (Set<Long> eIds : revIdEidsMap.values()) {
            entryIds.addAll(eIds);
        }
        // Only entry ids are filtered against the no-calculate map; bill ids stay in ids even when
        // all of their entries were removed.
        entryIds.removeAll(calInTimeContext.getNoCalEidBillIdMap().keySet());
        if (entryIds.isEmpty()) {
            return;
        }
        // Reversal uses op type "0", against "1" for posting, and runs moving average before FIFO,
        // the same order as posting. Errors returned by calFiFo here are recorded like posting
        // errors.
        MoveAddAverageCalculate movedCalculator = new MoveAddAverageCalculate(ids.toArray(new Long[ids.size()]), entryIds.toArray(new Long[entryIds.size()]), curEntity, "0");
        movedCalculator.calculate();
        // Only FIFO errors are collected on this path, because the moving-average calculate call
        // returns nothing here.
        Map<Long, Long> errorEidBillIdMap = recordErrors(calFiFo(curEntity, ids, entryIds, "0"));
        // The map is set only when it is non-empty, so a reversal without errors leaves the
        // context's map as it was.
        if (!errorEidBillIdMap.isEmpty()) {
            calInTimeContext.setErrorEidBillIdMap(errorEidBillIdMap);
        }
    }

    /**
     * Records failed entries, bills and materials of a calculation.
     * Each error row is read by position: [0] business bill id (key of the context's error
     * map), [1] message, [5] cost record id, [6] entry id, [7] material id. Every element is
     * cast directly, so a row with other types fails here.
     *
     * @return entry id -> cost record id of the failed entries
     */
    private Map<Long, Long> recordErrors(List<Object[]> errorMsgs) {
        Map<Long, Long> errorEidBillIdMap = new HashMap<>(16);
        // Example: row {100, "msg", …, 500, 600, 700} gives errorEidBillIdMap {600→500},
        // errBillIdEidsMap {500→{600}}, context messages {100→{600→"msg"}} and adds 700 to
        // errorMatIds; a second row for the same bill only grows these sets.
        for (Object[] errorMsg : errorMsgs) {
            Map<Long, String> eIdErrorMsgMap = calInTimeContext.getErrBizBillIdEidMsgMap().computeIfAbsent((Long) errorMsg[0], k -> new HashMap<>(16));
            Long eId = (Long) errorMsg[6];
            Long billId = (Long) errorMsg[5];
            eIdErrorMsgMap.put(eId, (String) errorMsg[1]);
            Set<Long> eIds = errBillIdEidsMap.computeIfAbsent(billId, k -> new HashSet<>(16));
            errorEidBillIdMap.put(eId, billId);
            eIds.add(eId);
            errorMatIds.add((Long) errorMsg[7]);
        }
        return errorEidBillIdMap;
    }

    private List<Object[]> calPos(String curEntity) {
        List<Object[]> posErrorMsgs = new ArrayList<>(16);
        // The bill ids are copied from the context's posting map; the entry ids are flattened from
        // its values and then filtered, as in calRev.
        Set<Long> posIds = new HashSet<>(calInTimeContext.getPosIdEidsMap().keySet());
        Set<Long> posEntryIds = new HashSet<>(16);
        for (Set<Long> eIds : calInTimeContext.getPosIdEidsMap().values()) {
            posEntryIds.addAll(eIds);
        }
        posEntryIds.removeAll(calInTimeContext.getNoCalEidBillIdMap().keySet());
        if (posEntryIds.isEmpty()) {
            return posErrorMsgs;
        }

        // For cost records, the sync moving-average variant runs in steps (prepare the data set,
        // inject group cost, run the hook, calculate) and returns errors; other entities use the
        // plain calculator, whose outcome is not collected.
        if ("cal_costrecord".equals(curEntity)) {
            MoveAddAverageCalculate4Sync movedCalculator = new MoveAddAverageCalculate4Sync(posIds.toArray(new Long[posIds.size()]), posEntryIds.toArray(new Long[posEntryIds.size()]), curEntity, "1");
            DataSet dataSet = movedCalculator.beforeCalculate();
            // Each calculator in this class receives the same total added group cost from the
            // context, so moving average, FIFO and standard cost share one source.
            movedCalculator.putGroupCost(calInTimeContext.getTotalAddedGroupCost());
            Map<String, BigDecimal> billGroupMap = movedCalculator.getBillGroupMap();
            // The hook runs after the bill group amounts are read and before doCalculate uses the
            // prepared data set; its body is empty here.
            doCalGroupCostEx(billGroupMap, posIds);
            Collection<Object[]> errorMsgs = movedCalculator.doCalculate(dataSet);
            if (errorMsgs != null) {
                posErrorMsgs.addAll(errorMsgs);
            }
        } else {
            MoveAddAverageCalculate cal = new MoveAddAverageCalculate(posIds.toArray(new Long[0]), posEntryIds.toArray(new Long[0]), curEntity, "1");
            cal.calculate();
        }

        // FIFO runs on the same bills and entries as moving average and writes its results only if
        // every cost account succeeds.
        List<Object[]> fifoError = calFiFo(curEntity, posIds, posEntryIds, "1");

        if (fifoError != null) {
            posErrorMsgs.addAll(fifoError);
        }

        // Standard cost always runs at the end of posting, even when moving average or FIFO
        // reported errors, and its result is not checked.
        StandardCostCalculate standardCalculator = new StandardCostCalculate(posIds, posEntryIds);
        standardCalculator.putGroupCost(calInTimeContext.getTotalAddedGroupCost());
        standardCalculator.calculate();
        return posErrorMsgs;
    }

    /**
     * 先进先出计算
     */
    private List<Object[]> calFiFo(String entity, Set<Long> ids, Set<Long> entryIds, String opType) {
        List<Object[]> errors = new ArrayList<>(16);
        //按核算账簿拆分单据
        Map<Long, Map<Long, Set<Long>>> acctIdBillIdEidsMap = splitByAccount(entity, ids, entryIds);


        List<FIFOCalculate> fifoCals = new ArrayList<>(16);
        for (Map.Entry<Long, Map<Long, Set<Long>>> acctIdBillIdEidsEnt : acctIdBillIdEidsMap.entrySet()) {
            Long accountId = acctIdBillIdEidsEnt.getKey();
            Map<Long, Set<Long>> billIdEidsMap = acctIdBillIdEidsEnt.getValue();
            Set<Long> curBillIds = billIdEidsMap.keySet();
            Set<Long> curEntryIds = new HashSet<>(16);
            for (Set<Long> eIds : billIdEidsMap.values()) {
                curEntryIds.addAll(eIds);
            }
            FIFOCalculate fifoCal = new FIFOCalculate(curBillIds.toArray(new Long[0]), entity, opType, accountId, true, null);
            fifoCal.setBillEntryIds(curEntryIds.toArray(new Long[0]));
            fifoCal.putGroupCost(calInTimeContext.getTotalAddedGroupCost());
            //出错则记录错误，该账簿结果不写库
            Collection<Object[]> coll = fifoCal.calculate4Sync();
            // When an account has errors, its calculator is not kept, so its results are never
            // written.
            if (coll != null && coll.size() > 0) {
                errors.addAll(coll);
                continue;
            }
            fifoCals.add(fifoCal);
        }

        // Writing happens only if all accounts succeeded. Example: accounts A and B; if B returns
        // errors, A's computed results are also not written.
        if (errors.isEmpty()) {
            for (FIFOCalculate fifoCal : fifoCals) {
                fifoCal.writeToDB();
            }
        }

        return errors;
    }

    /**
     * 按核算账簿拆分
     * key 核算账簿ID，value key 单据ID， value 分录ID
     */
    private Map<Long, Map<Long, Set<Long>>> splitByAccount(String entity, Set<Long> ids, Set<Long> entryIds) {
        Map<Long, Map<Long, Set<Long>>> acctIdBillIdEidsMap = new HashMap<>(16);
        // The entry prefix depends on the entity; for example, cal_costrecord gives "entry.id".
        String entryIdKey = getEntryName(entity) + ".id";
        String sels = "id,costaccount," + entryIdKey + " as entryid";
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter entrIdFilter = new QFilter(entryIdKey, "in", entryIds);

        // Both filters apply, so a row is returned only when its bill is in ids and its entry is
        // in entryIds.
        DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, sels, new QFilter[]{idFilter, entrIdFilter}, null);

        for (Row row : costRecDs) {
            Long accountId = row.getLong("costaccount");
            Map<Long, Set<Long>> billIdEidsMap = acctIdBillIdEidsMap.computeIfAbsent(accountId, k -> new HashMap<>(16));
            Set<Long> eIds = billIdEidsMap.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(16));
            eIds.add(row.getLong("entryid"));
        }
        return acctIdBillIdEidsMap;
    }

    /**
     * Maps each entity to the name of its entry collection; an entity not listed gets null.
     */
    private String getEntryName(String entity) {
        String entryName = null;
        if ("cal_initbill".equals(entity)) {
            entryName = "entryentity";
        } else if ("cal_costrecord".equals(entity) || "cal_costrecord_subentity".equals(entity)) {
            entryName = "entry";
        } else if ("cal_costadjustbill".equals(entity) || "cal_costadjust_subentity".equals(entity)) {
            entryName = "entryentity";
        }
        return entryName;
    }

    private DataSet getBillDomainDs(String entity, String entryName, Map<Long, Set<Long>> costRecIdEidsMap) {
        if (costRecIdEidsMap.isEmpty()) {
            return null;
        }
        // The query selects the division-basis and calculation-dimension fields, the entry id,
        // bill id, domain key and material, plus the entity name as a literal column.
        String divideStr = CommonSettingHelper.getDivideBasisStr();
        String caldimensionStr = CommonSettingHelper.getCalDimensionStr();

        String totalKey = CommonUtils.trimComma(divideStr) + "," + CommonUtils.trimComma(caldimensionStr);
        // The two configured lists are joined with a comma and split into single field names.
        String[] fields = totalKey.split(",");

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        StringBuilder selects = new StringBuilder();
        for (String field : fields) {
            String bizField = field;
            IDataEntityProperty property = entityType.findProperty(bizField);
            // A field whose property belongs to an entry type is read under the entry prefix; any
            // other field is read from the bill header, and both are aliased to the bare field
            // name.
            if (property.getParent() instanceof EntryType) {
                selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');

            } else {
                selects.append(bizField).append(" as ").append(field).append(',');
            }
        }

        QFilter idFilter = new QFilter("id", "in", costRecIdEidsMap.keySet());
        Set<Long> entryIds = new HashSet<>(16);
        for (Set<Long> eIds : costRecIdEidsMap.values()) {
            entryIds.addAll(eIds);
        }
        QFilter entryIdFilter = new QFilter(entryName + ".id", "in", entryIds);
        // The eid, billid, domainid and material columns are the ones the reversal pruning join
        // reads.
        selects.append(String.format("costaccount.dividebasis.dividebasis as dividebasisstr,%1$s.calrange as calrange,"
                + "%1$s.caldimension.caldimension as caldimensionstr,"
                + "%1$s.id as eid,id as billid,%1$s.costdomainkey as domainid,%1$s.material as material,'", entryName));
        selects.append(entity);
        selects.append("' as entity");
        DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                selects.toString(), new QFilter[]{idFilter, entryIdFilter}, null);

        return costRecordDs;
    }

    /**
     * 剔除计算出错的过账分录及相关的反过账分录
     */
    private void removeErrorRevBill(DataSet errDomainDs) {
        // Pruning applies only to cost records; for other entities, posting and reversal maps stay
        // untouched.
        if (!"cal_costrecord".equals(calInTimeContext.getCurEntity())) {
            return;
        }
        //计算失败的分录从过账核算对象中去除
        for (Map.Entry<Long, Set<Long>> errBillIdEidEnt : errBillIdEidsMap.entrySet()) {
            Long billId = errBillIdEidEnt.getKey();
            Map<Long, Set<Long>> idEidsMap = calInTimeContext.getPosIdEidsMap();
            if (idEidsMap == null) {
                continue;
            }
            Set<Long> eIds = idEidsMap.get(billId);
            if (eIds == null) {
                continue;
            }
            eIds.removeAll(errBillIdEidEnt.getValue());
            if (eIds.isEmpty()) {
                idEidsMap.remove(billId);
            }
        }
        //按物料找到与失败单据相关的反过账分录并剔除
        Map<Long, Set<Long>> revIdEidsMap = calInTimeContext.getRevIdEidsMap();
        // Nothing more is done when posting had no failed bills or when there is nothing to
        // reverse.
        if (errDomainDs == null || revIdEidsMap.isEmpty()) {
            return;
        }
        Map<Long, Set<Long>> idEidsMap = revIdEidsMap;

        String entryName = this.getEntryName(calInTimeContext.getCurEntity());
        // The reversal bills are queried with the same columns as the failed posting bills, so the
        // two data sets can be joined.
        DataSet revDs = getBillDomainDs(calInTimeContext.getCurEntity(), entryName, idEidsMap);
        if (revDs == null) {
            return;
        }

        //按物料关联出待核算的反过账单据
        DataSet errDomainDsJoinRevDs = errDomainDs.join(revDs).on("material", "material").
                select(new String[]{"domainid"}, new String[]{"entity", "billid", "eid"}).finish();

        for (Row row : errDomainDsJoinRevDs) {
            Map<Long, Set<Long>> entityIdEidMap = revIdEidsMap;
            if (entityIdEidMap == null) {
                continue;
            }
            Long billId = row.getLong("billid");
            Set<Long> eIds = entityIdEidMap.get(billId);
            if (eIds == null) {
                continue;
            }
            // A bill is removed from the reversal map once its last entry is removed, and calRev
            // then skips it.
            eIds.remove(row.getLong("eid"));
            if (eIds.isEmpty()) {
                entityIdEidMap.remove(billId);
            }
        }
    }


    /**
     * Returns the live set itself, which holds materials that failed in posting or reversal.
     */
    public Set<Long> getErrorMatIds() {
        return errorMatIds;
    }

    //扩展点
    private void doCalGroupCostEx(Map<String, BigDecimal> billGroupMap, Set<Long> posIds) {
    }

    /**
     * Rewrites keys of the form "account|calEntry|x" (exactly three parts) to use the cost record
     * entry id. Example: key "5|10|7" and map "5|10"→99 give "5|99|7"; keys with another number of
     * parts are skipped.
     */
    private Map<String, String> getSrcKeyTgtMap(Map<String, BigDecimal> billGroupMap, Map<String, Long> acctCalEIdRecEIdMap) {
        String splitStr = "|";
        Map<String, String> srcKeyTgtMap = new HashMap<>(16);
        for (Map.Entry<String, BigDecimal> entry : billGroupMap.entrySet()) {
            String key = entry.getKey();
            String[] keySplit = key.split("\\|");
            if (keySplit.length != 3) {
                continue;
            }
            String costAcctIdStr = keySplit[0];
            String calEidStr = keySplit[1];
            String costAcctIdCalEidStr = costAcctIdStr + splitStr + calEidStr;
            Long recEid = acctCalEIdRecEIdMap.get(costAcctIdCalEidStr);
            String newKey = key.replace(splitStr + calEidStr, splitStr + recEid.toString());
            srcKeyTgtMap.put(key, newKey);
        }
        return srcKeyTgtMap;
    }

    /**
     * Queries cost records by posting ids, groups business bill ids by business entity, and fills
     * acctCalEIdRecEIdMap with "costaccount|calentryid" → cost record entry id, the key format
     * getSrcKeyTgtMap looks up.
     */
    private Map<String, Set<Long>> getEntityBizBillIdsMap(Set<Long> posIds, Map<String, Long> acctCalEIdRecEIdMap) {
        Map<String, Set<Long>> entityBizBillIdsMap = new HashMap<>(16);
        QFilter idFilter = new QFilter("id", "in", posIds);
        String sels = "bizentityobject,bizbillid,costaccount," + "entry.calentryid as calentryid,entry.id as entryid";
        DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", sels, new QFilter[]{idFilter}, null);
        String splitStr = "|";
        for (Row row : costRecordDs) {
            Set<Long> bizBillIds = entityBizBillIdsMap.computeIfAbsent(row.getString("bizentityobject"), k -> new HashSet<>(16));
            bizBillIds.add(row.getLong("bizbillid"));
            Long costAcctId = row.getLong("costaccount");
            Long calEid = row.getLong("calentryid");
            Long costRecEid = row.getLong("entryid");
            acctCalEIdRecEIdMap.put(costAcctId + splitStr + calEid, costRecEid);
        }
        return entityBizBillIdsMap;
    }

}
