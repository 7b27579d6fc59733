// Stand-in for the platform's OrgEdit: a base data field of organisations, limited to one organisation function.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    public OrgEdit() {
    }

    public void setOrgFunc(String orgFunc) {
        putClientState("orgFunc", orgFunc);
    }
}
