/*
 * Collects cells per colour as "row,col" text, then turns one colour's cells into rectangles: each
 * row's columns are split into runs of consecutive columns, and a run extends the rectangle above
 * it only when the row directly above had a run with exactly the same first and last column.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** Groups cells of one colour into rectangles, so each rectangle needs one style call. */
public class CellColorRangeUtils {

    /** Notes the cell ("row,col") under its colour. */
    public static void addColorLockCell(Map<String, List<String>> colorCells, String color, int row, int col) {
        // The "row,col" text built here must match what mergeCell splits and parses.
        colorCells.computeIfAbsent(color, k -> new ArrayList<>()).add(row + "," + col);
    }

    /** Rectangles covering the cells ("row,col"): runs in a row, stacked when runs of next rows match. */
    public static List<CellColorRange> mergeCell(List<String> cells) {
        // TreeMap and TreeSet sort rows and columns and drop duplicate cells, which the run
        // detection below relies on; text that is not an integer throws NumberFormatException.
        Map<Integer, TreeSet<Integer>> rows = new TreeMap<>();
        for (String cell : cells) {
            String[] rc = cell.split(",");
            rows.computeIfAbsent(Integer.parseInt(rc[0].trim()), k -> new TreeSet<>()).add(Integer.parseInt(rc[1].trim()));
        }
        List<CellColorRange> result = new ArrayList<>();
        Map<String, CellColorRange> open = new TreeMap<>();
        int lastRow = Integer.MIN_VALUE;
        for (Map.Entry<Integer, TreeSet<Integer>> row : rows.entrySet()) {
            Map<String, CellColorRange> next = new TreeMap<>();
            // Rows with a gap between them never join; for the first row nothing is open, so it
            // always starts new ranges.
            boolean adjacent = row.getKey() == lastRow + 1;
            Integer start = null;
            Integer prev = null;
            List<int[]> runs = new ArrayList<>();
            for (Integer col : row.getValue()) {
                if (start == null) {
                    start = col;
                } else if (col != prev + 1) {
                    runs.add(new int[]{start, prev});
                    start = col;
                }
                prev = col;
            }
            runs.add(new int[]{start, prev});
            for (int[] run : runs) {
                String key = run[0] + ":" + run[1];
                // Example: cells 1,1 1,2 2,1 2,2 2,4. Row 1 run 1:2 starts range (1,1) with 1 row
                // and 2 columns. Row 2 run 1:2 grows it to 2 rows, and run 4:4 starts range
                // (2,4,1,1).
                CellColorRange range = adjacent ? open.get(key) : null;
                if (range == null) {
                    range = new CellColorRange(row.getKey(), run[0], 1, run[1] - run[0] + 1);
                    result.add(range);
                } else {
                    range.addRow();
                }
                next.put(key, range);
            }
            // Only the runs of the row just handled stay open, so a rectangle stops growing at the
            // first row where its exact run is missing.
            open = next;
            lastRow = row.getKey();
        }
        return result;
    }
}
