package kd.fi.bcm.business.scheme.model;

import kd.fi.bcm.business.scheme.Dimension;

/**
 * A value of a custom property a scheme selects on a dimension, with its range: it stands for the members
 * holding the values in that range.
 */
public class SysPropertyDimensionMember extends AbstractDimensionMember {

    private static final long serialVersionUID = 1L;

    public SysPropertyDimensionMember(Dimension dimension, String number, Long id, int scope) {
        super(dimension, number, id, scope);
    }

    @Override
    protected boolean isCustom() {
        return true;
    }
}
