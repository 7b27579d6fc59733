package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the MultiGAAP dimension.
 */
public class MultiGAAPMemTree extends AbstractDimensionMemTree {

    public MultiGAAPMemTree() {
        super("MultiGAAP");
    }
}
