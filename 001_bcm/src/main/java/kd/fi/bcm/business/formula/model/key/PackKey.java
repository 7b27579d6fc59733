package kd.fi.bcm.business.formula.model.key;

import java.util.List;
import java.util.Objects;

/**
 * The members of a cell, one per referenced dimension.
 */
public class PackKey implements IPackKey {

    private final List<String> bcmMems;
    private final List<String> bcmDims;

    public PackKey(List<String> bcmMems, List<String> bcmDims) {
        this.bcmMems = bcmMems;
        this.bcmDims = bcmDims;
    }

    public List<String> getBcmMems() {
        return bcmMems;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PackKey && Objects.equals(bcmMems, ((PackKey) o).bcmMems) && Objects.equals(bcmDims, ((PackKey) o).bcmDims);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bcmMems, bcmDims);
    }
}
