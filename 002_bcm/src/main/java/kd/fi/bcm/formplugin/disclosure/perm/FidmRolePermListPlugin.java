/*
 * Adapts the shared role-permission list to the disclosure application. Once new data is created,
 * the base setup runs first, and then showFromView is called with the flexpanelap container and
 * the fidm_perm_role page. Forms opened from the list receive the same four custom parameters as
 * the role-management list, and admin rights come from ModelPermCommon.isFidmAdmin().
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import java.util.EventObject;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.builder.ListFormParamBuilder;
import kd.fi.bcm.formplugin.perm.CommonRolePermListPlugin;
import kd.fi.bcm.formplugin.perm.ModelPermCommon;

/**
 * @Description 角色权限清单
 */
public class FidmRolePermListPlugin extends CommonRolePermListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        showFromView("flexpanelap", "fidm_perm_role");
    }

    @Override
    protected void buildShowParameter(ListFormParamBuilder builder) {
        builder.customParam("FormShowParam_dimension", "fidm_model");
        builder.customParam("formShowParm_RoleAssignFormName_left", "fidm_roleorguser");
        builder.customParam("formShowParm_RoleAssignFormName_right", "fidm_roleuserorg");
        builder.customParam("FormShowParam_appNum", ApplicationTypeEnum.FIDM.getAppnum());
    }

    @Override
    protected boolean isAdmin() {
        return ModelPermCommon.isFidmAdmin();
    }
}
