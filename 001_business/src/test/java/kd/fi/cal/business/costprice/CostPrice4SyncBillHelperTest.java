/*
 * Prices the entries of synced bill 6001 through CostPrice4SyncBillHelper, writes the result into
 * its cost records with updateCostRecordCost, and checks that an entity without a pricing scheme
 * yields nothing. getCostPrice runs first, and its results are passed into the update together
 * with a quantity per entry.
 */
package kd.fi.cal.business.costprice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * The cost records of a synced bill priced by the scheme of its bill entity, as CostRecordCostHandle calls it.
 */
public class CostPrice4SyncBillHelperTest {

    @BeforeAll
    public static void data() throws Exception {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init(Paths.get(CostPrice4SyncBillHelperTest.class.getResource("/syncbillprice.sql").toURI()).toString());
    }

    @Test
    public void pricesBySchemeAndWritesTheCost() {
        Set<Long> bizBillIds = Collections.singleton(6001L);
        CostPrice4SyncBillHelper helper = new CostPrice4SyncBillHelper("im_purinbill", "billentry", bizBillIds,
                Collections.singleton(100L), java.sql.Date.valueOf("2025-02-10"));
        List<CostPriceResultInfo> results = helper.getCostPrice();

        // M01 takes the latest source (9); M02 has no source with a unit cost and stays unpriced.
        assertEquals(1, results.size());
        assertEquals(1401L, results.get(0).getEntryId().longValue());
        // The result maps a unit-cost field name to its value; compareTo ignores scale, so 9
        // matches 9.00.
        assertEquals(0, new BigDecimal("9").compareTo(results.get(0).getEntryUnitcostMap().get("unitactualcost")));

        Map<Long, BigDecimal> qty = new HashMap<>();
        qty.put(1401L, BigDecimal.TEN);
        // Entry 1401, priced at 9 with quantity 10, gets 9 * 10 = 90 as both its actual and its
        // material cost.
        helper.updateCostRecordCost(bizBillIds, qty, Collections.singletonMap(1401L, 2), results);
        DynamicObject entry = QueryServiceHelper.queryOne("cal_costrecord", "entry.actualcost as actualcost,"
                + "entry.materialcost as materialcost", new QFilter("entry.id", "=", 1401L).toArray());
        // setScale(2) without a rounding mode throws if rounding is needed, so this also checks
        // that both amounts are exact to two places.
        assertEquals("90.00|90.00", entry.getBigDecimal("actualcost").setScale(2) + "|" + entry.getBigDecimal("materialcost").setScale(2));

        // A bill entity without a scheme prices nothing.
        assertEquals(0, new CostPrice4SyncBillHelper("im_saloutbill", "billentry", bizBillIds,
                Collections.singleton(100L), null).getCostPrice().size());
    }
}
