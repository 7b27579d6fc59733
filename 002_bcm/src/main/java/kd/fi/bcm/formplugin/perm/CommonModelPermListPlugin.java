package kd.fi.bcm.formplugin.perm;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.builder.ListFormParamBuilder;

/** The permission management page of an application: the user and user group list of the application shown in a panel. */
public abstract class CommonModelPermListPlugin extends AbstractBaseFormPlugin {

    protected abstract boolean isAdmin();

    /** Puts the application's forms and number into the parameter of the list shown. */
    protected abstract void buildShowParameter(ListFormParamBuilder builder);

    /** Shows the list of the entity in the panel; only administrators see it. */
    protected void showFromView(String targetKey, String billFormId) {
        if (!isAdmin()) {
            getView().showTipNotification(ResManager.loadKDString("只有管理员可以进行权限管理。", "CommonModelPermListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        ListFormParamBuilder builder = new ListFormParamBuilder(billFormId, targetKey);
        buildShowParameter(builder);
        getView().showForm(builder.build());
    }
}
