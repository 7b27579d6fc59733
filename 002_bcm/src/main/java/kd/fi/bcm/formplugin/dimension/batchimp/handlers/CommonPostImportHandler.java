/*
 * After a batch is persisted, records each inserted member's number and id in the import context.
 * For overridden members whose parent changed, it rewrites the long number and level of all their
 * descendants from the batch cache, saves those in one call and refreshes the cache.
 * handModifyLogAsync builds modification log rows from before/after pairs in an async task, using
 * the user, IP, model and dimension read on the calling thread.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;

/**
 * 通用入库后处理：记录新增成员编码；覆盖导入改变上级时，重算其下级的长编码与层级；成员修改日志
 */
public class CommonPostImportHandler implements IDimensionImportHandler {
    /**
     * Shared import context; postInsert adds to its map of new member numbers.
     */
    private final DimensionImportContext context;

    public CommonPostImportHandler(DimensionImportContext context) {
        this.context = context;
    }

    @Override
    public void postInsert(List<PersistEntry> persistEntries) {
        for (PersistEntry entry : persistEntries) {
            DynamicObject member = entry.getMemberTreeDy();
            // The id is stored as a string.
            context.getNewMembNums().put(member.getString("number"), String.valueOf(member.getLong("id")));
        }
    }

    @Override
    public void postOverride(List<OverrideResultEntry> overrideEntries) {
        List<DynamicObject> changed = new ArrayList<>(16);
        for (OverrideResultEntry entry : overrideEntries) {
            // Only a parent change moves the subtree; other overrides keep the descendants' long
            // numbers.
            if (entry.isParentChanged()) {
                relocateChildren(entry.getOverridDy(), changed);
            }
        }
        if (!changed.isEmpty()) {
            // Saved once for all moved descendants, then written to the batch cache so later
            // lookups see the new long numbers and levels.
            PersistProxy.instance.batchSaveOrUpdate(changed);
            ImportContextHolder.getOrCreateBatchDbCacheInstance().updateMembers(changed);
        }
    }

    private void relocateChildren(DynamicObject parent, List<DynamicObject> changed) {
        // Children are looked up in the batch cache by parent id, depth first; each child is
        // updated before its own children, so they build on its new values, e.g. parent R!P at
        // level 2 gives child R!P!C at level 3 and grandchild R!P!C!G at level 4.
        for (DynamicObject child : ImportContextHolder.getOrCreateBatchDbCacheInstance().getByParentIdFromCache(parent.getLong("id"))) {
            child.set("longnumber", parent.getString("longnumber") + '!' + child.getString("number"));
            child.set("level", parent.getInt("level") + 1);
            changed.add(child);
            relocateChildren(child, changed);
        }
    }

    /**
     * 异步记录成员修改日志：每对为（修改前，修改后）的成员
     */
    public static void handModifyLogAsync(List<Pair<DynamicObject, DynamicObject>> originUpdatePairs, DimMemberOperateTypeEnum operateType) {
        // Nothing to log, so no task is started.
        if (originUpdatePairs.isEmpty()) {
            return;
        }
        // User, IP, model and dimension are read here on the calling thread and captured by the
        // task.
        long userId = RequestContext.get().getCurrUserId();
        String ip = RequestContext.get().getLoginIP();
        long modelId = ImportContextHolder.getModelId();
        long dimensionId = ImportContextHolder.getDimensionId();
        BatchProcessHelper.handleAsync(() -> {
            // A missing dimension row logs a null dimension name.
            DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "name", new QFilter("id", "=", dimensionId).toArray());
            List<DynamicObject> logs = new ArrayList<>(originUpdatePairs.size());
            for (Pair<DynamicObject, DynamicObject> pair : originUpdatePairs) {
                DynamicObject after = pair.p2;
                // p1 is the member before the change and p2 the member after; the log keeps the
                // old and new names.
                logs.add(SaveDimMemberHelper.newMemberModifyLog(modelId, dimensionId, dimension == null ? null : dimension.getString("name"),
                        after.getString("number"), after.getString("name"), operateType.getValue(), operateType.getName(),
                        pair.p1.getString("name"), after.getString("name"), userId, 1, ip));
            }
            SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
        });
    }
}
