// Stand-in for the platform's ItemClassEdit: a base data field whose base data type is chosen by an ItemClassTypeEdit.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
    public ItemClassEdit() {
    }
}
