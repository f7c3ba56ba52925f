/*
 * Removes the calculation bills produced for business bills that matched more than one rule, and
 * reports each such business bill once as a creation failure.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 一张业务单据匹配多条同类核算单据生成规则时的处理。
 */
public class MulCalBillSyncRuleHelper {

    /**
     * 同步失败类型：生成核算单失败
     */
    private static final String ERR_TYPE_CREATE_CALBILL = "5";

    /**
     * 移除匹配了多条规则的业务单据所生成的核算单，这些业务单据本次不生成核算单并记为失败
     *
     * @param mulRuleBillIds 匹配多条规则的业务单据id
     * @param calBillMap "业务单据id,货主id" -> 核算单，就地移除
     * @return 业务单据id -> 失败信息
     */
    public Map<Long, SynBillErrInfo> removeMulRuleCalBill(Set<Long> mulRuleBillIds, Map<String, DynamicObject> calBillMap) {
        Map<Long, SynBillErrInfo> errMap = new HashMap<>(16);
        if (mulRuleBillIds == null || mulRuleBillIds.isEmpty() || calBillMap == null) {
            return errMap;
        }
        Iterator<Map.Entry<String, DynamicObject>> it = calBillMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, DynamicObject> entry = it.next();
            // The business bill id is the part of the key before the first comma, so "100,7" gives
            // 100.
            Long bizBillId = Long.valueOf(entry.getKey().split(",")[0]);
            if (!mulRuleBillIds.contains(bizBillId)) {
                continue;
            }
            // Removal goes through the iterator, which is what allows the map to change while it
            // is being walked.
            it.remove();
            // A business bill with several owners loses all of its calculation bills but gets only
            // one failure entry. For example, keys "100,7" and "100,8" are both removed, and
            // errMap holds 100 once.
            if (!errMap.containsKey(bizBillId)) {
                String msg = ResManager.loadKDString("生成失败：业务单据匹配了多条核算单据生成规则，请检查规则的过滤条件",
                        "MulCalBillSyncRuleHelper_0", "fi-cal-common", new Object[0]);
                errMap.put(bizBillId, new SynBillErrInfo(ERR_TYPE_CREATE_CALBILL, msg));
            }
        }
        return errMap;
    }
}
