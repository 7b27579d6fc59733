package kd.fi.bcm.business.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;

/**
 * Writes data to an Excel file by an export template (bos_importtemplate: name, and its columns as entry
 * rows fieldkey, fieldname in order) and hands back the file's download url. A sheet starts with four
 * head rows: the template name, the column names, the field keys and an empty row; data follows.
 */
public class ExportUtil {

    /** Rows before the first data row. */
    private static final int HEAD_ROWS = 4;
    private static final int FILE_TIMEOUT_SECONDS = 7200;

    /** The template's columns with its head written to the sheet; null when the template does not exist. */
    public static ExportWriterFormat getExportWriterFormatAndWriteHeadCustomized(Workbook wb, Sheet sheet, ExportSheetStyle styles,
            String routeAppId, String formId, long template, String extendData, Long modelId, long dimensionId) {
        DynamicObject tpl = loadTemplate(template);
        if (tpl == null) {
            return null;
        }
        ExportWriterFormat format = new ExportWriterFormat();
        Map<String, String> columns = columnsOf(tpl);
        format.fields.addAll(columns.keySet());
        columns.keySet().forEach(k -> format.properties.put(k, new LinkedHashMap<String, Object>()));
        writeHead(sheet, styles, tpl.getString("name"), columns);
        return format;
    }

    /** "prefix_templateName_entity.xlsx". */
    public static String genFullFileName(long template, String extendData, String prefix) {
        DynamicObject tpl = loadTemplate(template);
        StringBuilder sb = new StringBuilder();
        if (prefix != null && !prefix.isEmpty()) {
            sb.append(prefix).append('_');
        }
        sb.append(tpl == null ? String.valueOf(template) : tpl.getString("name"));
        if (extendData != null && !extendData.isEmpty()) {
            sb.append('_').append(extendData);
        }
        return sb.append(".xlsx").toString();
    }

    /** Keeps the head rows in view while scrolling. */
    public static void postWriteSheet(Workbook wb, Sheet sheet) {
        sheet.createFreezePane(0, HEAD_ROWS);
    }

    /** Stores the workbook as a temporary file and returns its url. */
    public static String writeFile(Workbook wb, String fileName) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.write(out);
            if (wb instanceof SXSSFWorkbook) {
                ((SXSSFWorkbook) wb).dispose();
            }
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, out.toByteArray(), FILE_TIMEOUT_SECONDS);
        }
    }

    /** Parses "key1:value1;key2:value2;" into an ordered map; null or empty text gives an empty map. */
    public static Map<String, String> convertMultiKeyValuePairString(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split(";")) {
            int idx = pair.indexOf(':');
            if (idx > 0) {
                map.put(pair.substring(0, idx), pair.substring(idx + 1));
            }
        }
        return map;
    }

    /** The column a custom property is exported in. */
    public static String buildDefinedPropertyColumnName(String propertyNumber) {
        return "definedproperty_" + propertyNumber;
    }

    /** The Excel column label of a 1-based column index: 1 -> A, 27 -> AA. */
    public static String getColumnLabel(int column) {
        StringBuilder sb = new StringBuilder();
        for (int c = column; c > 0; c = (c - 1) / 26) {
            sb.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return sb.toString();
    }

    /** Exports the objects by the template; each column takes the value at its field key (a property path). */
    public static String export(DynamicObject[] rows, Object templateId, String routeAppId, String entityName, String fileName)
            throws IOException {
        return batchExport(rows, templateId, routeAppId, entityName, fileName, 100);
    }

    /** Exports the objects by the template of the entity (the first template numbered after it). */
    public static String export(DynamicObject[] rows, String routeAppId, String entityName) throws IOException {
        DynamicObject tpl = QueryServiceHelper.queryOne("bos_importtemplate", "id,name",
                new QFilter[]{new QFilter("number", "=", entityName).or(new QFilter("bizobject.number", "=", entityName))});
        if (tpl == null) {
            return null;
        }
        return export(rows, tpl.getLong("id"), routeAppId, entityName, tpl.getString("name") + ".xlsx");
    }

    /** As export, keeping rowsInMemory rows of the sheet in memory while writing. */
    public static String batchExport(DynamicObject[] rows, Object templateId, String routeAppId, String entityName, String fileName,
            int rowsInMemory) throws IOException {
        DynamicObject tpl = loadTemplate(Long.parseLong(String.valueOf(templateId)));
        if (tpl == null) {
            return null;
        }
        SXSSFWorkbook wb = new SXSSFWorkbook(Math.max(rowsInMemory, HEAD_ROWS + 1));
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        Map<String, String> columns = columnsOf(tpl);
        ExportWriterFormat format = new ExportWriterFormat();
        format.fields.addAll(columns.keySet());
        writeHead(sheet, styles, tpl.getString("name"), columns);
        int rowIndex = HEAD_ROWS;
        for (DynamicObject row : rows) {
            JSONObject data = new JSONObject();
            for (String field : columns.keySet()) {
                data.put(field, valueOf(row, field));
            }
            ExportWriter.writeData(wb, sheet, styles, data, rowIndex++, format, false, fileName, false);
        }
        postWriteSheet(wb, sheet);
        return writeFile(wb, fileName);
    }

    private static Object valueOf(DynamicObject row, String path) {
        Object value = row;
        for (String part : row.containsProperty(path) ? new String[]{path} : path.split("\\.")) { // a query row holds "user.name" flat
            if (!(value instanceof DynamicObject) || !((DynamicObject) value).containsProperty(part)) {
                return null;
            }
            value = ((DynamicObject) value).get(part);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : value;
    }

    private static DynamicObject loadTemplate(long templateId) {
        return BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate");
    }

    /** Field key -> column name, in the template's order. */
    private static Map<String, String> columnsOf(DynamicObject tpl) {
        Map<String, String> columns = new LinkedHashMap<>();
        if (tpl.containsProperty("entryentity")) {
            for (DynamicObject col : tpl.getDynamicObjectCollection("entryentity")) {
                String key = col.getString("fieldkey");
                String name = col.getString("fieldname");
                columns.put(key, name == null || name.isEmpty() ? key : name);
            }
        }
        return columns;
    }

    private static void writeHead(Sheet sheet, ExportSheetStyle styles, String title, Map<String, String> columns) {
        Row titleRow = sheet.createRow(0);
        Cell titleCell = titleRow.createCell(0);
        titleCell.setCellStyle(styles.getHeadStyle());
        titleCell.setCellValue(title == null ? "" : title);
        Row names = sheet.createRow(1);
        Row keys = sheet.createRow(2);
        sheet.createRow(3);
        int col = 0;
        for (Map.Entry<String, String> e : columns.entrySet()) {
            Cell nameCell = names.createCell(col);
            nameCell.setCellStyle(styles.getHeadStyle());
            nameCell.setCellValue(e.getValue());
            Cell keyCell = keys.createCell(col);
            keyCell.setCellValue(e.getKey());
            col++;
        }
    }
}
