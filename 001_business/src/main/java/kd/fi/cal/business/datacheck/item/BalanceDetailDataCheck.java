/*
 * Compares each cal_balance row's period-end actual and standard cost with the sums of its
 * cal_balance_detail rows. Balance ids are taken from a copy of the data set. Details are then
 * queried in batches by balid, summed per balid, and left-joined back onto the balance rows by id.
 * One exception is raised for each cost that differs, so one balance row can yield two. The repair
 * hook has an empty body.
 */
package kd.fi.cal.business.datacheck.item;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * Description:余额单和余额单明细核对 根据指定的数据数据进行核对
 */
public class BalanceDetailDataCheck extends BalanceDataCheck implements IDataRepair {

    /**
     * Empty body: exceptions from this check are only reported, never changed here.
     */
    @Override
    public void dealExceptionObj(List<ExceptionObj> exceptionList) {

    }

    @Override
    protected String getDataEntityType() {
        // Always cal_balance whatever isNewBalance says, because detail rows are linked to it
        // through balid.
        return "cal_balance";
    }

    @Override
    protected Set<String> getSelectedFields() {
        // id is needed for the join with the details; the two period-end costs are the values
        // being compared.
        Set<String> selectedFields = super.getSelectedFields();
        selectedFields.add("id");
        selectedFields.add("periodendactualcost");
        selectedFields.add("periodendstandardcost");
        return selectedFields;
    }

    /*
 * 余额表合计数sum（期末金额） = sum（余额表对应的余额明细sum（期末金额）
   确认方法：通过余额表的id进行关联，然后统计
 */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        List<ExceptionObj> list = new ArrayList<>();
        ExceptionObj exceObj = null;
        JSONObject json = null;
        // A set, so an id repeated in the data set is queried only once.
        Set<Long> balids = new HashSet<>(16);
        // Iterates a copy so that dataSet itself can still be read when it is joined below.
        for (Row row : dataSet.copy()) {
            balids.add(row.getLong("id"));
        }
        /*
         * 余额表合计数sum（期末金额） = sum（余额表对应的余额明细sum（期末金额）
           确认方法：通过余额表的id进行关联，然后统计
         */
        List<Input> detailInputs = new ArrayList<>(16);
        Set<Long> tempIds = new HashSet<>(16);
        // A batch is cut once it holds more than 10000 ids, so each full batch has 10001. For
        // example, 25000 ids give two inputs of 10001 inside the loop and one of 4998 after it.
        for (Long balid : balids) {
            tempIds.add(balid);
            if (tempIds.size() > 10000) {
                QFilter filter = new QFilter("balid", "in", tempIds);
                Input input = new OrmInput(this.getClass().getName(),
                        "cal_balance_detail",
                        "id, balid, periodendactualcost as subactualcost, periodendstandardcost as substandardcost",
                        filter.toArray());
                detailInputs.add(input);
                tempIds = new HashSet<>(10000);
            }
        }
        // Queries the last partial batch that the loop did not flush.
        if (!tempIds.isEmpty()) {
            QFilter filter = new QFilter("balid", "in", tempIds);
            Input input = new OrmInput(this.getClass().getName(),
                    "cal_balance_detail",
                    "id, balid, periodendactualcost as subactualcost, periodendstandardcost as substandardcost",
                    filter.toArray());
            detailInputs.add(input);
        }

        // No balance ids means no inputs; an empty list is returned before building a data set
        // from nothing.
        if (detailInputs.isEmpty()) {
            return list;
        }
        // All batch inputs are read as one data set and reduced to one row per balid holding the
        // summed actual and standard costs.
        DataSet balanceDataSet = Algo.create(this.getClass().getName())
                .createDataSet(detailInputs.toArray(new Input[0]))
                .groupBy("balid".split(",")).sum("subactualcost").sum("substandardcost").finish()
                .select("balid, subactualcost, substandardcost");

        // The left join keeps balance rows that have no details; their sum columns are null and
        // are read as zero below. All original columns are kept, plus the two sums.
        DataSet resultDataSet = dataSet.join(balanceDataSet, JoinType.LEFT).on("id", "balid")
                .select(dataSet.getRowMeta().getFieldNames(), "subactualcost,substandardcost".split(",")).finish();
        for (Row row : resultDataSet) {
            Long balid = row.getLong("id");

            // Null defaults to zero. A balance with zero cost and no details passes, while a
            // nonzero cost with no details is reported.
            BigDecimal actualcost = BigDecimal.ZERO;
            BigDecimal subactualcost = BigDecimal.ZERO;
            BigDecimal standardcost = BigDecimal.ZERO;
            BigDecimal substandardcost = BigDecimal.ZERO;

            if (row.getBigDecimal("periodendactualcost") != null) {
                actualcost = row.getBigDecimal("periodendactualcost");
            }
            if (row.getBigDecimal("subactualcost") != null) {
                subactualcost = row.getBigDecimal("subactualcost");
            }
            if (row.getBigDecimal("periodendstandardcost") != null) {
                standardcost = row.getBigDecimal("periodendstandardcost");
            }
            if (row.getBigDecimal("substandardcost") != null) {
                substandardcost = row.getBigDecimal("substandardcost");
            }
            // compareTo ignores scale, so 1.0 and 1.00 count as equal.
            if (actualcost.compareTo(subactualcost) != 0) {
                exceObj = new ExceptionObj(balid, "cal_balance");
                String sepBalId = ResManager.loadKDString("，单号：", "BalanceDetailDataCheck_0", "fi-cal-business", new Object[0]);
                String actualBalanceLabel = ResManager.loadKDString("的核算余额单实际成本是：",
                        "BalanceDetailDataCheck_1", "fi-cal-business", new Object[0]);
                String detailSumLabel = ResManager.loadKDString("，结转明细之和为：", "BalanceDetailDataCheck_2", "fi-cal-business", new Object[0]);
                // The balance id and both figures go into the middle text. Passing false to
                // getExceptionDesc adds the organization and other dimensions around it.
                StringBuilder middle = new StringBuilder().append(sepBalId).append(balid)
                        .append(actualBalanceLabel).append(actualcost).append(detailSumLabel).append(subactualcost);
                exceObj.setDescription(super.getExceptionDesc(row, middle, false).toString());
                // Extra info carries the balance id and the two compared actual-cost values as
                // JSON.
                json = new JSONObject();
                json.put("balid", balid);
                json.put("actualcost", actualcost);
                json.put("subactualcost", subactualcost);
                exceObj.setExtralInfo(SerializationUtils.toJsonString(json));
                list.add(exceObj);
            }
            // Standard cost is checked independently of actual cost, so one row can add a second
            // exception.
            if (standardcost.compareTo(substandardcost) != 0) {
                exceObj = new ExceptionObj(balid, "cal_balance");
                String sepBalId = ResManager.loadKDString("， 单号：", "BalanceDetailDataCheck_0", "fi-cal-business", new Object[0]);
                String standardBalanceLabel = ResManager.loadKDString("的核算余额单标准成本是：",
                        "BalanceDetailDataCheck_3", "fi-cal-business", new Object[0]);
                String detailSumLabel = ResManager.loadKDString("，结转明细之和为：", "BalanceDetailDataCheck_2", "fi-cal-business", new Object[0]);
                StringBuilder middle = new StringBuilder().append(sepBalId).append(balid)
                        .append(standardBalanceLabel).append(standardcost).append(detailSumLabel).append(substandardcost);
                exceObj.setDescription(super.getExceptionDesc(row, middle, false).toString());
                json = new JSONObject();
                json.put("balid", balid);
                json.put("standardcost", standardcost);
                json.put("substandardcost", substandardcost);
                exceObj.setExtralInfo(SerializationUtils.toJsonString(json));
                list.add(exceObj);
            }
        }

        return list;
    }

    @Override
    protected void addDataCheckFilter(List<QFilter> fList) {
        // Adds nothing beyond the parent's filters.
        super.addDataCheckFilter(fList);
    }


    private String[] getBalanceSelectedFiled() {
        Set<String> dimWithNameFields = parser.getBalanceFields(true, true);
        dimWithNameFields.add("periodendactualcost");
        return dimWithNameFields.toArray(new String[0]);
    }

}
