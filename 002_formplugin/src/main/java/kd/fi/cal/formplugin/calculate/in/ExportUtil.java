/*
 * Writes the header rows of an export sheet from an import template's writer format. It fetches
 * the format JSON from the metadata service and takes the first format. It puts the form id in row
 * 0 and each field's key in row 2, and leaves rows 1 and 3 empty. Field keys for entry fields are
 * rewritten to the form that import uses to find columns.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriterFormat;

/**
 * 按引入模板的引出格式写表头：第 0 行单据标识，第 2 行字段标识（引入时按它找列，分录字段不带分录名），数据从第 4 行起。
 */
public class ExportUtil {

    /**
     * 读模板的引出格式并写表头，模板不存在或没有格式时返回 null。
     */
    public static ExportWriterFormat getExportWriterFormatAndWriteHead(SXSSFWorkbook wb, SXSSFSheet sheet,
            ExportSheetStyle styles, String routeAppId, String formId, Long template, Object arg) {
        MetadataService metaService = ServiceFactory.getService(MetadataService.class);
        String formatJson = metaService.getExportWriter(formId, template, null, null);
        // Null here means the template has no stored format, so the caller gets null and no header
        // rows are written.
        if (formatJson == null) {
            return null;
        }
        List<ExportWriterFormat> formats = JSONObject.parseArray(formatJson, ExportWriterFormat.class);
        if (formats == null || formats.isEmpty()) {
            return null;
        }
        // Only the first format of the parsed list is used; any further ones are ignored.
        ExportWriterFormat format = formats.get(0);
        List<String> fields = format.listFields(new ArrayList<>());
        sheet.createRow(0).createCell(0).setCellValue(formId);
        // Rows 1 and 3 are created empty so the sheet keeps its fixed layout, with data starting
        // at row 4.
        sheet.createRow(1);
        Row keyRow = sheet.createRow(2);
        for (int i = 0; i < fields.size(); i++) {
            keyRow.createCell(i).setCellValue(getFieldKey(formId, fields.get(i)));
        }
        sheet.createRow(3);
        return format;
    }

    /**
     * 字段在其所在实体中的标识：分录字段去掉分录名（entry.material.number 为 material.number），
     * 分录主键带分录名（entry.id 为 entry_id，与表头 id 区分），表头字段不变
     */
    private static String getFieldKey(String formId, String field) {
        int dot = field.indexOf('.');
        // dot > 0 excludes keys that begin with a dot. The prefix counts as an entry only if the
        // form's entity type lists it among all entities; otherwise a dotted key such as a header
        // base data path is returned unchanged. For example, entry.material.number gives
        // material.number, and entry.id gives entry_id.
        if (dot > 0 && EntityMetadataCache.getDataEntityType(formId).getAllEntities().containsKey(field.substring(0, dot))) {
            return "id".equals(field.substring(dot + 1)) ? field.replace('.', '_') : field.substring(dot + 1);
        }
        return field;
    }
}
