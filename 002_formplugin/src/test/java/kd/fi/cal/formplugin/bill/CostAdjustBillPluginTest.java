package kd.fi.cal.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;

/**
 * Job D: field states of the cost adjust bill by status and difference type.
 */
public class CostAdjustBillPluginTest {

    @BeforeAll
    public static void data() {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init();
        DB.execute(DBRoute.of("cal"), "insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fbiztype, fdifftype) values (?, ?, ?, ?, ?)",
                new Object[]{7301L, "D-1", "C", "B", "C"});
    }

    @Test
    public void newBillOffersEveryDiffTypeButActualCost() {
        FormView view = FormView.create("cal_costadjustbill", null, null);
        view.open();

        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl("difftype")).getComboItems()) {
            values.add(item.getValue());
        }
        assertEquals(List.of("C", "D", "E", "F"), values);
        List<String> shown = view.takeShown();
        assertTrue(shown.contains("must input true: difftype"), shown.toString());
        assertTrue(shown.contains("enable true: difftype"), shown.toString());
    }

    @Test
    public void auditedBillLocksDiffType() {
        FormView view = FormView.create("cal_costadjustbill", 7301L, null);
        view.open();

        List<String> shown = view.takeShown();
        assertTrue(shown.contains("enable false: difftype"), shown.toString());
    }
}
