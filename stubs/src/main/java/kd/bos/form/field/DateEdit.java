// Stand-in for the platform's DateEdit: a date field.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
    public DateEdit() {
    }
}
