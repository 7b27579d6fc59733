/*
 * Holds one column dimension of an area and the members picked for it. Writing stores one
 * colmembdetail row per member, numbered from the caller's counter, or a single placeholder row
 * when there are no members. Loading reads such rows back into one entry per dimension, ordered by
 * seq, with members ordered by their row seq and completed by one batch fill call.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 模板-设置-列维度列表-列维度 (rows of colmembdetail).
 */
public class ColDimensionEntry extends MembSettingBaseDetail implements ILoader<DynamicObjectCollection, List<ColDimensionEntry>, AreaRangeEntry> {

    private static final long serialVersionUID = 1L;

    public ColDimensionEntry(AreaRangeEntry areaRangeEntry) {
        super(areaRangeEntry);
        setDataEntityNumber("bcm_templateentity.areapositionentry.colmembdetail");
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObjectCollection coll = parent.getDynamicObjectCollection("colmembdetail");
        for (Member m : getMembers()) {
            DynamicObject dyna = newSimpleDynamicObject();
            // The dimension must be set here, or getDimension().getId() throws; only
            // genDynamicObject checks for null.
            dyna.set("coldimension", getDimension().getId());
            dyna.set("colmembid", m == null ? null : m.getId());
            // A null member is written with a null id and scope 0.
            dyna.set("colmembscope", m == null ? 0 : m.getScope());
            dyna.set("seq", incrementer.getAndIncrement());
            coll.add(dyna);
        }
        // The placeholder row keeps a dimension that has no members. It carries no scope, and
        // loading skips it as a member.
        if (getMembers().isEmpty()) {
            DynamicObject dyna = newSimpleDynamicObject();
            dyna.set("coldimension", getDimension().getId());
            dyna.set("colmembid", null);
            dyna.set("seq", incrementer.getAndIncrement());
            coll.add(dyna);
        }
        return coll;
    }

    @Override
    public DynamicObject genDynamicObject() {
        DynamicObject dy = newSimpleDynamicObject();
        dy.set("coldimension", getDimension() == null ? null : getDimension().getId());
        dy.set("seq", getSeq());
        return dy;
    }

    @Override
    public List<ColDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<AreaRangeEntry> areaRangeSupplier) {
        List<ColDimensionEntry> entries = new ArrayList<>(rows.size());
        // dims holds one Dimension per dimension id. dimMap keeps first-seen dimension order, and
        // its TreeMap orders each dimension's members by row seq.
        Map<Long, Dimension> dims = new HashMap<>();
        Map<Long, TreeMap<Integer, Member>> dimMap = new LinkedHashMap<>();
        for (DynamicObject o : rows) {
            DynamicObject dyna = o.getDynamicObject("coldimension");
            long pk = dyna.getLong("id");
            if (!dims.containsKey(pk)) {
                ColDimensionEntry e = new ColDimensionEntry(areaRangeSupplier.get());
                // An entry takes the seq of its dimension's first row. For example, rows seq 1
                // (D1,m1), 2 (D1,m2), 3 (D2, no member) give D1 with seq 1 and [m1,m2], and D2
                // with seq 3 and no members.
                e.setSeq(o.getInt("seq"));
                entries.add(e);
                Dimension d = new Dimension();
                d.loadSimpleDynamicObject(dyna);
                d.setDataEntityNumber(dyna.getDataEntityType().getName());
                d.setMemberEntityNumber(dyna.getString("membermodel"));
                d.setFieldmapped(dyna.getString("fieldmapped"));
                e.setDimension(d);
                dims.put(pk, d);
                dimMap.put(pk, new TreeMap<>());
            }
            // A row whose member id reads as 0 adds no member, so its dimension is loaded with an
            // empty list.
            if (o.getLong("colmembid") != 0L) {
                Member m = new Member();
                m.setDimension(dims.get(pk));
                m.setId(o.getLong("colmembid"));
                m.setScope(o.getInt("colmembscope"));
                // Two rows with the same seq under one dimension keep only the later member.
                dimMap.get(pk).put(o.getInt("seq"), m);
            }
        }
        batchFillBackMembersInfo(dimMap, dims);
        // Entries are sorted by seq before their members are attached.
        entries.sort(Comparator.comparingInt(ColDimensionEntry::getSeq));
        for (ColDimensionEntry c : entries) {
            // The dimension id matches the dimMap key, because loadSimpleDynamicObject stored the
            // id read from the same dimension object.
            c.getMembers().addAll(dimMap.get(c.getDimension().getId()).values());
        }
        return entries;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // Keys for which this returns true are left out by convert2SimpleDynamicObject, so members
        // and dimension are not copied as fields.
        return super.isIncludeField(key) || "members".equals(key) || "dimension".equals(key);
    }
}
