package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;

import kd.bos.form.IPageCache;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * What one report tab holds: its template, its spread model (kept as JSON) and the client
 * spread's JSON; it keeps itself in the page cache under its tab key.
 */
public class ReportTabModel implements Serializable {
    private static final long serialVersionUID = 1L;
    static final String CACHE_PREFIX = "KEY_REPORT_TAB_MODEL_";
    private final String tabKey;
    private final ReportModelTypeEnum modelType;
    private TemplateModel templateModel;
    private String spreadModelJson;
    private String spreadJson;
    private transient SpreadManager spreadModel;
    private transient IPageCache pageCache;

    public ReportTabModel(String tabKey, ReportModelTypeEnum modelType, TemplateModel templateModel, String spreadJson) {
        this.tabKey = tabKey;
        this.modelType = modelType;
        this.templateModel = templateModel;
        this.spreadJson = spreadJson;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public TemplateModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(TemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    public SpreadManager getSpreadModel() {
        if (spreadModel == null) {
            reInitSpreadModel();
        }
        return spreadModel;
    }

    public void setSpreadModel(SpreadManager spreadModel) {
        this.spreadModel = spreadModel;
        this.spreadModelJson = JsonSerializerUtil.toJson(spreadModel);
    }

    /** Builds the spread model again from what was kept: its own JSON, else the report's or the template's data. */
    public void reInitSpreadModel() {
        String data = spreadModelJson;
        if (data == null || data.isEmpty()) {
            data = modelType == ReportModelTypeEnum.REPORT && templateModel.getRptData() != null && !templateModel.getRptData().isEmpty()
                    ? templateModel.getRptData() : templateModel.getData();
        }
        spreadModel = JsonSerializerUtil.toSpreadManager(data);
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public void setSpreadJson(String spreadJson, SpreadManager spreadModel) {
        this.spreadJson = spreadJson;
        setSpreadModel(spreadModel);
    }

    /** The spread JSON and the spread model's serialized data; the model is built from it when next read. */
    public void setSpreadJson(String spreadJson, String spreadModelJson) {
        this.spreadJson = spreadJson;
        this.spreadModelJson = spreadModelJson;
        this.spreadModel = null;
    }

    /** Keeps this tab model in the page cache. */
    public void cache() {
        if (spreadModel != null) {
            spreadModelJson = JsonSerializerUtil.toJson(spreadModel);
        }
        pageCache.put(CACHE_PREFIX + tabKey, ObjectSerialUtil.toByteSerialized(this));
    }
}
