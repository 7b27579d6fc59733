package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the InternalCompany dimension.
 */
public class InternalCompanyMemTree extends AbstractDimensionMemTree {

    public InternalCompanyMemTree() {
        super("InternalCompany");
    }
}
