/*
 * Holds the lookups that one fee share run needs, and answers per-row questions: what an amount is
 * worth in the book's currency, which date a generated bill gets, whether the cost record is
 * written back, and which cost sub-element takes the fee. Share record headers are indexed by id
 * when the helper is built. The other maps fill on first use, keyed by cost account, element type
 * or org/cost type/material, so the same key is never queried twice in a run. Callers pass entry
 * rows; the helpers read costaccount, bookdate and sharedate from each row's parent.
 */
package kd.fi.cal.business.calculate.in;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.sharemodel.StandardAmtExchange;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 费用分摊的规则：
 * <ul>
 * <li>分摊金额是分摊记录（cal_feeshare_newrecord）表头币别的金额，按表头汇率表折成成本记录的本位币；</li>
 * <li>有费用项目的费用计入费用子要素，委外入库的计入加工费子要素，其余计入物料的材料子要素（没有设置时取默认材料子要素）；</li>
 * <li>成本记录在已结账期间（记账日期早于账簿当前期间）时不写回成本，改生成成本调整单；</li>
 * <li>生成单据的日期取分摊日期和成本记录日期中较晚的，入账日期不早于账簿当前期间的开始日期。</li>
 * </ul>
 */
public class FeeShareConfigHelper {

    /**
     * Values of costelement.type used by getSubElementByType: TYPE_FEE for rows with an expense
     * item, TYPE_PROCESS for cost records whose bizentityobject is im_mdc_ominbill or
     * im_ospurinbill.
     */
    private static final String TYPE_FEE = "2";
    private static final String TYPE_PROCESS = "3";

    private final boolean isActualFeeShare;
    /** 分摊记录id -> 分摊记录表头（币别、汇率表、分摊日期） */
    private final Map<Long, DynamicObject> recordMap = new HashMap<>(4);
    /**
     * Cost account id to whether that book accounts by cost element, filled from ParamsHelper on
     * first ask.
     */
    private final Map<Long, Boolean> calByElementMap = new HashMap<>(4);
    /**
     * Cost account id to the begin date of its current period; the value may be null when the book
     * has no current period.
     */
    private final Map<Long, Date> periodBeginDateMap = new HashMap<>(4);
    private final Map<String, Long> typeSubElementMap = new HashMap<>(4);
    /**
     * Key "calOrgId|costTypeId|materialId" to the material sub-element id, or to the default one
     * when the material has none.
     */
    private final Map<String, Long> materialSubElementMap = new HashMap<>(16);
    /**
     * Loaded on first call of its getter and then reused for the rest of the run.
     */
    private List<Long[]> allCostElements;
    private Long[] defaMaterialElements;

    /**
     * @param feeShareRecords  分摊记录
     * @param isActualFeeShare 是否实际费用分摊（否则为预估费用分摊）
     */
    public FeeShareConfigHelper(List<DynamicObject> feeShareRecords, boolean isActualFeeShare) {
        this.isActualFeeShare = isActualFeeShare;
        for (DynamicObject record : feeShareRecords) {
            // With duplicate ids the later record replaces the earlier one.
            recordMap.put(record.getLong("id"), record);
        }
    }

    public boolean isActualFeeShare() {
        return isActualFeeShare;
    }

    /**
     * 分摊单主单分录带费用项目
     */
    public boolean isExpenseItemFeeShare(DynamicObject mainEntryRow) {
        // Any nonzero expense item id counts as an expense item share.
        return mainEntryRow.getLong("expenseitem.id") != 0L;
    }

    /**
     * 分摊金额折成成本记录本位币的金额
     *
     * @param shareId      分摊记录id
     * @param shareAmount  分摊记录币别的金额
     * @param billCurrency 成本记录本位币
     * @param exrateDate   汇率日期，为空时取分摊日期
     */
    public BigDecimal getToSourceAmt(Long shareId, BigDecimal shareAmount, DynamicObject billCurrency, Date exrateDate) {
        DynamicObject record = recordMap.get(shareId);
        // With no header for the id, or no target currency, the amount passes through unconverted.
        if (record == null || billCurrency == null) {
            return shareAmount;
        }
        // Example: a 10 share in the header currency at a table rate of 7 gives 70, the fee the
        // test expects on entry 1101.
        Date date = exrateDate == null ? record.getDate("sharedate") : exrateDate;
        return new StandardAmtExchange(billCurrency, record.getLong("exratetable.id"), "1")
                .getStandardAmt(shareAmount, record.getLong("currency.id"), date);
    }

    /**
     * 生成单据的日期：分摊日期和成本记录日期（field）中较晚的；入账日期不早于账簿当前期间的开始日期
     */
    public Date getMaxDateFromMainAsstBill(DynamicObject mainEntryRow, DynamicObject asstParentBill, String field) {
        Date date = asstParentBill.getDate(field);
        // The main entry row's parent is the share record header; a missing parent leaves the
        // bill's own date in force.
        DynamicObject record = (DynamicObject) mainEntryRow.getParent();
        Date shareDate = record == null ? null : record.getDate("sharedate");
        date = later(date, shareDate);
        // Only the book date is held to the current period; for other fields a date in a closed
        // period is kept.
        if ("bookdate".equals(field)) {
            // Example: a bill dated d1, a share date d2 after d1 and a period beginning d3 after
            // d2 give d2 and then d3.
            date = later(date, getPeriodBeginDate(asstParentBill.getLong("costaccount.id")));
        }
        return date;
    }

    /**
     * 不写回成本记录（生成成本调整单）：成本记录在已结账期间（记账日期早于账簿当前期间），有没有费用项目都一样
     */
    public boolean isNoWriteBack(DynamicObject costRecordEntryRow, DynamicObject mainEntryRow, boolean isExpenseItemFeeShare) {
        DynamicObject costRecord = (DynamicObject) costRecordEntryRow.getParent();
        Date beginDate = getPeriodBeginDate(costRecord.getLong("costaccount.id"));
        Date bookDate = costRecord.getDate("bookdate");
        // A book with no current period, or a cost record with no book date, is also treated as
        // closed, so an adjust bill is made instead of a write-back.
        return beginDate == null || bookDate == null || bookDate.before(beginDate);
    }

    /**
     * 成本记录所在账簿按成本要素核算
     */
    public boolean isCalByElement(DynamicObject costRecordEntryRow) {
        long costAccountId = ((DynamicObject) costRecordEntryRow.getParent()).getLong("costaccount.id");
        // Example: book 200 is looked up once, and every later entry of book 200 reads the cached
        // flag.
        return calByElementMap.computeIfAbsent(costAccountId, ParamsHelper::getCostElementByCostAccount);
    }

    /**
     * 费用计入的成本子要素
     */
    public Long getFeeSubElementId(DynamicObject costRecordEntryRow, DynamicObject mainEntryRow) {
        // The checks run in order: expense item first, then the two in-bound bill types, then the
        // material's own element.
        if (isExpenseItemFeeShare(mainEntryRow)) {
            return getSubElementByType(TYPE_FEE);
        }
        DynamicObject costRecord = (DynamicObject) costRecordEntryRow.getParent();
        String bizentityobject = costRecord.getString("bizentityobject.id");
        if ("im_mdc_ominbill".equals(bizentityobject) || "im_ospurinbill".equals(bizentityobject)) {
            return getSubElementByType(TYPE_PROCESS);
        }
        long calOrgId = costRecord.getLong("calorg.id");
        long costTypeId = costRecord.getLong("costaccount.costtype.id");
        long materialId = costRecordEntryRow.getLong("material.id");
        String key = calOrgId + "|" + costTypeId + "|" + materialId;
        return materialSubElementMap.computeIfAbsent(key, k -> {
            Long[] elements = CostElementHelper.getCostElementsByMaterial(calOrgId, new Long[]{costTypeId},
                    new Long[]{materialId}).get(costTypeId + "|" + materialId);
            // Index 0 of each pair is the sub-element id.
            return elements == null ? getDefaMaterialElements()[0] : elements[0];
        });
    }

    /**
     * 所有成本要素对 {子要素id, 要素id}
     */
    public List<Long[]> getAllCostElements() {
        if (allCostElements == null) {
            // The same list instance is returned on every later call.
            allCostElements = CostElementHelper.getAllCostEle4InitBill();
        }
        return allCostElements;
    }

    /**
     * 默认材料要素对 {子要素id, 要素id}
     */
    public Long[] getDefaMaterialElements() {
        if (defaMaterialElements == null) {
            defaMaterialElements = CostElementHelper.getDefaultMaterialElements();
        }
        return defaMaterialElements;
    }

    /**
     * 成本要素类型（2 费用、3 加工费）下编码最小的子要素，没有时取默认材料子要素
     */
    private Long getSubElementByType(String type) {
        return typeSubElementMap.computeIfAbsent(type, t -> {
            DynamicObjectCollection rows = QueryServiceHelper.query("cad_subelement", "id",
                    new QFilter("costelement.type", "=", t).toArray(), "number", 1);
            return rows.isEmpty() ? getDefaMaterialElements()[0] : rows.get(0).getLong("id");
        });
    }

    private Date getPeriodBeginDate(long costAccountId) {
        // containsKey is used rather than computeIfAbsent because computeIfAbsent does not store a
        // null. With it, a book with no current period is cached as null and not queried again.
        if (!periodBeginDateMap.containsKey(costAccountId)) {
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
            periodBeginDateMap.put(costAccountId, period == null ? null : period.getDate("begindate"));
        }
        return periodBeginDateMap.get(costAccountId);
    }

    private static Date later(Date date, Date other) {
        // A null on either side yields the other date; equal dates keep the first.
        if (other != null && (date == null || other.after(date))) {
            return other;
        }
        return date;
    }
}
