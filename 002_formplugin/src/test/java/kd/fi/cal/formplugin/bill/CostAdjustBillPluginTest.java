/*
 * Opens the cost adjust bill form in three situations and checks what its plugin sets. These are
 * the items and states of the difftype combo, the defaults of a new bill, and the cost-element
 * sub-entry rebuilt when the cost account changes. Data comes from CostAdjustBillPluginTest.sql.
 * takeShown returns the messages and control state changes the view recorded, as strings.
 */
package kd.fi.cal.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;

/**
 * The cost adjust bill's defaults, field states and cost-element sub-entry.
 */
public class CostAdjustBillPluginTest {

    @BeforeAll
    public static void data() throws Exception {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init(Paths.get(CostAdjustBillPluginTest.class.getResource("/CostAdjustBillPluginTest.sql").toURI()).toString());
    }

    @Test
    public void newBillWithoutParametersOffersEveryDiffTypeButActualCost() {
        // The context built with 103 is in force only while the form opens. Going back to 100
        // right after keeps the later steps and other tests on the default context.
        RequestContext.setMain(new RequestContext("1", 103L));
        FormView view = FormView.create("cal_costadjustbill", null, null);
        view.open();
        RequestContext.setMain(new RequestContext("1", 100L));

        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl("difftype")).getComboItems()) {
            values.add(item.getValue());
        }
        // Only these four items remain in the combo. The test name says the actual-cost type is
        // the one left out.
        assertEquals(List.of("C", "D", "E", "F"), values);
        List<String> shown = view.takeShown();
        // Opening shows the missing-parameter message, and the combo is still required and
        // editable.
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("message: 当前用户所属组织未维护成本调整单参数")), shown.toString());
        assertTrue(shown.contains("must input true: difftype"), shown.toString());
        assertTrue(shown.contains("enable true: difftype"), shown.toString());
    }

    @Test
    public void auditedBillLocksDiffType() {
        // Passing pk 7301 opens an existing bill rather than a new one. The assertion below
        // expects difftype to be disabled for it.
        FormView view = FormView.create("cal_costadjustbill", 7301L, null);
        view.open();

        List<String> shown = view.takeShown();
        assertTrue(shown.contains("enable false: difftype"), shown.toString());
    }

    @Test
    public void changedCostAccountRebuildsTheSubEntryOfEveryRowWithAMaterial() {
        FormView view = FormView.create("cal_costadjustbill", null, null);
        view.open();
        IDataModel model = view.getModel();
        assertEquals("B", model.getValue("biztype"));
        assertEquals(452682831861140480L, ((DynamicObject) model.getValue("billtype")).getLong("id"));
        assertEquals(200L, model.getValue("costaccount_id"));
        assertEquals(1L, model.getValue("currency_id"));
        // %tF prints the date as year-month-day, so the default bookdate can be compared as a
        // string.
        assertEquals("2099-01-01", String.format("%tF", model.getValue("bookdate")));

        model.setEntryCurrentRowIndex("entryentity", 0);
        model.setValue("storageorgunit", 101L, 0);
        model.setValue("material", 400L, 0);
        // The first new row's index is not kept. Only the last row, index 2, gets a material, so
        // row 1 stays without one.
        model.createNewEntryRow("entryentity");
        int last = model.createNewEntryRow("entryentity");
        // The new row copied the storage org 101 set on row 0.
        assertEquals(101L, model.getValue("storageorgunit_id", last));
        model.setValue("material", 401L, last);
        // Setting material 401 filled that row's sub-entry with 5 cost-element rows.
        assertEquals(5, model.getEntryRowEntity("entryentity", last).getDynamicObjectCollection("subentryentity").size());

        // Changing the header cost account to 201 triggers the rebuild checked below.
        model.setValue("costaccount", 201L);

        // Only rows 0 and the last one have a material, and both now hold a single sub-row in
        // currency 2. Row 1 is not checked.
        for (int row : new int[]{0, last}) {
            DynamicObjectCollection sub = model.getEntryRowEntity("entryentity", row).getDynamicObjectCollection("subentryentity");
            assertEquals(1, sub.size(), "row " + row);
            assertEquals(2L, sub.get(0).get("sub_currency_id"), "row " + row);
        }
    }
}
