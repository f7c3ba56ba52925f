/*
 * Posts cost record and cost adjustment amounts into the balance tables, one delta at a time. Each
 * public method loads the source's current amounts as Line objects (one per entry and cost
 * sub-element) and the amounts already posted from the journal. post() compares the two and builds
 * delta lines: current minus posted, or a reversal when the position changed or a line
 * disappeared. In one transaction it applies the deltas to each requested balance model and
 * appends them to the journal. BalanceRows finds or splits the row for a period and carries net
 * amounts into later rows. postOldBalance also keeps per-element detail rows beside the head rows.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 旧余额模型（cal_balance 及其成本要素明细 cal_balance_detail）的余额更新。
 * <p>
 * 余额行按维度记录一段期间 [period, endperiod)：period 为发生收发的期间（年*100+期间号），
 * endperiod 为同维度下一行的期间（没有时为 999999）。收发记到所在期间的行（没有时新建一行，
 * 期初取上一行的期末），并把差额加到以后各行的期初、期末。
 * <p>
 * 每次记账在余额更新流水 cal_balance_updaterecord 中按（来源分录, 成本子要素）记下本次的数量和金额；
 * 记账金额为单据当前金额减去流水中已记的金额，删除时冲回已记的金额。数量只记在分录的第一行流水上。
 * 新余额模型（cal_bal）由 {@link BalanceOpInvoker} 用同样的方法更新。
 */
public class BalanceCalculator {

    private static final Log logger = LogFactory.getLog(BalanceCalculator.class);

    /**
     * These entity names are also written to the journal's entity field, so loadPosted can tell
     * the journal rows of the two source types apart.
     */
    static final String COST_RECORD = "cal_costrecord";

    static final String COST_ADJUST = "cal_costadjustbill";

    /**
     * The journal holds one row per posted delta, not running totals. loadPosted sums the rows to
     * get what has been posted.
     */
    private static final String JOURNAL = "cal_balance_updaterecord";

    /** 同维度没有下一行时的结束期间 */
    public static final int END_PERIOD = 999999;

    /** 余额金额字段：数量、标准成本、实际成本 */
    static final Layout OLD_HEAD = new Layout("cal_balance",
            new String[]{"periodbeginqty", "beginstandardcost", "periodbeginactualcost"},
            new String[]{"periodinqty", "periodinstandardcost", "periodinactualcost"},
            new String[]{"periodissueqty", "periodissuestandardcost", "periodissueactualcost"},
            new String[]{"periodendqty", "periodendstandardcost", "periodendactualcost"});

    /**
     * The detail table uses the same field names as the head table, so the same Layout helpers
     * work on both.
     */
    static final Layout OLD_DETAIL = new Layout("cal_balance_detail", OLD_HEAD.begin, OLD_HEAD.in, OLD_HEAD.out, OLD_HEAD.end);

    /**
     * Field positions line up with Line.amount: index 0 is quantity, 1 is standard cost and 2 is
     * actual cost, the same as in the old layouts.
     */
    static final Layout NEW_BAL = new Layout("cal_bal",
            new String[]{"baseqty", "standardcost", "actualcost"},
            new String[]{"baseqty_in", "standardcost_in", "actualcost_in"},
            new String[]{"baseqty_out", "standardcost_out", "actualcost_out"},
            new String[]{"baseqty_bal", "standardcost_bal", "actualcost_bal"});

    /** 记账方式 */
    enum Mode {
        /** 按单据当前金额记账 */
        FULL,
        /** 只处理已记过账的分录，记其金额变化 */
        POSTED_ONLY,
        /** 冲回已记的金额 */
        REVERSE
    }

    /**
     * Created lazily by getParser and shared by the loaders and both balance models, so source
     * lines, journal lines and balance rows all read the same dimension field set in the same
     * order.
     */
    private BalanceDimFieldParser parser;

    /**
     * 审核的核算成本记录记入余额
     *
     * @param entryIds  成本记录分录id
     * @param recordIds 成本记录id
     */
    public void updateBalance4CostRecord(Set<Long> entryIds, Set<Long> recordIds) {
        if (entryIds == null || entryIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("entry.id", "in", entryIds);
        if (recordIds != null && !recordIds.isEmpty()) {
            filter.and("id", "in", recordIds);
        }
        // In FULL mode, entries already in the journal only get their difference posted, so
        // auditing the same entries twice does not count them twice.
        post(false, loadCostRecordLines(filter), loadPosted(COST_RECORD, new QFilter("entryid", "in", entryIds)), Mode.FULL);
    }

    /**
     * 冲回核算成本记录记入余额的数量和金额（反审核删除前调用）
     *
     * @param entryIds  成本记录分录id
     * @param recordIds 成本记录id
     */
    public void updateBalance4CostRecordDel(Set<Long> entryIds, Set<Long> recordIds) {
        if (entryIds == null || entryIds.isEmpty()) {
            return;
        }
        // The journal's own field names, entryid and billid, are used here, not cost record paths.
        QFilter filter = new QFilter("entryid", "in", entryIds);
        if (recordIds != null && !recordIds.isEmpty()) {
            filter.and("billid", "in", recordIds);
        }
        // With an empty current list and REVERSE, every posted line for these entries is reversed.
        post(false, Collections.<Line>emptyList(), loadPosted(COST_RECORD, filter), Mode.REVERSE);
    }

    /**
     * 核算成本记录的成本被更新后（入库汇总核算、异常成本处理、费用分摊），把已记账分录的金额变化记入余额
     *
     * @param entryIds 成本记录分录id
     * @param source   更新来源
     */
    public void updateBalance4Others(Object[] entryIds, BalanceSourceEnum source) {
        if (entryIds == null || entryIds.length == 0) {
            return;
        }
        logger.info("BalanceCalculator-更新余额，来源：" + source + "，分录数：" + entryIds.length);
        // POSTED_ONLY skips entries with no journal rows; cost updates on those entries do not
        // reach the balance.
        post(false, loadCostRecordLines(new QFilter("entry.id", "in", entryIds)),
                loadPosted(COST_RECORD, new QFilter("entryid", "in", entryIds)), Mode.POSTED_ONLY);
    }

    /**
     * 审核的成本调整单（更新成本的）记入余额：入库调整（业务类型 A）记收入实际成本，其它记发出实际成本
     *
     * @param entryIds 成本调整单分录id
     */
    public void updateBalance4CostAdjust(Object[] entryIds) {
        if (entryIds == null || entryIds.length == 0) {
            return;
        }
        // loadCostAdjustLines keeps only bills that update cost, so entries of other bills produce
        // no line and are left alone.
        post(false, loadCostAdjustLines(entryIds), loadPosted(COST_ADJUST, new QFilter("entryid", "in", entryIds)), Mode.FULL);
    }

    /**
     * 余额重算：来源单据分录按当前金额记账（流水中已记的只记差额），同样记入每个所给的余额模型，流水只写一次。
     * 期间早于 fromPeriod 的行不记。
     *
     * @param models     余额模型：false 旧余额 cal_balance，true 新余额 cal_bal
     * @param entity     来源单据：核算成本记录 cal_costrecord 或成本调整单 cal_costadjustbill（只含更新成本的）
     * @param entryIds   分录id
     * @param fromPeriod 起始期间（年*100+期间号），0 为全部期间
     */
    public void rePost(Collection<Boolean> models, String entity, Set<Long> entryIds, int fromPeriod) {
        if (models.isEmpty() || entryIds == null || entryIds.isEmpty()) {
            return;
        }
        // Any entity other than the cost adjustment bill is loaded as a cost record.
        List<Line> lines = COST_ADJUST.equals(entity) ? loadCostAdjustLines(entryIds.toArray())
                : loadCostRecordLines(new QFilter("entry.id", "in", entryIds));
        // All lines of an entry share its period, so an entry earlier than fromPeriod is dropped
        // whole. Its journal rows are then neither re-posted nor reversed, because post only
        // reverses leftovers of entries still present. Example: with fromPeriod 202403, a line at
        // 202405 is kept and a line at 202312 is dropped; with 0, nothing is dropped.
        lines.removeIf(line -> line.period < fromPeriod);
        post(models, lines, loadPosted(entity, new QFilter("entryid", "in", entryIds)), Mode.FULL);
    }

    /**
     * 冲回来源单据分录已记入余额的数量和金额，同样冲回每个所给的余额模型
     *
     * @param models   余额模型：false 旧余额，true 新余额
     * @param entity   来源单据
     * @param entryIds 分录id
     */
    public void reverse(Collection<Boolean> models, String entity, Set<Long> entryIds) {
        if (models.isEmpty() || entryIds == null || entryIds.isEmpty()) {
            return;
        }
        post(models, Collections.<Line>emptyList(), loadPosted(entity, new QFilter("entryid", "in", entryIds)), Mode.REVERSE);
    }

    // ------------------------------------------------------------------ 来源金额

    BalanceDimFieldParser getParser() {
        if (parser == null) {
            parser = new BalanceDimFieldParser();
        }
        return parser;
    }

    /**
     * 核算成本记录的当前金额，每个（分录, 成本子要素）一行；没有成本要素的分录一行（要素为 0）
     */
    List<Line> loadCostRecordLines(QFilter filter) {
        Set<String> dims = getParser().getDimFields();
        String select = getHeadSelects(COST_RECORD, "entry")
                + "calbilltype,entry.baseqty as baseqty,entry.actualcost as actualcost,entry.standardcost as standardcost";
        Map<Long, Line> entryLines = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(COST_RECORD, select, new QFilter[]{filter})) {
            Line line = readHead(COST_RECORD, row, dims);
            // Any calbilltype other than "OUT", null included, is treated as a receipt.
            line.inout = "OUT".equals(row.getString("calbilltype")) ? "OUT" : "IN";
            line.amount = new BigDecimal[]{row.getBigDecimal("baseqty"), row.getBigDecimal("standardcost"), row.getBigDecimal("actualcost")};
            entryLines.put(line.entryId, line);
        }
        if (entryLines.isEmpty()) {
            return new ArrayList<>(0);
        }
        Map<Long, List<DynamicObject>> elements = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(COST_RECORD,
                "entry.id as entryid,entry.subentrycostelement.costelement as costelement,"
                        + "entry.subentrycostelement.costsubelement as costsubelement,"
                        + "entry.subentrycostelement.sub_actualcost as subactualcost,"
                        + "entry.subentrycostelement.sub_standardcost as substandardcost",
                new QFilter("entry.id", "in", entryLines.keySet()).toArray())) {
            // Rows whose sub-element is 0 are dropped, including the empty join rows of entries
            // without cost elements. Those entries then stay as a single entry-level line.
            if (row.getLong("costsubelement") != 0L) {
                elements.computeIfAbsent(row.getLong("entryid"), k -> new ArrayList<>(4)).add(row);
            }
        }
        for (List<DynamicObject> rows : elements.values()) {
            // The sort gives each entry a fixed line order across runs. post puts the entry
            // quantity on the first line, so a fixed order keeps the quantity on the same
            // sub-element as the journal.
            rows.sort((a, b) -> Long.compare(a.getLong("costsubelement"), b.getLong("costsubelement")));
        }
        // Every element line takes the entry's full base quantity here; post later keeps it only
        // on the entry's first line.
        return splitByElement(entryLines, elements, (entryLine, row) -> new BigDecimal[]{
                entryLine.amount[0], row.getBigDecimal("substandardcost"), row.getBigDecimal("subactualcost")});
    }

    /**
     * 成本调整单的当前金额（只含更新成本的调整单），按成本调整明细的成本要素分行
     */
    private List<Line> loadCostAdjustLines(Object[] entryIds) {
        Set<String> dims = getParser().getDimFields();
        String select = getHeadSelects(COST_ADJUST, "entryentity") + "biztype,entryentity.adjustamt as adjustamt";
        QFilter filter = new QFilter("entryentity.id", "in", entryIds);
        // Adjustments that do not update cost produce no line at all.
        filter.and("isupdatecost", "=", Boolean.TRUE);
        Map<Long, Line> entryLines = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(COST_ADJUST, select, filter.toArray())) {
            Line line = readHead(COST_ADJUST, row, dims);
            // Business type "A" posts as a receipt; every other business type posts as an issue.
            line.inout = "A".equals(row.getString("biztype")) ? "IN" : "OUT";
            // Adjustments carry actual cost only. Quantity and standard cost stay zero, so the
            // order of their detail rows cannot move a quantity.
            line.amount = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, row.getBigDecimal("adjustamt")};
            entryLines.put(line.entryId, line);
        }
        if (entryLines.isEmpty()) {
            return new ArrayList<>(0);
        }
        Map<Long, List<DynamicObject>> elements = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costadjust_detail", "entryid,costelement,costsubelement,adjustamt",
                new QFilter("entryid", "in", entryLines.keySet()).toArray())) {
            elements.computeIfAbsent(row.getLong("entryid"), k -> new ArrayList<>(4)).add(row);
        }
        return splitByElement(entryLines, elements, (entryLine, row) -> new BigDecimal[]{
                BigDecimal.ZERO, BigDecimal.ZERO, row.getBigDecimal("adjustamt")});
    }

    /**
     * 来源单据查询的维度和表头字段：单据id billid、分录id entryid、账簿 acctid、记账日期、期间年度和期间号，末尾带逗号
     */
    private String getHeadSelects(String entity, String entryKey) {
        // billid, entryid and acctid are aliases; readHead reads them back by these names.
        return getParser().getDimSelects(entity, entryKey)
                + "id as billid," + entryKey + ".id as entryid,costaccount as acctid,bookdate,"
                + "period.periodyear as periodyear,period.periodnumber as periodnumber,";
    }

    private Line readHead(String entity, DynamicObject row, Set<String> dims) {
        Line line = new Line();
        line.entity = entity;
        line.billId = row.getLong("billid");
        line.entryId = row.getLong("entryid");
        line.costAccountId = row.getLong("acctid");
        // The period code is year*100 + period number, worked out by toPeriod.
        line.period = toPeriod(row.getInt("periodyear"), row.getInt("periodnumber"), row.getDate("bookdate"), line.costAccountId);
        line.dims = readDims(row, dims);
        return line;
    }

    /**
     * 有成本要素明细的分录按明细分行（金额由 amountOf 取），没有的分录一行
     */
    private static List<Line> splitByElement(Map<Long, Line> entryLines, Map<Long, List<DynamicObject>> elements,
                                             BiFunction<Line, DynamicObject, BigDecimal[]> amountOf) {
        List<Line> lines = new ArrayList<>(entryLines.size());
        for (Line entryLine : entryLines.values()) {
            List<DynamicObject> rows = elements.get(entryLine.entryId);
            // Entries without element rows keep their entry-level line, with cost element and
            // sub-element both 0.
            if (rows == null) {
                lines.add(entryLine);
                continue;
            }
            for (DynamicObject row : rows) {
                Line line = entryLine.copyHead();
                line.costElement = row.getLong("costelement");
                line.costSubElement = row.getLong("costsubelement");
                line.amount = amountOf.apply(entryLine, row);
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * 流水中已记的金额，按（来源分录, 成本子要素）汇总
     */
    Map<String, Line> loadPosted(String entity, QFilter filter) {
        Set<String> dims = getParser().getDimFields();
        StringBuilder select = new StringBuilder();
        for (String dim : dims) {
            select.append(dim).append(',');
        }
        select.append("billid,entryid,costelement,costsubelement,costaccount as acctid,period,inorout,baseqty,standardcost,actualcost");
        // The entity condition is added to the filter object the caller passed in.
        filter.and("entity", "=", entity);
        Map<String, Line> posted = new LinkedHashMap<>(16);
        // Ordering by id adds up the journal rows in the order they were posted. Example: for the
        // same entry and sub-element, +100 at 202401, then −100 at 202401, then +120 at 202402 add
        // up to 120 at 202402.
        for (DynamicObject row : QueryServiceHelper.query(JOURNAL, select.toString(), new QFilter[]{filter}, "id")) {
            Line line = new Line();
            line.entity = entity;
            line.billId = row.getLong("billid");
            line.entryId = row.getLong("entryid");
            line.costElement = row.getLong("costelement");
            line.costSubElement = row.getLong("costsubelement");
            line.costAccountId = row.getLong("acctid");
            line.period = row.getInt("period");
            line.inout = row.getString("inorout");
            line.dims = readDims(row, dims);
            line.amount = new BigDecimal[]{row.getBigDecimal("baseqty"), row.getBigDecimal("standardcost"), row.getBigDecimal("actualcost")};
            // 分录换了位置时先冲回原位置再记新位置，已记金额归到最后记的位置
            Line old = posted.get(line.lineKey());
            if (old != null) {
                line.add(old.amount);
            }
            posted.put(line.lineKey(), line);
        }
        return posted;
    }

    /**
     * Values are stored in the parser's field order. Line.headKey reads them in that order, so
     * source lines and journal lines compare field by field.
     */
    private Map<String, Object> readDims(DynamicObject row, Set<String> dims) {
        Map<String, Object> values = new LinkedHashMap<>(dims.size());
        for (String dim : dims) {
            values.put(dim, row.get(dim));
        }
        return values;
    }

    /**
     * When the period has no year, the period is looked up from the book date and the account. If
     * that finds nothing, the result is just the period number. Example: year 2024, number 3 gives
     * 202403.
     */
    private int toPeriod(int year, int number, Date bookDate, long costAccountId) {
        if (year == 0 && bookDate != null) {
            DynamicObject period = PeriodHelper.getPeriodByDate(bookDate, costAccountId);
            if (period != null) {
                year = period.getInt("periodyear");
                number = period.getInt("periodnumber");
            }
        }
        return year * 100 + number;
    }

    // ------------------------------------------------------------------ 记账

    /**
     * 计算本次要记的数量和金额，写余额和流水
     *
     * @param newModel 是否新余额模型
     * @param current  来源单据当前金额
     * @param posted   流水中已记的金额
     * @param mode     记账方式
     */
    void post(boolean newModel, List<Line> current, Map<String, Line> posted, Mode mode) {
        // A single model is wrapped in a one-element collection.
        post(Collections.singleton(newModel), current, posted, mode);
    }

    /**
     * 同 {@link #post(boolean, List, Map, Mode)}，同样的数量和金额记入每个所给的余额模型，流水只写一次
     *
     * @param models 余额模型：false 旧余额，true 新余额
     */
    void post(Collection<Boolean> models, List<Line> current, Map<String, Line> posted, Mode mode) {
        // Posted entry ids are collected before posted is changed below, so firstPost reflects the
        // journal as it stood at the start.
        Set<Long> postedEntryIds = new HashSet<>(16);
        for (Line line : posted.values()) {
            postedEntryIds.add(line.entryId);
        }
        // 每个分录的第一行（按要素）承载分录数量
        Set<Long> qtyEntryIds = new HashSet<>(16);
        List<Line> deltas = new ArrayList<>(16);
        Map<String, BigDecimal> entryQtyDelta = new HashMap<>(16);
        // REVERSE ignores the current lines and only reverses below.
        if (mode != Mode.REVERSE) {
            for (Line line : current) {
                if (mode == Mode.POSTED_ONLY && !postedEntryIds.contains(line.entryId)) {
                    continue;
                }
                Line delta = line.copyHead();
                // Only an entry's first line carries its quantity, so head balances get it once.
                // Example: entry 7 with two sub-elements and baseqty 5 gives 5 on the first line
                // and 0 on the second.
                BigDecimal qty = qtyEntryIds.add(line.entryId) ? nz(line.amount[0]) : BigDecimal.ZERO;
                delta.amount = new BigDecimal[]{qty, nz(line.amount[1]), nz(line.amount[2])};
                // Removing the key means posted ends up holding only lines that have no current
                // counterpart.
                Line old = posted.remove(line.lineKey());
                // Deltas for an entry's first posting are kept even when they are zero, so a
                // zero-amount entry still gets a journal row and a balance row.
                delta.firstPost = !postedEntryIds.contains(line.entryId);
                // The position matches, so only the difference is posted. Example: posted actual
                // cost 100 and current 120 give a delta of 20.
                if (old != null && old.sameHead(line)) {
                    delta.subtract(old.amount);
                } else if (old != null) {
                    // 维度、期间或收发方向变了：在原来的位置冲回，再按现在的位置记
                    deltas.add(old.reversed());
                }
                deltas.add(delta);
            }
        }
        // 已记账而单据上已没有的行（或冲回）：冲回已记的金额
        Set<Long> currentEntryIds = new HashSet<>(16);
        for (Line line : current) {
            currentEntryIds.add(line.entryId);
        }
        // Leftover posted lines are reversed only in REVERSE mode, or when their entry still has
        // current lines (a sub-element was removed). Outside REVERSE, entries that produced no
        // current line keep their posted amounts.
        for (Line old : posted.values()) {
            if (mode == Mode.REVERSE || currentEntryIds.contains(old.entryId)) {
                deltas.add(old.reversed());
            }
        }
        // Quantity deltas are summed per entry and position, so every element line at a position
        // carries the entry's net quantity change. Example: moving 5 units gives −5 to the
        // elements at the old position and +5 at the new one.
        for (Line delta : deltas) {
            entryQtyDelta.merge(delta.entryId + "|" + delta.headKey(), delta.amount[0], BigDecimal::add);
        }
        List<Line> changed = new ArrayList<>(deltas.size());
        for (Line delta : deltas) {
            delta.elementQty = entryQtyDelta.get(delta.entryId + "|" + delta.headKey());
            // Zero deltas are dropped unless they belong to a first posting.
            if (delta.firstPost || !delta.isZero()) {
                changed.add(delta);
            }
        }
        if (changed.isEmpty()) {
            return;
        }
        // The balance saves for every model and the journal save share one transaction handle,
        // marked for rollback on any runtime exception, so balances and journal change together.
        try (TXHandle tx = TX.required()) {
            try {
                // The posting code only reads the lines, so the same changed list serves every
                // model.
                for (boolean newModel : models) {
                    if (newModel) {
                        postNewBalance(changed);
                    } else {
                        postOldBalance(changed);
                    }
                }
                // The journal is written once, however many models were updated.
                writeJournal(changed);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Each delta becomes one journal row. If costaccount is among the dimensions, the value set
     * after the dimension loop is the one kept.
     */
    private void writeJournal(List<Line> lines) {
        List<DynamicObject> journals = new ArrayList<>(lines.size());
        for (Line line : lines) {
            DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(JOURNAL);
            for (Map.Entry<String, Object> dim : line.dims.entrySet()) {
                journal.set(dim.getKey(), dim.getValue());
            }
            journal.set("costaccount", line.costAccountId);
            journal.set("entity", line.entity);
            journal.set("billid", line.billId);
            journal.set("entryid", line.entryId);
            journal.set("costelement", line.costElement);
            journal.set("costsubelement", line.costSubElement);
            journal.set("period", line.period);
            journal.set("inorout", line.inout);
            journal.set("baseqty", line.amount[0]);
            journal.set("standardcost", line.amount[1]);
            journal.set("actualcost", line.amount[2]);
            journals.add(journal);
        }
        SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
    }

    /**
     * 旧余额：表头按维度记分录数量和各要素金额之和，明细按要素记（每个要素都记分录数量）
     */
    private void postOldBalance(List<Line> lines) {
        // Head rows are keyed by dimensions only, with no element part, so one chain of period
        // rows covers all elements.
        BalanceRows heads = new BalanceRows(OLD_HEAD, getParser());
        heads.load(lines, null);
        Map<Long, DynamicObject> headById = new HashMap<>(16);
        for (DynamicObject head : heads.allRows()) {
            headById.put(head.getLong("id"), head);
        }
        // 表头行 -> 成本要素 -> 明细行
        Map<DynamicObject, Map<String, DynamicObject>> details = new IdentityHashMap<>(16);
        if (!headById.isEmpty()) {
            for (DynamicObject detail : BusinessDataServiceHelper.load(OLD_DETAIL.entity,
                    "id,balid,costelement,costsubelement," + OLD_DETAIL.allFields(),
                    new QFilter("balid", "in", headById.keySet()).toArray())) {
                // Stored details are attached to their head through balid. Heads created in this
                // run get their details only through the maps here.
                DynamicObject head = headById.get(toLong(rawValue(detail, "balid")));
                details.computeIfAbsent(head, k -> new LinkedHashMap<>(8)).put(elementKey(detail), detail);
            }
        }
        Set<DynamicObject> touchedDetails = Collections.newSetFromMap(new IdentityHashMap<>(16));

        for (Line line : lines) {
            // The detail quantity is the entry's net quantity change, so every element detail
            // shows the entry quantity, while the head gets it only once, through line.amount.
            BigDecimal[] detailAmount = new BigDecimal[]{line.elementQty, line.amount[1], line.amount[2]};
            String key = heads.dimKey(line.dims, null);
            // This is the same list object that rowForPeriod inserts into, so a newly created row
            // shows up in it.
            List<DynamicObject> rows = heads.rowsOf(key);
            DynamicObject target = heads.rowForPeriod(key, line, null);
            DynamicObject cover = heads.lastSplitFrom();
            if (cover != null) {
                // 新拆出的行：要素明细从上一行的期末带过来
                Map<String, DynamicObject> coverDetails = details.get(cover);
                if (coverDetails != null) {
                    for (DynamicObject coverDetail : coverDetails.values()) {
                        // Every element of the split row is copied, with opening and closing set
                        // to its closing balance and receipts and issues at zero.
                        DynamicObject detail = newDetail(rawValue(coverDetail, "costelement"), rawValue(coverDetail, "costsubelement"));
                        BigDecimal[] end = OLD_DETAIL.get(coverDetail, OLD_DETAIL.end);
                        OLD_DETAIL.set(detail, OLD_DETAIL.begin, end);
                        OLD_DETAIL.set(detail, OLD_DETAIL.end, end);
                        details.computeIfAbsent(target, k -> new LinkedHashMap<>(8)).put(elementKey(detail), detail);
                        touchedDetails.add(detail);
                    }
                }
            }
            // The returned index marks where the detail loop below starts.
            int headIndex = heads.post(key, target, line.inout, line.amount);
            // 要素明细
            String elementKey = line.costElement + "|" + line.costSubElement;
            // The target row's detail records the receipt or issue, and the details of later rows
            // shift their opening and closing. This is the same carry-forward heads.post applies
            // to the head rows.
            for (int i = headIndex; i < rows.size(); i++) {
                DynamicObject head = rows.get(i);
                Map<String, DynamicObject> headDetails = details.computeIfAbsent(head, k -> new LinkedHashMap<>(8));
                DynamicObject detail = headDetails.get(elementKey);
                // A later row that has no detail for this element gets one with zero amounts,
                // which then takes on the net change.
                if (detail == null) {
                    detail = newDetail(line.costElement, line.costSubElement);
                    headDetails.put(elementKey, detail);
                }
                if (i == headIndex) {
                    applyInOut(OLD_DETAIL, detail, line.inout, detailAmount);
                } else {
                    addToBeginAndEnd(OLD_DETAIL, detail, line.inout, detailAmount);
                }
                touchedDetails.add(detail);
            }
        }
        // The heads are saved before balid is read from them below.
        heads.save();
        List<DynamicObject> saveDetails = new ArrayList<>(touchedDetails.size());
        for (Map.Entry<DynamicObject, Map<String, DynamicObject>> item : details.entrySet()) {
            for (DynamicObject detail : item.getValue().values()) {
                // Only the details touched in this run are saved.
                if (touchedDetails.contains(detail)) {
                    detail.set("balid", item.getKey().getLong("id"));
                    saveDetails.add(detail);
                }
            }
        }
        if (!saveDetails.isEmpty()) {
            SaveServiceHelper.save(saveDetails.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 新余额：按维度和成本要素记账，每个要素行都记分录数量
     */
    private void postNewBalance(List<Line> lines) {
        BalanceRows rows = new BalanceRows(NEW_BAL, getParser());
        // The element fields are part of the key, so each element has its own chain of period rows
        // and there is no separate detail table.
        rows.load(lines, "costelement,costsubelement");
        for (Line line : lines) {
            // Each element row takes the entry's net quantity change as its quantity.
            BigDecimal[] amount = new BigDecimal[]{line.elementQty, line.amount[1], line.amount[2]};
            String element = line.costElement + "|" + line.costSubElement;
            String key = rows.dimKey(line.dims, element);
            DynamicObject target = rows.rowForPeriod(key, line, element);
            rows.post(key, target, line.inout, amount);
        }
        rows.save();
    }

    private static DynamicObject newDetail(Object costElement, Object costSubElement) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(OLD_DETAIL.entity);
        detail.set("costelement", costElement);
        detail.set("costsubelement", costSubElement);
        // A new detail starts at zero in all four groups, and later calls add amounts to it.
        BigDecimal[] zero = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        OLD_DETAIL.set(detail, OLD_DETAIL.begin, zero);
        OLD_DETAIL.set(detail, OLD_DETAIL.in, zero);
        OLD_DETAIL.set(detail, OLD_DETAIL.out, zero);
        OLD_DETAIL.set(detail, OLD_DETAIL.end, zero);
        return detail;
    }

    private static String elementKey(DynamicObject detail) {
        // The key format matches the costElement|costSubElement keys built from Line, so stored
        // details and new details fall into the same map slot.
        return toLong(rawValue(detail, "costelement")) + "|" + toLong(rawValue(detail, "costsubelement"));
    }

    /**
     * 字段的值；基础资料取其id（不读取引用的资料）
     */
    static Object rawValue(DynamicObject obj, String name) {
        // For basedata properties the value under name_id is read, so a field's raw value can be
        // used in place of its loaded object.
        return obj.getDataEntityType().getProperty(name) instanceof BasedataProp ? obj.get(name + "_id") : obj.get(name);
    }

    static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        // Example: "  42 " gives 42; null or blank gives 0; a DynamicObject gives its primary key.
        // A non-numeric string throws.
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
    }

    /**
     * 本期收发：收入记收入，发出记发出，期末 = 期末 + 收入 - 发出
     */
    static void applyInOut(Layout layout, DynamicObject row, String inout, BigDecimal[] amount) {
        // Any direction other than "IN" is posted as an issue. Example: an issue of quantity 2 and
        // actual cost 30 adds (2, 30) to the issue fields and subtracts them from the closing
        // fields.
        boolean in = "IN".equals(inout);
        layout.add(row, in ? layout.in : layout.out, amount);
        layout.add(row, layout.end, in ? amount : negate(amount));
    }

    /**
     * 以后期间：期初、期末同时加上本次收发的净额
     */
    static void addToBeginAndEnd(Layout layout, DynamicObject row, String inout, BigDecimal[] amount) {
        // A receipt adds to the opening and closing balances and an issue subtracts from them, so
        // later periods follow the changed closing balance.
        BigDecimal[] net = "IN".equals(inout) ? amount : negate(amount);
        layout.add(row, layout.begin, net);
        layout.add(row, layout.end, net);
    }

    private static BigDecimal[] negate(BigDecimal[] amount) {
        BigDecimal[] result = new BigDecimal[amount.length];
        for (int i = 0; i < amount.length; i++) {
            // Null entries count as zero, so the result never contains null.
            result[i] = nz(amount[i]).negate();
        }
        return result;
    }

    static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    // ------------------------------------------------------------------ 内部结构

    /**
     * 余额表的金额字段：期初、收入、发出、期末，各为数量、标准成本、实际成本
     */
    static final class Layout {
        final String entity;
        final String[] begin;
        final String[] in;
        final String[] out;
        final String[] end;

        Layout(String entity, String[] begin, String[] in, String[] out, String[] end) {
            this.entity = entity;
            this.begin = begin;
            this.in = in;
            this.out = out;
            this.end = end;
        }

        String allFields() {
            List<String> fields = new ArrayList<>(12);
            for (String[] group : new String[][]{begin, in, out, end}) {
                Collections.addAll(fields, group);
            }
            // Twelve fields in the order opening, receipt, issue, closing, each as quantity,
            // standard cost, actual cost.
            return String.join(",", fields);
        }

        BigDecimal[] get(DynamicObject row, String[] fields) {
            BigDecimal[] values = new BigDecimal[fields.length];
            for (int i = 0; i < fields.length; i++) {
                // Missing values are read as zero, so arithmetic on rows that were never filled
                // stays defined.
                values[i] = nz(row.getBigDecimal(fields[i]));
            }
            return values;
        }

        void set(DynamicObject row, String[] fields, BigDecimal[] values) {
            for (int i = 0; i < fields.length; i++) {
                row.set(fields[i], nz(values[i]));
            }
        }

        void add(DynamicObject row, String[] fields, BigDecimal[] values) {
            for (int i = 0; i < fields.length; i++) {
                // Adds to each field in place; a null stored value or a null addend counts as
                // zero.
                row.set(fields[i], nz(row.getBigDecimal(fields[i])).add(nz(values[i])));
            }
        }
    }

    /**
     * 一个余额表中要更新的行，按维度（新余额再加成本要素）分组、按期间排序
     */
    static final class BalanceRows {
        private final Layout layout;
        private final Set<String> dims;
        /**
         * Dimensions whose metadata property is basedata; their key parts and stored values are
         * reduced to ids.
         */
        private final Set<String> basedataDims = new HashSet<>(16);
        /**
         * Rows for each dimension key (plus the element key for the new model), sorted by period
         * after load; rowForPeriod inserts rows in order.
         */
        private final Map<String, List<DynamicObject>> rowsByKey = new HashMap<>(16);
        /**
         * Every row changed in this run, gathered by identity so save() writes each one once.
         */
        private final Set<DynamicObject> touched = Collections.newSetFromMap(new IdentityHashMap<>(16));
        /**
         * Set only by the rowForPeriod call that split a row; every call resets it.
         */
        private DynamicObject lastSplitFrom;

        BalanceRows(Layout layout, BalanceDimFieldParser parser) {
            this.layout = layout;
            this.dims = parser.getDimFields();
            MainEntityType type = EntityMetadataCache.getDataEntityType(layout.entity);
            for (String dim : dims) {
                if (type.findProperty(dim) instanceof BasedataProp) {
                    basedataDims.add(dim);
                }
            }
        }

        /**
         * 加载与这些行同账簿、同物料的余额行
         */
        void load(List<Line> lines, String elementFields) {
            Set<Long> accountIds = new HashSet<>(16);
            Set<Object> materialIds = new HashSet<>(16);
            for (Line line : lines) {
                accountIds.add(line.costAccountId);
                // Material ids are reduced to longs so the in-filter matches stored ids. They are
                // used only when material is one of the dimensions.
                materialIds.add(key(line.dims.get("material"), true));
            }
            // Only account and material narrow the query; the other dimensions are sorted out by
            // the key map.
            QFilter filter = new QFilter("costaccount", "in", accountIds);
            if (dims.contains("material")) {
                filter.and("material", "in", materialIds);
            }
            StringBuilder select = new StringBuilder("id,period,endperiod,costaccount,");
            for (String dim : dims) {
                // costaccount is already in the fixed part of the select, so it is not added
                // twice.
                if (!"costaccount".equals(dim)) {
                    select.append(dim).append(',');
                }
            }
            if (elementFields != null) {
                select.append(elementFields).append(',');
            }
            select.append(layout.allFields());
            for (DynamicObject row : BusinessDataServiceHelper.load(layout.entity, select.toString(), filter.toArray())) {
                Map<String, Object> values = new HashMap<>(dims.size());
                for (String dim : dims) {
                    values.put(dim, rawValue(row, dim));
                }
                String element = elementFields == null ? null
                        : toLong(rawValue(row, "costelement")) + "|" + toLong(rawValue(row, "costsubelement"));
                // Stored rows go through rawValue and lines go through their dims. key() reduces
                // both to the same form, so a line finds the rows that share its dimensions.
                rowsByKey.computeIfAbsent(dimKey(values, element), k -> new ArrayList<>(4)).add(row);
            }
            for (List<DynamicObject> rows : rowsByKey.values()) {
                // Rows are sorted by period ascending, which the scan in rowForPeriod and the
                // carry-forward in post rely on.
                rows.sort((a, b) -> Integer.compare(a.getInt("period"), b.getInt("period")));
            }
        }

        List<DynamicObject> allRows() {
            List<DynamicObject> all = new ArrayList<>(16);
            for (List<DynamicObject> rows : rowsByKey.values()) {
                all.addAll(rows);
            }
            return all;
        }

        List<DynamicObject> rowsOf(String key) {
            // Returns the list that lives in the map and registers an empty list for a new key, so
            // rows added to it are kept.
            return rowsByKey.computeIfAbsent(key, k -> new ArrayList<>(4));
        }

        String dimKey(Map<String, Object> values, String element) {
            StringBuilder key = new StringBuilder();
            for (String dim : dims) {
                // Example: dimensions material and warehouse with ids 100 and 200, plus element
                // "3|4", give "100#200#3|4".
                key.append(key(values.get(dim), basedataDims.contains(dim))).append('#');
            }
            if (element != null) {
                key.append(element);
            }
            return key.toString();
        }

        private static Object key(Object value, boolean basedata) {
            if (basedata || value instanceof Number || value instanceof DynamicObject) {
                // Basedata, numeric and object values reduce to a long id, and other values to
                // trimmed text, with null as an empty string.
                return toLong(value);
            }
            return value == null ? "" : value.toString().trim();
        }

        /**
         * 该维度在期间 period 的余额行：已有则返回；落在某行的期间范围内则从该行拆出新行（期初取该行期末）；
         * 否则新建期初为 0 的行，结束期间为同维度下一行的期间。
         */
        DynamicObject rowForPeriod(String key, Line line, String element) {
            lastSplitFrom = null;
            List<DynamicObject> rows = rowsOf(key);
            int period = line.period;
            DynamicObject cover = null;
            DynamicObject next = null;
            // The scan finds the last row at or before the period (cover) and the first row after
            // it (next).
            for (DynamicObject row : rows) {
                if (row.getInt("period") <= period) {
                    cover = row;
                } else {
                    next = row;
                    break;
                }
            }
            // A row for exactly this period is reused, with no new row and no split.
            if (cover != null && cover.getInt("period") == period) {
                return cover;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(layout.entity);
            for (String dim : dims) {
                Object value = line.dims.get(dim);
                row.set(dim, basedataDims.contains(dim) ? key(value, true) : value);
            }
            row.set("costaccount", line.costAccountId);
            if (element != null) {
                row.set("costelement", line.costElement);
                row.set("costsubelement", line.costSubElement);
            }
            row.set("period", period);
            BigDecimal[] zero = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
            layout.set(row, layout.in, zero);
            layout.set(row, layout.out, zero);
            // The covering row's range still contains the period, so a row is split off. Example:
            // cover 202401 with end 202404 and target 202402 give a new row 202402 to 202404 whose
            // opening equals the cover's closing; the cover's end becomes 202402.
            if (cover != null && cover.getInt("endperiod") > period) {
                BigDecimal[] end = layout.get(cover, layout.end);
                layout.set(row, layout.begin, end);
                layout.set(row, layout.end, end);
                row.set("endperiod", cover.getInt("endperiod"));
                cover.set("endperiod", period);
                touched.add(cover);
                lastSplitFrom = cover;
            } else {
                // The period comes before every row, or after the cover's range, so the new row
                // starts at zero and runs up to the next row's period or END_PERIOD.
                layout.set(row, layout.begin, zero);
                layout.set(row, layout.end, zero);
                row.set("endperiod", next == null ? END_PERIOD : next.getInt("period"));
            }
            // The new row goes right after the cover, or first when there is no cover, which keeps
            // the list in period order.
            rows.add(cover == null ? 0 : rows.indexOf(cover) + 1, row);
            touched.add(row);
            return row;
        }

        /**
         * rowForPeriod 本次拆分的原行，没有拆分时为 null
         */
        DynamicObject lastSplitFrom() {
            return lastSplitFrom;
        }

        /**
         * 在 target 行记本次收发，同维度以后各行的期初、期末加上净额
         *
         * @return target 在同维度各行中的位置
         */
        int post(String key, DynamicObject target, String inout, BigDecimal[] amount) {
            List<DynamicObject> rows = rowsOf(key);
            applyInOut(layout, target, inout, amount);
            touched.add(target);
            int index = rows.indexOf(target);
            // Example: rows 202401 and 202403, and a receipt of quantity 10 at 202401. The receipt
            // field and closing of 202401 rise by 10, and the opening and closing of 202403 rise
            // by 10.
            for (int i = index + 1; i < rows.size(); i++) {
                addToBeginAndEnd(layout, rows.get(i), inout, amount);
                touched.add(rows.get(i));
            }
            return index;
        }

        void save() {
            if (!touched.isEmpty()) {
                // Every touched row, new or loaded, is saved in one call.
                SaveServiceHelper.save(touched.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 一个（来源分录, 成本子要素）的数量和金额
     */
    static final class Line {
        String entity;
        long billId;
        long entryId;
        long costElement;
        long costSubElement;
        long costAccountId;
        int period;
        String inout;
        Map<String, Object> dims;
        /** 数量、标准成本、实际成本 */
        BigDecimal[] amount;
        /** 分录数量的变化，记到每个要素明细 */
        BigDecimal elementQty = BigDecimal.ZERO;
        /** 分录第一次记账 */
        boolean firstPost;

        String lineKey() {
            // The cost element is not in the key; the journal is summed on this same key.
            return entryId + "|" + costSubElement;
        }

        /**
         * 复制除金额外的字段
         */
        Line copyHead() {
            Line line = new Line();
            line.entity = entity;
            line.billId = billId;
            line.entryId = entryId;
            line.costElement = costElement;
            line.costSubElement = costSubElement;
            line.costAccountId = costAccountId;
            line.period = period;
            line.inout = inout;
            // The dims map is shared, not copied, and amount is left null for the caller to set.
            line.dims = dims;
            return line;
        }

        /**
         * 冲回本行的数量和金额
         */
        Line reversed() {
            Line line = copyHead();
            // Subtracting from zero negates every amount, and a null amount counts as zero.
            line.amount = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
            line.subtract(amount);
            return line;
        }

        /**
         * 是否记在同一账簿、维度、期间和收发方向上
         */
        boolean sameHead(Line other) {
            return headKey().equals(other.headKey());
        }

        /**
         * 账簿、期间、收发方向和维度
         */
        String headKey() {
            // Example: account 10, period 202403, receipt, dimensions 100 and null give
            // "10|202403|IN|100|".
            StringBuilder key = new StringBuilder().append(costAccountId).append('|').append(period).append('|').append(inout);
            for (Object value : dims.values()) {
                key.append('|').append(norm(value));
            }
            return key.toString();
        }

        private static String norm(Object value) {
            if (value instanceof Number || value instanceof DynamicObject) {
                long id = toLong(value);
                // A zero id and null both become an empty string, so a missing basedata value and
                // an empty one compare equal.
                return id == 0L ? "" : String.valueOf(id);
            }
            return value == null ? "" : value.toString().trim();
        }

        /**
         * The loop runs over this line's amount length, so values must have at least that many
         * entries.
         */
        void add(BigDecimal[] values) {
            for (int i = 0; i < amount.length; i++) {
                amount[i] = nz(amount[i]).add(nz(values[i]));
            }
        }

        void subtract(BigDecimal[] values) {
            for (int i = 0; i < amount.length; i++) {
                amount[i] = nz(amount[i]).subtract(nz(values[i]));
            }
        }

        boolean isZero() {
            for (BigDecimal value : amount) {
                if (nz(value).signum() != 0) {
                    return false;
                }
            }
            // elementQty also counts, so a line with zero amounts is still posted when its entry's
            // quantity changed, and its detail or element row gets that quantity.
            return elementQty.signum() == 0;
        }
    }
}
