package kd.fi.bcm.formplugin.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Row/column inserts, merges, formulas, styles and values of exported xlsx sheets.
 */
public class SXSSFUtil {

    private static final Log log = LogFactory.getLog(SXSSFUtil.class);

    /**
     * Inserts count empty rows at startRow: the rows from startRow to the last used row (at least
     * maxRow) move down, and each new row gets blank cells in columns 0 to maxCol - 1.
     */
    public static void insertRows(XSSFSheet sheet, int startRow, int count, int maxRow, int maxCol) {
        shiftRowsDown(sheet, startRow, count, maxRow);
        for (int r = startRow; r < startRow + count; r++) {
            XSSFRow row = sheet.getRow(r) == null ? sheet.createRow(r) : sheet.getRow(r);
            for (int c = 0; c < maxCol; c++) {
                row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
            }
        }
    }

    /**
     * As {@link #insertRows(XSSFSheet, int, int, int, int)}; the new rows also take the height and
     * cell styles of the row above them (of the row below when inserting at the top).
     */
    public static void insertRows(XSSFSheet sheet, int startRow, int count, int maxRow, int maxCol, Map<Object, Short> styles) {
        insertRows(sheet, startRow, count, maxRow, maxCol);
        XSSFRow from = sheet.getRow(startRow > 0 ? startRow - 1 : startRow + count);
        if (from == null) {
            return;
        }
        for (int r = startRow; r < startRow + count; r++) {
            XSSFRow row = sheet.getRow(r);
            row.setHeight(from.getHeight());
            for (int c = 0; c < maxCol; c++) {
                XSSFCell fromCell = from.getCell(c);
                if (fromCell != null) {
                    POIUtil.copyCellWithoutValue(sheet.getWorkbook(), fromCell, row.getCell(c), styles);
                }
            }
        }
    }

    /**
     * Inserts count empty columns at col in rows 0 to maxRow: the columns from col to the last
     * used column (at least maxCol - 1) move right, and the new cells take the style of the cell
     * on their left (on their right when inserting at the first column).
     */
    public static void insertCol(XSSFSheet sheet, int col, int count, int maxRow, int maxCol, Map<Object, Short> styles) {
        int lastCol = maxCol;
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            if (sheet.getRow(r) != null) {
                lastCol = Math.max(lastCol, sheet.getRow(r).getLastCellNum());
            }
        }
        if (lastCol > col && POIUtil.validateRowShiftParameters(col, lastCol, count)) {
            sheet.shiftColumns(col, lastCol - 1, count);
        }
        int fromCol = col > 0 ? col - 1 : col + count;
        for (int r = 0; r <= Math.max(maxRow, sheet.getLastRowNum()); r++) {
            XSSFRow row = sheet.getRow(r) == null ? sheet.createRow(r) : sheet.getRow(r);
            XSSFCell fromCell = row.getCell(fromCol);
            for (int c = col; c < col + count; c++) {
                XSSFCell cell = row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                if (fromCell != null) {
                    POIUtil.copyCellWithoutValue(sheet.getWorkbook(), fromCell, cell, styles);
                }
            }
        }
    }

    /**
     * Merges, in row insertRow, the cells of each group of inserted columns. insertCols maps each
     * insert position (of the sheet before the inserts) to the number of columns inserted there;
     * a group ends up moved right by the columns inserted at lower positions.
     */
    public static void addMergedRegion(XSSFSheet sheet, Map<Integer, Integer> insertCols, int insertRow) {
        for (Map.Entry<Integer, Integer> group : insertCols.entrySet()) {
            int first = group.getKey();
            for (Map.Entry<Integer, Integer> other : insertCols.entrySet()) {
                if (other.getKey() < group.getKey()) {
                    first += other.getValue();
                }
            }
            if (group.getValue() > 1) {
                sheet.addMergedRegionUnsafe(new CellRangeAddress(insertRow, insertRow, first, first + group.getValue() - 1));
            }
        }
    }

    /**
     * Writes the formulas of cellValues (maps with "r", "c" and the formula under "f", or a value
     * under "v" that starts with "=") into the cells of the sheet.
     */
    public static void updateFormula(List<Map<String, Object>> cellValues, XSSFSheet sheet) {
        for (Map<String, Object> val : cellValues) {
            Object f = val.get(SpreadProperties.SetFormulaMethod.F.k());
            if (f == null && val.get("v") instanceof String && ((String) val.get("v")).startsWith("=")) {
                f = val.get("v");
            }
            if (f == null || f.toString().isEmpty()) {
                continue;
            }
            int r = (int) val.get(SpreadProperties.SetFormulaMethod.R.k());
            int c = (int) val.get(SpreadProperties.SetFormulaMethod.C.k());
            XSSFRow row = sheet.getRow(r) == null ? sheet.createRow(r) : sheet.getRow(r);
            String formula = f.toString();
            row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellFormula(formula.startsWith("=") ? formula.substring(1) : formula);
        }
    }

    /**
     * Gives the org rows, from startRow to the last row of the first sheet, thin borders round
     * every cell; each distinct style is bordered once and shared.
     */
    public static void setOrgRowStyle(XSSFWorkbook workbook, int startRow) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        Map<Short, XSSFCellStyle> bordered = new HashMap<>(16);
        for (int r = startRow; r <= sheet.getLastRowNum(); r++) {
            XSSFRow row = sheet.getRow(r);
            if (row == null) {
                continue;
            }
            for (int c = 0; c < row.getLastCellNum(); c++) {
                XSSFCell cell = row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                XSSFCellStyle style = bordered.get(cell.getCellStyle().getIndex());
                if (style == null) {
                    style = workbook.createCellStyle();
                    style.cloneStyleFrom(cell.getCellStyle());
                    style.setBorderTop(BorderStyle.THIN);
                    style.setBorderBottom(BorderStyle.THIN);
                    style.setBorderLeft(BorderStyle.THIN);
                    style.setBorderRight(BorderStyle.THIN);
                    bordered.put(cell.getCellStyle().getIndex(), style);
                }
                cell.setCellStyle(style);
            }
        }
    }

    /** Writes value into cell by its type: numbers, booleans and dates as such, null as blank, others as text. */
    public static void setCellValue(XSSFCell cell, Object value) {
        if (value == null) {
            cell.setBlank();
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
        } else {
            cell.setCellValue(value.toString());
        }
    }

    /** Closes the workbook and the stream, either of which may be null. */
    public static void close(Workbook workbook, OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            log.warn("close output stream failed: " + e.getMessage());
        }
        try {
            if (workbook != null) {
                workbook.close();
            }
        } catch (IOException e) {
            log.warn("close workbook failed: " + e.getMessage());
        }
    }

    private static void shiftRowsDown(XSSFSheet sheet, int startRow, int count, int maxRow) {
        int lastRow = Math.max(maxRow, sheet.getLastRowNum());
        if (sheet.getPhysicalNumberOfRows() > 0 && lastRow >= startRow) {
            sheet.shiftRows(startRow, lastRow, count, true, false);
        }
    }
}
