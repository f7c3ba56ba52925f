/*
 * Runs FIFOCalculate on chosen cost record ids with an audit flag and cost account 200, then
 * checks entry costs, FIFO balance layers and out-cost report lines read back from the store. Flag
 * "1" consumes layers oldest first and "0" takes a bill back. The helpers entry, layers and
 * assertCost read the stored results. The store is loaded once from two fixtures and is shared by
 * every test, and each test reads its own bills and materials.
 */
package kd.fi.cal.business.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * FIFO out-cost of one cost account's cost records, called as a caller makes the call.
 */
public class FIFOCalculateTest {

    @BeforeAll
    public static void data() throws Exception {
        // Sets the main request context for the thread before the store is loaded and before any
        // calculation runs.
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init(Paths.get(FIFOCalculateTest.class.getResource("/calout_base.sql").toURI()).toString(),
                Paths.get(FIFOCalculateTest.class.getResource("/fifocalculate.sql").toURI()).toString());
    }

    /**
     * Aliases the entry's actual cost, unit cost and calculated flag as cost, unit and iscal for
     * the checks below.
     */
    private static DynamicObject entry(String billno) {
        return QueryServiceHelper.queryOne("cal_costrecord", "entry.actualcost as cost,entry.unitactualcost as unit,entry.iscalculated as iscal",
                new QFilter("billno", "=", billno).toArray());
    }

    /** Layers of a material, oldest first: "qty/cost" */
    private static List<String> layers(long material) {
        // Sorted by business date then bill number, so the list reads oldest layer first;
        // stripping trailing zeros turns 5.00 into 5, so layers compare as short strings.
        List<String> layers = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_balance_fifo", "endqty,endcost",
                new QFilter("material", "=", material).toArray(), "bizdate,billno")) {
            layers.add(row.getBigDecimal("endqty").stripTrailingZeros().toPlainString() + "/"
                    + row.getBigDecimal("endcost").stripTrailingZeros().toPlainString());
        }
        return layers;
    }

    private static void assertCost(String billno, String cost, String unit) {
        DynamicObject entry = entry(billno);
        // compareTo ignores scale, so 19 equals a stored 19.00; the bill number is the failure
        // message.
        assertEquals(0, new BigDecimal(cost).compareTo(entry.getBigDecimal("cost")), billno);
        assertEquals(0, new BigDecimal(unit).compareTo(entry.getBigDecimal("unit")), billno);
    }

    @Test
    public void outBoundTakesTheOldestLayersAndAnUnAuditGivesTheQuantityBack() {
        new FIFOCalculate(new Long[]{1001L, 1002L, 1003L, 1004L, 1005L, 1006L}, "cal_costrecord", "1", 200L).calculate();

        // 8 out of 5 @ 2 and 10 @ 3: 10 + 3 * 3 = 19; then 10 out of the 7 left: the last layer goes below zero
        assertCost("OUT-1", "19", "2.375");
        // OUT-2 takes 10 from the 7 left at 3: 10 * 3 = 30, and the layer ends at 7 - 10 = -3,
        // which is -3 * 3 = -9.
        assertCost("OUT-2", "30", "3");
        assertEquals("[0/0, -3/-9]", layers(601L).toString());
        // OUT-3 costs 15 at 5 a unit, so 3 units leave material 602 and one unit at 5 stays.
        assertCost("OUT-3", "15", "5");
        assertEquals("[1/5]", layers(602L).toString());
        assertTrue(entry("OUT-1").getBoolean("iscal"));
        List<String> outStrs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_calculateoutrpt", "entryentity.outstr as outstr,entryentity.balancestr as balancestr",
                new QFilter("material", "=", 601L).toArray(), "entryentity.seq")) {
            outStrs.add(row.getString("outstr") + " | " + row.getString("balancestr").trim());
        }
        // Report rows are read in entry sequence; index 4 is OUT-1's line, 8 out at 2.375, against
        // the 7 at 3 still on hand.
        assertEquals("8.00 * 2.3750 = 19.00 | 7.00 * 3.0000 = 21.00", outStrs.get(4));
        // Negative amounts are shown in brackets: 3 below zero at 3 prints as (-9.00).
        assertEquals("10.00 * 3.0000 = 30.00 | (-3.00) * 3.0000 = (-9.00)", outStrs.get(6));

        // un-audit of OUT-3 puts its 3 @ 5 back as a layer of its own
        new FIFOCalculate(new Long[]{1006L}, "cal_costrecord", "0", 200L).calculate();
        assertEquals("[1/5, 3/15]", layers(602L).toString());
    }

    @Test
    public void anOutBoundWithNothingOnHandStopsAndWritesNothing() {
        // Out-bound 1007 finds no layer on hand and the calculation throws; the message starts
        // with a fixed text and names the material number M04.
        KDBizException error = assertThrows(KDBizException.class,
                () -> new FIFOCalculate(new Long[]{1007L}, "cal_costrecord", "1", 200L).calculate());

        assertTrue(error.getMessage().startsWith("单位成本小于等于0"), error.getMessage());
        assertTrue(error.getMessage().contains("M04"), error.getMessage());
        // Nothing is written: the entry keeps cost and unit cost 0 and no layer is created for
        // material 604.
        assertCost("OUT-4", "0", "0");
        assertTrue(layers(604L).isEmpty());
    }

    @Test
    public void anInBoundTargetOfAGroupTakesItsSourceCost() {
        // The target takes 2 units at 7 = 14 from its source, is marked with price source C, and
        // that becomes the material's only layer.
        new FIFOCalculate(new Long[]{1009L}, "cal_costrecord", "1", 200L).calculate();

        assertCost("IN-6", "14", "7");
        assertEquals("C", QueryServiceHelper.queryOne("cal_costrecord", "entry.costpricesource as src",
                new QFilter("billno", "=", "IN-6").toArray()).getString("src"));
        assertEquals("[2/14]", layers(603L).toString());
    }

    @Test
    public void anOutBoundOverTwoSubElementsCostsTheirSum() {
        // Cost adds across sub-elements, 4 + 2 = 6, and 6 over a quantity of 2 gives the unit cost
        // 3.
        new FIFOCalculate(new Long[]{1011L, 1012L}, "cal_costrecord", "1", 200L).calculate();

        // material 4 and fee 2
        assertCost("OUT-6", "6", "3");
    }
}
