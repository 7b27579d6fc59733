package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.TemplateSyncFormulaStatusEnum;

/** The template helpers of the business layer, plus the ones of the template pages: status, formula sync, areas. */
public class TemplateUtil extends kd.fi.bcm.business.util.TemplateUtil {

    private static final String TEMPLATE_ENTITY = "bcm_templateentity";

    /** The templates of those ids (id, number, name, status) by id. */
    public static Map<Long, DynamicObject> getTemplateStatus(Object[] templateIds) {
        Map<Long, DynamicObject> map = new HashMap<>(templateIds.length);
        for (DynamicObject t : QueryServiceHelper.query(TEMPLATE_ENTITY, "id,number,name,status",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(templateIds))})) {
            map.put(t.getLong("id"), t);
        }
        return map;
    }

    /**
     * Enables or disables the templates (work paper or report templates alike): one already in
     * that status is reported as failed, the others are changed and counted as succeeded.
     */
    public static void updateReportStatus(TemplateModel.TplStatus status, Map<Long, DynamicObject> templates,
            OperationResult result, boolean isWorkPaper, long modelId) {
        List<DynamicObject> toSave = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> e : templates.entrySet()) {
            if (status.getStatuValue().equals(e.getValue().getString("status"))) {
                OperateErrorInfo error = new OperateErrorInfo("status", ErrorLevel.Error, e.getKey());
                error.setMessage(String.format(ResManager.loadKDString("%s已是该状态。", "TemplateUtil_0", "fi-bcm-formplugin"),
                        e.getValue().getString("number")));
                result.addErrorInfo(error);
                continue;
            }
            DynamicObject template = BusinessDataServiceHelper.loadSingle(e.getKey(), TEMPLATE_ENTITY);
            template.set("status", status.getStatuValue());
            toSave.add(template);
            result.addSuccessPkId(e.getKey());
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /** Marks the formula sync of those templates of the model with that status (its sync record is made when missing). */
    public static void updateSyncFormulasStatus(Collection<Object> templateIds, Long modelId, TemplateSyncFormulaStatusEnum status) {
        List<DynamicObject> records = new ArrayList<>(templateIds.size());
        for (Object templateId : templateIds) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle("bcm_sync_formulas_report", "template,model,status",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("template", "=", templateId)});
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject("bcm_sync_formulas_report");
                record.set("template", templateId);
                record.set("model", modelId);
            }
            record.set("status", status.index);
            records.add(record);
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    /** The template's first data area and the numbers of its row and column dimensions; null when it has no area. */
    public static Pair<AreaRangeEntry, List<String>> getCommonAreaRangeEntry(TemplateModel template) {
        if (template.getAreaRangeEntries().isEmpty()) {
            return null;
        }
        AreaRangeEntry area = template.getAreaRangeEntries().get(0);
        List<String> dims = new ArrayList<>();
        area.getRowDimEntries().forEach(r -> dims.add(r.getDimension().getNumber()));
        area.getColDimEntries().forEach(c -> dims.add(c.getDimension().getNumber()));
        return new Pair<>(area, dims);
    }
}
