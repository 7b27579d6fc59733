package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the UserDefined dimension.
 */
public class UserDefinedMemTree extends AbstractDimensionMemTree {

    public UserDefinedMemTree() {
        super("UserDefined");
    }
}
