/*
 * Tests the balance recalculation panel by driving it the way a user would. `open` sets the pwd
 * and the two period balance entities. `click` presses a button, waits for the thread pools to go
 * idle and returns what the view showed. `value` reads one balance field back as a whole number.
 * The data is loaded once from recal_data.sql before all tests. The second test depends on its
 * step order: a full recalc first, then the recalc point saves, then narrower recomputes that read
 * and overwrite the rows the earlier steps wrote.
 */
package kd.fi.cal.formplugin.balance.recal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * The balance recalculation panel (form cal_recalbal) recalculates, confirms its recalc points,
 * recomputes one material and lot, and keeps its pwd gate.
 */
public class CalReCalBalEditTest {

    @BeforeAll
    public static void data() throws Exception {
        RequestContext.setMain(new RequestContext("1", 100L));
        // Store.init takes a file path, so the classpath URL of the SQL resource is turned into a
        // URI and then into a path string.
        Store.init(Paths.get(CalReCalBalEditTest.class.getResource("/recal_data.sql").toURI()).toString());
    }

    private static FormView open(String pwd) {
        FormView view = FormView.create("cal_recalbal", null, null);
        view.open();
        view.getModel().setValue("pwd", pwd);
        view.getModel().setValue("period_bals", "cal_bal,cal_balance");
        // Draining what the open showed means the list returned by a later `click` holds only what
        // that button caused.
        view.takeShown();
        return view;
    }

    /** Today's value of the gate, worked out as the panel does. */
    private static String todayPwd() {
        // The pattern gives the two-digit year, then the day, then the month.
        return new SimpleDateFormat("yyddMM").format(new Date());
    }

    private static List<String> click(FormView view, String key) {
        view.click(key);
        // awaitIdle waits for the background work the button started, so the database reads that
        // follow see its results.
        ThreadPools.awaitIdle();
        return view.takeShown();
    }

    private static int value(String entity, String field, long account, long material, int period) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, field, new QFilter[]{new QFilter("costaccount", "=", account),
                new QFilter("material", "=", material), new QFilter("period", "=", period)});
        // intValueExact throws if the stored amount has a fractional part or does not fit an int,
        // so a non-whole balance fails the test instead of being rounded.
        return row.getBigDecimal(field).intValueExact();
    }

    @Test
    public void wrongPwdIsRefused() {
        // This fixed value is not today's gate, so the clear button shows its warning and does
        // nothing.
        FormView view = open("000000");
        List<String> shown = click(view, "period_clear");
        assertEquals(List.of("message: 这是专用的升级面板，请勿随意操作上面按钮，避免数据错乱。若要操作请联系系统管理员"), shown);
        // A filter of null checks that cal_bal still has any row, which proves the clear did not
        // run.
        assertTrue(QueryServiceHelper.exists("cal_bal", null));
    }

    @Test
    public void recalculatesConfirmsPointsAndRecomputesOneMaterialAndLot() {
        FormView view = open(todayPwd());
        click(view, "period_recal");
        // One progress call moves the bar once and records the state that the next assertion
        // reads.
        view.progress();
        // the panel shows at most 99% on its bar; the run's end is in resultinfo
        assertEquals(List.of("progress progressap: 99% "), view.takeShown());
        // The run's full result is here: 2 items processed and 0 failures.
        assertEquals("100%：重算期间余额 完成，共 2 项，失败 0 项", view.getModel().getValue("resultinfo"));
        assertEquals(10, value("cal_bal", "baseqty", 200, 300, 202402));
        assertEquals(60, value("cal_bal", "actualcost_bal", 200, 300, 202402));
        assertEquals(100, value("cal_balance", "periodbeginactualcost", 200, 300, 202402));

        // saving the recalc points: refused while a run record failed, then confirmed once
        DB.execute(DBRoute.of("cal"), "update t_cal_recal_msg set fstatus = ? where fcostaccountid = ?", new Object[]{"C", 201L});
        // The run record for cost account 201 is set to status C, so the save is refused. The next
        // line sets it to A so that the save can proceed.
        assertEquals(List.of("message: 本次重算还有未成功的消息，请查看日志，处理完后再操作"), click(view, "save_recal_point"));
        DB.execute(DBRoute.of("cal"), "update t_cal_recal_msg set fstatus = ? where fcostaccountid = ?", new Object[]{"A", 201L});
        // The first save after that stores 4 points. A second click finds nothing left and shows
        // the other message.
        assertEquals(List.of("message: 保存成功，共4条"), click(view, "save_recal_point"));
        assertEquals(List.of("message: 没有节点信息可保存或已保存过"), click(view, "save_recal_point"));

        // one material and lot from 2024-02: its opening is recomputed, another material's row is left alone
        DB.execute(DBRoute.of("cal"), "update t_cal_bal set fbaseqty = ? where fcostaccountid = ? and fmaterialid = ? and fperiod = ?",
                new Object[]{77, 200L, 300L, 202402});
        DB.execute(DBRoute.of("cal"), "update t_cal_bal set factualcost_bal = ? where fmaterialid = ?", new Object[]{999, 301L});
        view.getModel().setValue("start", null);
        view.getModel().setValue("costaccounts", "200");
        view.getModel().setValue("startperiod", 202402);
        view.getModel().setValue("material", "300");
        view.getModel().setValue("lot", "L1");
        // The recompute is limited to cost account 200, start period 202402, material 300 and lot
        // L1. These were set on the model just above.
        click(view, "period_recal_bmat");
        // The 77 forced into this row just before is back to 10, the value the full recalc gave.
        assertEquals(10, value("cal_bal", "baseqty", 200, 300, 202402));
        assertEquals(999, value("cal_bal", "actualcost_bal", 200, 301, 202401));

        // by bill ids: a bill that is no longer audited comes out of the balances
        DB.execute(DBRoute.of("cal"), "update t_cal_calcostrecord set fbillstatus = ? where fid = ?", new Object[]{"A", 5004L});
        view.getModel().setValue("bill", "cal_costrecord");
        view.getModel().setValue("billids_tag", "5004");
        click(view, "recal_bybillids");
        // After bill 5004 is removed, the quantity balance of account 201 and material 300 in
        // 202402 is 8.
        assertEquals(8, value("cal_bal", "baseqty_bal", 201, 300, 202402));
    }
}
