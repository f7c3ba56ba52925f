package kd.fi.cal.business.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.balance.BalanceServiceHelper;

/**
 * The host's balance update of cost records runs the rule's plug-in DomainBalUpdatePlugin, whose
 * transform keeps in-bound, vouchered out-bound and rework rows whose business bill has no group record
 * (domain_bal.sql).
 */
public class DomainBalUpdatePluginTest {

    @BeforeAll
    public static void data() throws Exception {
        // Loaded once before the test; all assertions read this data.
        Store.init(Paths.get(DomainBalUpdatePluginTest.class.getResource("/domain_bal.sql").toURI()).toString());
    }

    @Test
    public void postsOnlyTheRowsTheTransformKeeps() {
        // Five sub-entry ids are posted, but rows the transform drops leave no balance.
        BalanceServiceHelper.updateBalance("cal_costrecord_subentity", new Object[] {1L, 2L, 3L, 4L, 5L});

        List<String> balances = new ArrayList<>();
        // Ordered by material so the assertion does not depend on query order.
        for (DynamicObject bal : QueryServiceHelper.query("cal_bal", "costaccount,material,baseqty,actualcost", null, "material")) {
            balances.add(bal.getLong("costaccount") + "/" + bal.getLong("material") + " " + bal.getBigDecimal("baseqty").intValue()
                    + " " + bal.getBigDecimal("actualcost").intValue());
        }
        // Each line is "costaccount/material baseqty actualcost", with intValue dropping any
        // fraction.
        assertEquals(List.of("200/301 10 100", "200/302 2 20", "200/304 4 40"), balances);
    }
}
