/*
 * Repairs the write-off links between cost records and AP/AR verify records over a recent
 * book-date window. execute first calls init to set the window and the chunk size.
 * dispatchNotWfSubJob then queues one CalAutoRepairWriteOffSubTask per date chunk, and
 * handleNoVerifyRecord reverses write-offs whose verify record no longer exists. For that last
 * step, getBillVerifyRecord collects distinct bill and write-off id pairs from split-created cost
 * records and uses getBillAVerifyRecords to remove ids that still have a verify record. It then
 * builds record objects for the remaining ids, which are sent to CalCheckService one bill at a
 * time.
 */
package kd.fi.cal.formplugin.setting;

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
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.util.DateUtils;

import org.apache.commons.lang.time.DateFormatUtils;

public class CalAutoRepairWriteOffTask extends AbstractTask {
    private static final String BOOKDATE_PARAM = "bookdatedayrange";
    private static final String REPAIR_SALOUT = "repairSalOut";
    private static final String splitBookdateDayStr_param = "splitbookdatedaystr_param";
    private Date beginDate;
    private Date enddate;
    /**
     * Number of days in each sub-job chunk; 10 when splitbookdatedaystr_param is absent.
     */
    private int splitBookdateDay;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> arg) throws KDException {
        init(arg);
        dispatchNotWfSubJob(arg);
        handleNoVerifyRecord();
    }

    private void dispatchNotWfSubJob(Map<String, Object> arg) {
        // getDateSpitFilters returns start and end dates as Object pairs, and each pair becomes
        // one dispatched job.
        List<Object[]> startDateEndDateList = DateUtils.getDateSpitFilters(beginDate, enddate, splitBookdateDay);
        for (int i = 0; i < startDateEndDateList.size(); i++) {
            Object[] startDateEndDate = startDateEndDateList.get(i);
            // The pair is stored in the job parameters as epoch milliseconds, the form
            // CalAutoRepairWriteOffSubTask.init reads back; other parameters such as repairSalOut
            // travel with arg unchanged.
            arg.put("curStartDate", ((Date)startDateEndDate[0]).getTime());
            arg.put("curEntDate", ((Date)startDateEndDate[1]).getTime());

            JobInfo job = new JobInfo();
            String opName = ResManager.loadKDString("核算修复异常核销子任务", "CalAutoRepairWriteOffTask_0", "fi-cal-formplugin", new Object[0]);
            String startDateFormat = DateFormatUtils.format((Date)startDateEndDate[0], "yyyy-MM-dd");
            String endDateFormat = DateFormatUtils.format((Date)startDateEndDate[1], "yyyy-MM-dd");
            job.setName(opName + "" +  startDateFormat +"-" + endDateFormat);
            // Real-time job in the cal app whose task class is the sub-task in this package.
            job.setJobType(JobType.REALTIME);
            job.setParams(arg);
            job.setAppId("cal");
            job.setTaskClassname("kd.fi.cal.formplugin.setting.CalAutoRepairWriteOffSubTask");
            JobClient.dispatch(job);
        }
    }

    private void init(Map<String, Object> arg) {
        Date now = TimeServiceHelper.now();
        String bookDateDayRangeStr = (String) arg.get(BOOKDATE_PARAM);
        // Look-back length in days, 3 when bookdatedayrange is absent; a non-numeric value makes
        // parseInt throw.
        int bookDateDayRange = bookDateDayRangeStr == null ? 3 : Integer.parseInt(bookDateDayRangeStr);
        Calendar bookDateRangeCalendar = Calendar.getInstance();
        bookDateRangeCalendar.setTime(DateUtils.getDayStartTime(now));
        bookDateRangeCalendar.add(Calendar.DAY_OF_MONTH, 0 - bookDateDayRange);
        // The window runs from midnight bookDateDayRange days back until now; at 14:00 on the 15th
        // with the default of 3 it covers 00:00 on the 12th to 14:00 on the 15th.
        beginDate = bookDateRangeCalendar.getTime();
        enddate = now;
        String splitBookdateDayStr = (String) arg.get(splitBookdateDayStr_param);
        splitBookdateDay = splitBookdateDayStr == null ? 10 : Integer.parseInt(splitBookdateDayStr);
    }



    private void handleNoVerifyRecord(){
        QFilter q = new QFilter("bookdate", ">=", beginDate);
        q.and("bookdate", "<=", enddate);
        q.and("issplitcreate", "=", '1');
        q.and("writeoffstatus", "=", 'A');
        Set<Long> allCostAccount = getAllValidCostAccount();
        // When getAllValidCostAccount finds nothing, the account condition is left out, so records
        // of every cost account are scanned rather than none.
        if(!allCostAccount.isEmpty()) {
            q.and("costaccount", "in", allCostAccount);
        }

        // Inbound bills are checked against ap_verifyrecord and sales-out bills against
        // ar_verifyrecord.
        QFilter purQ = q.copy().and("bizentityobject", "in", new String[]{"im_purinbill", "im_mdc_ominbill", "im_ospurinbill"});
        QFilter salQ = q.copy().and("bizentityobject", "=", "im_saloutbill");

        Map<Long, Set<DynamicObject>> purBizBillRecordsMap = getBillVerifyRecord(purQ, "ap_verifyrecord");
        Map<Long, Set<DynamicObject>> salBizBillRecordsMap = getBillVerifyRecord(salQ, "ar_verifyrecord");

        for (Map.Entry<Long, Set<DynamicObject>> entry: purBizBillRecordsMap.entrySet()){
            // One service call per business bill, carrying the un-write-off action and all record
            // objects built for that bill, with null as the middle argument.
            Object[] obj = new Object[] {ActionEnum.PUR_UN_WRITEOFF.getValue(), null, entry.getValue().toArray(new DynamicObject[0])};
            DispatchServiceHelper.invokeBizService("fi","cal","CalCheckService","doService",obj);
        }

        for (Map.Entry<Long, Set<DynamicObject>> entry: salBizBillRecordsMap.entrySet()){
            Object[] obj = new Object[] {ActionEnum.SALE_UN_WRITEOFF.getValue(),null,entry.getValue().toArray(new DynamicObject[0])};
            DispatchServiceHelper.invokeBizService("fi","cal","CalCheckService","doService",obj);
        }
    }

    private Map< Long, Set<DynamicObject> > getBillVerifyRecord(QFilter billAQ, String entityNumber){
        // Grouping on both columns keeps each bill and write-off id pair only once.
        DataSet recordADateSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", "bizbillid,entry.writeoffid as writeoffid" , billAQ.toArray(), null);
        recordADateSet = recordADateSet.groupBy(new String[] {"bizbillid", "writeoffid"}).finish();

        // Reversed into write-off id to the bills it covers, so each id is looked up only once.
        Map<Long, Set<Long>>  wtfAndbizBillIdMap = new HashMap<>(16);
        for (Row row: recordADateSet) {
            Long writeoffId = row.getLong("writeoffid");
            Long bizBillid = row.getLong("bizbillid");
            Set<Long> bizBillIdSet = wtfAndbizBillIdMap.get(writeoffId);
            if(bizBillIdSet == null) {
                bizBillIdSet = new HashSet<>(16);
            }
            bizBillIdSet.add(bizBillid);
            wtfAndbizBillIdMap.put(writeoffId,bizBillIdSet);
        }

        // drop write-off ids whose verify record still exists
        DataSet wtfDataSet = getBillAVerifyRecords(wtfAndbizBillIdMap.keySet(), entityNumber);
        Set<Long> wtfIdSet = new HashSet<>(16);
        if(wtfDataSet != null) {
            for (Row row: wtfDataSet) {
                wtfIdSet.add(row.getLong("id"));
            }
        }
        wtfAndbizBillIdMap.keySet().removeAll(wtfIdSet);

        Map<Long, Set<DynamicObject>> bizBillRecordsMap = new HashMap<>(16);
        // Each bill of a missing write-off receives one record object per bill of that write-off,
        // using the write-off id as id; for write-off 7 covering bills a and b, both a and b get
        // (7,a) and (7,b).
        for (Map.Entry<Long, Set<Long>> entry: wtfAndbizBillIdMap.entrySet()) {
            Long noFoundWTFId = entry.getKey();
            Set<Long> billIdSet = entry.getValue();
            for(Long billIdFirst: billIdSet) {
                Set<DynamicObject> purVerifyRecords = bizBillRecordsMap.get(billIdFirst);
                if(purVerifyRecords == null) {
                    purVerifyRecords = new HashSet<>(16);
                }
                for(Long billIdSecond: billIdSet) {
                    DynamicObject verifyRecord = BusinessDataServiceHelper.newDynamicObject(entityNumber);
                    verifyRecord.set("id", noFoundWTFId);
                    verifyRecord.set("billid", billIdSecond);
                    purVerifyRecords.add(verifyRecord);
                }
                bizBillRecordsMap.put(billIdFirst, purVerifyRecords);
            }
        }
        return bizBillRecordsMap;
    }

    private DataSet getBillAVerifyRecords(Set<Long> allRecordAWTFIdSet, String entityNumber){
        List<OrmInput> verifyRecordIOs = new ArrayList<>(16);
        Set<Long> batchWTFIdSet = new HashSet<>(16);

        // Ids are put into in-filters of 5000 per input; 12000 ids give 5000, 5000 and then 2000
        // from the remainder check below.
        for (Long writeoffId: allRecordAWTFIdSet) {
            batchWTFIdSet.add(writeoffId);
            if(batchWTFIdSet.size() == 5000) {
                QFilter verifyRecordQ = new QFilter("id", "in", batchWTFIdSet);
                OrmInput verifyRecordIO = new OrmInput(this.getClass().getName(), entityNumber, "id", verifyRecordQ.toArray());
                verifyRecordIOs.add(verifyRecordIO);
                batchWTFIdSet = new HashSet<>(16);
            }
        }
        if (batchWTFIdSet.size() > 0) {
            QFilter verifyRecordQ = new QFilter("id", "in", batchWTFIdSet);
            OrmInput verifyRecordIO = new OrmInput(this.getClass().getName(), entityNumber, "id", verifyRecordQ.toArray());
            verifyRecordIOs.add(verifyRecordIO);
        }

        // An empty id set returns null, which the caller treats as no existing verify records.
        if (verifyRecordIOs.size() <= 0) {
            return null;
        }
        Algo algo = Algo.create(this.getClass().getName());
        DataSet verifyRecordDataSet = algo.createDataSet(verifyRecordIOs.toArray(new OrmInput[verifyRecordIOs.size()]));
        return verifyRecordDataSet;
    }

    private Set<Long> getAllValidCostAccount() {
        // Selects cost accounts with status C and enable true; the result may be empty.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", true);
        DynamicObject[] costAccountCol = BusinessDataServiceHelper.load("cal_bd_costaccount","id",filter.toArray());
        Set<Long> costAccount = new HashSet<>(costAccountCol.length);
        for (DynamicObject costAccountObj: costAccountCol) {
            costAccount.add(costAccountObj.getLong("id"));
        }
        return costAccount;
    }
}
