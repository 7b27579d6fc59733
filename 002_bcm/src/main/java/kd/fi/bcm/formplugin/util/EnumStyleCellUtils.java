/*
 * Turns an area range such as "A1:C3" into row and column index lists, or uses the lists given. It
 * then checks every crossing cell of sheet 0 for being an ENUMTP data cell and makes each such
 * cell a client F7 cell, one call per cell. One type cache serves the whole call.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Turns the enum-type data cells of an area into drop-down (F7) cells on the client, so their enum
 * items can be picked.
 */
public class EnumStyleCellUtils {

    /** The given rows (all the area's rows when null) crossed with the given columns (all when null). */
    public static void setEnumStyleCell(AbstractMultiReportPlugin plugin, IPageCache pageCache, List<Integer> rows,
            List<Integer> cols, String areaRange) {
        String[] parts = areaRange.split(":");
        int[] start = ExcelUtils.pos2XY(parts[0]);
        // A single position makes a one-cell area.
        int[] end = parts.length > 1 ? ExcelUtils.pos2XY(parts[1]) : start;
        // pos2XY yields column at index 0 and row at index 1.
        List<Integer> rowList = rows != null ? rows : span(start[1], end[1]);
        List<Integer> colList = cols != null ? cols : span(start[0], end[0]);
        Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);
        // Shared by all cells of this call, so type look-ups are reused.
        HashMap<String, DataTypeAcctCacheInfo> cacheMap = new HashMap<>();
        for (Integer row : rowList) {
            for (Integer col : colList) {
                Cell cell = sheet.getCell(row, col);
                if (cell.isMdDataDomain() && DataTypeEnum.ENUMTP == CellDataTypeUtil.getCellDataType(plugin.getModelId(),
                        cell, pageCache, plugin.getSpreadModel(), cacheMap)) {
                    String pos = ExcelUtils.xy2Pos(col, row);
                    // Start and end are the same position, so each call covers one cell.
                    TemplateFloatUtil.invokeJsSetF7TypeCellMethod(pos, pos, plugin.getClientViewProxy(), 0);
                }
            }
        }
    }

    /**
     * Both ends are included: 2 to 4 gives [2, 3, 4].
     */
    private static List<Integer> span(int from, int to) {
        List<Integer> list = new ArrayList<>(to - from + 1);
        for (int i = from; i <= to; i++) {
            list.add(i);
        }
        return list;
    }
}
