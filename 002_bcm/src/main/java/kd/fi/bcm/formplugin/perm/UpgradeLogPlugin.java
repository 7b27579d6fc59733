/*
 * When a new record is created, fills the model and note fields from the custom parameters. It
 * then runs two upgrade services in turn, writing one outcome line for each to the log field.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;
import kd.fi.bcm.business.upgrade.MergeControlDataUpgradeService;
import kd.fi.bcm.business.upgrade.ModelPermUpgradeService;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * The upgrade log page (bcm_upgradelog) that UpgradeManagerPlugin opens with "upgradeid" (the upgrade note) and
 * KEY_MODEL_ID: it runs the data upgrades (merge control data, model permissions) and shows the model, the note
 * and each upgrade's outcome.
 */
public class UpgradeLogPlugin extends AbstractBaseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object modelId = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // The model field stays unset when the parameter is absent.
        if (modelId != null) {
            getModel().setValue("model", BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "id,number,name"));
        }
        Object upgradeId = getView().getFormShowParameter().getCustomParam("upgradeid");
        if (upgradeId != null) {
            DynamicObject note = BusinessDataServiceHelper.loadSingle(upgradeId, "bcm_upgradecontent", "content");
            // A note id with no stored record sets the content to null.
            getModel().setValue("content", note == null ? null : note.getString("content"));
        }
        StringBuilder log = new StringBuilder();
        // Runs in this fixed order; the second upgrade still runs if the first fails, because
        // runUpgrade catches its exceptions.
        runUpgrade(log, ResManager.loadKDString("合并控制数据升级", "UpgradeLogPlugin_0", "fi-bcm-formplugin", new Object[0]),
                new MergeControlDataUpgradeService());
        runUpgrade(log, ResManager.loadKDString("体系权限升级", "UpgradeLogPlugin_1", "fi-bcm-formplugin", new Object[0]),
                new ModelPermUpgradeService());
        getModel().setValue("log", log.toString());
    }

    private void runUpgrade(StringBuilder log, String name, BcmUpgradeService service) {
        String outcome;
        try {
            Map<String, Object> result = service.upgrade();
            // Counts as success only when "success" is Boolean.TRUE; otherwise errorInfo is shown,
            // and a missing errorInfo becomes the text "null".
            outcome = Boolean.TRUE.equals(result.get("success"))
                    ? ResManager.loadKDString("成功", "UpgradeLogPlugin_2", "fi-bcm-formplugin", new Object[0])
                    : String.valueOf(result.get("errorInfo"));
        } catch (Exception ex) {
            // An exception without a message is logged as "null".
            outcome = String.valueOf(ex.getMessage());
        }
        // Writes one line per upgrade, such as the name, ": ", then the outcome and a newline.
        log.append(name).append(": ").append(outcome).append('\n');
    }
}
