// Stand-in for the platform's MulBasedataEdit: a base data field holding several values; its list allows several picks.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit() {
    }

    @Override
    protected boolean isMultiSelect() {
        return true;
    }
}
