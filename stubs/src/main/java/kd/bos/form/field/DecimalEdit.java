// Stand-in for the platform's DecimalEdit: a decimal field.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
    public DecimalEdit() {
    }
}
