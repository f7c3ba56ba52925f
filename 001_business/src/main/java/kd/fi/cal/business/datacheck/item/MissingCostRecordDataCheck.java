/*
 * Lists inbound and outbound business bills that no cost record points back to.
 * collectExceptionObj narrows the accounting organizations by the cost accounts, maps them to
 * owner organizations through the accounting systems, and loads one field mapping per enabled bill
 * rule. It also derives a bookdate window. For each date segment and each rule it queries the
 * business bills and the cost records and left-joins them. Every bill that finds no cost record
 * with the same bill status becomes an ExceptionObj. The list overload runs this once per
 * parameter and merges the results by description.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * 入库/出库单未被成本记录引用检查。
 */
public class MissingCostRecordDataCheck implements IDataCheck {
    private static Log log = LogFactory.getLog(MissingCostRecordDataCheck.class);
    /**
     * Read once when the class loads and passed to DateUtils.getDateSpitFilters as the segment
     * length, so a long window is checked in several smaller date ranges.
     */
    private static final int splitBookdateDay = CalDbParamServiceHelper.getInteger(CalDbParamConstant.SPILT_BOOKDATE_SIZE);

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {

        Set<Long> costAccountIds = param.getCostAccount();
        Set<Long> calOrgIds = param.getCalorg();
        Set<Long> invOrgIds = param.getStorageOrgUnit();
        // 计算组织
        calOrgIds = resolveCalOrgIds(costAccountIds, calOrgIds);
        // 业务组织
        Set<Long> ownIds = getOwnerIdsFromCalOrgIds(calOrgIds);
        // 获取计算规则
        Map<Long, Map<String, String>> calBillRuleMap = getCalBillRule();
        // 获取日期范围
        Map<String, Date> dateFilterMap = getStartEndDataMap(calOrgIds, costAccountIds, param);

        List<ExceptionObj> exceptionObjs = new ArrayList<ExceptionObj>(16);
        // No date window could be derived, so each rule is checked in one query pair; the null
        // date array makes both queries skip their bookdate filters.
        if (dateFilterMap == null) {
            for (Map<String, String> map: calBillRuleMap.values()) {
                DataSet bizBillDS = getBizBillDS(ownIds, invOrgIds, null, map);
                DataSet costRecordDS = getCostRecordDS(costAccountIds, calOrgIds, invOrgIds, null, map);
                handleExceptyionObj(bizBillDS, costRecordDS, exceptionObjs, map);
            }
        } else {
            // 过滤日期按 splitBookdateDay 间隔分段查询
            List<Object[]> startDateEndDateList = DateUtils.getDateSpitFilters(dateFilterMap.get("mindate"), dateFilterMap.get("maxdate"), splitBookdateDay);
            // Segments form the outer loop and rules the inner one, so the number of query pairs
            // is segments × rules, for example 3 segments × 4 rules = 12. All hits go into the
            // single exceptionObjs list.
            for (int i = 0; i < startDateEndDateList.size(); i++){
                for (Map<String, String> map: calBillRuleMap.values()) {
                    DataSet bizBillDS = getBizBillDS(ownIds, invOrgIds, startDateEndDateList.get(i), map);
                    DataSet costRecordDS = getCostRecordDS(costAccountIds, calOrgIds, invOrgIds, startDateEndDateList.get(i), map);
                    handleExceptyionObj(bizBillDS, costRecordDS, exceptionObjs, map);
                }
            }
        }

        return exceptionObjs;
    }

    /**
     * Merges the results across parameters by description, which is "orgnumber：billno". The first
     * object with a given description is kept and later ones are dropped, even when they come from
     * another source entity.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {

        List<ExceptionObj> finalExceptionList = new ArrayList<>(16);
        Set<String> descSet = new HashSet<>(16);
        for (DataCheckParam param : paramList) {

            List<ExceptionObj> exceptionObjList = new ArrayList<>(16);
            List<ExceptionObj> exceptionObj = collectExceptionObj(param);
            // A null or empty result from the single-parameter check adds nothing.
            if (exceptionObj != null && !exceptionObj.isEmpty()) {
                exceptionObjList.addAll(exceptionObj);
            }

            for (ExceptionObj obj : exceptionObjList) {
                String desc = obj.getDescription();
                if (descSet.contains(desc)) {
                    continue;
                }
                descSet.add(desc);
                finalExceptionList.add(obj);
            }
        }

        return finalExceptionList;
    }

    /**
     * 获取业务组织
     */
    private Set<Long> getOwnerIdsFromCalOrgIds(Set<Long> calOrgIds) {
        // A null result makes getBizBillDS add the 1<>1 filter, so no bills are checked at all.
        if (calOrgIds == null || calOrgIds.isEmpty()) {
            return null;
        }

        // Only the bizorgentry.bizorg value of each returned row is read; one owner organization
        // is collected per business-org entry.
        DynamicObjectCollection infos = AccountingSysHelper.getAccountingSysColls(Arrays.asList(calOrgIds.toArray(new Long[0])),
                "bizorgentry.bizorg,number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number");
        Set<Long> ownerIds = new HashSet<Long>(16);
        for (DynamicObject info : infos) {
            ownerIds.add(info.getLong("bizorgentry.bizorg"));
        }

        return ownerIds;
    }

    private Set<Long> resolveCalOrgIds(Set<Long> costAccountIds, Set<Long> calOrgIds)
    {
        // Example: the cost accounts belong to organizations {1,2} and the parameter names {2,3},
        // so the result is {2}. An empty intersection gives an empty set, and then no owners and
        // no bills.
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            //没有核算维度，那么直接使用会计组织参数，即使会计组织参数为空也没关系
            return calOrgIds;
        }
        //有核算维度，那么将核算维度限定在给定的会计组织内，如果没有指定会计组织，那么使用核算维度对应的会计组织
        DynamicObjectCollection cas = QueryServiceHelper.query("cal_bd_costaccount", "calorg",
                new QFilter("id", "in", costAccountIds).toArray());
        Set<Long> caCalorgIds = new HashSet<>(16);
        for (DynamicObject ca : cas) {
            caCalorgIds.add(ca.getLong("calorg"));
        }
        if (calOrgIds == null || calOrgIds.isEmpty()) {
            return caCalorgIds;
        }
        caCalorgIds.retainAll(calOrgIds);
        return caCalorgIds;
    }

    private void handleExceptyionObj(DataSet bizBillDS, DataSet costRecordDS, List<ExceptionObj> exceptionObjs,
                                     Map<String, String> map) {

        String bizEntityObject = map.get("sourcebill");

        // A bill matches only a cost record whose bizbillid is its id and whose billstatus is
        // equal. Bills without such a record keep a null bizbillid and pass the where clause. The
        // groupBy folds the duplicate rows the join produces into one row per organization number,
        // bill number and id.
        DataSet resDS = bizBillDS.join(costRecordDS, JoinType.LEFT)
                .on("id", "bizbillid")
                .on("billstatus", "billstatus")
                .select(bizBillDS.getRowMeta().getFieldNames(), new String[] {"bizbillid"})
                .finish()
                .where("bizbillid is null")
                .groupBy(new String[]{"orgnumber", "billno", "id"})
                .finish();

        for (Row row: resDS){
            String orgnumber = row.getString("orgnumber");
            String billno = row.getString("billno");
            Long id = row.getLong("id");
            // The description built here is the key the list overload merges on.
            ExceptionObj obj = new ExceptionObj(id, bizEntityObject);
            obj.setDescription(orgnumber + "："+ billno);
            exceptionObjs.add(obj);

        }

    }

    private DataSet getCostRecordDS(Set<Long> costAccountIds, Set<Long> calOrgIds, Set<Long> invOrgIds,
                                        Object[] bookDateArray, Map<String, String> map) {
        String calbill = map.get("calbill");
        String bizEntityObject = map.get("sourcebill");

        List<QFilter> qFilters = new ArrayList<QFilter>(16);
        // A calbill of "cal_incalbill" selects IN records; any other calbill, including null,
        // selects OUT.
        if ("cal_incalbill".equals(calbill)) {
            qFilters.add(new QFilter("calbilltype", "=", "IN"));
        } else {
            qFilters.add(new QFilter("calbilltype", "=", "OUT"));
        }

        // 核算维度
        if (costAccountIds != null && !costAccountIds.isEmpty()) {
            qFilters.add(new QFilter("costaccount", "in", costAccountIds));
        }

        // 计算组织
        if (calOrgIds != null && !calOrgIds.isEmpty()) {
            qFilters.add(new QFilter("calorg", "in", calOrgIds));
        }

        // 库存组织
        if (invOrgIds != null && !invOrgIds.isEmpty()) {
            qFilters.add(new QFilter("storageorgunit", "in", invOrgIds));
        }

        // 核算日期
        if (bookDateArray != null) {
            qFilters.add(new QFilter("bookdate", ">=", bookDateArray[0]));
            qFilters.add(new QFilter("bookdate", "<=", bookDateArray[1]));
        }
        // Only records whose bill type form matches the rule's source entity count as references.
        // Records with issplitcreate set are left out.
        qFilters.add(new QFilter("billtype.billformid", "=", bizEntityObject));
        qFilters.add(new QFilter("issplitcreate", "=", Boolean.FALSE));

        // Grouping on all three selected columns removes repeated rows, so each record, bill and
        // status combination appears once on the right side of the join.
        DataSet costRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord",
            "id,bizbillid,billstatus", qFilters.toArray(new QFilter[0]), null)
                .groupBy(new String[]{"id", "bizbillid", "billstatus"})
                .finish();

        return costRecordDS;
    }

    private DataSet getBizBillDS(Set<Long> ownIds, Set<Long> invOrgIds,
                                      Object[] bookDateArray, Map<String, String> map) {
        String bizEntityObject = map.get("sourcebill");
        MainEntityType metadatatype = MetadataServiceHelper.getDataEntityType(bizEntityObject);
        String filter_tag = map.get("filter_tag");
        // getCalBillRule drops rules that map no owner field, so the "owner" key is present here.
        String ownerKey = getRealField(map.get("owner"), metadatatype);
        // When the rule maps a storage-organization field, it is turned into a full path on the
        // source entity. That path is used both in the inventory-organization filter and in the
        // selected organization number.
        String orgKey = map.get("storageorgunit");
        if (StringUtils.isNotEmpty(orgKey)) {
            orgKey = CommonUtils.getFieldPath(map.get("sourcebill"), orgKey);
        }
        String bookdateKey = map.get("bookdate");
        String billnoKey = map.get("billno");

        List<QFilter> qFilters = new ArrayList<QFilter>(16);


        // Without any owner organization the always-false 1<>1 filter returns no bills, rather
        // than every bill.
        if (ownIds != null && !ownIds.isEmpty()) {
            qFilters.add(new QFilter(ownerKey, "in", ownIds));
        } else {
            qFilters.add(QFilter.of("1<>1"));
        }

        if (invOrgIds != null && !invOrgIds.isEmpty()) {
            qFilters.add(new QFilter(orgKey, "in", invOrgIds));
        }

        if (bookDateArray != null) {
            qFilters.add(new QFilter(bookdateKey, ">=", bookDateArray[0]));
            qFilters.add(new QFilter(bookdateKey, "<=", bookDateArray[1]));
        }

        // filter_tag holds a JSON FilterCondition from the rule. FilterBuilder turns it into
        // QFilters against the source entity's metadata, so only bills the rule covers are
        // checked.
        if (StringUtils.isNotEmpty(filter_tag)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter_tag, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(metadatatype, filterCondition);
            filterBuilder.buildFilter();
            List<QFilter> list = filterBuilder.getQFilters();
            qFilters.addAll(list);
        }

        //过滤单据类型
        if ("im_mdc_omfeedbill".equals(bizEntityObject) || "im_mdc_omreturnbill".equals(bizEntityObject)
                || "im_mdc_omoutbill".equals(bizEntityObject) || "im_mdc_omproorder".equals(bizEntityObject)
                || "im_mdc_omreturnorder".equals(bizEntityObject) || "im_mdc_omfeedorder".equals(bizEntityObject)
                || "im_mdc_mftmanuinbill".equals(bizEntityObject) || "im_mdc_mftreturnbill".equals(bizEntityObject)
                || "im_mdc_mftproorder".equals(bizEntityObject) || "im_mdc_mftreturnorder".equals(bizEntityObject)
                || "im_mdc_mftfeedorder".equals(bizEntityObject) || "im_ospurinbill".equals(bizEntityObject)
                || "im_osmaterialreqoutbill".equals(bizEntityObject)) {
            qFilters.add(new QFilter("billtype.billformid", "=", bizEntityObject));
        }

        try{
            // The columns are aliased to orgnumber and billno, the names handleExceptyionObj
            // reads. Grouping collapses entry-level rows into one row per bill.
            DataSet bizBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    bizEntityObject,
                    "id," + orgKey + ".number as orgnumber," + billnoKey + " as billno,billstatus", qFilters.toArray(new QFilter[0]), null)
                    .groupBy(new String[]{"id", "orgnumber", "billno", "billstatus"})
                    .finish();
            return bizBillDS;
        }
        catch (Exception e) {
            // The entity and its filters are logged before the exception is rethrown, so one
            // failing rule stops the whole check.
            log.error("-----------数据巡检业务对象：" + bizEntityObject + ",过滤条件：" + qFilters, e);
            throw e;
        }
    }

    /**
     * Turns a field key into a query path. The prefix is the first entry of the entity that is
     * neither a link entry nor a sub entry. A field on a sub entry S under that entry E becomes
     * "E.S.field", a field on E becomes "E.field", and a header field stays as it is.
     */
    private String getRealField(String field, MainEntityType metadatatype) {
        String entryKey = null;
        for(Map.Entry<String, EntityType> entryItem: metadatatype.getAllEntities().entrySet()) {
            EntityType entityType = entryItem.getValue();
            if (entityType instanceof EntryType && !(entityType instanceof LinkEntryType) && !(entityType instanceof SubEntryType) ) {
                entryKey =  entityType.getName();
                break;
            }
        }

        IDataEntityProperty property = metadatatype.findProperty(field);
        IDataEntityType parentyEntity = property.getParent();
        if (parentyEntity instanceof SubEntryType) {
            return entryKey + '.' + parentyEntity.getName() + '.' + field;
        } else if (parentyEntity instanceof EntryType) {
            return entryKey + '.' + field;
        }
        return field;
    }

    /**
     * If the parameter gives both a start and an end date, they are used as they stand. Otherwise
     * the window spans the current periods of the enabled control entries for the given
     * organizations and cost accounts. For example, periods of the 1st–31st of one month and the
     * 1st–28th of the next give the 1st of the first month to the 28th of the second.
     */
    private Map<String, Date> getStartEndDataMap(Set<Long> calOrgIds, Set<Long> costAccountIds, DataCheckParam param) {
        Map<String, Date> map = new HashMap<>(4);

        if (param.getStartDate() != null && param.getEndDate() != null) {
            map.put("mindate", param.getStartDate());
            map.put("maxdate", param.getEndDate());
            return map;
        }
        QFilter qFilter = null;
        if (calOrgIds != null && !calOrgIds.isEmpty()) {
            qFilter = new QFilter("org", "in", calOrgIds);
        }

        if (costAccountIds != null && !costAccountIds.isEmpty()) {
            if (qFilter == null) {
                qFilter = new QFilter("entry.costaccount", "in", costAccountIds);
            } else {
                qFilter.and("entry.costaccount", "in", costAccountIds);
            }

        }


        // Neither organizations nor cost accounts were given, so there is nothing to read periods
        // from and the caller checks without dates.
        if (qFilter == null) {
            return null;
        }

        qFilter.and("entry.isenabled", "=", true);
        DynamicObjectCollection infos = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.currentperiod.begindate,entry.currentperiod.enddate", qFilter.toArray());


        Date minDate = null;
        Date maxDate = null;
        for (DynamicObject info : infos) {
            Date begindate = info.getDate("entry.currentperiod.begindate");
            Date enddate = info.getDate("entry.currentperiod.enddate");
            if (minDate == null || begindate.before(minDate)) {
                minDate = begindate;
            }

            if (maxDate == null || enddate.after(maxDate)) {
                maxDate = enddate;
            }
        }

        // Returns null when no enabled entry matched, which leads to the unsegmented check.
        if (minDate == null || maxDate == null) {
            return null;
        }

        map.put("mindate", minDate);
        map.put("maxdate", maxDate);
        return map;
    }

    /**
     * The query returns one row per field-map entry, and rows are grouped by rule id into a single
     * map. Each map has calbill, sourcebill and filter_tag, plus one key per mapped calfield
     * (owner, storageorgunit, bookdate or billno). Initial-balance rules are excluded.
     */
    private Map<Long, Map<String, String>> getCalBillRule() {
        Map<Long, Map<String, String>> calBillRuleMap = new HashMap<>(16);
        QFilter ruleFilter = new QFilter("enable", "=", '1');
        ruleFilter.and("fieldmap.calfield", "in", new String[]{"owner", "storageorgunit", "bookdate", "billno"});
        ruleFilter.and("calbill", "!=", "cal_initbill");

        try (DataSet calBillRules = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calbillrule",
                "id,calbill,sourcebill,filter_tag,fieldmap.calfield,fieldmap.sourcefield", ruleFilter.toArray(),"id")) {
            for (Row row : calBillRules) {
                Long id = row.getLong("id");
                String calBill = row.getString("calbill");
                String sourcebill = row.getString("sourcebill");
                String filter_tag = row.getString("filter_tag");
                String calField = row.getString("fieldmap.calfield");
                String sourceField = row.getString("fieldmap.sourcefield");

                // Mappings with no source field add no key; a rule that maps only empty fields
                // creates no map.
                if (StringUtils.isEmpty(sourceField)){
                    continue;
                }
                Map<String, String> map = calBillRuleMap.computeIfAbsent(id, k -> new HashMap<String, String>());
                map.put("calbill", calBill);
                map.put("sourcebill", sourcebill);
                map.put("filter_tag", filter_tag);
                map.put(calField, sourceField);
            }
        }
        // Rules without an owner mapping are dropped, because getBizBillDS filters bills by owner.
        calBillRuleMap.values().removeIf(m -> StringUtils.isEmpty(m.get("owner")));
        return calBillRuleMap;
    }

}
