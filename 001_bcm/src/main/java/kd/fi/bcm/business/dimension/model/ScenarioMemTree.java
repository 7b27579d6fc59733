package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the Scenario dimension.
 */
public class ScenarioMemTree extends AbstractDimensionMemTree {

    public ScenarioMemTree() {
        super("Scenario");
    }
}
