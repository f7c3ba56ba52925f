/*
 * Compares each balance row's period receipt and issue quantities and actual costs with totals
 * from cal_balance_updaterecord for the same dimensions and period. addSelectedFields gives the
 * balance columns the common names inqty, incost, outqty and outcost for either balance layout.
 * buildBalanceUpdateRecoordSet reads the records and splits each one into receipt or issue columns
 * by inorout. collectExceptionObj groups the records by every dimension field plus period,
 * left-joins them onto the balance rows, and reports any row where one of the four figures
 * differs.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.constant.DataCheckConstant;

import org.apache.commons.lang.StringUtils;

/**
 * Description: 核算余额表与余额更新流水核对，比较收入、发出的数量和成本
 */
public class BalanceUpdateRecordCheck extends BalanceDataCheck  {

    @Override
    protected void addSelectedFields(Set<String> fields) {
        // The new layout stores movements in baseqty_in/out and actualcost_in/out. The older one
        // uses periodin/periodissue columns. Both are aliased to the same four names used below.
        if (isNewBalance) {
            fields.add("baseqty_in as inqty");
            fields.add("actualcost_in as incost");
            fields.add("baseqty_out as outqty");
            fields.add("actualcost_out as outcost");
            return;
        }
        fields.add("periodinqty as inqty");
        fields.add("periodinactualcost as incost");
        fields.add("periodissueqty as outqty");
        fields.add("periodissueactualcost as outcost");
    }


    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        // Dimension fields plus period form the grouping key, the same key the join below matches
        // on.
        Set<String> dimFields = parser.getDimFields();
        List<String> groupByFields = new ArrayList<>();
        groupByFields.addAll(dimFields);
        groupByFields.add("period");
        DataSet recordSet = buildBalanceUpdateRecoordSet(param, dimFields);
        // The sums are renamed with an r prefix so they do not clash with the balance row's inqty,
        // outqty, incost and outcost after the join.
        recordSet = recordSet.groupBy(groupByFields.toArray(new String[groupByFields.size()])).sum("inqty", "rinqty")
                .sum("outqty", "routqty").sum("incost", "rincost").sum("outcost", "routcost").finish();
        // The join is a left join on every dimension field plus period, matching the grouping of
        // the record side.
        JoinDataSet tempDataSet = dataSet.join(recordSet, JoinType.LEFT);
        for (String dimField : dimFields) {
            tempDataSet = tempDataSet.on(dimField, dimField);
        }
        tempDataSet = tempDataSet.on("period", "period");
        // All balance columns are kept, plus the four record sums; a balance row with no matching
        // records gets nulls there.
        DataSet balanceUpdateSet = tempDataSet
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"rinqty", "routqty", "rincost", "routcost"})
                .finish();
        List<ExceptionObj> objList = new ArrayList<>();
        while (balanceUpdateSet.hasNext()) {
            Row row = balanceUpdateSet.next();
            // Nulls become zero, so a balance row with no movements and no records is not
            // reported.
            BigDecimal inqty = row.getBigDecimal("inqty") == null ? BigDecimal.ZERO : row.getBigDecimal("inqty");
            BigDecimal outqty = row.getBigDecimal("outqty") == null ? BigDecimal.ZERO : row.getBigDecimal("outqty");
            BigDecimal incost = row.getBigDecimal("incost") == null ? BigDecimal.ZERO : row.getBigDecimal("incost");
            BigDecimal outcost = row.getBigDecimal("outcost") == null ? BigDecimal.ZERO : row.getBigDecimal("outcost");
            BigDecimal rinqty = row.getBigDecimal("rinqty") == null ? BigDecimal.ZERO : row.getBigDecimal("rinqty");
            BigDecimal routqty = row.getBigDecimal("routqty") == null ? BigDecimal.ZERO : row.getBigDecimal("routqty");
            BigDecimal rincost = row.getBigDecimal("rincost") == null ? BigDecimal.ZERO : row.getBigDecimal("rincost");
            BigDecimal routcost = row.getBigDecimal("routcost") == null ? BigDecimal.ZERO : row.getBigDecimal("routcost");
            // All four pairs must match for the row to pass; compareTo ignores scale, so 5 and
            // 5.00 are equal.
            if (inqty.compareTo(rinqty) == 0 && outqty.compareTo(routqty) == 0 && incost.compareTo(rincost) == 0
                    && outcost.compareTo(routcost) == 0) {
                continue;
            }

            ExceptionObj obj = new ExceptionObj(row.getLong("id"), "cal_balance");
            StringBuilder desBuilder = new StringBuilder();
            desBuilder.append(ResManager.loadKDString("余额表收入数量：", "BalanceUpdateRecordCheck_0", "fi-cal-business", new Object[0]));
            // stripTrailingZeros alone would turn 100.00 into 1E+2; toPlainString then prints it
            // as "100", and 12.500 prints as "12.5".
            desBuilder.append(inqty.stripTrailingZeros().toPlainString()).append(DataCheckConstant.SEPERATOR);
            desBuilder.append(ResManager.loadKDString("流水收入数量：", "BalanceUpdateRecordCheck_4", "fi-cal-business", new Object[0]));
            desBuilder.append(rinqty.stripTrailingZeros().toPlainString()).append(DataCheckConstant.SEPERATOR);
            desBuilder.append(ResManager.loadKDString("余额表发出数量：", "BalanceUpdateRecordCheck_1", "fi-cal-business", new Object[0]));
            desBuilder.append(outqty.stripTrailingZeros().toPlainString()).append(DataCheckConstant.SEPERATOR);
            desBuilder.append(ResManager.loadKDString("流水发出数量：", "BalanceUpdateRecordCheck_5", "fi-cal-business", new Object[0]));
            desBuilder.append(routqty.stripTrailingZeros().toPlainString()).append(DataCheckConstant.SEPERATOR);
            desBuilder.append(ResManager.loadKDString("余额表收入成本：", "BalanceUpdateRecordCheck_2", "fi-cal-business", new Object[0]));
            desBuilder.append(incost.stripTrailingZeros().toPlainString()).append(DataCheckConstant.SEPERATOR);
            desBuilder.append(ResManager.loadKDString("流水收入成本：", "BalanceUpdateRecordCheck_6", "fi-cal-business", new Object[0]));
            desBuilder.append(rincost.stripTrailingZeros().toPlainString()).append(DataCheckConstant.SEPERATOR);
            desBuilder.append(ResManager.loadKDString("余额表发出成本：", "BalanceUpdateRecordCheck_3", "fi-cal-business", new Object[0]));
            desBuilder.append(outcost.stripTrailingZeros().toPlainString()).append(DataCheckConstant.SEPERATOR);
            desBuilder.append(ResManager.loadKDString("流水发出成本：", "BalanceUpdateRecordCheck_7", "fi-cal-business", new Object[0]));
            // No separator after the last figure; getExceptionDesc follows this text with its own
            // label for the other dimensions.
            desBuilder.append(routcost.stripTrailingZeros().toPlainString());
            // Wraps the figures with organization, cost account, period, material and the other
            // dimension values of this balance row.
            StringBuilder execDesc = getExceptionDesc(row, desBuilder, false);
            obj.setDescription(execDesc.toString());
            objList.add(obj);
        }
        return objList;
    }

    private DataSet buildBalanceUpdateRecoordSet(DataCheckParam param, Set<String> dimFields) {
        // An anonymous DataEntityDataCheck aimed at the record entity, so the inherited
        // business-range filter logic can be reused for it; its other overrides return null.
        DataEntityDataCheck recordCheck = new DataEntityDataCheck() {
            @Override
            protected String getDataEntityType() {
                return "cal_balance_updaterecord";
            }

            @Override
            protected Set<String> getSelectedFields() {
                return null;
            }

            @Override
            public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
                return null;
            }
        };
        // The record filters come from the same parameters as the balance query, so both sides
        // cover the same business range.
        List<QFilter> filterList = recordCheck.analyseBizRangeFilter(param);
        String fields = StringUtils.join(dimFields, ",");
        // Each case expression sends a record's baseqty and actualcost to either the in or the out
        // column. A record with inorout 'IN' and baseqty 5 gives inqty 5 and outqty 0; any other
        // inorout value counts as an issue.
        fields = fields
                + ",period,case when inorout = 'IN' then baseqty else 0 end as inqty,case when inorout = 'IN' then 0 else baseqty end as outqty,case when inorout = 'IN' then actualcost else 0 end as incost,case when inorout = 'IN' then 0 else actualcost end as outcost";
        // Dimension fields, period and the four derived columns, with no ordering requested
        // (null).
        return QueryServiceHelper.queryDataSet(BalanceUpdateRecordCheck.class.getName(),
                "cal_balance_updaterecord", fields,
                filterList.toArray(new QFilter[filterList.size()]), null);
    }


}
