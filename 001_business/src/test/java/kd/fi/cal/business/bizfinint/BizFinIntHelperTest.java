/*
 * Tests BizFinIntHelper against data loaded from bizfinint.sql and against request-id lists kept
 * in the distributed cache. One test reverses request REQ-1. It checks that only the vouchers,
 * cost records and coordination rows of REQ-2 remain, and that REQ-1 is removed from the cache
 * lists. The other test checks that checkBizFinIntParam passes until the im parameter INV0005 is
 * set to true, and then throws.
 */
package kd.fi.cal.business.bizfinint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributedCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A business-finance request reversed as the coordination's caller asks (bizfinint.sql), and the
 * guard against real-time vouchers.
 */
public class BizFinIntHelperTest {

    /**
     * The cache region is the one BizFinIntOrderRedisLock uses, so the test reads and writes the
     * same comma-separated request lists.
     */
    private static final DistributedCache LOCKS = CacheFactory.getCommonCacheFactory()
            .getDistributedCache(BizFinIntOrderRedisLock.CACHE_REGION);

    @BeforeAll
    public static void data() throws Exception {
        // The request context is set before Store.init and before any cache or database access.
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init(Paths.get(BizFinIntHelperTest.class.getResource("/bizfinint.sql").toURI()).toString());
        // Key ...-300 lists both requests and key ...-301 lists only REQ-2, so a reversal of REQ-1
        // should change the first key and leave the second as it is.
        LOCKS.put("fi-cal-costrec-200-300", "REQ-1,REQ-2");
        LOCKS.put("fi-cal-costrec-200-301", "REQ-2");
    }

    /**
     * Reads one field from every row of the entity, sorted by that field, so the assertions do not
     * depend on the order of inserts.
     */
    private static List<String> column(String entity, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, field, null, field)) {
            values.add(row.getString(field));
        }
        return values;
    }

    @Test
    public void reversesOneRequest() {
        // After this call, every listed table keeps only the rows of REQ-2. The value
        // "REQ-1,REQ-2" shrinks to "REQ-2", and "REQ-2" stays unchanged.
        new BizFinIntHelper().doReverseByReqId("REQ-1", Set.of(1001L, 1002L));

        assertEquals(List.of("V-3"), column("gl_voucher", "billno"));
        assertEquals(List.of("CR-3"), column("cal_costrecord", "billno"));
        assertEquals(List.of("REQ-2"), column("im_taskcollaborate", "requestid"));
        assertEquals("REQ-2", LOCKS.get("fi-cal-costrec-200-300"));
        assertEquals("REQ-2", LOCKS.get("fi-cal-costrec-200-301"));
    }

    @Test
    public void refusesWithRealTimeVouchers() {
        // This first call must not throw, because at this point no parameter row exists.
        new BizFinIntHelper().checkBizFinIntParam();
        // Inserting INV0005 as "true" for the im app at org 0 makes the second call throw
        // KDBizException.
        DB.execute(DBRoute.of("cal"), "insert into t_bos_sysparameter (fid, fappid, forgid, fparamkey, fparamvalue, fvaluetype) "
                + "values (?, ?, ?, ?, ?, ?)", new Object[] {801L, "im", 0L, "INV0005", "true", "boolean"});
        KDBizException e = assertThrows(KDBizException.class, () -> new BizFinIntHelper().checkBizFinIntParam());
        assertTrue(e.getMessage().contains("已启用业财一体化，实时生成凭证。不允许使用此功能。"), e.getMessage());
    }
}
