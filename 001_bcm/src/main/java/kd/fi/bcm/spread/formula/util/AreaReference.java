package kd.fi.bcm.spread.formula.util;

/** A range of cells given by its first and last cell, e.g. A1:C3. */
public class AreaReference {

    private final CellReference first;
    private final CellReference last;

    public AreaReference(CellReference first, CellReference last) {
        this.first = new CellReference(Math.min(first.getRow(), last.getRow()), Math.min(first.getCol(), last.getCol()));
        this.last = new CellReference(Math.max(first.getRow(), last.getRow()), Math.max(first.getCol(), last.getCol()));
    }

    public AreaReference(String range) {
        this(new CellReference(range.split(":")[0]), new CellReference(range.contains(":") ? range.split(":")[1] : range));
    }

    /** The first and the last cell. */
    public CellReference[] getCells() {
        return new CellReference[]{first, last};
    }

    @Override
    public String toString() {
        return first + ":" + last;
    }
}
