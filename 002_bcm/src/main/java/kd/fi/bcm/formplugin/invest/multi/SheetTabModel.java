package kd.fi.bcm.formplugin.invest.multi;

import java.io.Serializable;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** The content of one sheet tab: the sheet's model, status and name, its spread (client JSON and serialized model); kept in the page cache under the tab key. */
public class SheetTabModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String tabKey;
    private transient IPageCache pageCache;
    private String modelid;
    private String status;
    private String name;
    private String spreadJson;
    private String spreadSerial;

    public SheetTabModel(String tabKey, IPageCache pageCache) {
        this.tabKey = tabKey;
        this.pageCache = pageCache;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** Sets the spread of the tab; caches the tab when asked. */
    public void initReportTabModel(String spreadJson, String spreadSerial, boolean cache) {
        this.spreadJson = spreadJson;
        this.spreadSerial = spreadSerial;
        if (cache) {
            lightCache();
        }
    }

    /** Keeps the tab in the page cache under its key. */
    public void lightCache() {
        pageCache.put(tabKey, ObjectSerialUtil.toByteSerialized(this));
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    /** The spread model of the tab, null while the tab has none. */
    public SpreadManager getSpreadModel() {
        return spreadSerial == null ? null : JsonSerializerUtil.toSpreadManager(spreadSerial);
    }

    /** Keeps the spread model of the tab. */
    public void setSpreadModel(SpreadManager spreadModel) {
        this.spreadSerial = JsonSerializerUtil.toJson(spreadModel);
    }

    public String getModelid() {
        return modelid;
    }

    public void setModelid(String modelid) {
        this.modelid = modelid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
