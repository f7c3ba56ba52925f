/*
 * Tests MaterialFeeShare by calling it directly. A FeeSharePrepare is built from string
 * parameters, the payable's first detail row and cost record 1001's entries. Then prepareFeeShare,
 * shareCostRecords and updateSqlOp are called in that order, and the bills and share record they
 * wrote are read back. The second test passes a material range to MatFromToFilter.getMatFilter and
 * runs the resulting filter over audited cost records to see which materials it lets through.
 */
package kd.fi.cal.formplugin.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A payable's fee shared over the in-bound cost records of two materials (MaterialFeeShare), and the
 * material range filter of the in-cost forms (MatFromToFilter).
 */
public class MaterialFeeShareTest {

    @BeforeAll
    public static void data() throws Exception {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init(Paths.get(MaterialFeeShareTest.class.getResource("/materialfeeshare.sql").toURI()).toString());
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    public void sharesThePayableByQuantity() {
        // The payable's first detail row is what gets shared, and the entries of cost record 1001
        // are the bills it is shared over.
        DynamicObject apEntry = BusinessDataServiceHelper.loadSingle(8001L, "ap_finapbill").getDynamicObjectCollection("detailentry").get(0);
        List<DynamicObject> asstBills = BusinessDataServiceHelper.loadSingle(1001L, "cal_costrecord").getDynamicObjectCollection("entry");
        Map<String, Object> params = new HashMap<>();
        params.put("sharestandard", "A");
        params.put("sharedate", "2025-02-15");
        params.put("CALORG", "100");
        params.put("sharecurrency", "1");
        params.put("shareNum", "100");
        params.put("exratetable", "30");
        FeeSharePrepare prepare = new FeeSharePrepare(params, Collections.singletonMap(apEntry, asstBills), new ArrayList<>(),
                Collections.singletonMap(8001L, new QFilter("bookdate", "<=", prepareDate())));

        MaterialFeeShare feeShare = new MaterialFeeShare();
        feeShare.prepareFeeShare(prepare, new HashMap<>(), new FeeShareRelation(apEntry), asstBills);
        feeShare.shareCostRecords();
        // updateSqlOp gets the same prepare object as the earlier steps.
        feeShare.updateSqlOp(prepare);

        // M01 (actual cost) gets an audited actual-cost adjust bill of 100, M02 (standard cost) a fee difference of 300.
        DynamicObject record = QueryServiceHelper.queryOne("cal_feeshare_newrecord", "id", new QFilter("sharedate", "=", prepareDate()).toArray());
        DynamicObjectCollection adjusts = QueryServiceHelper.query("cal_costadjustbill", "billstatus,difftype,custsupplier,"
                + "entryentity.material as material,entryentity.adjustamt as amt", new QFilter("feeshareflag", "=", record.getLong("id")).toArray());
        assertEquals(1, adjusts.size());
        // Joining the four values into one string lets one assertion cover status C, diff type B,
        // supplier 600 and material 400.
        assertEquals("C|B|600|400", adjusts.get(0).getString("billstatus") + "|" + adjusts.get(0).getString("difftype") + "|"
                + adjusts.get(0).getLong("custsupplier") + "|" + adjusts.get(0).getLong("material"));
        assertAmount("100", adjusts.get(0).getBigDecimal("amt"));
        DynamicObject diff = QueryServiceHelper.queryOne("cal_stdcostdiffbill", "billstatus,entryentity.material as material,"
                + "entryentity.adjustamt as amt", new QFilter("feeshareflag", "=", record.getLong("id")).toArray());
        assertEquals("C|401", diff.getString("billstatus") + "|" + diff.getLong("material"));
        assertAmount("300", diff.getBigDecimal("amt"));

        // The share record keeps the payable row and one row per bill entry; the payable is shared in full.
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_feeshare_newrecord", "entry.ismianbill as main,"
                + "entry.calentryid as calentryid,entry.shareamount as amt", new QFilter("id", "=", record.getLong("id")).toArray(), "entry.seq");
        // Ordered by entry.seq, the payable row comes first (400), followed by one row per bill
        // entry. The last of these is entry 902 with 300.
        assertEquals(3, rows.size());
        assertAmount("400", rows.get(0).getBigDecimal("amt"));
        assertEquals(902L, rows.get(2).getLong("calentryid"));
        assertAmount("300", rows.get(2).getBigDecimal("amt"));
        DynamicObject ap = QueryServiceHelper.queryOne("ap_finapbill", "detailentry.sharedamount as shared,detailentry.sharestatus as status",
                new QFilter("id", "=", 8001L).toArray());
        assertAmount("400", ap.getBigDecimal("shared"));
        assertEquals("C", ap.getString("status"));
    }

    private static java.util.Date prepareDate() {
        // valueOf parses the year-month-day form, so this matches the sharedate string passed in
        // the parameters.
        return java.sql.Date.valueOf("2025-02-15");
    }

    @Test
    public void materialFilterOfTheRangeChosen() {
        // The range form object lives only in memory, so the filter is built from unsaved values.
        DynamicObject form = new DynamicObject(EntityMetadataCache.getDataEntityType("test_materialrange"));
        DynamicObjectCollection from = form.getDynamicObjectCollection("materialfrom");
        MatFromToFilter filter = new MatFromToFilter();
        // With no from materials and no to material, the filter is null.
        assertNull(filter.getMatFilter(from, null, "entry.material"));

        // One material from and to: the number range; several: those materials, whatever the end.
        from.addNew().set("fbasedataid", 400L);
        form.set("materialto", 400L);
        // With one from material and to material both 400, the filter gives only 400.
        assertEquals("[400]", materials(filter.getMatFilter(from, form.getDynamicObject("materialto"), "entry.material")));
        from.addNew().set("fbasedataid", 401L);
        // With two from materials, both 400 and 401 come back even though the to material is still
        // 400.
        assertEquals("[400, 401]", materials(filter.getMatFilter(from, form.getDynamicObject("materialto"), "entry.material")));
    }

    private static String materials(QFilter matFilter) {
        List<Long> ids = new ArrayList<>();
        // Only audited records (status C) are read, sorted by material id, so the list string is
        // in a fixed order.
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.material as material",
                new QFilter("billstatus", "=", "C").and(matFilter).toArray(), "entry.material")) {
            ids.add(row.getLong("material"));
        }
        return ids.toString();
    }
}
