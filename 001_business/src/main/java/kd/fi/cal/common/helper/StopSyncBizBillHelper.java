/*
 * Decides which business bills must not sync because their accounting organization has an active
 * stop-sync setting. Both public methods first collect the organizations involved and load all
 * stopped settings for them in one query. They then match each record or initial bill against
 * those settings with matches, where a zero or empty setting dimension accepts any value. Bills
 * that hit a setting get a failure entry keyed by business bill id. idOf and textOf normalize
 * references, numbers, text and null, and StopSyncSettingModifyHelper uses them too, so both
 * classes read the same zero and empty conventions.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 停止同步业务单据的校验：核算组织（及可选维度）在停止同步设置（cal_stopsyncsetting）中处于停止状态时，
 * 其业务单据不同步生成核算记录，也不同步删除期初核算单据。
 */
public class StopSyncBizBillHelper {

    static final String SETTING_ENTITY = "cal_stopsyncsetting";
    /**
     * StopSyncSettingModifyHelper also loads and saves setting rows with this field list.
     */
    static final String SETTING_FIELDS = "id,calorg,costaccount,storageorgunit,warehouse,material,accounttype,isstop,modifytime";

    /**
     * 同步失败类型：业务校验不通过
     */
    private static final String ERR_TYPE_CHECK = "3";

    /**
     * 校验新生成的成本记录，停止同步的业务单据记为失败
     *
     * @param costRecordMap 业务单据id -> 成本记录
     * @return 业务单据id -> 失败信息
     */
    public Map<Long, SynBillErrInfo> doStopSync(Map<Long, Set<DynamicObject>> costRecordMap) {
        Map<Long, SynBillErrInfo> errMap = new HashMap<>(16);
        if (costRecordMap == null || costRecordMap.isEmpty()) {
            return errMap;
        }
        Set<Long> calOrgIds = new HashSet<>(16);
        for (Set<DynamicObject> costRecords : costRecordMap.values()) {
            for (DynamicObject costRecord : costRecords) {
                // Organizations are gathered across all records first, so settings are read in one
                // query rather than once per bill.
                calOrgIds.add(idOf(costRecord.get("calorg")));
            }
        }
        DynamicObject[] settings = loadStopSettings(calOrgIds);
        // With no stopped settings nothing can match, so the per-record scan is skipped.
        if (settings.length == 0) {
            return errMap;
        }
        for (Map.Entry<Long, Set<DynamicObject>> entry : costRecordMap.entrySet()) {
            // One matching entry in any record of a bill is enough to fail the whole business
            // bill, and the failure always carries the generation message.
            if (isAnyRecordStopped(entry.getValue(), settings)) {
                errMap.put(entry.getKey(), new SynBillErrInfo(ERR_TYPE_CHECK, getStopMsg(true)));
            }
        }
        return errMap;
    }

    /**
     * 校验期初核算单据（cal_initbill，需含 calorg、bizbillid、storageorgunit、warehouse、material、accounttype）。
     * 期初单据不带成本账簿，只按不限成本账簿的设置校验。
     *
     * @param initBills 期初核算单据
     * @param isAdd true 为同步生成，false 为同步删除（只影响提示）
     * @return 业务单据id -> 失败信息
     */
    public Map<Long, SynBillErrInfo> getStopSynMap4InitCal(DynamicObject[] initBills, boolean isAdd) {
        Map<Long, SynBillErrInfo> errMap = new HashMap<>(16);
        if (initBills == null || initBills.length == 0) {
            return errMap;
        }
        Set<Long> calOrgIds = new HashSet<>(16);
        for (DynamicObject initBill : initBills) {
            calOrgIds.add(idOf(initBill.get("calorg")));
        }
        // There is no empty-settings shortcut here; an empty array simply leaves the inner loop
        // with nothing to do.
        DynamicObject[] settings = loadStopSettings(calOrgIds);
        for (DynamicObject initBill : initBills) {
            for (DynamicObject setting : settings) {
                // Only settings without a cost account apply, and 0 is passed as the bill's
                // account, so a setting limited to one account never matches an initial bill.
                if (idOf(setting.get("costaccount")) == 0L
                        && matches(setting, idOf(initBill.get("calorg")), 0L, idOf(initBill.get("storageorgunit")),
                                idOf(initBill.get("warehouse")), idOf(initBill.get("material")),
                                textOf(initBill.get("accounttype")))) {
                    errMap.put(initBill.getLong("bizbillid"), new SynBillErrInfo(ERR_TYPE_CHECK, getStopMsg(isAdd)));
                    // The first matching setting is enough. Several initial bills with the same
                    // bizbillid collapse into one entry.
                    break;
                }
            }
        }
        return errMap;
    }

    private boolean isAnyRecordStopped(Set<DynamicObject> costRecords, DynamicObject[] settings) {
        for (DynamicObject costRecord : costRecords) {
            long calOrgId = idOf(costRecord.get("calorg"));
            long costAccountId = idOf(costRecord.get("costaccount"));
            long storageOrgId = idOf(costRecord.get("storageorgunit"));
            // Matching is per entry: organization, account and storage organization come from the
            // record header, while warehouse, material and account type come from each entry.
            for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
                for (DynamicObject setting : settings) {
                    if (matches(setting, calOrgId, costAccountId, storageOrgId, idOf(entry.get("warehouse")),
                            idOf(entry.get("material")), textOf(entry.get("accounttype")))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 设置的核算组织相同，其余维度为空或相同
     */
    private boolean matches(DynamicObject setting, long calOrgId, long costAccountId, long storageOrgId,
            long warehouseId, long materialId, String accountType) {
        // The organization must be equal; the other dimensions act as wildcards when empty. For
        // example, a setting with calorg 100 and only material 7 matches any record of org 100
        // that has an entry with material 7, whatever its account, storage org, warehouse or
        // account type.
        return idOf(setting.get("calorg")) == calOrgId
                && matchesId(setting.get("costaccount"), costAccountId)
                && matchesId(setting.get("storageorgunit"), storageOrgId)
                && matchesId(setting.get("warehouse"), warehouseId)
                && matchesId(setting.get("material"), materialId)
                && (textOf(setting.get("accounttype")).isEmpty() || textOf(setting.get("accounttype")).equals(accountType));
    }

    private boolean matchesId(Object settingValue, long id) {
        long settingId = idOf(settingValue);
        // Zero in the setting is the wildcard. A zero on the record side matches only a wildcard
        // setting.
        return settingId == 0L || settingId == id;
    }

    private DynamicObject[] loadStopSettings(Set<Long> calOrgIds) {
        QFilter filter = new QFilter("calorg", "in", calOrgIds);
        // Only stopped rows are loaded; rows saved with isstop false after a resume are ignored.
        filter.and("isstop", "=", true);
        return BusinessDataServiceHelper.load(SETTING_ENTITY, SETTING_FIELDS, filter.toArray());
    }

    private String getStopMsg(boolean isAdd) {
        // isAdd only chooses between the generation message and the deletion message.
        if (isAdd) {
            return ResManager.loadKDString("核算组织已停止同步业务单据，不能生成核算记录，请恢复同步后重新同步。",
                    "StopSyncBizBillHelper_0", "fi-cal-common", new Object[0]);
        }
        return ResManager.loadKDString("核算组织已停止同步业务单据，不能删除核算单据，请恢复同步后重新操作。",
                "StopSyncBizBillHelper_1", "fi-cal-common", new Object[0]);
    }

    /**
     * 基础资料值的id：DynamicObject 取主键，数值取其值，空为 0
     */
    static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            // A reference object is reduced to its primary key before the number check.
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().isEmpty()) {
            return 0L;
        }
        // Blank text was already turned into 0 above; any other text must be a decimal long, or
        // Long.parseLong throws NumberFormatException.
        return Long.parseLong(value.toString());
    }

    static String textOf(Object value) {
        // Trimming makes " X" and "X" equal, and null becomes empty, which is the wildcard in
        // matches.
        return value == null ? "" : value.toString().trim();
    }
}
