/*
 * Re-runs calculation follow-up work for bills that were just audited. It takes a map from each
 * bill entity number to the ids of the audited bills. handle drives four passes in turn:
 * re-executing cal_businesslog entries tied to material write-off records, sending purchase verify
 * records for write-off, doing the same for sales verify records, and dispatching revaluation
 * ap_busbill ids for re-estimation. Work goes out either through the "excute" operation on
 * cal_businesslog or through the CalBizService doService business service, with an ActionEnum
 * value as its first argument. autoMatWriteOff separately feeds material write-off records,
 * batched per bill, to the same service.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;

/**
 * Holds no fields, so each call works only from its arguments and from fresh queries.
 */
public class CalProcessReExcuteHandle
{

    /**
     * Runs the four passes in a fixed order. Each pass reads only the entity keys it needs, such
     * as im_purinbill or im_saloutbill, and does nothing when those keys are absent or map to an
     * empty list.
     */
    public void handle(Map<String,List<Long>> auditBillIdMap){
        //1、物料核销、业务流程实例执行错误日志
        autoExeMatWfErrorLog(auditBillIdMap);
        //2、应付核销、业务流程实例执行错误日志
        autoExeApWfErrorLog(auditBillIdMap);
        //3、应收核销、业务流程实例执行错误日志
        autoExeArWfErrorLog(auditBillIdMap);
        //4、自动重估
        autoCostestimateBillErrorLog(auditBillIdMap);
    }

    /**
     * Public entry that handle does not call. It merges every id list into one set, whatever its
     * key, and re-executes the cal_businesslog entries whose bizbillid is one of those ids and
     * whose success value is 0, 3, 4 or 5. Ids repeated across keys collapse in the set.
     */
    public void autoExeCurBizBillErrorLog(Map<String,List<Long>> auditBillIdMap){
        Set<Long> bizBillIds=new HashSet<>(16);
        for(List<Long> auditBillIds : auditBillIdMap.values()){
            bizBillIds.addAll(auditBillIds);
        }
        QFilter bizBillIdsF=new QFilter("bizbillid","in",bizBillIds);
        QFilter errorLogF=new QFilter("success","in",new String[]{"0","3","4","5"});
        List<Object> errorLongIds =QueryServiceHelper.queryPrimaryKeys("cal_businesslog",
                new QFilter[]{bizBillIdsF, errorLogF},null,-1);
        // With no matching log entries, the operation is not invoked at all.
        if(errorLongIds.isEmpty()){
            return;
        }
        OperateOption option = OperateOption.create();
        // The ishasright variable is set to "true" on the option given to the excute operation;
        // the same option setup is repeated at every excute call in this class.
        option.setVariableValue("ishasright","true");
        OperationServiceHelper.executeOperate("excute",
                "cal_businesslog",errorLongIds.toArray(),option);
    }

    /**
     * Handles two bill kinds in the same way. Audited bill ids lead to workflow record ids through
     * entry.billid, and those record ids are then matched against cal_businesslog bizbillid with
     * success 0, 3 or 4. The im_mdc_ominbill key maps to im_mdc_omwrfrecord records and the
     * im_ospurinbill key maps to im_oswfrecord records.
     */
    private void autoExeMatWfErrorLog(Map<String,List<Long>> auditBillIdMap){
        List<Long> omInBillIds=auditBillIdMap.get("im_mdc_ominbill");
        if(omInBillIds !=null && omInBillIds.size()>0){
            QFilter omInBillIdF=new QFilter("entry.billid","in",omInBillIds);
            List<Object> matWfRecordId=QueryServiceHelper.queryPrimaryKeys("im_mdc_omwrfrecord",omInBillIdF.toArray(),null,-1);
            // The log's bizbillid is matched against the workflow record ids found above, not
            // against the audited bill ids.
            QFilter wfIdF=new QFilter("bizbillid","in",matWfRecordId);
            QFilter errorLogF=new QFilter("success","in",new String[]{"0","3","4"});
            List<Object> errorWfLogId =QueryServiceHelper.queryPrimaryKeys("cal_businesslog",
                    new QFilter[]{wfIdF, errorLogF},null,-1);
            if(!errorWfLogId.isEmpty()){
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright","true");
                OperationServiceHelper.executeOperate("excute",
                        "cal_businesslog",errorWfLogId.toArray(),option);
            }
        }
        List<Long> osPurInBillIds=auditBillIdMap.get("im_ospurinbill");
        if(osPurInBillIds !=null && osPurInBillIds.size()>0){
            QFilter osPurInBillIdF=new QFilter("entry.billid","in",osPurInBillIds);
            List<Object> matWfRecordId=QueryServiceHelper.queryPrimaryKeys("im_oswfrecord",osPurInBillIdF.toArray(),null,-1);
            QFilter wfIdF=new QFilter("bizbillid","in",matWfRecordId);
            QFilter errorLogF=new QFilter("success","in",new String[]{"0","3","4"});
            List<Object> errorWfLogId =QueryServiceHelper.queryPrimaryKeys("cal_businesslog",
                    new QFilter[]{wfIdF, errorLogF},null,-1);
            // Returning here only skips this last block, because nothing else follows in the
            // method.
            if(errorWfLogId.isEmpty()){
                return;
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright","true");
            OperationServiceHelper.executeOperate("excute",
                    "cal_businesslog",errorWfLogId.toArray(),option);
        }
    }

    /**
     * Gathers the im_purinbill, im_mdc_ominbill and im_ospurinbill ids into one list. It then
     * finds the ap_verifyrecord ids whose billid is among them and which still have an entry not
     * written off. Those ids go to writeOffBillReExcuter with the purchase write-off action. The
     * list may hold duplicates; the in filter and the id set absorb them.
     */
    private void autoExeApWfErrorLog(Map<String,List<Long>> auditBillIdMap){
        List<Long> allInBillIds=new ArrayList<>(16);
        List<Long> purInBIllIds=auditBillIdMap.get("im_purinbill");
        List<Long> omInBIllIds=auditBillIdMap.get("im_mdc_ominbill");
        List<Long> osPurInBIllIds=auditBillIdMap.get("im_ospurinbill");

        if(purInBIllIds !=null && purInBIllIds.size()>0){
            allInBillIds.addAll(purInBIllIds);
        }
        if(omInBIllIds !=null && omInBIllIds.size()>0){
            allInBillIds.addAll(omInBIllIds);
        }
        if(osPurInBIllIds !=null && osPurInBIllIds.size()>0){
            allInBillIds.addAll(osPurInBIllIds);
        }
        if(allInBillIds.size()>0){
            QFilter allInBillIdF= new QFilter("billid","in",allInBillIds);
            // Only records with an entry whose e_iswrittenoff is false are picked, so records
            // already fully written off are not sent again.
            allInBillIdF.and(new QFilter("entry.e_iswrittenoff","=", Boolean.FALSE));
            Set<Long> apWfRecordIds = new HashSet<>(16);
            String apVerifyrecordEntity = "ap_verifyrecord";
            DataSet apWfRecordDs=QueryServiceHelper.queryDataSet(this.getClass().getName(),apVerifyrecordEntity,"id",allInBillIdF.toArray(),null,-1);
            try {
                for (Row row : apWfRecordDs) {
                    apWfRecordIds.add(row.getLong("id"));
                }
            } finally {
                if(apWfRecordDs !=null){
                    apWfRecordDs.close();
                }
            }
            writeOffBillReExcuter(apVerifyrecordEntity,apWfRecordIds,ActionEnum.PUR_WRITEOFF.getValue());
        }
    }

    /**
     * Sales counterpart of autoExeApWfErrorLog: im_saloutbill ids select ar_verifyrecord records
     * that are not yet written off, and these are passed on with the sales write-off action.
     */
    private void autoExeArWfErrorLog(Map<String,List<Long>> auditBillIdMap){
        List<Long> salOutBillIds=auditBillIdMap.get("im_saloutbill");
        if(salOutBillIds !=null && salOutBillIds.size()>0){
            QFilter salOutBillIdF=new QFilter("billid","in",salOutBillIds);
            salOutBillIdF.and(new QFilter("entry.e_iswrittenoff","=",Boolean.FALSE));
            Set<Long> arWfRecordIds = new HashSet<>(16);
            String arVerifyrecordEntity = "ar_verifyrecord";
            DataSet apWfRecordDs=QueryServiceHelper.queryDataSet(this.getClass().getName(),arVerifyrecordEntity,"id",salOutBillIdF.toArray(),null,-1);
            try {
                for (Row row : apWfRecordDs) {
                    arWfRecordIds.add(row.getLong("id"));
                }
            } finally {
                if(apWfRecordDs !=null){
                    apWfRecordDs.close();
                }
            }
            writeOffBillReExcuter(arVerifyrecordEntity,arWfRecordIds,ActionEnum.SALE_WRITEOFF.getValue());

        }
    }

    /**
     * Collects revaluation ap_busbill ids on two levels and sends them for re-estimation. Level
     * one is the ap_busbill records whose entry source bill id is an audited im_purinbill and
     * whose isrevaluation is true. Level two is the ap_busbill records whose entry source bill id
     * is one of level one, also with isrevaluation true. For example, purinbill 10 -> busbill 20
     * -> busbill 30 yields {20, 30}.
     */
    private void autoCostestimateBillErrorLog(Map<String,List<Long>> auditBillIdMap){
        Set<Long> allInBillIds=new HashSet<>(16);
        List<Long> purInBIllIds=auditBillIdMap.get("im_purinbill");
        String apBusBillEntity = "ap_busbill";
        if(purInBIllIds !=null && purInBIllIds.size()>0){
            QFilter apBusBillIdF= new QFilter("entry.e_srcbillid","in",purInBIllIds);
            apBusBillIdF.and(new QFilter("isrevaluation","=",Boolean.TRUE));
            Set<Long> apBusbillIds = new HashSet<>(16);
            DataSet apBusBillDs=QueryServiceHelper.queryDataSet(this.getClass().getName(),apBusBillEntity,"id",apBusBillIdF.toArray(),null,-1);
            try {
                for (Row row : apBusBillDs) {
                    apBusbillIds.add(row.getLong("id"));
                }
            } finally {
                if(apBusBillDs !=null){
                    apBusBillDs.close();
                }
            }
            // The second level is queried only when the first level found something; otherwise
            // allInBillIds stays empty and no service call is made.
            if(apBusbillIds.size()>0){
                Set<Long> revbillIds=new HashSet<>(16);
                QFilter revbillIdF=new QFilter("entry.e_srcbillid","in",apBusbillIds);
                revbillIdF.and(new QFilter("isrevaluation","=",Boolean.TRUE));
                DataSet revbillDs=QueryServiceHelper.queryDataSet(this.getClass().getName(),apBusBillEntity,"id",revbillIdF.toArray(),null,-1);
                try {
                    for (Row row : revbillDs) {
                        revbillIds.add(row.getLong("id"));
                    }
                } finally {
                    if(revbillDs !=null){
                        revbillDs.close();
                    }
                }
                allInBillIds.addAll(apBusbillIds);
                allInBillIds.addAll(revbillIds);
            }
            // doService receives the REESTIMATE action first, then null, then the id set, then the
            // entity number ap_busbill.
            if(allInBillIds.size()>0){
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService",
                        "doService", new Object[] { ActionEnum.REESTIMATE.getValue(), null,allInBillIds,"ap_busbill" });
            }
        }
    }

    /**
     * Expands the given verify record ids to every record of entityObject that shares a billid and
     * verifyseq pair with them and still has an entry not written off. It drops the ids that
     * SynBizBillHelper removes, loads the rest, and calls doService once per billid_verifyseq
     * group with actionname. If no id survives, nothing is loaded and no service is called.
     */
    public void writeOffBillReExcuter(String entityObject,Set<Long> writeOffBillIds,String actionname){
        DataSet allDataSet = null;
        DataSet writeOffBillDataSet = null;
        DataSet dataSet = null;
        DataSet dataSettemp = null;
        Set<Object> billIds = new HashSet<>(1024);
        try{
            QFilter q = new QFilter("id", "in", writeOffBillIds);
            writeOffBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityObject,
                    "id,billid,verifyseq", q.toArray(), null);
            // The copy is iterated so that writeOffBillDataSet itself stays available for the join
            // below; both DataSets are closed in the finally block.
            dataSettemp = writeOffBillDataSet.copy();
            Set<Long> invBillIds = new HashSet<>(64);
            Set<Object> verifySeqs = new HashSet<>(64);
            for(Row row : dataSettemp){
                Long invBillId = row.getLong("billId");
                Object verifySeq =  row.get("verifyseq");
                // Rows with a null or zero bill id, or a null verifyseq, add nothing to either
                // filter set.
                if (invBillId == null || invBillId.longValue() == 0 || verifySeq ==null) {
                    continue;
                }
                invBillIds.add(invBillId);
                verifySeqs.add(verifySeq);
            }
            if(!invBillIds.isEmpty() && !verifySeqs.isEmpty()){
                // The two in filters are independent, so they can match pairs that never occurred
                // together. For example, bill 1 with seq B matches when only (1, A) and (2, B)
                // were given; the inner join on billid and verifyseq below keeps only the real
                // pairs.
                QFilter qFilter = new QFilter("billid", "in", invBillIds);
                qFilter.and("verifyseq","in",verifySeqs);
                qFilter.and(new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE));
                allDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityObject,
                        "id,billid,verifyseq", qFilter.toArray(), null);
                // A row of allDataSet appears once for each original row with the same pair, so an
                // id can repeat; because billIds is a set, the repeats are removed.
                dataSet = allDataSet.join(writeOffBillDataSet, JoinType.INNER).on("billid", "billid")
                        .on("verifyseq", "verifyseq").select(new String[] { "id", "billid" }, null).finish();
                Set<Long> bizBillIds=new HashSet<>(16);
                for (Row row : dataSet) {
                    billIds.add(row.get("id"));
                    bizBillIds.add(row.getLong("billid"));
                }
                //剔除已经创建流程实例的单据ID
                SynBizBillHelper.removeHasWfIds(billIds,bizBillIds);
            }
        }finally{
            if(allDataSet!=null){
                allDataSet.close();
            }
            if(writeOffBillDataSet!=null){
                writeOffBillDataSet.close();
            }
            if(dataSet !=null){
                dataSet.close();
            }
            if(dataSettemp !=null){
                dataSettemp.close();
            }
        }
        // This check sits after the finally block, so all four DataSets are closed before the
        // method returns.
        if(billIds.isEmpty()){
            return ;
        }
        DynamicObjectType billType = MetadataServiceHelper.getDataEntityType(entityObject);
        DynamicObject[] billInfos = BusinessDataServiceHelper.load(billIds.toArray(),
                billType);
        // Groups the loaded records by billid and verifyseq. Billid 1001 with verifyseq 2 gives
        // the key "1001_2", and every record with that pair lands in the same set.
        Map<String,Set<DynamicObject>> billMap = new HashMap<>(billInfos.length);
        for(DynamicObject dynamicObject : billInfos){
            String billid = dynamicObject.getString("billid");
            String verifyseq = dynamicObject.getString("verifyseq");
            String key = billid + "_" + verifyseq;
            Set<DynamicObject> entrys = billMap.get(key);
            if(entrys == null){
                entrys = new HashSet<>(billInfos.length);
                entrys.add(dynamicObject);
                billMap.put(key, entrys);
            }else{
                entrys.add(dynamicObject);
            }
        }

        // Makes one doService call per group, so records of the same bill and verify sequence are
        // dispatched together and separate groups go in separate calls.
        for(Map.Entry<String,Set<DynamicObject>> mapEntry : billMap.entrySet()){
            //发送核销单（采购发票/销售发票），销售出库单/采购入库单
            DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService",
                    "doService", new Object[] {actionname, null, mapEntry.getValue().toArray(new DynamicObject[0])});
        }
    }

    //物料核销
    public void autoMatWriteOff(List<DynamicObject> auditBizBillDycs){
        // Only the first bill's entity type is checked below, so the list must hold bills of a
        // single entity. An empty list returns before any setting lookup.
        if(auditBizBillDycs.isEmpty()){
            return;
        }
        // The entity numbers come from the ominbiztype common setting; getOmWfDs reuses them to
        // filter entry.billtype.
        Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers(
                "ominbiztype");
        String entityName = auditBizBillDycs.get(0).getDataEntityType().getName();
        //如果是其他出入库类单据不走物料核销
        if (!omInBills.contains(entityName)) {
            return ;
        }
        DataSet srcDataSet = getOmWfDs(auditBizBillDycs, omInBills);
        Set<Long> tmpWfRecordIds = new HashSet<>(16);
        Long preBillId = null;
        MainEntityType omPurWfEntityType = EntityMetadataCache.getDataEntityType("im_mdc_omwrfrecord");
        MainEntityType omSimpleWfEntityType = EntityMetadataCache
                .getDataEntityType("im_oswfrecord");
        try {
            // Rows arrive sorted by billid, so all records of one bill are consecutive. A batch is
            // flushed when the bill id changes, or when it already holds 100 ids, checked before
            // the current row is added. 250 rows of one bill go out as 100, 100 and 50; 3 rows of
            // bill A followed by 2 of bill B go out as 3, then 2.
            for (Row row : srcDataSet) {
                Long curBillId = row.getLong("billid");
                boolean diffBillId = preBillId != null && !curBillId.equals(preBillId);
                if (diffBillId || tmpWfRecordIds.size() >= 100) {
                    invokeMatWf(tmpWfRecordIds, omPurWfEntityType, omSimpleWfEntityType);
                    tmpWfRecordIds = new HashSet<>(16);
                }
                tmpWfRecordIds.add(row.getLong("id"));
                preBillId = curBillId;
            }
            // Flushes the last partial batch, which the loop itself never sends.
            if (tmpWfRecordIds.size() > 0) {
                invokeMatWf(tmpWfRecordIds, omPurWfEntityType, omSimpleWfEntityType);
            }
        } finally {
            // srcDataSet is closed even if a service call throws.
            srcDataSet.close();
        }
    }

    /**
     * Builds one DataSet from im_oswfrecord and im_mdc_omwrfrecord rows, each reduced to its id
     * and entry.billid aliased as billid. Rows are filtered to the audited bill ids and to entry
     * bill types in omInBills, then ordered by billid for the batching in autoMatWriteOff. The
     * caller must close the returned DataSet.
     */
    private DataSet getOmWfDs(List<DynamicObject> auditBizBillDycs, Set<String> omInBills) {
        Set<Long> billIds = new HashSet<>(16);
        for (DynamicObject auditBizBillDyc : auditBizBillDycs) {
            long omInBillId = auditBizBillDyc.getLong("id");
            billIds.add(omInBillId);
        }
        QFilter billIdF = new QFilter("entry.billid", "in", billIds);
        QFilter entityF = new QFilter("entry.billtype", "in", omInBills);
        billIdF.and(entityF);
        List<OrmInput> inputs = new ArrayList<>(16);
        OrmInput omPurBillInput = new OrmInput(getClass().getName(), "im_oswfrecord",
                "id,entry.billid billid", billIdF.toArray());
        OrmInput omSimpleBillInput = new OrmInput(getClass().getName(), "im_mdc_omwrfrecord",
                "id,entry.billid billid", billIdF.toArray());
        inputs.add(omPurBillInput);
        inputs.add(omSimpleBillInput);
        DataSet srcDataSet = Algo.create(this.getClass().getName()).createDataSet(
                inputs.toArray(new OrmInput[0]));
        srcDataSet = srcDataSet.orderBy(new String[] {"billid"});
        return srcDataSet;
    }


    /**
     * Loads the batch ids under both workflow record types, because a batch from getOmWfDs can mix
     * ids from either. All loaded objects are then sent in one MATERIALWRITEOFF doService call.
     */
    private void invokeMatWf(Set<Long> tmpWfRecordIds, MainEntityType omPurWfEntityType,
            MainEntityType omSimpleWfEntityType) {
        List<DynamicObject> wfDycs = new ArrayList<>(16);
        DynamicObject[] omPurWfDycs = BusinessDataServiceHelper
                .load(tmpWfRecordIds.toArray(), omPurWfEntityType);
        DynamicObject[] omSimpleWfDycs = BusinessDataServiceHelper
                .load(tmpWfRecordIds.toArray(), omSimpleWfEntityType);
        wfDycs.addAll(Arrays.asList(omPurWfDycs));
        wfDycs.addAll(Arrays.asList(omSimpleWfDycs));

        DispatchServiceHelper.invokeBizService("fi", "cal",
                "CalBizService", "doService",
                new Object[] { ActionEnum.MATERIALWRITEOFF.getValue(), null, wfDycs.toArray(new DynamicObject[0]) });
    }
}
