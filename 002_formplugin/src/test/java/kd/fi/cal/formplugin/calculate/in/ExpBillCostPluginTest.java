/*
 * Tests the abnormal cost form. `query` opens it for account type A and a given year and period,
 * runs ok, waits for the background query and records its progress. The first test is one session
 * whose steps depend on each other: the Excel round trips leave values in the grid, then hand
 * edits, then fetched prices change them, and the expreview task writes what the grid finally
 * holds. The second test checks a past period. The setup posts seven cost records to the balances.
 * `lastMessage` reads the last message the message center recorded, which is where the task
 * reports rows it refused.
 */
package kd.fi.cal.formplugin.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;

/**
 * Abnormal cost handling, from the query through Excel export and import, hand edits and fetched prices
 * to the update task.
 */
public class ExpBillCostPluginTest {

    /**
     * These are the entry ids of the listed rows. They are compared against the grid's entryid
     * column and used to read the written entries back.
     */
    private static final long PI1 = 900000000002001L, PI2 = 900000000002002L, SO1 = 900000000002004L, PI4 = 900000000002006L;

    @BeforeAll
    public static void data() throws Exception {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init(Paths.get(ExpBillCostPluginTest.class.getResource("/expbillcost.sql").toURI()).toString());
        // the audit of the cost records posted them to the balances
        new BalanceOpInvoker().invokeCostRecordUpdateBalOp(new HashSet<>(Arrays.asList(900000000001001L,
                900000000001002L, 900000000001003L, 900000000001004L, 900000000001005L, 900000000001006L,
                900000000001007L)), BalanceSourceEnum.COSTRECORD_CREATE);
    }

    private static FormView query(int year, int period) {
        FormView view = FormView.create("cal_in_expbillcost", null, null);
        view.open();
        view.getModel().setValue("accounttype", "A");
        view.getModel().setValue("year", year);
        view.getModel().setValue("periodnum", period);
        view.invokeOperation("ok");
        ThreadPools.awaitIdle();
        view.progress();
        return view;
    }

    private static List<Object> column(FormView view, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            values.add(row.get(field));
        }
        return values;
    }

    private static DynamicObject entry(long entryId) {
        return QueryServiceHelper.queryOne("cal_costrecord", "entry.unitactualcost,entry.actualcost,entry.costsrc",
                new QFilter("entry.id", "=", entryId).toArray());
    }

    private static String lastMessage() {
        List<?> sent = MessageCenterServiceHelper.getSentMessages();
        return sent.get(sent.size() - 1).toString();
    }

    @Test
    public void abnormalRowsAreListedPricedAndUpdated() throws Exception {
        FormView view = query(2024, 2);
        // The grid lists PI1, PI2 and SO1 in this order, so grid indexes 0, 1 and 2 mean these
        // three entries from here on.
        assertEquals(List.of(PI1, PI2, SO1), column(view, "entryid"));

        // Excel round trip of the checked rows PI-1 and SO-1 (PI-2's cost -10 against 5 would be refused): PI-1's
        // unit cost changed to 12 comes back to its row only; a row of an entry not listed gives the form's message
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[]{0, 2});
        view.takeShown();
        view.click("btnexportexcel");
        String url = view.takeShown().stream().filter(s -> s.startsWith("download: ")).findFirst().get().substring(10);
        Path changed = Files.createTempFile("expcost", ".xlsx"), unmatched = Files.createTempFile("expcost", ".xlsx"),
                refused = Files.createTempFile("expcost", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(url))) {
            Sheet sheet = wb.getSheetAt(0);
            Map<String, Integer> cols = new HashMap<>();
            sheet.getRow(2).forEach(c -> cols.put(c.getStringCellValue(), c.getColumnIndex()));
            // The last row index 5 is four header rows (indexes 0 to 3) followed by the two
            // checked rows.
            assertEquals(5, sheet.getLastRowNum());
            assertEquals("PI-1", sheet.getRow(4).getCell(cols.get("billno")).getStringCellValue());
            assertEquals("SO-1", sheet.getRow(5).getCell(cols.get("billno")).getStringCellValue());
            assertEquals(String.valueOf(SO1), sheet.getRow(5).getCell(cols.get("entry_id")).getStringCellValue());
            sheet.getRow(4).getCell(cols.get("unitactualcost")).setCellValue(12);
            try (FileOutputStream out = new FileOutputStream(changed.toFile())) {
                wb.write(out);
            }
            sheet.getRow(5).removeCell(sheet.getRow(5).getCell(cols.get("entry_id")));
            sheet.getRow(5).createCell(cols.get("entry_id")).setCellValue("1");
            try (FileOutputStream out = new FileOutputStream(unmatched.toFile())) {
                wb.write(out);
            }
            sheet.getRow(4).getCell(cols.get("unitactualcost")).setCellValue(-1);
            try (FileOutputStream out = new FileOutputStream(refused.toFile())) {
                wb.write(out);
            }
        }
        ((Button) view.getControl("btnupload")).upload(new Object[] {changed.toString()});
        // Only PI-1 changed: 12 × 10 = 120. PI-2 keeps -2 and -10, and SO-1 keeps 0.
        assertEquals(List.of(12, -2, 0), column(view, "unitactualcost").stream().map(v -> ((BigDecimal) v).intValue()).toList());
        assertEquals(List.of(120, -10, 0), column(view, "actualcost").stream().map(v -> ((BigDecimal) v).intValue()).toList());
        view.takeShown();
        ((Button) view.getControl("btnupload")).upload(new Object[] {unmatched.toString()});
        List<String> shown = view.takeShown();
        assertTrue(shown.contains("message: 第6行导入数据不匹配，不能引入；"), shown.toString());
        // a refused file leaves the hand edits below in effect
        assertThrows(KDBizException.class, () -> ((Button) view.getControl("btnupload")).upload(new Object[] {refused.toString()}));

        // hand edits: the cost takes the sign of the quantity, the unit cost is never negative
        view.getModel().setValue("actualcost", 6, 2);
        // On SO-1, a cost of 6 against a negative quantity is stored as -6 with unit cost 2, so
        // the quantity is -3. On PI-2, a unit cost of -3 is stored as 3, and 3 × 5 = 15.
        view.getModel().setValue("unitactualcost", -3, 1);
        assertEquals(0, new BigDecimal("-6").compareTo((BigDecimal) column(view, "actualcost").get(2)));
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) column(view, "unitactualcost").get(2)));
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) column(view, "actualcost").get(1)));

        // fetched prices: the latest audited cost of the same material (PI-3 at 12, PI-5 at 7); none for M02
        view.click("btnimportdata");
        // Only LATEST is passed as the price source. Rows 0 and 2 get 12 and 7. Row 1 (M02) has no
        // price found and keeps the 3 from the hand edit.
        view.closeShown(Map.of("costprice", "LATEST"));
        List<Object> units = column(view, "unitactualcost");
        assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) units.get(0)));
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) units.get(1)));
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) units.get(2)));

        ((EntryGrid) view.getControl("entryentity")).hyperLinkClick("billnum", 0);
        // The link opens the cost record sub-entity of the row's entry in view mode on a new main
        // tab.
        assertTrue(view.takeShown().contains("show bill cal_costrecord_subentity pk 900000000001001 VIEW (MainNewTabPage)"));

        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[]{0, 1, 2});
        // expreview runs on all three rows, and awaitIdle waits for the task's writes.
        view.invokeOperation("expreview");
        ThreadPools.awaitIdle();

        assertEquals(0, new BigDecimal("120").compareTo(entry(PI1).getBigDecimal("entry.actualcost")));
        // The updated entry is marked with cost source D.
        assertEquals("D", entry(PI1).getString("entry.costsrc"));
        assertEquals(0, new BigDecimal("15").compareTo(entry(PI2).getBigDecimal("entry.actualcost")));
        DynamicObject detail = QueryServiceHelper.queryOne("cal_costrecord_detail", "actualcost,unitactualcost",
                new QFilter("entryid", "=", PI1).toArray());
        assertEquals(0, new BigDecimal("12").compareTo(detail.getBigDecimal("unitactualcost")));
        DynamicObject bal = QueryServiceHelper.queryOne("cal_bal", "actualcost_in,actualcost_bal",
                new QFilter("material", "=", 300L).and("costsubelement", "!=", 0L).toArray());
        assertEquals(0, new BigDecimal("120").compareTo(bal.getBigDecimal("actualcost_bal")));
        // SO-1's twin SO-1T has a voucher: refused and reported, not written
        assertEquals(0, BigDecimal.ZERO.compareTo(entry(SO1).getBigDecimal("entry.actualcost")));
        assertTrue(lastMessage().contains("SO-1T"), lastMessage());
    }

    @Test
    public void rowsOfAPastPeriodAreNotUpdated() {
        FormView view = query(2024, 1);
        // Period 1 lists only PI4. The task refuses it as past-period data, so its cost stays 0
        // and the reason is sent as a message.
        assertEquals(List.of(PI4), column(view, "entryid"));
        view.getModel().setValue("unitactualcost", 5, 0);
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[]{0});
        view.invokeOperation("expreview");
        ThreadPools.awaitIdle();

        assertEquals(0, BigDecimal.ZERO.compareTo(entry(PI4).getBigDecimal("entry.actualcost")));
        assertTrue(lastMessage().contains("为往期数据，不允许修改"), lastMessage());
    }
}
