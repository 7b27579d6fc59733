package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the AuditTrail dimension.
 */
public class AuditTrailMemTree extends AbstractDimensionMemTree {

    public AuditTrailMemTree() {
        super("AuditTrail");
    }
}
