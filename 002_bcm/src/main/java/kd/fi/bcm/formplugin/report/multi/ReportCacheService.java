package kd.fi.bcm.formplugin.report.multi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** Keeps a report page's tab manager and the model of each tab in the page cache. */
public class ReportCacheService {
    private static final String KEY_TAB_MANAGER = "KEY_REPORT_TAB_MANAGER";
    private final IPageCache cache;

    public ReportCacheService(IPageCache cache) {
        this.cache = cache;
    }

    public void cacheReportTabInfoManager(ReportTabManager manager) {
        cache.put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
    }

    /** The cached manager, null when none is cached. */
    public ReportTabManager getReportTabInfoManager() {
        String serial = cache.get(KEY_TAB_MANAGER);
        return StringUtils.isNotEmpty(serial) ? ObjectSerialUtil.deSerializedBytes(serial) : null;
    }

    /** Forgets the models of the tabs of those keys. */
    public void release(String... tabKeys) {
        for (String key : tabKeys) {
            cache.remove(ReportTabModel.CACHE_PREFIX + key);
        }
    }

    public void cacheReportTabModel(ReportTabModel model) {
        model.setPageCache(cache);
        model.cache();
    }

    /** The cached model of the tab, loaded and cached when there is none yet. */
    public ReportTabModel getReportTabModel(ReportTabInfo tab) {
        String serial = cache.get(ReportTabModel.CACHE_PREFIX + tab.getTabKey());
        if (StringUtils.isNotEmpty(serial)) {
            ReportTabModel model = ObjectSerialUtil.deSerializedBytes(serial);
            model.setPageCache(cache);
            return model;
        }
        return getReportModelByForce(tab);
    }

    /**
     * Loads the tab's model afresh: its template, and the client spread JSON of its report when the
     * tab shows a saved report, else the template's.
     */
    public ReportTabModel getReportModelByForce(ReportTabInfo tab) {
        TemplateModel template = ModelDataProvider.getTemplateModel(tab.getTemplateId());
        String spreadJson = null;
        if (tab.getModelType() == ReportModelTypeEnum.REPORT && tab.getReportId() != null && !"0".equals(String.valueOf(tab.getReportId()))) {
            DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "spreadjson",
                    new QFilter[]{new QFilter("id", "=", tab.getReportId())});
            spreadJson = report == null ? null : report.getString("spreadjson");
        }
        if (StringUtils.isEmpty(spreadJson)) {
            spreadJson = template.getRptSpreadJson();
        }
        ReportTabModel model = new ReportTabModel(tab.getTabKey(), tab.getModelType(), template, spreadJson);
        model.setPageCache(cache);
        model.cache();
        return model;
    }
}
