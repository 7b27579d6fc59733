package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import kd.fi.bcm.common.util.LongUtil;

/**
 * A member or base data item by its id and number.
 */
public class SimpleItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public final Object id;
    public final String number;

    private SimpleItem(Object id, String number) {
        this.id = id;
        this.number = number;
    }

    public static SimpleItem newOne(Object id, String number) {
        return new SimpleItem(id, number);
    }

    /** Read back from JSON, where a whole-number id comes as an Integer: ids are longs, as the readers cast them. */
    @JsonCreator
    static SimpleItem fromJson(@JsonProperty("id") Object id, @JsonProperty("number") String number) {
        return new SimpleItem(id instanceof Integer ? Long.valueOf((Integer) id) : id, number);
    }

    /** The id as a long (the id kept as given in {@link #id}). */
    public Long getId() {
        return id == null ? null : LongUtil.toLong(id);
    }

    public String getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleItem && Objects.equals(id, ((SimpleItem) o).id) && Objects.equals(number, ((SimpleItem) o).number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number);
    }

    @Override
    public String toString() {
        return number + "(" + id + ")";
    }
}
