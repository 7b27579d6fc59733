package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the DataType dimension.
 */
public class DataTypeMemTree extends AbstractDimensionMemTree {

    public DataTypeMemTree() {
        super("DataType");
    }
}
