// Stand-in for the platform's TextEdit: a text field (clickable as a button edit).
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    public TextEdit() {
    }
}
