/*
 * Models page dimensions that are taken by member property values: each entry holds one dimension,
 * its sequence and the property values chosen for it. Loading groups the stored rows by dimension,
 * so several rows become one entry with a list of values. Writing back produces one row per entry
 * that carries only the dimension id and the sequence. The template model calls loadDynaObject on
 * a separate instance and keeps only the returned list.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 设置-页面属性：a page dimension taken by member property values (rows of pagepropentry).
 */
public class PageDimPropEntry extends BaseEntry implements ILoader<DynamicObjectCollection, List<PageDimPropEntry>, TemplateModel> {

    private static final long serialVersionUID = 1L;

    public PageDimPropEntry(TemplateModel template) {
        super(template);
        // The value list exists from construction, so the loader can add to it straight away.
        put("membprops", new ArrayList<MembProperty>());
        setDataEntityNumber("bcm_templateentity.pagepropentry");
    }

    @SuppressWarnings("unchecked")
    public List<MembProperty> getAllMembProperties() {
        return (List<MembProperty>) get("membprops");
    }

    /** The custom properties the values belong to, each once. */
    public List<CustomProperty> getCustomProperties() {
        List<CustomProperty> list = new ArrayList<>();
        for (MembProperty mp : getAllMembProperties()) {
            CustomProperty cp = mp.getCustomProperty();
            // Values without a property are skipped, and a property whose id was already seen is
            // not added again, so first occurrence fixes the order.
            if (cp != null && list.stream().noneMatch(c -> c.getId() == cp.getId())) {
                list.add(cp);
            }
        }
        return list;
    }

    @Override
    public DynamicObject genDynamicObject() {
        DynamicObject dy = newSimpleDynamicObject();
        // The membprops values are not written here; the row gets the dimension id (null with no
        // dimension) and the sequence.
        dy.set("pagepropdim", getDimension() == null ? null : getDimension().getId());
        dy.set("seq", getSeq());
        return dy;
    }

    @Override
    public List<PageDimPropEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<TemplateModel> templateSupplier) {
        // Keyed by dimension id and insertion-ordered. Rows of one dimension join the entry made
        // for its first row, and that first row's seq is the one kept.
        Map<Long, PageDimPropEntry> entries = new LinkedHashMap<>();
        for (DynamicObject o : rows) {
            DynamicObject dyna = o.getDynamicObject("pagepropdim");
            PageDimPropEntry entry = entries.get(dyna.getLong("id"));
            if (entry == null) {
                entry = new PageDimPropEntry(templateSupplier.get());
                entry.setSeq(o.getInt("seq"));
                Dimension d = new Dimension();
                d.loadSimpleDynamicObject(dyna);
                d.setMemberEntityNumber(dyna.getString("membermodel"));
                d.setFieldmapped(dyna.getString("fieldmapped"));
                entry.setDimension(d);
                entries.put(dyna.getLong("id"), entry);
            }
            DynamicObject value = o.getDynamicObject("membprop");
            // A row with no value still leaves its entry in place, so a dimension can load with an
            // empty value list.
            if (value == null) {
                continue;
            }
            MembProperty mp = new MembProperty();
            mp.loadSimpleDynamicObject(value);
            mp.setScope(o.getInt("propbound"));
            DynamicObject property = o.getDynamicObject("property");
            if (property != null) {
                CustomProperty cp = new CustomProperty();
                cp.loadSimpleDynamicObject(property);
                mp.setCustomProperty(cp);
            }
            entry.getAllMembProperties().add(mp);
        }
        List<PageDimPropEntry> list = new ArrayList<>(entries.values());
        // List.sort is stable, so entries with equal seq keep first-seen order. Example: rows (dim
        // 10, seq 2, value a), (dim 10, seq 2, value b), (dim 7, seq 1, no value) give dim 7 with
        // no values, then dim 10 with a and b.
        list.sort(Comparator.comparingInt(PageDimPropEntry::getSeq));
        return list;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // membprops counts as an included field on top of whatever the base class includes.
        return super.isIncludeField(key) || "membprops".equals(key);
    }
}
