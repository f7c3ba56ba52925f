/*
 * Loads the write-off SQL script and drives the cal_wfmanual form through one purchase write-off.
 * The test checks the opening defaults and the shown fields, queries bills for a date range and
 * edits quantities, where the form recomputes linked fields. It then tries the wfmanual operation
 * with no selection, with a mismatched selection and with a matching one. Finally it filters the
 * query by supplier.
 */
package kd.fi.cal.formplugin.writeoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

/**
 * The manual write-off form's defaults, fields, bill query, quantity recompute and checks before write-off.
 */
public class CalWfManualPluginTest {

    @BeforeAll
    public static void data() throws Exception {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init(Paths.get(CalWfManualPluginTest.class.getResource("/wf_writeoff.sql").toURI()).toString());
    }

    /**
     * Numbers are compared in plain form without trailing zeros, so 0.400 reads as "0.4"; anything
     * else goes through String.valueOf.
     */
    private static String value(AbstractFormDataModel model, String field, int row) {
        Object v = model.getValue(field, row);
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }

    @Test
    public void purchaseWriteOff() {
        FormView view = FormView.create("cal_wfmanual", null, null);
        // wfGroupNum is set before open so the form has it when it loads.
        view.getFormShowParameter().setCustomParam("wfGroupNum", "CGHX001");
        view.open();
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        assertEquals(100L, model.getValue("org_id"));
        assertEquals(1L, model.getValue("currency_id"));
        assertEquals(80L, model.getValue("writeofftype_id"));
        List<String> shown = view.takeShown();
        assertTrue(shown.contains("visible true: supplier"), shown.toString());
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("visible true: billno_b") && s.contains("curwfdata_cur_b")), shown.toString());

        model.setValue("startdate", "2024-01-01");
        model.setValue("enddate", "2024-01-31");
        // The query for the set dates fills 3 rows in entry_a and 2 in entry_b.
        view.invokeOperation("query");
        assertEquals(3, model.getEntryRowCount("entry_a"));
        assertEquals(2, model.getEntryRowCount("entry_b"));
        assertEquals("10", value(model, "unverifyquantity_cur_b", 0));
        assertEquals("5", value(model, "price_b_x", 0));

        // A base quantity of 4 gives a quantity of 0.4 on the same row.
        model.setValue("unverifybaseqty_cur_a", new BigDecimal("4"), 0);
        assertEquals("0.4", value(model, "unverifyqty_cur_a", 0));
        // The form changes the entered 3.6 to 4 and sets the row's unverified quantity to 4 as
        // well.
        model.setValue("curwfdata_cur_b", new BigDecimal("3.6"), 0);
        assertEquals("4", value(model, "curwfdata_cur_b", 0));
        assertEquals("4", value(model, "unverifyquantity_cur_b", 0));

        EntryGrid gridA = view.getControl("entry_a");
        EntryGrid gridB = view.getControl("entry_b");
        // With no rows selected in either grid the operation throws.
        KDBizException e = assertThrows(KDBizException.class, () -> view.invokeOperation("wfmanual"));
        assertTrue(e.getMessage().startsWith("所有参与方单据至少各选择一条数据"), e.getMessage());
        // Row 0 of A with row 1 of B is refused because their counterparties differ; with row 0 of
        // B the operation goes through.
        gridA.selectRows(new int[]{0});
        gridB.selectRows(new int[]{1});
        e = assertThrows(KDBizException.class, () -> view.invokeOperation("wfmanual"));
        assertTrue(e.getMessage().startsWith("参与核销的主辅方单据往来户不同"), e.getMessage());
        gridB.selectRows(new int[]{0});
        view.invokeOperation("wfmanual");

        // With supplier 601 set, entry_a comes back empty and entry_b starts with AP-002.
        model.setValue("supplier", 601L);
        view.invokeOperation("query");
        assertEquals(0, model.getEntryRowCount("entry_a"));
        assertEquals("AP-002", value(model, "billno_b", 0));
    }
}
