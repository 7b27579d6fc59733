/*
 * Holds one member of a mapped dimension for the source and target subclasses; the id and
 * dimension are fixed at construction, while the member number can be replaced later through
 * setNumber.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;

/**
 * A member of a mapped dimension, by id and number.
 */
public class MappedMembItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long membId;
    private String number;
    private final MappedDimItem mappedDim;

    public MappedMembItem(long membId, String number, MappedDimItem mappedDim) {
        this.membId = membId;
        this.number = number;
        this.mappedDim = mappedDim;
    }

    public long getMembId() {
        return membId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public MappedDimItem getMappedDim() {
        return mappedDim;
    }

    @Override
    public String toString() {
        // Prints the dimension's number, a dot, then the member number, e.g. dimension Account
        // with member 1001 prints Account.1001.
        return mappedDim + "." + number;
    }
}
