/*
 * Adjusts a base-data selection event so that the material list opened from reports is not limited
 * to approved or in-use records, and loads it by filter.
 */
package kd.fi.cal.common.helper;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;

/**
 * 报表、查询界面的基础资料选择。
 */
public class ReportF7Helper {

    /**
     * 物料选择：查询历史数据时要能选到未审核、已禁用的物料，列表按过滤条件加载
     */
    public static void beforeF7Select4Material(BeforeF7SelectEvent event) {
        // The cast assumes the event opens a list; any other show-parameter type throws
        // ClassCastException.
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        showParameter.setShowApproved(false);
        showParameter.setShowUsed(false);
        showParameter.setF7ClickByFilter(true);
    }
}
