// Stand-in for the platform's AbstractColumnDesc: a list column as the list's packing sees it (key and field key).
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
    private final String key;
    private String fieldKey;

    protected AbstractColumnDesc(String key) {
        this.key = key;
        this.fieldKey = key;
    }

    public String getKey() {
        return key;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
