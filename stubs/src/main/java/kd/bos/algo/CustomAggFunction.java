// Stand-in for the platform's CustomAggFunction: an aggregate the application defines for GroupbyDataSet.agg; see HOST.md "Data".
package kd.bos.algo;

import java.io.Serializable;

public abstract class CustomAggFunction<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final DataType dataType;

    protected CustomAggFunction(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract T combineAggValue(T aggValue1, T aggValue2);

    public abstract Object getResult(T aggValue);
}
