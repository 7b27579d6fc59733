/*
 * Reads every bcm_model row and calls ConfigServiceHelper.upgradeConfig for each model id in turn,
 * then reports success. An exception from one model stops the loop before the later models.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * Gives every model the parameter rows (bcm_configsetting) it lacks.
 */
public class ConfigUpgradeService extends BcmUpgradeService {

    public Map<String, Object> upgradeBefore() {
        for (DynamicObject model : QueryServiceHelper.query("bcm_model", "id", null)) {
            ConfigServiceHelper.upgradeConfig(model.getLong("id"));
        }
        return success();
    }
}
