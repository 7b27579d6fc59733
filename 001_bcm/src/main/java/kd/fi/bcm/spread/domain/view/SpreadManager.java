package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/** The model behind a spread control: its book of sheets, the common members (filter view) and the areas. */
public class SpreadManager implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private Book book = new Book();
    private FilterView filter;
    private MultiAreaPositionsManager areaManager = new MultiAreaPositionsManager();
    private boolean modified;

    public SpreadManager(String name, FilterView filter) {
        this.name = name;
        this.filter = filter;
        book.addSheet(new Sheet(name));
    }

    public String getName() {
        return name;
    }

    public Book getBook() {
        return book;
    }

    public FilterView getFilter() {
        return filter;
    }

    public void setFilter(FilterView filter) {
        this.filter = filter;
    }

    public MultiAreaPositionsManager getAreaManager() {
        return areaManager;
    }

    /** The area holding the cell, or null. */
    public PositionInfo getInAreaPositionByXY(int row, int col) {
        for (PositionInfo p : areaManager.getPostionInfoSet()) {
            if (p.getAreaRange() != null && p.isInArea(row, col)) {
                return p;
            }
        }
        return null;
    }

    /** The extension field ("ext_col") of the header cell, the row above the area, over this cell. */
    public String getExtHeadCol(int row, int col) {
        PositionInfo p = getInAreaPositionByXY(row, col);
        if (p == null || p.getFirstRow() == 0) {
            return null;
        }
        Object v = book.getSheet(0).getCell(p.getFirstRow() - 1, col).getUserObject("ext_col");
        return v == null ? null : v.toString();
    }

    /** The extension field of the header cell over this cell, "" when there is none. */
    public String getExtHeadCol2(int row, int col) {
        String v = getExtHeadCol(row, col);
        return v == null ? "" : v;
    }

    /** Column -> dimension number of the float dimensions of an extension area, read from its header row. */
    public Map<Integer, String> getExtFloatDimInfo(PositionInfo p) {
        Map<Integer, String> result = new LinkedHashMap<>();
        if (p == null || p.getExtendInfo() == null || p.getFirstRow() == 0) {
            return result;
        }
        List<String> floatDims = p.getExtendInfo().getFloatDimNums();
        int headRow = p.getFirstRow() - 1;
        int startCol = p.getRange().getX_start();
        for (int c = startCol; c < startCol + p.getColSize(); c++) {
            Object v = book.getSheet(0).getCell(headRow, c).getUserObject("ext_col");
            if (v != null && floatDims.contains(v.toString())) {
                result.put(c, v.toString());
            }
        }
        return result;
    }

    /** The first area that is no extension area. */
    public PositionInfo getFirstUnExtendInfo() {
        for (PositionInfo p : areaManager.getPostionInfoSet()) {
            if (p.getExtendInfo() == null) {
                return p;
            }
        }
        return null;
    }

    /** The first fixed area: neither floating nor an extension area. */
    public PositionInfo getCommonPositionInfo() {
        for (PositionInfo p : areaManager.getPostionInfoSet()) {
            if (!p.isFloatPosition() && p.getExtendInfo() == null) {
                return p;
            }
        }
        return null;
    }

    /** 1 when the areas float along columns, 2 along rows, 0 when no area floats. */
    public int isHorizon() {
        for (PositionInfo p : areaManager.getPostionInfoSet()) {
            for (BasePointInfo bp : p.getBasePoints()) {
                return bp.isDirectHoriz() ? 1 : 2;
            }
        }
        return 0;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** Whether the model or a cell value changed; with reset, the change marks are cleared. */
    public boolean hasModified(boolean reset) {
        boolean[] changed = {modified};
        for (int i = 0; i < book.getSheetCount(); i++) {
            book.getSheet(i).iteratorCells(cell -> {
                if (cell.isChangeVal()) {
                    changed[0] = true;
                    if (reset) {
                        cell.setChangeVal(false);
                    }
                }
            });
        }
        if (reset) {
            modified = false;
        }
        return changed[0];
    }
}
