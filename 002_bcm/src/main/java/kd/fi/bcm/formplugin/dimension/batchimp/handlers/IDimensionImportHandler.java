/*
 * Hooks a handler implements to act on the members just inserted and on the members overwritten by
 * an import.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.List;

import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

/**
 * 成员入库后的处理（非试运行时）
 */
public interface IDimensionImportHandler {
    void postInsert(List<PersistEntry> persistEntries);

    void postOverride(List<OverrideResultEntry> overrideEntries);
}
