package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the Currency dimension.
 */
public class CurrencyMemTree extends AbstractDimensionMemTree {

    public CurrencyMemTree() {
        super("Currency");
    }
}
