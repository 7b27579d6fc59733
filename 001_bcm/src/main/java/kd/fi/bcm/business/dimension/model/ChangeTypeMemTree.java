package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the ChangeType dimension.
 */
public class ChangeTypeMemTree extends AbstractDimensionMemTree {

    public ChangeTypeMemTree() {
        super("ChangeType");
    }
}
