/*
 * Creates or updates one stop-sync setting row per accounting organization for a given combination
 * of dimensions. All existing rows of the organizations are loaded once. For each organization,
 * the row whose dimensions equal the given ones exactly is reused; otherwise a new row is built.
 * The stop flag and time are then written, and all rows are saved in one call. Values are
 * normalized with StopSyncBizBillHelper.idOf, so zero ids here agree with how the sync check reads
 * the rows.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 修改停止同步业务单据的设置（cal_stopsyncsetting）。
 * 一行设置由核算组织和可选的维度（成本账簿、库存组织、仓库、物料、核算方法，空表示不限）确定，
 * isstop 为是否停止同步，modifytime 为最后修改时间。
 */
public class StopSyncSettingModifyHelper {

    /**
     * 为每个核算组织设置同一组维度的停止/恢复同步，已有同维度的设置行则修改，没有则新增
     *
     * @param calOrgIds 核算组织
     * @param costAccount 成本账簿，null 为不限
     * @param storageOrgUnit 库存组织，null 为不限
     * @param warehouse 仓库，null 为不限
     * @param material 物料，null 为不限
     * @param accountType 核算方法，null 为不限
     * @param isStop true 停止同步，false 恢复同步
     * @param modifyTime 修改时间
     */
    public void modifySetting(Set<Long> calOrgIds, Object costAccount, Object storageOrgUnit, Object warehouse,
            Object material, Object accountType, boolean isStop, Date modifyTime) {
        if (calOrgIds == null || calOrgIds.isEmpty()) {
            return;
        }
        long costAccountId = StopSyncBizBillHelper.idOf(costAccount);
        long storageOrgId = StopSyncBizBillHelper.idOf(storageOrgUnit);
        long warehouseId = StopSyncBizBillHelper.idOf(warehouse);
        long materialId = StopSyncBizBillHelper.idOf(material);
        // Null becomes empty text, which is the "any account type" value.
        String accountTypeValue = accountType == null ? "" : accountType.toString();

        DynamicObject[] settings = BusinessDataServiceHelper.load(StopSyncBizBillHelper.SETTING_ENTITY,
                StopSyncBizBillHelper.SETTING_FIELDS, new QFilter("calorg", "in", calOrgIds).toArray());
        List<DynamicObject> saveSettings = new ArrayList<>(calOrgIds.size());
        for (Long calOrgId : calOrgIds) {
            DynamicObject setting = null;
            for (DynamicObject row : settings) {
                // This is exact equality, not wildcard matching, so a row for "any warehouse" and
                // a row for one warehouse are different settings. For example, with org 100 and
                // material 7 only, a row with org 100, material 7 and everything else empty is
                // reused, but a row that also has warehouse 3 is not. A null element in calOrgIds
                // throws NullPointerException when it is unboxed.
                if (StopSyncBizBillHelper.idOf(row.get("calorg")) == calOrgId
                        && StopSyncBizBillHelper.idOf(row.get("costaccount")) == costAccountId
                        && StopSyncBizBillHelper.idOf(row.get("storageorgunit")) == storageOrgId
                        && StopSyncBizBillHelper.idOf(row.get("warehouse")) == warehouseId
                        && StopSyncBizBillHelper.idOf(row.get("material")) == materialId
                        && accountTypeValue.equals(StopSyncBizBillHelper.textOf(row.get("accounttype")))) {
                    setting = row;
                    break;
                }
            }
            if (setting == null) {
                setting = BusinessDataServiceHelper.newDynamicObject(StopSyncBizBillHelper.SETTING_ENTITY);
                setting.set("calorg", calOrgId);
                // Zero dimensions are left unset, so the new row reads back as empty, and idOf
                // turns that into 0.
                setIdValue(setting, "costaccount", costAccountId);
                setIdValue(setting, "storageorgunit", storageOrgId);
                setIdValue(setting, "warehouse", warehouseId);
                setIdValue(setting, "material", materialId);
                setting.set("accounttype", accountTypeValue);
            }
            // Reused rows and new rows both take the new flag and modify time.
            setting.set("isstop", isStop);
            setting.set("modifytime", modifyTime);
            saveSettings.add(setting);
        }
        // All rows are saved together only after every organization has been prepared.
        SaveServiceHelper.save(saveSettings.toArray(new DynamicObject[0]));
    }

    private void setIdValue(DynamicObject setting, String field, long id) {
        if (id != 0L) {
            setting.set(field, id);
        }
    }
}
