package kd.fi.bcm.formplugin.perm;

import kd.bos.form.FormShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/** The role list of an application: a role opens with the application's assignment forms; non-administrators are told. */
public abstract class CommonRoleManagementListPlugin extends AbstractListPlugin {

    /** The number of the role page of the application. */
    protected abstract String getPageNumber();

    protected abstract boolean isAdmin();

    /** Puts the application's forms and number into the parameter of a page opened from the list. */
    protected abstract void buildFormShowParameter(FormShowParameter param);

    /** The application the list runs in: the one of the page's show parameter. */
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        FormShowParameter param = e.getParameter();
        param.setCustomParam(ModelPermCommon.PERTIP, !isAdmin());
        buildFormShowParameter(param);
    }
}
