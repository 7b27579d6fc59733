/*
 * Static helpers that answer permission questions for the current user through MemberPermHelper
 * and BcmFunPermissionHelper, and build a comma-separated model id filter. The no-argument
 * isSysAdmin also serves as the fallback of the application-aware overload.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class ModelPermCommon {

    public static final String FORMSHOW_DIMENSIONOBJIDS = "FormShowParam_dimensionObjIds";


    public static final String PERTIP = "formShowParm_show_unableInfo";



    /**
     * True only when the user's limited model set is non-null and non-empty.
     */
    public static boolean isSysAdmin(){
        Set<Long> models = MemberPermHelper.getLimitedModelListByUser();
        if(models == null || models.isEmpty()){
            return false;
        }
        return  true;
    }

    public static boolean  isFidmAdmin(){
        return  !CollectionUtils.isEmpty(MemberPermHelper.getFidmModelAdmin());
    }

    public static boolean isSysAdmin(ApplicationTypeEnum application){
        // A null application skips the manager check and goes straight to the model-set test.
        if(application!=null){
            if(MemberPermHelper.isManager(application)){
                return true;
            }
        }
        return isSysAdmin();
    }

    /**
     * Joins three id sets: models effective for the entity, models the user administers (FIDM or
     * by app), and models reached through roles. For example, {3} and {7} give "3,7", and an empty
     * union gives "0".
     */
    public static String getModelScop(String appId, String entity) {
        //有模型权限的模型+服务 用户是管理员的模型。
        ApplicationTypeEnum application = ApplicationTypeEnum.getEnumByNumber(appId);
        Set<Long> ids = BcmFunPermissionHelper.getEffectiveByPermModel(entity, application);
        String entityName = "bcm_model";
        Set<Long> manageModelids;
        if(ApplicationTypeEnum.isFIDM(application)){
            entityName = "fidm_model";
            manageModelids = MemberPermHelper.getFidmModelAdmin();
        }else{
            manageModelids =  MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.getEnumByNumber(appId));
        }
        Set<Long> perRoleids = BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()),entityName, application);
        // The other sets are added into the Set returned by getEffectiveByPermModel, so an id
        // found by several sources appears once.
        ids.addAll(manageModelids);
        ids.addAll(perRoleids);

        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(id).append(',');
        }
        if(sb.length()>0){
            // lastIndexOf cuts off only the trailing comma.
            return sb.substring(0,sb.lastIndexOf(","));
        }
        return "0";
    }


}
