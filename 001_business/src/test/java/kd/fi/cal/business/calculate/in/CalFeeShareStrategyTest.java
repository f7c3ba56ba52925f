/*
 * Runs CalFeeShareStrategy against a store seeded from feeshare.sql and checks the results: cost
 * record entries, balances, adjust bills, difference bills and share rows. Seeding runs once for
 * the class, and each test reads its own share records and cost entries. The tests cover
 * write-back in an open period, adjust bills for a closed one, a rerun that is skipped, a
 * per-record currency conversion and a rollback on failure.
 */
package kd.fi.cal.business.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;

/**
 * A fee share record applied to the in-bound cost records of its bill entries, in one transaction.
 */
public class CalFeeShareStrategyTest {

    @BeforeAll
    public static void data() throws Exception {
        // Sets a request context with "1" and 100 before the store and services are used.
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init(Paths.get(CalFeeShareStrategyTest.class.getResource("/feeshare.sql").toURI()).toString());
        // Builds the balance of cost record 1001 before any share, so the balance check later sees
        // only the shared fee added on top of it.
        new BalanceOpInvoker().invokeCostRecordUpdateBalOp(Collections.singleton(1001L), BalanceSourceEnum.COSTRECORD_CREATE);
    }

    private static List<DynamicObject> records(Object... ids) {
        // Loads full share records with their entries, as the strategy's constructor takes them.
        return Arrays.asList(BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("cal_feeshare_newrecord")));
    }

    private static DynamicObject entry(long entryId) {
        // Aliases flatten the entry fields so the test can read them by short names.
        return QueryServiceHelper.queryOne("cal_costrecord", "entry.actualcost as actualcost,entry.fee as fee,"
                + "entry.unitactualcost as unit,entry.isallocate as isallocate,entry.totalsharefee as totalsharefee",
                new QFilter("entry.id", "=", entryId).toArray());
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // Compares with compareTo, so 170 and 170.00 are equal, which equals() would reject.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    public void sharesToTheBooksOfEachBillEntryOnce() {
        new CalFeeShareStrategy(records(5001L)).execute();

        // Main book, open period: 10 and 30 USD at 7 go to the fee and the unit cost; the balance follows.
        DynamicObject m1 = entry(1101L);
        // 10 USD at 7 gives a fee of 70 on a prior cost of 100. The unit cost of 17 implies a
        // quantity of 10.
        assertAmount("170", m1.getBigDecimal("actualcost"));
        assertAmount("70", m1.getBigDecimal("fee"));
        assertAmount("17", m1.getBigDecimal("unit"));
        assertTrue(m1.getBoolean("isallocate"));
        // The total share fee stays in the share currency, 10, while fee holds the converted 70.
        assertAmount("10", m1.getBigDecimal("totalsharefee"));
        // 30 USD at 7 adds 210 to entry 1102.
        assertAmount("510", entry(1102L).getBigDecimal("actualcost"));
        // One share detail row for each entry written back.
        assertEquals(2, QueryServiceHelper.query("cal_fee_sharedetail", "id", new QFilter("sharercdid", "=", 5001L).toArray()).size());
        DynamicObject bal = QueryServiceHelper.queryOne("cal_bal", "actualcost_bal",
                new QFilter("costaccount", "=", 200L).and("material", "=", 400L).toArray());
        // The balance of book 200 and material 400 follows the written-back cost of entry 1101.
        assertAmount("170", bal.getBigDecimal("actualcost_bal"));

        // Book 201, closed January: an audited actual-cost adjust bill for M01, one fee difference bill for both.
        DynamicObjectCollection adjusts = QueryServiceHelper.query("cal_costadjustbill", "billstatus,difftype,createtype,"
                + "entryentity.invbillentryid as entryid,entryentity.adjustamt as amt,bookdate",
                new QFilter("feeshareflag", "=", 5001L).toArray());
        assertEquals(1, adjusts.size());
        // Status, diff type, create type and target entry are joined into one string so a single
        // assert checks all four.
        assertEquals("C|B|D|1201", adjusts.get(0).getString("billstatus") + "|" + adjusts.get(0).getString("difftype") + "|"
                + adjusts.get(0).getString("createtype") + "|" + adjusts.get(0).getLong("entryid"));
        assertAmount("70", adjusts.get(0).getBigDecimal("amt"));
        // The book date is moved up to the begin date of book 201's current period.
        assertEquals("2025-02-15", new SimpleDateFormat("yyyy-MM-dd").format(adjusts.get(0).getDate("bookdate")));
        DynamicObjectCollection diffs = QueryServiceHelper.query("cal_stdcostdiffbill", "billstatus,entryentity.adjustamt as amt",
                new QFilter("feeshareflag", "=", 5001L).toArray(), "entryentity.adjustamt");
        assertEquals(2, diffs.size());
        assertAmount("70", diffs.get(0).getBigDecimal("amt"));
        assertAmount("210", diffs.get(1).getBigDecimal("amt"));
        assertEquals(2, QueryServiceHelper.query("cal_fee_totalsharefee", "id", new QFilter("feeshareid", "=", 5001L).toArray()).size());

        // A record that has results is not shared again.
        new CalFeeShareStrategy(records(5001L)).execute();
        assertAmount("170", entry(1101L).getBigDecimal("actualcost"));
        assertEquals(1, QueryServiceHelper.query("cal_costadjustbill", "id", new QFilter("feeshareflag", "=", 5001L).toArray()).size());
    }

    @Test
    public void eachRecordIsConvertedInItsOwnCurrency() {
        // 1 USD at 7 and 20 CNY, shared in one run to the same entry of the main book.
        new CalFeeShareStrategy(records(5003L, 5004L)).execute();

        // 1 USD at 7 plus 20 CNY unconverted add 27 to a base of 100.
        assertAmount("127", entry(1401L).getBigDecimal("actualcost"));
    }

    @Test
    public void aFailingWriteLeavesNothingOfTheRun() {
        // The unit cost of a zero-quantity entry divides by zero: the run rolls back the amounts it had written.
        assertThrows(RuntimeException.class, () -> new CalFeeShareStrategy(records(5002L)).execute());

        DynamicObject m = entry(1301L);
        assertAmount("50", m.getBigDecimal("actualcost"));
        // The allocate flag is back to false, so the write of the failed run did not persist.
        assertEquals(false, m.getBoolean("isallocate"));
    }
}
