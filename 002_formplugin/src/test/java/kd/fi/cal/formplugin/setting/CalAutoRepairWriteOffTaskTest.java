/*
 * Loads two SQL scripts from the test resources, then runs the repair job and calls the write-off
 * services directly. Each check reads the cost records of one business bill as compact strings, or
 * the business log row of a bill. records formats every cost record entry of a bill, ordered by
 * id, as billno:status:qty:cost:writeoffid. call loads an entity by id, or builds an empty one
 * carrying that id, and runs doServiceSync with an action name, returning errors keyed by id.
 * Later steps of the second test build on its own earlier write-offs, so their order matters.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * The repair task un-writes-off the A record of a gone write-off record; its sub-tasks write off the records
 * no cost record shows, splitting the cost records into A and B; the write-off and un-write-off rules.
 */
public class CalAutoRepairWriteOffTaskTest {

    /**
     * Both scripts are loaded once for the class, so both tests share the same rows and the first
     * test's changes stay visible to the second.
     */
    @BeforeAll
    public static void data() throws Exception {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init(Paths.get(CalAutoRepairWriteOffTaskTest.class.getResource("/wf_writeoff.sql").toURI()).toString(),
                Paths.get(CalAutoRepairWriteOffTaskTest.class.getResource("/wf_writeoff_rules.sql").toURI()).toString());
    }

    /** billno:status:qty:cost:writeoffid of the bill's cost records, by id. */
    private static List<String> records(long bizBillId) {
        // trim turns a blank status into nothing between the colons, and stripTrailingZeros prints
        // 4.00 as 4. For example, qty 4, cost 20 and write-off 700 give
        // "PUR-001-A-202401-001:A:4:20:700".
        return QueryServiceHelper.query("cal_costrecord", "billno,writeoffstatus,entry.baseqty,entry.actualcost,entry.writeoffid",
                new QFilter("bizbillid", "=", bizBillId).toArray(), "id").stream()
                .map(r -> r.getString("billno") + ":" + r.getString("writeoffstatus").trim() + ":"
                        + r.getBigDecimal("entry.baseqty").stripTrailingZeros().toPlainString() + ":"
                        + r.getBigDecimal("entry.actualcost").stripTrailingZeros().toPlainString() + ":" + r.getLong("entry.writeoffid"))
                .collect(Collectors.toList());
    }

    /**
     * queryOne gives null when the bill has no log row, which is what the check on 703 relies on.
     */
    private static DynamicObject log(long bizBillId) {
        return QueryServiceHelper.queryOne("cal_businesslog", "actionname,success,errorinfo",
                new QFilter("bizbillid", "=", bizBillId).toArray());
    }

    /**
     * When nothing is stored under the id, an empty entity with just that id is sent, so the
     * services can still be called for it.
     */
    private static Map<?, ?> call(String service, String action, String entity, long id) {
        DynamicObject[] records = BusinessDataServiceHelper.load(new Object[]{id}, EntityMetadataCache.getDataEntityType(entity));
        if (records.length == 0) {
            records = new DynamicObject[]{BusinessDataServiceHelper.newDynamicObject(entity)};
            records[0].set("id", id);
        }
        return (Map<?, ?>) DispatchServiceHelper.invokeBizService("fi", "cal", service, "doServiceSync", new Object[]{action, null, records});
    }

    @Test
    public void taskUnWritesOffGoneRecordsAndSubTasksSplitTheUnshownOnes() {
        // the window counts back from today: far enough to reach the data of Jan 2024
        String days = String.valueOf(ChronoUnit.DAYS.between(LocalDate.of(2023, 12, 1), LocalDate.now()));
        // bookdatedayrange is passed as a count of days in a string.
        JobClient.run(CalAutoRepairWriteOffTask.class.getName(), new HashMap<>(Map.of("bookdatedayrange", days, "splitbookdatedaystr_param", "500")), "repair");
        // The job's work runs on thread pools, so the checks wait until they are idle.
        ThreadPools.awaitIdle();

        // Bill 1000's original record of 10 at 50 stays, and the split parts add back to it: A is
        // 4 at 20 linked to write-off 700, and B is 6 at 30 with no link.
        assertEquals(List.of("CR-001::10:50:0", "PUR-001-A-202401-001:A:4:20:700", "PUR-001-B-202401:B:6:30:0"), records(1000L));
        assertEquals(List.of("CR-003::8:40:0", "SAL-001-A-202401-001:A:3:15:800", "SAL-001-B-202401:B:5:25:0"), records(2000L));
        assertEquals(List.of("CR-002:B:6:30:0"), records(1001L));
        // Write-off 799 is gone, so its A record is un-written-off and a successful PURUNWRITEOFF
        // is logged; 703 leaves no log row at all.
        assertEquals("PURUNWRITEOFF", log(799L).getString("actionname"));
        assertEquals("1", log(799L).getString("success"));
        assertNull(log(703L));

    }

    @Test
    public void writeOffRules() {
        // A refused call reports its message under the id that was sent.
        Map<?, ?> errors = call("CalBizService", "PURWRITEOFF", "ap_verifyrecord", 702L);
        assertTrue(String.valueOf(errors.get(702L)).contains("业务数据多核销"), errors.toString());
        // The refused undo leaves bill 1003's A record linked to 798.
        errors = call("CalCheckService", "PURUNWRITEOFF", "ap_verifyrecord", 798L);
        assertTrue(String.valueOf(errors.get(798L)).contains("已生成凭证"), errors.toString());
        assertEquals(List.of("PUR-004-A-202401-001:A:1:5:798"), records(1003L));

        // blue PUR-005 against red PUR-006: the red record is used up and ends in Jan 2024
        assertEquals(Collections.emptyMap(), call("CalBizService", "PURWRITEOFF", "ap_verifyrecord", 704L));
        assertEquals(List.of("CR-014::5:25:0", "PUR-005-A-202401-001:A:2:10:704", "PUR-005-B-202401:B:3:15:0"), records(1004L));
        assertEquals(List.of("CR-015::-2:-10:0", "PUR-006-A-202401-001:A:-2:-10:704"), records(1005L));
        assertEquals(202401L, QueryServiceHelper.queryOne("cal_costrecord", "writeoffendperiod",
                new QFilter("id", "=", 3015L).toArray()).getLong("writeoffendperiod"));

        // the rest of PUR-005 written off (its B record goes), then 704 undone: a B record of 2 comes back, PUR-006 is whole again
        DB.execute(DBRoute.of("cal"), "insert into t_ap_verifyrecord (fid, fbillid, fbillno, fbilltype, fbillentryid, fverifybaseqty, fverifyseq) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{705L, 1004L, "PUR-005", "im_purinbill", 100401L, 3, 2});
        DB.execute(DBRoute.of("cal"), "insert into t_ap_verifyrecord_entry (fentryid, fid, fseq, fe_billtype, fe_billid, fe_verifybaseqty, fe_iswrittenoff) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{7051L, 705L, 1, "ap_finapbill", 1500L, 3, "0"});
        // After 705 the B record of 3 is replaced by a second A record of 3 at 15.
        assertEquals(Collections.emptyMap(), call("CalBizService", "PURWRITEOFF", "ap_verifyrecord", 705L));
        assertEquals(List.of("CR-014::5:25:0", "PUR-005-A-202401-001:A:2:10:704", "PUR-005-A-202401-002:A:3:15:705"), records(1004L));
        // Undoing 704 removes its A record; a B record of 2 at 10 comes back still showing 704,
        // and red bill 1005 returns to a single B record.
        assertEquals(Collections.emptyMap(), call("CalCheckService", "PURUNWRITEOFF", "ap_verifyrecord", 704L));
        assertEquals(List.of("CR-014::5:25:0", "PUR-005-A-202401-002:A:3:15:705", "PUR-005-B-202401:B:2:10:704"), records(1004L));
        assertEquals(List.of("CR-015:B:-2:-10:0"), records(1005L));
    }
}
