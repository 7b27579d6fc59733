/*
 * Copies attributes from source members onto members that name them in copyfrom.
 * resyncShareNodeStructure loads all members of one dimension, indexes them by primary key and
 * gives each shared-storage member the number, name and leaf flag of its source, then saves all
 * such members in one call. resyncShareNodeStructureForAllDimensions runs that for each dimension
 * of the model whose member entity has the share field. syncICNodeStorageType works on the
 * intercompany member entity the other way round: non-shared members take the storage type of
 * their source.
 */
package kd.fi.bcm.business.dimension.struct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.DataEntityUtils;

/**
 * Keeps shared members in step with the members they were copied from (copyfrom): name and leaf state.
 */
public class ShareNodeStructSyncHelper {

    /** Brings every shared member of the dimension in step with its source member. */
    public static void resyncShareNodeStructure(String entity, long modelId, long dimensionId) {
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId);
        DynamicObject[] members = BusinessDataServiceHelper.load(entity, "number,name,isleaf,storagetype,copyfrom", filter.toArray());
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject m : members) {
            // Indexing by key lets copyfrom be resolved without more queries; a source outside
            // this model and dimension is never found.
            byId.put((Long) m.getPkValue(), m);
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject m : members) {
            if (!StorageTypeEnum.SHARE.index.equals(m.getString("storagetype"))) {
                continue;
            }
            Object copyFrom = m.get("copyfrom");
            // copyfrom may come back as a loaded object or as a raw id, and both are reduced to
            // the id.
            long sourceId = copyFrom instanceof DynamicObject ? ((DynamicObject) copyFrom).getLong("id") : m.getLong("copyfrom");
            DynamicObject source = byId.get(sourceId);
            // A shared member whose source is not among the loaded members is left unchanged.
            if (source != null) {
                m.set("number", source.get("number"));
                m.set("name", source.get("name"));
                m.set("isleaf", source.get("isleaf"));
                // The member is saved even when its values already equal the source's.
                changed.add(m);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /** {@link #resyncShareNodeStructure} for every dimension of the model whose members can be shared. */
    public static void resyncShareNodeStructureForAllDimensions(long modelId) {
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,membermodel",
                new QFilter("model", "=", modelId).toArray())) {
            String entity = dim.getString("membermodel");
            // Dimensions with no member entity, or whose entity lacks the share field, are
            // skipped.
            if (entity != null && DataEntityUtils.isIncludeShareField(entity)) {
                resyncShareNodeStructure(entity, modelId, dim.getLong("id"));
            }
        }
    }

    /** Makes the shared members of the intercompany dimension take the storage type of their sources. */
    public static void syncICNodeStorageType(long modelId, long dimensionId) {
        String entity = "bcm_icmembertree";
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId);
        DynamicObject[] members = BusinessDataServiceHelper.load(entity, "storagetype,copyfrom", filter.toArray());
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject m : members) {
            byId.put((Long) m.getPkValue(), m);
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject m : members) {
            // A member whose copyfrom matches no loaded member gets no source and is skipped.
            DynamicObject source = byId.get(m.getLong("copyfrom"));
            // Unlike the resync above, only non-shared members are touched and only when the types
            // differ: a source with type X and a member with type Y makes the member X.
            if (source != null && !StorageTypeEnum.SHARE.index.equals(m.getString("storagetype"))
                    && !source.getString("storagetype").equals(m.getString("storagetype"))) {
                m.set("storagetype", source.getString("storagetype"));
                changed.add(m);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
