/*
 * Checks that each balance row satisfies ending = opening + received − issued for quantity,
 * standard cost and actual cost. addDataCheckFilter pushes the three equations into the query as
 * ORed inequalities, and addSelectedFields loads the matching columns for whichever balance layout
 * is active. collectExceptionObj then turns every returned row into one exception.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * @Description 期末结存核对插件
 */
public class PeriodEndCheckPlugin extends BalanceDataCheck {

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        List<ExceptionObj> exceptionObjs = new ArrayList<ExceptionObj>();

        // Each row reaching this point already broke at least one of the equations in the query
        // filter.
        for (Row row : dataSet) {
            ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), getDataEntityType(),
                    getExceptionDesc(row, null, false).toString());
            exceptionObjs.add(exceptionObj);
        }
        return exceptionObjs;
    }

    @Override
    protected void addSelectedFields(Set<String> fields) {

        String  selectedFields = "periodendqty,periodbeginqty,periodinqty,periodissueqty,"
                + "periodendstandardcost,beginstandardcost,periodinstandardcost,periodissuestandardcost,"
                + "periodendactualcost,periodbeginactualcost,periodinactualcost,periodissueactualcost";
        // 新余额（cal_bal）的期初、收入、发出、期末字段
        if (isNewBalance) {
            // The new layout stores opening, received, issued and ending figures under the _bal,
            // plain, _in and _out column names.
            selectedFields = "baseqty_bal,baseqty,baseqty_in,baseqty_out,standardcost_bal,standardcost,standardcost_in,"
                    + "standardcost_out,actualcost_bal,actualcost,actualcost_in,actualcost_out";
        }
        fields.addAll(Arrays.asList(selectedFields.split(",")));

    }

    @Override
    protected void addDataCheckFilter(List<QFilter> fList){
        if(isNewBalance){
            // The trailing true makes the right side an expression compared column to column. For
            // example, opening 10 + received 5 − issued 3 = 12, so a row with an ending value of
            // 11 is returned.
            QFilter qFilter = new QFilter("baseqty_bal", "!=", "(baseqty + baseqty_in - baseqty_out)", true);
            qFilter.or(new QFilter("standardcost_bal", "!=", "(standardcost + standardcost_in - standardcost_out)", true));
            qFilter.or(new QFilter("actualcost_bal", "!=", "(actualcost + actualcost_in - actualcost_out)", true));
            fList.add(qFilter);
        } else {
            QFilter qFilter =  new QFilter("periodendqty", "!=", "(periodbeginqty + periodinqty - periodissueqty)", true);
            qFilter.or(new QFilter("periodendstandardcost", "!=", "(beginstandardcost + periodinstandardcost - periodissuestandardcost)", true));
            qFilter.or(new QFilter("periodendactualcost", "!=", "(periodbeginactualcost + periodinactualcost - periodissueactualcost)", true));
            fList.add(qFilter);
        }

        // The filters from the base class are added after this check's own.
        super.addDataCheckFilter(fList);
    }

}
