/*
 * Runs three cost record check items through withFault: each injects one bad value into the cost
 * record tables, expects exactly one exception and restores the value.
 */
package kd.fi.cal.business.datacheck;

import static kd.fi.cal.business.datacheck.BalanceChecksTest.sql;
import static kd.fi.cal.business.datacheck.BalanceChecksTest.withFault;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.fi.cal.business.datacheck.item.GroupBillCostDataCheck;
import kd.fi.cal.business.datacheck.item.MissingCostRecordDataCheck;
import kd.fi.cal.business.datacheck.item.SettleAccountZeroCostCheck;

/**
 * The cost record checks, on consistent records and with one fault each.
 */
public class CostRecordChecksTest {

    @BeforeAll
    public static void data() throws Exception {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init(sql("base.sql"), sql("costrecord.sql"));
    }

    @Test
    public void settledRecordWithZeroCost() {
        // Entry 901's unit actual cost goes from 10 to 0; the exception carries its record's id
        // 900 and names bill CR-1.
        List<ExceptionObj> found = withFault(new SettleAccountZeroCostCheck(),
                "update t_cal_calcostrecordentry set funitactualcost = 0 where fentryid = 901",
                "update t_cal_calcostrecordentry set funitactualcost = 10 where fentryid = 901");
        assertEquals(1, found.size(), found.toString());
        assertEquals(900L, found.get(0).getId());
        assertEquals("成本账簿：CA01 存在（除入库赠品行外）单位实际成本=0的单据：CR-1", found.get(0).getDescription());
    }

    @Test
    public void businessBillWithoutCostRecord() {
        // Setting record 900's business bill id to 0 leaves business bill 800 with no cost record,
        // so 800 is reported with its entity im_purinbill.
        List<ExceptionObj> found = withFault(new MissingCostRecordDataCheck(),
                "update t_cal_calcostrecord set fbizbillid = 0 where fid = 900",
                "update t_cal_calcostrecord set fbizbillid = 800 where fid = 900");
        assertEquals(1, found.size(), found.toString());
        assertEquals(800L, found.get(0).getId());
        assertEquals("im_purinbill", found.get(0).getEntityNumber());
        assertEquals("ORG1：PUR-1", found.get(0).getDescription());
    }

    @Test
    public void groupSourceAndTargetCostsDiffer() {
        // Entry 921 is on the target side: its material cost drops from 50 to 40, so the
        // description shows source 50.00 against target 40.00.
        List<ExceptionObj> found = withFault(new GroupBillCostDataCheck(),
                "update t_cal_calcostrecordentry set fmaterialcost = 40 where fentryid = 921",
                "update t_cal_calcostrecordentry set fmaterialcost = 50 where fentryid = 921");
        assertEquals(1, found.size(), found.toString());
        assertEquals("成本账簿：CA01，源单【CR-OUT】源物料【M01】源单成本【50.00】与目标单【CR-IN】目标物料【M01】目标成本【40.00】不一致，请检查出库核算报告。",
                found.get(0).getDescription());
    }
}
