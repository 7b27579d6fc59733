package kd.fi.bcm.common.util;

/** Cell addresses such as "B3" and ranges such as "B3:D5"; columns and rows count from 0 (A1 is 0,0). */
public class ExcelUtils {

    public static int pos2X(String pos) {
        int col = 0;
        String p = pos.trim().toUpperCase();
        for (int i = 0; i < p.length() && Character.isLetter(p.charAt(i)); i++) {
            col = col * 26 + (p.charAt(i) - 'A' + 1);
        }
        return col - 1;
    }

    public static int pos2Y(String pos) {
        String p = pos.trim();
        int i = 0;
        while (i < p.length() && Character.isLetter(p.charAt(i))) {
            i++;
        }
        return Integer.parseInt(p.substring(i)) - 1;
    }

    public static int[] pos2XY(String pos) {
        return new int[]{pos2X(pos), pos2Y(pos)};
    }

    public static Point pos2Point(String pos) {
        return new Point(pos2X(pos), pos2Y(pos));
    }

    public static String int2pos(int col) {
        StringBuilder sb = new StringBuilder();
        int n = col + 1;
        while (n > 0) {
            int r = (n - 1) % 26;
            sb.insert(0, (char) ('A' + r));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }

    public static String xy2Pos(int x, int y) {
        return int2pos(x) + (y + 1);
    }

    /** {x_start, y_start, x_end, y_end} of a range; a single cell is a range of one cell. */
    private static int[] bounds(String range) {
        String[] parts = range.split(":");
        int[] s = pos2XY(parts[0]);
        int[] e = parts.length > 1 ? pos2XY(parts[1]) : s;
        return new int[]{Math.min(s[0], e[0]), Math.min(s[1], e[1]), Math.max(s[0], e[0]), Math.max(s[1], e[1])};
    }

    public static boolean isOverlap(String range1, String range2) {
        int[] a = bounds(range1);
        int[] b = bounds(range2);
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public static boolean isWithInScope(String range, String pos) {
        int[] a = bounds(range);
        int[] p = pos2XY(pos.split(":")[0]);
        return p[0] >= a[0] && p[0] <= a[2] && p[1] >= a[1] && p[1] <= a[3];
    }

    /** Whether range lies wholly before target, sharing its rows (to its left) or its columns (above it). */
    public static boolean isBeforeRange(String range, String target) {
        int[] a = bounds(range);
        int[] b = bounds(target);
        boolean sameRows = a[1] <= b[3] && b[1] <= a[3];
        boolean sameCols = a[0] <= b[2] && b[0] <= a[2];
        return (sameRows && a[2] < b[0]) || (sameCols && a[3] < b[1]);
    }

    /** The row numbers (from 1, as shown) that a range spans. */
    public static String[] calRowAxisSerial(String range) {
        int[] a = bounds(range);
        String[] rows = new String[a[3] - a[1] + 1];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = String.valueOf(a[1] + i + 1);
        }
        return rows;
    }

    /** The column letters that a range spans. */
    public static String[] calColAxisSerial(String range) {
        int[] a = bounds(range);
        String[] cols = new String[a[2] - a[0] + 1];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = int2pos(a[0] + i);
        }
        return cols;
    }

    public static String offsetAxisByCol(String pos, int offset) {
        return xy2Pos(pos2X(pos) + offset, pos2Y(pos));
    }
}
