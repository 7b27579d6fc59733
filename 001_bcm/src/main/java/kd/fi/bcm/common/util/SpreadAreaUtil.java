package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.SpreadSelectTypeEnum;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/** Areas of a sheet given as ranges such as "B3:D5" (rows and columns count from 0). */
public class SpreadAreaUtil {

    public static RangeModel getRangModel(String range) {
        return new RangeModel(range);
    }

    /** Whether the cell or range lies wholly in the area. */
    public static boolean isInArea(String pos, String area) {
        RangeModel a = new RangeModel(area);
        RangeModel p = new RangeModel(pos);
        return p.getX_start() >= a.getX_start() && p.getX_end() <= a.getX_end()
                && p.getY_start() >= a.getY_start() && p.getY_end() <= a.getY_end();
    }

    public static boolean isInArea(String pos, List<String> areas) {
        if (areas != null) {
            for (String area : areas) {
                if (isInArea(pos, area)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isRowInArea(int row, String area) {
        RangeModel a = new RangeModel(area);
        return row >= a.getY_start() && row <= a.getY_end();
    }

    public static boolean isColInArea(int col, String area) {
        RangeModel a = new RangeModel(area);
        return col >= a.getX_start() && col <= a.getX_end();
    }

    /** The row numbers (as shown, from 1) of the area. */
    public static List<String> getRow(String area) {
        List<String> rows = new ArrayList<>();
        for (String r : ExcelUtils.calRowAxisSerial(area)) {
            rows.add(r);
        }
        return rows;
    }

    /** The column letters of the area. */
    public static List<String> getCol(String area) {
        List<String> cols = new ArrayList<>();
        for (String c : ExcelUtils.calColAxisSerial(area)) {
            cols.add(c);
        }
        return cols;
    }

    public static int calcAreaRowAmount(String area) {
        return new RangeModel(area).getRowSize();
    }

    /** Whether one of the rows (from 0) is a row of the position's area. */
    public static boolean matchRowsInArea(List<Integer> rows, PositionInfo position) {
        for (Integer row : rows) {
            if (isRowInArea(row, position.getAreaRange())) {
                return true;
            }
        }
        return false;
    }

    /** Whether one of the columns (from 0) is a column of the position's area. */
    public static boolean matchColsInArea(List<Integer> cols, PositionInfo position) {
        for (Integer col : cols) {
            if (isColInArea(col, position.getAreaRange())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Where a selected range lies against the start of a floating area: in the start's rows, to its
     * right (RIGHT_TOP), or in its columns, below it (LEFT_BOTTOM); null when neither or outside the area.
     */
    public static SpreadSelectTypeEnum selectedInCanFloatArea(String select, String startPosition, String area) {
        if (!isInArea(select, area)) {
            return null;
        }
        RangeModel s = new RangeModel(select);
        RangeModel start = new RangeModel(startPosition);
        if (s.getY_start() >= start.getY_start() && s.getY_end() <= start.getY_end() && s.getX_start() > start.getX_end()) {
            return SpreadSelectTypeEnum.RIGHT_TOP;
        }
        if (s.getX_start() >= start.getX_start() && s.getX_end() <= start.getX_end() && s.getY_start() > start.getY_end()) {
            return SpreadSelectTypeEnum.LEFT_BOTTOM;
        }
        return null;
    }

    /**
     * Whether a selection may not join the selected ranges: it overlaps one of them or, on the given
     * side, doesn't share their rows (RIGHT_TOP) or their columns (LEFT_BOTTOM).
     */
    public static boolean Area_contains_xy(String select, List<String> selected, SpreadSelectTypeEnum where) {
        RangeModel s = new RangeModel(select);
        for (String area : selected) {
            if (ExcelUtils.isOverlap(select, area)) {
                return true;
            }
            RangeModel a = new RangeModel(area);
            boolean aligned = where == SpreadSelectTypeEnum.RIGHT_TOP
                    ? s.getY_start() == a.getY_start() && s.getY_end() == a.getY_end()
                    : s.getX_start() == a.getX_start() && s.getX_end() == a.getX_end();
            if (!aligned) {
                return true;
            }
        }
        return false;
    }
}
