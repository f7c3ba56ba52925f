/*
 * Reads enabled difference-bill merge settings and works out which amount fields a merge bill
 * sums, by comparing the metadata of the merge bill with that of the difference bill.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 差异单合并配置（cal_costdiffgroupsetting）：按业务对象、业务类型和适用组织（分录 orgentry，组织为空表示所有组织）
 * 把差异单（cal_stdcostdiffbill）合并成合并单（cal_costdiffgroupbill）。
 */
public class CalDiffGroupSettingHelper {

    private static final String SETTING_ENTITY = "cal_costdiffgroupsetting";

    /**
     * 启用的合并配置，每个适用组织一行；orgId 不为空时只取适用于该组织的
     */
    public DynamicObjectCollection getAllEnableSetting(Object orgId) {
        QFilter filter = new QFilter("enable", "=", "1");
        if (orgId != null) {
            QFilter orgFilter = new QFilter("orgentry.org", "=", orgId);
            // Org 0 marks an entry that applies to all organizations. The OR is built as its own
            // filter and then ANDed, so enable still applies to both branches; orgId 100 matches
            // entries for org 100 or org 0.
            orgFilter.or(new QFilter("orgentry.org", "=", 0L));
            filter.and(orgFilter);
        }
        // Selecting an entry field returns one row per org entry, so one setting can appear
        // several times.
        return QueryServiceHelper.query(SETTING_ENTITY, "id,number,bizentityobject.number,biztype,orgentry.org",
                filter.toArray());
    }

    /**
     * 合并单上汇总差异单的金额字段：合并单表头的数值字段中差异单也有的字段（每次返回新的集合）
     */
    public Set<String> getAmountFields() {
        MainEntityType groupBillType = MetadataServiceHelper.getDataEntityType("cal_costdiffgroupbill");
        MainEntityType diffBillType = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
        Set<String> fields = new HashSet<>(16);
        for (IDataEntityProperty property : groupBillType.getProperties()) {
            // A field is kept only if it is a decimal property on the merge bill and a property of
            // the same name exists on the difference bill.
            if (property instanceof DecimalProp && diffBillType.findProperty(property.getName()) != null) {
                fields.add(property.getName());
            }
        }
        return fields;
    }
}
