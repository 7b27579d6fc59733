/*
 * Handles deleting system parameter records from the list. Before the delete runs, it loads each
 * selected bcm_configsetting row, removes that row's value through ConfigServiceHelper, and stores
 * a map in the page cache. The map keys are "model id/number/name" strings and the values are
 * model ids. After the delete, it reads the map back and writes one operation-log entry per
 * record, marked as success or failure. writeLog takes the model id from the curmodel page-cache
 * entry, so afterDoOperation sets that entry before each call.
 */
package kd.fi.bcm.formplugin.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Delete;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * 系统参数列表
 */
public class BgConfigListPlugin extends AbstractListPlugin implements IOperationLog {

    /**
     * Page-cache key for the model id of the record being logged; writeLog reads it.
     */
    private static String CURMODEL = "curmodel";
    /**
     * Page-cache key for the JSON map built before a delete and read after it.
     */
    private static String CONFIGMAP = "configmap";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Delete) {
            Delete de = (Delete) args.getSource();
            // Only number, name and model id are loaded, for the primary keys selected in the
            // delete.
            DynamicObject[] cofs = BusinessDataServiceHelper.load("bcm_configsetting", "number,name,model.id",
                    new QFilter[]{new QFilter("id", "in", de.getListSelectedData().getPrimaryKeyValues())});
            if (cofs != null) {
                Map<String, Long> configMap = new HashMap<>(cofs.length);
                for (DynamicObject cof : cofs) {
                    long modelId = cof.getLong("model.id");
                    String number = cof.getString("number");
                    String name = cof.getString("name");
                    // The key is the model id, a slash, the number, a slash, then the localized name.
                    // For example, number CM006 gives "<model id>/CM006/" followed by its name.
                    // afterDoOperation splits the key back apart on the first two slashes.
                    StringBuilder configMapkey = new StringBuilder();
                    configMapkey.append(modelId);
                    configMapkey.append("/");
                    configMapkey.append(number);
                    configMapkey.append("/");
                    configMapkey.append(ResManager.loadKDString(name, "ConfigEnum_" + number, "fi-bcm-common", new Object[0]));
                    configMap.put(configMapkey.toString(), modelId);
                    // The value is removed here, before the delete runs, so it is dropped whether
                    // or not the delete later succeeds.
                    ConfigServiceHelper.remove(modelId, number);
                }
                // The page cache carries the map from this event to afterDoOperation.
                this.getPageCache().put(CONFIGMAP, SerializationUtils.toJsonString(configMap));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getSource() instanceof Delete) {
            Map<String, Long> configMap = (Map<String, Long>) SerializationUtils.fromJsonString(this.getPageCache().get(CONFIGMAP), Map.class);
            Iterator<Map.Entry<String, Long>> iterator = configMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> config = iterator.next();
                // A limit of 3 keeps any slashes inside the name in the last part; part 0, the
                // model id, is not used because the map value already holds it.
                String[] configKey = config.getKey().split("/", 3);
                String number = configKey[1];
                String name = configKey[2];
                // Must be set before writeLog, which reads this entry's model id from this cache
                // key.
                this.getPageCache().put(CURMODEL, String.valueOf(config.getValue()));
                // One validation result covers the whole operation, so every record in the map is
                // logged with the same outcome.
                if (e.getOperationResult().getValidateResult().isSuccess()) {
                    this.writeLog(ResManager.loadKDString("删除参数", "BgConfigListPlugin_0", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString(" %1$s %2$s,删除成功", "BgConfigListPlugin_1", "fi-bcm-formplugin", new Object[0]), number, name));
                } else {
                    this.writeLog(ResManager.loadKDString("删除参数", "BgConfigListPlugin_0", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString(" %1$s %2$s,删除失败", "BgConfigListPlugin_2", "fi-bcm-formplugin", new Object[0]), number, name));
                }
            }
        }

    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        // Converts the string stored by afterDoOperation back to the model id of the current
        // entry.
        long modelId = LongUtil.toLong(this.getPageCache().get(CURMODEL));
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    @Override
    public String getBizEntityNumber() {
        // The entity name of the list's data model is passed to buildLogInfo in writeLog as the
        // business entity of the log entry.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }
}
