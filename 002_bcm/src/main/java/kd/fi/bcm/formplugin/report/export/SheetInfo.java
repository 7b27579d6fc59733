package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * One sheet of an exported file: the file it goes to, its name in the spread JSON and its real (shown) name,
 * its used area, the GZIP+Base64 spread JSON and the cell values (formula cells, value cells) to write.
 */
public class SheetInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String fileName;
    private final String sheetName;
    private final String real_sheetName;
    private final int maxRow;
    private final int maxCol;
    private final String spreadJson;
    private final Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues;

    public SheetInfo(String fileName, String sheetName, String real_sheetName, int maxRow, int maxCol, String spreadJson,
            Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues) {
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.real_sheetName = real_sheetName;
        this.maxRow = maxRow;
        this.maxCol = maxCol;
        this.spreadJson = spreadJson;
        this.cellValues = cellValues;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public String getReal_sheetName() {
        return real_sheetName;
    }

    public int getMaxRow() {
        return maxRow;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public Pair<List<Map<String, Object>>, List<Map<String, Object>>> getCellValues() {
        return cellValues;
    }
}
