/*
 * Reduces one group relation's rows to a single output row holding its groupid. It sums adjustamt
 * separately for source rows (type "0") and for every other row, and gathers each side's bill
 * numbers in sorted sets. When all rows are marked completed and the two sums differ by value, it
 * appends one ExceptionObj to the caller's result list. The exception names the organization, cost
 * account and period taken from the last row, both bill lists and both sums.
 */
package kd.fi.cal.business.datacheck.funtion;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * 一个成组关系（按 groupid 分组）内差异单的差异是否一致：组已完整（iscompleted）时，
 * 源单（type 为 0）分录的差异合计应等于目标单（type 为 1）分录的差异合计，差异从源单全部转入目标单；
 * 不等时向 result 加一条异常。每组输出一行组id。
 */
public class DiffGroupBillDiffFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 1L;

    private final List<ExceptionObj> result;

    public DiffGroupBillDiffFunction(RowMeta rowMeta, List<ExceptionObj> result) {
        this.sourceRowMeta = rowMeta;
        this.result = result;
    }

    @Override
    public void reduce(Iterator<Row> rows, Collector collector) {
        Long groupId = null;
        boolean completed = true;
        String calOrg = null;
        String costAccount = null;
        String period = null;
        BigDecimal srcDiff = BigDecimal.ZERO;
        BigDecimal destDiff = BigDecimal.ZERO;
        Set<String> srcBillNos = new TreeSet<>();
        Set<String> destBillNos = new TreeSet<>();
        while (rows.hasNext()) {
            Row row = rows.next();
            groupId = row.getLong("groupid");
            // Only an explicit TRUE keeps the group complete; a false or null on any row turns the
            // check off for the whole group.
            completed = completed && Boolean.TRUE.equals(row.getBoolean("iscompleted"));
            calOrg = row.getString("calorg");
            costAccount = row.getString("costaccount");
            period = row.getString("periodnumber");
            BigDecimal adjustAmt = row.getBigDecimal("adjustamt");
            adjustAmt = adjustAmt == null ? BigDecimal.ZERO : adjustAmt;
            // Any type other than "0", including null, counts toward the target side.
            if ("0".equals(row.getString("type"))) {
                srcDiff = srcDiff.add(adjustAmt);
                srcBillNos.add(row.getString("billno"));
            } else {
                destDiff = destDiff.add(adjustAmt);
                destBillNos.add(row.getString("billno"));
            }
        }
        // Emitted before the consistency check, so a group yields its row whether or not it is
        // flagged.
        collector.collect(new Object[]{groupId});
        // 组未完整时目标单的差异还没有全部生成，不校验
        if (!completed || srcDiff.compareTo(destDiff) == 0) {
            return;
        }
        String msg = ResManager.loadKDString("核算组织：%1$s，成本账簿：%2$s，期间：%3$s，成组关系中源单差异单【%4$s】的差异【%5$s】与目标单差异单【%6$s】的差异【%7$s】不一致。",
                "DiffGroupBillDiffFunction_0", "fi-cal-business");
        ExceptionObj exceptionObj = new ExceptionObj(0L, "cal_stdcostdiffbill");
        // compareTo above treats 5.0 and 5.00 as equal, and the amounts are printed without
        // trailing zeros or exponent, so 12.500 shows as 12.5.
        exceptionObj.setDescription(String.format(msg, calOrg, costAccount, period, String.join(",", srcBillNos),
                srcDiff.stripTrailingZeros().toPlainString(), String.join(",", destBillNos),
                destDiff.stripTrailingZeros().toPlainString()));
        result.add(exceptionObj);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return new RowMeta(new Field[]{new Field("groupid", DataType.LongType)});
    }
}
