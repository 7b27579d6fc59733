package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the DataSort dimension.
 */
public class DataSortMemTree extends AbstractDimensionMemTree {

    public DataSortMemTree() {
        super("DataSort");
    }
}
