package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the Project dimension.
 */
public class ProjectMemTree extends AbstractDimensionMemTree {

    public ProjectMemTree() {
        super("Project");
    }
}
