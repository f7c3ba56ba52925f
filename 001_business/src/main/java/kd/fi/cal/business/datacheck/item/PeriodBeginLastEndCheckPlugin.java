/*
 * Checks that each balance row's ending quantity, standard cost and actual cost equal the opening
 * figures of the row that continues it. collectExceptionObj joins the loaded balance data with a
 * copy of itself, matching one row's endperiod to another row's period across all dimension
 * fields, and reports pairs that differ. The inherited loader is steered by two overrides.
 * analyseCostAccountFilter keeps rows whose period or endperiod is a cost account's current
 * period, and addSelectedFields loads endperiod and the six amount columns under one set of names
 * for both balance layouts.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * @Description 期初最后一期期末核对插件
 */
public class PeriodBeginLastEndCheckPlugin extends BalanceDataCheck {

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        // The left row, whose endperiod is P, is paired with the right row, whose period is P and
        // whose dimension values are all the same.
        JoinDataSet verifyDataSet = dataSet.join(dataSet.copy()).on("endperiod", "period");
        for (String calDimension : parser.getDimFields()) {
            verifyDataSet = verifyDataSet.on(calDimension, calDimension);
        }
        //处理select 出来的两组同名的字段
        String[] nowFields = dataSet.getRowMeta().getFieldNames();
        String[] prevFields = endPeriodSelectedFields().split(",");
        List<String> nowList = new ArrayList<>(50);
        List<String> prevList = Arrays.asList(prevFields);
        for (String nowfield : nowFields) {
            if (!prevList.contains(nowfield)) {
                nowList.add(nowfield);
            }
        }
        // A pair is kept when any one of the three figures differs. For example, an ending
        // quantity of 10 against an opening quantity of 9 is reported.
        dataSet = verifyDataSet.select(endPeriodSelectedFields().split(","), nowList.toArray(new String[0])).finish()
                .filter("periodendqty <> periodbeginqty or periodendstandardcost <> beginstandardcost or periodendactualcost <> periodbeginactualcost");

        List<ExceptionObj> exceptionObjs = new ArrayList<ExceptionObj>();
        for (Row row : dataSet) {
            // The id comes from the right row, so the exception points at the balance whose
            // opening figures disagree.
            ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), getDataEntityType(),
                    getExceptionDesc(row, null, false).toString());
            exceptionObjs.add(exceptionObj);
        }
        return exceptionObjs;
    }

    /**
     * Without a costaccount property no filter is added. Otherwise there is one filter per cost
     * account, taking all valid accounts when the parameter names none, and the filters are ORed
     * together. Where the entity has a period, each filter also requires period or endperiod to
     * equal the current period coded as periodyear*100+periodnumber, so period 7 of year Y gives
     * Y*100+7. Loading both sides is what lets the self-join find its pairs.
     */
    @Override
    protected QFilter analyseCostAccountFilter(DataCheckParam param) {
        IDataEntityProperty accountProperty = entityType.findProperty("costaccount");
        Set<Long> costaccount = param.getCostAccount();
        if (accountProperty == null) {
            return null;
        } else {
            if (costaccount == null || costaccount.isEmpty()) {
                costaccount = getAllValidCostAccount();
            }
            List<QFilter> fList = new ArrayList<>(costaccount.size());
            IDataEntityProperty periodProperty = entityType.findProperty("period");
            boolean hasPeriod = periodProperty != null;
            String costAccountName = analyseFieldName(accountProperty);
            for (Long costAccountId : costaccount) {
                QFilter filter = new QFilter(costAccountName, "=", costAccountId);
                if (hasPeriod) {
                    DynamicObject period = getCurrentPeriod(costAccountId);
                    // Cost accounts without a current period are skipped.
                    if (period == null) {
                        continue;
                    }
                    QFilter periodFilter = new QFilter("period", "=",
                            period.getInt("periodyear") * 100 + period.getInt("periodnumber"));
                    periodFilter.or("endperiod", "=",
                            period.getInt("periodyear") * 100 + period.getInt("periodnumber"));
                    filter = filter.and(periodFilter);
                }

                fList.add(filter);
            }
            // When every account was skipped, a filter on id = 0 is returned instead of null.
            if (fList.isEmpty()) {
                return new QFilter("id", "=", 0);
            } else {
                QFilter firstFilter = fList.get(0);

                for (int i = 1; i < fList.size(); ++i) {
                    firstFilter = firstFilter.or(fList.get(i));
                }
                return firstFilter;
            }
        }
    }

    private String endPeriodSelectedFields() {
        return "periodendqty,periodendstandardcost,periodendactualcost";
    }

    private String[] beginPeriodSelectedFields() {
        Set<String> dimWithNameFields = parser.getBalanceFields(true, true);
        dimWithNameFields.add("periodbeginqty");
        dimWithNameFields.add("beginstandardcost");
        dimWithNameFields.add("periodbeginactualcost");
        return dimWithNameFields.toArray(new String[0]);
    }

    @Override
    protected void addSelectedFields(Set<String> fields) {
        // The new balance layout needs endperiod cast to an integer to match the integer period
        // values used in the filter and the join; its amount fields are read under the old names.
        if (isNewBalance) {
            String fieldStr = "INT(endperiod) as endperiod,"
                    + "baseqty_bal as periodendqty,baseqty as periodbeginqty,"
                    + "standardcost_bal as periodendstandardcost,standardcost as beginstandardcost,"
                    + "actualcost_bal as periodendactualcost,actualcost as periodbeginactualcost";
            fields.addAll(Arrays.asList(fieldStr.split(",")));
        } else {
            // The old layout already stores these columns under the names the join and filter use.
            String fieldStr = "endperiod,"
                    + "periodendqty,periodbeginqty,"
                    + "periodendstandardcost,beginstandardcost,"
                    + "periodendactualcost,periodbeginactualcost";
            fields.addAll(Arrays.asList(fieldStr.split(",")));
        }

    }

}
