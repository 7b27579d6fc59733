/*
 * Holds one dimension and the members chosen for it inside an area, linked to the area entry that
 * owns it. The batch fill collects members of several dimensions and groups them by the entity
 * their members are stored in. It then fills each group from a single query, so dimensions that
 * share a member entity cost one round trip.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The members set for one dimension of an area (row or column).
 */
public class MembSettingBaseDetail extends DynaEntryObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not serialized and comes back null after deserialization.
     */
    private final transient AreaRangeEntry areaRangeEntry;

    public MembSettingBaseDetail(AreaRangeEntry areaRangeEntry) {
        this.areaRangeEntry = areaRangeEntry;
        // The list exists from construction, so getMembers can be appended to before any member is
        // loaded.
        put("members", new ArrayList<Member>());
    }

    public AreaRangeEntry getAreaRangeEntry() {
        return areaRangeEntry;
    }

    public Dimension getDimension() {
        return (Dimension) get("dimension");
    }

    public void setDimension(Dimension dimension) {
        put("dimension", dimension);
    }

    @SuppressWarnings("unchecked")
    public List<Member> getMembers() {
        return (List<Member>) get("members");
    }

    /** Fills id, number and name of the members (dimension id -> seq -> member), one query per member entity. */
    protected void batchFillBackMembersInfo(Map<Long, TreeMap<Integer, Member>> dimMap, Map<Long, Dimension> dims) {
        // Members of different dimensions that use the same member entity end up in one list. For
        // example, dimensions 1 and 2 on one entity give a single query for all their ids.
        Map<String, List<Member>> byEntity = new HashMap<>();
        dimMap.forEach((dimId, members) -> {
            Dimension d = dims.get(dimId);
            members.values().forEach(m -> byEntity.computeIfAbsent(d.getMemberEntityNumber(), k -> new ArrayList<>()).add(m));
        });
        byEntity.forEach((entity, members) -> {
            List<Long> ids = new ArrayList<>();
            members.forEach(m -> ids.add(m.getId()));
            Map<Long, DynamicObject> rows = new HashMap<>();
            QueryServiceHelper.query(entity, "id,number,name", new QFilter("id", "in", ids).toArray())
                    .forEach(r -> rows.put(r.getLong("id"), r));
            for (Member m : members) {
                DynamicObject row = rows.get(m.getId());
                // A member whose id has no row keeps its current fields, but it still gets the
                // entity number on the next line.
                if (row != null) {
                    m.loadSimpleDynamicObject(row);
                }
                m.setDataEntityNumber(entity);
            }
        });
    }
}
