/*
 * Models one view point dimension of a template with its chosen member, stored as a row of
 * viewpointmembentry. Writing gives one row per entry with dimension id, member id and seq.
 * Loading hands the rows to a static helper that works on the template's own list, then moves the
 * new tail of that list out as the result.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 设置-视点维度：a dimension of the template's view point with its member (row of viewpointmembentry).
 */
public class ViewPointDimensionEntry extends DimAndMemberPareEntry implements ILoader<DynamicObjectCollection, List<ViewPointDimensionEntry>, TemplateModel> {

    private static final long serialVersionUID = 1L;

    public ViewPointDimensionEntry(TemplateModel template) {
        super(template);
        setDataEntityNumber("bcm_templateentity.viewpointmembentry");
    }

    @Override
    public DynamicObject genDynamicObject() {
        DynamicObject dy = newSimpleDynamicObject();
        // Dimension and member ids are written as null when either is missing.
        dy.set("viewdimension", getDimension() == null ? null : getDimension().getId());
        dy.set("viewmembid", getMember() == null ? null : getMember().getId());
        dy.set("seq", getSeq());
        return dy;
    }

    /** One entry per row (viewdimension, viewmembid), in row order. */
    @Override
    public List<ViewPointDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<TemplateModel> templateSupplier) {
        TemplateModel template = templateSupplier.get();
        Map<Long, TemplateModel> templates = new HashMap<>();
        Map<Long, Long> rowToTemplate = new HashMap<>();
        templates.put(template.getId(), template);
        rows.forEach(r -> rowToTemplate.put(r.getLong("id"), template.getId()));
        // The size is recorded first, so whatever lies past it after the helper call becomes the
        // result. That tail is copied and then cleared from the template's list, leaving it at its
        // former length. A template with 3 entries whose list grows to 5 returns the last 2 and is
        // back to 3.
        int before = template.getViewPointDimensionEntries().size();
        TemplateModelEntry.setViewPointDimisionEntry(rows, templates, rowToTemplate);
        List<ViewPointDimensionEntry> added = new ArrayList<>(template.getViewPointDimensionEntries().subList(before, template.getViewPointDimensionEntries().size()));
        template.getViewPointDimensionEntries().subList(before, template.getViewPointDimensionEntries().size()).clear();
        return added;
    }
}
