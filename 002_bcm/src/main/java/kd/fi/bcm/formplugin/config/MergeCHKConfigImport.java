/*
 * Imports configuration rows in which each row names a model and an organization. The organization
 * is added to, or refreshed in, the entry list of that model's "CM004" configuration.
 * beforeImportData checks the row and stores the model number in the model field, and importData
 * then reads it, so the two must run in that order for the same row. importData looks the
 * organization up in the model's entity member tree, updates the matching entry's modifier and
 * date or appends a new entry, saves the record and reports the organization id as imported.
 */
package kd.fi.bcm.formplugin.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 合并体系配置导入插件
 */
public class MergeCHKConfigImport implements IImportPlugin {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MergeCHKConfigImport.class);
    /**
     * Holds the model number from the last row checked by beforeImportData; importData uses it to
     * find both the configuration and the organization.
     */
    private String model = null;

    @Override
    public void init(Map<String, Object> importParams) {

    }

    @Override
    public BillEntityType getImportMainEntityType(String billFormId) {
        return null;
    }

    @Override
    public BillEntityType getImportMainEntityType(String billFormId, DynamicObject templateData) {
        return null;
    }

    /**
     * Returns false and adds a log message when the model number, or the organization number of
     * the first entry, is missing; only the first element of "entryentity" is examined. Each value
     * is turned back into JSON from its string form before it is read.
     */
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        try {
            // 模型对照
            if (JSONUtils.cast(data.get("model").toString(), LinkedHashMap.class).get("number") == null) {
                String msg = ResManager.loadKDString("体系编码为空！", "MergeCHKConfigImport_0",
                        "fi-bcm-formplugin", new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false;
            }
            model = (String) JSONUtils.cast(data.get("model").toString(), LinkedHashMap.class).get("number");
            // 组织对照
            if (((LinkedHashMap) ((LinkedHashMap) JSONUtils.cast(data.get("entryentity").toString(), ArrayList.class).get(0)).get("org")).get("number") != null) {
                return true;
            }
            String msg = ResManager.loadKDString("组织编码为空！", "MergeCHKConfigImport_1",
                    "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        } catch (IOException e) {
            log.error("error", e);
        }
        return true;
    }

    /**
     * Returns an empty list, so nothing counts as imported, when the stored model has no "CM004"
     * configuration or when the organization number is not in that model's entity member tree.
     */
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        try {
            QFBuilder qfBuilder = new QFBuilder("number", "=", "CM004");
            qfBuilder.add("model.shownumber", "=", model);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_mergechkconfig",
                    "modifier,modifydate,entryentity,entryentity.org,entryentity.entrymodifier,entryentity.entrymodifydate",
                    qfBuilder.toArray());
            if (dy == null) {
                return success;
            }
            String orgNum = (String) ((LinkedHashMap) ((LinkedHashMap) JSONUtils.cast(data.get("entryentity").toString(), ArrayList.class).get(0)).get("org")).get("number");
            qfBuilder = new QFBuilder("model.shownumber", "=", model);
            qfBuilder.add("number", "=", orgNum);
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id", qfBuilder.toArray());
            if (org == null) {
                String msg = ResManager.loadKDString("组织编码不存在！", "MergeCHKConfigImport_2",
                        "fi-bcm-formplugin", new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(msg));
                return success;
            }
            DynamicObjectCollection doc = dy.getDynamicObjectCollection("entryentity");
            // 批量修改分录，期间不触发变更事件
            doc.beginInit();
            boolean isExit = false;
            // Entries are matched by organization number, and only the first match is updated
            // before the loop stops, so an existing organization is refreshed rather than appended
            // again.
            for (DynamicObject object : doc) {
                if (!object.getString("org.number").equals(orgNum)) {
                    continue;
                }
                object.set("org", org.getLong("id"));
                object.set("entrymodifier", RequestContext.getOrCreate().getUserId());
                object.set("entrymodifydate", TimeServiceHelper.now());
                isExit = true;
                break;
            }
            // When no entry has this organization, the new entry is built from the collection's
            // own row type so it carries the same fields as the existing entries.
            if (!isExit) {
                DynamicObject entryOrg = new DynamicObject(doc.getDynamicObjectType());
                entryOrg.set("org", org.getLong("id"));
                entryOrg.set("entrymodifier", RequestContext.getOrCreate().getUserId());
                entryOrg.set("entrymodifydate", TimeServiceHelper.now());
                doc.add(entryOrg);
            }
            doc.endInit();
            SaveServiceHelper.save(new DynamicObject[]{dy});
            // The organization id, not the configuration id, is what gets reported back as the
            // imported key.
            success.add(org.getLong("id"));
        } catch (IOException e) {
            log.error("import data io error", e);
        }

        return success;

    }

    @Override
    public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {

    }
}
