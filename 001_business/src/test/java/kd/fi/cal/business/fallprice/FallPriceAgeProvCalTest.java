/*
 * Builds a provision bill with FallPriceAgeProvCal once for the current period and once after
 * moving the current period forward, then compares each entry's quantity, amount, required, held
 * and provided amounts. provide extracts the stock data and creates the bill, returning its
 * number. entries keys each bill entry by material and the start of its age band.
 */
package kd.fi.cal.business.fallprice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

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
 * Age-based fall price provision, called as the provision operation calls it.
 * Material 300: 100 on hand for 1000, in-bound 40 on 11-20 and 30 on 10-01; bands 0-30 at 5%,
 * 30-90 at 20%, 90+ at 50%. Material 301: 10 for 120, realizable 8 a unit.
 */
public class FallPriceAgeProvCalTest {

    @BeforeAll
    public static void data() throws Exception {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init(Paths.get(FallPriceAgeProvCalTest.class.getResource("/fallprice.sql").toURI()).toString());
    }

    private static String provide() {
        FallPriceAgeProvCal cal = new FallPriceAgeProvCal(new FallPriceSettingParam(1000L), new FallPriceExtractParam(200L, null));
        // The data set from getExtractDataSet goes straight into createProvBill, which returns the
        // new bill number.
        return cal.createProvBill(cal.getExtractDataSet());
    }

    /** "material:agefrom" -> {baseqty, amount, requireamount, hasamount, provamount, lastprovendperiod} */
    private static Map<String, String> entries(String billNo) {
        Map<String, String> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_price_provbill", "entry.material,entry.invagefrom,entry.baseqty,"
                + "entry.amount,entry.requireamount,entry.hasamount,entry.provamount,entry.lastprovendperiod",
                new QFilter("billno", "=", billNo).toArray())) {
            result.put(row.getLong("entry.material") + ":" + row.getInt("entry.invagefrom"),
                    num(row, "entry.baseqty") + "/" + num(row, "entry.amount") + "/" + num(row, "entry.requireamount") + "/"
                            + num(row, "entry.hasamount") + "/" + num(row, "entry.provamount") + "/" + row.getInt("entry.lastprovendperiod"));
        }
        return result;
    }

    private static String num(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        // A null amount would throw here; stripping zeros makes 20.00 read as 20.
        return value.stripTrailingZeros().toPlainString();
    }

    @Test
    public void agesTheStockAndCarriesTheLastProvisionForward() {
        assertEquals("PROV-001", provide());
        Map<String, String> november = entries("PROV-001");
        // 40 for 400 at 5% requires 20, and with nothing held yet all 20 is provided; 30 for 300
        // at 20% requires 60.
        assertEquals("40/400/20/0/20/0", november.get("300:0"));
        assertEquals("30/300/60/0/60/0", november.get("300:30"));
        // the open band takes what the dated bands do not explain: 100 - 70 for 1000 - 700
        assertEquals("30/300/150/0/150/0", november.get("300:90"));
        // a realizable amount replaces the rate: 120 - 8 * 10
        assertEquals("10/120/40/0/40/0", november.get("301:0"));

        // Adds a later period and makes it current, so the next run ages the stock further.
        DB.execute(DBRoute.of("cal"), "insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate,"
                + " fenddate, fisadjustperiod) values (812, '2026-12', 450, 2026, 12, '2026-12-01', '2026-12-31', '0')");
        DB.execute(DBRoute.of("cal"), "update t_cal_sysctrlentry set fcurrentperiodid = 812");
        assertEquals("PROV-002", provide());
        Map<String, String> december = entries("PROV-002");
        // a month later the 11-20 receipt is 41 days old and the 10-01 one over 90
        assertEquals("0/0/0/20/-20/0", december.get("300:0"));
        // 40 for 400 at 20% requires 80, less the 60 held, so 20 is provided.
        assertEquals("40/400/80/60/20/0", december.get("300:30"));
        // The open band now holds 100 - 40 for 1000 - 400: 600 at 50% requires 300, less the 150
        // held, so 150 is provided.
        assertEquals("60/600/300/150/150/0", december.get("300:90"));
        assertEquals("10/120/40/40/0/0", december.get("301:0"));
        // The earlier bill's entry for this band is stamped with the new period's year and number
        // as its last provision end period.
        assertEquals("40/400/20/0/20/202612", entries("PROV-001").get("300:0"));
    }
}
