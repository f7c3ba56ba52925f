/*
 * Shares the unshared amount of one fee bill entry across its matching cost record entries and
 * records the result. prepareFeeShare must run first. It stores the prepare data and the relation,
 * drops cost record entries that are already shared, and creates a share record whose first row
 * describes the fee bill entry. shareCostRecords then splits the amount by quantity or by actual
 * cost, converts each part to the standard currency and passes it to the subclass's
 * shareCostRecord. Share records and fee bill entries accumulate in maps across prepareFeeShare
 * calls, so the save methods can later persist the records that got a share and update the fee
 * bills' shared amounts.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.sharemodel.IStandardAmtExchange;
import kd.fi.cal.common.helper.BillNoHelper;

/**
 * 费用分摊的公共算法，一张费用单据（应付单）分录按以下顺序调用：
 * <ol>
 * <li>prepareFeeShare：取分摊的准备数据，排除已分摊费用的成本记录分录，建分摊记录（cal_feeshare_newrecord）；</li>
 * <li>shareCostRecords：费用单据分录未分摊的金额按分摊标准（A 按数量，B 按金额）分到各成本记录分录，末行取尾差，
 * 每个分录由子类的 shareCostRecord 生成调整单据；</li>
 * <li>updateSqlOp（子类）：保存成本调整单、标准成本差异单和分摊记录，更新应付单的已分摊金额。</li>
 * </ol>
 */
public abstract class FeeShareCommonAlgo {

    /** matchAndAsstAccountMap 中 核算单分录id -> 非主账簿成本记录分录id 的键 */
    public static final String ASST_ACCOUNT_ENTRY_MAP = "asstAccountEntryIdMap";

    /**
     * Set by prepareFeeShare; shareCostRecords and newShareRecord read both, so prepareFeeShare
     * has to be called before them.
     */
    protected FeeSharePrepare feeSharePrepare;
    protected FeeShareRelation feeShareRelation;
    /** 分摊记录id -> 分摊记录 */
    private final Map<Long, DynamicObject> shareRecords = new LinkedHashMap<>(16);
    /**
     * Field initializers run in declaration order, so shareRecords already exists here.
     * updateParams holds this same map instance and therefore sees records added later when it
     * looks them up by id.
     */
    protected FeeShareUpdateParams updateParams = new FeeShareUpdateParams(shareRecords);
    /** 费用单据分录id -> 费用单据分录 */
    private final Map<Object, DynamicObject> mainBills = new LinkedHashMap<>(16);
    /**
     * Cost record entries that are still open for sharing; each prepareFeeShare call replaces this
     * list rather than appending to it.
     */
    private List<DynamicObject> asstBills = new ArrayList<>(0);
    /**
     * Share record of the latest prepareFeeShare call; shareCostRecords adds its cost record rows
     * here.
     */
    private DynamicObject shareRecord;

    /**
     * @param feeSharePrepare        分摊的准备数据
     * @param matchAndAsstAccountMap 键 ASST_ACCOUNT_ENTRY_MAP：核算单分录id -> 非主账簿成本记录分录id
     * @param feeShareRelation       费用单据分录
     * @param asstBills              与费用单据分录匹配的成本记录分录
     */
    @SuppressWarnings("unchecked")
    public void prepareFeeShare(FeeSharePrepare feeSharePrepare, Map<String, Object> matchAndAsstAccountMap,
                                FeeShareRelation feeShareRelation, List<DynamicObject> asstBills) {
        this.feeSharePrepare = feeSharePrepare;
        this.feeShareRelation = feeShareRelation;
        // Unchecked cast; a missing key falls back to an empty map, so dynamicField is not given
        // null from this call.
        Map<Long, Set<Long>> asstAccountEntryIdMap = (Map<Long, Set<Long>>) matchAndAsstAccountMap.get(ASST_ACCOUNT_ENTRY_MAP);
        feeSharePrepare.dynamicField(asstAccountEntryIdMap == null ? new LinkedHashMap<>(0) : asstAccountEntryIdMap,
                feeShareRelation, asstBills);
        // Cost record entries whose id is in this set have already had fee shared, so they are
        // left out of the split.
        Set<Long> sharedEntryIds = feeSharePrepare.getVerCalEntryIdSet();
        this.asstBills = new ArrayList<>(asstBills.size());
        for (DynamicObject asstBill : asstBills) {
            if (!sharedEntryIds.contains(asstBill.getLong("id"))) {
                this.asstBills.add(asstBill);
            }
        }
        // Creating the share record also registers it in shareRecords. The fee bill entry is keyed
        // by its primary key so updaetFinapBill can find it from the record's billentryid.
        this.shareRecord = newShareRecord();
        mainBills.put(feeShareRelation.getMainBill().getPkValue(), feeShareRelation.getMainBill());
    }

    /**
     * 费用单据分录未分摊的金额按分摊标准分到成本记录分录
     */
    public void shareCostRecords() {
        DynamicObject mainBill = feeShareRelation.getMainBill();
        DynamicObject mainParent = feeShareRelation.getMainParentObj();
        DynamicObject currency = mainParent.getDynamicObject("currency");
        // Open amount = amount minus sharedamount; for example, 1000 with 400 already shared
        // leaves 600 to split now.
        BigDecimal mainAmt = mainBill.getBigDecimal("amount").subtract(mainBill.getBigDecimal("sharedamount"));
        BigDecimal totalBase = BigDecimal.ZERO;
        for (DynamicObject asstBill : asstBills) {
            totalBase = totalBase.add(getShareBase(asstBill));
        }
        // If there is no open amount, or the bases sum to zero (an empty list included), nothing
        // is split and the share record keeps only its first row. This check also prevents the
        // division by totalBase below.
        if (mainAmt.signum() == 0 || totalBase.signum() == 0) {
            return;
        }
        IStandardAmtExchange ichange = feeSharePrepare.getIchange();
        Long currencyId = currency.getLong("id");
        // The fee bill's exchange rate date is used when set; otherwise the share date is used.
        Date exrateDate = mainParent.getDate("exratedate") == null ? feeSharePrepare.getShareDate() : mainParent.getDate("exratedate");
        // The whole open amount is converted once, so the last part can absorb the difference and
        // the standard-currency parts add up exactly to this total.
        BigDecimal mainShareCost = ichange.getStandardAmt(mainAmt, currencyId, exrateDate);
        BigDecimal sharedAmt = BigDecimal.ZERO;
        BigDecimal pageShareCost = BigDecimal.ZERO;
        // The fee bill row records the amount shared in this run; updaetFinapBill later adds it to
        // sharedamount.
        getMainRow(shareRecord).set("shareamount", mainAmt);
        for (int i = 0; i < asstBills.size(); i++) {
            DynamicObject asstBill = asstBills.get(i);
            boolean isLast = i == asstBills.size() - 1;
            // Every part except the last is mainAmt × base / totalBase, rounded half-up to the
            // currency's amount precision. The last part takes the remainder, so the parts sum
            // exactly to mainAmt. For example, 100 over bases 1, 1, 1 at precision 2 gives 33.33,
            // 33.33 and 33.34.
            BigDecimal shareAmt = isLast ? mainAmt.subtract(sharedAmt)
                    : mainAmt.multiply(getShareBase(asstBill)).divide(totalBase, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
            // The standard-currency share follows the same rule. Each part is converted
            // separately, except the last, which takes mainShareCost minus what was already given
            // out and so absorbs the conversion rounding.
            BigDecimal asstshareCost = isLast ? mainShareCost.subtract(pageShareCost)
                    : ichange.getStandardAmt(shareAmt, currencyId, exrateDate);
            sharedAmt = sharedAmt.add(shareAmt);
            pageShareCost = pageShareCost.add(asstshareCost);
            // Each cost record entry adds one row to the share record, so a record with more than
            // one row has received at least one share.
            DynamicObject row = shareRecord.getDynamicObjectCollection("entry").addNew();
            row.set("calentryid", asstBill.getLong("calentryid"));
            row.set("shareamount", shareAmt);
            // The current cost record entry is set on the relation before the callback so the
            // subclass can read it; the pageShareCost passed in already includes this part.
            feeShareRelation.setAsstBill(asstBill);
            shareCostRecord(asstshareCost, mainShareCost, pageShareCost, shareRecord);
        }
    }

    /**
     * 一条成本记录分录分到费用后生成调整单据
     *
     * @param asstshareCost 当前成本记录分录分到的费用（本位币）
     * @param mainShareCost 费用单据分录本次分摊的费用（本位币）
     * @param pageShareCost 到当前分录为止已分的费用（本位币）
     * @param shareRecord   分摊记录
     */
    public abstract void shareCostRecord(BigDecimal asstshareCost, BigDecimal mainShareCost, BigDecimal pageShareCost,
                                         DynamicObject shareRecord);

    /**
     * 保存分摊结果
     */
    public abstract void updateSqlOp(FeeSharePrepare feeSharePrepare);

    /**
     * 保存并审核成本调整单
     */
    protected void createCostAdjust() {
        updateParams.saveCostAdjustBills();
    }

    /**
     * 保存并审核标准成本差异单
     */
    protected void createStdCostDiffBill() {
        updateParams.saveStdCostDiffBills();
    }

    /**
     * 保存分到了费用的分摊记录
     */
    protected void createShareRecoerd() {
        List<DynamicObject> records = new ArrayList<>(shareRecords.size());
        for (DynamicObject record : shareRecords.values()) {
            // Row 0 is the fee bill row, so only records that also have cost record rows are
            // saved; records where nothing was split are dropped.
            if (record.getDynamicObjectCollection("entry").size() > 1) {
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 成功分摊的应付单分录累加已分摊金额，分摊完的为已分摊，否则为部分分摊
     */
    protected void updaetFinapBill(FeeSharePrepare feeSharePrepare) {
        // Only fee bill entries that FeeShareUpdateParams marked as succeeded, when it added an
        // adjustment entry for them, get their shared amount updated.
        Set<Object> succEntryIds = feeSharePrepare.getSuccMainBillEntryIds();
        Map<Object, DynamicObject> apBills = new LinkedHashMap<>(8);
        for (DynamicObject record : shareRecords.values()) {
            DynamicObject mainRow = getMainRow(record);
            DynamicObject mainBill = mainBills.get(mainRow.getLong("billentryid"));
            if (mainBill == null || !succEntryIds.contains(mainBill.getPkValue())) {
                continue;
            }
            BigDecimal sharedAmount = mainBill.getBigDecimal("sharedamount").add(mainRow.getBigDecimal("shareamount"));
            mainBill.set("sharedamount", sharedAmount);
            // Status C when the accumulated shared amount reaches or exceeds amount, otherwise B.
            // For example, with amount 1000, 400 + 600 gives C and 400 + 200 gives B.
            mainBill.set("sharestatus", sharedAmount.compareTo(mainBill.getBigDecimal("amount")) >= 0 ? "C" : "B");
            DynamicObject apBill = (DynamicObject) mainBill.getParent();
            // Entries of one payable bill have the same parent, so keying by the parent's primary
            // key saves each payable bill once even when several of its entries were shared.
            apBills.put(apBill.getPkValue(), apBill);
        }
        if (!apBills.isEmpty()) {
            SaveServiceHelper.save(apBills.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 分摊记录：表头为核算组织、分摊标准、日期和费用单据币别，第一行为费用单据行
     */
    private DynamicObject newShareRecord() {
        DynamicObject mainBill = feeShareRelation.getMainBill();
        DynamicObject mainParent = feeShareRelation.getMainParentObj();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_feeshare_newrecord");
        // The id is generated up front because it keys shareRecords, through which
        // FeeShareUpdateParams finds the record by id before it is saved.
        record.set("id", DB.genLongId("t_cal_feeshare_newrecord"));
        record.set("calorg", feeSharePrepare.getCalorg());
        record.set("sharetype", "A");
        record.set("sharestandard", feeSharePrepare.getShareStandard());
        record.set("sharedate", feeSharePrepare.getShareDate());
        record.set("currency", mainParent.getDynamicObject("currency"));
        // The bill number is drawn per calculation organisation, which is passed as the string of
        // its primary key.
        record.set("billno", BillNoHelper.getBillNo("cal_feeshare_newrecord", record,
                String.valueOf(feeSharePrepare.getCalorg().getPkValue())));
        // This fee bill row must stay at index 0, because getMainRow and the row-count check in
        // createShareRecoerd rely on its position.
        DynamicObject mainRow = record.getDynamicObjectCollection("entry").addNew();
        mainRow.set("ismianbill", Boolean.TRUE);
        mainRow.set("billid", mainParent.getPkValue());
        mainRow.set("billentryid", mainBill.getPkValue());
        mainRow.set("billentryseq", mainBill.getInt("seq"));
        mainRow.set("billno", mainParent.getString("billno"));
        mainRow.set("billtypeid", mainParent.getDynamicObject("billtype"));
        mainRow.set("billtype", mainParent.getDataEntityType().getName());
        mainRow.set("asstacttype", mainParent.getString("asstacttype"));
        mainRow.set("asstact", mainParent.getDynamicObject("asstact"));
        mainRow.set("expenseitem", mainBill.getDynamicObject("expenseitem"));
        mainRow.set("exratedate", mainParent.getDate("exratedate"));
        shareRecords.put(record.getLong("id"), record);
        return record;
    }

    private BigDecimal getShareBase(DynamicObject asstBill) {
        // Share standard B splits by the cost record entry's actual cost; any other value splits
        // by its base quantity.
        return "B".equals(feeSharePrepare.getShareStandard()) ? asstBill.getBigDecimal("actualcost")
                : asstBill.getBigDecimal("baseqty");
    }

    /**
     * 分摊记录的费用单据行（第一行）
     */
    static DynamicObject getMainRow(DynamicObject record) {
        // Relies on newShareRecord having added the fee bill row first.
        return record.getDynamicObjectCollection("entry").get(0);
    }
}
