package kd.fi.bcm.formplugin.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.report.export.SheetInfo;

/**
 * Cell formats, styles and sheet copies of exported workbooks.
 */
public class POIUtil {

    /** Whether a cell of this number format shows a number (digit placeholders, no text format). */
    public static boolean isNeedUnitChange(String format) {
        if (format == null || format.contains("@")) {
            return false;
        }
        return format.startsWith("General") || format.indexOf('0') >= 0 || format.indexOf('#') >= 0;
    }

    /**
     * Splits the first section of a number format after its last digit placeholder: p1 is the
     * number part, p2 the suffix that follows it (e.g. "0.00%" gives "0.00" and "%").
     */
    public static Pair<String, String> getCellDataFontAddr(String format) {
        String section = format == null ? "" : format.split(";", -1)[0];
        int last = Math.max(section.lastIndexOf('0'), section.lastIndexOf('#'));
        if (last < 0) {
            return Pair.onePair(section, "");
        }
        return Pair.onePair(section.substring(0, last + 1), section.substring(last + 1));
    }

    /** Whether cells from startIndex to lastCellNum of a row can be shifted right by step. */
    public static boolean validateRowShiftParameters(int startIndex, int lastCellNum, int step) {
        return startIndex >= 0 && lastCellNum >= 0 && step > 0
                && lastCellNum + step <= SpreadsheetVersion.EXCEL2007.getMaxColumns();
    }

    /** Gives toCell the style of fromCell, leaving its value alone. */
    public static void copyCellWithoutValue(XSSFWorkbook workbook, XSSFCell fromCell, XSSFCell toCell, Map<Object, Short> styles) {
        toCell.setCellStyle(styleIn(workbook, fromCell.getSheet().getWorkbook(), fromCell.getCellStyle(), styles));
    }

    /**
     * Copies the first maxRow rows and maxCol columns of source (values, formulas, styles, heights,
     * widths and merged regions inside that area) into target of workbook. Styles are cloned into
     * workbook once per distinct style when a cache is given.
     */
    public static void copySheet(XSSFWorkbook workbook, XSSFSheet source, XSSFSheet target, SheetInfo sheetInfo, Map<Object, Short> styles) {
        int maxRow = sheetInfo.getMaxRow();
        int maxCol = sheetInfo.getMaxCol();
        for (int c = 0; c < maxCol; c++) {
            target.setColumnWidth(c, source.getColumnWidth(c));
            target.setColumnHidden(c, source.isColumnHidden(c));
        }
        Iterator<Row> rows = source.rowIterator();
        while (rows.hasNext()) {
            XSSFRow row = (XSSFRow) rows.next();
            if (row.getRowNum() >= maxRow) {
                continue;
            }
            XSSFRow newRow = target.createRow(row.getRowNum());
            newRow.setHeight(row.getHeight());
            newRow.setZeroHeight(row.getZeroHeight());
            for (int c = 0; c < Math.min(row.getLastCellNum(), maxCol); c++) {
                XSSFCell cell = row.getCell(c);
                if (cell == null) {
                    continue;
                }
                XSSFCell newCell = newRow.createCell(c);
                newCell.setCellStyle(styleIn(workbook, source.getWorkbook(), cell.getCellStyle(), styles));
                switch (cell.getCellType()) {
                    case FORMULA:
                        newCell.setCellFormula(cell.getCellFormula());
                        break;
                    case NUMERIC:
                        newCell.setCellValue(cell.getNumericCellValue());
                        break;
                    case STRING:
                        newCell.setCellValue(cell.getRichStringCellValue());
                        break;
                    case BOOLEAN:
                        newCell.setCellValue(cell.getBooleanCellValue());
                        break;
                    case ERROR:
                        newCell.setCellErrorValue(cell.getErrorCellValue());
                        break;
                    default:
                        break;
                }
            }
        }
        for (CellRangeAddress region : source.getMergedRegions()) {
            if (region.getFirstRow() < maxRow && region.getFirstColumn() < maxCol) {
                CellRangeAddress clipped = new CellRangeAddress(region.getFirstRow(), Math.min(region.getLastRow(), maxRow - 1),
                        region.getFirstColumn(), Math.min(region.getLastColumn(), maxCol - 1));
                if (clipped.getNumberOfCells() > 1) {
                    target.addMergedRegionUnsafe(clipped);
                }
            }
        }
    }

    private static XSSFCellStyle styleIn(XSSFWorkbook workbook, XSSFWorkbook from, XSSFCellStyle style, Map<Object, Short> styles) {
        if (from == workbook) {
            return style;
        }
        List<String> key = Arrays.asList(style.getCoreXf().toString(), style.getFont().getCTFont().toString(),
                style.getDataFormatString(), style.getFillForegroundColorColor() == null ? "" : style.getFillForegroundColorColor().getARGBHex(),
                style.getBorderTop() + "," + style.getBorderBottom() + "," + style.getBorderLeft() + "," + style.getBorderRight());
        if (styles != null && styles.containsKey(key)) {
            return workbook.getCellStyleAt(styles.get(key));
        }
        XSSFCellStyle copy = workbook.createCellStyle();
        copy.cloneStyleFrom(style);
        if (styles != null) {
            styles.put(key, copy.getIndex());
        }
        return copy;
    }
}
