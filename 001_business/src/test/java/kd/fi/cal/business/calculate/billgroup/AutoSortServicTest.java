package kd.fi.cal.business.calculate.billgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.threads.ThreadPools;

/**
 * The calculation order of cost domains (a supplying domain before the one it supplies),
 * in full and through the sort queue.
 */
public class AutoSortServicTest {

    /**
     * Every table these tests write and read is reached through the cal route.
     */
    private static final DBRoute CAL = DBRoute.of("cal");

    @BeforeAll
    public static void data() {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init();
        // domains 1..4: material 301 in cal ranges 801..804; 5, 6: material 302; 7, 8: material 303
        for (long i = 1; i <= 8; i++) {
            long material = i <= 4 ? 301 : i <= 6 ? 302 : 303;
            DB.execute(CAL, "insert into t_cal_costdomain (fid, fdimensionkey, fcostaccountid, fcalrangeid, fmaterialid, fperiodid, faccounttype) values (?, ?, 201, ?, ?, 202406, 'A')",
                    new Object[]{i, "k" + i, 800 + i, material});
        }
        // the chain 1 -> 2 -> 3 -> 4 given back to front, a loop 5 <-> 6, and 4 -> 1 with no pairs left (count 0)
        group(11, 3, 4, 1);
        group(12, 2, 3, 2);
        group(13, 1, 2, 1);
        group(14, 5, 6, 1);
        group(15, 6, 5, 1);
    }

    /**
     * Adds a pair from source domain s to target domain t, copying keys, ids and materials from
     * t_cal_costdomain, so both domains must already exist. fsortid starts at 0, and
     * fissamematerial is '1' only when both domains share a material.
     */
    private static void group(long id, long s, long t, long count) {
        DB.execute(CAL, "insert into t_cal_costdomaingroup (fid, fdimensionkey, fsdimensionkey, ftdimensionkey, fsdimensionid, ftdimensionid, fcount, fsortid, fsmaterialid, ftmaterialid, fissamematerial, fisdiffdomain) "
                + "select ?, ?, s.fdimensionkey, t.fdimensionkey, s.fid, t.fid, ?, 0, s.fmaterialid, t.fmaterialid, case when s.fmaterialid = t.fmaterialid then '1' else '0' end, '1' "
                + "from t_cal_costdomain s, t_cal_costdomain t where s.fid = ? and t.fid = ?", new Object[]{id, "g" + id, count, s, t});
    }

    /** cost domain ids of a material in calculation order */
    private static List<Long> order(long material) {
        // Ordered by group sequence, then entry sequence, so domains of one group keep their
        // stored order.
        List<Long> ids = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", CAL, "select e.fdimensionid from t_cal_sortresult s join t_cal_sortresult_entryentity e on e.fid = s.fid "
                + "where s.fmaterialid = ? order by s.fgroupseq, e.fseq", new Object[]{material})) {
            for (Row row : ds) {
                ids.add(row.getLong("fdimensionid"));
            }
        }
        return ids;
    }

    @Test
    public void fullSortPutsSuppliersFirstAndQueueSortsNewGroups() {
        // The full sort must run first: the queue test below relies on its results for materials
        // 301 and 302.
        new AutoSortServic().sort();
        assertEquals(List.of(1L, 2L, 3L, 4L), order(301));
        // a loop keeps both domains together, in the order they entered the graph
        assertEquals(List.of(5L, 6L), order(302));

        // a new pair 8 -> 7 and a dead pair 4 -> 1: the queue's consumer re-sorts what they touch
        group(16, 8, 7, 1);
        group(17, 4, 1, 0);
        // The queue call is made inside a transaction handle. Results are read only after
        // awaitIdle, because the queue's consumer does the sorting.
        try (TXHandle tx = TX.required()) {
            new AutoSortServic().sortByAsync(new HashSet<>(List.of(16L, 17L)));
        }
        ThreadPools.awaitIdle();
        // 8 comes before 7 because 8 supplies 7 in group 16, although domain 7 was inserted first.
        assertEquals(List.of(8L, 7L), order(303));
        // The zero-count pair 4 -> 1 must not close the chain into a loop, so material 301 keeps
        // its order.
        assertEquals(List.of(1L, 2L, 3L, 4L), order(301));
        // The new pair's fsortid must now point at a sort result of material 303.
        try (DataSet ds = DB.queryDataSet("test", CAL, "select s.fsortlistid from t_cal_costdomaingroup g join t_cal_sortresult s on s.fsortlistid = g.fsortid where g.fid = 16 and s.fmaterialid = 303", new Object[0])) {
            assertTrue(ds.hasNext());
        }
    }
}
