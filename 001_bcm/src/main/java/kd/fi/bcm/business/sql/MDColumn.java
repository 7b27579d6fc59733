package kd.fi.bcm.business.sql;

/**
 * A column of a multidimensional result set: its name (a dimension or measure number) and position.
 */
public class MDColumn {

    private final String name;
    private final int colIndex;

    public MDColumn(String name, int colIndex) {
        this.name = name;
        this.colIndex = colIndex;
    }

    public String getName() {
        return name;
    }

    public int getColIndex() {
        return colIndex;
    }

    @Override
    public String toString() {
        return name + ":" + colIndex;
    }
}
