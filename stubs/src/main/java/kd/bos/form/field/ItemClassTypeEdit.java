// Stand-in for the platform's ItemClassTypeEdit: the combo choosing which base data type an ItemClassEdit refers to.
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
    public ItemClassTypeEdit() {
    }
}
