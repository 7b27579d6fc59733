package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the Year dimension.
 */
public class YearMemTree extends AbstractDimensionMemTree {

    public YearMemTree() {
        super("Year");
    }
}
