/*
 * Checks, for each cost account, whether the difference amounts posted on outbound and closing
 * lines of completed difference bills match a proportional spread of opening plus inbound
 * difference across quantity, and reports the bill entries that don't. collectExceptionObj drives
 * the work: it builds per-dimension data sets from cost records, difference bills and balance
 * rows, joins them on the allocation dimension fields, and drops dimension keys whose outbound
 * entries sit in whole-group links. All the query helpers share getCommonFilter, which limits
 * balance rows to the current period and other rows to a booking-date window. The allocation
 * dimension string must be built first, since every query, grouping and join key derives from it.
 */
package kd.fi.cal.business.datacheck.item;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.funtion.DealAlgoNoUpdateCalFields;
import kd.fi.cal.business.datacheck.funtion.DiffActCostIsAllGroupFunction;
import kd.fi.cal.business.datacheck.helper.DiffAllocationCheckHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 按差异分摊维度，用分摊比例=(期初差异+本期入库差异)/(期初数量+本期入库数量)，
 * 校验差异单的出库差异和结存差异是否与按分摊比例计算的结果一致<br>
 * <p>
 * 差额超出容差，表示在本期有差异金额的分摊没有平完
 */
public class DiffActCostIsConsistentCheck implements IDataCheck {
    private static Log logger = LogFactory.getLog(kd.fi.cal.business.datacheck.item.DiffActCostIsConsistentCheck.class);

    /**
     * Each cost account is handled on its own, and an account is skipped when its org is filtered
     * out, has no allocation dimensions set, or has no currency precision. Findings from all
     * accounts collect into one list.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        // With no cost accounts supplied, every account the helper deems valid is checked.
        if (param.getCostAccount() == null || param.getCostAccount().isEmpty()) {
            param.setCostAccount(DiffAllocationCheckHelper.getAllValidCostAccount());
        }

        List<ExceptionObj> result = new ArrayList<>();

        //差异平账金额容差
        BigDecimal range = CalDbParamServiceHelper.getBigDecimal("alloc_diff_range");

        for (Long costAccount : param.getCostAccount()) {
            DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg", new QFilter[]{new QFilter("id", QCP.equals, costAccount)});
            long calOrg = account.getLong("calorg");
            // A null or empty org list means no org filtering; otherwise only accounts whose
            // calorg is in the list are checked.
            if (param.getCalorg() == null || param.getCalorg().size() <= 0 || param.getCalorg().contains(calOrg)) {
                //取出所有差异分摊维度
                if (ParamsHelper.getAppParam(calOrg, "diffalloccols") == null) {
                    logger.info("DiffActCostIsConsistentCheck_核算组织未设置分摊维度==>{}", calOrg);
                    continue;
                }

                // Amount precision comes from the account's policy currency and sets the scale of
                // every rounded amount below; without it the account can't be checked.
                Integer amtPrecision = getCurrencyByCostAccountId(costAccount);
                if (amtPrecision == null) {
                    continue;
                }

                //差异单写回存货单的单据主键取出来，以便查询所属差异关联组
                List<Long> invBillIdList = new ArrayList<>(50000);
                Set<Object> materials = new HashSet<>(1000);
                // substring(1) drops the first character of the joined string, so a parameter
                // value such as ",lot," gives "lot,costaccount,material"; costaccount and material
                // therefore always end the dimension list used for grouping and joins.
                String diffAllocDims = (ParamsHelper.getAppParam(calOrg, "diffalloccols").toString() + "costaccount,material").substring(1);
                //成本记录期间的收发存汇总
                DataSet costRecordDs = getCostRecordDataSet(param, costAccount, diffAllocDims);

                // The inbound branch works on a copy, so the original data set is still available
                // to feed the outbound branch on the next line.
                DataSet currentInQtyDs = costRecordDs.copy().filter("queuetype = '0'").groupBy(diffAllocDims.split(",")).sum("baseqty").finish().select(diffAllocDims + ",baseqty as inQty");
                DataSet currentOutQtyDs = costRecordDs.filter("queuetype = '1'").groupBy(diffAllocDims.split(",")).sum("baseqty").finish().select(diffAllocDims + ",baseqty as outQty");

                //差异单的入库、出库差异明细
                DataSet stdCostDiffDs = getStdCostDiffBillDataSet(param, costAccount, diffAllocDims);

                //差异单出库方分录
                DataSet checkGroupDs = stdCostDiffDs.copy().filter("queuetype ='1'");

                // Maps each dimension key to an outbound difference-bill entry id; a later row
                // with the same key overwrites the earlier one, so only one entry per key is kept
                // and reported.
                Map<String, Long> allocDimsIdMap = new HashMap<>(500);
                //收集维度key与分录id的关系，以及W类型差异单关联的存货单分录
                for (Row row : checkGroupDs.copy()) {
                    StringBuilder key = new StringBuilder();
                    for (String field : diffAllocDims.split(",")) {
                        key.append(row.getString(field)).append("@");
                    }
                    //记录维度和分录id的关系
                    allocDimsIdMap.put(key.substring(0, key.toString().length() - 1), row.getLong("entryid"));

                    // Only "W"-created outbound entries feed the group lookup, by their linked
                    // inventory entry id and material.
                    if ("W".equals(row.getString("createtype"))) {
                        invBillIdList.add(row.getLong("invbillentryid"));
                        materials.add(row.getLong("material"));
                    }
                }

                //整组关联的差异分摊维度，不参与校验
                Set<String> allGroupDims = new HashSet<>(100);
                // When no "W" entries exist in the non-biz-group mode, this returns null and no
                // dimension key is excluded as a whole group.
                DataSet groupDs = getGroupDataSet(invBillIdList, costAccount, materials);
                if (groupDs != null) {
                    //给出库分录关联出关联组id
                    DataSet calcAmtDs = checkGroupDs.leftJoin(groupDs).on("invbillentryid", "costrecordentryid")
                            .select(stdCostDiffDs.getRowMeta().getFieldNames(), new String[]{"groupid"}).finish();
                    //根据差异分摊维度，聚合组合单据
                    calcAmtDs = calcAmtDs.groupBy(diffAllocDims.split(","))
                            .reduceGroup(new DiffActCostIsAllGroupFunction(diffAllocDims, calcAmtDs.getRowMeta(), allGroupDims));
                    //触发计算，收集整组关联的维度
                    calcAmtDs.count("groupid", false);
                }

                // Inbound and outbound difference totals per dimension; adjustamt is already
                // multiplied by signnum in the query, so returns reduce the totals.
                DataSet inAdjustAmtDs = stdCostDiffDs.copy().filter("queuetype = '0'").groupBy(diffAllocDims.split(",")).sum("adjustamt").finish().select(diffAllocDims + ",adjustamt as inDiff");
                DataSet outAdjustAmtDs = stdCostDiffDs.filter("queuetype = '1'").groupBy(diffAllocDims.split(",")).sum("adjustamt").finish().select(diffAllocDims + ",adjustamt as outDiff");

                // Two separate balance queries give opening quantity and opening difference, each
                // grouped by the same dimensions.
                DataSet qtyCalBalDs = getCalBalDataSet(param, costAccount, diffAllocDims, true);
                DataSet diffCalBalDs = getCalBalDataSet(param, costAccount, diffAllocDims, false);

                // Outbound difference is the left side of every join, so only dimension keys with
                // outbound difference-bill entries are checked; the other measures stay null when
                // missing and become zero in getZeroValue.
                JoinDataSet diffJoinDataSet = outAdjustAmtDs.leftJoin(inAdjustAmtDs);
                for (String field : diffAllocDims.split(",")) {
                    diffJoinDataSet.on(field, field);
                }
                DataSet resultDS = diffJoinDataSet.select(outAdjustAmtDs.getRowMeta().getFieldNames(), new String[]{"inDiff"}).finish();

                JoinDataSet inQtyJoinDataSet = resultDS.leftJoin(currentInQtyDs);
                for (String field : diffAllocDims.split(",")) {
                    inQtyJoinDataSet.on(field, field);
                }
                resultDS = inQtyJoinDataSet.select(resultDS.getRowMeta().getFieldNames(), new String[]{"inQty"}).finish();


                JoinDataSet outQtyJoinDataSet = resultDS.leftJoin(currentOutQtyDs);
                for (String field : diffAllocDims.split(",")) {
                    outQtyJoinDataSet.on(field, field);
                }
                resultDS = outQtyJoinDataSet.select(resultDS.getRowMeta().getFieldNames(), new String[]{"outQty"}).finish();
                JoinDataSet qtyCalBalJoinDataSet = resultDS.leftJoin(qtyCalBalDs);
                for (String field : diffAllocDims.split(",")) {
                    qtyCalBalJoinDataSet.on(field, field);
                }
                resultDS = qtyCalBalJoinDataSet.select(resultDS.getRowMeta().getFieldNames(), new String[]{"periodBeginQty"}).finish();

                JoinDataSet diffCalBalJoinDataSet = resultDS.leftJoin(diffCalBalDs);
                for (String field : diffAllocDims.split(",")) {
                    diffCalBalJoinDataSet.on(field, field);
                }
                resultDS = diffCalBalJoinDataSet.select(resultDS.getRowMeta().getFieldNames(), new String[]{"periodBeginDiff"}).finish();

                // Keyed by entry id, these hold signed outbound and closing differences for the
                // error text, while entryIdList drives the follow-up query.
                Set<Long> entryIdList = new HashSet<>(500);
                Map<Long, BigDecimal> outDiffMap = new HashMap<>(16);
                Map<Long, BigDecimal> balanceDiffMap = new HashMap<>(16);

                // allGroupDims must be filled by the count call above before this loop, or
                // whole-group keys would be checked too.
                for (Row row : resultDS) {
                    StringBuilder key = new StringBuilder();
                    for (String field : diffAllocDims.split(",")) {
                        key.append(row.getString(field)).append("@");
                    }
                    String dimsKey = key.substring(0, key.toString().length() - 1);
                    if (allGroupDims.contains(dimsKey)) {
                        continue;
                    }
                    //本期入库差异
                    BigDecimal currentInDiff = getZeroValue(row, "inDiff");
                    //本期出库差异
                    BigDecimal calcDiff = getZeroValue(row, "outDiff");
                    //期初数量
                    BigDecimal beginQtyDiff = getZeroValue(row, "periodBeginQty");
                    //期初差异
                    BigDecimal beginCostDiff = getZeroValue(row, "periodBeginDiff");
                    //本期入库数量
                    BigDecimal currentInQty = getZeroValue(row, "inQty");
                    //本期出库数量
                    BigDecimal currentOutQty = getZeroValue(row, "outQty");
                    //总收入差异=期初差异+本期入库差异
                    BigDecimal totalInComeDiff = beginCostDiff.add(currentInDiff);
                    //总收入数量=期初数量+本期入库数量
                    BigDecimal totalInComeQty = beginQtyDiff.add(currentInQty);
                    // Skipping zero totals avoids dividing by zero quantity, and a zero total
                    // difference has nothing to spread.
                    if (totalInComeDiff.compareTo(BigDecimal.ZERO) == 0 || totalInComeQty.compareTo(BigDecimal.ZERO) == 0) {
                        logger.info("总收入差异或总收入数量为0，维度key==>{}", dimsKey);
                        continue;
                    }
                    // Example: opening difference 20 plus inbound 80 gives 100, and opening
                    // quantity 10 plus inbound 40 gives 50, so the rate is 2. With 30 out, the
                    // expected outbound is 60 and the expected closing is 2*20=40. If bills show
                    // 55 out, the system closing is 45, and both gaps are 5.
                    BigDecimal diffRate = totalInComeDiff.divide(totalInComeQty, 10, BigDecimal.ROUND_HALF_UP);
                    //理论差异出库分摊=分摊比例 * 出库数量
                    BigDecimal resultDiffAmt = diffRate.multiply(currentOutQty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                    //期末理论差异=分摊比例 *（期初数量+本期入库数量-出库数量）
                    BigDecimal balanceDiffAmt = diffRate.multiply(beginQtyDiff.add(currentInQty).subtract(currentOutQty)).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                    //系统期末差异=期初差异+本期入库差异-本期出库差异
                    BigDecimal sysBalanceDiffAmt = totalInComeDiff.subtract(calcDiff).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                    //本期出库差异与理论出库差异的差额
                    BigDecimal diff = calcDiff.subtract(resultDiffAmt).abs();

                    //系统期末差异-本期理论期末差异
                    BigDecimal balDiff = balanceDiffAmt.subtract(sysBalanceDiffAmt).abs();

                    // A key is reported only if the outbound gap or the closing gap exceeds the
                    // configured tolerance; at most one of them may be inside it.
                    if (diff.compareTo(range) <= 0 && balDiff.compareTo(range) <= 0) {
                        continue;
                    }
                    logger.info("DiffActCostIsConsistentCheck_差异分摊维度==>{},维度key==>{},差异单出库差异汇总==>{},计算出来的差异==>{},期初数量==>{},期初收入差异==>{},本期收入数量==>{},本期发出数量==>{},本期收入差异==>{}",
                            diffAllocDims, dimsKey, calcDiff, resultDiffAmt, beginQtyDiff, beginCostDiff, currentInQty, currentOutQty, currentInDiff);

                    //重新定位实际成本不相符的分录
                    Long entryId = allocDimsIdMap.get(dimsKey);
                    if (entryId != null) {
                        entryIdList.add(entryId);
                        outDiffMap.put(entryId, calcDiff.subtract(resultDiffAmt).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
                        balanceDiffMap.put(entryId, sysBalanceDiffAmt.subtract(balanceDiffAmt).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
                    }
                }
                if (!entryIdList.isEmpty()) {
                    // Re-reads the flagged entries with display numbers for the message, using the
                    // same per-material DealAlgoNoUpdateCalFields step as the other queries.
                    QFilter filter = new QFilter("entryentity.id", QCP.in, entryIdList);
                    logger.info("实际成本不一致的差异单分录ID==>{}", entryIdList);
                    DataSet dataSet = QueryServiceHelper.queryDataSet("DiffActCostIsConsistentCheck_errorMsg", "cal_stdcostdiffbill",
                            "id,calorg.number calorg,costaccount.number costaccount,period.number periodnumber,entryentity.id entryid," +
                                    "entryentity.material.number material,entryentity.storageorgunit.number storageorgunit,entryentity.tracknumber.number tracknumber," +
                                    "entryentity.configuredcode.number configuredcode,entryentity.noupdatecalfields noupdatecalfields", new QFilter[]{filter}, null);
                    dataSet = dataSet.groupBy(new String[]{"material"}).reduceGroup(new DealAlgoNoUpdateCalFields(dataSet.getRowMeta()));
                    for (Row row : dataSet) {
                        // One exception per returned row, pointing at the bill id, so a bill with
                        // several flagged entries produces several exceptions.
                        ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_stdcostdiffbill");
                        // Missing track and configured numbers print as "空", and the two gaps come
                        // from the maps by entry id.
                        exceptionObj.setDescription(ResManager.loadKDString(String.format("核算组织：%s，成本账簿：%s，期间：%s，物料：%s，库存组织：%s，跟踪号：%s，配置号：%s，发出差异差额：%s，结存差异差额：%s。", row.getString("calorg"),
                                row.getString("costaccount"), row.getString("periodnumber"), row.getString("material"), row.getString("storageorgunit"),
                                row.getString("tracknumber") == null ? "空" : row.getString("tracknumber"),
                                row.getString("configuredcode") == null ? "空" : row.getString("configuredcode"),
                                outDiffMap.get(row.getLong("entryid")), balanceDiffMap.get(row.getLong("entryid"))), "DiffActCostIsConsistentCheck_1", "fi-cal-business"));
                        result.add(exceptionObj);
                    }
                }
            }

        }
        return result;
    }

    /**
     * Returns opening balance per dimension key as either quantity (periodBeginQty) or difference
     * (periodBeginDiff), depending on isQty.
     */
    private DataSet getCalBalDataSet(DataCheckParam param, Long costAccount, String diffAllocDims, boolean isQty) {
        QFilter filter = getCommonFilter("cal_bal", param, costAccount);
        // The quantity query is limited to one fixed cost sub-element id, while the difference
        // query sums every sub-element.
        if (isQty) {
            filter.and("costsubelement.id", QCP.equals, 773175233367685120L);
        }
        String selectFieldsStr = DiffAllocationCheckHelper.getSelectFieldsStr("cal_bal", diffAllocDims, "", 1);
        DataSet dataSet = QueryServiceHelper.queryDataSet("DiffActCostIsConsistentCheck_getCostRecordDataSet", "cal_bal",
                selectFieldsStr + ",baseqty_bal as baseqty,costdiff_bal as costdiff", new QFilter[]{filter}, null);
        // Both measures are summed first; the branch below then keeps just the one asked for and
        // renames it for the joins in collectExceptionObj.
        dataSet = dataSet.groupBy(diffAllocDims.split(",")).sum("baseqty").sum("costdiff").finish();
        if (isQty) {
            dataSet = dataSet.groupBy(diffAllocDims.split(",")).sum("baseqty").finish()
                    .select(diffAllocDims + ",baseqty as periodBeginQty");
        } else {
            dataSet = dataSet.groupBy(diffAllocDims.split(",")).sum("costdiff").finish()
                    .select(diffAllocDims + ",costdiff as periodBeginDiff");
        }

        return dataSet;
    }

    /**
     * Sums signed cost-record quantity per dimension key and queuetype; queuetype '0' and '1' are
     * later split into inbound and outbound quantity.
     */
    private DataSet getCostRecordDataSet(DataCheckParam param, Long costAccount, String diffAllocDims) {
        QFilter filter = getCommonFilter("cal_costrecord_subentity", param, costAccount);
        // Excludes initial and split-created records and keeps only accounttype "D" entries of
        // bills in status "C".
        filter.and("isinitbill", QCP.equals, false);
        filter.and("issplitcreate", QCP.equals, false);
        filter.and("entry.accounttype", QCP.equals, "D");
        filter.and("billstatus", QCP.equals, "C");

        String selectFieldsStr = DiffAllocationCheckHelper.getSelectFieldsStr("cal_costrecord_subentity", diffAllocDims, "", 1);
        DataSet dataSet = QueryServiceHelper.queryDataSet("DiffActCostIsConsistentCheck_getCostRecordDataSet", "cal_costrecord_subentity",
                selectFieldsStr + ",entry.noupdatecalfields noupdatecalfields," + "entry.queuetype as queuetype," + "entry.baseqty * entry.signnum  as baseqty", new QFilter[]{filter}, null);
        // Rows pass through DealAlgoNoUpdateCalFields per material before the final grouping, the
        // same step the difference-bill query uses.
        dataSet = dataSet.groupBy(new String[]{"material"}).reduceGroup(new DealAlgoNoUpdateCalFields(dataSet.getRowMeta()));
        dataSet = dataSet.groupBy((diffAllocDims + ",queuetype").split(",")).sum("baseqty").finish();

        return dataSet;
    }

    /**
     * 成本账簿的入库、出库差异单分录
     *
     * @param param        参数
     * @param costAccount  成本账簿
     * @param diffAllocDim 分摊维度
     * @return 差异单分录数据集
     */
    private DataSet getStdCostDiffBillDataSet(DataCheckParam param, Long costAccount, String diffAllocDim) {
        // Only difference bills in status "C" that have isupdatecost set are counted.
        QFilter filter = getCommonFilter("cal_stdcostdiffbill", param, costAccount);
        filter.and("billstatus", QCP.equals, "C");
        filter.and("isupdatecost", QCP.equals, true);

        String selectFieldsStr = DiffAllocationCheckHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDim, "", 1);
        DataSet dataSet = QueryServiceHelper.queryDataSet("DiffActCostIsConsistentCheck_getStdCostDiffBillDataSet", "cal_stdcostdiffbill",
                selectFieldsStr + ",createtype,biztype,entryentity.noupdatecalfields noupdatecalfields,entryentity.invbillentryid invbillentryid," +
                        "entryentity.queuetype queuetype,entryentity.id entryid," +
                        "entryentity.adjustamt*entryentity.signnum adjustamt", new QFilter[]{filter}, null);
        // The result keeps entry-level rows, with entryid, queuetype, createtype and
        // invbillentryid, because the caller needs them for key mapping and group lookup.
        dataSet = dataSet.groupBy(new String[]{"material"}).reduceGroup(new DealAlgoNoUpdateCalFields(dataSet.getRowMeta()));
        return dataSet;
    }

    /**
     * 日期段区间筛选条件
     *
     * @param entityNum 实体
     * @param param     日期段
     * @return QFilter 筛选条件
     */
    private QFilter getCommonFilter(String entityNum, DataCheckParam param, Long costAccount) {

        // Balance rows get a period window; all other entities get a booking-date window.
        QFilter filter = DiffAllocationCheckHelper.getCommonFilter(entityNum, param, costAccount);

        if ("cal_bal".equals(entityNum)) {
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccount);
            if (currentPeriod != null) {
                // Periods are encoded as year*100+number, so year Y period 3 becomes Y*100+3 and
                // compares in order across years. Rows valid before the current period and still
                // open in it give the opening balance.
                int period = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
                filter.and("period", QCP.less_than, period);
                filter.and("endperiod", QCP.large_equals, period);
            } else {
                // No current period: an id of -1 matches nothing, so opening quantity and
                // difference end up zero.
                filter.and("id", QCP.equals, -1);
            }
        } else {
            // Explicit start and end dates win; otherwise the current period's dates are used, and
            // with neither no date condition is added.
            if (param.getStartDate() != null && param.getEndDate() != null) {
                filter.and("bookdate", QCP.large_equals, param.getStartDate());
                filter.and("bookdate", QCP.less_equals, param.getEndDate());
            } else {
                DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount);
                if (period != null) {
                    filter.and("bookdate", QCP.large_equals, period.getDate("begindate"));
                    filter.and("bookdate", QCP.less_equals, period.getDate("enddate"));
                }
            }
        }
        return filter;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> param) {
        return null;
    }

    /**
     * 根据成本账簿id查询币别金额精度
     *
     * @param costAccountId 成本账簿id
     * @return 币别金额精度
     */
    public Integer getCurrencyByCostAccountId(long costAccountId) {
        // Reads the amount precision through the account's calpolicy currency; null when the
        // account is not found, and the caller then skips it.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency.amtprecision as amtprecision", new QFilter[]{new QFilter("id", QCP.equals, costAccountId)});
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getInt("amtprecision");
    }

    /**
     * Returns links from inventory entries to group records of type '1', with a groupid column,
     * for the left join on invbillentryid in collectExceptionObj.
     */
    private DataSet getGroupDataSet(List<Long> invBillIdList, Long costAccount, Set<Object> materials) {
        // In biz-group mode, group records come from BizGroupRecordBuilder keyed by the cost
        // account and the collected materials, not by entry id.
        if (AcctGroupModelHelper.isBizGroupModel()) {
            Map<Long, Set<Object>> paramMap = new HashMap<>(16);
            paramMap.put(costAccount, materials);
            BizGroupRecordBuilder groupHelper = new BizGroupRecordBuilder();
            DataSet ds = groupHelper.getAllGroupRecordDataSetByCostAccount(paramMap);
            return ds.filter("type == '1'");
        } else {
            DataSet result = null;
            // Entry ids are queried in chunks of 450000 and the results are unioned; an empty list
            // gives no chunks, so null is returned.
            for (List<Long> recordIds : Lists.partition(invBillIdList, 450000)) {
                QFilter grpFilter = new QFilter("entryentity.costrecordentryid", QCP.in, recordIds);
                grpFilter.and("entryentity.type", QCP.equals, "1");
                DataSet dataSet = QueryServiceHelper.queryDataSet("DiffActCostIsConsistentCheck_getGroupDataSet", "cal_account_grouprecord", "entryentity.costrecordentryid costrecordentryid,id groupid", new QFilter[]{grpFilter}, null);
                if (result == null) {
                    result = dataSet;
                } else {
                    result = result.union(dataSet);
                }
            }
            return result;
        }
    }

    /**
     * Turns null, as from a left join with no match, into zero so the arithmetic below never sees
     * null.
     */
    private BigDecimal getZeroValue(Row row, String field) {
        BigDecimal bigDecimal = row.getBigDecimal(field);
        if (bigDecimal == null) {
            return BigDecimal.ZERO;
        }
        return bigDecimal;
    }
}
