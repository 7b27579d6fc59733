// Stand-in for the platform's IntegerEdit: an integer field.
package kd.bos.form.field;

public class IntegerEdit extends FieldEdit {
    public IntegerEdit() {
    }
}
