/*
 * List plugin that fills the base class's show parameters with fidm form names and the FIDM app
 * number, and checks admin rights with the fidm administrator test.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import java.util.EventObject;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.builder.ListFormParamBuilder;
import kd.fi.bcm.formplugin.perm.CommonModelPermListPlugin;
import kd.fi.bcm.formplugin.perm.ModelPermCommon;

/**
 * 信披权限体系管理
 */
public class FidmModelPermListPlugin extends CommonModelPermListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Shows fidm_usergroup_user inside flexpanelap once the base setup of new data has
        // finished.
        showFromView("flexpanelap", "fidm_usergroup_user");
    }

    @Override
    protected void buildShowParameter(ListFormParamBuilder builder) {
        // Passes fidm_model, the fidm assign-role and assign-permission forms and the FIDM app
        // number to the base list as custom parameters.
        builder.customParam("FormShowParam_dimension", "fidm_model");
        builder.customParam("formShowParam_formName_assignRole", "fidm_user_assignrole");
        builder.customParam("formShowParam_formName_assignPerm", "fidm_user_assignperm");
        builder.customParam("FormShowParam_appNum", ApplicationTypeEnum.FIDM.appnum);
    }

    @Override
    protected boolean isAdmin() {
        return ModelPermCommon.isFidmAdmin();
    }
}
