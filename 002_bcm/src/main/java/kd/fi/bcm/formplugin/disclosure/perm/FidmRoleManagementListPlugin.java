/*
 * Sets up the shared role-management list for the disclosure application. It supplies the
 * fidm_perm_role page number and takes admin rights from ModelPermCommon.isFidmAdmin(). Every form
 * it opens is tagged with the fidm_model dimension entity, the two role-assignment form names and
 * the FIDM app number, so the base class works on this application's data.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import kd.bos.form.FormShowParameter;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.perm.CommonRoleManagementListPlugin;
import kd.fi.bcm.formplugin.perm.ModelPermCommon;

/**
 * @Description 角色管理
 */
public class FidmRoleManagementListPlugin extends CommonRoleManagementListPlugin {

    @Override
    protected String getPageNumber()    {
        return "fidm_perm_role";
    }

    @Override
    protected boolean isAdmin() {
        return ModelPermCommon.isFidmAdmin();
    }

    @Override
    protected void buildFormShowParameter(FormShowParameter param) {
        param.setCustomParam("FormShowParam_dimension", "fidm_model");
        param.setCustomParam("formShowParm_RoleAssignFormName_left", "fidm_roleorguser");
        param.setCustomParam("formShowParm_RoleAssignFormName_right", "fidm_roleuserorg");
        param.setCustomParam("FormShowParam_appNum", ApplicationTypeEnum.FIDM.getAppnum());
    }

    @Override
    public String getBizAppId() {
        return ApplicationTypeEnum.FIDM.appnum;
    }
}
