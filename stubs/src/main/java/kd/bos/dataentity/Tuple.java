// Stand-in for the platform's Tuple: two values; see HOST.md "Data".
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Objects;

public class Tuple<T1, T2> implements Serializable {
    private static final long serialVersionUID = 1L;
    public T1 item1;
    public T2 item2;

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> t = (Tuple<?, ?>) o;
        return Objects.equals(item1, t.item1) && Objects.equals(item2, t.item2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item1, item2);
    }
}
