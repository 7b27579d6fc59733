// Stand-in for the platform's ExportWriter: writes one data row of an export into a sheet, column by column of the format.
package kd.bos.web.actions.export;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import com.alibaba.fastjson.JSONObject;

public final class ExportWriter {
    private ExportWriter() {
    }

    /** A value given as an object is written as its entry named by the column's "DataKey" (else its "number"). */
    public static void writeData(Workbook wb, Sheet sheet, ExportSheetStyle styles, JSONObject data, int rowIndex,
            ExportWriterFormat format, boolean isTemplate, String fileName, boolean isEntry) {
        Row row = sheet.getRow(rowIndex) != null ? sheet.getRow(rowIndex) : sheet.createRow(rowIndex);
        int col = 0;
        for (String field : format.fields.isEmpty() ? format.properties.keySet() : format.fields) {
            Object value = data.get(field);
            Object settings = format.properties.get(field);
            if (value instanceof Map) {
                Object dataKey = settings instanceof Map ? ((Map<?, ?>) settings).get("DataKey") : null;
                value = ((Map<?, ?>) value).get(dataKey != null ? dataKey.toString() : "number");
            }
            Cell cell = row.createCell(col++);
            cell.setCellStyle(styles.getDataStyle());
            if (value != null) {
                cell.setCellValue(value.toString());
            }
        }
    }
}
