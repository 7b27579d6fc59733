// Stand-in for the platform's ColumnDesc: a list column of a field.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String key) {
        super(key);
    }
}
