/*
 * Opens a consolidation report processing tab for a formula link query, or reuses one that is
 * already open. The constructor reads the report context from a Map parameter and builds a report
 * postman from it. That context is entity, template, year, period, model, selected cell and member
 * maps. showForm registers the matching report id with the postman. It then either reactivates an
 * existing tab whose page id matches, or opens a new bcm_cslreportprocess tab. The page id joins a
 * prefix chosen by isSelectEntityTab, the postman's entity or template key, and the current view's
 * page id, so repeat calls from the same view with the same key land on the same tab.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;

/**
 * Description : 公式快捷联查表单加载类
 */
public class FormulaLinkShowForm {
    private final static String PREFIX_ENT = "Prefix_Ent_";
    private final static String PREFIX_TEMPLATE = "Prefix_Template_";
    /**
     * Keys under which values go into the opened form's custom parameters; numtomems and
     * extendnumtomems are also the keys read from the constructor map.
     */
    private static final String SELECTCELL = "selectCell";
    private static final String NUMTOMEMS = "numtomems";
    private static final String EXTENDNUMTOMEMS = "extendnumtomems";
    private static final String FROMLINKQUERY = "fromlinkquery";
    private IFormView formView;
    private AbstractReportPostman postman;
    private long orgId;
    private long temId;
    private long yearId;
    private long periodId;
    private long modelId;
    private boolean isSelectEntityTab;
    private String selectCell;
    private Map<String, String> numToMems;
    private Map<String, String> extendNumToMems;

    /**
     * @param param 仅当为Map（而非FormShowParameter）时读取其中的参数
     */
    public FormulaLinkShowForm(IFormView view, Object param, boolean isSelectEntityTab) {
        this.formView = view;
        // Only a Map that is not a FormShowParameter is read; any other param leaves every field
        // except formView at its default, the postman included.
        if (!(param instanceof FormShowParameter) && param instanceof Map) {
            Map<String, Object> map = (Map) param;
            this.postman = ReportPostmanFactory.getReportPostmanNoReport(isSelectEntityTab, (Map) param);
            // Each cast unboxes through Long, so entity, tem, fyear, period and model must each be
            // present as a Long; a missing key throws NullPointerException and an Integer throws
            // ClassCastException.
            this.orgId = (long) map.get("entity");
            this.temId = (long) map.get("tem");
            this.yearId = (long) map.get("fyear");
            this.periodId = (long) map.get("period");
            this.modelId = (long) map.get("model");
            this.selectCell = (String) map.get("cell");
            this.numToMems = (Map) map.get(NUMTOMEMS);
            this.extendNumToMems = (Map) map.get(EXTENDNUMTOMEMS);
            this.isSelectEntityTab = isSelectEntityTab;
        }
    }

    /**
     * 快捷联查
     */
    public void showForm() {
        // The postman's pair is keyed by the other dimension: by template when it sorts by entity,
        // otherwise by entity. The value is the report id found for this org and template, or 0
        // when none exists.
        if (postman.isSortByEntity()) {
            postman.addPair(temId, getReportId(postman, orgId, temId));
        } else {
            postman.addPair(orgId, getReportId(postman, orgId, temId));
        }
        IFormView mainPageView = formView.getMainView();
        IFormView parentView;
        // Climbs the parent chain until it reaches the bcm_apphome view; when no ancestor has that
        // entity id, parentView ends as null and the new tab opens from this view instead.
        for (parentView = formView.getParentView(); parentView != null && !parentView.getEntityId().equals("bcm_apphome"); parentView = parentView.getParentView()) {
        }

        String menuPageID = this.getMenuPageId(this.postman);
        // An open tab with the same page id is reused. The selected cell is written and cached on
        // it, the tab is activated, and each plugin implementing IIncreaseReportTab receives the
        // postman. sendFormAction then pushes these changes to the client.
        if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
            IFormView childFormView = mainPageView.getView(menuPageID);
            childFormView.getFormShowParameter().setCustomParam("selectCell", this.selectCell);
            childFormView.cacheFormShowParameter();
            childFormView.activate();
            FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
            AbstractReportPostman pm = this.postman;
            pluginProxy.getPlugIns().forEach((e) -> {
                if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                    IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
                }
            });
            this.formView.sendFormAction(childFormView);
        } else {
            // A new tab is given the same page id, so a later call with the same keys finds it
            // through getView and takes the reuse branch.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setPageId(menuPageID);
            formShowParameter.setFormId("bcm_cslreportprocess");
            String moduleName = ResManager.loadKDString("联查", "FormulaLinkShowForm_1", "fi-bcm-formplugin");
            String caption = this.getOpenFormCaption(this.postman);
            formShowParameter.setCaption(moduleName + " : " + caption);
            // The postman is passed as serialized bytes; listPageID records the page id of the
            // view that started the link.
            formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(this.postman));
            formShowParameter.setCustomParam("listPageID", this.formView.getPageId());
            if (StringUtils.isNotEmpty(this.selectCell)) {
                formShowParameter.setCustomParam(SELECTCELL, this.selectCell);
            }
            // fromlinkquery is set only when numtomems is present.
            if (this.numToMems != null) {
                formShowParameter.setCustomParam(NUMTOMEMS, this.numToMems);
                formShowParameter.setCustomParam(FROMLINKQUERY, true);
            }
            if (this.extendNumToMems != null) {
                formShowParameter.setCustomParam(EXTENDNUMTOMEMS, this.extendNumToMems);
            }
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.postman.getModelPK());
            // 标记为联查查看
            formShowParameter.setCustomParam("isonlyquery", "true");
            formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
            // When a bcm_apphome ancestor was found, the tab opens from it under _submaintab_, and
            // that ancestor's pending actions are sent through this view.
            if (parentView == null) {
                this.formView.showForm(formShowParameter);
            } else {
                formShowParameter.setParentPageId(parentView.getPageId());
                formShowParameter.setParentFormId(parentView.getEntityId());
                parentView.showForm(formShowParameter);
                formView.sendFormAction(parentView);
            }
        }

    }

    /**
     * 查询报表 id
     *
     * @param postman
     * @param orgid
     * @param temId
     * @return
     */
    private long getReportId(AbstractReportPostman postman, long orgid, long temId) {
        // Matches bcm_reportentity on the postman's model, year, period, scenario and currency
        // plus the given org and template, loading only the id; 0 stands for no matching report.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", postman.getModelPK());
        qf.add("fyear", "=", postman.getYearPK());
        qf.add("period", "=", postman.getPeriodPK());
        qf.add("scene", "=", postman.getScenarioPK());
        qf.add("currency", "=", postman.getCurrencyPK());
        qf.add("entity", "=", orgid);
        qf.add("template", "=", temId);
        DynamicObject report = BusinessDataServiceHelper.loadSingle("bcm_reportentity", "id", qf.toArray());
        return report == null ? 0L : report.getLong("id");
    }

    //生成页签Key  用于定位 页签
    private String getMenuPageId(AbstractReportPostman pm) {
        // Keys are joined without separators; for example an entity tab sorted by entity with
        // entity key 100 on page P1 gives Prefix_Ent_100P1.
        return this.getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null)) + this.formView.getPageId();
    }

    private String getMenuPagePrefix() {
        return this.isSelectEntityTab ? "Prefix_Ent_" : "Prefix_Template_";
    }

    private String getOpenFormCaption(AbstractReportPostman pm) {
        // The caption is the name of the row whose id is the postman's sort-view id, taken from
        // the entity type given by its tab sort.
        DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number", new QFilter[]{new QFilter("id", "=", pm.getSortViewPK())});
        DynamicObjectCollection dys = new DynamicObjectCollection();
        dys.add(entity);
        EntityVersioningUtil.filterVersionOrgTree(dys, this.modelId, this.yearId, this.periodId);
        return entity.getString("name");
    }


}
