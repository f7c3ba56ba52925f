/*
 * Tests four balance check items. It also supplies helpers that other check tests in this package
 * import: sql resolves a fixture under /datacheck/, execute runs raw SQL on the cal route, param
 * builds the check parameter, and withFault runs a check before and during one injected fault.
 * Each test moves one row away from its consistent value, expects exactly one exception and
 * restores the row.
 */
package kd.fi.cal.business.datacheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.fi.cal.business.datacheck.item.BalanceDetailDataCheck;
import kd.fi.cal.business.datacheck.item.BalanceUpdateRecordCheck;
import kd.fi.cal.business.datacheck.item.IDataCheck;
import kd.fi.cal.business.datacheck.item.PeriodBeginLastEndCheckPlugin;
import kd.fi.cal.business.datacheck.item.PeriodEndCheckPlugin;

/**
 * The balance checks, called as the data-check run calls them, on consistent balances and
 * with one fault each.
 */
public class BalanceChecksTest {

    @BeforeAll
    public static void data() throws Exception {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init(sql("base.sql"), sql("balance.sql"));
    }

    static String sql(String name) throws Exception {
        // getResource returns null for a missing file, which then fails here with a
        // NullPointerException.
        return Paths.get(BalanceChecksTest.class.getResource("/datacheck/" + name).toURI()).toString();
    }

    static void execute(String sql) {
        DB.execute(DBRoute.of("cal"), sql, new Object[0]);
    }

    static DataCheckParam param() {
        DataCheckParam param = new DataCheckParam();
        // Only the cost account set is filled: account 200, in a mutable HashSet.
        param.setCostAccount(new HashSet<>(Collections.singleton(200L)));
        return param;
    }

    /** Runs the item on clean data, then with the fault, then takes the fault back; returns the second run. */
    static List<ExceptionObj> withFault(IDataCheck check, String fault, String undo) {
        List<ExceptionObj> clean = check.collectExceptionObj(param());
        // A clean run may return null or an empty list; anything else means the loaded data is
        // already inconsistent.
        assertTrue(clean == null || clean.isEmpty(), String.valueOf(clean));
        execute(fault);
        try {
            return check.collectExceptionObj(param());
        } finally {
            execute(undo);
        }
    }

    @Test
    public void periodEndNotBeginPlusInLessOut() {
        // Base quantity 12 passes the clean run; 13 breaks the end balance and row 2 is reported.
        List<ExceptionObj> found = withFault(new PeriodEndCheckPlugin(),
                "update t_cal_bal set fbaseqty_bal = 13 where fid = 2", "update t_cal_bal set fbaseqty_bal = 12 where fid = 2");
        assertEquals(1, found.size(), found.toString());
        assertEquals(2L, found.get(0).getId());
        assertEquals("核算组织：ORG1+华东公司；成本账簿：CA01+主账簿；期间：202402；物料：M01+钢材； 其他信息：库存组织：华东公司；核算组织：华东公司；",
                found.get(0).getDescription());
    }

    @Test
    public void beginNotLastEnd() {
        // Row 2's actual cost moves from 100 to 90, and row 2 itself is the one reported.
        List<ExceptionObj> found = withFault(new PeriodBeginLastEndCheckPlugin(),
                "update t_cal_bal set factualcost = 90 where fid = 2", "update t_cal_bal set factualcost = 100 where fid = 2");
        assertEquals(1, found.size(), found.toString());
        assertEquals(2L, found.get(0).getId());
    }

    @Test
    public void journalSumDiffers() {
        // Journal row 13 drops from 3 to 2, so the description shows out quantity 3 on the balance
        // against 2 in the journal, while both in quantities stay 5.
        List<ExceptionObj> found = withFault(new BalanceUpdateRecordCheck(),
                "update t_cal_balance_updaterecord set fbaseqty = 2 where fid = 13",
                "update t_cal_balance_updaterecord set fbaseqty = 3 where fid = 13");
        assertEquals(1, found.size(), found.toString());
        assertTrue(found.get(0).getDescription().contains("余额表收入数量：5；流水收入数量：5；余额表发出数量：3；流水发出数量：2；"),
                found.get(0).getDescription());
    }

    @Test
    public void detailSumDiffers() {
        // Detail 22 drops from 70 to 60, lowering the detail sum from 120 to 110 against 120 on
        // balance 21, which is the id reported.
        List<ExceptionObj> found = withFault(new BalanceDetailDataCheck(),
                "update t_cal_balance_detail set fperiodendactualcost = 60 where fid = 22",
                "update t_cal_balance_detail set fperiodendactualcost = 70 where fid = 22");
        assertEquals(1, found.size(), found.toString());
        assertEquals(21L, found.get(0).getId());
        assertTrue(found.get(0).getDescription().contains("，单号：21的核算余额单实际成本是：120"), found.get(0).getDescription());
        assertTrue(found.get(0).getExtralInfo().contains("\"subactualcost\":110"), found.get(0).getExtralInfo());
    }
}
