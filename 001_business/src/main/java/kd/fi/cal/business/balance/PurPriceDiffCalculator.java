/*
 * Keeps the purchase price difference balances (t_cal_purpricediff) and their per-cost-element
 * details (t_cal_purdiff_detail) in step with cost adjustment bill entries, either adding an
 * adjustment's amounts or taking them back out on deletion. The constructor reads the balance
 * model's dimension fields and the enabled update rule, and builds the select lists that every
 * later query reuses. getCostAdjusts loads the adjustment rows, getBalanceJoinData left-joins them
 * to existing balances, and updateBalance turns the joined rows into inserts, additive updates and
 * end-period changes. Both public methods return at once when CalBalanceModelHelper.isNewBalance()
 * is true.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.balance.BalanceServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

public class PurPriceDiffCalculator {

    private static final Log logger = LogFactory.getLog(PurPriceDiffCalculator.class);

    /**
     * 更新余额表sql
     */
    private String updateSql = "update t_cal_purpricediff set fperiodincostdiff = fperiodincostdiff + ?, fperiodissuecostdiff = fperiodissuecostdiff + ?, fperiodbegincostdiff = fperiodbegincostdiff + ?, fperiodendcostdiff = fperiodendcostdiff + ? where fid = ?";

    /**
     * Like updateSql, adds deltas rather than setting values; parameters run in, issue, begin,
     * end, then the row id, which is the layout of every Object[] queued for either statement.
     */
    private String detailUpdateSql = "update t_cal_purdiff_detail set fperiodincostdiff = fperiodincostdiff + ?, fperiodissuecostdiff = fperiodissuecostdiff + ?, fperiodbegincostdiff = fperiodbegincostdiff + ?, fperiodendcostdiff = fperiodendcostdiff + ? where fid = ?";

    /**
     * 更新余额表结束期间sql
     */
    private String endPeriodUpdateSql = "update t_cal_purpricediff set fendperiod = ? where fid = ?";

    /**
     * 默认结束期间值
     */
    private int defaultEndPeriod = 999999;

    /**
     * Separator for the composite map keys in updateBalance: one value per dimension field, then
     * optionally costelement and costsubelement, each followed by "_".
     */
    private String keysplit = "_";

    /**
     * The enabled update rule from cal_costadjust_subentity to cal_purpricediffmodel; stays null
     * when the query throws, and then the built-in alias list is used.
     */
    private DynamicObject costAdjustBalRule;

    /**
     * Main key fields of cal_purpricediffmodel; init merges them into dimFieldSet, and nothing
     * else reads them.
     */
    private Set<String> mainFieldSet = new HashSet<>();

    /**
     * Dimension plus main fields of the model, or a fixed fallback list when the model yields
     * none; used to group, join and key every row. Iteration order must stay the same between
     * loops, so the set must not change after init.
     */
    private Set<String> dimFieldSet = new HashSet<>(16);

    /**
     * Adjustment-bill select list in the form "source as target", one item per dimension, so the
     * query columns carry balance field names.
     */
    private StringBuilder costAdjustAliasSelectsFields = new StringBuilder(16);

    /**
     * Each dimension field followed by a comma, so it can sit directly in front of further column
     * names in a select string.
     */
    private StringBuilder dimFields = new StringBuilder();

    /**
     * Cost element columns that set a detail balance apart from its parent balance; split on
     * commas wherever a column list is needed.
     */
    private String costElementFields = "costelement,costsubelement";

    public PurPriceDiffCalculator() {
        init();
    }

    /**
     * Order matters: the rule's alias fields and the dimension set must both be ready before the
     * dimFields string and the default alias fallback are built.
     */
    private void init() {
        // Picks the balance update rule from the cost adjustment sub-entity to the purchase price
        // difference model, limited to custstatus "1".
        QFilter q = new QFilter("sourceentitynumber", "=", "cal_costadjust_subentity");
        q.and("balancetablenumber", "=", "cal_purpricediffmodel");
        q.and("custstatus", "=", "1");
        try {
            costAdjustBalRule = QueryServiceHelper.queryOne("bal_balanceupdaterule", "id,number", new QFilter[]{q});
        } catch (Exception e) {
            // A failed lookup is only logged; init carries on and the default alias list is used
            // later.
            String errMsg = String
                .format(ResManager.loadKDString("获取核算余额表更新规则失败：%1$s", "PurPriceDiffCalculator_0", "fi-cal-business", new Object[0]),
                    e.getMessage());
            logger.info(errMsg);
        }
        // Asks the balance service for the model's MAIN and DIM fields in one call; either set may
        // be absent from the returned map, hence the null checks.
        Set<BizDataType> bizDataTypeSet = new HashSet<>();
        bizDataTypeSet.add(BizDataType.MAIN);
        bizDataTypeSet.add(BizDataType.DIM);
        Map<BizDataType, Set<String>> fieldMap =
            BalanceServiceHelper.loadBizData("cal_purpricediffmodel", bizDataTypeSet);
        // 获得模型主键字段
        if (fieldMap.get(BizDataType.MAIN) != null) {
            mainFieldSet.addAll(fieldMap.get(BizDataType.MAIN));
        }
        // 获得模型维度字段
        if (fieldMap.get(BizDataType.DIM) != null) {
            dimFieldSet.addAll(fieldMap.get(BizDataType.DIM));
        }
        // Main fields are treated as dimensions too, so grouping and join keys always include the
        // balance's primary key fields.
        dimFieldSet.addAll(mainFieldSet);
        // Only the rule's field map fills the alias list; with no rule it stays empty and the
        // fallback below is used.
        if (costAdjustBalRule != null) {
            initBalanceFields(costAdjustBalRule, "cal_costadjustbill", costAdjustAliasSelectsFields);
        }

        // Fallback when the model reports no fields. The default alias list below has no seqnum
        // column, so it lines up only with the rule-based alias list.
        if (dimFieldSet.isEmpty()) {
            dimFieldSet.add("costaccount");
            dimFieldSet.add("storageorgunit");
            dimFieldSet.add("ownertype");
            dimFieldSet.add("owner");
            dimFieldSet.add("seqnum");
            dimFieldSet.add("material");
            dimFieldSet.add("mversion");
            dimFieldSet.add("assist");
            dimFieldSet.add("lot");
            dimFieldSet.add("warehouse");
            dimFieldSet.add("location");
            dimFieldSet.add("invtype");
            dimFieldSet.add("invstatus");
            dimFieldSet.add("project");
            dimFieldSet.add("createtype");
            dimFieldSet.add("configuredcode");
            dimFieldSet.add("tracknumber");
        }

        // Every field, including the last, gets a trailing comma; callers rely on this to append
        // more columns directly.
        for (String dimField : dimFieldSet) {
            dimFields.append(dimField).append(',');
        }

        // The default list starts with createtype and mostly reads entry-level fields through the
        // entryentity prefix; otherwise only the trailing comma left by initBalanceFields is
        // removed.
        if (costAdjustAliasSelectsFields.length() == 0) {
            costAdjustAliasSelectsFields.append(
                "createtype,costaccount as costaccount,entryentity.storageorgunit as storageorgunit,entryentity.ownertype as ownertype,entryentity.owner as owner,entryentity.material as "
                    + "material,entryentity.assist as assist,entryentity.lot as lot,entryentity.warehouse as warehouse,entryentity.location as "
                    + "location,entryentity.invtype as invtype,entryentity.invstatus as invstatus,entryentity.project as project,entryentity.mversion as "
                    + "mversion,entryentity.configuredcode as configuredcode,entryentity.tracknumber as tracknumber");
        } else {
            // 删除末尾的逗号
            costAdjustAliasSelectsFields.deleteCharAt(costAdjustAliasSelectsFields.length() - 1);
        }
    }

    /**
     * Appends "source as target," for every field-map item of convert type "0" that has a source
     * field; other convert types add nothing.
     */
    private void initBalanceFields(DynamicObject balRule, String entityName, StringBuilder aliasFields) {
        BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
        MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        String balUpdateRuleId = balRule.getString("id");
        BalanceUpdateRuleMetadata ruleMetadata = reader.loadMeta(balUpdateRuleId, false);
        BalanceFieldMapPolicy fieldMapPolicy = ruleMetadata.getRuleElement().getFieldMapPolicy();
        for (BalanceFieldMapItem fieldMapItem : fieldMapPolicy.getBalanceFieldMapItems()) {
            String convertType = fieldMapItem.getConvertType();
            String targetField = fieldMapItem.getTargetField();
            if ("0".equals(convertType)) {
                String sourceField = fieldMapItem.getSourceField();
                if (sourceField != null) {
                    // 分录字段加上分录名前缀
                    if (bizEntityType.findProperty(sourceField).getParent() instanceof EntryType) {
                        // A source field that belongs to an entry needs the entry name in front,
                        // so a field on entryentity becomes "entryentity.<field>" in the query.
                        sourceField = bizEntityType.findProperty(sourceField).getParent().getName() + "." + sourceField;
                    }
                    aliasFields.append(sourceField).append(" as ").append(targetField).append(',');
                }
            }
        }
    }

    /**
     * Posts adjustment entries to the balances. The detail-level and balance-level joined sets are
     * both built first, because updateBalance reads the balance-level set first to find or create
     * each dimension's current-period balance id, which the detail rows then reuse.
     */
    public void updatePurPriceDiff4CostAdjust(Object[] entryIds) {
        if (CalBalanceModelHelper.isNewBalance())
            return;
        // Each DataSet is opened in try-with-resources and closed in reverse order once
        // updateBalance returns.
        try (DataSet detailAdjustSet = getCostAdjusts(entryIds, true)) {
            try (DataSet detailDataSet = getBalanceJoinData(detailAdjustSet, true)) {

                try (DataSet adjustSet = getCostAdjusts(entryIds, false)) {
                    try (DataSet dataSet = getBalanceJoinData(adjustSet, false)) {
                        updateBalance(detailDataSet, dataSet);
                    }
                }
            }
        }
    }

    /**
     * Reverses adjustment entries by adding their negated amounts through the detail-level join
     * only; it creates no balance or detail rows and changes no end periods.
     */
    public void updatePurPriceDiff4CostAdjustDel(Object[] entryIds) {
        if (CalBalanceModelHelper.isNewBalance())
            return;
        try (DataSet adjustSet = getCostAdjusts(entryIds, true)) {
            try (DataSet dataSet = getBalanceJoinData(adjustSet, true)) {
                updateBalance(dataSet, true);
            }
        }
    }

    /**
     * Two passes: the first makes sure every dimension combination has a balance for the
     * adjustment period and records its id; the second goes through detail rows ordered by balance
     * period and, per cost element key, queues detail inserts, detail and balance deltas, and
     * end-period changes. Everything is written at the end, balance deltas merged per balance id.
     */
    private void updateBalance(DataSet detailDataSet, DataSet dataSet) {
        // 需要更新的余额明细数据
        List<Object[]> detailUpateList = new ArrayList<>(16);
        // 需要更新的余额表数据
        List<Object[]> updateList = new ArrayList<>(16);
        // 需要插入的余额表数据
        List<DynamicObject> insertList = new ArrayList<>(16);
        // 需要插入的余额明细数据
        List<DynamicObject> detailInsertList = new ArrayList<>(16);
        // 需要更新的结束期间
        List<Object[]> endPeriodUpdateObjList = new ArrayList<>(16);

        // 当期之前无数据时存储，key值：维度字段+成本要素字段

        Map<String, DynamicObject> detailInsertObjMap = new HashMap<>(16);

        // Per cost element key: true once an earlier- or same-period detail was seen, false once a
        // detail was created from a later-period row, absent otherwise.
        Map<String, Boolean> hasBeforeCurrencData = new HashMap<>(16);

        // Balance deltas keyed by detail id; a later row for the same key replaces the entry an
        // earlier row put in, so each key adds to the balance only once.
        Map<Long, Object[]> updateBalanceMap = new HashMap<>(16);

        // Cost element key to the detail id whose entry in updateBalanceMap currently holds that
        // key's balance delta.
        Map<String, Long> beforeDetailMap = new HashMap<>(16);

        // Pending {cost period, earlier balance id} per key: the earlier balance's end period is
        // set to the adjustment period unless a same-period detail turns up.
        Map<String, Object[]> beforePeriodUpdateObjMap = new HashMap<>(16);

        logger.info("PurPriceDiffCalculator-开始循环链表结果：" + System.currentTimeMillis());
        // 循环链表
        int count = 0;
        // 维度字段组合，余额对应的id
        Map<String, Long> balMap = new HashMap<>(16);
        // Balance-level rows come from a left join on dimensions plus period, so a missing
        // balanceid means there is no balance yet for this dimension combination in the adjustment
        // period.
        for (Row row : dataSet) {
            Long balanceid = row.getLong("balanceid");
            StringBuilder dimKey = new StringBuilder();
            for (String field : dimFieldSet) {
                dimKey.append(row.get(field)).append(this.keysplit);
            }
            // Checks for 0 as well as null, so a zero id is also treated as having no balance.
            if (balanceid == null || balanceid == 0) {
                long costperiodid = row.getLong("costperiodid");
                long calsystemid = row.getLong("calsystem");
                long calorgid = row.getLong("calorg");
                long calpolicyid = row.getLong("calpolicy");
                int costyear = row.getInteger("costyear");
                int costmonth = row.getInteger("costmonth");
                // Period number is year * 100 + month, so month 7 of year Y becomes Y07 and sorts
                // after month 6 of that year and before any month of year Y+1.
                Integer costperiod = costyear * 100 + costmonth;
                // 未关联到余额时新建余额
                DynamicObject balanceInfo = BusinessDataServiceHelper.newDynamicObject("cal_purpricediff");
                // The id is generated up front so detail rows in the second pass can point to it
                // before anything else is saved.
                long balId = DBServiceHelper.genLongIds("t_cal_purpricediff", 1)[0];
                balanceInfo.set("id", balId);
                balanceInfo.set("accsys", calsystemid);
                balanceInfo.set("calorg", calorgid);
                balanceInfo.set("calpolicy", calpolicyid);
                balanceInfo.set("periodid", costperiodid);
                balanceInfo.set("period", costperiod);
                // New balances start with the open end period; endPeriodUpdateSql lowers it when a
                // later balance for the same key is found.
                balanceInfo.set("endperiod", this.defaultEndPeriod);
                balanceInfo.set("year", costyear);
                balanceInfo.set("month", costmonth);
                for (String field : dimFieldSet) {
                    balanceInfo.set(field, row.get(field));
                }
                // Both branches record the id, so the second pass finds a balance for every
                // dimension combination that appears in the balance-level set.
                balMap.put(dimKey.toString(), balId);
                insertList.add(balanceInfo);
            } else {
                balMap.put(dimKey.toString(), balanceid);
            }
        }
        // Saved before the detail pass so the new balance rows exist when details and delta
        // updates reference them.
        if (insertList.size() > 0) {
            SaveServiceHelper.save(insertList.toArray(new DynamicObject[0]));
        }

        // Detail rows arrive ordered by balanceperiod, so for each key all earlier-period rows
        // come before the same-period row, which comes before later-period rows; the branches
        // below depend on that order.
        for (Row row : detailDataSet) {
            Long detailid = row.getLong("detailid");
            Long balanceid = row.getLong("balanceid");
            StringBuilder dimKey = new StringBuilder();
            for (String field : dimFieldSet) {
                dimKey.append(row.get(field)).append(this.keysplit);
            }
            // Same dimension order as the first pass, so the key matches the one stored in balMap
            // for this combination.
            long balId = balMap.get(dimKey.toString());
            // Extends the dimension key with costelement and costsubelement, so each key stands
            // for one detail balance line.
            StringBuilder keySb = new StringBuilder(dimKey);
            for (String field : costElementFields.split(",")) {
                keySb.append(row.get(field)).append(this.keysplit);
            }
            String key = keySb.toString();
            BigDecimal inCostDiff = row.getBigDecimal("incostdiff");
            inCostDiff = inCostDiff == null ? BigDecimal.ZERO : inCostDiff;
            BigDecimal issueCostDiff = row.getBigDecimal("issuecostdiff");
            issueCostDiff = issueCostDiff == null ? BigDecimal.ZERO : issueCostDiff;
            // 收发差异
            BigDecimal costDiff = inCostDiff.subtract(issueCostDiff);
            // 期初金额需要查询余额表获得
            BigDecimal periodBeginCostDiff = row.getBigDecimal("periodendcostdiff");
            periodBeginCostDiff = periodBeginCostDiff == null ? BigDecimal.ZERO : periodBeginCostDiff;
            // Worked example: in 30, issue 10 gives costDiff 20; with an earlier end of 50, begin
            // is 50 and end is 70.
            BigDecimal periodEndCostDiff = periodBeginCostDiff.add(costDiff);
            int costyear = row.getInteger("costyear");
            int costmonth = row.getInteger("costmonth");
            Integer costperiod = costyear * 100 + costmonth;
            // A null detailid means no detail of any period has these dimensions and cost
            // elements, so balanceperiodend is null, begin is 0, and the detail is created in the
            // current-period balance found in the first pass.
            if (detailid == null) {
                // 表示余额明细不存在，那么就需要新增余额明细
                updateList.add(new Object[] {inCostDiff, issueCostDiff, periodBeginCostDiff, periodEndCostDiff, balId});

                // This new detail is added to the insert list at once, with no end-period change,
                // since there is no other period to link to.
                DynamicObject detailBalInfo = BusinessDataServiceHelper.newDynamicObject("cal_purpricediff_detail");
                detailBalInfo.set("balid", balId);
                detailBalInfo.set("periodbegincostdiff", periodBeginCostDiff);
                detailBalInfo.set("periodincostdiff", inCostDiff);
                detailBalInfo.set("periodissuecostdiff", issueCostDiff);
                detailBalInfo.set("periodendcostdiff", periodEndCostDiff);
                for (String field : costElementFields.split(",")) {
                    detailBalInfo.set(field, row.get(field));
                }
                detailInsertList.add(detailBalInfo);
                continue;
            }

            Integer balanceperiod = row.getInteger("balanceperiod");
            // An earlier-period detail: a current-period detail is prepared whose opening amount
            // is that period's closing amount.
            if (balanceperiod < costperiod) {
                // The latest earlier period wins: a later earlier-period row only overwrites begin
                // and end on the pending insert, and takes over the balance delta from the row
                // before it.
                DynamicObject detailBalanceInfo = detailInsertObjMap.get(key);
                if (detailBalanceInfo == null) {
                    // Keyed by the earlier detail id but pointing at balId, the current-period
                    // balance, so the balance receives in, issue, begin and end for this key.
                    updateBalanceMap.put(detailid,
                        new Object[] {inCostDiff, issueCostDiff, periodBeginCostDiff, periodEndCostDiff, balId});
                    beforeDetailMap.put(key, detailid);
                    detailBalanceInfo = BusinessDataServiceHelper.newDynamicObject("cal_purpricediff_detail");
                    detailBalanceInfo.set("balid", balId);
                    detailBalanceInfo.set("periodbegincostdiff", periodBeginCostDiff);
                    detailBalanceInfo.set("periodincostdiff", inCostDiff);
                    detailBalanceInfo.set("periodissuecostdiff", issueCostDiff);
                    detailBalanceInfo.set("periodendcostdiff", periodEndCostDiff);
                    for (String field : costElementFields.split(",")) {
                        detailBalanceInfo.set(field, row.get(field));
                    }
                    detailInsertObjMap.put(key, detailBalanceInfo);
                } else {
                    // In and issue on the pending insert stay as first set; only begin and end
                    // move to the newer earlier period's closing amount.
                    detailBalanceInfo.set("periodbegincostdiff", periodBeginCostDiff);
                    detailBalanceInfo.set("periodendcostdiff", periodEndCostDiff);
                    Long id = beforeDetailMap.get(key);
                    if (id != null) {
                        updateBalanceMap.remove(id);
                    }
                    updateBalanceMap.put(detailid,
                        new Object[] {inCostDiff, issueCostDiff, periodBeginCostDiff, periodEndCostDiff, balId});
                    beforeDetailMap.put(key, detailid);
                }
                // Holds the earlier balance id so its end period can become the adjustment period
                // once the new current-period detail exists.
                beforePeriodUpdateObjMap.put(key, new Object[] {costperiod, balanceid});
                // Marks that this key already has data, so a later-period row will not create a
                // second detail.
                hasBeforeCurrencData.put(key, true);
            } else if (costperiod.equals(balanceperiod)) {
                // A current-period detail already exists, so any pending insert and pending
                // end-period change for this key are dropped.
                detailInsertObjMap.remove(key);
                beforePeriodUpdateObjMap.remove(key);
                // The existing detail gets in, issue and costDiff on its end amount, with begin
                // unchanged; e.g. in 30, issue 10 adds 20 to the end.
                detailUpateList.add(new Object[] {inCostDiff, issueCostDiff, BigDecimal.ZERO, costDiff, detailid});
                Long id = beforeDetailMap.get(key);
                if (id != null) {
                    updateBalanceMap.remove(id);
                }
                // Replaces any delta queued by an earlier-period row, so the balance gets in,
                // issue and end but no begin change from this key.
                updateBalanceMap.put(detailid,
                    new Object[] {inCostDiff, issueCostDiff, BigDecimal.ZERO, costDiff, balId});
                hasBeforeCurrencData.put(key, true);
            } else {
                // A later-period detail: the current period falls between the earlier period and
                // this one.
                DynamicObject insertObj = detailInsertObjMap.get(key);
                if (insertObj != null) {
                    // The pending detail is inserted now, and the current balance's end period
                    // becomes this later period, the first one after it that has data.
                    endPeriodUpdateObjList.add(new Object[] {balanceperiod, balId});
                    detailInsertObjMap.remove(key);
                    detailInsertList.add(insertObj);
                } else {
                    // Only when no earlier- or same-period detail exists is a zero-opening current
                    // detail created; false then stops later rows for this key from creating
                    // another.
                    Boolean hasData = hasBeforeCurrencData.get(key);
                    if (hasData == null) {
                        DynamicObject detailBalanceInfo =
                            BusinessDataServiceHelper.newDynamicObject("cal_purpricediff_detail");
                        detailBalanceInfo.set("balid", balId);
                        detailBalanceInfo.set("periodbegincostdiff", BigDecimal.ZERO);
                        detailBalanceInfo.set("periodincostdiff", inCostDiff);
                        detailBalanceInfo.set("periodissuecostdiff", issueCostDiff);
                        detailBalanceInfo.set("periodendcostdiff", costDiff);
                        for (String field : costElementFields.split(",")) {
                            detailBalanceInfo.set(field, row.get(field));
                        }
                        detailInsertList.add(detailBalanceInfo);
                        updateBalanceMap.put(detailid,
                            new Object[] {inCostDiff, issueCostDiff, BigDecimal.ZERO, costDiff, balId});
                        hasBeforeCurrencData.put(key, false);
                        // The new current-period balance ends where the first later balance for
                        // this key starts.
                        endPeriodUpdateObjList.add(new Object[] {balanceperiod, balId});
                    }
                }
                // The earlier balance's end period is moved to the adjustment period, as the
                // current period now sits between it and this later one.
                Object[] beforePeriodUpdateObj = beforePeriodUpdateObjMap.get(key);
                if (beforePeriodUpdateObj != null) {
                    beforePeriodUpdateObjMap.remove(key);
                    endPeriodUpdateObjList.add(beforePeriodUpdateObj);
                }

                // Every later-period detail carries the difference forward: begin and end both
                // grow by costDiff, in and issue stay the same.
                detailUpateList.add(new Object[] {BigDecimal.ZERO, BigDecimal.ZERO, costDiff, costDiff, detailid});
                // The same carry-forward goes to the later detail's parent balance, through
                // balanceid rather than the current-period balId.
                updateList.add(new Object[] {BigDecimal.ZERO, BigDecimal.ZERO, costDiff, costDiff, balanceid});
            }
            count++;
        }

        // 需要插入的数据
        detailInsertList.addAll(detailInsertObjMap.values());
        // 修改结束期间
        endPeriodUpdateObjList.addAll(beforePeriodUpdateObjMap.values());
        // 更新余额表数据
        updateList.addAll(updateBalanceMap.values());

        // 按余额id合并数据
        Map<Object, Object[]> mainBalMap = new HashMap<>();
        // Merges deltas that share a balance id (index 4) by adding amounts 0-3 into the first
        // array seen; e.g. {30,10,0,20} and {0,0,20,20} for one balance become {30,10,20,40}.
        for (Object[] update : updateList) {
            Object balid = update[4];
            Object[] existing = mainBalMap.get(balid);
            if (existing != null) {
                addAmount(update, existing, new int[] {0, 1, 2, 3});
            } else {
                mainBalMap.put(balid, update);
            }
        }
        // From here on the list holds one merged delta per balance id.
        updateList.clear();
        updateList.addAll(mainBalMap.values());

        logger.info("BalanceCalculatorNew-循环结束：" + System.currentTimeMillis() + "供循环" + count + "次");

        logger.info("BalanceCalculatorNew-开始插入余额：" + System.currentTimeMillis() + "共" + detailInsertList.size() + "条");

        // Details are saved before the batch updates so new detail rows exist before their parent
        // balances are changed.
        if (detailInsertList.size() > 0) {
            SaveServiceHelper.save(detailInsertList.toArray(new DynamicObject[0]));
        }

        logger.info("BalanceCalculatorNew-开始更新余额：" + System.currentTimeMillis() + "共" + detailUpateList.size() + "条");
        if (detailUpateList.size() > 0) {
            // All amount changes are additive, so each batch adds to the stored values rather than
            // overwriting them.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), this.detailUpdateSql, detailUpateList);
        }
        if (updateList.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), this.updateSql, updateList);
        }

        logger.info("BalanceCalculatorNew-开始更新余额结束期间：" + System.currentTimeMillis() + "共" + endPeriodUpdateObjList.size() + "条");

        if (endPeriodUpdateObjList.size() > 0) {
            // Each item is {period, balance id}, matching endPeriodUpdateSql's parameter order.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), this.endPeriodUpdateSql, endPeriodUpdateObjList);
        }
    }

    /**
     * Adds source[i] to target[i] for each given index, changing target in place; both must hold
     * BigDecimal at those indexes.
     */
    private void addAmount(Object[] source, Object[] target, int[] indexs) {
        for (int i : indexs) {
            target[i] = ((BigDecimal)target[i]).add((BigDecimal)source[i]);
        }
    }

    /**
     * Applies one signed delta per detail row; with isNegate the adjustment amounts are
     * subtracted. Rows whose balance period comes before the adjustment period are left alone, and
     * no rows are inserted.
     */
    private void updateBalance(DataSet dataSet, boolean isNegate) {
        logger.info("PurPriceDiffCalculator-costadjustbilldel" + System.currentTimeMillis());
        List<Object[]> updateList = new ArrayList<>();
        List<Object[]> detailUpdateList = new ArrayList<>();
        for (Row row : dataSet) {
            Long balanceid = row.getLong("balanceid");
            Long detailid = row.getLong("detailid");
            // 需要判断是否有关联的余额表数据，未关联到，则不计算
            if (balanceid == null) {
                logger.info("未关联到余额数据");
                continue;
            }
            // Null amounts are not replaced by zero here, unlike in the posting pass.
            BigDecimal inCostDiff = row.getBigDecimal("incostdiff");
            BigDecimal outCostDiff = row.getBigDecimal("issuecostdiff");
            if (isNegate) {
                inCostDiff = inCostDiff.negate();
                outCostDiff = outCostDiff.negate();
            }
            int costyear = row.getInteger("costyear");
            int costmonth = row.getInteger("costmonth");
            Integer costperiod = costyear * 100 + costmonth;
            Integer balanceperiod = row.getInteger("balanceperiod");
            // Same period: in, issue and end change by the difference; e.g. deleting in 30 and
            // issue 10 sends -30, -10, 0, -20.
            if (costperiod.equals(balanceperiod)) {
                updateList.add(new Object[] {inCostDiff, outCostDiff, BigDecimal.ZERO,
                    inCostDiff.subtract(outCostDiff), balanceid});
                detailUpdateList.add(new Object[] {inCostDiff, outCostDiff, BigDecimal.ZERO,
                    inCostDiff.subtract(outCostDiff), detailid});
            } else if (costperiod < balanceperiod) {
                // A later balance period only had the difference carried forward, so only begin
                // and end are reversed.
                updateList.add(new Object[] {BigDecimal.ZERO, BigDecimal.ZERO, inCostDiff.subtract(outCostDiff),
                    inCostDiff.subtract(outCostDiff), balanceid});
                detailUpdateList.add(new Object[] {BigDecimal.ZERO, BigDecimal.ZERO, inCostDiff.subtract(outCostDiff),
                    inCostDiff.subtract(outCostDiff), detailid});
            }
        }
        // 合并数据
        Map<Object, Object[]> mainBalMap = new HashMap<>(16);
        // Merged per balance id in the same way as in the posting pass; detail deltas stay one per
        // row.
        for (Object[] update : updateList) {
            Object balid = update[4];
            Object[] existing = mainBalMap.get(balid);
            if (existing != null) {
                addAmount(update, existing, new int[] {0, 1, 2, 3});
            } else {
                mainBalMap.put(balid, update);
            }
        }
        updateList.clear();
        updateList.addAll(mainBalMap.values());

        if (updateList.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), this.updateSql, updateList);
        }

        if (!detailUpdateList.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), this.detailUpdateSql, detailUpdateList);
        }

    }

    /**
     * Returns adjustment rows of the given entries whose difftype is not "B" and that update cost.
     * With hasDetail each row is one cost element line with incostdiff or issuecostdiff; without
     * it, one row per entry.
     */
    private DataSet getCostAdjusts(Object[] entryIds, boolean hasDetail) {
        logger.info("PurPriceDiffCalculator-开始查询成本调整单：" + System.currentTimeMillis());
        // difftype "B" is filtered out here, so the "difftype <> 'B'" tests in the amount
        // expressions below always hold.
        QFilter adjustQ = new QFilter("entryentity.id", "in", entryIds);
        adjustQ.and("difftype", "<>", "B");
        adjustQ.and("isupdatecost", "=", Boolean.TRUE);
        // Bills with biztype A count as receipts (IN); all others count as issues (OUT). The alias
        // fields map bill columns onto balance dimension names.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
            "id,billno,bizdate,period as periodid,period.periodyear as year,period.periodnumber as month,case when biztype = 'A' then 'IN' else 'OUT' end as calbilltype,billsrctype,difftype,costaccount.calsystem as calsystem,costaccount.calorg as calorg,costaccount.calpolicy as calpolicy,entryentity.id as entryid,"
                + costAdjustAliasSelectsFields, adjustQ.toArray(), null);
        if (hasDetail) {
            DataSet detailDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_detail", "id,entryid,costelement,costsubelement,adjustamt",
                    new QFilter("entryid", "in", entryIds).toArray(), null);
            // The inner join drops entries with no cost element detail rows, so such entries are
            // left out of detail-level results.
            DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("entryid", "entryid")
                .select((String[])ArrayUtils.concatAll(new String[] {"id", "billno", "bizdate", "periodid", "year", "month", "calbilltype",
                    "calsystem", "calorg", "calpolicy", "entryid", "billsrctype", "difftype"}, new String[][] {dimFieldSet.toArray(new String[0])}),
                    new String[] {"id as detailid", "costelement", "costsubelement", "adjustamt"})
                .finish();
            // Moves adjustamt into incostdiff for IN rows or into issuecostdiff for OUT rows,
            // leaving the other at 0.
            joinDataSet = joinDataSet.select(
                "id,billno,bizdate,periodid,year,month,calbilltype,calsystem,calorg,calpolicy,entryid,detailid,difftype," + this.dimFields
                    + costElementFields
                    + ",case when calbilltype = 'IN' and difftype <> 'B' then adjustamt  else 0 end as incostdiff,"
                    + "case when calbilltype = 'OUT' and difftype <> 'B' then adjustamt else 0 end as issuecostdiff");
            // The final select makes the balance createtype dimension take the bill's difftype.
            return joinDataSet.select(getDiffType2CreateType(true));
        }
        // Without details, the createtype dimension likewise takes the bill's difftype.
        return dataSet.select(getDiffType2CreateType(false));
    }

    private String getDiffType2CreateType(boolean hasDetail) {
        // createtype is taken out of the dimension list because it is supplied by "difftype as
        // createtype", so the column appears only once.
        Set<String> dimFieldsNotCreateType = new HashSet<>(this.dimFieldSet);
        dimFieldsNotCreateType.remove("createtype");
        if (hasDetail)
            return "id,billno,bizdate,periodid,year,month,calbilltype,calsystem,calorg,calpolicy,entryid,detailid,difftype as createtype,"
                + String.join(",", dimFieldsNotCreateType) + "," + this.costElementFields + ",incostdiff,issuecostdiff";
        else
            return "id,billno,bizdate,periodid,year,month,calbilltype,calsystem,calorg,calpolicy,entryid,difftype as createtype," + String
                .join(",", dimFieldsNotCreateType);
    }

    /**
     * 查询维度字段为相同的余额表数据
     */
    private DataSet getBalanceJoinData(DataSet dataSet, boolean hasDetailBal) {
        // With hasDetailBal the adjustment rows are joined to detail balances of every period on
        // dimensions and cost elements, ordered by balanceperiod; otherwise they are joined to
        // balances of the same period on dimensions and period only. Unmatched rows keep null
        // balance columns.
        logger.info("getBalanceJoinData" + System.currentTimeMillis());
        // Amounts are summed per period, dimensions and cost elements, so several entries for the
        // same detail line become one row.
        if (hasDetailBal) {
            // 生成分组字段
            dataSet = dataSet.groupBy(
                (String[])ArrayUtils.concatAll(new String[] {"periodid", "calsystem", "calorg", "calpolicy", "year", "month"},
                    new String[][] {dimFieldSet.toArray(new String[0]), costElementFields.split(",")}))
                .sum("incostdiff").sum("issuecostdiff").finish();
            // 需要过滤的余额数据成本账簿
            Set<Long> costAccountIdSet = new HashSet<>(16);
            Set<Long> materialIdSet = new HashSet<>(16);
            // Reading a copy leaves the grouped set unread for the join below.
            DataSet copyDataSet = dataSet.copy();
            for (Row row : copyDataSet) {
                costAccountIdSet.add(row.getLong("costaccount"));
                materialIdSet.add(row.getLong("material"));
            }
            // 查询所有成本账簿下的余额表
            QFilter q = new QFilter("costaccount", "in", costAccountIdSet);
            // Limits candidate balances to the accounts and materials involved, over all periods,
            // so earlier- and later-period balances are returned too.
            q.and("material", "in", materialIdSet);
            DataSet balanceSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_purpricediff",
                    this.dimFields + "id as balanceid,periodid,period,year,month",
                    q.toArray(), null);
            // 收集余额id
            Set<Long> balIdSet = new HashSet<>(16);
            // The balance ids are collected from a copy so balanceSet can still be used for the
            // join.
            DataSet copyBalanceSet = balanceSet.copy();
            for (Row row : copyBalanceSet) {
                balIdSet.add(row.getLong("balanceid"));
            }
            q = new QFilter("balid", "in", balIdSet);
            DataSet detailBalanceSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_purpricediff_detail",
                "id,balid,costelement,costsubelement,periodbegincostdiff,periodincostdiff,periodissuecostdiff,periodendcostdiff", q.toArray(), null);
            // Inner join, so balances without any detail line are left out of the detail-level
            // candidates.
            DataSet balDataSet = balanceSet.join(detailBalanceSet, JoinType.INNER).on("balanceid", "balid").select(
                (String[])ArrayUtils.concatAll(new String[] {"balanceid", "periodid", "period", "year", "month"},
                    new String[][] {dimFieldSet.toArray(new String[0])}), (String[])ArrayUtils.concatAll(
                        new String[] {"id as detailid", "periodbegincostdiff", "periodincostdiff", "periodissuecostdiff", "periodendcostdiff"},
                        new String[][] {costElementFields.split(",")}))
                .finish();
            // 查询维度字段为相同的余额表数据
            JoinDataSet joinDataSet = dataSet.join(balDataSet, JoinType.LEFT);
            // No period condition is added, so one adjustment row can match details of several
            // periods; updateBalance sorts them out by balanceperiod.
            for (String field : dimFieldSet) {
                joinDataSet = joinDataSet.on(field, field);
            }
            for (String field : costElementFields.split(",")) {
                joinDataSet = joinDataSet.on(field, field);
            }
            // Adjustment period fields are renamed cost* and balance fields balance*; the ordering
            // by balanceperiod is what the posting pass depends on.
            dataSet = joinDataSet
                .select(
                    (String[])ArrayUtils.concatAll(
                        new String[] {"periodid as costperiodid", "year as costyear", "month as costmonth", "calsystem", "calorg", "calpolicy",
                            "incostdiff", "issuecostdiff"},
                        new String[][] {dimFieldSet.toArray(new String[0]), costElementFields.split(",")}),
                    new String[] {"balanceid", "year as balanceyear", "month as balancemonth", "periodid as balanceperiodid",
                        "period as balanceperiod", "detailid", "periodbegincostdiff", "periodincostdiff", "periodissuecostdiff",
                        "periodendcostdiff"})
                .finish().orderBy(new String[] {"balanceperiod"});

            return dataSet;
        } else {
            // 生成分组字段
            dataSet = dataSet.groupBy((String[])ArrayUtils.concatAll(new String[] {"periodid", "calsystem", "calorg", "calpolicy", "year", "month"},
                new String[][] {dimFieldSet.toArray(new String[0])})).finish();
            // Ids are read from a copy so the grouped set can still be joined.
            DataSet copyDataSet = dataSet.copy();
            Set<Long> periodIdSet = new HashSet<>(16);
            // 需要过滤的余额数据成本账簿
            Set<Long> costAccountIdSet = new HashSet<>(16);
            Set<Long> materialIdSet = new HashSet<>(16);
            for (Row row : copyDataSet) {
                periodIdSet.add(row.getLong("periodid"));
                costAccountIdSet.add(row.getLong("costaccount"));
                materialIdSet.add(row.getLong("material"));
            }
            // 查询所有成本账簿下的余额表
            QFilter q = new QFilter("period", "<>", 0);
            // Candidates are limited to the adjustment periods, accounts and materials; the period
            // <> 0 condition also leaves out balances whose period value is 0.
            q.and("periodid", "in", periodIdSet);
            q.and("costaccount", "in", costAccountIdSet);
            q.and("material", "in", materialIdSet);
            DataSet balanceSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_purpricediff",
                    this.dimFields + "id as balanceid,periodid,period,year,month",
                    q.toArray(), null);
            // 查询维度字段为相同的余额表数据
            JoinDataSet joinDataSet = dataSet.join(balanceSet, JoinType.LEFT);
            // Joined on dimensions and period, so each row matches at most the balance of its own
            // dimension combination in that period.
            for (String field : dimFieldSet) {
                joinDataSet = joinDataSet.on(field, field);
            }
            joinDataSet = joinDataSet.on("periodid", "periodid");
            // Rows without a match keep a null balanceid, which updateBalance uses to create a new
            // balance.
            dataSet = joinDataSet
                .select(
                    (String[])ArrayUtils
                        .concatAll(
                            new String[] {"periodid as costperiodid", "year as costyear", "month as costmonth", "calsystem", "calorg", "calpolicy"},
                            new String[][] {dimFieldSet.toArray(new String[0])}),
                    new String[] {"balanceid", "year as balanceyear", "month as balancemonth", "periodid as balanceperiodid",
                        "period as balanceperiod"})
                .finish();
            return dataSet;
        }
    }

}
