// Stand-in for the platform's TextColumnDesc: a list column of a text field.
package kd.bos.entity.list.column;

public class TextColumnDesc extends ColumnDesc {
    public TextColumnDesc(String key) {
        super(key);
    }
}
