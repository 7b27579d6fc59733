// Stand-in for the platform's BaseDataColumnDesc: a list column of a base data field.
package kd.bos.entity.list.column;

public class BaseDataColumnDesc extends ColumnDesc {
    public BaseDataColumnDesc(String key) {
        super(key);
    }
}
