/*
 * Builds a template's default dimension members from the fidm_template record.
 * genTemplateModelById loads the record, finds the model id, then turns each parammembentry row
 * into a Dimension and a Member paired in a DefaultDimensionEntry. A member arrives either as a
 * loaded object, read directly, or as a raw id, resolved through MemberReader with the model id
 * and the dimension's member entity.
 */
package kd.fi.bcm.business.disclosure.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A disclosure template (fidm_template) with its default dimension members (parammembentry: dimension,
 * member).
 */
public class DiscTemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private final long id;
    private final List<DefaultDimensionEntry> defaultDimensionEntries = new ArrayList<>();

    /**
     * Instances come only from genTemplateModelById.
     */
    private DiscTemplateModel(long id) {
        this.id = id;
    }

    /** The template of that id, or null when there is none. */
    public static DiscTemplateModel genTemplateModelById(long templateId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");
        if (template == null) {
            return null;
        }
        DiscTemplateModel model = new DiscTemplateModel(templateId);
        // The model may be a loaded object or a raw id; either way only the id is passed on, and
        // it stays null when the record has no model property.
        Object modelId = template.containsProperty("model") ? template.get("model") : null;
        if (modelId instanceof DynamicObject) {
            modelId = ((DynamicObject) modelId).getLong("id");
        }
        // A template without the entry gives a model with no default entries.
        if (!template.containsProperty("parammembentry")) {
            return model;
        }
        for (DynamicObject row : template.getDynamicObjectCollection("parammembentry")) {
            DynamicObject dimRow = row.getDynamicObject("paramdimension");
            Object memberValue = row.containsProperty("member") ? row.get("member") : null;
            // Rows lacking a dimension or a member add no entry.
            if (dimRow == null || memberValue == null) {
                continue;
            }
            Dimension dimension = new Dimension();
            dimension.setId(dimRow.getLong("id"));
            dimension.setNumber(dimRow.getString("number"));
            dimension.setName(dimRow.getString("name"));
            String entity = dimRow.getString("membermodel");
            dimension.setMemberEntityNumber(entity);
            Member member = new Member();
            if (memberValue instanceof DynamicObject) {
                DynamicObject m = (DynamicObject) memberValue;
                member.setId(m.getLong("id"));
                member.setNumber(m.getString("number"));
                member.setName(m.getString("name"));
                member.setDataEntityNumber(m.getDataEntityType().getName());
            } else {
                // The value's text must be a number, e.g. "123" gives 123; other text throws
                // NumberFormatException.
                long memberId = Long.parseLong(memberValue.toString());
                IDNumberTreeNode node = MemberReader.findMemberById(modelId, entity, memberId);
                member.setId(memberId);
                member.setNumber(node.getNumber());
                member.setName(node.getName());
                member.setDataEntityNumber(entity);
            }
            // Each member points back to its dimension, so an entry can be read from either side.
            member.setDimension(dimension);
            model.defaultDimensionEntries.add(new DefaultDimensionEntry(dimension, member));
        }
        return model;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the model's own list, so changes by a caller change the model.
     */
    public List<DefaultDimensionEntry> getDefaultDimensionEntries() {
        return defaultDimensionEntries;
    }
}
