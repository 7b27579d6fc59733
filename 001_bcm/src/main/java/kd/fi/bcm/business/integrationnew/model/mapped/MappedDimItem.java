package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;
import java.util.Objects;

/**
 * A dimension of the group (target) or of the source system in a mapping: its id, number, the key
 * rows of data carry it under, and the entity its members live in.
 */
public class MappedDimItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String mappedKey;
    private final String entityNumb;

    public MappedDimItem(long id, String number, String mappedKey, String entityNumb) {
        this.id = id;
        this.number = number;
        this.mappedKey = mappedKey;
        this.entityNumb = entityNumb;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getMappedKey() {
        return mappedKey;
    }

    public String getEntityNumb() {
        return entityNumb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MappedDimItem && ((MappedDimItem) o).id == id && Objects.equals(((MappedDimItem) o).number, number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number);
    }

    @Override
    public String toString() {
        return number;
    }
}
