/*
 * Holds one filter dimension of a template and its members. Loading groups filtermembentry rows by
 * dimension id, keeping first-seen order, and the first row of each dimension makes its entry and
 * Dimension. Each non-zero member row adds a FilterDimMember whose number and name come from one
 * query on the dimension's member entity. The entries are returned sorted by the seq of their
 * first row, while genDynamicObject writes only the dimension id and seq.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 设置-过滤维度：a dimension of the template filtered to members (rows of filtermembentry).
 */
public class FilterDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection, List<FilterDimensionEntry>, TemplateModel> {

    private static final long serialVersionUID = 1L;

    public FilterDimensionEntry(TemplateModel template) {
        super(template);
        // The list is placed at construction, so getMembers is not null for a new entry.
        put("members", new ArrayList<FilterDimMember>());
        setDataEntityNumber("bcm_templateentity.filtermembentry");
    }

    @SuppressWarnings("unchecked")
    public List<FilterDimMember> getMembers() {
        return (List<FilterDimMember>) get("members");
    }

    @Override
    public DynamicObject genDynamicObject() {
        DynamicObject dy = newSimpleDynamicObject();
        dy.set("filterdimension", getDimension() == null ? null : getDimension().getId());
        dy.set("seq", getSeq());
        return dy;
    }

    @Override
    public List<FilterDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<TemplateModel> templateSupplier) {
        Map<Long, FilterDimensionEntry> entries = new LinkedHashMap<>();
        for (DynamicObject o : rows) {
            DynamicObject dyna = o.getDynamicObject("filterdimension");
            // Rows are grouped by dimension id, so the same dimension on several rows shares one
            // entry.
            FilterDimensionEntry entry = entries.get(dyna.getLong("id"));
            if (entry == null) {
                entry = new FilterDimensionEntry(templateSupplier.get());
                // The entry's seq is that of the first row for its dimension.
                entry.setSeq(o.getInt("seq"));
                Dimension d = new Dimension();
                d.loadSimpleDynamicObject(dyna);
                d.setMemberEntityNumber(dyna.getString("membermodel"));
                d.setFieldmapped(dyna.getString("fieldmapped"));
                entry.setDimension(d);
                entries.put(dyna.getLong("id"), entry);
            }
            long membId = o.getLong("filtermembid");
            if (membId == 0L) {
                // A row with a zero member id only makes sure its dimension has an entry.
                continue;
            }
            FilterDimMember m = new FilterDimMember();
            m.setDimension(entry.getDimension());
            m.setId(membId);
            m.setScope(o.getInt("filtermembscope"));
            // Each member row runs one query on the entity named by membermodel.
            DynamicObject row = QueryServiceHelper.queryOne(entry.getDimension().getMemberEntityNumber(), "id,number,name",
                    new QFilter("id", "=", membId).toArray());
            // When no row is found, the member keeps only its id and scope.
            if (row != null) {
                m.loadSimpleDynamicObject(row);
            }
            // Set after loadSimpleDynamicObject, so the member's entity is the dimension's member
            // entity.
            m.setDataEntityNumber(entry.getDimension().getMemberEntityNumber());
            entry.getMembers().add(m);
        }
        List<FilterDimensionEntry> list = new ArrayList<>(entries.values());
        // Entries with equal seq keep first-seen order, because List.sort is stable.
        list.sort(Comparator.comparingInt(FilterDimensionEntry::getSeq));
        return list;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // The members list is kept out of convert2SimpleDynamicObject; the dimension key is
        // excluded through BaseEntry.
        return super.isIncludeField(key) || "members".equals(key);
    }
}
