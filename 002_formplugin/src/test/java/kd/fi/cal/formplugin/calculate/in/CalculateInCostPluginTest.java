/*
 * Tests the in-cost summary form end to end. `queryWithPrices` opens it, applies saved scheme
 * 8001, runs the query, waits for the background query and the progress step, then picks price
 * scheme CP01 through the import dialog. The first test edits one unit cost, runs the incal task
 * on every row and reads the written cost record entries and balance back. The second exports the
 * grid, edits the workbook with POI and uploads it. The setup posts both cost records to the
 * balances so the task has balance rows to update.
 */
package kd.fi.cal.formplugin.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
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
import kd.bos.threads.ThreadPools;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;

/**
 * The in-cost summary form queries audited in-bound cost records by a saved scheme, takes the
 * price scheme's prices, and its task writes the costs; the grid goes to Excel and back.
 * Data: calculateincost.sql (two materials in two warehouses, April prices 12.5 and 20).
 */
public class CalculateInCostPluginTest {

    @BeforeAll
    public static void data() throws Exception {
        RequestContext.setMain(new RequestContext("1", 1L));
        Store.init(Paths.get(CalculateInCostPluginTest.class.getResource("/calculateincost.sql").toURI()).toString());
        // the audit posted the records to the balances (quantity, no cost yet)
        new BalanceOpInvoker().invokeCostRecordUpdateBalOp(Set.of(1001L, 1002L), BalanceSourceEnum.COSTRECORD_CREATE);
    }

    /** The form with saved scheme 8001 (material + warehouse), queried, and the scheme's prices taken. */
    private static FormView queryWithPrices(String sumType) {
        FormView view = FormView.create("cal_in_calculate", null, null);
        view.open();
        view.getModel().setValue("scheme", 8001L);
        // selscheme runs after the scheme value is set, so it acts on scheme 8001. A null sumType
        // leaves mulsumtype as it was after that.
        view.invokeOperation("selscheme");
        if (sumType != null) {
            view.getModel().setValue("mulsumtype", sumType);
        }
        view.invokeOperation("ok2filte");
        // The query runs in the background: awaitIdle lets it finish, and progress then records
        // the result before the price dialog opens.
        ThreadPools.awaitIdle();
        view.progress();
        view.click("btnimportdata");
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("costprice", "CP01");
        chosen.put("async", false);
        // closeShown hands this map back as the dialog's result: price scheme CP01, with async set
        // to false.
        view.closeShown(chosen);
        return view;
    }

    private static BigDecimal value(FormView view, String field, int row) {
        return (BigDecimal) view.getModel().getValue(field, row);
    }

    private static DynamicObject entry(long entryId) {
        return QueryServiceHelper.queryOne("cal_costrecord", "entry.unitactualcost as unit,entry.actualcost as cost,"
                + "entry.subentrycostelement.sub_actualcost as detailcost", new QFilter("entry.id", "=", entryId).toArray());
    }

    @Test
    public void schemeQueryTakesPricesAndTheTaskWritesTheCosts() {
        FormView view = queryWithPrices(null);
        // rows: M01/W01 10, M02/W01 4, M01/W02 5, M02/W02 6
        assertEquals(4, view.getModel().getEntryRowCount("entryentity"));
        // The first row (M01/W01, quantity 10) at the April price 12.5 gives 10 × 12.5 = 125.
        assertEquals(0, new BigDecimal("125").compareTo(value(view, "actualcost", 0)));
        assertEquals(0, new BigDecimal("20").compareTo(value(view, "unitactualcost", 3)));
        view.getModel().setValue("unitactualcost", new BigDecimal("13"), 2);
        // Row 2 (M01/W02, quantity 5) at the hand-set unit cost 13 is recomputed to 5 × 13 = 65.
        assertEquals(0, new BigDecimal("65").compareTo(value(view, "actualcost", 2)));

        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0, 1, 2, 3});
        // incal runs on all four selected rows, and awaitIdle waits for the task's writes.
        view.invokeOperation("incal");
        ThreadPools.awaitIdle();

        // Entry 10021 carries the hand edit: unit 13, and cost 65 both on the entry and on its
        // cost-element detail.
        DynamicObject edited = entry(10021L);
        assertEquals(0, new BigDecimal("13").compareTo(edited.getBigDecimal("unit")));
        assertEquals(0, new BigDecimal("65").compareTo(edited.getBigDecimal("cost")));
        assertEquals(0, new BigDecimal("65").compareTo(edited.getBigDecimal("detailcost")));
        // Entry 10022 got 120, which matches M02/W02 at 6 × 20.
        assertEquals(0, new BigDecimal("120").compareTo(entry(10022L).getBigDecimal("cost")));
        DynamicObject balance = QueryServiceHelper.queryOne("cal_bal", "actualcost_in",
                new QFilter("material", "=", 300L).and("warehouse", "=", 401L).toArray());
        // The balance of material 300 in warehouse 401 received the 65 as in-bound cost.
        assertEquals(0, new BigDecimal("65").compareTo(balance.getBigDecimal("actualcost_in")));
    }

    @Test
    public void exportedGridImportsBackWithOneChangedUnitCost() throws Exception {
        FormView view = queryWithPrices("cal_group");
        view.takeShown();
        view.click("btnexportexcel");
        // The view reports the file as "download: <path>", and substring(10) drops that
        // 10-character prefix.
        String url = view.takeShown().stream().filter(s -> s.startsWith("download: ")).findFirst().get().substring(10);
        Path changed = Files.createTempFile("incal", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(url))) {
            Sheet sheet = wb.getSheetAt(0);
            Map<String, Integer> cols = new HashMap<>();
            // Sheet row 2 holds the field keys, so columns are found by key. Data rows start at
            // index 4.
            sheet.getRow(2).forEach(c -> cols.put(c.getStringCellValue(), c.getColumnIndex()));
            for (int r = 4; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if ("M01".equals(row.getCell(cols.get("material.number")).getStringCellValue())
                        && "W02".equals(row.getCell(cols.get("warehouse.number")).getStringCellValue())) {
                    row.getCell(cols.get("unitactualcost")).setCellValue(14);
                    // The cost cell is removed, so the import must derive it from the new unit
                    // cost: 5 × 14 = 70.
                    row.removeCell(row.getCell(cols.get("actualcost")));
                }
            }
            try (FileOutputStream out = new FileOutputStream(changed.toFile())) {
                wb.write(out);
            }
        }
        ((Button) view.getControl("btnupload")).upload(new Object[] {changed.toString()});

        int changedRows = 0;
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            if (row.getLong("material.id") == 300L && row.getLong("warehouse.id") == 401L) {
                assertEquals(0, new BigDecimal("70").compareTo(row.getBigDecimal("actualcost")));
            }
            // Exactly one row at 14 shows the import changed only the M01/W02 row.
            changedRows += new BigDecimal("14").compareTo(row.getBigDecimal("unitactualcost")) == 0 ? 1 : 0;
        }
        assertEquals(1, changedRows);
    }

    @Test
    public void missingCostAccountGivesTheFormsMessage() {
        FormView view = FormView.create("cal_in_calculate", null, null);
        view.open();
        view.getModel().setValue("costaccountfilter", null);
        // With the cost account filter cleared, ok2filte throws KDBizException rather than running
        // the query.
        KDBizException e = assertThrows(KDBizException.class, () -> view.invokeOperation("ok2filte"));
        assertEquals("成本账簿不能为空。", e.getMessage());
    }
}
