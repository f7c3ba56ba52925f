/*
 * Configures a DomainReCalHandle with one cost account, a date window and two materials, runs it
 * on the cost record entity, then reads every entry's key back to check that the chosen entries
 * were rewritten and the others kept their old value.
 */
package kd.fi.cal.business.calculate.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The cost-domain key recompute, called as a caller sets it up (domain_recal.sql).
 */
public class DomainReCalHandleTest {

    @BeforeAll
    public static void data() throws Exception {
        // Loads the fixture once before the only test; getResource returns null for a missing
        // file, so a wrong name fails here with a NullPointerException.
        Store.init(Paths.get(DomainReCalHandleTest.class.getResource("/domain_recal.sql").toURI()).toString());
    }

    @Test
    public void rewritesTheKeysOfTheChosenEntries() {
        DomainReCalHandle handle = new DomainReCalHandle();
        handle.setCostActIds(Collections.singletonList(200L));
        handle.setStartDate(Timestamp.valueOf("2024-01-01 00:00:00"));
        handle.setEndDate(Timestamp.valueOf("2024-02-01 00:00:00"));
        handle.setMatIds(Arrays.asList(300L, 301L));
        handle.handle("cal_costrecord");

        Map<Long, String> keys = new HashMap<>();
        // A null filter reads every entry, so the untouched entries 21 and 31 can be checked as
        // well as the rewritten ones.
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id,entry.costdomainkey", null)) {
            keys.put(row.getLong("entry.id"), row.getString("entry.costdomainkey"));
        }
        // Only entries 11 and 12 match the account, window and materials, so the handle reports a
        // count of 2.
        assertEquals(2, handle.getEntryCount());
        // account|range|material|divide values (only a range without entries keeps them)|dimension values
        assertEquals("200|80|300|400_|L1_", keys.get(11L));
        assertEquals("200|81|301||#_", keys.get(12L));
        // the end date is left out; another account is not chosen
        assertEquals("old", keys.get(21L));
        assertEquals("old", keys.get(31L));
    }
}
