/*
 * Adds a default target member for a dimension across all of a model's schemes. It resolves the
 * member number through the dimension's member entity, then edits or creates each scheme's
 * target-default mapping (type 2) in memory and saves only the mappings it changed, in one batch.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps the dimension mappings of the model's integration schemes in step with the model's
 * dimensions.
 */
public class BcmISDimMapUtil {

    /**
     * Gives a new dimension of the model a target default member in every integration scheme of
     * the model: a row of the scheme's target-default mapping (mapped type 2), created when the
     * scheme has none.
     */
    public void setDimMapTargDef(long modelId, long dimensionId, long memberId) {
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel",
                new QFilter("id", "=", dimensionId).toArray());
        if (dimension == null) {
            return;
        }
        // membermodel holds the entity name of the dimension's members, so the member is read from
        // that entity; a missing dimension or member returns without changes.
        DynamicObject member = QueryServiceHelper.queryOne(dimension.getString("membermodel"), "id,number",
                new QFilter("id", "=", memberId).toArray());
        if (member == null) {
            return;
        }
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "id", new QFilter("model", "=", modelId).toArray());
        List<DynamicObject> toSave = new ArrayList<>(schemes.size());
        for (DynamicObject scheme : schemes) {
            long schemeId = scheme.getLong("id");
            // Only the first type-2 mapping of a scheme is used when several are found. With none,
            // a new one is built for the scheme and saved only if the entry below is added.
            DynamicObject[] maps = BusinessDataServiceHelper.load("bcm_isdimmap", "id,scheme,mappedtype,isdimmaptargentry",
                    new QFilter("scheme", "=", schemeId).and("mappedtype", "=", "2").toArray());
            DynamicObject map;
            if (maps.length > 0) {
                map = maps[0];
            } else {
                map = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
                map.set("scheme", schemeId);
                map.set("mappedtype", "2");
            }
            DynamicObjectCollection targets = map.getDynamicObjectCollection("isdimmaptargentry");
            boolean exists = targets.stream().anyMatch(t -> {
                Object dim = t.get("tagdimension");
                // tagdimension may come back as a loaded dimension object or as a bare id, so both
                // forms are reduced to an id before comparing.
                long id = dim instanceof DynamicObject ? ((DynamicObject) dim).getLong("id") : t.getLong("tagdimension");
                return id == dimensionId;
            });
            // A scheme that already maps this dimension keeps its own default and is left out of
            // the save, so repeated calls add nothing twice.
            if (exists) {
                continue;
            }
            DynamicObject target = targets.addNew();
            target.set("tagdimension", dimensionId);
            target.set("tagdimtype", "bcm_dimension");
            // Each new target entry gets exactly one default value row, holding both the member id
            // and its number.
            DynamicObject def = target.getDynamicObjectCollection("isdimmaptargdefval").addNew();
            def.set("tagmemb", memberId);
            def.set("targetmemnum", member.getString("number"));
            toSave.add(map);
        }
        // No save call is made when the model has no schemes or every scheme already had the
        // dimension.
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }
}
