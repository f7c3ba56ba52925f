/*
 * Seeds the "cal" store once with a permission, a currency, an accounting system, a calculation
 * policy, a cost account, two material group standards and one saved setting with one entry row.
 * The tests then drive the cal_fallprice_setting form through FormView and read what the view
 * showed through takeShown. The first test opens a new form and follows its defaults and its
 * reaction to a provisionway change and to a material group standard change. The second test
 * reopens setting 1000, first on its own and then after a provision bill refers to it.
 */
package kd.fi.cal.formplugin.fallprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;

/**
 * The fall price setting form.
 */
public class FallPriceSettingPluginTest {

    private static void sql(String sql) {
        DB.execute(DBRoute.of("cal"), sql);
    }

    /**
     * Runs once for the class, and the main request context must exist before Store.init and
     * before any form opens; org 100 matches the fcalorgid of cost account 200 and of setting
     * 1000.
     */
    @BeforeAll
    public static void data() {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init();
        sql("insert into t_perm_userperm (fid, fuserid, forgid, fentitynumber, fpermitemid) values (1, 1, 100, 'cal_fallprice_setting', '47150e89000000ac')");
        sql("insert into t_bd_currency (fid, fnumber, famtprecision) values (500, 'CNY', 2)");
        sql("insert into t_bd_accountingsys_base (fid, fnumber) values (600, 'AS1')");
        // The defaults the first test expects follow this chain: cost account 200 gives policy
        // 400, policy 400 gives currency 500, and the cost account gives accounting system 600.
        sql("insert into t_cal_calpolicy (fid, fnumber, fcurrencyid) values (400, 'P1', 500)");
        sql("insert into t_cal_costaccount (fid, fnumber, fcalorgid, fcalpolicyid, fcalsystemid, fenable) values (200, 'CA01', 100, 400, 600, '1')");
        // The standard with the long id is the one the form is expected to pick when provisionway
        // becomes B; 731 is the one the test switches to later.
        sql("insert into t_bd_materialgroupstandard (fid, fnumber) values (730148448254487552, 'STD')");
        sql("insert into t_bd_materialgroupstandard (fid, fnumber) values (731, 'STD2')");
        // Setting 1000 and its single entry row, with an age band of 0 to 30, are what the second
        // test reopens.
        sql("insert into t_cal_fallprice_setting (fid, fcalorgid, fcostaccountid, fprovisionway, fsetdimension) values (1000, 100, 200, 'A', ',warehouse,')");
        sql("insert into t_cal_fallprice_setting_entry (fentryid, fid, fseq, fmaterialid, fwarehouseid, finvagefrom, finvageto) values (1001, 1000, 1, 300, 320, 0, 30)");
    }

    /**
     * Gives 0 for an empty base-data field, so a cleared field can be compared with 0L.
     */
    private static long id(IDataModel model, String field) {
        DynamicObject value = (DynamicObject) model.getValue(field);
        return value == null ? 0L : value.getLong("id");
    }

    @Test
    public void newSettingTakesTheAccountAndSwitchesTheProvisionWay() {
        FormView view = FormView.create("cal_fallprice_setting", null, null);
        view.open();
        IDataModel model = view.getModel();
        assertEquals(200L, id(model, "costaccount"));
        assertEquals(500L, id(model, "currency"));
        assertEquals(600L, id(model, "accsys"));

        // The first result is dropped, so the list taken after setValue is checked against only
        // what followed the provisionway change.
        view.takeShown();
        model.setValue("provisionway", "B");
        List<String> shown = view.takeShown();
        assertTrue(shown.contains("must input true: materialgroup"), shown.toString());
        assertTrue(shown.contains("items of setdimension: storageorgunit,warehouse,location,owner,lot,invtype"), shown.toString());
        assertEquals(730148448254487552L, id(model, "materialgroupstandard"));

        // With confirm false the standard goes back to the long id; with confirm true 731 stays
        // and the entry grid is left with zero rows.
        model.setValue("materialgroupstandard", 731L);
        view.confirm("change_mgs", false);
        assertEquals(730148448254487552L, id(model, "materialgroupstandard"));
        model.setValue("materialgroupstandard", 731L);
        view.confirm("change_mgs", true);
        assertEquals(0, model.getEntryRowCount("entry"));
    }

    @Test
    public void refusesAnInvertedAgeBandAndLocksOnceReferenced() {
        FormView view = FormView.create("cal_fallprice_setting", 1000L, null);
        view.open();
        // Row 0 runs from 0 to 30, so a from-value of 60 would put from above to, and the form
        // sets the field back to 0.
        view.getModel().setValue("invagefrom", 60, 0);
        assertEquals(0, view.getModel().getValue("invagefrom", 0));

        // This provision bill points at setting 1000 through faccsettingid, and a new view is
        // opened so that opening sees the reference.
        sql("insert into t_cal_price_provbill (fid, fbillno, faccsettingid) values (5000, 'PROV-X', 1000)");
        view = FormView.create("cal_fallprice_setting", 1000L, null);
        view.open();
        assertEquals(Boolean.TRUE, view.getModel().getValue("isref"));
        assertTrue(view.takeShown().contains("enable false row 0: warehouse"));
    }
}
