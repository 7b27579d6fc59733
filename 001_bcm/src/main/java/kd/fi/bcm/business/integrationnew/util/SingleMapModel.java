package kd.fi.bcm.business.integrationnew.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The single-member mappings (bcm_issinglemap) of a scheme read backwards: for a target dimension,
 * the source member each target member is mapped from.
 */
public class SingleMapModel {

    private final IIntegrateContext ctx;
    /** Target dimension number, target member number to (source member id, number). */
    private final Map<String, Map<String, Pair<Long, String>>> tar2Src = new HashMap<>(8);

    public SingleMapModel(IIntegrateContext ctx) {
        this.ctx = ctx;
    }

    /** Reads the single-member mappings whose dimension mapping targets that dimension. */
    public void buildTar(long targetDimId) {
        String dimNumber = MemberReader.getDimensionNumById(targetDimId);
        Map<String, Pair<Long, String>> members = tar2Src.computeIfAbsent(dimNumber, k -> new HashMap<>(16));
        DynamicObject[] dimMaps = BusinessDataServiceHelper.load("bcm_isdimmap", "id,mappedtype,isdimmaptargentry,isdimmaptargentry.tagdimension",
                new QFilter("scheme", "=", ctx.getSchema().p1).and("mappedtype", "=", "1").toArray());
        Set<Long> dimMapIds = new HashSet<>(4);
        for (DynamicObject dimMap : dimMaps) {
            DynamicObjectCollection targets = dimMap.getDynamicObjectCollection("isdimmaptargentry");
            if (!targets.isEmpty() && targets.get(0).getLong("tagdimension.id") == targetDimId) {
                dimMapIds.add(dimMap.getLong("id"));
            }
        }
        if (dimMapIds.isEmpty()) {
            return;
        }
        DynamicObject[] singles = BusinessDataServiceHelper.load("bcm_issinglemap",
                "dimmapid,targmembnumber,srcmembnumber,issinglemapentry,issinglemapentry.srcmembid,issinglemapentry.srcmemnumber",
                new QFilter("schemeid", "=", ctx.getSchema().p1).and("dimmapid", "in", dimMapIds).toArray());
        for (DynamicObject single : singles) {
            DynamicObjectCollection entries = single.getDynamicObjectCollection("issinglemapentry");
            Pair<Long, String> src = entries.isEmpty()
                    ? Pair.onePair(0L, single.getString("srcmembnumber"))
                    : Pair.onePair(entries.get(0).getLong("srcmembid"), entries.get(0).getString("srcmemnumber"));
            members.put(single.getString("targmembnumber"), src);
        }
    }

    /** The source member the target member of that dimension is mapped from, or null. */
    public Pair<Long, String> getSrc(String targetDimNumber, String targetMember) {
        Map<String, Pair<Long, String>> members = tar2Src.get(targetDimNumber);
        return members == null ? null : members.get(targetMember);
    }
}
