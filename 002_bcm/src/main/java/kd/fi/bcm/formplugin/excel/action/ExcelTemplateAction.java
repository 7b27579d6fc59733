/*
 * Gives the Excel side template data for the current model. execute lists enabled templates;
 * getTemplateWithCatalog hangs the same templates under their catalogs; getReportGjStatus maps
 * template id to report check status for the current entity, scenario, year and period. Both
 * template methods share queryTemplates and toTemplate, so a change to either one affects both
 * results.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.excel.dto.TemplateCatalog;

/**
 * Excel 端的模板列表、带分类的模板、报表勾稽状态
 */
public class ExcelTemplateAction extends AbstractExcelAction {
    /**
     * Every column that toTemplate reads must be listed here, including the dotted catalog paths.
     */
    private static final String TEMPLATE_FIELDS = "id,number,name,templatetype,isonlyread,status,usage,modifytime,effectivedate,expiringdate,templatecatalog.id,templatecatalog.name";

    public ExcelTemplateAction(Map<String, Object> param) {
        super(param);
    }

    /** 体系下已启用的模板 */
    @Override
    public Object execute() {
        // The list keeps the query's order by number.
        List<ReportTemplate> templates = new ArrayList<>(16);
        for (DynamicObject row : queryTemplates()) {
            templates.add(toTemplate(row));
        }
        return templates;
    }

    /** 模板分类及其下已启用的模板 */
    public List<TemplateCatalog> getTemplateWithCatalog() {
        // Keeps catalogs in number order and lets templates find their catalog by id; a repeated
        // id would replace the earlier catalog but keep its first position.
        Map<Long, TemplateCatalog> catalogs = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_templatecatalog", "id,number,name,parent.id",
                new QFilter("model", "=", getModelId()).toArray(), "number")) {
            TemplateCatalog catalog = new TemplateCatalog();
            catalog.setId(row.getLong("id"));
            catalog.setNumber(row.getString("number"));
            catalog.setName(row.getString("name"));
            // Only the parent id is stored, so the result stays a flat list and any nesting must
            // be rebuilt from parentId.
            catalog.setParentId(row.getLong("parent.id"));
            catalogs.put(catalog.getId(), catalog);
        }
        // A template whose catalog is not among this model's catalogs is dropped here, though
        // execute still lists it.
        for (DynamicObject row : queryTemplates()) {
            TemplateCatalog catalog = catalogs.get(row.getLong("templatecatalog.id"));
            if (catalog != null) {
                catalog.getTemplates().add(toTemplate(row));
            }
        }
        return new ArrayList<>(catalogs.values());
    }

    /** 当前组织、情景、年、期间下各模板报表的勾稽状态 */
    public Map<Long, Integer> getReportGjStatus() {
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and("entity", "=", getEntityId()).and("scene", "=", getScenarioId())
                .and("fyear", "=", getYearId()).and("period", "=", getPeriodId());
        Map<Long, Integer> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_reportentity", "template.id,checkstatus", filter.toArray())) {
            // If several report rows share a template id, the last one read wins, and the query
            // sets no order; templates without a report row get no key.
            result.put(row.getLong("template.id"), row.getInt("checkstatus"));
        }
        return result;
    }

    private List<DynamicObject> queryTemplates() {
        // Admits only enabled templates and sorts them by number, which fixes the order of both
        // template results.
        QFilter filter = new QFilter("model", "=", getModelId()).and("status", "=", Boolean.TRUE);
        return QueryServiceHelper.query("bcm_templateentity", TEMPLATE_FIELDS, filter.toArray(), "number");
    }

    /**
     * Column names read here must match TEMPLATE_FIELDS.
     */
    private ReportTemplate toTemplate(DynamicObject t) {
        ReportTemplate template = new ReportTemplate();
        template.setId(t.getLong("id"));
        template.setNumber(t.getString("number"));
        template.setName(t.getString("name"));
        template.setTemplateType(t.getInt("templatetype"));
        template.setTemplateCatalogId(t.getLong("templatecatalog.id"));
        template.setTemplateCatalogName(t.getString("templatecatalog.name"));
        template.setStatus(t.getBoolean("status"));
        template.setUsage(t.getInt("usage"));
        template.setReadonly(t.getBoolean("isonlyread"));
        template.setModifyTime(t.getDate("modifytime"));
        template.setEffectiveDate(t.getDate("effectivedate"));
        template.setExpiringDate(t.getDate("expiringdate"));
        return template;
    }
}
