package kd.fi.bcm.formplugin.perm;

import kd.bos.form.FormShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/** The role list of an application: a role opens with the application's assignment forms; non-administrators are told. */
public abstract class CommonRoleManagementListPlugin extends AbstractBaseListPlugin {

    /** The number of the role page of the application. */
    protected abstract String getPageNumber();

    protected abstract boolean isAdmin();

    /** Puts the application's forms and number into the parameter of a page opened from the list. */
    protected abstract void buildFormShowParameter(FormShowParameter param);

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        FormShowParameter param = e.getParameter();
        param.setCustomParam(ModelPermCommon.PERTIP, !isAdmin());
        buildFormShowParameter(param);
    }
}
