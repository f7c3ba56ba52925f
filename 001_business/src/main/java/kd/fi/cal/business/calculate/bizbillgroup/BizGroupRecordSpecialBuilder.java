/*
 * Builds business-bill group records for the two special group types, single-bill ("C") and
 * charge-off ("B"), from cost records. The constructor loads the enabled settings of those types
 * once, keeping each setting id and a form-id-to-relation-type map per type. getSpecialGroupRecord
 * queries cost records and passes each row through buildGroupRecordDS, which appends at most one
 * single-bill row and one charge-off row. When asked, it re-queries the cost records of
 * material-change bills for a second pass, then appends rows for the charge-off source bills
 * collected along the way. All rows follow the rowMeta layout filled by getRowObjectArr, and the
 * result is de-duplicated.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class BizGroupRecordSpecialBuilder {
    /**
     * Group type codes used in the settings query: "C" feeds the single-bill map and "B" feeds the
     * charge-off map.
     */
    private static final String[] SPECIAL_GROUPTYPE = new String[]{"C", "B"};

    /**
     * Column layout of every built group row; the order must match the array returned by
     * getRowObjectArr position by position, or values land in the wrong columns.
     */
    private static final RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("id", DataType.LongType),
            new Field("groupsetting", DataType.LongType),
            new Field("iscompleted", DataType.BooleanType),
            new Field("type", DataType.StringType),
            new Field("bizbillid", DataType.LongType),
            new Field("bgsetting.grouptype", DataType.StringType),
            new Field("groupvalue", DataType.StringType),
            new Field("billno", DataType.StringType),
            new Field("owner", DataType.LongType),
            new Field("bizentityobject", DataType.StringType),
            new Field("billstatus", DataType.StringType),
            new Field("invscheme.isinupdate", DataType.BooleanType),
            new Field("invscheme.isoutupdate", DataType.BooleanType),
            new Field("calbilltype", DataType.StringType),
            new Field("bizbillentryid", DataType.LongType),
            new Field("bookdate", DataType.DateType),
            new Field("period", DataType.LongType),
            new Field("periodenddate", DataType.DateType),
            new Field("booktype", DataType.LongType),
            new Field("isingroup", DataType.BooleanType),
            new Field("calbillid", DataType.LongType),
            new Field("calentryid", DataType.LongType),
            new Field("costrecordentryid", DataType.LongType),
            new Field("costaccount", DataType.LongType),
            new Field("material", DataType.LongType),
            new Field("baseqty", DataType.BigDecimalType),
            new Field("weight", DataType.BigDecimalType),
            new Field("accounttype", DataType.StringType)
    });

    /**
     * Forms whose bill ids are collected in the first pass so that their other cost records can be
     * fetched in the optional second query.
     */
    private static final List<String> matChangeEntitys = Arrays.asList(new String[]{"im_assembbill", "im_disassemblebill", "im_adjustbill"});
    /**
     * Select list shared by every cost record query; buildGroupRecordDS and getRowObjectArr read
     * rows by these aliases, while ischargeoff and the source and main bill columns are read only
     * by buildGroupRecordDS and keep their "entry." names.
     */
    public static final String COSTRECORD_SELECTFIELDS = "id,billno,bizentityobject,ischargeoff,calbilltype,bizbillid,entry.srcbillid,entry.srcbillentryid,entry.mainbillid,entry.mainbillentryid" +
            ",entry.owner as owner,billstatus,invscheme.isinupdate,invscheme.isoutupdate,entry.bizbillentryid as bizbillentryid" +
            ",bookdate,period,period.enddate as periodenddate,costaccount.booktype as booktype,costaccount.booktype.isingroup as isingroup" +
            ",calbillid,entry.calentryid as calentryid, entry.id as costrecordentryid,costaccount" +
            ",entry.material as material,entry.baseqty as baseqty,entry.weight as weight" +
            ",entry.accounttype as accounttype";

    /**
     * Form id to single-bill relation type ("A", "B" or "C"), filled by initBGSettings; a form
     * with no entry gets no single-bill row.
     */
    private Map<String, String> singleEnttity2RelTypeMap = new HashMap<>(16);

    /**
     * Form id to charge-off relation type ("D" or "E"); only charge-off cost records of these
     * forms produce charge-off rows.
     */
    private Map<String, String> charegeoffEntity2RelTypeMap = new HashMap<>(16);

    /**
     * Id of the loaded "C" setting, written into the groupsetting column; it stays 0 when none is
     * loaded, and if several "C" settings load, the last one iterated wins.
     */
    private Long singleBillSettingId = 0L;

    /**
     * Same as the single-bill id, for the "B" setting.
     */
    private Long chargeOffBillSettingId = 0L;

    public BizGroupRecordSpecialBuilder(){
        //初始化设置
        initBGSettings();
    }

    private void initBGSettings() {
        QFilter filter = new QFilter("grouptype","in",SPECIAL_GROUPTYPE);
        filter.and("enable","=","1");
        Map<Object, DynamicObject> settingMap = BusinessDataServiceHelper.loadFromCache("im_bizgroupsetting",
                "id,grouptype,formid,reltype", filter.toArray());
        //无特殊处理的分组配置
        if(settingMap == null || settingMap.isEmpty()){
            // With no setting both maps stay empty, so no group rows are built and the charge-off
            // source query receives an empty filter set and yields an empty dataset.
            return;
        }
        for (DynamicObject setting : settingMap.values()) {
            String grouptype = setting.getString("grouptype");
            if ("C".equals(grouptype)){
                singleBillSettingId = setting.getLong("id");
            } else if ("B".equals(grouptype)){
                chargeOffBillSettingId = setting.getLong("id");
            }
            DynamicObjectCollection entry = setting.getDynamicObjectCollection("groupbillentry");
            for (DynamicObject entryRow : entry) {
                String formid = entryRow.getString("formid.id");
                String reltype = entryRow.getString("reltype");
                if("C".equals(grouptype)){
                    // A form listed twice under the same group type keeps the relation type of the
                    // last entry read.
                    singleEnttity2RelTypeMap.put(formid, reltype);
                }else if("B".equals(grouptype)){
                    charegeoffEntity2RelTypeMap.put(formid, reltype);
                }
            }
        }
    }

    /**
     * Each filter in spBgFilters is queried separately and the results merged; needQuerTwice
     * enables the second pass for material-change bills.
     */
    public DataSet getSpecialGroupRecord(Set<QFilter> spBgFilters, boolean needQuerTwice) {
        // Form id to the source or main bill ids of charge-off records, filled in both passes and
        // queried once at the end.
        Map<String, Set<Long>> chargeOffEntityIdMap = new HashMap<>(16);
        //查询成本记录
        DataSet ds = getCostRecord(spBgFilters);
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
        Set<Long> matChangeBizBillIds = new HashSet<>(16);
        // Group ids emitted in the first pass; the second pass appends only single-bill rows whose
        // group id is already here, so it can add members to existing groups but never start new
        // ones.
        Set<Long> groupids = new HashSet<>(16);
        //生成分组记录逻辑
        buildGroupRecordDS(chargeOffEntityIdMap, ds, builder, matChangeBizBillIds, groupids, false);
        //单据转换和加拆单的组合关系，需要第二次查询
        if(needQuerTwice && !matChangeBizBillIds.isEmpty()){
            Set<QFilter> twiceFilters = new HashSet<>(16);
            // Ids are split into lists of 10000 with one "in" filter each, and getCostRecord
            // merges the separate queries.
            Lists.partition(new ArrayList<>(matChangeBizBillIds),10000).forEach(list -> {
                twiceFilters.add(new QFilter("bizbillid","in",list));
            });
            ds = getCostRecord(twiceFilters);
            buildGroupRecordDS(chargeOffEntityIdMap, ds, builder, matChangeBizBillIds, groupids, true);
        }
        //拼接生成冲销源单
        DataSet chargeoffSrcBillDS = getCostRecord(chargeOffEntityIdMap);
        // Each source bill row becomes a "B" row grouped by its own bizbillentryid with type "0",
        // so it shares a group with the type "1" charge-off row whose groupId was that source or
        // main entry id.
        for (Row row : chargeoffSrcBillDS) {
            Long bizbillid = row.getLong("bizbillid");
            Long bizbillentryid = row.getLong("bizbillentryid");
            String billno = row.getString("billno");
            Long owner = row.getLong("owner");
            String bizentityobject = row.getString("bizentityobject");
            builder.append(getRowObjectArr(bizbillentryid,chargeOffBillSettingId,"0","B",row));
        }

        // distinct drops identical rows, for example a cost record that the second query returns
        // again and that yields the same single-bill row as in the first pass.
        DataSet dataSet = builder.build().distinct();
        return dataSet;
    }

    /**
     * Turns each cost record row into group rows; isTwice switches the single-bill branch to only
     * join groups already recorded in groupids.
     */
    private void buildGroupRecordDS(Map<String, Set<Long>> chargeOffEntityIdMap, DataSet ds, DataSetBuilder builder, Set<Long> matChangeBizBillIds, Set<Long> groupids, boolean isTwice) {
        for (Row row : ds) {
            String entity = row.getString("bizentityobject");
            boolean ischargeoff = row.getBoolean("ischargeoff");
            Long bizbillid = row.getLong("bizbillid");
            Long bizbillentryid = row.getLong("bizbillentryid");
            Long srcbillid = row.getLong("entry.srcbillid");
            Long srcbillentryid = row.getLong("entry.srcbillentryid");
            Long mainbillid = row.getLong("entry.mainbillid");
            Long mainbillentryid = row.getLong("entry.mainbillentryid");
            String calbilltype = row.getString("calbilltype");
            String billno = row.getString("billno");
            Long owner = row.getLong("owner");
            String bizentityobject = row.getString("bizentityobject");
            //单据转换/加拆单需要特殊处理
            if (matChangeEntitys.contains(entity)){
                matChangeBizBillIds.add(bizbillid);
            }
            //顺逆判断
            String singelRelType = singleEnttity2RelTypeMap.get(entity);
            if(StringUtils.isNotEmpty(singelRelType)){
                // Type is "1" for IN, "0" for OUT and a blank for any other calbilltype.
                String type = " ";
                Long groupId = 0L;
                if("IN".equals(calbilltype)){
                    type = "1";
                }else if("OUT".equals(calbilltype)){
                    type = "0";
                }
                // "A" groups by the row's own entry, "B" groups IN rows under their source entry
                // and OUT rows under their own, and "C" does the reverse; e.g. under "B" an IN row
                // with bizbillentryid 11 and srcbillentryid 7 gets group 7, as does the OUT row
                // whose own entry is 7.
                if("A".equals(singelRelType)){
                    groupId = bizbillentryid;
                }else if("B".equals(singelRelType)){
                    if("IN".equals(calbilltype)){
                        groupId = srcbillentryid;
                    }else if("OUT".equals(calbilltype)){
                        groupId = bizbillentryid;
                    }
                }else if("C".equals(singelRelType)){
                    if("IN".equals(calbilltype)){
                        groupId = bizbillentryid;
                    }else if("OUT".equals(calbilltype)){
                        groupId = srcbillentryid;
                    }
                }
                // A zero groupId means no relation type or calbilltype matched, or the source
                // entry id was 0; no row is appended then.
                if(groupId.longValue() != 0){
                    if(isTwice){
                        if(groupids.contains(groupId)){
                            builder.append(getRowObjectArr(groupId, singleBillSettingId, type, "C", row));
                        }
                    }else{
                        groupids.add(groupId);
                        builder.append(getRowObjectArr(groupId, singleBillSettingId, type, "C", row));
                    }
                }

            }
            String charegeoffRelType = charegeoffEntity2RelTypeMap.get(entity);
            if(ischargeoff && StringUtils.isNotEmpty(charegeoffRelType)){
                Long groupId = 0L;
                // "D" records the source bill and groups under the source entry, "E" uses the main
                // bill and its entry; the bill id is recorded even when the entry id turns out to
                // be 0.
                if("D".equals(charegeoffRelType)){
                    Set<Long> ids = chargeOffEntityIdMap.computeIfAbsent(entity, k -> new HashSet<>(16));
                    ids.add(srcbillid);
                    groupId = srcbillentryid;
                }else if("E".equals(charegeoffRelType)){
                    Set<Long> ids = chargeOffEntityIdMap.computeIfAbsent(entity, k -> new HashSet<>(16));
                    ids.add(mainbillid);
                    groupId = mainbillentryid;
                }
                if(groupId.longValue() != 0){
                    // Charge-off rows take type "1"; their source bills are appended later with
                    // type "0".
                    builder.append(getRowObjectArr(groupId,chargeOffBillSettingId,"1","B",row));
                }
            }
        }
    }

    /**
     * The groupId fills both the id and groupvalue columns and iscompleted is always true; every
     * other value is copied from the cost record row in rowMeta order.
     */
    private Object[] getRowObjectArr(Long groupId, Long groupSettingId, String type, String groupSettingType, Row row){
        return new Object[]{
                groupId,
                groupSettingId,
                true,
                type,
                row.getLong("bizbillid"),
                groupSettingType,
                groupId,
                row.getString("billno"),
                row.getLong("owner"),
                row.getString("bizentityobject"),
                row.getString("billstatus"),
                row.getBoolean("invscheme.isinupdate"),
                row.getBoolean("invscheme.isoutupdate"),
                row.getString("calbilltype"),
                row.getLong("bizbillentryid"),
                row.getDate("bookdate"),
                row.getLong("period"),
                row.getDate("periodenddate"),
                row.getLong("booktype"),
                row.getBoolean("isingroup"),
                row.getLong("calbillid"),
                row.getLong("calentryid"),
                row.getLong("costrecordentryid"),
                row.getLong("costaccount"),
                row.getLong("material"),
                row.getBigDecimal("baseqty"),
                row.getBigDecimal("weight"),
                row.getString("accounttype")
        };
    }
    /**
     * Builds one filter per form id and chunk of up to 10000 bill ids, each also restricted to
     * that bizentityobject; an empty map yields no filters and hence an empty dataset.
     */
    private DataSet getCostRecord(Map<String, Set<Long>> formId2BizbillidMap) {
        Set<QFilter> costRecordFilters = new HashSet<>(16);
        for(Map.Entry<String, Set<Long>> mapEntry : formId2BizbillidMap.entrySet()){
            String entity = mapEntry.getKey();
            Set<Long> bizBillids = mapEntry.getValue();
            Lists.partition(new ArrayList<>(bizBillids),10000).forEach(list -> {
                QFilter filter = new QFilter("bizbillid","in", list);
                filter.and("bizentityobject","=",entity);
                costRecordFilters.add(filter);
            });
        }
        DataSet costRecordDS = getCostRecord(costRecordFilters);
        return costRecordDS;
    }

    private DataSet getCostRecord(Set<QFilter> spBgFilters){
        //多个过滤条件时分别查询后合并，无条件时返回空数据集
        if(spBgFilters.size() == 1){
            DataSet costRecordDS = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", COSTRECORD_SELECTFIELDS,
                    spBgFilters.iterator().next().and("issplitcreate", "=", false).toArray(), null);
            return costRecordDS;
        }else if(spBgFilters.size() > 1){
            List<Input> costRecordInputs = new ArrayList<>(16);
            for (QFilter filter : spBgFilters) {
                Input input = new OrmInput(getClass().getName(), "cal_costrecord", COSTRECORD_SELECTFIELDS,
                        filter.and("issplitcreate", "=", false).toArray());
                costRecordInputs.add(input);
            }
            // With several filters, each becomes its own OrmInput and Algo merges them into one
            // dataset.
            DataSet costRecordDS = Algo.create(getClass().getName()).createDataSet(costRecordInputs.toArray(new OrmInput[0]));
            return costRecordDS;
        }
        // With no filters, an empty dataset carrying the cost record columns is returned so
        // callers can iterate it without a null check.
        RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord",COSTRECORD_SELECTFIELDS);
        DataSet emptyDs = Algo.create(getClass().getName()).createDataSet(new ArrayList<>(16),rowMeta);
        return emptyDs;
    }
}
