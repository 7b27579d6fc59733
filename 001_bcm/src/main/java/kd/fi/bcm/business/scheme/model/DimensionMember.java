package kd.fi.bcm.business.scheme.model;

import kd.fi.bcm.business.scheme.Dimension;

/**
 * A member of the dimension a scheme selects, with its range.
 */
public class DimensionMember extends AbstractDimensionMember {

    private static final long serialVersionUID = 1L;

    public DimensionMember(Dimension dimension, String number, Long id, int scope) {
        super(dimension, number, id, scope);
    }

    @Override
    protected boolean isCustom() {
        return false;
    }
}
