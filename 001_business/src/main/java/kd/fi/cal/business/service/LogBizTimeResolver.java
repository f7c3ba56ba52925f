/*
 * Fills in the business date and book date of operation log records from the bills those logs
 * reference. The constructor picks the field names from the action and checks whether the passed
 * bills carry both fields. It then builds two maps keyed by bill id, either from the in-memory
 * bills or from database queries grouped by entity. For purchase and sales write-off, the dates
 * come from the main bill linked to each verification record; for material write-off, from the
 * in-bill linked to each write-back record. setBizTime copies the found values onto the logs
 * afterwards.
 */
package kd.fi.cal.business.service;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.ActionEnum;

/**
 * @Description 根据操作传入的单据ids，获取单据的业务日期和账期
 **/
public class LogBizTimeResolver {

    /**
     * Each log must provide bizbillid and bizentityobject. The database path groups and queries by
     * these values.
     */
    private List<DynamicObject> logs;
    private DynamicObject[] bizBills;
    private String actionName;

    /**
     * 标志位，是否能在传入的单据中取业务时间
     */
    private boolean isLoadFromData; //是否能从单据中取业务时间
    private boolean isLoadBookDateFromData; //是否能从单据中取会计账簿时间

    /**
     * These defaults stay in force for actions that do not override them, such as
     * MATERIALWRITEOFF.
     */
    private String bizTimeName = "bizdate";
    private String booDateName = "bookdate";

    /**
     * key bizbillid , value biztime
     */
    private Map<Long, Date> bizIdBizTimeMap = new HashMap<>(16 );

    /**
     * key bizbillid , value bookDate
     */
    private Map<Long, Date> bizIdBookDateMap = new HashMap<>(16 );

    public LogBizTimeResolver(String actionName, List<DynamicObject> logs, DynamicObject[] bizBills){
        this.logs = logs;
        this.actionName = actionName;
        this.bizBills = bizBills;
        boolean availableTable = true; //是否有业务日期，账期字段
        switch(ActionEnum.getEnum(actionName)){
            case SUBMIT:
            case UN_SUBMIT:
            case AUDIT:
            case UN_AUDIT:
            case RESYNC:
                this.bizTimeName = "biztime";
                this.booDateName = "bookdate";
                break;
            // Write-off actions clear availableTable, so their dates never come from the passed
            // bills. They are always looked up through the verification records.
            case PUR_WRITEOFF:
            case SALE_WRITEOFF:
                this.bizTimeName = "biztime";
                this.booDateName = "bookdate";
                availableTable = false;
                break;
            case MATERIALWRITEOFF:
                availableTable = false;
                break;
            case COSTESTIMATECREATE:
            case COSTESTIMATEDELETE:
            case REESTIMATE:
                this.bizTimeName = "bizdate";
                this.booDateName = "bookdate";
                break;
            // Other actions also fall through to the database path. There, however, no case
            // matches them, so both maps stay empty and setBizTime changes nothing.
            default:
                availableTable = false;
        }
        // Only the first bill's type is inspected, so all bills are expected to share one entity
        // type.
        this.isLoadFromData = availableTable && bizBills != null && bizBills.length != 0 &&
                bizBills[0].getDataEntityType().getProperties().containsKey(this.bizTimeName);
        this.isLoadBookDateFromData = availableTable && bizBills != null && bizBills.length != 0 &&
                bizBills[0].getDataEntityType().getProperties().containsKey(this.booDateName);
        // The maps are filled eagerly, so setBizTime can be called right after construction.
        getBizTimeMap();
    }

    public void getBizTimeMap(){
        // Both fields must be present on the bills. If only one is present, both dates are loaded
        // from the database instead.
        if (this.isLoadFromData && this.isLoadBookDateFromData){
            // 从bizBills中获取biztime
            for (DynamicObject bizBill : bizBills){
                Date bizTime = bizBill.getDate(this.bizTimeName);
                // A bill id that repeats overwrites the earlier entry. Null dates are stored here,
                // and setBizTime later skips them.
                long bizId = bizBill.getLong("id");
                bizIdBizTimeMap.put(bizId, bizTime);
                Date bookDate = bizBill.getDate(this.booDateName);
                bizIdBookDateMap.put(bizId, bookDate);
            }
        }else{
            //从数据库中查询biztime
            loadDataFromDb();
        }
    }

    /**
     * 数据库加载操作日志对应的业务日期和账期
     */
    public void loadDataFromDb(){
        // key - entityNumber  value - ids
        Map<String, Set<Long>> tableAndIdsMap = new HashMap<>( 16 );
        String entityName = null;
        // 对logs的entity 和 id 进行拆分
        for(DynamicObject log : logs){
            // Example: logs for entity A with ids 10 and 11 and one for entity B with id 20 give
            // {A:[10,11], B:[20]}. Repeated ids collapse in the set.
            setAndMerge(tableAndIdsMap, log);
        }

        // 查询biztime，并封装
        for( Map.Entry<String, Set<Long>> entry : tableAndIdsMap.entrySet()){
            entityName = entry.getKey();
            Set<Long> ids = entry.getValue();
            // The write-off cases ignore entityName and query fixed record entities with each
            // group's ids.
            switch(ActionEnum.getEnum(this.actionName)){
                case SUBMIT:
                case UN_SUBMIT:
                case AUDIT:
                case UN_AUDIT:
                case RESYNC:
                case COSTESTIMATECREATE:
                case COSTESTIMATEDELETE:
                case REESTIMATE:
                    queryAndSetBizMap(entityName, ids);
                    break;
                case PUR_WRITEOFF:
                    queryWriteOffDateMap("ap_verifyrecord", "im_purinbill", ids);
                    break;
                case SALE_WRITEOFF:
                    queryWriteOffDateMap("ar_verifyrecord", "im_saloutbill", ids);
                    break;
                case MATERIALWRITEOFF:
                    queryAndSetBizMap(ids);
                    break;
            }
        }
    }

    /**
     * 按实体编码合并操作日志关联的单据id
     */
    private void setAndMerge(Map<String, Set<Long>> tableAndIdsMap, DynamicObject logs){
        Long bizBillId = logs.getLong("bizbillid");
        String entityName = null;
        // bizentityobject may be a referenced object, whose number is used, or a plain string
        // entity name.
        Object entity = logs.get("bizentityobject");

        if (entity instanceof DynamicObject){
            DynamicObject bizObject = logs.getDynamicObject("bizentityobject");
            entityName = bizObject.getString("number");
        } else {
            entityName = (String)entity;
        }

        if (!tableAndIdsMap.containsKey(entityName)){
            Set<Long> ids = new HashSet<>();
            ids.add(bizBillId);
            tableAndIdsMap.put(entityName, ids);
        }else{
            Set<Long> ids = tableAndIdsMap.get(entityName);
            ids.add(bizBillId);
        }
    }

    /**
     * 实际查询单据的业务日期和帐期
     * @param entityName
     * @param ids
     */
    private void queryAndSetBizMap(String entityName, Set<Long> ids){
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        DataEntityPropertyCollection properties = entityType.getProperties();
        boolean isContainsBizDate = properties.containsKey(bizTimeName);
        boolean isContainsBookDate = properties.containsKey(booDateName);
        // An entity with neither field is skipped, so its bills get no dates.
        if (isContainsBizDate || isContainsBookDate){
            QFilter filter = new QFilter("id", "in", ids);
            String selectField = "id,";
            if (isContainsBizDate){
                selectField = selectField + bizTimeName;
            }
            // The check keeps the same column from being selected twice when both names match.
            // Example: an entity with biztime and bookdate selects "id,biztime,bookdate"; one with
            // only bookdate selects "id,bookdate".
            if (isContainsBookDate && !bizTimeName.equals(booDateName)){
                selectField += (isContainsBizDate ? "," : "") + this.booDateName;
            }
            try(DataSet results = QueryServiceHelper.queryDataSet(getClass().getName(), entityName, selectField, filter.toArray(), null)){
                Iterator<Row> iterator = results.iterator();
                while(iterator.hasNext()){
                    Row next = iterator.next();
                    Long id = next.getLong("id");
                    if (isContainsBizDate){
                        Date bizTime = next.getDate(this.bizTimeName);
                        bizIdBizTimeMap.put(id, bizTime);
                    }
                    if (isContainsBookDate){
                        Date bookDate = next.getDate(this.booDateName);
                        bizIdBookDateMap.put(id, bookDate);
                    }
                }
            }
        }
    }

    /**
     * 反冲回退的业务时间根据上游单据来找
     * @param ids
     */
    private void queryAndSetBizMap(Set<Long> ids){
        // The ids are write-back record ids. Both record entities are queried with the same ids,
        // and their rows are read from one combined dataset.
        Set<Long> ominbillIds = new HashSet<>( 16 );
        Map<Long, Long> wfRecordIdOmInBillIdMap = new HashMap<>( 16 );
        // 委外回冲单
        QFilter filter = new QFilter("id", "in", ids);
        // Only entries pointing to the matching in-bill type are read. If a record has several
        // such entries, the last one wins in wfRecordIdOmInBillIdMap.
        filter.and(new QFilter("entry.billtype", "=", "im_mdc_ominbill"));
        RowMeta rowMeta1 = ORM.create().createRowMeta("im_mdc_omwrfrecord", "id,entry.billid");
        OrmInput results1 = new OrmInput(getClass().getName(), "im_mdc_omwrfrecord", "id,entry.billid", filter.toArray(), rowMeta1);
        // 外购回冲单
        QFilter filter2 = new QFilter("id", "in", ids);
        filter2.and(new QFilter("entry.billtype", "=", "im_ospurinbill"));
        RowMeta rowMeta2 = ORM.create().createRowMeta("im_oswfrecord", "id,entry.billid");
        OrmInput results2 = new OrmInput(getClass().getName(), "im_oswfrecord", "id,entry.billid", filter2.toArray(), rowMeta2);

        try(DataSet results = Algo.create(getClass().getName()).createDataSet(results1, results2)){
            for (Row record : results){
                long billId =  record.getLong("entry.billid");
                wfRecordIdOmInBillIdMap.put(record.getLong("id"), billId);
                ominbillIds.add(billId);
            }
        }

        // The set is never null. The method returns early when no record matched, so those logs
        // keep their dates.
        if (ominbillIds == null || ominbillIds.size() == 0){
            return;
        }

        Map<Long, Date> omInBillIdBizDateMap = new HashMap<>( 16 );

        // 委外采购入库 - 委外采购入库单
        RowMeta rowMeta3 = ORM.create().createRowMeta("im_mdc_ominbill", "id,biztime");
        OrmInput ominbill = new OrmInput(getClass().getName(), "im_mdc_ominbill", "id,biztime", new QFilter("id", "in", ominbillIds).toArray(), rowMeta3);
        // 委外采购入库 - 采购入库单
        RowMeta rowMeta4 = ORM.create().createRowMeta("im_ospurinbill", "id,bookdate as biztime");
        // bookdate is aliased as biztime so both inputs share the columns id and biztime. Both
        // bill types are filtered by the full id set.
        OrmInput osinbill = new OrmInput(getClass().getName(), "im_ospurinbill", "id,bookdate as biztime", new QFilter("id", "in", ominbillIds).toArray(), rowMeta4);
        try(DataSet ds = Algo.create(getClass().getName()).createDataSet(ominbill, osinbill)){
            for(Row row : ds){
                Long billId = row.getLong("id");
                Date bizTime = row.getDate("biztime");
                omInBillIdBizDateMap.put(billId, bizTime);
            }
        }

        for (Map.Entry<Long, Long> item : wfRecordIdOmInBillIdMap.entrySet()){
            Long omInBillId = item.getValue();
            Long wfRecordId = item.getKey();
            // The upstream bill's one date serves as both business and book date. It is null when
            // that bill was not found, and setBizTime then skips it.
            bizIdBizTimeMap.put(wfRecordId, omInBillIdBizDateMap.get(omInBillId));
            bizIdBookDateMap.put(wfRecordId, omInBillIdBizDateMap.get(omInBillId));
        }

    }

    /**
     * 设置操作日志对应的业务日期和账期
     */
    public void setBizTime(){
        // Only non-null dates overwrite the log fields. Logs whose bill id is missing from the
        // maps are left unchanged.
        for (DynamicObject log : logs) {
            Long bizEntityObjectId = log.getLong("bizbillid");
            Date bizDate = bizIdBizTimeMap.get(bizEntityObjectId);
            Date bookDate = bizIdBookDateMap.get(bizEntityObjectId);
            if (bizDate != null){
                log.set("biztime", bizDate);
            }
            if (bookDate != null){
                log.set("bookdate", bookDate);
            }
        }
    }

    /**
     * 核销反写操作的单据，反向查上去
     * @param wFRecordEntity 核销核算流水 ap_verifyrecord
     * @param mainBillEntity 核销业务单据 im_purinbill
     * @param ids 关联操作日志的核销流水id
     */
    private void queryWriteOffDateMap(String wFRecordEntity, String mainBillEntity, Set<Long> ids){
        // The mainBillEntity argument is replaced by the billtype of each verification row, so the
        // last row read decides which entity is queried.
        QFilter idF = new QFilter("id", "in", ids);
        // 核销流水 核销主单
        Map<Long, Long> wFIdMainBillIdMap = new HashMap<>( 16 );

        try(DataSet wFDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), wFRecordEntity, "id,billid,billtype",
                idF.toArray(), null)){
            for (Row row : wFDs){
                wFIdMainBillIdMap.put(row.getLong("id"), row.getLong("billid"));
                mainBillEntity = row.getString("billtype");
            }
        }

        // No verification rows, or an empty billtype, leaves the maps untouched.
        if (StringUtils.isEmpty(mainBillEntity)){
            return;
        }

        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(mainBillEntity).getProperties();
        // The main bill entity must carry both date fields. Otherwise no dates are set for these
        // records.
        if (!properties.containsKey(bizTimeName) || !properties.containsKey(booDateName)){
            return;
        }

        Map<Long, Date> mainBillBizDateMap = new HashMap<>( 16 );
        Map<Long, Date> mainBillBookDateMap = new HashMap<>( 16 );
        try(DataSet mainBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), mainBillEntity, "id," + bizTimeName + "," + booDateName,
                new QFilter("id", "in", wFIdMainBillIdMap.values()).toArray(), null)){
            for (Row row : mainBillDs){
                if (mainBillEntity == null){
                    mainBillEntity = row.getString("billtype");
                }
                mainBillBizDateMap.put(row.getLong("id"), row.getDate(bizTimeName));
                mainBillBookDateMap.put(row.getLong("id"), row.getDate(booDateName));
            }
        }

        // Each verification record id gets its main bill's dates. A main bill that was not
        // returned gives null, which setBizTime ignores.
        for (Map.Entry<Long, Long> wFMainBillIdEntry : wFIdMainBillIdMap.entrySet()){
            bizIdBizTimeMap.put(wFMainBillIdEntry.getKey(), mainBillBizDateMap.get(wFMainBillIdEntry.getValue()));
            bizIdBookDateMap.put(wFMainBillIdEntry.getKey(), mainBillBookDateMap.get(wFMainBillIdEntry.getValue()));
        }
    }

}
