/*
 * A mutable, serializable holder of one value, which can be set from inside a lambda because the
 * holder reference itself never changes.
 */
package kd.fi.bcm.common;

import java.io.Serializable;

public class Recorder<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private T record;

    public Recorder() {
    }

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }

    @Override
    public String toString() {
        // Prints "null" when no value is held.
        return String.valueOf(record);
    }
}
