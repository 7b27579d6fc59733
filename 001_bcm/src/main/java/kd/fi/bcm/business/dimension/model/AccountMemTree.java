package kd.fi.bcm.business.dimension.model;

/**
 * A preset member of the Account dimension.
 */
public class AccountMemTree extends AbstractDimensionMemTree {

    public AccountMemTree() {
        super("Account");
    }
}
