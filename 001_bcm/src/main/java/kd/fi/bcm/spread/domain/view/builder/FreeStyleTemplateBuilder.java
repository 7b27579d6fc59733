/*
 * Writes one area's header cells and data cells into a sheet from a row domain and a column
 * domain. doBuild first works out how many rows and columns to fill, capped both by the longest
 * member list and by the area's end. It then writes the row headers to the left of the start and
 * the column headers above it. Last, it resets each data cell's members to the members of its row
 * line plus those of its column line. A shorter member list gives null headers past its end, and
 * its members drop out of the data cells from that point on.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Lays one area out in the sheet: data starts at the area's start position; the row dimensions' members
 * head the rows in the columns left of it, the column dimensions' members head the columns in the rows
 * above it. Member i of each row dimension makes row i (the lists run in step); each data cell holds the
 * members of its row and column.
 */
public class FreeStyleTemplateBuilder extends AbstractBuilder {

    private final Sheet sheet;
    private final FilterView filter;
    private final RowDimDomain rowDomain;
    private final ColumnDimDomain colDomain;
    private final PositionInfo position;

    public FreeStyleTemplateBuilder(Sheet sheet, FilterView filter, RowDimDomain rowDomain, ColumnDimDomain colDomain, PositionInfo position) {
        this.sheet = sheet;
        this.filter = filter;
        this.rowDomain = rowDomain;
        this.colDomain = colDomain;
        this.position = position;
    }

    @Override
    public void doBuild() {
        RangeModel area = position.getRange();
        int x0 = ExcelUtils.pos2X(position.getStartPosition());
        int y0 = ExcelUtils.pos2Y(position.getStartPosition());
        List<IDimension> rowDims = rowDomain.getDimensions();
        List<IDimension> colDims = colDomain.getDimensions();
        // The row count is the longest row dimension's member count, cut at the area's last row.
        // For example, 10 members starting at row 2 in an area that ends at row 6 give min(10, 5)
        // = 5 rows. An area end before the start gives zero or less, so no loop runs.
        int rows = Math.min(lineCount(rowDomain), area.getY_end() - y0 + 1);
        int cols = Math.min(lineCount(colDomain), area.getX_end() - x0 + 1);
        for (int i = 0; i < rows; i++) {
            for (int k = 0; k < rowDims.size(); k++) {
                // Dimension k goes in column x0 - size + k, so the last dimension sits next to the
                // data. With 2 dimensions and x0 = 1, the first would land at -1, and the check
                // below skips it.
                int c = x0 - rowDims.size() + k;
                if (c >= 0) {
                    header(sheet.getCell(y0 + i, c), rowDims.get(k), member(rowDims.get(k), i));
                }
            }
        }
        for (int j = 0; j < cols; j++) {
            for (int k = 0; k < colDims.size(); k++) {
                int r = y0 - colDims.size() + k;
                if (r >= 0) {
                    header(sheet.getCell(r, x0 + j), colDims.get(k), member(colDims.get(k), j));
                }
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                Cell cell = sheet.getCell(y0 + i, x0 + j);
                // Clearing first keeps members left by an earlier build from mixing with the new
                // row and column members.
                cell.clearMembersOfUserObject();
                List<IDimMember> members = new ArrayList<>(line(rowDims, i));
                members.addAll(line(colDims, j));
                cell.addDims2UserObject(members);
                cell.setMdDataDomain(true);
            }
        }
    }

    private static void header(Cell cell, IDimension dim, IDimMember member) {
        // The cell's dimension list is replaced only when it lacks this dimension, so a cell that
        // already lists it keeps its other dimensions too.
        if (!cell.getDimensions().contains(dim)) {
            cell.getDimensions().clear();
            cell.getDimensions().add(dim);
        }
        // Shows the member's name, or its number when the name is null. The value is cleared when
        // the dimension has no member at this index.
        cell.setValue(member == null ? null : member.getName() != null ? member.getName() : member.getNumber());
    }

    private static int lineCount(Domain domain) {
        int n = 0;
        for (IDimension d : domain.getDimensions()) {
            n = Math.max(n, d.getMembers().size());
        }
        return n;
    }

    private static IDimMember member(IDimension dim, int index) {
        // An index past the list gives null instead of throwing, which is how shorter member lists
        // end early in both the headers and the data cells.
        return index < dim.getMembers().size() ? dim.getMembers().get(index) : null;
    }

    private static List<IDimMember> line(List<IDimension> dims, int index) {
        List<IDimMember> members = new ArrayList<>();
        for (IDimension d : dims) {
            IDimMember m = member(d, index);
            if (m != null) {
                members.add(m);
            }
        }
        return members;
    }
}
