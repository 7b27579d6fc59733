package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the Metric dimension.
 */
public class MetricMemTree extends AbstractDimensionMemTree {

    public MetricMemTree() {
        super("Metric");
    }
}
