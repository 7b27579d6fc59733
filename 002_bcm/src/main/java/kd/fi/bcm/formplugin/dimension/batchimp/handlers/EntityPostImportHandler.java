/*
 * Clears the multidimensional member cache of the imported model and dimension after entity
 * members are inserted or moved, and only when the import targets bcm_entitymembertree; for other
 * member entities both hooks do nothing.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.List;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

/**
 * 组织维度入库后处理：组织成员（含派生成员）变化后刷新多维模型的组织维成员缓存
 */
public class EntityPostImportHandler implements IDimensionImportHandler {
    private static final String ENTITY_TREE = "bcm_entitymembertree";

    private final DimensionImportContext context;

    public EntityPostImportHandler(DimensionImportContext context) {
        this.context = context;
    }

    @Override
    public void postInsert(List<PersistEntry> persistEntries) {
        // Any insert clears the cache once for the whole list.
        if (!persistEntries.isEmpty()) {
            refreshEntityMembers();
        }
    }

    @Override
    public void postOverride(List<OverrideResultEntry> overrideEntries) {
        // Overrides clear it only when at least one parent changed.
        if (overrideEntries.stream().anyMatch(OverrideResultEntry::isParentChanged)) {
            refreshEntityMembers();
        }
    }

    private void refreshEntityMembers() {
        if (ENTITY_TREE.equals(context.getEntityName())) {
            // The cache is addressed by the model and dimension numbers, not by their ids.
            OlapServiceHelper.clearDimMemberCache(ImportHelper.getNumber(context.getImportModel()),
                    ImportHelper.getNumber(context.getImportDimension()));
        }
    }
}
