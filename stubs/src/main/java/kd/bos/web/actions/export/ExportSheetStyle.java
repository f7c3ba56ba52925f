// Stand-in of the host platform: the cell styles of an export sheet, made for one workbook.
package kd.bos.web.actions.export;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportSheetStyle {

    private final SXSSFWorkbook workbook;

    public ExportSheetStyle(SXSSFWorkbook workbook) {
        this.workbook = workbook;
    }
}
