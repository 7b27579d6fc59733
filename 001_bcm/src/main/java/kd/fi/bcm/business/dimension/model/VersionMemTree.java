package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the Version dimension.
 */
public class VersionMemTree extends AbstractDimensionMemTree {

    public VersionMemTree() {
        super("Version");
    }
}
