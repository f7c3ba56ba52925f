/*
 * Tests the account group record list by pressing its toolbar buttons and reading the tables back
 * with plain SQL. The four tests run in @Order against one database that is loaded once: the
 * rebuild and first upgrade, the refreshes of the records the rebuild made, the business upgrade,
 * and a rebuild after both model flags are reset. `column` returns the first column of every row
 * as strings. `click` opens a new list view, presses a button, answers its confirmation when the
 * answer is not null, and waits for background work.
 */
package kd.fi.cal.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.threads.ThreadPools;

/**
 * The account group record list rebuilds and refreshes the account group records and
 * starts the two upgrades; the upgrades leave a calculation order with suppliers first, and so
 * does a rebuild on the old group model.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AccountGroupRecordListTest {

    private static final DBRoute CAL = DBRoute.of("cal");

    @BeforeAll
    public static void data() {
        RequestContext.setMain(new RequestContext("1", 100L));
        // The path is relative, so it resolves against the working directory of the test run.
        Store.init("src/test/resources/account_group_record.sql");
    }

    private static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", CAL, sql, new Object[0])) {
            for (Row row : ds) {
                // The first field of the row meta is read. String.valueOf makes a SQL null into
                // "null" and a count into its digits.
                values.add(String.valueOf(row.get(ds.getRowMeta().getFieldNames()[0])));
            }
        }
        return values;
    }

    private static FormView click(String key, Boolean answer) {
        FormView view = FormView.createList("cal_account_grouprecord", null);
        view.open();
        view.click(key);
        if (answer != null) {
            // The answer goes to the confirmation keyed by the same button key. Without it, the
            // button stops at the question.
            view.confirm(key, answer);
        }
        ThreadPools.awaitIdle();
        return view;
    }

    @Test
    @Order(1)
    public void rebuildKeepsOneBookGroupsThenUpgradeOrdersSuppliersFirst() {
        FormView view = click("bat_rebuild", true);
        assertTrue(view.takeShown().contains("success: 重建成功。"));
        // 9004 spans two books whose book type does not group across books
        assertEquals(List.of("9001", "9002", "9003"), column("select fbizgrouprecordid from t_cal_accountgrouprecord order by 1"));

        click("bar_update", true);
        // The upgrade set the new-model flag. The later checks show no entry missing a book date
        // or bill, and both stop-sync settings off.
        assertEquals(List.of("true"), column("select fvalue from t_cal_dbparam where fkey = 'accountgroup_newmodel'"));
        assertEquals(List.of("0"), column("select count(*) from t_cal_atgrouprecord_entry where fbookdate is null or fcalbillid = 0"));
        assertEquals(List.of("0", "0"), column("select fisstop from t_cal_stopsyncsetting order by fcalorgid"));
        // Material 301's calculation ranges are ordered 801, 802, 803 by group sequence.
        assertEquals(List.of("801", "802", "803"), column("select fcalrangeid from t_cal_sortresult where fmaterialid = 301 order by fgroupseq"));
        assertEquals(List.of("801", "802"), column("select fcalrangeid from t_cal_sortresult where fmaterialid = 302 order by fgroupseq"));
    }

    @Test
    @Order(2)
    public void refreshesAddOnlyTheMissingRecords() {
        DB.execute(CAL, "delete from t_cal_accountgrouprecord where fbizgrouprecordid = 9001");
        // Answering no leaves the deleted record 9001 missing. The second press, answered yes,
        // adds it back.
        click("bar_diffupdate", false);
        assertEquals(List.of("9002", "9003"), column("select fbizgrouprecordid from t_cal_accountgrouprecord order by 1"));
        click("bar_diffupdate", true);
        assertEquals(List.of("9001", "9002", "9003"), column("select fbizgrouprecordid from t_cal_accountgrouprecord order by 1"));

        DB.execute(CAL, "delete from t_cal_accountgrouprecord where fbizgrouprecordid = 9002");
        // This button asks nothing, so no answer is given. It restores the deleted 9002.
        click("bar_diffupdatebyrecord", null);
        assertEquals(List.of("9001", "9002", "9003"), column("select fbizgrouprecordid from t_cal_accountgrouprecord order by 1"));
    }

    @Test
    @Order(3)
    public void businessUpgradeCountsTheBusinessGroupRecordsToo() {
        click("bar_updatebiz", true);
        assertEquals(List.of("true"), column("select fvalue from t_cal_dbparam where fkey = 'bizgroup_model'"));
        // book one's pairs come from the business group records and the account records, book two's only from the latter
        assertEquals(List.of("201-801-802-2", "201-802-803-2", "202-801-802-1"),
                column("select concat(s.fcostaccountid, '-', s.fcalrangeid, '-', t.fcalrangeid, '-', g.fcount) from t_cal_costdomaingroup g "
                        + "join t_cal_costdomain s on s.fid = g.fsdimensionid join t_cal_costdomain t on t.fid = g.ftdimensionid order by 1"));
        assertEquals(List.of("801", "802", "803"), column("select fcalrangeid from t_cal_sortresult where fmaterialid = 301 order by fgroupseq"));
    }

    @Test
    @Order(4)
    public void oldModelRebuildOrdersEveryGroup() {
        // Setting both flags to false and emptying the sort result makes the rebuild take the old
        // model path and produce the order again from scratch.
        DB.execute(CAL, "update t_cal_dbparam set fvalue = 'false' where fkey in ('accountgroup_newmodel', 'bizgroup_model')");
        DB.execute(CAL, "delete from t_cal_sortresult");
        click("bat_rebuild", true);
        // On the old model, every pair counts 1, yet the order below matches the one from the
        // first test.
        assertEquals(List.of("201-801-802-1", "201-802-803-1", "202-801-802-1"),
                column("select concat(s.fcostaccountid, '-', s.fcalrangeid, '-', t.fcalrangeid, '-', g.fcount) from t_cal_costdomaingroup g "
                        + "join t_cal_costdomain s on s.fid = g.fsdimensionid join t_cal_costdomain t on t.fid = g.ftdimensionid order by 1"));
        // the order the new model gave in the first test
        assertEquals(List.of("801", "802", "803"), column("select fcalrangeid from t_cal_sortresult where fmaterialid = 301 order by fgroupseq"));
        assertEquals(List.of("801", "802"), column("select fcalrangeid from t_cal_sortresult where fmaterialid = 302 order by fgroupseq"));
    }
}
