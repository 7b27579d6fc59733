package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the Entity dimension.
 */
public class EntityMemTree extends AbstractDimensionMemTree {

    public EntityMemTree() {
        super("Entity");
    }
}
