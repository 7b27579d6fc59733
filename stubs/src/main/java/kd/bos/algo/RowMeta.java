// Stand-in for the platform's RowMeta: the fields of a DataSet's rows; see HOST.md "Data".
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public RowMeta(List<Field> fields) {
        this(fields.toArray(new Field[0]));
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        int i = getFieldIndex(name, false);
        return i < 0 ? null : fields[i];
    }

    public Field getField(String name, boolean required) {
        int i = getFieldIndex(name, required);
        return i < 0 ? null : fields[i];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, false);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name + " in " + java.util.Arrays.toString(getFieldNames()));
        }
        return i;
    }

    /** The field's position, or -1 when absent and not required. */
    public int getFieldIndex(String name, boolean required) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (required) {
            return getFieldIndex(name);
        }
        return -1;
    }
}
