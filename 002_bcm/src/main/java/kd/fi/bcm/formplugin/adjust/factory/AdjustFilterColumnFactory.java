/*
 * Builds the ordered filter column descriptions for the adjustment list's scheme filter: five
 * fixed header columns, then one line column per dimension of the model, then the merge party
 * column. Each column is a map of fieldName, caption, entity and the view's entity id as formId,
 * and line columns also name the entity their members come from. Line field names carry the prefix
 * that AdjustSchemeContext.batchConvertQFilter strips to route a condition to the line filters.
 */
package kd.fi.bcm.formplugin.adjust.factory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;

/**
 * The scheme filter columns of the adjustment list: the entry header fields (bcm_rptadjust) and, as
 * "adjustdata.<field>", the entry line fields (bcm_rptadjustdata) of the model's dimensions and the merge party.
 */
public class AdjustFilterColumnFactory {

    private final long modelId;
    private final IFormView view;

    public AdjustFilterColumnFactory(long modelId, IFormView view) {
        this.modelId = modelId;
        this.view = view;
    }

    public List<Map<String, Object>> createSchemeFilterColumn() {
        List<Map<String, Object>> columns = new ArrayList<>(16);
        columns.add(column("number", ResManager.loadKDString("编码", "AdjustFilterColumnFactory_0", "fi-bcm-formplugin"), "bcm_rptadjust"));
        columns.add(column("name", ResManager.loadKDString("名称", "AdjustFilterColumnFactory_1", "fi-bcm-formplugin"), "bcm_rptadjust"));
        columns.add(column("status", ResManager.loadKDString("状态", "AdjustFilterColumnFactory_2", "fi-bcm-formplugin"), "bcm_rptadjust"));
        columns.add(column("bussnesstype", ResManager.loadKDString("业务类型", "AdjustFilterColumnFactory_3", "fi-bcm-formplugin"), "bcm_rptadjust"));
        columns.add(column("description", ResManager.loadKDString("说明", "AdjustFilterColumnFactory_4", "fi-bcm-formplugin"), "bcm_rptadjust"));
        // A model id of 0 yields no dimension columns, only the header columns and the merge
        // party.
        if (modelId != 0L) {
            for (Dimension dim : new SchemeContext(modelId).getDimensions()) {
                // A dimension mapped to field f becomes the column adjustdata.f, captioned with
                // the dimension's name.
                Map<String, Object> col = column(AdjustSchemeContext.ENTRY_PREFIX + dim.getFieldmapped(), dim.getName(), "bcm_rptadjustdata");
                col.put("memberEntity", dim.getEntity());
                columns.add(col);
            }
        }
        Map<String, Object> merge = column(AdjustSchemeContext.ENTRY_PREFIX + "merge",
                ResManager.loadKDString("合并方", "AdjustFilterColumnFactory_5", "fi-bcm-formplugin"), "bcm_rptadjustdata");
        merge.put("memberEntity", "bcm_entitymembertree");
        columns.add(merge);
        return columns;
    }

    private Map<String, Object> column(String fieldName, String caption, String entity) {
        // A LinkedHashMap keeps the keys in insertion order.
        Map<String, Object> col = new LinkedHashMap<>(8);
        col.put("fieldName", fieldName);
        col.put("caption", caption);
        col.put("entity", entity);
        col.put("formId", view.getEntityId());
        return col;
    }
}
