/*
 * Drives CalBizService through the platform's service dispatch with a purchase in-bound bill and
 * an action name, then reads cost records, in-calculation bills, balances and business logs back
 * to see the effect. call loads the bill by id and passes the action, params and bills to the
 * named method; records and log read the results. One test follows submit, audit and un-audit. One
 * defers a submit to its log, re-executes it and writes off the result. One repairs a refused
 * submit and re-sends a write-off through CalProcessReExcuteHandle.
 */
package kd.fi.cal.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Our app service runs the sync processors on a purchase in-bound bill; a refused bill is re-run by the
 * handle once its calculation range is set, and a write-off record is re-sent with the bill's times; a deferred bill
 * runs when its log is executed, and the cost records that the chain made can be written off.
 */
public class CalBizServiceTest {

    @BeforeAll
    public static void data() throws Exception {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init(Paths.get(CalBizServiceTest.class.getResource("/cal_biz_service.sql").toURI()).toString());
    }

    private static Object call(String method, String action, Map<String, Object> params, long billId) {
        // Loads the bill by id as an im_purinbill object array, which is passed as the service's
        // third argument.
        DynamicObject[] bills = BusinessDataServiceHelper.load(new Object[]{billId}, EntityMetadataCache.getDataEntityType("im_purinbill"));
        return DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", method, new Object[]{action, params, bills});
    }

    private static DynamicObjectCollection records(long billId) {
        // Returns one row per cost record entry, ordered by entry sequence, so a record with two
        // entries appears twice.
        return QueryServiceHelper.query("cal_costrecord", "billno,billstatus,entry.calrange,entry.actualcost",
                new QFilter("bizbillid", "=", billId).toArray(), "entry.seq");
    }

    private static DynamicObject log(long bizBillId, String action) {
        // queryOne keeps only the first log that matches both the bill id and the action.
        QFilter filter = new QFilter("bizbillid", "=", bizBillId).and("actionname", "=", action);
        return QueryServiceHelper.queryOne("cal_businesslog", "bizentityobject,success,errorinfo,biztime", filter.toArray());
    }

    @Test
    public void submitAuditUnaudit() {
        call("doService", "SUBMIT", null, 1000L);
        DynamicObjectCollection records = records(1000L);
        // Submit makes two entry rows in status B, and the second one takes calculation range 80.
        assertEquals(2, records.size());
        assertEquals("B", records.get(0).getString("billstatus"));
        assertEquals(80L, records.get(1).getLong("entry.calrange"));
        assertEquals(1, QueryServiceHelper.query("cal_incalbill", "id", new QFilter("bizbillid", "=", 1000L).toArray()).size());

        // An empty map from doServiceSync means no bill failed.
        assertEquals(Collections.emptyMap(), call("doServiceSync", "AUDIT", null, 1000L));
        assertEquals("C", records(1000L).get(0).getString("billstatus"));
        // Balances are sorted by material, so index 0 and 1 are the two materials in that order.
        DynamicObjectCollection bal = QueryServiceHelper.query("cal_bal", "material,baseqty_bal,actualcost_bal", null, "material");
        assertEquals(0, new BigDecimal("50").compareTo(bal.get(0).getBigDecimal("actualcost_bal")), bal.toString());
        assertEquals(0, new BigDecimal("4").compareTo(bal.get(1).getBigDecimal("baseqty_bal")), bal.toString());
        DynamicObject group = QueryServiceHelper.queryOne("cal_groupbillrecord", "updatetime", null);
        assertTrue(group.getDate("updatetime").getTime() > 1735689600000L, group.toString());

        // legalCheck is passed as the string false; the un-audit removes the cost records and the
        // in-calculation bill and takes the balance back to zero.
        assertEquals(Collections.emptyMap(), call("doServiceSync", "UNAUDIT", Map.of("legalCheck", "false"), 1000L));
        assertTrue(records(1000L).isEmpty());
        assertTrue(QueryServiceHelper.query("cal_incalbill", "id", new QFilter("bizbillid", "=", 1000L).toArray()).isEmpty());
        bal = QueryServiceHelper.query("cal_bal", "actualcost_bal", null, "material");
        assertEquals(0, bal.get(0).getBigDecimal("actualcost_bal").signum(), bal.toString());
        assertEquals("1", log(1000L, "UNAUDIT").getString("success"));
    }

    @Test
    public void chainThenWriteOff() {
        // a deferred submit waits in its log until the log is executed
        call("doServiceSync", "SUBMIT", Map.of("retry", "1"), 1002L);
        // The deferred log holds success 0 until reExecute is called with the loaded logs.
        assertEquals("0", log(1002L, "SUBMIT").getString("success"));
        new CalBizService().reExecute(BusinessDataServiceHelper.load("cal_businesslog", "actionname,bizentityobject,params,bizbillid",
                new QFilter("bizbillid", "=", 1002L).toArray()));
        assertEquals("1", log(1002L, "SUBMIT").getString("success"));
        call("doServiceSync", "AUDIT", null, 1002L);
        // Write-off record 701 is loaded as ap_verifyrecord and sent with action PURWRITEOFF in
        // place of a bill.
        DynamicObject[] wfRecords = BusinessDataServiceHelper.load(new Object[]{701L}, EntityMetadataCache.getDataEntityType("ap_verifyrecord"));
        assertEquals(Collections.emptyMap(), DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doServiceSync",
                new Object[]{"PURWRITEOFF", null, wfRecords}));
        // Split records are those flagged issplitcreate, read in bill number then entry order.
        DynamicObjectCollection split = QueryServiceHelper.query("cal_costrecord", "billno,writeoffstatus,entry.baseqty,entry.actualcost,entry.writeoffid",
                new QFilter("bizbillid", "=", 1002L).and("issplitcreate", "=", true).toArray(), "billno,entry.seq");
        assertEquals(3, split.size(), split.toString());
        assertEquals("PUR-003-A-202401-001", split.get(0).getString("billno"));
        assertEquals(701L, split.get(0).getLong("entry.writeoffid"));
        // The part written off by 701 carries that id and actual cost 20.
        assertEquals(0, new BigDecimal("20").compareTo(split.get(0).getBigDecimal("entry.actualcost")), split.toString());
        assertEquals("PUR-003-B-202401", split.get(1).getString("billno"));
        assertEquals("B", split.get(1).getString("writeoffstatus"));
        assertEquals(0, new BigDecimal("6").compareTo(split.get(1).getBigDecimal("entry.baseqty")), split.toString());
        // The B part keeps status B with 6 units for 30, which is 5 a unit, and the last row holds
        // 4 units.
        assertEquals(0, new BigDecimal("30").compareTo(split.get(1).getBigDecimal("entry.actualcost")), split.toString());
        assertEquals(0, new BigDecimal("4").compareTo(split.get(2).getBigDecimal("entry.baseqty")), split.toString());
    }

    @Test
    public void refusedBillIsRerunAndWriteOffResent() {
        // A refused submit comes back as a map from bill id to message, is logged with success 3,
        // and makes no cost record.
        Map<?, ?> failures = (Map<?, ?>) call("doServiceSync", "SUBMIT", null, 1001L);
        assertEquals("成本账簿【CA01（Main book）】没有找到可用的核算范围", failures.get(1001L));
        assertEquals("3", log(1001L, "SUBMIT").getString("success"));
        assertTrue(records(1001L).isEmpty());

        // Adds warehouse 401 to range 80, so the bill can find a range on the retry.
        DB.execute(DBRoute.of("cal"), "insert into t_cal_bd_calrange_entry (fentryid, fid, fseq, fwarehouseid) values (?, ?, ?, ?)",
                new Object[]{8002L, 80L, 2, 401L});
        // autoExeCurBizBillErrorLog reruns the failed log of each listed bill; afterwards the log
        // shows 1 and one cost record exists.
        new CalProcessReExcuteHandle().autoExeCurBizBillErrorLog(Map.of("im_purinbill", List.of(1001L)));
        assertEquals("1", log(1001L, "SUBMIT").getString("success"));
        assertEquals(1, records(1001L).size());

        // Running handle for bill 1000 re-sends write-off record 700, which is logged under
        // ap_verifyrecord with an error text and the business time checked below.
        new CalProcessReExcuteHandle().handle(Map.of("im_purinbill", List.of(1000L)));
        DynamicObject wfLog = log(700L, "PURWRITEOFF");
        assertEquals("ap_verifyrecord", wfLog.getString("bizentityobject"));
        assertTrue(wfLog.getString("errorinfo").startsWith("未找到已审核的核算成本记录"), wfLog.getString("errorinfo"));
        assertEquals(java.sql.Timestamp.valueOf("2024-01-10 00:00:00").getTime(), wfLog.getDate("biztime").getTime());
    }
}
