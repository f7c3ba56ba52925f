package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The real-time costing task costs the buffered cost records by their entries' method, and
 * sets a failing material aside; a buffer of two bill kinds is costed one kind at a time.
 */
public class CalInTimeTaskTest {

    /**
     * The first script is a path relative to the working directory, so this class must run from
     * the module directory.
     */
    @BeforeAll
    public static void data() throws Exception {
        RequestContext.setMain(new RequestContext("1", 100L));
        // the org, cost account, period and materials of the business module's FIFO test
        Store.init("../001_business/src/test/resources/calout_base.sql",
                Paths.get(CalInTimeTaskTest.class.getResource("/calintimetask.sql").toURI()).toString());
    }

    /**
     * A field written as "x as y" is read by its alias after the last space. BigDecimals are
     * stripped, so 6.00 prints as 6.
     */
    private static List<String> rows(String entity, String fields, String orderBy) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter[0], orderBy)) {
            StringBuilder sb = new StringBuilder();
            for (String field : fields.split(",")) {
                Object value = row.get(field.substring(field.lastIndexOf(' ') + 1));
                sb.append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value).append(' ');
            }
            rows.add(sb.toString().trim());
        }
        return rows;
    }

    @Test
    public void costsTheBufferedBillsAndSetsAFailingMaterialAside() {
        // Costs only the listed materials in their buffer entries.
        new CalInTimeTask().execute(RequestContext.get(), Collections.singletonMap("matIdStrs", "601,602,603,604"));

        // FIFO 3 @ 2; moving average (40 + 60) / 20 * 5; standard cost 14; M04 has nothing on hand
        assertEquals("[IN-11 10 C A, OUT-11 6 C A, IN-21 40, IN-22 60 C A, OUT-21 25 C A, OUT-31 14 C A, OUT-41 0 B B]",
                rows("cal_costrecord", "billno,entry.actualcost as cost,entry.entrystatus as st,entry.ecalstatus as cst",
                        "entry.material,bookdate").toString());
        // Material 604 stays in the buffer after one costing attempt and is recorded once as a
        // failed cost domain.
        assertEquals("[604 2 1]", rows("cal_bufferpool", "material,issucess,caltimes", null).toString());
        assertEquals("[604 1]", rows("cal_failcostdomain", "material,times", null).toString());

        // within its back-off time the failed material is not costed again
        new CalInTimeTask().execute(RequestContext.get(), Collections.singletonMap("matIdStrs", "604"));
        assertEquals("[604 2 1]", rows("cal_bufferpool", "material,issucess,caltimes", null).toString());

        // one buffer: OUT-11 un-audited (01-04) and ADJ-11 (+3 on IN-11, 01-06) audited; each runs as its own bill
        DB.execute(DBRoute.of("cal"), "update t_cal_calcostrecord set fbillstatus = ? where fid = ?", new Object[]{"A", 1102L});
        // Both rows have material 601 and the same action time but different entities, so the task
        // has to split them and run each as its own bill.
        DB.executeBatch(DBRoute.of("cal"), "insert into t_cal_bufferpool (fid, fmaterialid, fbillid, fentryid, factionname,"
                + " factiontime, fentity, fbookdate, fissucess) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", Arrays.asList(
                new Object[]{9501L, 601L, 1501L, 2501L, "AUDIT", "2025-01-06 11:00:00", "cal_costadjustbill", "2025-01-06", "0"},
                new Object[]{9502L, 601L, 1102L, 2102L, "UNAUDIT", "2025-01-06 11:00:00", "cal_costrecord", "2025-01-04", "0"}));
        new CalInTimeTask().execute(RequestContext.get(), Collections.singletonMap("matIdStrs", "601"));
        assertEquals("[IN-11 2 7, OUT-11 3 6]", rows("cal_balance_fifo", "billno,endqty,endcost", "bizdate").toString());
        assertEquals("[ADJ-11 C A]", rows("cal_costadjustbill", "billno,entryentity.entrystatus as st,entryentity.ecalstatus as cst", null).toString());
        // The rows for 601 are consumed, and 604's buffer row is unchanged.
        assertEquals("[604 2 1]", rows("cal_bufferpool", "material,issucess,caltimes", null).toString());
    }
}
