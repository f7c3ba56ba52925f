// Stand-in of the host platform: receives the rows of a sheet read by ExcelReader.
package kd.bos.impt;

import java.util.Map;

public interface SheetHandler {

    /**
     * One row of the sheet: its index (0 = first row) and its non-empty cells as text, by column
     * index (0 = column A). Rows are handed over in order; empty rows are handed over too.
     */
    void handleRow(int rowIndex, Map<Integer, String> cells);
}
