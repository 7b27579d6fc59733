package kd.fi.bcm.business.integrationnew.model.mapped;

/**
 * A default member of a dimension in the dimension mapping.
 */
public class MappedDefaultVal extends MappedMembItem {

    private static final long serialVersionUID = 1L;

    public MappedDefaultVal(long membId, String number, MappedDimItem mappedDim) {
        super(membId, number, mappedDim);
    }
}
