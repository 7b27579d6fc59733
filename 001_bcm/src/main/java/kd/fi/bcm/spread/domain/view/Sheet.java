package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.UserObject;

/**
 * One sheet: a table of cells by row and column (both from 0). {@link #getCell} makes the cell
 * (and the rows before it) when it is not there yet.
 */
public class Sheet implements Serializable {

    private static final long serialVersionUID = 1L;
    private String sheetName;
    private List<List<Cell>> table = new ArrayList<>();
    private UserObject userObject = new UserObject();

    public Sheet() {
    }

    public Sheet(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public List<List<Cell>> getTable() {
        return table;
    }

    public int getMaxRowCount() {
        return table.size();
    }

    public int getMaxColumnCount() {
        int max = 0;
        for (List<Cell> row : table) {
            max = Math.max(max, row.size());
        }
        return max;
    }

    public Cell getCell(int row, int col) {
        List<Cell> cells = getRow(row, true);
        while (cells.size() <= col) {
            cells.add(new Cell(row, cells.size()));
        }
        return cells.get(col);
    }

    /** The cells of a row; none when the sheet has no such row. */
    public List<Cell> getRow(int row) {
        return row >= 0 && row < table.size() ? table.get(row) : Collections.emptyList();
    }

    /** The cells of a row; with create, missing rows are added first. */
    public List<Cell> getRow(int row, boolean create) {
        if (create) {
            while (table.size() <= row) {
                table.add(new ArrayList<>());
            }
        }
        return getRow(row);
    }

    /** The cells the sheet holds in a column, top to bottom. */
    public List<Cell> getCol(int col) {
        List<Cell> cells = new ArrayList<>();
        for (List<Cell> row : table) {
            if (col < row.size()) {
                cells.add(row.get(col));
            }
        }
        return cells;
    }

    public void clear() {
        table.clear();
    }

    public UserObject getUserObject() {
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public void putUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public void insertRow(int row) {
        getRow(row, true);
        table.add(row, new ArrayList<>());
        renumber();
    }

    public void delRow(int row) {
        if (row < table.size()) {
            table.remove(row);
            renumber();
        }
    }

    public void insertColumn(int col) {
        for (int r = 0; r < table.size(); r++) {
            List<Cell> cells = table.get(r);
            if (col <= cells.size()) {
                cells.add(col, new Cell(r, col));
            }
        }
        renumber();
    }

    public void delColumn(int col) {
        for (List<Cell> cells : table) {
            if (col < cells.size()) {
                cells.remove(col);
            }
        }
        renumber();
    }

    /** Empties every cell of a row. */
    public void resetRow(int row) {
        List<Cell> cells = getRow(row);
        for (int c = 0; c < cells.size(); c++) {
            cells.set(c, new Cell(row, c));
        }
    }

    /** Empties every cell of a column. */
    public void resetColumn(int col) {
        for (int r = 0; r < table.size(); r++) {
            List<Cell> cells = table.get(r);
            if (col < cells.size()) {
                cells.set(col, new Cell(r, col));
            }
        }
    }

    /** Inserts count empty columns before col, in the rows from rowStart (rowCount rows). */
    public void insertRangeCols(int rowStart, int rowCount, int col, int count) {
        for (int r = rowStart; r < rowStart + rowCount; r++) {
            List<Cell> cells = getRow(r, true);
            while (cells.size() < col) {
                cells.add(new Cell(r, cells.size()));
            }
            for (int i = 0; i < count; i++) {
                cells.add(col, new Cell(r, col));
            }
        }
        renumber();
    }

    /** Inserts count empty rows before row, in the columns from colStart (colCount columns). */
    public void insertRangeRows(int colStart, int colCount, int row, int count) {
        int last = getMaxRowCount() - 1;
        getCell(last + count, colStart + colCount - 1);
        for (int c = colStart; c < colStart + colCount; c++) {
            for (int r = last + count; r >= row + count; r--) {
                getCell(r, c).copyFrom(getCell(r - count, c));
            }
            for (int r = row; r < row + count; r++) {
                getCell(r, c);
                table.get(r).set(c, new Cell(r, c));
            }
        }
    }

    public void iteratorCells(Consumer<Cell> consumer) {
        for (List<Cell> row : table) {
            for (Cell cell : new ArrayList<>(row)) {
                consumer.accept(cell);
            }
        }
    }

    /** Visits the cells until the predicate answers true. */
    public void iteratorCellsByPredicateBreak(Predicate<Cell> predicate) {
        for (List<Cell> row : table) {
            for (Cell cell : row) {
                if (predicate.test(cell)) {
                    return;
                }
            }
        }
    }

    public void iteratorRangeCells(int startRow, int endRow, int startCol, int endCol, Consumer<Cell> consumer) {
        iteratorRangeCells(startRow, endRow, startCol, endCol, true, consumer);
    }

    /** Visits the cells of a range; with create, cells not there yet are made, else they are skipped. */
    public void iteratorRangeCells(int startRow, int endRow, int startCol, int endCol, boolean create, Consumer<Cell> consumer) {
        for (int r = startRow; r <= endRow; r++) {
            for (int c = startCol; c <= endCol; c++) {
                Cell cell = create ? getCell(r, c) : findCell(r, c);
                if (cell != null) {
                    consumer.accept(cell);
                }
            }
        }
    }

    /** Visits the cells of a range; with includeNull, a cell not there (and not made) is passed as null. */
    public void iteratorRangeCells(int startRow, int endRow, int startCol, int endCol, boolean create, boolean includeNull,
            Consumer<Cell> consumer) {
        for (int r = startRow; r <= endRow; r++) {
            for (int c = startCol; c <= endCol; c++) {
                Cell cell = create ? getCell(r, c) : findCell(r, c);
                if (cell != null || includeNull) {
                    consumer.accept(cell);
                }
            }
        }
    }

    /** Visits the cells of the range, making those not there yet; a null range visits every cell of the sheet. */
    public void iteratorRangeCells(RangeModel range, Consumer<Cell> consumer) {
        if (range == null) {
            iteratorCells(consumer); // no range: the whole sheet
            return;
        }
        iteratorRangeCells(range.getY_start(), range.getY_end(), range.getX_start(), range.getX_end(), true, consumer);
    }

    /** Visits the cells of a range until the predicate answers true. */
    public void iteratorRangeByPredicateBreak(int startRow, int endRow, int startCol, int endCol, Predicate<Cell> predicate) {
        for (int r = startRow; r <= endRow; r++) {
            for (int c = startCol; c <= endCol; c++) {
                if (predicate.test(getCell(r, c))) {
                    return;
                }
            }
        }
    }

    /** Visits all cells of the rows from startRow to endRow. */
    public void iteratorRowRangeCells(int startRow, int endRow, boolean create, Consumer<Cell> consumer) {
        iteratorRangeCells(startRow, endRow, 0, Math.max(getMaxColumnCount() - 1, 0), create, consumer);
    }

    /** Visits all cells of the columns from startCol to endCol. */
    public void iteratorColRangeCells(int startCol, int endCol, boolean create, Consumer<Cell> consumer) {
        iteratorRangeCells(0, Math.max(getMaxRowCount() - 1, 0), startCol, endCol, create, consumer);
    }

    /** Drops the empty cells at the end of each row and the empty rows at the end; with clearMdValue also the values of data cells. */
    public void shrinkSheetModel(boolean clearMdValue) {
        for (List<Cell> row : table) {
            if (clearMdValue) {
                row.stream().filter(Cell::isMdDataDomain).forEach(c -> c.setValue(null));
            }
            while (!row.isEmpty() && isEmpty(row.get(row.size() - 1))) {
                row.remove(row.size() - 1);
            }
        }
        while (!table.isEmpty() && table.get(table.size() - 1).isEmpty()) {
            table.remove(table.size() - 1);
        }
    }

    /** Row, column and value ("r", "c", "v") of the data and formula cells, float rows' data cells ("floatmd") left out. */
    public List<Map<String, Object>> createClientValuesConfig() {
        List<Map<String, Object>> list = new ArrayList<>();
        iteratorCells(cell -> {
            if ((cell.isMdDataDomain() || cell.hasFormula()) && !Boolean.TRUE.equals(cell.getUserObject("floatmd"))) {
                list.add(clientValue(cell));
            }
        });
        return list;
    }

    /** Row, column and value ("r", "c", "v") of every cell that has a value. */
    public List<Map<String, Object>> createClientValues_All() {
        List<Map<String, Object>> list = new ArrayList<>();
        iteratorCells(cell -> {
            if (cell.getValue() != null) {
                list.add(clientValue(cell));
            }
        });
        return list;
    }

    private static Map<String, Object> clientValue(Cell cell) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("r", cell.getRow());
        map.put("c", cell.getCol());
        map.put("v", cell.getValue());
        return map;
    }

    private Cell findCell(int row, int col) {
        List<Cell> cells = getRow(row);
        return col < cells.size() ? cells.get(col) : null;
    }

    private static boolean isEmpty(Cell cell) {
        return cell.getValue() == null && !cell.hasFormula() && cell.getUserObject().isEmpty() && cell.getDimensions().isEmpty();
    }

    private void renumber() {
        for (int r = 0; r < table.size(); r++) {
            List<Cell> cells = table.get(r);
            for (int c = 0; c < cells.size(); c++) {
                cells.get(c).setRow(r);
                cells.get(c).setCol(c);
            }
        }
    }
}
