/*
 * Checks that each audited merged difference bill (cal_costdiffgroupbill) carries, for every
 * configured amount field, the same totals as the standard-cost difference bills linked to it
 * through entryentity.groupdiffbillid. The amount fields come from CalDiffGroupSettingHelper and
 * play three roles: columns selected on the merged bill, columns summed on the difference bills,
 * and keys of the comparison. collectExceptionObj gathers the merged bill ids and sums the linked
 * difference bill amounts per merged bill into a map. It then walks the merged bills again and
 * compares values rounded to the currency's amount precision. Nothing is checked when the
 * isgroupdiffbill parameter is not "true".
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalDiffGroupSettingHelper;
import kd.fi.cal.common.util.CommonUtils;

public class DiffGroupBillAdjustAmtCheck extends DataEntityDataCheck {
    /**
     * Amount field names are loaded once at construction and reused in collectExceptionObj for
     * selecting, summing and comparing.
     */
    Set<String> amountFields;
    public DiffGroupBillAdjustAmtCheck(){
        CalDiffGroupSettingHelper config = new CalDiffGroupSettingHelper();
        amountFields = config.getAmountFields();
    }
    @Override
    protected String getDataEntityType() {
        return "cal_costdiffgroupbill";
    }

    @Override
    protected Set<String> getSelectedFields() {
        // Selects the configured amount fields, the identifying columns used in messages, and the
        // currency precision used for rounding.
        CalDiffGroupSettingHelper config = new CalDiffGroupSettingHelper();
        Set<String> select = config.getAmountFields();
        select.add("id");
        select.add("calorg.number as calorgnum");
        select.add("costaccount.number as costaccountnum");
        select.add("billno");
        select.add("currency.amtprecision as amtprecision");
        return select;
    }
    @Override
    protected void addDataCheckFilter(List<QFilter> fList) {
        QFilter q = new QFilter("billstatus", "=", "C");
        fList.add(q);
        super.addDataCheckFilter(fList);
    }


    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        List<ExceptionObj> resultObj = new ArrayList<>(16);
        //未开启差异单合并，跳过
        String isgroupdiffbill = CalDbParamServiceHelper.getString("isgroupdiffbill", null);
        if (isgroupdiffbill == null || !"true".equals(isgroupdiffbill)) {
            return resultObj;
        }
        Set<Long> groupDiffBillIds = new HashSet<>(16);
        //需要校验的合并单ids
        for (Row row: dataSet.copy()){
            groupDiffBillIds.add(row.getLong("id"));
        }
        // With no merged bills there is nothing to compare, so no difference bill query is issued.
        if(groupDiffBillIds.isEmpty()){
            return resultObj;
        }
        //获取参数过滤条件
        entityType = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
        List<QFilter> fList = analyseBizRangeFilter(param);
        //添加根据id过滤的条件
        fList.add(new QFilter("entryentity.groupdiffbillid", "in", groupDiffBillIds));
        StringBuilder selectFieldBuilder = new StringBuilder();
        selectFieldBuilder.append("entryentity.groupdiffbillid as groupdiffbillid,");
        for (String amountField:amountFields  ){
            IDataEntityProperty fieldProperty = entityType.findProperty(amountField);
            // Entry-level fields are qualified with their entry name and aliased back: an entry
            // field X in entry E is selected as "E.X as X", while a header field is selected as
            // plain X. Either way the column carries the bare field name that the sums and map
            // lookups use.
            if (fieldProperty.getParent() instanceof EntryType) {
                // 明细单据体字段
                selectFieldBuilder.append(fieldProperty.getParent().getName());
                selectFieldBuilder.append('.');
                selectFieldBuilder.append(amountField);
                selectFieldBuilder.append(" as ");
            }
            selectFieldBuilder.append(amountField);
            selectFieldBuilder.append(',');
        }
        DataSet diffBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_stdcostdiffbill", CommonUtils.trimComma(selectFieldBuilder.toString()), fList.toArray(new QFilter[0]),null);

        // Sums every amount field per merged bill id, giving one row per groupdiffbillid.
        GroupbyDataSet diffBillGroupDs = diffBillDs.groupBy(new String[]{"groupdiffbillid"});
        for (String amountField: amountFields) {
            diffBillGroupDs.sum(amountField);
        }
        diffBillDs = diffBillGroupDs.finish();
        Map<Long, Map<String, BigDecimal>> diffBillMap = new HashMap<>(16);
        //创建差异单数据Map
        for (Row row: diffBillDs){
            Map<String, BigDecimal> amtMap = diffBillMap.get(row.getLong("groupdiffbillid"));
            if(amtMap == null){
                amtMap = new HashMap<>(16);
            }
            for (String amountField: amountFields) {
                amtMap.put(amountField, row.getBigDecimal(amountField));
            }
            diffBillMap.put(row.getLong("groupdiffbillid"), amtMap);
        }
        //获取合并单实体类型
        MainEntityType diffGroupEntity = MetadataServiceHelper.getDataEntityType("cal_costdiffgroupbill");
        //遍历合并单数据对比金额
        for (Row row: dataSet){
            Long groupDiffBillId = row.getLong("id");
            Map<String, BigDecimal> diffBillAmtMap = diffBillMap.get(groupDiffBillId);
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(ResManager.loadKDString("核算组织：","DiffGroupBillAdjustAmtCheck_1", "fi-cal-business"));
            sBuilder.append(row.getString("calorgnum"));
            sBuilder.append(ResManager.loadKDString("，成本账簿： ","DiffGroupBillAdjustAmtCheck_2", "fi-cal-business"));
            sBuilder.append(row.getString("costaccountnum"));
            sBuilder.append(ResManager.loadKDString("，差异单对应合并单单据编号： ","DiffGroupBillAdjustAmtCheck_3", "fi-cal-business"));
            sBuilder.append(row.getString("billno"));
            int amtprecision = row.getInteger("amtprecision");
            // A merged bill with no linked difference bill entries within the filters is reported
            // on its own, with no amount comparison.
            if (diffBillAmtMap == null){
                ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costdiffgroupbill");
                sBuilder.append(ResManager.loadKDString("，根据合并单未获取到差异单数据","DiffGroupBillAdjustAmtCheck_5", "fi-cal-business"));
                exceptionObj.setDescription(sBuilder.toString());
                resultObj.add(exceptionObj);
                continue;
            }
            // Created only at the first mismatch, so a bill is reported once, and only when at
            // least one field differs; all differing fields are listed in that one description.
            StringBuilder amtBuilder = null;
            //金额对比，不一致抛错
            for (String amountField: amountFields) {
                // Both sides are rounded HALF_UP to the currency precision before comparing. With
                // precision 2, a merged 10.005 becomes 10.01 and a summed 10.004 becomes 10.00,
                // which is reported as a mismatch. A merged 10.004 against a summed 10.001 both
                // become 10.00 and pass.
                BigDecimal diffGroupBillAmt = row.getBigDecimal(amountField).setScale(amtprecision, RoundingMode.HALF_UP);
                BigDecimal diffBillmt = diffBillAmtMap.get(amountField).setScale(amtprecision, RoundingMode.HALF_UP);
                if (diffGroupBillAmt.compareTo(diffBillmt) != 0){
                    if(amtBuilder == null){
                        amtBuilder = new StringBuilder();
                        amtBuilder.append(ResManager.loadKDString("， 存在合并单金额与差异单金额不一致的数据：","DiffGroupBillAdjustAmtCheck_6", "fi-cal-business"));
                    }
                    // The display name is taken from the merged bill type, not from the difference
                    // bill type held in entityType.
                    amtBuilder.append(diffGroupEntity.getProperty(amountField).getDisplayName());
                    amtBuilder.append(ResManager.loadKDString("：合并单（","DiffGroupBillAdjustAmtCheck_7", "fi-cal-business"));
                    amtBuilder.append(diffGroupBillAmt.toString());
                    amtBuilder.append(ResManager.loadKDString("） 差异单（","DiffGroupBillAdjustAmtCheck_8", "fi-cal-business"));
                    amtBuilder.append(diffBillmt.toString());
                    amtBuilder.append('）');
                }
            }
            if (amtBuilder != null){
                ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costdiffgroupbill");
                exceptionObj.setDescription(sBuilder.append(amtBuilder).toString());
                resultObj.add(exceptionObj);
            }
        }
        return resultObj;
    }
}
