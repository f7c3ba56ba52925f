/*
 * Seeds cost account 7201, named Book M, for org 100. Each test runs ExceExportBillTask with a
 * parameter map whose JSON describes one cost adjust bill with two entries. It then checks the
 * stored bill and the last message sent through the message center. A run with a selected balance
 * id is expected to save the bill with status C and send a success message naming the book. A run
 * with no balance ids is expected to throw, save nothing and send a failure message.
 */
package kd.fi.cal.formplugin.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * The balance summary's export task creates and audits cost adjust bills.
 */
public class ExceExportBillTaskTest {

    @BeforeAll
    public static void data() {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init();
        DB.execute(DBRoute.of("cal"), "insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (?, ?, ?, ?)",
                new Object[]{7201L, "CA-M", "Book M", 100L});
    }

    /**
     * Every id is passed as a string except balanceids, which is a list. The billno is a parameter
     * so each test can look up only its own bill. The bill's entries adjust material 300 by 12.5
     * and material 301 by -2, while the balance list carries only material 300.
     */
    private static Map<String, Object> params(String billno, List<Object> balanceIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", "1");
        params.put("calorgId", "100");
        params.put("costaccountId", "7201");
        params.put("sumType", "A");
        params.put("balanceids", balanceIds);
        params.put("costAdjustBillList", "[{\"billno\":\"" + billno + "\",\"calorg\":100,\"costaccount\":7201,\"biztype\":\"B\","
                + "\"difftype\":\"B\",\"entryentity\":[{\"material\":300,\"adjustamt\":12.5},{\"material\":301,\"adjustamt\":-2}]}]");
        params.put("balanceCostAdjustBillList", "[{\"costaccount\":7201,\"entry\":[{\"material\":300,\"adjustamt\":12.5}]}]");
        return params;
    }

    /**
     * Only the newest message is checked, so a test sees what its own run sent; with no message
     * sent at all, get fails on index -1.
     */
    private static MessageInfo lastMessage() {
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void createsAndAuditsTheBills() {
        new ExceExportBillTask().execute(RequestContext.get(), params("M-1", Collections.singletonList(1)));

        DynamicObject bill = QueryServiceHelper.queryOne("cal_costadjustbill", "id,billstatus,costaccount",
                new QFilter("billno", "=", "M-1").toArray());
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(7201L, bill.getLong("costaccount"));
        // Querying an entry field gives one row per entry, so 2 means both JSON entries were
        // saved.
        assertEquals(2, QueryServiceHelper.query("cal_costadjustbill", "entryentity.adjustamt",
                new QFilter("id", "=", bill.getLong("id")).toArray()).size());
        assertEquals("成本账簿【Book M】出单全部成功", lastMessage().getContent());
    }

    @Test
    public void noBalanceSelectedWritesNothing() {
        // With an empty balance list the task throws, and the checks after it show that no bill
        // under M-2 was written and a failure message was still sent.
        assertThrows(KDBizException.class,
                () -> new ExceExportBillTask().execute(RequestContext.get(), params("M-2", Collections.emptyList())));

        assertEquals(0, QueryServiceHelper.query("cal_costadjustbill", "id", new QFilter("billno", "=", "M-2").toArray()).size());
        assertEquals("出单失败：选中数据未生成成本调整单,请检查", lastMessage().getContent());
    }
}
