/*
 * Holds one row dimension of an area range with its members, and converts it to and from the rows
 * of the area's row member detail. genDynamicObjectCollection appends one row per member, or one
 * member-less row, to the parent's "rowmembdetail" collection, taking seq from a shared counter.
 * loadDynaObject groups rows by dimension and orders each dimension's members by row seq. It
 * passes them to batchFillBackMembersInfo and then copies them into the seq-sorted entries.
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
 * 模板-设置-行维度列表-行维度
 */
public class RowDimensionEntry extends MembSettingBaseDetail implements ILoader<DynamicObjectCollection, List<RowDimensionEntry>, AreaRangeEntry> {

    private static final long serialVersionUID = 1L;

    public RowDimensionEntry(AreaRangeEntry areaRangeEntry) {
        super(areaRangeEntry);
        put("members", new ArrayList());
        setDataEntityNumber("bcm_templateentity.areapositionentry.rowmembdetail");
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = convert2SimpleDynamicObject();
        // Rows are added straight to the parent's own collection, and that collection is returned,
        // so repeated calls on one parent accumulate rows.
        DynamicObjectCollection coll = parent.getDynamicObjectCollection("rowmembdetail");
        for(Member m : getMembers()){
            dyna = newSimpleDynamicObject();
            dyna.set("rowdimension", getDimension().getId());
            // A null element in the member list still writes a row, with a null member id and
            // scope 0.
            dyna.set("rowmembid", m == null ? null : m.getId());
            dyna.set("rowmembscope", m == null ? 0 : m.getScope());
            dyna.set("seq", incrementer.getAndIncrement());
            coll.add(dyna);
        }
        // With no members, a single row carries only the dimension and sets no scope, so the
        // dimension is still stored.
        if(getMembers().size() <= 0){
            dyna = newSimpleDynamicObject();
            dyna.set("rowdimension", getDimension().getId());
            dyna.set("rowmembid", null);
            dyna.set("seq", incrementer.getAndIncrement());
            coll.add(dyna);
        }
        return coll;
    }


    @Override
    public List<RowDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<AreaRangeEntry> areaRangeSupplier) {
        List<RowDimensionEntry> entries = new ArrayList<>(rows.size());
        RowDimensionEntry e = null;

        Map<Long, Dimension> dimKeySet = new HashMap<>();
        // dimKeySet holds one Dimension per id, shared by the entry and all of its members. Each
        // TreeMap in dimMap orders members by row seq, and a second row with the same seq in one
        // dimension replaces the first.
        Map<Long, TreeMap<Integer, Member>> dimMap = new LinkedHashMap<>();
        for(DynamicObject o : rows){
            DynamicObject dyna = o.getDynamicObject("rowdimension");
            Long pk = dyna.getLong("id");
            if(!dimKeySet.containsKey(pk)){
                // Only the first row of a dimension creates the entry, so that row's seq fixes the
                // entry's place in the sorted result.
                e = new RowDimensionEntry(areaRangeSupplier.get());
                e.setSeq(o.getInt("seq"));
                entries.add(e);
                Dimension d = new Dimension();
                d.loadSimpleDynamicObject(dyna);

                d.setDataEntityNumber(dyna.getDataEntityType().getName());
                d.setMemberEntityNumber(dyna.getString("membermodel"));
                d.setFieldmapped(dyna.getString("fieldmapped"));

                e.setDimension(d);
                dimKeySet.put(d.getId(),d);
                // 这里增加treemap，用于后续根据seq做排序
                dimMap.put(d.getId(),new TreeMap<>());
            }
            // Rows with member id 0 add no Member; a dimension with only such rows keeps an empty
            // list.
            if(o.getLong("rowmembid") != 0L) {
                Member m = new Member();
                m.setDimension(dimKeySet.get(pk));
                m.setId(o.getLong("rowmembid"));
                m.setScope(o.getInt("rowmembscope"));
                dimMap.get(pk).put(o.getInt("seq"),m);
            }
        }

        // 已经填充维度信息将member回填
        batchFillBackMembersInfo(dimMap,dimKeySet);


        entries.sort(new Comparator<RowDimensionEntry>() {
            @Override
            public int compare(RowDimensionEntry o1, RowDimensionEntry o2) {
                return o1.getSeq() - o2.getSeq();
            }
        });
        // Members are copied in ascending seq; rows with seq 7, 3 and 5 in one dimension give
        // members in the order 3, 5, 7.
        for (RowDimensionEntry r : entries) {
            r.getMembers().addAll(dimMap.get(r.getDimension().getId()).values());
        }
        return entries;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        return super.isIncludeField(key) || "members".equals(key) || "dimension".equals(key);
    }
}
