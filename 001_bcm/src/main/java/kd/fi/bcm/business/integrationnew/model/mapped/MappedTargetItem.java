package kd.fi.bcm.business.integrationnew.model.mapped;

/**
 * The member a mapped row writes on one target dimension.
 */
public class MappedTargetItem extends MappedMembItem {

    private static final long serialVersionUID = 1L;

    public MappedTargetItem(long membId, String number, MappedDimItem mappedDim) {
        super(membId, number, mappedDim);
    }
}
