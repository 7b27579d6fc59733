// Stand-in for the platform's MulComboEdit: a combo field allowing several choices.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
    public MulComboEdit() {
    }
}
