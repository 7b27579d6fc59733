package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the Process dimension.
 */
public class ProcessMemTree extends AbstractDimensionMemTree {

    public ProcessMemTree() {
        super("Process");
    }
}
