/*
 * For each model in bcm_model, checks whether any bcm_invchangetype row refers to it. Only when
 * none does, it asks InvChangeTypeServiceHelper to create the preset types, so a rerun skips
 * models already done. It then reports success.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.InvChangeTypeServiceHelper;

/**
 * Gives every model that has no investment change types (bcm_invchangetype) the preset ones.
 */
public class InvChangeTypeUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        for (DynamicObject model : QueryServiceHelper.query("bcm_model", "id", null)) {
            long modelId = model.getLong("id");
            if (!QueryServiceHelper.exists("bcm_invchangetype", new QFilter[]{new QFilter("model", "=", modelId)})) {
                InvChangeTypeServiceHelper.setDefaultChangeType(modelId);
            }
        }
        return success();
    }
}
