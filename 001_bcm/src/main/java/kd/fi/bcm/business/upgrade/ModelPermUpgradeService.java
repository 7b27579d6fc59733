/*
 * Re-grants root function permission to the users listed in permission entries of
 * consolidation-type models. Rows from bcm_modelperm, for all such models or just one in
 * upgradeTest, are grouped into user-ID lists per model. Each model is then handed to a
 * thread-pool task that deletes those users' permissions and adds root permission for each
 * distinct user. success() is returned after the tasks are submitted.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class ModelPermUpgradeService extends BcmUpgradeService {


    /**
     * Same flow as upgrade(), but limited to one model.
     */
    public Map<String, Object> upgradeTest(Long modelId) {
        QFilter appfilter = new QFilter("model.ReportType", "=", ApplicationTypeEnum.CM.getOIndex());
        appfilter.and("model.id", "=", modelId);
        // Takes every row for this model, as upgrade() does for all models.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_modelperm", "model.id,modelpermentry.eusers", new QFilter[]{appfilter});
        return upgradeStart(dynamicObjects);
    }

    @Override
    public Map<String, Object> upgrade() {
        QFilter appfilter = new QFilter("model.ReportType", "=", ApplicationTypeEnum.CM.getOIndex());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_modelperm", "model.id,modelpermentry.eusers", new QFilter[]{appfilter});
        return upgradeStart(doc);
    }

    private Map<String, Object> upgradeStart(DynamicObjectCollection doc){
        if(doc.isEmpty()){
            return success();
        }

        // Lists keep duplicate user IDs, since each permission entry row adds one; upgradePerm
        // removes duplicates only for the grant step.
        Map<Long,List<Long>> userMap = new HashMap<>();
        for(DynamicObject dynamicObject :doc){
            userMap.computeIfAbsent(dynamicObject.getLong("model.id"), k -> Lists.newArrayList()).add(dynamicObject.getLong("modelpermentry.eusers"));
        }
        if(userMap.isEmpty()){
            return success();
        }
        for(Map.Entry<Long,List<Long>> entry:userMap.entrySet()){
            Long getModelId = entry.getKey();
            List<Long> getUsers = entry.getValue();
            // Each model gets its own task, and the model ID and user list are captured per loop
            // iteration.
            ThreadPoolService.upgradeModelThread( () -> {
                upgradePerm(getModelId,getUsers);
            });

        }
        return success();
    }

    private void upgradePerm(Long modelId,List<Long> userIds){
        // Existing permissions of the listed users are removed first, so each user ends up with
        // the root grant added just after.
        BcmFunPermissionHelper.delPermByUser(modelId,userIds);
        userIds.stream().distinct().forEach(userId->{
            BcmFunPermissionHelper.addRootPermByUser(String.valueOf(modelId),String.valueOf(userId));
        });
    }
}
