/*
 * Flags audited standard-cost difference bills that match an enabled difference-bill merge setting
 * but still have entries with no merged bill id. getDataEntityType, addDataCheckFilter and
 * getSelectedFields give the entity, filters and columns for the base check's query on
 * cal_stdcostdiffbill. collectExceptionObj then tests each resulting bill against every enabled
 * setting by business object, business type and organization. It reports nothing when the
 * isgroupdiffbill parameter is not "true" or when no setting is enabled. Each matched bill gets
 * one exception, with text built by getErrorInfo.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalDiffGroupSettingHelper;

/**
 * @Description:符合合并配置却未生成合并单的差异单
 */
public class DiffBillNoGroupCheck extends DataEntityDataCheck {
    @Override
    protected String getDataEntityType() {
        return "cal_stdcostdiffbill";
    }

    @Override
    protected void addDataCheckFilter(List<QFilter> fList) {
        fList.add(new QFilter("billstatus", "=", "C"));
        // Zero in groupdiffbillid marks an entry not yet linked to a merged bill. Because the
        // condition is on an entry field, one bill can come back once for each such entry.
        fList.add(new QFilter("entryentity.groupdiffbillid", "=", 0L));
    }

    @Override
    protected Set<String> getSelectedFields() {
        Set<String> fields = new HashSet<>(16);
        fields.add("id");
        // The alias bizobject is the value collectExceptionObj compares with each setting's
        // bizentityobject.number.
        fields.add("billtype.billformid as bizobject");
        fields.add("biztype");
        fields.add("calorg");
        fields.add("calorg.number as calorgnum");
        fields.add("costaccount.number as costaccountnum");
        fields.add("billno");
        return fields;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        List<ExceptionObj> resultObj = new ArrayList<>(16);
        //未开启差异单合并，跳过
        String isgroupdiffbill = CalDbParamServiceHelper.getString("isgroupdiffbill", null);
        if (isgroupdiffbill == null || !"true".equals(isgroupdiffbill)) {
            return resultObj;
        }
        //获取所有的合并配置
        CalDiffGroupSettingHelper config = new CalDiffGroupSettingHelper();
        DynamicObjectCollection groupSettings = config.getAllEnableSetting(null);
        if (groupSettings.isEmpty()) {
            return resultObj;
        }
        //去掉重复数据
        dataSet = dataSet.groupBy( new String[] { "id", "bizobject", "biztype", "calorg", "calorgnum", "costaccountnum", "billno"} ).finish();
        for (Row row: dataSet) {
            String bizObject = row.getString("bizobject");
            String bizType = row.getString("biztype");
            Long calorgId = row.getLong("calorg");
            for (DynamicObject groupSetting: groupSettings) {
                String settingBizObject = groupSetting.getString("bizentityobject.number");
                String settingBizType = groupSetting.getString("biztype");
                Long settingOrgId = groupSetting.getLong("orgentry.org");
                // A setting matches when object and type are equal and its org is null, 0 or the
                // bill's org. For example, a setting with org 0 covers bills of any org, while a
                // setting with org 100 covers only bills whose calorg is 100.
                if (settingBizObject.equals(bizObject) && settingBizType.equals(bizType)
                        && (settingOrgId == null || Long.compare(settingOrgId, 0L) == 0 || Long.compare(settingOrgId, calorgId) == 0)){
                    ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_stdcostdiffbill");
                    exceptionObj.setDescription(getErrorInfo(row, groupSetting));
                    resultObj.add(exceptionObj);
                    // Stopping at the first matching setting means a bill matched by several
                    // settings yields one exception, and that exception names only the first
                    // setting's number.
                    break;
                }
            }
        }
        return resultObj;
    }


    /**
     * Joins localized fragments with the row's org number, cost account number and bill number and
     * the matching setting's number.
     */
    private String getErrorInfo(Row row, DynamicObject groupSetting){
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(ResManager.loadKDString("核算组织：","DiffGroupBillAdjustAmtCheck_1", "fi-cal-business"));
        sBuilder.append(row.getString("calorgnum"));
        sBuilder.append(ResManager.loadKDString("，成本账簿： ","DiffGroupBillAdjustAmtCheck_2", "fi-cal-business"));
        sBuilder.append(row.getString("costaccountnum"));
        sBuilder.append(ResManager.loadKDString("，单据编号： ","DiffGroupBillAdjustAmtCheck_3", "fi-cal-business"));
        sBuilder.append(row.getString("billno"));
        sBuilder.append(ResManager.loadKDString("，符合差异单合并配置： ","DiffBillNoGroupCheck_0", "fi-cal-business"));
        sBuilder.append(groupSetting.getString("number"));
        sBuilder.append(ResManager.loadKDString("，却未生成合并单 ","DiffBillNoGroupCheck_1", "fi-cal-business"));
        return sBuilder.toString();

    }
}
