// Stand-in for the platform's import sheet handler: hears the rows an ExcelReader reads, sheet by sheet.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
    public void beginSheet(int sheetIndex, String sheetName) {
    }

    /** One row: its 0-based index in the sheet and its non-empty cells by column index, as text. */
    public abstract void handleRow(int rowIndex, Map<Integer, String> cells);

    public void endSheet(int sheetIndex) {
    }
}
