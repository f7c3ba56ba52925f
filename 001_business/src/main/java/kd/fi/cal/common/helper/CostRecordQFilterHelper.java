/*
 * Builds the shared pieces of cost record queries: entity codes and bill type ids taken from
 * calculation settings, a filter for records with no voucher yet, and a filter that keeps records
 * whose business object is the source bill of an enabled bill rule.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询核算成本记录（cal_costrecord）时的公共过滤条件。
 */
public class CostRecordQFilterHelper {

    /**
     * 核算参数设置中配置的业务对象编码，如 purbiztype（采购类）、outsplitebiztype（出库拆分类）、ominbiztype（委外入库类）
     */
    public static String[] getBiztype(String settingKey) {
        // Turns the configured codes from a list into an array so they can go straight into a
        // filter value.
        return CommonSettingHelper.getBizEntityNumbers(settingKey).toArray(new String[0]);
    }

    /**
     * 核算参数设置中配置的单据类型id，如 billtypematch（可匹配的单据类型）
     */
    public static List<Long> getMatchBilltype(String settingKey) {
        return CommonSettingHelper.getBaseDataIds(settingKey);
    }

    /**
     * 未生成凭证的成本记录
     */
    public static QFilter getNoVoucherQFilterByIsVoucher() {
        return new QFilter("isvoucher", "=", false);
    }

    /**
     * 业务对象是已启用核算单据生成规则的源单的成本记录
     */
    public static QFilter getBizEntityTypeQFilter() {
        // Reads every enabled rule. A source bill shared by several rules enters the set once, and
        // null or blank source bills are dropped so they never reach the 'in' condition.
        DynamicObjectCollection rules = QueryServiceHelper.query("cal_calbillrule", "sourcebill",
                new QFilter("enable", "=", "1").toArray());
        Set<String> sourceBills = new HashSet<>(16);
        for (DynamicObject rule : rules) {
            String sourceBill = rule.getString("sourcebill");
            if (sourceBill != null && !sourceBill.isEmpty()) {
                sourceBills.add(sourceBill);
            }
        }
        return new QFilter("bizentityobject", "in", sourceBills);
    }
}
