/*
 * Collects the rows handed over by the import sheet reader into a map from row index to
 * column-to-text cells, which callers read back through getRows.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.HashMap;
import java.util.Map;

import kd.bos.impt.SheetHandler;

/**
 * 引入文件的行数据：行号 -> (列号 -> 单元格文本)，空行也保留。
 */
public class CalImportSheetHandler implements SheetHandler {

    private final Map<Integer, Map<Integer, String>> rows = new HashMap<>(16);

    @Override
    public void handleRow(int rowIndex, Map<Integer, String> cells) {
        // A repeated row index replaces the cells stored for the earlier one.
        rows.put(rowIndex, cells);
    }

    public Map<Integer, Map<Integer, String>> getRows() {
        return rows;
    }
}
