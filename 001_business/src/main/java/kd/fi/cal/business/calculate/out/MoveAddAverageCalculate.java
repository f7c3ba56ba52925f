/*
 * Prices moving-weighted-average cost record entries in two steps that callers may split.
 * beforeCalculate selects this run's entries and, when auditing, gathers their group costs into
 * billGroupMap, which putGroupCost can extend. doCalculate then replays, per cost account, every
 * audited or targeted detail row of the same materials in booking order. It keeps quantity and
 * amount per balance key, prices the rows it must and collects detail costs. After the unit cost
 * check passes, CostRecordCostWriter.write stores them; un-audit goes to clearCalculatedOutCost
 * instead. calculate chains both steps and throws on an error.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.BillStatusEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 移动加权平均计算（计价方法 B）。
 * 核算成本记录的每个成本子要素按 成本账簿 + 物料 + 账簿划分依据的值 滚动结存：同维度的已审核成本记录按记账日期、审核日期、
 * 单据编号、分录序号排序逐笔计入结存数量和金额；本次计算的出库分录按当时的结存单价计价，
 * 入库分录按 成组成本 -> 单据价格 -> 当时的结存单价 取价。未计算的其他出库分录按当时的结存单价参与滚动，但不回写。
 * 反审核（opType 0）时，本次分录不再参与结存，已计算的出库分录清除按结存单价算出的成本。
 * 只计算核算成本记录；成本调整单、初始化单自带金额，不需计价。
 * 出库单位成本、非赠品入库单位成本小于等于 0 时报错：有错误时不回写，错误行为
 * {业务单据id, 信息, 单据编号, 物料编码, 成本账簿id, 成本记录id, 分录id, 物料id}。
 */
public class MoveAddAverageCalculate {

    private static final String COST_RECORD = "cal_costrecord";

    private static final int PRICE_PRECISION = 10;

    private final Long[] billIds;

    private final Long[] billEntryIds;

    private final String entityName;

    //1 审核，0 反审核
    private final String opType;

    //成组成本，键同 FIFOCalculate
    private final Map<String, BigDecimal> billGroupMap = new HashMap<>(16);

    public MoveAddAverageCalculate(Long[] billIds, Long[] billEntryIds, String entityName, String opType) {
        this.billIds = billIds;
        this.billEntryIds = billEntryIds;
        this.entityName = entityName;
        this.opType = opType;
    }

    /**
     * 计算并回写，有错误时抛出异常
     */
    public void calculate() {
        // Only the message of one error row is thrown; the rest are dropped.
        Collection<Object[]> errors = doCalculate(beforeCalculate());
        if (errors != null) {
            throw new KDBizException((String) errors.iterator().next()[1]);
        }
    }

    /**
     * 本次计算的移动加权平均分录（成本账簿、物料、分录id），并取得这些分录的成组成本；不是核算成本记录时为 null
     */
    public DataSet beforeCalculate() {
        // Other entities or no entry ids give null, which doCalculate treats as nothing to do.
        if (!COST_RECORD.equals(entityName) || billEntryIds.length == 0) {
            return null;
        }
        QFilter filter = new QFilter("id", "in", billIds);
        filter.and("entry.id", "in", billEntryIds);
        filter.and("entry.accounttype", "=", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
        // Split-created records are left out here and in getBalanceRows.
        filter.and("issplitcreate", "=", Boolean.FALSE);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), COST_RECORD,
                "costaccount,entry.material as material,entry.id as entryid", filter.toArray(), null);
        // Group costs are fetched only when auditing; the un-audit path never reads them.
        if ("1".equals(opType)) {
            Set<Long> entryIds = new HashSet<>(16);
            // Iterating a copy leaves the returned DataSet unread for doCalculate.
            for (Row row : dataSet.copy()) {
                entryIds.add(row.getLong("entryid"));
            }
            billGroupMap.putAll(GroupRelationCostCalculator.calculateCostByCostRecordEntry(entryIds));
        }
        return dataSet;
    }

    /**
     * 已有的键被传入的值覆盖
     */
    public void putGroupCost(Map<String, BigDecimal> groupCost) {
        billGroupMap.putAll(groupCost);
    }

    public Map<String, BigDecimal> getBillGroupMap() {
        return billGroupMap;
    }

    /**
     * 计算 beforeCalculate 取得的分录；没有错误时回写并返回 null，否则不回写并返回错误行
     */
    public Collection<Object[]> doCalculate(DataSet dataSet) {
        if (dataSet == null) {
            return null;
        }
        Set<Long> targetEntryIds = new HashSet<>(16);
        Map<Long, Set<Long>> acctMatIdsMap = new HashMap<>(16);
        // Collects each target entry and, per cost account, the materials to replay.
        for (Row row : dataSet) {
            targetEntryIds.add(row.getLong("entryid"));
            acctMatIdsMap.computeIfAbsent(row.getLong("costaccount"), k -> new HashSet<>(16)).add(row.getLong("material"));
        }
        if (targetEntryIds.isEmpty()) {
            return null;
        }
        // Any opType other than 1 takes the un-audit path.
        if (!"1".equals(opType)) {
            clearCalculatedOutCost(targetEntryIds);
            return null;
        }
        Map<String, Object[]> errorMap = new HashMap<>(16);
        List<Object[]> detailParams = new ArrayList<>(16);
        Map<Long, Set<String>> entrySourceMap = new HashMap<>(16);
        Map<Long, BigDecimal> entryUnitCostMap = new HashMap<>(16);
        Map<Long, Row> entryRowMap = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> acctMatIds : acctMatIdsMap.entrySet()) {
            // 结存：物料+划分依据值+子要素 -> {数量, 金额}
            Map<String, BigDecimal[]> balMap = new HashMap<>(16);
            // Rows come ordered, so when a row is priced its balance reflects only earlier rows.
            for (Row row : getBalanceRows(acctMatIds.getKey(), acctMatIds.getValue(), targetEntryIds)) {
                long entryId = row.getLong("entryid");
                // queuetype 0 is an inbound row and every other value is handled as outbound;
                // signnum gives the row's direction as a number.
                boolean isIn = "0".equals(row.getString("queuetype"));
                BigDecimal baseQty = row.getBigDecimal("baseqty");
                BigDecimal signNum = new BigDecimal(row.getInteger("signnum"));
                BigDecimal[] bal = balMap.computeIfAbsent(getBalKey(row), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                BigDecimal cost = row.getBigDecimal("actualcost");
                boolean isTarget = targetEntryIds.contains(entryId);
                // Targets are priced, and so are other bills' outbound rows not yet calculated, so
                // later targets see a current balance; other inbound rows and calculated outbound
                // rows keep their stored cost.
                if (isTarget || !isIn && !row.getBoolean("iscalculated")) {
                    String source = CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue();
                    // Only inbound rows look up a group cost.
                    BigDecimal groupCost = isIn ? CostRecordCostWriter.getGroupCost(billGroupMap, acctMatIds.getKey(),
                            row.getLong("calentryid"), row.getLong("costsubelement")) : null;
                    if (groupCost != null) {
                        cost = groupCost;
                        source = CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue();
                    } else if (isIn && (cost.signum() != 0 || row.getBigDecimal("unitactualcost").signum() != 0)) {
                        if (cost.signum() == 0) {
                            cost = row.getBigDecimal("unitactualcost").multiply(baseQty).setScale(row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                        }
                        source = CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue();
                    } else if (!isIn && baseQty.multiply(signNum).compareTo(bal[0]) == 0) {
                        // 出库数量等于结存数量时取结存金额，不留尾差
                        cost = bal[1].multiply(signNum);
                    } else {
                        // Otherwise the balance unit price is used, or 0 when the balance quantity
                        // is not positive: a balance of 10 units for 105 gives 10.5, so 3 units at
                        // precision 2 cost 31.50.
                        BigDecimal unitCost = bal[0].signum() > 0 ? bal[1].divide(bal[0], PRICE_PRECISION, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                        cost = unitCost.multiply(baseQty).setScale(row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                    }
                    if (isTarget) {
                        // Unit cost is the chosen cost over base quantity at scale 10, or 0 for
                        // zero quantity.
                        BigDecimal unitCost = baseQty.signum() == 0 ? BigDecimal.ZERO : cost.divide(baseQty, PRICE_PRECISION, RoundingMode.HALF_UP);
                        detailParams.add(new Object[]{cost, unitCost, entryId, row.getLong("costsubelement")});
                        entrySourceMap.computeIfAbsent(entryId, k -> new LinkedHashSet<>(4)).add(source);
                        // Unit costs of an entry's sub-elements are summed, giving the entry unit
                        // cost checked below.
                        entryUnitCostMap.merge(entryId, unitCost, BigDecimal::add);
                        // Any row of the entry serves the error message, since only entry-level
                        // fields are read from it.
                        entryRowMap.put(entryId, row);
                    }
                }
                // Inbound rows add and outbound rows subtract, both scaled by signnum; every row,
                // priced or not, moves the balance with the cost it ends up with.
                BigDecimal direction = isIn ? signNum : signNum.negate();
                bal[0] = bal[0].add(baseQty.multiply(direction));
                bal[1] = bal[1].add(cost.multiply(direction));
            }
        }
        for (Map.Entry<Long, BigDecimal> entryUnitCost : entryUnitCostMap.entrySet()) {
            Row row = entryRowMap.get(entryUnitCost.getKey());
            String errorMsg = checkUnitCost(row, entryUnitCost.getValue());
            if (errorMsg != null) {
                // Errors are keyed by account and material, so one row is kept per pair, the last
                // found.
                errorMap.put(row.getLong("costaccount") + "|" + row.getLong("material"), new Object[]{row.getLong("bizbillid"),
                        errorMsg, row.getString("billno"), row.getString("materialnum"), row.getLong("costaccount"),
                        row.getLong("billid"), entryUnitCost.getKey(), row.getLong("material")});
            }
        }
        // Any error stops the whole write, for every account in this run.
        if (!errorMap.isEmpty()) {
            return errorMap.values();
        }
        // The calculated flag is set true for every written entry.
        CostRecordCostWriter.write(detailParams, entrySourceMap, true);
        return null;
    }

    /**
     * 同成本账簿、物料的移动加权平均成本记录明细：已审核的及本次计算的，按记账日期、审核日期、单据编号、分录序号排序
     */
    private DataSet getBalanceRows(Long costAccountId, Set<Long> matIds, Set<Long> targetEntryIds) {
        // Divide-basis fields are selected under their own names so getBalKey can read them by
        // name.
        String[] divideFields = CommonSettingHelper.getDivideBasis();
        StringBuilder selects = new StringBuilder("id as billid,bizbillid,billno,bookdate,auditdate,costaccount,"
                + "costaccount.dividebasis.dividebasis as dividebasisstr,localcurrency.amtprecision as amtprecision,"
                + "entry.seq as entryseq,entry.id as entryid,entry.material as material,entry.material.number as materialnum,"
                + "entry.queuetype as queuetype,entry.baseqty as baseqty,entry.signnum as signnum,entry.iscalculated as iscalculated,"
                + "entry.ispresent as ispresent,entry.calentryid as calentryid,"
                + "entry.subentrycostelement.costsubelement as costsubelement,entry.subentrycostelement.sub_actualcost as actualcost,"
                + "entry.subentrycostelement.sub_unitactualcost as unitactualcost");
        for (String field : divideFields) {
            selects.append(',').append(CommonUtils.getFieldPath(COST_RECORD, field)).append(" as ").append(field);
        }
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("entry.material", "in", matIds);
        filter.and("entry.accounttype", "=", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
        filter.and("issplitcreate", "=", Boolean.FALSE);
        // Rows must be audited unless they are this run's targets, which join the balance whatever
        // their status.
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        statusFilter.or("entry.id", "in", targetEntryIds);
        filter.and(statusFilter);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), COST_RECORD, selects.toString(), filter.toArray(), null)
                .orderBy(new String[]{"bookdate", "auditdate", "billno", "entryseq"});
    }

    /**
     * 结存键：物料、账簿划分依据各字段的值、成本子要素
     */
    private String getBalKey(Row row) {
        StringBuilder key = new StringBuilder().append(row.getLong("material"));
        String divideStr = row.getString("dividebasisstr");
        // Each non-blank divide field named on the account adds that row's value: material 100,
        // one field valued 7 and sub-element 3 give 100#7#3.
        List<String> divideFields = divideStr == null ? new ArrayList<>(0) : Arrays.asList(CommonUtils.trimComma(divideStr).split(","));
        for (String field : divideFields) {
            if (!field.trim().isEmpty()) {
                key.append('#').append(row.get(field.trim()));
            }
        }
        return key.append('#').append(row.getLong("costsubelement")).toString();
    }

    /**
     * 单位成本小于等于 0 的校验：出库一律报错，入库赠品除外
     */
    private String checkUnitCost(Row row, BigDecimal unitCost) {
        if (unitCost.signum() > 0) {
            return null;
        }
        String msg;
        // Inbound gifts (ispresent) may have a zero or negative unit cost; other inbound rows and
        // all outbound rows fail.
        if ("0".equals(row.getString("queuetype"))) {
            if (row.getBoolean("ispresent")) {
                return null;
            }
            msg = ResManager.loadKDString("非赠品行入库单单位成本小于等于0，请确认：物料【%1$s】，单据【%2$s】",
                    "MoveAddAverageCalculate_14", "fi-cal-business", new Object[0]);
        } else {
            msg = ResManager.loadKDString("出库单位成本小于等于0，结存数量或金额不足，核算中止：物料【%1$s】，单据【%2$s】",
                    "MoveAddAverageCalculate_15", "fi-cal-business", new Object[0]);
        }
        // The message is filled with the material number first, then the bill number.
        return String.format(msg, row.getString("materialnum"), row.getString("billno"));
    }

    /**
     * 反审核：已计算的出库分录清除按结存单价算出的明细成本，并取消已计算标记
     */
    private void clearCalculatedOutCost(Set<Long> targetEntryIds) {
        QFilter filter = new QFilter("entry.id", "in", targetEntryIds);
        // Only outbound entries already calculated are cleared; inbound entries keep their cost.
        filter.and("entry.queuetype", "=", "1");
        filter.and("entry.iscalculated", "=", Boolean.TRUE);
        List<Object[]> detailParams = new ArrayList<>(16);
        Map<Long, Set<String>> entrySourceMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), COST_RECORD,
                "entry.id as entryid,entry.subentrycostelement.costsubelement as costsubelement", filter.toArray(), null)) {
            for (Row row : dataSet) {
                detailParams.add(new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, row.getLong("entryid"), row.getLong("costsubelement")});
                // An empty source set keeps the entry in the map so write still runs, with no
                // price-source update and the flag set false.
                entrySourceMap.computeIfAbsent(row.getLong("entryid"), k -> new LinkedHashSet<>(0));
            }
        }
        CostRecordCostWriter.write(detailParams, entrySourceMap, false);
    }
}
