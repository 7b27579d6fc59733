/*
 * Immutable member reference holding a number and an id. Equality and hash code use both fields,
 * so the same number with different ids are different values.
 */
package kd.fi.bcm.business.convert.ctx;

import java.io.Serializable;
import java.util.Objects;

/** A member given by number and id. */
public class SimpleVo implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String number;
    public final Long id;

    public SimpleVo(String number, Long id) {
        this.number = number;
        this.id = id;
    }

    public static SimpleVo newOne(String number, Long id) {
        return new SimpleVo(number, id);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof SimpleVo && Objects.equals(number, ((SimpleVo) o).number) && Objects.equals(id, ((SimpleVo) o).id));
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, id);
    }

    @Override
    public String toString() {
        // Prints as number(id), such as "EUR(5)"; a null field prints as "null".
        return number + "(" + id + ")";
    }
}
