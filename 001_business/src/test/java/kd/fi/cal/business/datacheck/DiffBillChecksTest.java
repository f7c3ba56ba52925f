/*
 * Runs four difference bill check items through withFault, each with one changed amount or link
 * and one expected exception whose id and description name the affected bill.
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
import kd.fi.cal.business.datacheck.item.DiffActCostIsConsistentCheck;
import kd.fi.cal.business.datacheck.item.DiffBillNoGroupCheck;
import kd.fi.cal.business.datacheck.item.DiffGroupBillAdjustAmtCheck;
import kd.fi.cal.business.datacheck.item.DiffGroupBillDiffIsConsistentCheck;

/**
 * The difference bill checks, on consistent bills and with one fault each.
 */
public class DiffBillChecksTest {

    @BeforeAll
    public static void data() throws Exception {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init(sql("base.sql"), sql("diffbill.sql"));
    }

    @Test
    public void outDiffNotAtTheAllocationRate() {
        // Entry 1111's adjustment goes from 10 to 12, so the out difference is 2.00 too high and
        // the balance difference 2.00 too low; bill 1110 is reported.
        List<ExceptionObj> found = withFault(new DiffActCostIsConsistentCheck(),
                "update t_cal_stdcostdiffentry set fadjustamt = 12 where fentryid = 1111",
                "update t_cal_stdcostdiffentry set fadjustamt = 10 where fentryid = 1111");
        assertEquals(1, found.size(), found.toString());
        assertEquals(1110L, found.get(0).getId());
        assertEquals("核算组织：ORG1，成本账簿：CA01，期间：202402，物料：M01，库存组织：ORG1，跟踪号：空，配置号：空，发出差异差额：2.00，结存差异差额：-2.00。",
                found.get(0).getDescription());
    }

    @Test
    public void groupSourceAndTargetDiffsDiffer() {
        // Entry 1211 belongs to the target bill DB-GT; lowering it from 8 to 6 leaves source 8
        // against target 6.
        List<ExceptionObj> found = withFault(new DiffGroupBillDiffIsConsistentCheck(),
                "update t_cal_stdcostdiffentry set fadjustamt = 6 where fentryid = 1211",
                "update t_cal_stdcostdiffentry set fadjustamt = 8 where fentryid = 1211");
        assertEquals(1, found.size(), found.toString());
        assertEquals("核算组织：ORG1，成本账簿：CA01，期间：202402，成组关系中源单差异单【DB-GS】的差异【8】与目标单差异单【DB-GT】的差异【6】不一致。",
                found.get(0).getDescription());
    }

    @Test
    public void diffBillLeftOutOfItsMerge() {
        // Clearing entry 1401's link to merged bill 1500 reports bill 1400, which matches merge
        // config GS-1 but has no merged bill.
        List<ExceptionObj> found = withFault(new DiffBillNoGroupCheck(),
                "update t_cal_stdcostdiffentry set fgroupdiffbillid = 0 where fentryid = 1401",
                "update t_cal_stdcostdiffentry set fgroupdiffbillid = 1500 where fentryid = 1401");
        assertEquals(1, found.size(), found.toString());
        assertEquals(1400L, found.get(0).getId());
        assertEquals("核算组织：ORG1，成本账簿： CA01，单据编号： DB-M，符合差异单合并配置： GS-1，却未生成合并单 ", found.get(0).getDescription());
    }

    @Test
    public void mergedBillAmountDiffers() {
        // Merged bill 1500 moves from 30 to 31 while the difference bill side stays at 30.
        List<ExceptionObj> found = withFault(new DiffGroupBillAdjustAmtCheck(),
                "update t_cal_costdiffgroupbill set fadjustamt = 31 where fid = 1500",
                "update t_cal_costdiffgroupbill set fadjustamt = 30 where fid = 1500");
        assertEquals(1, found.size(), found.toString());
        assertEquals("核算组织：ORG1，成本账簿： CA01，差异单对应合并单单据编号： GB-1， 存在合并单金额与差异单金额不一致的数据：差异金额：合并单（31.00） 差异单（30.00）",
                found.get(0).getDescription());
    }
}
