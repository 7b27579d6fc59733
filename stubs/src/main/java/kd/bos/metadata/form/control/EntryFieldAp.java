// Stand-in for the platform's EntryFieldAp: a field's metadata in an entry grid (or a dynamic field panel).
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
    private boolean f7MultipleSelect;

    public boolean isF7MultipleSelect() {
        return f7MultipleSelect;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }
}
