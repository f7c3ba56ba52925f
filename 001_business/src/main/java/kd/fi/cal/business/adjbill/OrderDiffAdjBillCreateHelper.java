/*
 * Builds cost adjustment bills that bring grouped cost record entries to the unit cost of their
 * group's source bill. createCostAdjustBill resolves each entry through two maps (calculation
 * entry id to group id, then group id to unit cost) and prices the entry's base quantity at that
 * cost. createHead creates a bill head only when a record's first non-zero difference appears, so
 * records without differences produce no bill. All bills are saved in one call and, when the
 * constructor flag is set, audited together by audit. The caller gets back the ids of the entries
 * that were adjusted.
 */
package kd.fi.cal.business.adjbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;

/**
 * 订单价差成本调整单。
 * 成本记录审核后，属于组团的分录（核算单分录id -> 组团id）按组团来源单据的单位成本（组团id -> 单位成本）重估：
 * 单位成本 × 数量（按本位币金额精度）与分录实际成本的差额，生成差异类型为订单价差、生成方式为出库组团的成本调整单，
 * 每张成本记录一张，分录对应成本记录分录（invbillid、invbillentryid）。成本记录反审核时按生成方式删除这些调整单。
 */
public class OrderDiffAdjBillCreateHelper {

    private static final String ADJUST_ENTITY = "cal_costadjust_subentity";

    private final boolean isAudit;

    /**
     * The records are used as given and never reloaded, so calentryid, baseqty, actualcost and the
     * head fields read below must already be loaded on them.
     */
    private final DynamicObject[] costRecords;

    /**
     * @param isAudit     生成的调整单是否审核
     * @param costRecords 核算成本记录
     */
    public OrderDiffAdjBillCreateHelper(boolean isAudit, DynamicObject[] costRecords) {
        this.isAudit = isAudit;
        this.costRecords = costRecords;
    }

    /**
     * @param tgCalentryIdGroupIdMap    核算单分录id -> 组团id，可以为空
     * @param groupIdSrcBillValueStrMap 组团id -> 来源单据的单位成本，可以为空
     * @return 生成了调整的成本记录分录id，这些分录需要重新排队计算
     */
    public Set<Long> createCostAdjustBill(Map<Long, String> tgCalentryIdGroupIdMap, Map<String, String> groupIdSrcBillValueStrMap) {
        // This set is returned on every path, including the early exit, so callers never get null.
        Set<Long> adjustedEntryIds = new HashSet<>(16);
        // If either map is missing or empty, no entry can resolve to a unit cost, so nothing is
        // built or saved.
        if (tgCalentryIdGroupIdMap == null || tgCalentryIdGroupIdMap.isEmpty()
                || groupIdSrcBillValueStrMap == null || groupIdSrcBillValueStrMap.isEmpty()) {
            return adjustedEntryIds;
        }
        List<DynamicObject> adjustBills = new ArrayList<>(16);
        for (DynamicObject costRecord : costRecords) {
            DynamicObject currency = costRecord.getDynamicObject("localcurrency");
            // When the record has no local currency object, two decimal places are used.
            int precision = currency == null ? 2 : currency.getInt("amtprecision");
            // This is reset for each record, so each cost record gets at most one bill.
            DynamicObject adjustBill = null;
            for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
                // The lookup key is the calculation entry id, not the cost record entry id.
                // Entries outside any group get null here and are skipped.
                String groupId = tgCalentryIdGroupIdMap.get(entry.getLong("calentryid"));
                String srcUnitCost = groupId == null ? null : groupIdSrcBillValueStrMap.get(groupId);
                // Only non-empty strings reach the BigDecimal parse below.
                if (StringUtils.isEmpty(srcUnitCost)) {
                    continue;
                }
                // Only the product is rounded, HALF_UP to the currency precision; actualcost is
                // subtracted as stored. Example: unit cost "10.005", baseqty 3, precision 2 gives
                // 30.015, which rounds to 30.02; with actualcost 30.00 the adjustment is 0.02. A
                // non-numeric unit cost string throws here, before anything is saved.
                BigDecimal diff = new BigDecimal(srcUnitCost.trim()).multiply(entry.getBigDecimal("baseqty"))
                        .setScale(precision, RoundingMode.HALF_UP).subtract(entry.getBigDecimal("actualcost"));
                // Entries already at the target cost produce no line and are not reported as
                // adjusted.
                if (diff.signum() == 0) {
                    continue;
                }
                // The bill goes into the list as soon as it is created. Entries added later
                // through the same reference are saved with it.
                if (adjustBill == null) {
                    adjustBill = createHead(costRecord);
                    adjustBills.add(adjustBill);
                }
                DynamicObjectCollection adjustEntries = adjustBill.getDynamicObjectCollection("entryentity");
                DynamicObject adjustEntry = adjustEntries.addNew();
                adjustEntry.set("storageorgunit", costRecord.get("storageorgunit_id"));
                adjustEntry.set("material", entry.get("material_id"));
                adjustEntry.set("warehouse", entry.get("warehouse_id"));
                adjustEntry.set("lot", entry.get("lot"));
                adjustEntry.set("baseunit", entry.get("baseunit_id"));
                // These fields tie the adjustment line back to the source cost record and its
                // entry.
                adjustEntry.set("invbillid", costRecord.getPkValue());
                adjustEntry.set("invbillentryid", entry.getPkValue());
                adjustEntry.set("invbillnum", costRecord.getString("billno"));
                adjustEntry.set("invbizdate", costRecord.getDate("bizdate"));
                adjustEntry.set("adjustamt", diff);
                // The entry's own id is reported here, not calentryid.
                adjustedEntryIds.add(entry.getLong("id"));
            }
        }
        if (!adjustBills.isEmpty()) {
            // Every bill is saved before any audit runs, so the audit below works on stored
            // primary keys.
            SaveServiceHelper.save(adjustBills.toArray(new DynamicObject[0]));
            if (isAudit) {
                audit(adjustBills);
            }
        }
        return adjustedEntryIds;
    }

    /**
     * Audits all new bills in one platform operation. If any bill fails, the messages from every
     * error or validation info are joined into one KDBizException. The bills saved before this
     * call are not removed here.
     */
    private void audit(List<DynamicObject> adjustBills) {
        Object[] ids = new Object[adjustBills.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = adjustBills.get(i).getPkValue();
        }
        OperationResult result = OperationServiceHelper.executeOperate("audit", ADJUST_ENTITY, ids, OperateOption.create());
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder(ResManager.loadKDString("订单价差成本调整单审核失败：",
                    "OrderDiffAdjBillCreateHelper_0", "fi-cal-business", new Object[0]));
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                msg.append(((OperateInfo) info).getMessage());
            }
            throw new KDBizException(msg.toString());
        }
    }

    /**
     * Fills an unsaved head from the cost record's org, account, currency, period and dates. The
     * head has no entries when it is returned.
     */
    private DynamicObject createHead(DynamicObject costRecord) {
        DynamicObject adjustBill = BusinessDataServiceHelper.newDynamicObject(ADJUST_ENTITY);
        adjustBill.set("calorg", costRecord.get("calorg_id"));
        adjustBill.set("costaccount", costRecord.get("costaccount_id"));
        adjustBill.set("currency", costRecord.get("localcurrency_id"));
        adjustBill.set("period", costRecord.get("period_id"));
        adjustBill.set("bizdate", costRecord.getDate("bizdate"));
        adjustBill.set("bookdate", costRecord.getDate("bookdate"));
        // biztype and billstatus are fixed codes here. difftype and createtype come from the
        // enums, so every bill from this helper carries the same pair.
        adjustBill.set("biztype", "B");
        adjustBill.set("difftype", CostAdjustBillDiffTypeEnum.ORDER_DIFF.getValue());
        adjustBill.set("createtype", CostAdjustBilCreateTypeEnum.CAL_OUT_GROUP.getValue());
        adjustBill.set("billstatus", "B");
        // The bill number is requested only after the head fields are set, with the record's
        // calorg id passed as a string.
        adjustBill.set("billno", BillNoHelper.getBillNo(ADJUST_ENTITY, adjustBill, String.valueOf(costRecord.getLong("calorg_id"))));
        return adjustBill;
    }
}
