/*
 * Writes exported bill JSON into a streamed sheet, below the rows already there. Each bill gives
 * one row per element of its first entry collection among the export fields, or a single row when
 * it has no entries. changeFlexDatas picks that collection with getEntryKey. writeRow then
 * resolves each field path through getValue, which turns reference objects into their number or
 * name and turns the flex field into the dimension text built by getFlexText.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriterFormat;

/**
 * 引出数据写入工作表，弹性域字段展开为可读的值。
 */
public class FelxHelper {

    private static final Log log = LogFactory.getLog(FelxHelper.class);

    /**
     * 把单据数据按引出格式的字段逐行写到表头之后：有分录的单据每个分录一行，表头字段在每行重复。
     * 字段是属性路径（如 billno、entry.material.number、多语言字段 comment.zh_CN）；基础资料取编码，
     * 弹性域（flexKey，如 assist）整体引出时取其各维度值，以“;”连接。
     *
     * @param billArr 单据数据（DynamicObject 序列化的 JSON）
     * @param flexKey 弹性域字段名
     * @param fileName 引出文件名（只用于日志）
     */
    public static void changeFlexDatas(JSONArray billArr, String flexKey, SXSSFWorkbook wb, SXSSFSheet sheet,
            ExportSheetStyle styles, ExportWriterFormat format, String fileName) {
        List<String> fields = format.listFields(new ArrayList<>());
        // Rows start right after the last existing row, so the header written earlier stays in
        // place.
        int rowIndex = sheet.getLastRowNum() + 1;
        for (int i = 0; i < billArr.size(); i++) {
            JSONObject bill = billArr.getJSONObject(i);
            String entryKey = getEntryKey(bill, fields);
            // Only one entry collection is expanded per bill. Fields under any other collection
            // resolve to an array and stay blank.
            JSONArray entries = entryKey == null ? null : bill.getJSONArray(entryKey);
            if (entries == null || entries.isEmpty()) {
                writeRow(sheet.createRow(rowIndex++), fields, bill, null, null, flexKey);
                continue;
            }
            for (int j = 0; j < entries.size(); j++) {
                writeRow(sheet.createRow(rowIndex++), fields, bill, entryKey, entries.getJSONObject(j), flexKey);
            }
        }
        log.info("FelxHelper-引出" + fileName + "，共" + billArr.size() + "张单据");
    }

    /**
     * 引出字段中第一个指向分录（JSON 数组）的字段名
     */
    private static String getEntryKey(JSONObject bill, List<String> fields) {
        for (String field : fields) {
            String first = field.split("\\.")[0];
            if (bill.get(first) instanceof JSONArray) {
                return first;
            }
        }
        return null;
    }

    /**
     * Fields prefixed with the entry key are read from the current entry with the prefix removed,
     * and all other fields are read from the bill. Bill values therefore repeat on every entry
     * row, and column i always holds field i.
     */
    private static void writeRow(Row row, List<String> fields, JSONObject bill, String entryKey, JSONObject entry,
            String flexKey) {
        for (int col = 0; col < fields.size(); col++) {
            String field = fields.get(col);
            Object value;
            if (entryKey != null && field.startsWith(entryKey + ".")) {
                value = getValue(entry, field.substring(entryKey.length() + 1), flexKey);
            } else {
                value = getValue(bill, field, flexKey);
            }
            // A null value leaves the cell uncreated, so that column is blank in this row.
            if (value == null) {
                continue;
            }
            Cell cell = row.createCell(col);
            // 长整数（主键，如 entry.id）写为文本：数字单元格只有 15 位精度，引入时读不回原值
            if (value instanceof Number && !(value instanceof Long)) {
                cell.setCellValue(((Number) value).doubleValue());
            } else {
                cell.setCellValue(value.toString());
            }
        }
    }

    private static Object getValue(JSONObject obj, String path, String flexKey) {
        // Walks the path one name at a time. Stepping into anything that is not an object, such as
        // a plain value or an array, returns null.
        String[] names = path.split("\\.");
        Object value = obj;
        for (String name : names) {
            // 多语言字段按当前语言取文本（如 comment.zh_CN）
            if (value instanceof String && name.equals(Lang.get().name())) {
                continue;
            }
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).get(name);
        }
        // An object at the end of the path becomes the flex text when the last name is the flex
        // key. Otherwise it becomes its number, or its name when it has no number. For example,
        // entry.material gives the material number.
        if (value instanceof JSONObject) {
            JSONObject valueObj = (JSONObject) value;
            if (names[names.length - 1].equals(flexKey)) {
                return getFlexText(valueObj);
            }
            return valueObj.containsKey("number") ? valueObj.get("number") : valueObj.get("name");
        }
        if (value instanceof JSONArray) {
            return null;
        }
        return value;
    }

    /**
     * 弹性域各维度的值（按维度名排序，基础资料取编码），不含 id
     */
    private static String getFlexText(JSONObject flexValue) {
        StringBuilder text = new StringBuilder();
        // The TreeMap sorts the dimensions by name, so one flex value always gives the same text.
        // The id, null values and empty values are skipped. For example, {id:5, b:"x",
        // a:{number:"M1"}} gives "M1;x".
        for (Map.Entry<String, Object> entry : new TreeMap<>(flexValue).entrySet()) {
            if ("id".equals(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                JSONObject valueObj = (JSONObject) value;
                value = valueObj.containsKey("number") ? valueObj.get("number") : valueObj.get("name");
            }
            if (value == null || value.toString().isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append(';');
            }
            text.append(value);
        }
        return text.toString();
    }
}
