/*
 * Finds open AP and AR verify records for bills booked in a date window that no cost record points
 * to as its write-off, and starts the purchase or sales write-off workflow for them.
 * handleNoWriteOff drives the chain. getAuxBills lists the bills in the window whose line type
 * carries the fixed service attribute, and getAuxBillMap groups their ids by entity.
 * getWriteOffData then finds the verify records that refer to those bills, getWriteOffCostRecord
 * loads the cost-record write-off ids for the same bills, and getNotWfInfo keeps only the verify
 * records with no match. init must run first, because these queries read the window and the sales
 * flag that it takes from the job parameters.
 */
package kd.fi.cal.formplugin.setting;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.business.wf.WfHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.util.DateUtils;

public class CalAutoRepairWriteOffSubTask extends AbstractTask {
    /**
     * Value compared with the service attribute of each bill line's line type, so only bills that
     * carry such a line are examined.
     */
    private static final long SERVICE_ATTRIBUTE = 1194029484878120960L;
    private static final String BOOKDATE_PARAM = "bookdatedayrange";
    private static final String REPAIR_SALOUT = "repairSalOut";
    private static final String splitBookdateDayStr_param = "splitbookdatedaystr_param";
    private Date beginDate;
    private Date enddate;
    /**
     * When false, getAuxBills leaves out sales-out and revenue-confirm bills, so only the AP side
     * is repaired; it stays true when the job passes no repairSalOut parameter.
     */
    private Boolean isRepairSalout = true;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> arg) throws KDException {
        // init must come before handleNoWriteOff because the queries read beginDate, enddate and
        // isRepairSalout.
        init(arg);
        handleNoWriteOff();
    }

    private void init(Map<String, Object> arg) {
        if (arg.get(REPAIR_SALOUT) != null) {
            // The flag arrives as a string, and Boolean.valueOf returns true only for "true" in
            // any case, so any other text turns sales repair off.
            isRepairSalout = Boolean.valueOf((String)arg.get(REPAIR_SALOUT));
        }
        Date now = TimeServiceHelper.now();
        String bookDateDayRangeStr = (String) arg.get(BOOKDATE_PARAM);
        int bookDateDayRange = bookDateDayRangeStr == null ? 3 : Integer.parseInt(bookDateDayRangeStr);
        Calendar bookDateRangeCalendar = Calendar.getInstance();
        bookDateRangeCalendar.setTime(DateUtils.getDayStartTime(now));
        bookDateRangeCalendar.add(Calendar.DAY_OF_MONTH, 0 - bookDateDayRange);
        // The parent task passes the window as epoch milliseconds under curStartDate and
        // curEntDate, so both keys are required; a missing key makes the unboxing cast throw a
        // NullPointerException.
        beginDate = new Date((long) arg.get("curStartDate"));
        enddate = new Date((long) arg.get("curEntDate"));
    }

    private void handleNoWriteOff() {
        DataSet auxDataSet = getAuxBills(beginDate, enddate);
        Map<String, Set<Long>> auxbillMap = getAuxBillMap(auxDataSet);
        DataSet writeOffInfosData = getWriteOffData(auxbillMap);
        // A null result means no bill in the window qualified, so there is nothing more to query.
        if (writeOffInfosData == null) {
            return;
        }

        Set<Long> writeOffIds = new HashSet<>(16);
        Set<Long> bizbillIds = new HashSet<>(16);
        // Iterating a copy leaves writeOffInfosData readable for the left join in getNotWfInfo;
        // the sets also drop the repeats that appear when a verify record matches both as a main
        // bill and as an entry bill.
        for (Row row : writeOffInfosData.copy()) {
            writeOffIds.add(row.getLong("id"));
            bizbillIds.add(row.getLong("billid"));
        }

        if(writeOffIds.isEmpty()) {
            return ;
        }

        DataSet writeOffCostRecord = getWriteOffCostRecord(bizbillIds);
        Map<String, Set<Long>> mainBillEntityBillIdsMap = new HashMap<>(16);
        Map<Long, Set<Long>> apMainBillIdWfIdsMap = new HashMap<>(16);
        Map<Long, Set<Long>> arMainBillIdWfIdsMap = new HashMap<>(16);
        // Fills the three maps in place: verify record ids per main bill id for AP and for AR, and
        // main bill ids per bill type.
        getNotWfInfo(writeOffInfosData, writeOffCostRecord, mainBillEntityBillIdsMap, apMainBillIdWfIdsMap, arMainBillIdWfIdsMap);

        // The bill-type map goes to WfHelper together with both id maps, which it may prune; the
        // empty check that follows avoids starting workflows with nothing to send.
        new WfHelper().removeNotSyncCalWfIds(mainBillEntityBillIdsMap, new Map[]{apMainBillIdWfIdsMap, arMainBillIdWfIdsMap});
        if(apMainBillIdWfIdsMap.isEmpty() && arMainBillIdWfIdsMap.isEmpty()) return ;
        new WfHelper().invokeWfByBatch(apMainBillIdWfIdsMap, ActionEnum.PUR_WRITEOFF.getValue(), "ap_verifyrecord");
        new WfHelper().invokeWfByBatch(arMainBillIdWfIdsMap, ActionEnum.SALE_WRITEOFF.getValue(), "ar_verifyrecord");
    }

    private DataSet getAuxBills(Date beginDate, Date enddate) {
        QFilter q = new QFilter("bookdate", ">=", beginDate);
        q.and("bookdate", "<=", enddate);
        QFilter purInQ = q.copy().and("billentry.linetype.serviceattribute", "=", SERVICE_ATTRIBUTE);
        QFilter apQ = q.copy().and("detailentry.linetype.serviceattribute", "=", SERVICE_ATTRIBUTE);
        QFilter salOutQ =q.copy().and("billentry.linetype.serviceattribute", "=", SERVICE_ATTRIBUTE);
        // Every branch filter is copied from q before this line because QFilter.and changes q
        // itself; building cfmQ before the copies would add the entry condition to all of them.
        QFilter cfmQ = q.and("entry.linetype.serviceattribute","=",SERVICE_ATTRIBUTE);

        // Only the inbound and sales-out filters exclude logistics bills; the outsourcing and
        // outsourced-purchase inputs reuse purInQ and so get the same condition.
        purInQ.and(new QFilter("billentry.logisticsbill", "=", false));
        salOutQ.and(new QFilter("billentry.logisticsbill", "=", false));

        // Each input tags its rows with a constant bizobject column naming its entity, so
        // getAuxBillMap can still tell the sources apart after they are merged into one dataset.
        List<OrmInput> auxBillIOs = new ArrayList<>(16);
        OrmInput purInBillIO = new OrmInput(this.getClass().getName(), "im_purinbill", "id,'im_purinbill' as bizobject", purInQ.toArray());
        OrmInput omInBillIO = new OrmInput(this.getClass().getName(), "im_mdc_ominbill", "id,'im_mdc_ominbill' as bizobject", purInQ.toArray());
        OrmInput osPurInBillIO = new OrmInput(this.getClass().getName(), "im_ospurinbill", "id,'im_ospurinbill' as bizobject", purInQ.toArray());
        OrmInput apBillIO = new OrmInput(this.getClass().getName(), "ap_finapbill", "id,'ap_finapbill' as bizobject", apQ.toArray());
        OrmInput salOutBillIO = new OrmInput(this.getClass().getName(), "im_saloutbill", "id,'im_saloutbill' as bizobject", salOutQ.toArray());
        OrmInput cfmBillIO = new OrmInput(this.getClass().getName(),"ar_revcfmbill","id,'ar_revcfmbill' as bizobject", cfmQ.toArray());

        auxBillIOs.add(purInBillIO);
        auxBillIOs.add(omInBillIO);
        auxBillIOs.add(apBillIO);
        auxBillIOs.add(osPurInBillIO);
        if (isRepairSalout) {
            auxBillIOs.add(salOutBillIO);
            auxBillIOs.add(cfmBillIO);
        }

        Algo algo = Algo.create(this.getClass().getName());
        return algo.createDataSet(auxBillIOs.toArray(new OrmInput[auxBillIOs.size()]));
    }

    /**
     * Groups the merged rows into a map from entity name to a set of ids; an empty dataset gives
     * an empty map, which makes getWriteOffData return null.
     */
    private Map<String, Set<Long>> getAuxBillMap(DataSet auxDataSet) {
        Map<String, Set<Long>> auxBillIdMap = new HashMap<>(16);
        for (Row row : auxDataSet) {
            Long billId = row.getLong("id");
            String bizObject = row.getString("bizobject");
            Set<Long> billIdSet = auxBillIdMap.get(bizObject);
            if (billIdSet == null) {
                billIdSet = new HashSet<>(16);
            }
            billIdSet.add(billId);
            auxBillIdMap.put(bizObject, billIdSet);
        }
        return auxBillIdMap;
    }

    private DataSet getWriteOffData(Map<String, Set<Long>> auxBillIdMap) {
        // Purchase-side filter: the source bill type is one of the three inbound bills, the verify
        // relation is in the listed set, and the filter requires an entry whose e_iswrittenoff is
        // false.
        QFilter purWriteoffQ = new QFilter("billtype", "in",
                new String[]{"im_purinbill", "im_mdc_ominbill", "im_ospurinbill"});
        purWriteoffQ.and("verifyrelation", "in", new String[]{"appurin", "appurreturn", "purself", "apomin", "apominreturn", "ominself",
                "purwrittenoff", "purreturnwrittenoff"});
        purWriteoffQ.and("entry.e_iswrittenoff", "=", Boolean.FALSE);

        QFilter salWriteoffQ = new QFilter("billtype", "=", "im_saloutbill");
        salWriteoffQ.and("verifyrelation", "in", new String[]{"arsalout", "arsalreturn", "salself", "arfinself",
                "saloutwrittenoff", "salreturnwrittenoff"});
        salWriteoffQ.and("entry.e_iswrittenoff", "=", Boolean.FALSE);

        List<OrmInput> verifyRecordIOs = new ArrayList<>(16);
        // A shared explicit row meta gives the AP and AR inputs one schema so they can be combined
        // in a single dataset.
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("id", DataType.LongType),
                new Field("billid", DataType.LongType),
                new Field("bizobject", DataType.StringType),
                new Field("billtype",DataType.StringType)
        });
        for (Map.Entry<String, Set<Long>> entry : auxBillIdMap.entrySet()) {
            String entityName = entry.getKey();
            Set<Long> idSet = entry.getValue();

            // match the bill either as the main bill or as an entry bill of the verify record
            QFilter mainBillQ = new QFilter("billid", "in", idSet);
            QFilter assistBillQ = new QFilter("entry.e_billtype", "=", entityName);
            assistBillQ.and("entry.e_billid", "in", idSet);

            OrmInput verifyRecordIO;
            OrmInput verifyRecordEntryIO;
            // AP-side entities are looked up in ap_verifyrecord with the purchase filter, and all
            // other entities, here sales-out and revenue-confirm, in ar_verifyrecord with the
            // sales filter.
            if ("im_purinbill".equals(entityName) || "ap_finapbill".equals(entityName)
                    || "im_mdc_ominbill".equals(entityName) || "im_ospurinbill".equals(entityName)) {
                verifyRecordIO = new OrmInput(this.getClass().getName(), "ap_verifyrecord",
                        "id,billid,'ap_verifyrecord' as bizobject,billtype", purWriteoffQ.copy().and(mainBillQ).toArray(), rowMeta);
                verifyRecordEntryIO = new OrmInput(this.getClass().getName(), "ap_verifyrecord",
                        "id,billid,'ap_verifyrecord' as bizobject,billtype", purWriteoffQ.copy().and(assistBillQ).toArray(), rowMeta);
            } else {
                verifyRecordIO = new OrmInput(this.getClass().getName(), "ar_verifyrecord",
                        "id,billid,'ar_verifyrecord' as bizobject,billtype", salWriteoffQ.copy().and(mainBillQ).toArray(), rowMeta);
                verifyRecordEntryIO = new OrmInput(this.getClass().getName(), "ar_verifyrecord",
                        "id,billid,'ar_verifyrecord' as bizobject,billtype", salWriteoffQ.copy().and(assistBillQ).toArray(), rowMeta);
            }
            verifyRecordIOs.add(verifyRecordIO);
            verifyRecordIOs.add(verifyRecordEntryIO);
        }
        // Each entity adds exactly two inputs, so this is reached only when auxBillIdMap is empty.
        if (verifyRecordIOs.size() <= 0) {
            return null;
        }
        Algo algo = Algo.create(this.getClass().getName());
        return algo.createDataSet(verifyRecordIOs.toArray(new OrmInput[verifyRecordIOs.size()]));
    }

    private DataSet getWriteOffCostRecord(Set<Long> bizbillIds){
        if(bizbillIds.isEmpty()) {
            return null;
        }
        List<OrmInput> inputs = new ArrayList<>(16);
        // Bill ids are split into groups of 50000, one in-filter and one input per group, all
        // merged by Algo; for example 120000 ids give inputs of 50000, 50000 and 20000.
        Lists.partition(new ArrayList<>(bizbillIds), 50000).forEach(list -> {
            QFilter costRecordQ = new QFilter("bizbillid", "in", list);
            costRecordQ.and("writeoffstatus", "=", "A");
            OrmInput input = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity",
                    "entry.writeoffid", costRecordQ.toArray());
            inputs.add(input);
        });
        Algo algo = Algo.create(this.getClass().getName());
        DataSet totalDataSet = algo.createDataSet(inputs.toArray(new OrmInput[inputs.size()]));
        return totalDataSet;
    }

    private void getNotWfInfo(DataSet writeOffInfosData, DataSet writeOffCostRecord, Map<String, Set<Long>> mainBillEntityBillIdsMap,
                              Map<Long, Set<Long>> apMainBillIdWfIdsMap, Map<Long, Set<Long>> arMainBillIdWfIdsMap) {
        // If there is no cost-record dataset the maps stay empty, and handleNoWriteOff stops at
        // its empty check.
        if (writeOffCostRecord != null) {
            // keep only verify records that have no matching cost record write-off
            JoinDataSet joinNoWriteOffData = writeOffInfosData.leftJoin(writeOffCostRecord);
            // Left join from verify record id to cost-record write-off id; after the filter, a
            // null writeoffid means no cost record refers to that verify record.
            joinNoWriteOffData.on("id", "entry.writeoffid");
            DataSet noWriteOffData = joinNoWriteOffData.select(new String[]{"id", "bizobject", "billtype", "billid"}, new String[]{"entry.writeoffid"}).finish();
            noWriteOffData = noWriteOffData.filter("entry.writeoffid is null");
            for (Row row : noWriteOffData) {
                Long wfId = row.getLong("id");
                if ("ap_verifyrecord".equals(row.getString("bizobject"))) {
                    // Verify record ids are grouped under their main bill id, the shape that
                    // invokeWfByBatch receives.
                    Set<Long> wfIds = apMainBillIdWfIdsMap.computeIfAbsent(row.getLong("billid"), k -> new HashSet<>(16));
                    wfIds.add(wfId);
                } else if ("ar_verifyrecord".equals(row.getString("bizobject"))) {
                    Set<Long> wfIds = arMainBillIdWfIdsMap.computeIfAbsent(row.getLong("billid"), k -> new HashSet<>(16));
                    wfIds.add(wfId);
                }

                // billtype holds the source bill entity, so this map collects main bill ids per
                // entity for removeNotSyncCalWfIds.
                String mainBillEntity = row.getString("billtype");
                Set<Long> billIds = mainBillEntityBillIdsMap.computeIfAbsent(mainBillEntity, k -> new HashSet<>(16));
                billIds.add(row.getLong("billid"));
            }
        }
    }
}
